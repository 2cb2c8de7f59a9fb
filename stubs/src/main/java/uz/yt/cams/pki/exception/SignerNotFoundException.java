/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a PKCS#7/CMS document has no signer with the given certificate serial number.
 */
package uz.yt.cams.pki.exception;

public class SignerNotFoundException extends Exception {

    public SignerNotFoundException(String message) {
        super(message);
    }
}
