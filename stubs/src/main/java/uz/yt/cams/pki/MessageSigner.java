/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served. One rule signs everywhere:
 * a signature over data is the key's default signature algorithm (DefaultAlgParams) over the digest
 * of the data; a digest signature signs the given digest the same way.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageSigner {

    private final Provider provider;
    private final PrivateKey privateKey;

    public MessageSigner(Provider provider, PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    public byte[] getSignature(byte[] data, String digestAlg) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return getDigestSignature(new MessageDigester(provider).getDigest(data, digestAlg));
    }

    public byte[] getDigestSignature(byte[] digest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm()), provider);
        signature.initSign(privateKey);
        signature.update(digest);
        return signature.sign();
    }
}
