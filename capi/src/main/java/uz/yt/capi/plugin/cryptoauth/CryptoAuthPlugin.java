/*
 * Exposes hashing, signing and signature verification as named JSON functions for a plugin host.
 * Each @Func method takes string arguments, decodes the Base64 or hex ones, runs a
 * MessageDigester, MessageSigner, token ContentSigner or MessageVerifier built on the current
 * provider, and hex-encodes the result into a JsonResponse. The signing functions and the id-based
 * verification functions look up a session entry in the inherited sessionManager and branch on its
 * SessionManager.Type: a certificate with an in-memory private key, a YTKS or PFX key store opened
 * with a prompted password, or a token opened with a prompted user PIN. setProvider has to run
 * before these functions, because the digester, the key utilities and every signer and verifier
 * are built from that provider. Most failures come back as JsonFailResponse for rejected input or
 * JsonRuntimeException for caught exceptions, so they are not thrown to the caller.
 */
package uz.yt.capi.plugin.cryptoauth;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.MessageDigester;
import uz.yt.cams.pki.MessageSigner;
import uz.yt.cams.pki.MessageVerifier;
import uz.yt.capi.plugin.cryptoauth.json.JsonGetDigestResponse;
import uz.yt.capi.plugin.cryptoauth.json.JsonGetSignatureResponse;
import uz.yt.capi.plugin.cryptoauth.json.JsonVerifySignatureResponse;
import uz.yt.capi.plugin.ftjc.FTJCPlugin;
import uz.yt.capi.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.jce.TokenContentSignerBuilder;
import uz.yt.token.service.Service;

public class CryptoAuthPlugin extends AbstractPlugin {

    /**
     * Every caught exception is logged here at SEVERE before it is turned into a
     * JsonRuntimeException.
     */
    private static final Logger LOG = Logger.getLogger(CryptoAuthPlugin.class.getName());
    /**
     * The single algorithm name used for hashing, for signing data and for building token signers,
     * so the functions stay consistent with each other only while they all use this constant.
     */
    public static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    /**
     * Built in setProvider and null until then, so get_digest_hex ends in a caught
     * NullPointerException if it is called before a provider is set.
     */
    private MessageDigester digester;
    /**
     * Built in setProvider and used only by the key-store signing branches to pull the private key
     * out of a key store with the entered password.
     */
    private KeyUtils keyUtils;

    /**
     * Registers the plugin under the id "cryptoauth" with a human-readable description; no crypto
     * objects exist until setProvider is called.
     */
    public CryptoAuthPlugin() {
        super("cryptoauth", "Плагин для выполнения низкоуровневых криптографических преобразований");
    }

    /**
     * Stores the provider in the superclass first, because the signers and verifiers read the
     * inherited provider field, and then rebuilds the digester and key utilities on the same
     * provider. Calling it again replaces both objects.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        this.digester = new MessageDigester(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    /**
     * Decodes the Base64 input, hashes the raw bytes with DIGEST_ALG and returns the digest as
     * lowercase hex. Empty input still yields the digest of zero bytes.
     */
    @Func(name = "get_digest_hex", desc = "Вычислить хеш (в формате HEX) данных по алгоритму OZDST-1106-2009-2-A")
    public JsonResponse getDigestHex(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64) {
        try {
            return new JsonGetDigestResponse(Hex.toHexString(digester.getDigest(Base64.decode(data_64), DIGEST_ALG)));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm is logged and reported by its simple class name and message, in
            // the same response shape as any other failure.
            LOG.log(Level.SEVERE, name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            // Catches everything else, including the runtime error Base64.decode throws on
            // malformed input, so the host always receives a JSON response.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Signs the decoded data with the key behind a session id. The type lookup picks one of three
     * key sources, and an unrecognised type falls through to a fail response at the end.
     */
    @Func(name = "get_signature", desc = "Подписать данные ключем задаваемым идентификатором")
    public JsonResponse getSignature(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        // A null type means nothing is stored under this id, so the call is rejected before any
        // session data is read.
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        // An in-memory private key needs no prompt. MessageSigner hashes and signs the decoded
        // bytes with DIGEST_ALG, and the signature is returned as hex.
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            try {
                MessageSigner signer = new MessageSigner(provider, (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
                byte[] sign = signer.getSignature(Base64.decode(data_64), DIGEST_ALG);
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // For both key-store kinds the password is prompted on every call, and the session data is
        // passed along with the prompt text, which shows the stored key store path.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />"
                    + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            // A null password means the prompt returned nothing. No key store is touched, and a
            // cancellation failure is returned.
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }
            try {
                CertificateKeyInfo cki;
                // A PFX store is reloaded from its file path on each call as PKCS12, with the
                // entered password used both to open the file and, below, to recover the key. The
                // try-with-resources closes the stream even when loading fails.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else {
                    // A YTKS store is already held in the session as a KeyStore object, so only
                    // the key is recovered from it with the alias and password.
                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                            (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                }

                MessageSigner signer = new MessageSigner(provider, cki.getPrivateKey());
                byte[] sign = signer.getSignature(Base64.decode(data_64), DIGEST_ALG);
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | InvalidKeyException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Token branch: signing is done by the token service stored in the session rather than by
        // a local private key.
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // The PIN is asked for only when the token reports that the user PIN is not yet
                // validated, so later calls in the same session skip the prompt.
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа", "<html>Введите "
                            + PinTypeDesc.USER_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    // validatePin reports a bad or blocked PIN through the two PIN exceptions
                    // handled below rather than through a return value.
                    service.validatePin(Service.PinType.USER_PIN, password);
                }

                // The data is hashed locally with DIGEST_ALG on the same provider, and only the
                // resulting digest bytes are written to the token signer. That makes this path
                // feed the signer the same kind of input as get_digest_hex_signature.
                byte[] message = Base64.decode(data_64);
                MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);
                digest.update(message, 0, message.length);
                byte[] dig = digest.digest();

                TokenContentSignerBuilder contentSignerBuilder = new TokenContentSignerBuilder(service, provider);
                // The token ContentSigner is built for DIGEST_ALG. The digest goes through its
                // output stream, which is flushed before getSignature collects the result.
                ContentSigner signer = contentSignerBuilder.build(DIGEST_ALG);
                OutputStream os = signer.getOutputStream();
                os.write(dig);
                os.flush();

                byte[] sign = signer.getSignature();
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Reached only for a known session type that has none of the three signing branches.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Signs a digest that was computed earlier instead of raw data, using the same three key
     * sources as get_signature.
     */
    @Func(name = "get_digest_hex_signature", desc = "Подписать хеш (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse getDigestHexSignature(
            @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        // Only exactly 64 hex characters are accepted, which decode to 32 bytes; for example "ab"
        // repeated 32 times becomes 32 bytes of 0xab. The check runs after the id lookup, so an
        // unknown id is reported before a malformed hash.
        if(!digest_hex.matches("^[0-9A-Fa-f]{64}$")) {
            return new JsonFailResponse("Несоответствующий хеш");
        }

        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            try {
                MessageSigner signer = new MessageSigner(provider, (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
                // getDigestSignature receives the decoded 32 bytes directly, so no hashing is done
                // here.
                byte[] sign = signer.getDigestSignature(Hex.decode(digest_hex));
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Same password prompt, PFX reload and YTKS key recovery as in get_signature. Only the
        // final signing call differs.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />"
                    + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }
            try {
                CertificateKeyInfo cki;
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else {
                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                            (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                }

                MessageSigner signer = new MessageSigner(provider, cki.getPrivateKey());
                byte[] sign = signer.getDigestSignature(Hex.decode(digest_hex));
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | InvalidKeyException | SignatureException ex) {
                // As in get_signature, the password is expired only for these listed key-store and
                // signing failures.
                LOG.log(Level.SEVERE, name, ex);
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // The token branch follows get_signature but skips the local hashing step, because the hex
        // input already is the digest.
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа", "<html>Введите "
                            + PinTypeDesc.USER_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    service.validatePin(Service.PinType.USER_PIN, password);
                }

                // The validated 32-byte hash is written unchanged to the token signer, the same
                // way get_signature writes its locally computed digest.
                byte[] hash = Hex.decode(digest_hex);

                TokenContentSignerBuilder contentSignerBuilder = new TokenContentSignerBuilder(service, provider);
                ContentSigner signer = contentSignerBuilder.build(DIGEST_ALG);
                OutputStream os = signer.getOutputStream();
                os.write(hash);
                os.flush();

                byte[] sign = signer.getSignature();
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Any known session type other than the three handled above ends here.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Verifies a signature over data against the certificate behind a session id. For every
     * handled type it returns the verifier's boolean result, so a mismatch is a normal response
     * and not an error.
     */
    @Func(name = "verify_signature_with_id", desc = "Верифицировать подпись данных ключем задаваемым идентификатором")
    public JsonResponse verifySignatureWithId(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
            @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {

        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);

        if (type == null) {
            return new JsonFailResponse("Сертификат по идентификатору не найден");
        }

        // A certificate-and-key session holds a single certificate under its own key, which is
        // read instead of a chain.
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
                return new JsonVerifySignatureResponse(verifier.verifySignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex), Base64.decode(data_64), DIGEST_ALG));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Both key-store kinds take the first certificate of the stored chain as the signer's
        // certificate, and no password is needed because only the public key is used.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = ((X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN"))[0];
                return new JsonVerifySignatureResponse(verifier.verifySignature(certificate.getPublicKey(),
                        Hex.decode(signature_hex), Base64.decode(data_64), DIGEST_ALG));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Token sessions also use the first chain entry, but an empty chain is rejected first so
        // that chain[0] cannot fail.
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            if (chain.length == 0) {
                return new JsonFailResponse("Токен не содержит сертификат");
            }
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = chain[0];
                return new JsonVerifySignatureResponse(verifier.verifySignature(certificate.getPublicKey(),
                        Hex.decode(signature_hex), Base64.decode(data_64), DIGEST_ALG));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Reached for any session type not covered by the branches above.
        return new JsonFailResponse("Несоответствующий сертификату идентификатор");
    }

    /**
     * Verifies without any session: the signer's certificate arrives as Base64 and is decoded and
     * parsed on the current provider.
     */
    @Func(name = "verify_signature_with_certificate", desc = "Верифицировать подпись данных сертификатом")
    public JsonResponse verifySignatureWithCertificate(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
            @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String certificate_64) {
        try {
            MessageVerifier verifier = new MessageVerifier(provider);
            // Certificate parsing failures come back as CertificateException or IOException, which
            // are listed in the first catch with the verification errors.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // The public key of the parsed certificate checks the hex signature over the
            // Base64-decoded data with DIGEST_ALG.
            return new JsonVerifySignatureResponse(verifier.verifySignature(
                    certificate.getPublicKey(), Hex.decode(signature_hex), Base64.decode(data_64), DIGEST_ALG));
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | CertificateException | IOException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Verifies a signature over a precomputed digest against the certificate behind a session id,
     * choosing the certificate the same way as verify_signature_with_id.
     */
    @Func(name = "verify_digest_hex_signature_with_id", desc = "Верифицировать подпись хеша (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse verifyDigestHexSignatureWithId(
            @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
            @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {

        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);

        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        // The same 64-hex-character rule as in get_digest_hex_signature, checked only after the id
        // has been found.
        if(!digest_hex.matches("^[0-9A-Fa-f]{64}$")) {
            return new JsonFailResponse("Несоответствующий хеш");
        }

        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
                // verifyDigestSignature is given the decoded digest instead of data and no
                // algorithm name, so nothing is hashed on this path.
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                // Key-store sessions again use the first certificate of the stored chain.
                X509Certificate certificate = ((X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN"))[0];
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(certificate.getPublicKey(),
                        Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Token sessions reject an empty chain before reading its first certificate.
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            if (chain.length == 0) {
                return new JsonFailResponse("Токен не содержит сертификат");
            }
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = chain[0];
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(certificate.getPublicKey(),
                        Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        return new JsonFailResponse("Несоответствующий сертификату идентификатор");
    }

    /**
     * Certificate-based verification of a digest signature. It combines the certificate parsing of
     * verify_signature_with_certificate with the digest check of the id-based variant.
     */
    @Func(name = "verify_digest_hex_signature_with_certificate", desc = "Верифицировать подпись хеша (в формате HEX) сертификатом")
    public JsonResponse verifyDigestHexSignatureWithCertificate(
            @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
            @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String certificate_64) {
        try {
            MessageVerifier verifier = new MessageVerifier(provider);
            // The certificate is parsed from Base64 on the current provider, and a malformed
            // certificate ends in the first catch.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // Both the signature and the digest are hex-decoded here, and decoding errors are
            // caught by the final Throwable handler.
            return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                    certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | CertificateException | IOException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
