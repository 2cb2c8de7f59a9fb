/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: which PINs of
 * the token applet are validated and how many tries each has left.
 */
package uz.yt.token.dto;

public class StatusInfo {

    private final boolean initPinValidated;
    private final boolean userPinValidated;
    private final boolean resetPinValidated;
    private final int initPinTrysRemaining;
    private final int userPinTrysRemaining;
    private final int resetPinTrysRemaining;

    public StatusInfo(boolean initPinValidated, boolean userPinValidated, boolean resetPinValidated,
            int initPinTrysRemaining, int userPinTrysRemaining, int resetPinTrysRemaining) {
        this.initPinValidated = initPinValidated;
        this.userPinValidated = userPinValidated;
        this.resetPinValidated = resetPinValidated;
        this.initPinTrysRemaining = initPinTrysRemaining;
        this.userPinTrysRemaining = userPinTrysRemaining;
        this.resetPinTrysRemaining = resetPinTrysRemaining;
    }

    public boolean isInitPinValidated() {
        return initPinValidated;
    }

    public boolean isUserPinValidated() {
        return userPinValidated;
    }

    public int getInitPinTrysRemaining() {
        return initPinTrysRemaining;
    }

    public int getUserPinTrysRemaining() {
        return userPinTrysRemaining;
    }

    public int getResetPinTrysRemaining() {
        return resetPinTrysRemaining;
    }
}
