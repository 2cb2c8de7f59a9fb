/*
 * Exposes the timestamp functions of the "tsaclient" plugin, all using the provider set on the
 * base class. Two functions build a request with TsaClient's OzDST1106 generator, from base64 data
 * or from a hex signature. They send it to a TSA URL and return the token in base64. Two others
 * build the same requests but return only the base64-encoded request, without network access. The
 * last one parses a base64 token and reports its fields together with a signature check. Failures
 * are never thrown; each function returns a JsonRuntimeException carrying the exception's simple
 * class name and message.
 */
package uz.yt.capi.plugin.tsaclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.client.TsaClient;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.TimeStampBasicInfo;
import uz.yt.capi.plugin.tsaclient.json.JsonTimeStampRequestResponse;
import uz.yt.capi.plugin.tsaclient.json.JsonTimeStampTokenInfoResponse;
import uz.yt.capi.plugin.tsaclient.json.JsonTimeStampTokenResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;

public class TsaClientPlugin extends AbstractPlugin {


    private static final Logger LOG = Logger.getLogger(TsaClientPlugin.class.getName());

    public TsaClientPlugin() {
        super("tsaclient", "Плагин для работы с токенами штампов времени");
    }

    /**
     * Only delegates to the superclass, so provider handling is unchanged.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(name = "get_timestamp_token_for_data", desc = "Получить токен штампа времени на данные от службы штампов времени по веб-ссылке")
    public JsonResponse getTimeStampTokenData(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                              @Arg(name = "tsaUrl", desc = "Веб-ссылка службы штампов времени") String tsaUrl) {
        try {
            // data_64 is decoded before the request is built; invalid base64 falls through to the
            // generic Throwable branch.
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Base64.decode(data_64));
            // A malformed tsaUrl lands in the first catch, which logs only the message rather than
            // the stack trace.
            TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl));
            // The token returned by the TSA is re-encoded and converted to base64 for the JSON
            // response.
            return new JsonTimeStampTokenResponse(Base64.toBase64String(tsaClient.getTimeStampToken(tsr).getEncoded()));
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_for_signature", desc = "Получить токен штампа времени на подпись от службы штампов времени по веб-ссылке")
    public JsonResponse getTimeStampTokenSignature(@Arg(name = "signature_hex", desc = "Подписть в формате HEX") String signature_hex,
                                                   @Arg(name = "tsaUrl", desc = "Веб-ссылка службы штампов времени") String tsaUrl) {
        try {
            // This matches the data variant, except the input is hex-decoded signature bytes;
            // invalid hex ends in the generic branch.
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Hex.decode(signature_hex));
            TsaClient tsaClient = new TsaClient(provider, new URL(tsaUrl));
            return new JsonTimeStampTokenResponse(Base64.toBase64String(tsaClient.getTimeStampToken(tsr).getEncoded()));
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_request_for_data", desc = "Получить запрос на получения токена штампа времени для данных")
    public JsonResponse getTimeStampTokenRequestData(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64) {
        try {
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Base64.decode(data_64));
            // Only the encoded request is returned, so the caller can submit it to a TSA on their
            // own.
            return new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_request_for_signature", desc = "Получить запрос на получения токена штампа времени для подписи")
    public JsonResponse getTimeStampTokenRequestSignature(@Arg(name = "signature_hex", desc = "Подписть в формате HEX") String signature_hex) {
        try {
            TimeStampRequest tsr = TsaClient.generateTimeStampRequestWithOzDST1106(provider, Hex.decode(signature_hex));
            return new JsonTimeStampRequestResponse(Base64.toBase64String(tsr.getEncoded()));
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_info", desc = "Получить информацию о токене штампа времени")
    public JsonResponse getTimeStampTokenInfo(@Arg(name = "timestamp_token_64", desc = "Токен штампа времени в кодировке BASE64") String timestamp_token_64) {
        try {
            // The token is parsed first as CMS SignedData and then as a TimeStampToken; malformed
            // input throws at either step.
            CMSSignedData signedData = new CMSSignedData(Base64.decode(timestamp_token_64));
            TimeStampToken token = new TimeStampToken(signedData);
            TimeStampBasicInfo info = getTimeStampTokenInfo(token);
            // A new SimpleDateFormat is built from the base class's dateFormat on each call and
            // used to render the info as a view.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonTimeStampTokenInfoResponse(mvc.get(info));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Copies the certificates and TSTInfo fields of the token into a TimeStampBasicInfo and
     * verifies its signature. Certificate conversion and verification failures are logged and
     * stored in the info instead of being thrown, so the info is always returned. Failures while
     * reading the token's own fields still reach getTimeStampTokenInfo's catch.
     */
    private TimeStampBasicInfo getTimeStampTokenInfo(TimeStampToken token) {

        TimeStampBasicInfo info = new TimeStampBasicInfo();
        // Matching with null selects all certificates in the token; a certificate that fails
        // conversion is logged and left out.
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(null);
        for (Iterator<X509CertificateHolder> cit = certs.iterator(); cit.hasNext(); ) {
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
        // The TSA name is optional in a token, so it is only copied when present.
        if (token.getTimeStampInfo().getTsa() != null) {
            info.setTsa(token.getTimeStampInfo().getTsa().toString());
        }
        info.setMessageImprintAlgOID(token.getTimeStampInfo().getMessageImprintAlgOID());
        info.setMessageImprintDigest(token.getTimeStampInfo().getMessageImprintDigest());

        // Only the first certificate matching the signer id is used for verification
        Collection<X509CertificateHolder> cs = token.getCertificates().getMatches(token.getSID());
        Iterator<X509CertificateHolder> iter = cs.iterator();
        // When no embedded certificate matches the signer id, no verification is attempted and
        // setVerified is never called.
        if (iter.hasNext()) {

            try {

                X509Certificate cer = new JcaX509CertificateConverter().setProvider(provider).getCertificate(iter.next());

                // The digest calculator and the verifier are both built on the configured
                // provider.
                DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
                SignerInformationVerifier verifier = new JcaSignerInfoVerifierBuilder(digProv).build(cer);


                try {
                    // Any exception raised during the signature check is stored on the info in
                    // place of a verified result.
                    info.setVerified(token.isSignatureValid(verifier));
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "", e);
                    info.setException(e);
                }
            } catch (CertificateException | OperatorCreationException e) {
                LOG.log(Level.SEVERE, "", e);
                info.setException(e);
            }
        }
        return info;
    }

}
