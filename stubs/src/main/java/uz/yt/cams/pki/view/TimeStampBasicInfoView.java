/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a time-stamp token as the JSON answer shows it (dates in the converter's format, binary in hex).
 */
package uz.yt.cams.pki.view;

public class TimeStampBasicInfoView {

    private String signerSerialNumber;
    private String signerIssuerName;
    private String time;
    private String serialNumber;
    private String tsa;
    private String tsaPolicy;
    private String hashAlgorithm;
    private String messageImprintAlgOID;
    private String messageImprintDigest;
    private CertificateView[] certificates;
    private boolean verified;
    private String exception;

    public void setSignerSerialNumber(String signerSerialNumber) {
        this.signerSerialNumber = signerSerialNumber;
    }

    public void setSignerIssuerName(String signerIssuerName) {
        this.signerIssuerName = signerIssuerName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public void setTsaPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setMessageImprintAlgOID(String messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public void setMessageImprintDigest(String messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public void setCertificates(CertificateView[] certificates) {
        this.certificates = certificates;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
