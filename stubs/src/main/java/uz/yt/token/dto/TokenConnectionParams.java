/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: GlobalPlatform
 * secure-channel keys and options. The virtual token opens no secure channel and does not check them.
 */
package uz.yt.token.dto;

public class TokenConnectionParams {

    private final byte[] enc;
    private final byte[] mac;
    private final byte[] dek;
    private final int diversification;
    private final int apduMode;
    private final int loadSize;

    public TokenConnectionParams(byte[] enc, byte[] mac, byte[] dek, int diversification, int apduMode, int loadSize) {
        this.enc = enc;
        this.mac = mac;
        this.dek = dek;
        this.diversification = diversification;
        this.apduMode = apduMode;
        this.loadSize = loadSize;
    }

    public int getDiversification() {
        return diversification;
    }

    public int getApduMode() {
        return apduMode;
    }

    public int getLoadSize() {
        return loadSize;
    }
}
