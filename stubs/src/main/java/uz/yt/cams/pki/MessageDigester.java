/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: the digest of data
 * by an algorithm name or OID, through the given provider.
 */
package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MessageDigester {

    private final Provider provider;

    public MessageDigester(Provider provider) {
        this.provider = provider;
    }

    public byte[] getDigest(byte[] data, String digestAlg) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlg, provider).digest(data);
    }
}
