/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: verifies attached and
 * detached PKCS#7/CMS documents with BouncyCastle. For each signer: its signature together with the
 * content digest (ordinary BC CMS verification), and its certificate chain, built from the document's
 * certificates and the trusted ones, each link checked by signature and validity at the signing time.
 * A chain counts as verified only when it ends in a certificate of the TrustedCertificateProvider.
 * A signer's time-stamp token (unsigned attribute id-aa-signatureTimeStampToken) is verified and shown too.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class DocumentVerifier {

    private static final Logger LOG = Logger.getLogger(DocumentVerifier.class.getName());

    private static final int MAX_CHAIN_LENGTH = 10;

    protected final Provider provider;
    protected final TrustedCertificateProvider trustedCertificateProvider;

    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7) throws CMSException, IOException, OperatorCreationException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        if (signedData.getSignedContent() == null) {
            throw new CMSException("Документ PKCS#7/CMS не содержит исходный документ");
        }
        return verify(signedData, (byte[]) signedData.getSignedContent().getContent());
    }

    public Pkcs7Info verifyPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CMSException, IOException, OperatorCreationException {
        return verify(new CMSSignedData(new CMSProcessableByteArray(originalDocument), pkcs7), originalDocument);
    }

    private Pkcs7Info verify(CMSSignedData signedData, byte[] document) throws CMSException {
        Pkcs7Info info = new Pkcs7Info(document);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        try {
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                info.addCertificate(converter.getCertificate(holder));
            }
        } catch (CertificateException e) {
            throw new CMSException("Не удалось прочитать сертификат из документа PKCS#7/CMS", e);
        }

        for (SignerInformation signer : signedData.getSignerInfos()) {
            Pkcs7SignerInfo signerInfo = new Pkcs7SignerInfo();
            signerInfo.setSignerId(signer.getSID());
            signerInfo.setSignature(signer.getSignature());
            signerInfo.setUnsignedAttributes(derValues(signer.getUnsignedAttributes()));
            Date signingTime = getSigningTime(signer);
            signerInfo.setSigningTime(signingTime);
            info.addSigner(signerInfo);
            Attribute timeStamp = signer.getUnsignedAttributes() == null ? null
                    : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (timeStamp != null && timeStamp.getAttrValues().size() > 0) {
                try {
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                    signerInfo.setTimeStampInfo(verifyTimeStampToken(info, token, signer.getSignature()));
                } catch (IOException | TSPException | CMSException e) {
                    LOG.log(Level.WARNING, "TIME STAMP TOKEN ERROR : {0}", e.getMessage());
                    signerInfo.setException(e);
                }
            }

            Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                LOG.log(Level.WARNING, "SIGNER CERTIFICATE IS NOT ATTACHED : {0}", signer.getSID().getSerialNumber().toString(16));
                signerInfo.setException(new CMSException("Сертификат подписавшего лица не найден в документе"));
                continue;
            }
            X509Certificate certificate;
            try {
                certificate = converter.getCertificate(matches.iterator().next());
            } catch (CertificateException e) {
                throw new CMSException("Не удалось прочитать сертификат подписавшего лица", e);
            }
            signerInfo.setCertificate(new X509Certificate[]{certificate});
            try {
                signerInfo.setVerified(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate)));
            } catch (CMSException | OperatorCreationException e) {
                LOG.log(Level.WARNING, "SIGNATURE VERIFICATION ERROR : {0}", e.getMessage());
                signerInfo.setException(e);
            }
            verifyCertificateChain(signerInfo, certificate, info.getCertificates(), signingTime != null ? signingTime : new Date());
        }
        return info;
    }

    /**
     * Verifies a signer's time-stamp token: its signature, its digest against the signer's signature and
     * the TSA certificate chain at the time-stamp time (the program's DocumentOfflineVerifier overrides it).
     */
    public TimeStampInfo verifyTimeStampToken(Pkcs7Info p7info, TimeStampToken token, byte[] signature) {
        TimeStampInfo info = new TimeStampInfo();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        info.setSignerId(token.getSID());
        info.setTsaPolicy(token.getTimeStampInfo().getPolicy());
        info.setTime(token.getTimeStampInfo().getGenTime());
        info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
        info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
        if (token.getTimeStampInfo().getTsa() != null) {
            info.setTsa(token.getTimeStampInfo().getTsa().toString());
        }
        info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
        info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());
        try {
            for (X509CertificateHolder holder : token.getCertificates().getMatches(null)) {
                info.addCertificates(converter.getCertificate(holder));
            }
            MessageDigest digest = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId(), provider);
            info.setDigestVerified(Arrays.equals(digest.digest(signature), info.getMessageImprintDigest()));

            List<X509CertificateHolder> matches = new LinkedList<>(token.getCertificates().getMatches(token.getSID()));
            if (matches.isEmpty()) {
                LOG.log(Level.WARNING, "TSA CERTIFICATE IS NOT ATTACHED : {0}", token.getSID().getSerialNumber().toString(16));
                return info;
            }
            X509Certificate certificate = converter.getCertificate(matches.get(0));
            info.setCertificate(new X509Certificate[]{certificate});
            List<X509Certificate> chain = new LinkedList<>();
            try {
                info.setTrustedCertificate(verifyCertificateChainReturnTrust(certificate, info.getCertificates(), info.getTime(), chain));
                info.setCertificateVerified(true);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "TSA CERTIFICATE PATH VALIDATION ERROR : {0}", e.getMessage());
            }
            info.setCertificate(chain.toArray(new X509Certificate[0]));
            try {
                info.setVerified(token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate)));
            } catch (TSPException e) {
                LOG.log(Level.WARNING, "TIME STAMP SIGNATURE VERIFICATION ERROR : {0}", e.getMessage());
                info.setException(e);
            }
        } catch (CertificateException | OperatorCreationException | NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, "", e);
            info.setException(e);
        }
        return info;
    }

    /**
     * Builds the chain of the subject at the given time and records it in the signer info
     * (the chain so far when it cannot be verified) with the verification result.
     */
    protected void verifyCertificateChain(Pkcs7SignerInfo signerInfo, X509Certificate subject, List<X509Certificate> certificates, Date time) {
        List<X509Certificate> chain = new LinkedList<>();
        try {
            verifyCertificateChainReturnTrust(subject, certificates, time, chain);
            signerInfo.setCertificateVerified(true);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", e.getMessage());
            signerInfo.setCertificateVerified(false);
        }
        signerInfo.setCertificate(chain.toArray(new X509Certificate[0]));
    }

    /**
     * Builds the chain of the subject (subject first) into <code>chain</code> from the given certificates
     * and the trusted ones; each certificate must be signed by the next and valid at <code>time</code>.
     * Returns the trusted certificate the chain ends in, or throws when there is none.
     */
    protected X509Certificate verifyCertificateChainReturnTrust(X509Certificate subject, List<X509Certificate> certificates, Date time, List<X509Certificate> chain) throws Exception {
        chain.clear();
        chain.add(subject);
        X509Certificate current = subject;
        while (chain.size() <= MAX_CHAIN_LENGTH) {
            current.checkValidity(time);
            if (trustedCertificateProvider != null) {
                X509Certificate[] trusted = trustedCertificateProvider.get(new CertificateMatch(current.getIssuerDN().getName(), time));
                for (X509Certificate candidate : trusted) {
                    if (candidate.equals(current)) {
                        return candidate;
                    }
                    if (isIssuer(candidate, current)) {
                        candidate.checkValidity(time);
                        chain.add(candidate);
                        return candidate;
                    }
                }
            }
            if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                throw new CertificateException("Корневой сертификат не является доверенным: " + current.getSubjectDN().getName());
            }
            X509Certificate issuer = null;
            if (certificates != null) {
                for (X509Certificate candidate : certificates) {
                    if (!candidate.equals(current) && isIssuer(candidate, current)) {
                        issuer = candidate;
                        break;
                    }
                }
            }
            if (issuer == null) {
                throw new CertificateException("Не найден сертификат издателя: " + current.getIssuerDN().getName());
            }
            chain.add(issuer);
            current = issuer;
        }
        throw new CertificateException("Слишком длинная цепочка сертификатов");
    }

    private boolean isIssuer(X509Certificate issuer, X509Certificate subject) {
        if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal())) {
            return false;
        }
        try {
            subject.verify(issuer.getPublicKey(), provider);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Date getSigningTime(SignerInformation signer) {
        AttributeTable signed = signer.getSignedAttributes();
        if (signed == null) {
            return null;
        }
        Attribute attribute = signed.get(CMSAttributes.signingTime);
        if (attribute == null || attribute.getAttrValues().size() == 0) {
            return null;
        }
        return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    }

    // Attribute values parsed by BouncyCastle are DL/BER sequences; callers (DocumentOfflineVerifier)
    // look for DERSequence values as older BouncyCastle releases gave them, so the values are rewrapped.
    private static AttributeTable derValues(AttributeTable table) {
        if (table == null) {
            return null;
        }
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        ASN1EncodableVector source = table.toASN1EncodableVector();
        for (int i = 0; i < source.size(); i++) {
            Attribute attribute = Attribute.getInstance(source.get(i));
            ASN1EncodableVector values = new ASN1EncodableVector();
            for (ASN1Encodable value : attribute.getAttrValues().toArray()) {
                values.add(value instanceof ASN1Sequence ? new DERSequence(((ASN1Sequence) value).toArray()) : value);
            }
            attributes.add(new Attribute(attribute.getAttrType(), new DERSet(values)));
        }
        return new AttributeTable(attributes);
    }
}
