/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: makes PKCS#7/CMS documents
 * with a private key, as the program's FTJCDocumentSigner does with a token. The signer's content digest
 * is the O'zDSt 1106 stand-in (GOST R 34.11-94, OID 1.2.643.2.2.9); the signed attributes are signed
 * with the key's default signature algorithm (DefaultAlgParams).
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.pkix.DefaultAlgParams;

public class DocumentSigner {

    private static final String CONTENT_DIGEST_ALG = "GOST3411";

    protected Provider provider;
    protected X509Certificate[] chain;
    protected PrivateKey privateKey;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        this.provider = provider;
        this.chain = chain;
        this.privateKey = privateKey;
    }

    public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSTypedData msg = new CMSProcessableByteArray(document);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(buildSignerInfoGenerator());
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return gen.generate(msg, attached).getEncoded();
    }

    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        CMSTypedData msg = new CMSProcessableByteArray(originalDocument);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(buildSignerInfoGenerator());
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        gen.addSigners(signedDocument.getSignerInfos());
        return gen.generate(msg, false).getEncoded();
    }

    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(buildSignerInfoGenerator());
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        gen.addSigners(signedDocument.getSignerInfos());
        return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
    }

    private SignerInfoGenerator buildSignerInfoGenerator() throws OperatorCreationException, CertificateEncodingException {
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider)
                .setContentDigest(new DefaultDigestAlgorithmIdentifierFinder().find(CONTENT_DIGEST_ALG));
        ContentSigner contentSigner = new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm()))
                .setProvider(provider).build(privateKey);
        return signerInfoGeneratorBuilder.build(contentSigner, chain[0]);
    }
}
