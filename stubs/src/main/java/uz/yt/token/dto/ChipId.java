/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: the chip
 * identifier of a token, whose hex form is the card UID the plugins use.
 */
package uz.yt.token.dto;

import org.bouncycastle.util.encoders.Hex;

public class ChipId {

    private final byte[] id;

    public ChipId(byte[] id) {
        this.id = id.clone();
    }

    public String createCardUniqueIdentifier() {
        return Hex.toHexString(id).toUpperCase();
    }
}
