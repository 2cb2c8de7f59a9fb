/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: an OCSP client (RFC 6960).
 * The responder URL is taken from the certificate's Authority Information Access; the request (with a
 * nonce) is signed with the requestor's key when one is given and sent by HTTP POST. The response must
 * be signed by the issuer, or by a responder certificate in the response that the issuer signed.
 * The trusted certificates are not needed for that check: the issuer is given with each request.
 */
package uz.yt.cams.pki.provider;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.pkix.DefaultAlgParams;

public class DefaultCertificateStatusProvder implements CertificateStatusProvder {

    private static final Logger LOG = Logger.getLogger(DefaultCertificateStatusProvder.class.getName());


    private final Provider provider;
    private final X509CertificateHolder requestorCertificate;
    private final PrivateKey requestorKey;

    public DefaultCertificateStatusProvder(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this(provider, trustedCertificateProvider, null, null);
    }

    public DefaultCertificateStatusProvder(Provider provider, TrustedCertificateProvider trustedCertificateProvider,
                                          X509CertificateHolder requestorCertificate, PrivateKey requestorKey) {
        this.provider = provider;
        this.requestorCertificate = requestorCertificate;
        this.requestorKey = requestorKey;
    }

    @Override
    public Status check(X509Certificate subject, X509Certificate issuer) throws ProviderException {
        try {
            String url = getOcspUrl(subject);
            CertificateID certificateId = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), subject.getSerialNumber());

            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            OCSPReqBuilder builder = new OCSPReqBuilder();
            builder.addRequest(certificateId);
            Extension nonceRequested = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce).getEncoded());
            builder.setRequestExtensions(new Extensions(nonceRequested));
            OCSPReq request;
            if (requestorKey != null) {
                builder.setRequestorName(requestorCertificate.getSubject());
                request = builder.build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(requestorKey.getAlgorithm()))
                        .setProvider(provider).build(requestorKey), new X509CertificateHolder[]{requestorCertificate});
            } else {
                request = builder.build();
            }

            OCSPResp response = new OCSPResp(TsaClient.post(new URL(url), "application/ocsp-request", "application/ocsp-response", request.getEncoded()));
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new ProviderException("Служба OCSP ответила ошибкой, статус " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            if (!isSignedByIssuer(basic, issuer)) {
                throw new ProviderException("Подпись ответа OCSP недействительна");
            }
            Extension nonceExtension = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonceExtension != null && !nonceRequested.getExtnValue().equals(nonceExtension.getExtnValue())) {
                throw new ProviderException("Ответ OCSP не соответствует запросу");
            }

            for (SingleResp single : basic.getResponses()) {
                if (!single.getCertID().equals(certificateId)) {
                    continue;
                }
                CertificateStatus status = single.getCertStatus();
                if (status == CertificateStatus.GOOD) {
                    return new Status(true, null, single.getThisUpdate(), single.getNextUpdate());
                }
                if (status instanceof RevokedStatus) {
                    RevokedStatus revoked = (RevokedStatus) status;
                    Integer reason = revoked.hasRevocationReason() ? revoked.getRevocationReason() : null;
                    return new Status(false, new RevokedStatusInfo(revoked.getRevocationTime(), reason), single.getThisUpdate(), single.getNextUpdate());
                }
                return new Status(false, null, single.getThisUpdate(), single.getNextUpdate());
            }
            throw new ProviderException("Ответ OCSP не содержит статус сертификата " + subject.getSerialNumber().toString(16));
        } catch (ProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    private boolean isSignedByIssuer(BasicOCSPResp basic, X509Certificate issuer) throws Exception {
        JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder().setProvider(provider);
        ContentVerifierProvider issuerVerifier = verifierBuilder.build(issuer);
        if (basic.isSignatureValid(issuerVerifier)) {
            return true;
        }
        for (X509CertificateHolder responder : basic.getCerts()) {
            try {
                if (responder.isSignatureValid(issuerVerifier) && basic.isSignatureValid(verifierBuilder.build(responder))) {
                    return true;
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "OCSP RESPONDER CERTIFICATE NOT ACCEPTED", e);
            }
        }
        return false;
    }

    private static String getOcspUrl(X509Certificate certificate) throws CertificateEncodingException, ProviderException {
        Extension extension = new JcaX509CertificateHolder(certificate).getExtension(Extension.authorityInfoAccess);
        if (extension != null) {
            for (AccessDescription description : AuthorityInformationAccess.getInstance(extension.getParsedValue()).getAccessDescriptions()) {
                if (X509ObjectIdentifiers.id_ad_ocsp.equals(description.getAccessMethod())
                        && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return description.getAccessLocation().getName().toString();
                }
            }
        }
        throw new ProviderException("Сертификат " + certificate.getSerialNumber().toString(16) + " не содержит адрес службы OCSP");
    }
}
