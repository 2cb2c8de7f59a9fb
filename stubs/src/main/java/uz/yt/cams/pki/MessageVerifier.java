/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served. Verifies by the one rule
 * MessageSigner signs with: the key's default signature algorithm (DefaultAlgParams) over the digest.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import uz.yt.pkix.DefaultAlgParams;

public class MessageVerifier {

    private final Provider provider;

    public MessageVerifier(Provider provider) {
        this.provider = provider;
    }

    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] data, String digestAlg)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return verifyDigestSignature(publicKey, signature, new MessageDigester(provider).getDigest(data, digestAlg));
    }

    public boolean verifyDigestSignature(PublicKey publicKey, byte[] signature, byte[] digest)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature verifier = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(publicKey.getAlgorithm()), provider);
        verifier.initVerify(publicKey);
        verifier.update(digest);
        return verifier.verify(signature);
    }
}
