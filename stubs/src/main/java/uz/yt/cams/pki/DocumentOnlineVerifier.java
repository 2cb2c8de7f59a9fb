/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: the twin of the program's
 * DocumentOfflineVerifier with certificate status from a CertificateStatusProvder (OCSP). Verifies a
 * CAdES-T PKCS#7/CMS document: signers as DocumentVerifier does, their time-stamp tokens (signature,
 * digest of the signer's signature, TSA certificate chain) and the status of the signer and TSA
 * certificates. A certificate is valid at signing time when it is good, or revoked after the time-stamp.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class DocumentOnlineVerifier extends DocumentVerifier {

    private static final Logger LOG = Logger.getLogger(DocumentOnlineVerifier.class.getName());

    private final CertificateStatusProvder certificateStatusProvder;

    public DocumentOnlineVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider, CertificateStatusProvder certificateStatusProvder) {
        super(provider, trustedCertificateProvider);
        this.certificateStatusProvder = certificateStatusProvder;
    }

    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7document) throws OperatorCreationException, CMSException, IOException, TSPException {
        Pkcs7Info info = verifyPkcs7Attached(pkcs7document);
        verify(info);
        return info;
    }

    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7document, byte[] originalDocument) throws OperatorCreationException, CMSException, IOException, TSPException {
        Pkcs7Info info = verifyPkcs7Detached(pkcs7document, originalDocument);
        verify(info);
        return info;
    }

    // the time-stamp tokens were verified by DocumentVerifier; here the certificates' status is checked
    private void verify(Pkcs7Info info) {
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getCertificate().length == 0) {
                continue;
            }
            X509Certificate subject = signerInfo.getCertificate()[0];
            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            Date signedAt = tstInfo != null ? tstInfo.getTime() : new Date();
            if (tstInfo != null) {
                verifyCertificateChain(signerInfo, subject, info.getCertificates(), signedAt);
            }
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : null;
            try {
                CertificateStatusProvder.Status status = check(subject, issuer);
                signerInfo.setStatusUpdatedAt(status.getUpdatedAt());
                signerInfo.setStatusNextUpdateAt(status.getNextUpdateAt());
                signerInfo.setRevokedStatusInfo(status.getRevokedStatusInfo());
                signerInfo.setCertificateValidAtSigningTime(isValidAt(status, signedAt));
            } catch (ProviderException e) {
                LOG.log(Level.WARNING, "CERTIFICATE STATUS ERROR : {0} - {1}", new Object[]{subject.getSerialNumber().toString(16), e.getMessage()});
                if (signerInfo.getException() == null) {
                    signerInfo.setException(e);
                }
            }
            log(subject, signerInfo.isCertificateValidAtSigningTime());

            if (tstInfo != null && tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 1) {
                X509Certificate tsaCertificate = tstInfo.getCertificate()[0];
                try {
                    CertificateStatusProvder.Status status = check(tsaCertificate, tstInfo.getCertificate()[1]);
                    tstInfo.setStatusUpdatedAt(status.getUpdatedAt());
                    tstInfo.setStatusNextUpdateAt(status.getNextUpdateAt());
                    tstInfo.setRevokedStatusInfo(status.getRevokedStatusInfo());
                    tstInfo.setCertificateValidAtSigningTime(isValidAt(status, tstInfo.getTime()));
                } catch (ProviderException e) {
                    LOG.log(Level.WARNING, "CERTIFICATE STATUS ERROR : {0} - {1}", new Object[]{tsaCertificate.getSerialNumber().toString(16), e.getMessage()});
                }
                log(tsaCertificate, tstInfo.isCertificateValidAtSigningTime());
            } else if (tstInfo != null) {
                LOG.log(Level.WARNING, "TSA CERTIFICATE CHAIN IS NOT KNOWN : {0}", tstInfo.getSignerId().getSerialNumber().toString(16));
            }
        }
    }

    private CertificateStatusProvder.Status check(X509Certificate subject, X509Certificate issuer) throws ProviderException {
        if (issuer == null) {
            throw new ProviderException("Не найден сертификат издателя: " + subject.getIssuerDN().getName());
        }
        return certificateStatusProvder.check(subject, issuer);
    }

    private static boolean isValidAt(CertificateStatusProvder.Status status, Date time) {
        if (status.isGood()) {
            return true;
        }
        RevokedStatusInfo revoked = status.getRevokedStatusInfo();
        return revoked != null && time != null && revoked.getRevocationTime().after(time);
    }

    private static void log(X509Certificate certificate, boolean valid) {
        LOG.log(valid ? Level.INFO : Level.WARNING, "{2} : {0} - {1}", new Object[]{certificate.getSerialNumber().toString(16),
                certificate.getSubjectDN().getName(), valid ? "VALID AT SIGNING TIME" : "INVALID AT SIGNING TIME"});
    }
}
