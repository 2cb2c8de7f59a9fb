/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served:
 * a wrong PIN; the token took one try off (none left: the PIN is blocked).
 */
package uz.yt.token.exception;

public class InvalidPinException extends ServiceException {

    private final int trysRemaining;

    public InvalidPinException(int trysRemaining) {
        super("Wrong PIN, tries remaining: " + trysRemaining);
        this.trysRemaining = trysRemaining;
    }

    public int getTrysRemaining() {
        return trysRemaining;
    }
}
