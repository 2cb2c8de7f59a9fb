/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: key utilities on BouncyCastle.
 * YTKS key files (.yks) are BouncyCastle "BKS" stores, saved with their key's password (it seals the
 * private key and keys the store's MAC). Loading a BKS store with an empty password skips the MAC check,
 * so KEYSTORE_READ_ONLY_DIGEST_KEY (empty) opens a file to read its aliases and certificates; the private
 * key still needs its own password. Keys are those BouncyCastle makes (RSA, EC).
 */
package uz.yt.cams.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.pkix.DefaultAlgParams;

public class KeyUtils {

    public static final String KEYSTORE_TYPE = "BKS";

    public static final char[] KEYSTORE_READ_ONLY_DIGEST_KEY = new char[0];

    private static final int RSA_KEY_SIZE = 2048;
    private static final String EC_CURVE = "secp256r1";

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        Key key = keyStore.getKey(alias, password.toCharArray());
        if (!(key instanceof PrivateKey)) {
            throw new UnrecoverableKeyException("Закрытый ключ не найден: " + alias);
        }
        Certificate[] chain = keyStore.getCertificateChain(alias);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
        X509Certificate[] certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
        }
        return new CertificateKeyInfo((PrivateKey) key, certificates);
    }

    public PrivateKey generatePrivateKey(byte[] pkcs8, String algorithm)
            throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        return KeyFactory.getInstance(algorithm, provider).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    public KeyPair generateKeyPair(byte[] seed, String algorithm)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom random = new SecureRandom();
        random.setSeed(seed);
        KeyPairGenerator generator;
        switch (algorithm) {
            case "RSA":
                generator = KeyPairGenerator.getInstance(algorithm, provider);
                generator.initialize(RSA_KEY_SIZE, random);
                break;
            case "EC":
            case "ECDSA":
                generator = KeyPairGenerator.getInstance(algorithm, provider);
                generator.initialize(new ECGenParameterSpec(EC_CURVE), random);
                break;
            default:
                throw new NoSuchAlgorithmException("Неизвестный алгоритм: " + algorithm);
        }
        return generator.generateKeyPair();
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subject) throws OperatorCreationException {
        return makePKCS10Request(keyPair, subject, Collections.<ASN1ObjectIdentifier, ASN1Encodable>emptyMap());
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subject, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes)
            throws OperatorCreationException {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), keyPair.getPublic());
        for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> attribute : attributes.entrySet()) {
            builder.addAttribute(attribute.getKey(), attribute.getValue());
        }
        PrivateKey privateKey = keyPair.getPrivate();
        ContentSigner signer = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm()))
                .setProvider(provider).build(privateKey);
        return builder.build(signer);
    }

    public KeyStore createKeyStore(String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE, provider);
        keyStore.load(null, password.toCharArray());
        return keyStore;
    }

    public KeyStore openKeyStore(String path, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE, provider);
        try (FileInputStream is = new FileInputStream(path)) {
            keyStore.load(is, password.toCharArray());
        }
        return keyStore;
    }

    public void saveKeyStore(KeyStore keyStore, String path, String password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        keyStore.store(bos, password.toCharArray());
        try (FileOutputStream os = new FileOutputStream(path)) {
            os.write(bos.toByteArray());
        }
    }
}
