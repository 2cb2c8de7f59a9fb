/*
 * Registers a plugin named "truststore" with one function, list_truststore. It resolves a session
 * by its tsid and accepts it only if the session type is TRUST_STORE. It then takes the
 * TrustedCertificateProvider stored in that session and returns every certificate it yields, each
 * as a converted view plus its Base64-encoded DER form. Errors are reported as JSON responses
 * rather than thrown: an unknown tsid, a wrong session type, or any exception during listing.
 */
package uz.yt.capi.plugin.truststore;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.capi.plugin.truststore.json.JsonListTrustedCertificatesResponse;
import uz.yt.capi.plugin.truststore.json.JsonTrustedCertificateEntry;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;

public class TrustStorePlugin extends AbstractPlugin {
    private final static Logger LOG = Logger.getLogger(TrustStorePlugin.class.getName());

    public TrustStorePlugin() {
        super("truststore", "Плагин для работы с хранилищами доверенных сертификатов");
    }

    @Func(name = "list_truststore", desc = "Получить список доверенных сертификатов")
    public JsonResponse listTruststore(@Arg(name = "tsid") String tsid) {
        // Fetched before the type check but read only in the TRUST_STORE branch.
        SessionData sessionData = sessionManager.getSessionData(tsid);
        SessionManager.Type type = sessionManager.getSessionDataType(tsid);

        // A null type means no session exists for this tsid.
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        if (type.equals(SessionManager.Type.TRUST_STORE)) {
            try {

                // A new formatter is built on every call, so none is shared between concurrent
                // calls. dateFormat comes from the parent class.
                ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

                // If the value under this key is not a TrustedCertificateProvider, the cast throws
                // and the Throwable handler reports it.
                TrustedCertificateProvider tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                X509Certificate[] certificates = tcp.get(null);

                List<JsonTrustedCertificateEntry> list = new LinkedList<>();

                for (X509Certificate certificate : certificates) {
                    CertificateView view = mvc.get(certificate);
                    // getEncoded yields DER bytes. A CertificateEncodingException here also ends
                    // in the Throwable handler.
                    String certificate_64 = Base64.toBase64String(certificate.getEncoded());
                    list.add(new JsonTrustedCertificateEntry(view, certificate_64));
                }

                // An empty provider result produces an empty array, not a failure.
                return new JsonListTrustedCertificatesResponse(list.toArray(new JsonTrustedCertificateEntry[0]));
            } catch (ProviderException ex) {
                // The provider error is logged under the plugin name. The response carries only
                // the exception class's simple name and its message.
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }

        }

        // The tsid exists but belongs to a session of a different type.
        return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
    }


}
