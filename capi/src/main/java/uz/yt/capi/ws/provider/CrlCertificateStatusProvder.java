package uz.yt.capi.ws.provider;

import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;

import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.capi.ws.dto.StatusRequestInfo;

/**
 * Certificate status from a CRL: a certificate of the CRL's issuer is revoked at a date
 * when the CRL lists its serial number with a revocation time not after that date.
 * A certificate of another issuer is not covered by the CRL and is not valid by it.
 */
public class CrlCertificateStatusProvder implements OfflineCertificateStatusProvider {

    private final X509CRL crl;

    /**
     * @param provider - Java Security Provider, may be <code>BouncyCastle</code>
     * @param crlHolder - the CRL
     * @throws CRLException when the CRL cannot be read
     */
    public CrlCertificateStatusProvder(Provider provider, X509CRLHolder crlHolder) throws CRLException {
        this.crl = new JcaX509CRLConverter().setProvider(provider).getCRL(crlHolder);
    }

    @Override
    public void check(StatusRequestInfo statusRequestInfo) {
        X509Certificate subject = statusRequestInfo.getSubjectCertificate();
        // The update times and a cleared revocation are set first, so every return path leaves
        // values taken from this CRL.
        statusRequestInfo.setStatusUpdatedAt(crl.getThisUpdate());
        statusRequestInfo.setStatusNextUpdateAt(crl.getNextUpdate());
        statusRequestInfo.setRevokedStatusInfo(null);
        // Issuers are compared by X.500 principal; a serial number is only meaningful within one
        // issuer.
        if (!crl.getIssuerX500Principal().equals(subject.getIssuerX500Principal())) {
            statusRequestInfo.setStatusValid(false);
            return;
        }
        X509CRLEntry entry = crl.getRevokedCertificate(subject.getSerialNumber());
        // A revocation dated after forDate is ignored, so the certificate is still valid at that
        // date; equal times count as revoked.
        if (entry != null && !entry.getRevocationDate().after(statusRequestInfo.getForDate())) {
            CRLReason reason = entry.getRevocationReason();
            statusRequestInfo.setStatusValid(false);
            // The reason is stored as the CRLReason ordinal, or null when the entry has none.
            statusRequestInfo.setRevokedStatusInfo(new RevokedStatusInfo(entry.getRevocationDate(), reason == null ? null : reason.ordinal()));
        } else {
            statusRequestInfo.setStatusValid(true);
        }
    }

    /**
     * @return number of entries of the CRL
     */
    public int size() {
        // getRevokedCertificates returns null for a CRL with no entries.
        return crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().size();
    }
}
