/*
 * Builds CMS (PKCS#7) SignedData whose signature is computed by a token through a content signer
 * built from the service and provider. getPkcs7 creates a new signature. The two append methods
 * parse an existing SignedData, carry over its certificates and signer infos, and add one new
 * signer. Each call builds a fresh generator, digest calculator and content signer, so calls share
 * only the three constructor fields. chain[0] is always the signing certificate, so an empty chain
 * fails with an index error before anything is signed.
 */
package uz.yt.capi.plugin.ftjc.signer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.token.jce.TokenContentSignerBuilder;
import uz.yt.token.service.Service;

public class FTJCDocumentSigner {

    /**
     * Used both to build the digest calculators and to build the token content signer.
     */
    protected Provider provider;
    protected X509Certificate[] chain;
    /**
     * Gives the token content signer access to the card that performs the signature.
     */
    protected Service service;

    public FTJCDocumentSigner(Provider provider, X509Certificate[] chain, Service service) {
        this.provider = provider;
        this.chain = chain;
        this.service = service;
    }

    /**
     * With attached true, the document is embedded in the output. With false, only its signature
     * is kept and the verifier must supply the document separately.
     */
    public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSTypedData msg = new CMSProcessableByteArray(document);
        List<X509Certificate> certChain = Arrays.asList(chain);
        // The whole chain is embedded so a verifier can build the path from chain[0] up.
        Store certs = new JcaCertStore(certChain);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        // Built before the signer info because the signer info generator needs it together with
        // the signing certificate.
        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();

        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
        gen.addCertificates(certs);
        return gen.generate(msg, attached).getEncoded();
    }

    /**
     * A detached SignedData carries no content, so the original document must be supplied again to
     * sign and digest the same bytes the earlier signers covered.
     */
    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        CMSTypedData msg = new CMSProcessableByteArray(originalDocument);
        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();

        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
        // Earlier certificates are added first and the local chain after, so both sets end up in
        // the output.
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);
        SignerInformationStore signers = signedDocument.getSignerInfos();
        // Copies the earlier signer infos unchanged, so the result holds every old signature plus
        // the new one.
        gen.addSigners(signers);
        // false keeps the result detached, matching the input form.
        return gen.generate(msg, false).getEncoded();
    }

    /**
     * No document argument: the bytes to sign come from the content encapsulated in pkcs7 itself.
     */
    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();

        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);
        SignerInformationStore signers = signedDocument.getSignerInfos();
        gen.addSigners(signers);

        // true re-embeds that content, so the output stays attached like its input.
        return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
    }

}
