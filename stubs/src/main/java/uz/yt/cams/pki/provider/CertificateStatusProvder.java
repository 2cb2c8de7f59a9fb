/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a source of the current status of a certificate (e.g. an OCSP responder).
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.ProviderException;

public interface CertificateStatusProvder {

    /**
     * Status of the subject certificate, issued by the issuer certificate.
     */
    Status check(X509Certificate subject, X509Certificate issuer) throws ProviderException;

    /**
     * Good, revoked (with revokedStatusInfo) or unknown (neither), as known from updatedAt until nextUpdateAt.
     */
    class Status {

        private final boolean good;
        private final RevokedStatusInfo revokedStatusInfo;
        private final Date updatedAt;
        private final Date nextUpdateAt;

        public Status(boolean good, RevokedStatusInfo revokedStatusInfo, Date updatedAt, Date nextUpdateAt) {
            this.good = good;
            this.revokedStatusInfo = revokedStatusInfo;
            this.updatedAt = updatedAt;
            this.nextUpdateAt = nextUpdateAt;
        }

        public boolean isGood() {
            return good;
        }

        public RevokedStatusInfo getRevokedStatusInfo() {
            return revokedStatusInfo;
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public Date getNextUpdateAt() {
            return nextUpdateAt;
        }
    }
}
