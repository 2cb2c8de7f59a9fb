/*
 * Turns an existing token key-store session into a trust-store session through the
 * "open_truststore" function. It reads up to four certificate files through the token Service kept
 * in that session. It wraps them in a TrustedCertificateProvider that filters by subject name and
 * validity date. That provider is stored in a newly registered session whose key and type are
 * returned to the caller. The caller must first have opened a TOKEN_KEY_STORE session that holds
 * the Service under "$$TOKEN_SERVICE".
 */
package uz.yt.capi.plugin.truststore.ftjc;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.capi.plugin.truststore.json.JsonIdTypeResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;
import uz.yt.token.service.Service;

public class TrustStoreFtjcPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(TrustStoreFtjcPlugin.class.getName());

    public TrustStoreFtjcPlugin() {
        super("truststore-ftjc", "Плагин для работы с хранилищами доверенных сертификатов в USB-токене FT Javacard");
    }

    /**
     * These are the token files read, in this order; the trusted list keeps the same order, minus
     * any file that fails.
     */
    private Service.FileType[] trustedCertificateFiles = new Service.FileType[]{
            Service.FileType.ROOT_CERTIFICATE,
            Service.FileType.TRUSTED_CERTIFICATE_1,
            Service.FileType.TRUSTED_CERTIFICATE_2,
            Service.FileType.TRUSTED_CERTIFICATE_3,
    };

    @Func(name = "open_truststore", desc = "Открывает хранилище доверенных сертификатов")
    public JsonResponse openTruststore(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        // An unknown tokenId gives a null type here, which is answered with a fail response
        // instead of an exception.
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // A TOKEN_KEY_STORE session is expected to carry its Service under this key; the cast
            // fails otherwise and the outer catch reports it.
            final Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                final List<X509Certificate> trustedList = new LinkedList<>();
                for (Service.FileType ft : trustedCertificateFiles) {
                    try {
                        // A failure to read or convert one file is swallowed, so the store holds
                        // only readable certificates and may be empty.
                        X509Certificate certificate = CommonUtils.convert(service.readAllFile(ft), provider);
                        trustedList.add(certificate);
                    } catch (Throwable e) {
                    }
                }
                // The provider captures trustedList as read at open time, so later changes on the
                // token are not reflected.
                TrustedCertificateProvider tcp = new TrustedCertificateProvider() {
                    @Override
                    public X509Certificate[] get(CertificateMatch match) throws ProviderException {
                        try {
                            List<X509Certificate> list = new LinkedList<>();
                            for (X509Certificate cer : trustedList) {
                                // Each call re-encodes and re-parses every certificate through the
                                // configured provider, so callers receive freshly built objects.
                                X509CertificateHolder holder = new X509CertificateHolder(cer.getEncoded());
                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
                                // A null match returns every certificate. Otherwise a certificate
                                // is skipped when a name is given and the subject DN string
                                // differs from the trimmed name. It is also skipped when validAt
                                // falls outside the inclusive range notBefore..notAfter. Example:
                                // with notAfter equal to validAt, after() is false but equals() is
                                // true, so the certificate is kept.
                                if (match != null && (
                                        (match.getX500Name() != null
                                                && !certificate.getSubjectDN().getName().equals(match.getX500Name().trim()))
                                        || (match.getValidAt() != null
                                                && ((!certificate.getNotBefore().before(match.getValidAt())
                                                        && !certificate.getNotBefore().equals(match.getValidAt()))
                                                || (!certificate.getNotAfter().after(match.getValidAt())
                                                        && !certificate.getNotAfter().equals(match.getValidAt()))))
                                ))
                                    continue;
                                list.add(certificate);
                            }
                            return list.toArray(new X509Certificate[0]);
                        } catch (Throwable t) {
                            // Any parsing or conversion failure reaches the caller wrapped in
                            // ProviderException.
                            throw new ProviderException(t);
                        }
                    }
                };
                SessionData data = new SessionData();
                // The same type string is stored in the session and echoed back in the response.
                data.put("$TYPE", SessionManager.Type.TRUST_STORE.name());
                data.put("$$TRUSTED_CERTIFICATE_PROVIDER", tcp);
                // The session manager generates the key under which the new provider can be found.
                String key = sessionManager.setSessionData(data);
                return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        // Reached when the id exists but belongs to a session of another type.
        return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
    }

}
