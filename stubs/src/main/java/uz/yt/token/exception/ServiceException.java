/*
 * Stand-in for the maker's token library (uz.yt.token), which drives an FT Javacard USB token
 * and is not served: an error reported by the token applet.
 */
package uz.yt.token.exception;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
