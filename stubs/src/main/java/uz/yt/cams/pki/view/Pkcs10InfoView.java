/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a PKCS#10 certificate request as the JSON answer shows it; `verified` tells whether its signature is valid.
 */
package uz.yt.cams.pki.view;

public class Pkcs10InfoView {

    private String subjectName;
    private CertificateView.PublicKeyView publicKey;
    private CertificateView.SignatureView signature;
    private boolean verified;

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setPublicKey(CertificateView.PublicKeyView publicKey) {
        this.publicKey = publicKey;
    }

    public void setSignature(CertificateView.SignatureView signature) {
        this.signature = signature;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
