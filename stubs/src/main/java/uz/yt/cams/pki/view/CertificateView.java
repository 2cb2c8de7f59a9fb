/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * an X.509 certificate as the JSON answer shows it (dates in the converter's format, binary in hex).
 */
package uz.yt.cams.pki.view;

public class CertificateView {

    private String serialNumber;
    private String subjectName;
    private String issuerName;
    private String validFrom;
    private String validTo;
    private int version;
    private PublicKeyView publicKey;
    private SignatureView signature;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setPublicKey(PublicKeyView publicKey) {
        this.publicKey = publicKey;
    }

    public void setSignature(SignatureView signature) {
        this.signature = signature;
    }

    public static class PublicKeyView {

        private final String keyAlgName;
        private final String keyAlgOID;
        private final String publicKey;

        public PublicKeyView(String keyAlgName, String keyAlgOID, String publicKey) {
            this.keyAlgName = keyAlgName;
            this.keyAlgOID = keyAlgOID;
            this.publicKey = publicKey;
        }
    }

    public static class SignatureView {

        private final String signAlgName;
        private final String signAlgOID;
        private final String signature;

        public SignatureView(String signAlgName, String signAlgOID, String signature) {
            this.signAlgName = signAlgName;
            this.signAlgOID = signAlgOID;
            this.signature = signature;
        }
    }
}
