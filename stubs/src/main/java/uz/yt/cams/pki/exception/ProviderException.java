/*
 * Part of the stand-in for the maker's PKI library (uz.yt.cams), which is not served:
 * a provider (of trusted certificates, of certificate status) could not answer.
 */
package uz.yt.cams.pki.exception;

public class ProviderException extends Exception {

    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(Throwable cause) {
        super(cause);
    }
}
