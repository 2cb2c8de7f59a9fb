/*
 * Verifies CAdES-T signatures offline. The inherited detached or attached routine verifies a CMS
 * document first. Then each signer's signature time-stamp tokens are parsed and checked, and
 * revocation status for signer and TSA certificates is resolved through an
 * OfflineCertificateStatusProvider. verifyTimeStampToken fills a TimeStampInfo with the token's
 * fields, the TSA chain result, the token signature result and whether the message imprint matches
 * the stamped bytes. The private verify collects one StatusRequestInfo per certificate, sends the
 * whole list to the provider in a single check call, and reads each result back to mark signers
 * and time-stamps as valid or revoked at signing time.
 */
package uz.yt.capi.ws.verifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.MessageDigester;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.dto.TimeStampInfo;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.capi.ws.dto.StatusRequestInfo;
import uz.yt.capi.ws.provider.OfflineCertificateStatusProvider;
import uz.yt.pkix.jcajce.cms.YTCMSSignatureAlgorithmNameGenerator;

/**
 * Class for verification of CMS documents with Timestamp
 */
public class DocumentOfflineVerifier extends DocumentVerifier {

    private final static Logger LOG = Logger.getLogger(DocumentOfflineVerifier.class.getName());
    /**
     * Answers revocation queries in one batch; verify relies on it filling in the
     * StatusRequestInfo objects it is handed, since results are read back from those same objects.
     */
    private final OfflineCertificateStatusProvider certificateStatusProvder;
    /**
     * Built from the same provider as the superclass; hashes the time-stamped bytes with the
     * algorithm named in each token's message imprint.
     */
    protected MessageDigester digester;

    /**
     * Constructor of class
     * @param provider - Java Security Provider for initializing internal algorithms, may be <code>BouncyCastle</code>
     * @param trustedCertificateProvider - provider for trusted certificates
     * @param certificateStatusProvder - provider for certificate revocation status
     */
    public DocumentOfflineVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider, OfflineCertificateStatusProvider certificateStatusProvder) {
        super(provider, trustedCertificateProvider);
        this.certificateStatusProvder = certificateStatusProvder;
        this.digester = new MessageDigester(provider);
    }
    /**
     * Method verifies Time Stamp token 
     * @param p7info - pkcs#7 information
     * @param token - Time Stamp Token
     * @param data - original data
     * @return <code>TimeStampInfo</code>
     */
    public TimeStampInfo verifyTimeStampToken(Pkcs7Info p7info, TimeStampToken token, byte[] data) {
        TimeStampInfo info = new TimeStampInfo();
        // getMatches(null) returns every certificate in the token, and each is kept in info so
        // that chain building below can use them. A certificate that fails conversion is logged
        // and skipped rather than ending verification.
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);
        Iterator<X509CertificateHolder> cit = certs.iterator();
        while(cit.hasNext()) {
            X509CertificateHolder holder = cit.next();
            try {
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);

                info.addCertificates(cer);
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, "", e);
            }
        }
        info.setSignerId(token.getSID());
        info.setTsaPolicy(token.getTimeStampInfo().getPolicy());
        info.setTime(token.getTimeStampInfo().getGenTime());
        info.setHashAlgorithm(token.getTimeStampInfo().getHashAlgorithm());
        info.setSerialNumber(token.getTimeStampInfo().getSerialNumber());
        // The TSA name is an optional field of a time-stamp, so tsa stays unset when it is absent.
        if (token.getTimeStampInfo().getTsa() != null) {
            info.setTsa(token.getTimeStampInfo().getTsa().toString());
        }
        info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
        info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());
        // Only certificates matching the token's signer id belong to the TSA, and just the first
        // match is used. If none is attached, the method returns info with the token fields filled
        // but no verification flag set.
        Collection<X509CertificateHolder> cs = token.getCertificates().getMatches(token.getSID());

        Iterator<X509CertificateHolder> iter = cs.iterator();
        if(iter.hasNext()) {
            try {
                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(iter.next());
                List<X509Certificate> chain = new LinkedList<>();
                // Set before chain validation so that getCertificate()[0] exists for the log lines
                // below even when validation throws; on success it is replaced by the built chain.
                info.setCertificate(new X509Certificate[]{cer});
                // The chain is checked at the token's generation time, not now. Any Throwable
                // leaves certificateVerified false and trustedCertificate null, and verify later
                // treats a null trustedCertificate as a reason to skip the TSA status lookup.
                try {   X509Certificate trustedCertificate = verifyCertificateChainReturnTrust(cer, info.getCertificates(), info.getTime(), chain);
                        info.setCertificate(chain.toArray(new X509Certificate[0]));
                        info.setCertificateVerified(true);
                        info.setTrustedCertificate(trustedCertificate);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "CERTIFICATE PATH VALIDATION ERROR : {0}", new Object[]{t.getMessage()});
                }
                DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                // The verifier is built from the matched TSA certificate, so the token signature
                // is checked against that certificate's public key.
                SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).setSignatureAlgorithmNameGenerator(new YTCMSSignatureAlgorithmNameGenerator()).build(cer);
                try {
                    info.setVerified(token.isSignatureValid(verifier));
                    // data is hashed with the token's imprint algorithm; when called from verify,
                    // data is the signer's signature value. A difference in any byte makes
                    // digestVerified false. An exception in this block is stored in info, and
                    // flags not yet set stay unset.
                    byte[] dataDigest = this.digester.getDigest(data, token.getTimeStampInfo().getMessageImprintAlgOID().getId());
                    info.setDigestVerified(Arrays.equals(dataDigest, token.getTimeStampInfo().getMessageImprintDigest()));

                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "", e);
                    info.setException(e);
                }

                if (info.isVerified()) {
                    // Serial numbers are logged in hex, so serial 255 appears as "ff".
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] {info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE VERIFIED"});
                }else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "SIGNATURE NOT VERIFIED"});
                }
                if(info.isDigestVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] {info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "DIGEST VERIFIED"});
                }else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[]{info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "DIGEST NOT VERIFIED"});
                }

                if(info.isCertificateVerified()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] {info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN VERIFIED"});
                }else {
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] {info.getCertificate()[0].getSerialNumber().toString(16), info.getCertificate()[0].getSubjectDN().toString(), "CERTIFICATE CHAIN NOT VERIFIED"});
                }
                
            } catch (CertificateException | OperatorCreationException e) {
                LOG.log(Level.SEVERE, "", e);
                info.setException(e);
            }
        }

        return info;
    }

    /**
     * A time-stamp counts only if its token signature, imprint digest and TSA chain all passed;
     * null, meaning the signer had no token, counts as unverified. Only then is its time used for
     * status and chain checks.
     */
    private static boolean isTimeStampVerified(TimeStampInfo tstInfo) {
        return tstInfo != null && tstInfo.isVerified() && tstInfo.isDigestVerified() && tstInfo.isCertificateVerified();
    }

    /**
     * Returns the first entry whose subject certificate has the given serial number, or null when
     * no entry matches.
     */
    private StatusRequestInfo get(X509Certificate issuer, BigInteger serialNumber, List<StatusRequestInfo> certIds) {
        for(StatusRequestInfo cid : certIds) {
            if(cid.getSubjectCertificate().getSerialNumber().equals(serialNumber)) {
                return cid;
            }
        }
        return null;
    }

    /**
     * Works in three passes over the signers: attach time-stamp results, collect status requests,
     * then apply status results. The provider's check must run between the second and third
     * passes.
     */
    private void verify(Pkcs7Info info) throws CMSException, IOException, TSPException {
        for(Pkcs7SignerInfo signerInfo:info) {
            AttributeTable unsignedAttr = signerInfo.getUnsignedAttributes();
            if(unsignedAttr != null) {
                // Only the signature time-stamp unsigned attribute is read; a signer lacking
                // unsigned attributes or this attribute keeps no TimeStampInfo.
                Attribute signingTimeAttr = unsignedAttr.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if(signingTimeAttr != null) {
                    Enumeration en = signingTimeAttr.getAttrValues().getObjects();
                    while(en.hasMoreElements()) {
                        Object obj = en.nextElement();
                        // Each DER sequence value is re-encoded and parsed as CMS signed data
                        // holding a token; values of other types are ignored. setTimeStampInfo is
                        // called once per token, so with several tokens the last call comes from
                        // the last value.
                        if (obj instanceof DERSequence) {
                            CMSSignedData signedData = new CMSSignedData(((DERSequence)obj).getEncoded());
                            TimeStampToken tst = new TimeStampToken(signedData);

                            signerInfo.setTimeStampInfo(this.verifyTimeStampToken(info, tst, signerInfo.getSignature()));

                        }
                    }

                }
            }
        }
        List<StatusRequestInfo> statusRequestInfos = new LinkedList<>();
        for(Pkcs7SignerInfo signerInfo:info) {
            // Index 0 is the signer certificate. Index 1, when present, is taken as its issuer; a
            // one-certificate chain uses the signer itself.
            X509Certificate subject = signerInfo.getCertificate()[0];
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;
            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            // without a verified time-stamp the signing time is not known: the status is asked for now
            statusRequestInfos.add(new StatusRequestInfo(subject, isTimeStampVerified(tstInfo) ? tstInfo.getTime() : new Date()));
            if(tstInfo != null) {
                // The array is null or empty when the token carried no certificate matching its
                // signer id, because verifyTimeStampToken sets it only after such a match.
                if (tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0) {
                    subject = tstInfo.getCertificate()[0];
                    issuer = tstInfo.getCertificate().length > 1 ? tstInfo.getCertificate()[1] : null;
                    if (issuer != null) { // TSA certificate status is requested only when its issuer is in the chain
                        // For example, a TSA chain [tsa, tsaCA] adds a request at the stamp time,
                        // while a lone [tsa] adds none.
                        statusRequestInfos.add(new StatusRequestInfo(subject, tstInfo.getTime()));
                    }
                }else{
                    LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[]{tstInfo.getSignerId().getSerialNumber().toString(16), tstInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED"});
                }
            }
        }

        // One batch call for all signers and TSAs; the loop below reads the statuses back from
        // these same request objects.
        certificateStatusProvder.check(statusRequestInfos);

        for(Pkcs7SignerInfo signerInfo:info) {
            X509Certificate subject = signerInfo.getCertificate()[0];
            X509Certificate issuer = signerInfo.getCertificate().length > 1 ? signerInfo.getCertificate()[1] : subject;
            // Found by the signer's serial number, which picks the request this signer added in
            // the previous loop unless an earlier entry shares that serial.
            StatusRequestInfo statusRequestInfo = get(issuer, subject.getSerialNumber(), statusRequestInfos);

            signerInfo.setStatusUpdatedAt(statusRequestInfo.getStatusUpdatedAt());
            signerInfo.setStatusNextUpdateAt(statusRequestInfo.getStatusNextUpdateAt());
            // The chain check at the time-stamp time runs only when that time is trusted;
            // otherwise no time-based chain check is made here.
            if(isTimeStampVerified(signerInfo.getTimeStampInfo())) {
                verifyCertificateChain(signerInfo, subject, info.getCertificates(), signerInfo.getTimeStampInfo().getTime());
            }

            // A good status marks the certificate valid at signing time. Otherwise the revocation
            // details, which may be null, are stored. The revocation and signing times are logged
            // only for time-stamped signers.
            if(statusRequestInfo.isStatusValid()) {
                signerInfo.setCertificateValidAtSigningTime(true);
            } else {
                RevokedStatusInfo revokedStatusInfo = statusRequestInfo.getRevokedStatusInfo();
                signerInfo.setRevokedStatusInfo(revokedStatusInfo);
                if(revokedStatusInfo != null) {
                    if(signerInfo.getTimeStampInfo() != null) {
                        LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] {
                                signerInfo.getCertificate()[0].getSerialNumber().toString(16),
                                signerInfo.getCertificate()[0].getSubjectDN().toString(),
                                "REVOKED AT", revokedStatusInfo.getRevocationTime(),
                                "SIGNED AT", signerInfo.getTimeStampInfo().getTime()
                                });
                    }
                }
            }

            if(signerInfo.isCertificateValidAtSigningTime()) {
                LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] {signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME"});
            }else{
                LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] {signerInfo.getCertificate()[0].getSerialNumber().toString(16), signerInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME"});

            }
            TimeStampInfo tstInfo = signerInfo.getTimeStampInfo();
            // TSA status is applied only when chain validation found a trusted certificate;
            // without one, certificateValidAtSigningTime is not set here, and the log reports
            // whatever value it already holds.
            if(tstInfo != null && tstInfo.getCertificate() != null && tstInfo.getCertificate().length > 0) {
                subject = tstInfo.getCertificate()[0];
                if(tstInfo.getTrustedCertificate()!=null) {
                    issuer = tstInfo.getTrustedCertificate();
                    statusRequestInfo = get(issuer, subject.getSerialNumber(), statusRequestInfos);
                    tstInfo.setStatusUpdatedAt(statusRequestInfo.getStatusUpdatedAt());
                    tstInfo.setStatusNextUpdateAt(statusRequestInfo.getStatusNextUpdateAt());
                    if(statusRequestInfo.isStatusValid()) {
                        tstInfo.setCertificateValidAtSigningTime(true);
                    } else {
                        RevokedStatusInfo revokedStatusInfo = statusRequestInfo.getRevokedStatusInfo();
                        tstInfo.setRevokedStatusInfo(revokedStatusInfo);
                        if(revokedStatusInfo != null) {
                            LOG.log(Level.INFO, "{2} {3}, {4} {5} : {0} - {1}", new Object[] {
                                    tstInfo.getCertificate()[0].getSerialNumber().toString(16),
                                    tstInfo.getCertificate()[0].getSubjectDN().toString(),
                                    "REVOKED AT", revokedStatusInfo.getRevocationTime(),
                                    "SIGNED AT", tstInfo.getTime()
                            });
                        }
                    }
                }
                if(tstInfo.isCertificateValidAtSigningTime()) {
                    LOG.log(Level.INFO, "{2} : {0} - {1}", new Object[] {tstInfo.getCertificate()[0].getSerialNumber().toString(16), tstInfo.getCertificate()[0].getSubjectDN().toString(), "VALID AT SIGNING TIME"});
                }else{
                    LOG.log(Level.WARNING, "{2} : {0} - {1}", new Object[] {tstInfo.getCertificate()[0].getSerialNumber().toString(16), tstInfo.getCertificate()[0].getSubjectDN().toString(), "INVALID AT SIGNING TIME"});
                }
            }else if(tstInfo != null) {
                // A token whose TSA certificate was missing is reported by the serial number and
                // issuer from its signer id.
                LOG.log(Level.WARNING, "{2} : {0} of {1}", new Object[] {tstInfo.getSignerId().getSerialNumber().toString(16), tstInfo.getSignerId().getIssuer().toString(), "CERTIFICATE IS NOT ATTACHED"});
            }
        }
    }

    /**
     * Method verifies detached CMS CAdES-T signing 
     * @param pkcs7document - bytes of detached CMS CAdES-T signing
     * @param originalDocument - original document
     * @return <code>Pkcs7Info</code>
     * @throws OperatorCreationException
     * @throws CMSException
     * @throws IOException
     * @throws TSPException
     */
    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7document, byte[] originalDocument) throws OperatorCreationException, CMSException, IOException, TSPException {
        // The inherited detached verification must run first, because verify reads signer
        // certificates and signatures from its result and adds time-stamp and status data to the
        // same object.
        Pkcs7Info info = this.verifyPkcs7Detached(pkcs7document, originalDocument);
        this.verify(info);
        return info;
    }
    /**
     * Method verifies enveloped CMS CAdES-T signing 
     * @param pkcs7document - bytes of enveloped CMS CAdES-T signing 
     * @return <code>Pkcs7Info</code>
     * @throws OperatorCreationException
     * @throws CMSException
     * @throws IOException
     * @throws TSPException
     */
    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7document) throws OperatorCreationException, CMSException, IOException, TSPException {
        // Same order for enveloped documents, whose signed content is carried inside the CMS
        // structure.
        Pkcs7Info info = this.verifyPkcs7Attached(pkcs7document);
        this.verify(info);
        return info;
    }
}
