/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a time-stamp token on a signer's signature, with its certificate chain, its digest check
 * and the status of the TSA certificate.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

public class TimeStampInfo extends TimeStampBasicInfo {

    private X509Certificate[] certificate;
    private boolean certificateVerified;
    private X509Certificate trustedCertificate;
    private boolean digestVerified;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private boolean certificateValidAtSigningTime;
    private RevokedStatusInfo revokedStatusInfo;

    public X509Certificate[] getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate[] certificate) {
        this.certificate = certificate;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public boolean isDigestVerified() {
        return digestVerified;
    }

    public void setDigestVerified(boolean digestVerified) {
        this.digestVerified = digestVerified;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public boolean isCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
