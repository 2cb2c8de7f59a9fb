/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices), which is not served: an application
 * identifier of a Java Card package or applet (5 to 16 bytes), printed as upper-case hex.
 */
package net.sourceforge.gpj.cardservices;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class AID {

    private final byte[] aidBytes;

    public AID(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public AID(byte[] bytes, int offset, int length) {
        if (length < 5 || length > 16) {
            throw new IllegalArgumentException("AID must be between 5 and 16 bytes: " + length);
        }
        aidBytes = Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public byte[] getBytes() {
        return aidBytes.clone();
    }

    @Override
    public String toString() {
        return Hex.toHexString(aidBytes).toUpperCase();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AID && Arrays.equals(aidBytes, ((AID) o).aidBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aidBytes);
    }
}
