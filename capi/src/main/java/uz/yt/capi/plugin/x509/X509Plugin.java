/*
 * Serves three plugin functions under the id "x509". One returns the stored certificate chain of a
 * session key as Base64 strings, one decodes a Base64 certificate into an info view, and one
 * checks a subject certificate's signature against an issuer's public key. Inside their try
 * blocks, caught exceptions are logged and returned as JsonRuntimeException, which carries the
 * exception's simple class name and message, while lookup problems become JsonFailResponse. The
 * sessionManager, provider, dateFormat and name they use are inherited from AbstractPlugin, not
 * declared here.
 */
package uz.yt.capi.plugin.x509;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.capi.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.capi.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;

public class X509Plugin extends AbstractPlugin {

    /**
     * Each catch block in the class logs at SEVERE through this logger, using the inherited plugin
     * name as the message.
     */
    private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

    /**
     * Passes the plugin id "x509" and its description to AbstractPlugin.
     */
    public X509Plugin() {
        super("x509", "Плагин для работы с сертификатами X.509");
    }

    /*
     * используется для получения цепочки сертификатов по идентификатору ключа
     * возвращает цепочку сертификатов в BASE64
     */
    @Func(
            name = "get_certificate_chain",
            desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа"
    )
    public JsonResponse getCertifiateChain(@Arg(name = "certId", desc = "Идентификатор ключа") String certId) {
        // The session data is fetched before the type check, but it is not dereferenced until a
        // known type has been found for certId.
        SessionData sessionData = sessionManager.getSessionData(certId);
        /*
         * для разных хранилищ ключей данные извлекаются по-разному:
         *      1. SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY - по ключу "$$CERTIFICATE" хранится сертификат субъекта
         *      2. SessionManager.Type.YTKS_KEY_STORE, SessionManager.Type.PFX_KEY_STORE,
         *         SessionManager.Type.TOKEN_KEY_STORE - по ключу "$$CERTIFICATE_CHAIN" хранится цепочка сертификатов
         */
        SessionManager.Type type = sessionManager.getSessionDataType(certId);
        // A null type means nothing is stored under certId, so the method returns before touching
        // sessionData.
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            // This key type holds only the subject certificate, so the response is a one-element
            // chain. If nothing is stored under "$$CERTIFICATE", getEncoded throws
            // NullPointerException, which the Throwable branch turns into a JsonRuntimeException.
            X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
            List<String> certificates = new LinkedList<>();
            try {
                certificates.add(Base64.toBase64String(certificate.getEncoded()));
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                // This log overload takes the exception message as a parameter, not as a
                // throwable, so no stack trace is recorded here, whereas the Throwable branch
                // passes the throwable itself.
                LOG.log(Level.SEVERE, name, e.getMessage());
                // For example, the error response carries "CertificateEncodingException" plus the
                // exception's message.
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // The chain is checked for null before the cast and the loop, so a missing chain gives
            // a fail response instead of an exception.
            if (sessionData.get("$$CERTIFICATE_CHAIN") == null) {
                return new JsonFailResponse("Неудалось извлеч цепочку сертификатов");
            }
            X509Certificate[] certs = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            List<String> certificates = new LinkedList<>();
            try {
                // Each certificate is encoded in stored order, so a stored chain of three gives a
                // three-element array in the same order. One encoding failure aborts the whole
                // loop, and no partial chain is returned.
                for (X509Certificate c : certs) {
                    certificates.add(Base64.toBase64String(c.getEncoded()));
                }
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // Token key stores are handled exactly like the YTKS and PFX branch above: null check,
            // then encode each certificate in order.
            if (sessionData.get("$$CERTIFICATE_CHAIN") == null) {
                return new JsonFailResponse("Неудалось извлеч цепочку сертификатов");
            }
            X509Certificate[] certs = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            List<String> certificates = new LinkedList<>();
            try {
                for (X509Certificate c : certs) {
                    certificates.add(Base64.toBase64String(c.getEncoded()));
                }
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Reached only when certId has a type that none of the four handled types matches.
        return new JsonFailResponse("Несоответствующий сертификату идентификатор");
    }

    /*
     * используется для получения информации об сертификате
     * возвращает информацию о сертификате в случае успеха, иначе ответ с ошибкой
     */
    @Func(
            name = "get_certificate_info",
            desc = "Получить информацию о сертификате"
    )
    public JsonResponse getCertificateInfo(@Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64") String certificate_64) {
        try {
            // Decodes and parses with the inherited provider. Unchecked errors, such as malformed
            // Base64, are not CertificateException or IOException, so they fall to the Throwable
            // branch.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // A fresh SimpleDateFormat built from the inherited dateFormat pattern is made on each
            // call, so concurrent calls never share one, since SimpleDateFormat is not
            // thread-safe.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonCertificateInfoResponse(mvc.get(certificate));
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /*
     * используется для верификаци подписи сертификата субъекта сертификатом издателя
     * возвращает успех в случае верно, иначе ответ с ошибкой
     */
    @Func(
            name = "verify_certificate",
            desc = "Верификация подписи сертификата субъектка сертификатом издателя"
    )
    public JsonResponse verifyCertificate(
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "issuer_certificate_64", desc = "Сертификат издателя в кодировке BASE64") String issuer_certificate_64
    ) {
        try {
            // Both certificates are decoded before any verification, so a bad issuer encoding
            // fails the call even if the subject parsed.
            X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64), provider);
            // A signature mismatch throws SignatureException, which is neither a
            // CertificateException nor an IOException, so it reaches the Throwable branch and
            // returns a JsonRuntimeException named "SignatureException". The provider's name
            // selects the signature implementation.
            subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());
            // A payload-free success is returned only when verify completes without throwing.
            return new JsonSuccessfulResponse();
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
