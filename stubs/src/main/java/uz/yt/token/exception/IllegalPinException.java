/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served:
 * a PIN the token does not accept as a PIN (not digits only, empty, or longer than 16).
 */
package uz.yt.token.exception;

public class IllegalPinException extends ServiceException {

    public IllegalPinException(String message) {
        super(message);
    }
}
