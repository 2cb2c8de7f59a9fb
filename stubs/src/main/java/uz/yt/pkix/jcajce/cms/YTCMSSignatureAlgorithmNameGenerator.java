/*
 * Stand-in for the maker's crypto provider (uz.yt.pkix), which is not served: names the signature
 * algorithm of a CMS signer. A signer whose digest is the O'zDSt 1106 stand-in (GOST R 34.11-94,
 * OID 1.2.643.2.2.9) and whose signature algorithm names only the key gets the key's default
 * signature algorithm (DefaultAlgParams); all else is named as BouncyCastle names it.
 */
package uz.yt.pkix.jcajce.cms;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

import uz.yt.pkix.DefaultAlgParams;

public class YTCMSSignatureAlgorithmNameGenerator extends DefaultCMSSignatureAlgorithmNameGenerator {

    private static final Map<ASN1ObjectIdentifier, String> KEY_ALGORITHMS = new HashMap<>();

    static {
        KEY_ALGORITHMS.put(PKCSObjectIdentifiers.rsaEncryption, "RSA");
        KEY_ALGORITHMS.put(X9ObjectIdentifiers.id_ecPublicKey, "EC");
    }

    @Override
    public String getSignatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier encryptionAlg) {
        if (CryptoProObjectIdentifiers.gostR3411.equals(digestAlg.getAlgorithm())) {
            String keyAlgorithm = KEY_ALGORITHMS.get(encryptionAlg.getAlgorithm());
            if (keyAlgorithm != null) {
                return DefaultAlgParams.getDefaultSignatureAlg(keyAlgorithm);
            }
        }
        return super.getSignatureName(digestAlg, encryptionAlg);
    }
}
