/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a verified PKCS#7/CMS document as the JSON answer shows it: the content and, per signer, its
 * certificate chain (signer first), the verification flags, the certificate status and the time-stamp.
 */
package uz.yt.cams.pki.view;

import uz.yt.cams.pki.dto.RevokedStatusInfo;

public class Pkcs7InfoView {

    private String documentBase64;
    private SignerView[] signers;

    public void setDocumentBase64(String documentBase64) {
        this.documentBase64 = documentBase64;
    }

    public void setSigners(SignerView[] signers) {
        this.signers = signers;
    }

    public static class SignerView {

        private String signerSerialNumber;
        private String signerIssuerName;
        private String signingTime;
        private String signature;
        private CertificateView[] certificate;
        private boolean verified;
        private boolean certificateVerified;
        private boolean certificateValidAtSigningTime;
        private String statusUpdatedAt;
        private String statusNextUpdateAt;
        private RevokedStatusInfo revokedStatusInfo;
        private TimeStampView timeStampInfo;
        private String exception;

        public void setSignerSerialNumber(String signerSerialNumber) {
            this.signerSerialNumber = signerSerialNumber;
        }

        public void setSignerIssuerName(String signerIssuerName) {
            this.signerIssuerName = signerIssuerName;
        }

        public void setSigningTime(String signingTime) {
            this.signingTime = signingTime;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setCertificate(CertificateView[] certificate) {
            this.certificate = certificate;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public void setCertificateVerified(boolean certificateVerified) {
            this.certificateVerified = certificateVerified;
        }

        public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
            this.certificateValidAtSigningTime = certificateValidAtSigningTime;
        }

        public void setStatusUpdatedAt(String statusUpdatedAt) {
            this.statusUpdatedAt = statusUpdatedAt;
        }

        public void setStatusNextUpdateAt(String statusNextUpdateAt) {
            this.statusNextUpdateAt = statusNextUpdateAt;
        }

        public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
            this.revokedStatusInfo = revokedStatusInfo;
        }

        public void setTimeStampInfo(TimeStampView timeStampInfo) {
            this.timeStampInfo = timeStampInfo;
        }

        public void setException(String exception) {
            this.exception = exception;
        }
    }

    public static class TimeStampView extends TimeStampBasicInfoView {

        private CertificateView[] certificate;
        private boolean certificateVerified;
        private boolean digestVerified;
        private boolean certificateValidAtSigningTime;
        private String statusUpdatedAt;
        private String statusNextUpdateAt;
        private RevokedStatusInfo revokedStatusInfo;

        public void setCertificate(CertificateView[] certificate) {
            this.certificate = certificate;
        }

        public void setCertificateVerified(boolean certificateVerified) {
            this.certificateVerified = certificateVerified;
        }

        public void setDigestVerified(boolean digestVerified) {
            this.digestVerified = digestVerified;
        }

        public void setCertificateValidAtSigningTime(boolean certificateValidAtSigningTime) {
            this.certificateValidAtSigningTime = certificateValidAtSigningTime;
        }

        public void setStatusUpdatedAt(String statusUpdatedAt) {
            this.statusUpdatedAt = statusUpdatedAt;
        }

        public void setStatusNextUpdateAt(String statusNextUpdateAt) {
            this.statusNextUpdateAt = statusNextUpdateAt;
        }

        public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
            this.revokedStatusInfo = revokedStatusInfo;
        }
    }
}
