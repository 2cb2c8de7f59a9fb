/*
 * Exposes plugin functions that create key pairs and PKCS#10 certificate requests, read a stored
 * request back from a token, and decode a request to report its contents and whether its signature
 * checks out. Calls share state through sessionManager, which maps a string id to SessionData.
 * generate_keypair stores a KeyPair under a new id, and create_pkcs10 reads it back by that id.
 * The other creating functions expect ids whose type is a key store or token. Each function
 * returns a JsonResponse and never throws: bad input gives JsonFailResponse, and unexpected
 * exceptions are logged and returned as JsonRuntimeException. setProvider must run before key
 * generation or request building, because keyUtils stays null until then.
 */
package uz.yt.capi.plugin.pkcs10;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.capi.plugin.ftjc.FTJCPlugin;
import uz.yt.capi.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.capi.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.pkcs10.json.JsonPkcs10InfoResponse;
import uz.yt.capi.plugin.pkcs10.json.JsonPkcs10Response;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.token.exception.PinIsNotValidatedException;
import uz.yt.token.service.Service;

public class Pkcs10Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(Pkcs10Plugin.class.getName());

    /**
     * Bound to the provider in setProvider. While it is null, the methods that use it fail inside
     * their try blocks and return a JsonRuntimeException.
     */
    private KeyUtils keyUtils;

    public Pkcs10Plugin() {
        super("pkcs10", "Плагин для генерации ключевой пары и формирования запроса на сертификат формата PKCS#10");
    }

    /**
     * Rebuilds keyUtils on every call, so key generation and request signing always use the
     * provider most recently set on the base class.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    /**
     * An empty seed is replaced by 1024 bytes from SecureRandom. A non-empty seed is used as its
     * string bytes in the platform default charset. The pair is stored in a new session entry, and
     * the returned id and type are what create_pkcs10 expects as its id.
     */
    @Func(name = "generate_keypair", desc = "Сгенерировать ключевую пару")
    public JsonResponse generateKeyPair(
            @Arg(name = "alg_name", desc = "Название алгоритма") String algName,
            @Arg(name = "seed", desc = "Случайные данные для инициализации генератора случайных чисел", optional = true) String seed) {
        byte[] seedBytes;
        if (seed.isEmpty()) {
            seedBytes = new byte[1024];
            SecureRandom random = new SecureRandom();
            random.nextBytes(seedBytes);
        } else {
            seedBytes = seed.getBytes();
        }
        try {
            KeyPair keyPair = keyUtils.generateKeyPair(seedBytes, algName);
            SessionData data = new SessionData();
            // The type name is stored next to the pair and echoed in the response. The later
            // functions branch on the type the session manager reports for an id.
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", keyPair);
            String key = sessionManager.setSessionData(data);
            return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Fails if the id is unknown or its type is not KEY_PAIR. Otherwise it signs a request for the
     * stored pair, optionally with a certificate-policies extension request.
     */
    @Func(name = "create_pkcs10", desc = "Формировать запрос на сертификат формата PKCS#10")
    public JsonResponse createPkcs10(@Arg(name = "id", desc = "Идентификатор ключевой пары") String kpId,
                                     @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name,
                                     @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList) {
        SessionData sessionData = sessionManager.getSessionData(kpId);
        SessionManager.Type type = sessionManager.getSessionDataType(kpId);
        if (type == null)
            return new JsonFailResponse("Ключевая пара по идентификатору не найдена");
        if (type.equals(SessionManager.Type.KEY_PAIR)) {
            try {
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                PKCS10CertificationRequest pkcs10;
                // cp_list is split on commas and each part is trimmed. For example, "1.2.3, 1.2.4"
                // gives two PolicyInformation entries, each with a user-notice qualifier whose
                // text is the OID string itself. A single invalid OID returns a fail response and
                // no request is built.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oids = cpList.split(",");
                    for (String oid : oids) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(
                                            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim()))))
                            ));
                        } catch (Throwable t) {
                            return new JsonFailResponse("Передан недействительный OID политики применения сертификатов");
                        }
                    }
                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                    // The policies are DER-encoded into one critical certificatePolicies
                    // extension. It is carried as the PKCS#9 extensionRequest attribute, so the
                    // request asks for these policies in the issued certificate.
                    Extensions extensions = new Extensions(
                            new Extension(Extension.certificatePolicies, true,
                                    new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                } else
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                // The response holds the request's DER encoding as plain Base64, without PEM
                // armour.
                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (OperatorCreationException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключевой паре идентификатор");
    }

    /**
     * Accepts only YTKS or PFX key store ids. It asks for the key password each time, and a null
     * answer means the user cancelled. It then builds a request for the existing key, optionally
     * replacing the subject name.
     */
    @Func(name = "create_pkcs10_from_key", desc = "Формировать запрос на сертификат формата PKCS#10 из существующего ключа")
    public JsonResponse createPkcs10FromKey(@Arg(name = "id", desc = "Идентификато ключа") String keyId,
                                            @Arg(name = "replacement_x500_name", desc = "Имя субъекта в формате X.500 или '' если нужно получить имя из сертификата по идентификатору ключа", optional = true) String replacement_x500_name,
                                            @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList) {
        SessionData sessionData = sessionManager.getSessionData(keyId);
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
                type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            final String password = askKeyPassword("Пароль ключа",
                    "<html>Введите пароль ключа<br />" +
                            sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");
            try {
                CertificateKeyInfo cki;
                // The PFX file is reopened from the stored path on every call, using the entered
                // password for both the file and the key entry. A YTKS store is used as the
                // already loaded object kept in the session.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else
                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                            (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                // The public key comes from the stored certificate, so the request carries the
                // same public key as the existing certificate.
                KeyPair keyPair = new KeyPair(cki.getCertificate().getPublicKey(), cki.getPrivateKey());
                String subject_x500_name = replacement_x500_name;
                // An empty replacement name falls back to the certificate's subject DN, taken as
                // the string from getName().
                if (replacement_x500_name.isEmpty())
                    subject_x500_name = cki.getCertificate().getSubjectDN().getName();
                PKCS10CertificationRequest pkcs10;
                // Policy handling matches createPkcs10: comma-split, trimmed OIDs, a user-notice
                // qualifier per OID, and one critical extensionRequest. Any bad OID returns a fail
                // response.
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oids = cpList.split(",");
                    for (String oid : oids) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(
                                            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))))
                            );
                        } catch (Throwable t) {
                            return new JsonFailResponse("Передан недействительный OID политики применения сертификатов");
                        }
                    }
                    Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
                    Extensions extensions = new Extensions(
                            new Extension(Extension.certificatePolicies, true,
                                    new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name, attrs);
                } else
                    pkcs10 = keyUtils.makePKCS10Request(keyPair, subject_x500_name);
                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Works only for token ids. It makes sure the init PIN has been validated, then has the token
     * service generate new keys and the request itself. The key algorithm parameter is fixed to
     * the one named below, and the plugin's provider is passed in.
     */
    @Func(name = "create_pkcs10_from_token", desc = "Сгенерировать новые ключи и формировать запрос на сертификат формата PKCS#10 из токена")
    public JsonResponse createPkcs10FromToken(
            @Arg(name = "tokenId", desc = "Идентификато ключа") String tokenId,
            @Arg(name = "x500_name", desc = "Имя субъекта в формате X.500") String x500_name,
            @Arg(name = "cp_list", desc = "OIDы политик применения сертификатов разделенных запятой", optional = true) String cpList) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            try {
                Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
                // The user is asked for the PIN only when the token's status shows the init PIN is
                // not yet validated. Otherwise the earlier validation is reused.
                if (!service.getStatusInfo().isInitPinValidated()) {
                    final String password = askKeyPassword("ПИН код ключа",
                            "<html>Введите " + PinTypeDesc.INIT_PIN.getDesc() + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
                    if (password == null)
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    // A PinIsNotValidatedException from here or from later token calls becomes a
                    // fail response naming the init PIN, not a runtime error.
                    service.validatePin(Service.PinType.INIT_PIN, password);
                }
                // The subject name and every policy OID are parsed before cleanAll runs. A
                // malformed name or OID therefore returns before anything on the token is changed.
                X500Name subject = new X500Name(x500_name);
                // Stays null when no policy list is given, and that null is passed to createPkcs10
                // as the attribute map.
                Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = null;
                if (!cpList.isEmpty()) {
                    List<PolicyInformation> pliList = new LinkedList<>();
                    String[] oids = cpList.split(",");
                    for (String oid : oids) {
                        try {
                            pliList.add(new PolicyInformation(new ASN1ObjectIdentifier(oid.trim()),
                                    new DERSequence(
                                            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid.trim())))))
                            );
                        } catch (Throwable t) {
                            return new JsonFailResponse("Передан недействительный OID политики применения сертификатов");
                        }
                    }
                    attrs = new HashMap<>();
                    Extensions extensions = new Extensions(
                            new Extension(Extension.certificatePolicies, true,
                                    new CertificatePolicies(pliList.toArray(new PolicyInformation[0])).toASN1Primitive().getEncoded("DER")));
                    attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
                }
                // Runs only after the PIN and all inputs have been checked, and always before
                // createPkcs10. LEAVE_PINS is passed so the PINs just validated are kept.
                service.cleanAll(Service.CleanMode.LEAVE_PINS);
                PKCS10CertificationRequest pkcs10 = service.createPkcs10(YTObjectIdentifiers.uzdst_key_1092_2009_alg_2_param_A, subject, provider, attrs);
                return new JsonPkcs10Response(Base64.toBase64String(pkcs10.getEncoded()));
            } catch (PinIsNotValidatedException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonFailResponse(PinTypeDesc.INIT_PIN.getDesc() + " не предоставлен.");
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Reads the whole USER_CSR file from the token and returns its bytes as Base64. No PIN is
     * requested here.
     */
    @Func(name = "get_pkcs10_from_token", desc = "Извлечь ранее формированный запрос на сертификат формата PKCS#10 из токена")
    public JsonResponse getPkcs10FromToken(
            @Arg(name = "tokenId", desc = "Идентификато ключа") String tokenId) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            try {
                Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
                byte[] csr = service.readAllFile(Service.FileType.USER_CSR);
                return new JsonPkcs10Response(Base64.toBase64String(csr));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Tries three decodings in order, moving on after any Throwable. First it reads the input as
     * PEM text, such as text starting with a BEGIN CERTIFICATE REQUEST header. Next it reads the
     * input as Base64 that decodes to PEM text. Last it reads the input as Base64 of raw DER. If
     * all three fail, it returns a fail response asking for PEM or Base64.
     */
    @Func(name = "get_pkcs10_info", desc = "Получить информацию о запросе PKCS#10")
    public JsonResponse getPkcs10Info(@Arg(name = "pkcs10", desc = "Сертификат в кодировке BASE64 или PEM") String pkcs10) {

        try {
            JcaPKCS10CertificationRequest pkcs10req = null;

            try {
                PEMParser pp = new PEMParser(new StringReader(pkcs10));
                // The cast fails when the PEM block holds some other object type, such as a
                // certificate, which sends control to the next decoding attempt.
                PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                pkcs10req = new JcaPKCS10CertificationRequest(cr);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 AND PEM");
                try {
                    // The decoded bytes are turned into text with the platform default charset
                    // before PEM parsing.
                    PEMParser pp = new PEMParser(new StringReader(new String(Base64.decode(pkcs10))));
                    PKCS10CertificationRequest cr = (PKCS10CertificationRequest) pp.readObject();
                    pkcs10req = new JcaPKCS10CertificationRequest(cr);
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, "OBJECT IS NOT PEM ENCODED, TRYING BASE64 ONLY");
                    try {
                        pkcs10req = new JcaPKCS10CertificationRequest(Base64.decode(pkcs10));
                    } catch (Throwable t1) {
                        LOG.log(Level.WARNING, "UNABLE TO DECODE");
                        return new JsonFailResponse("Не удалось открыть запрос PKCS#10, требуется передать запрос в формате PEM или BASE64");
                    }
                }
            }

            // Dates in the view are formatted with the inherited dateFormat pattern.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            Pkcs10InfoView view = mvc.get(pkcs10req);
            // The verifier is built from the public key inside the request itself. A valid
            // signature shows that the request was signed by the holder of that key, but says
            // nothing about who the subject is.
            ContentVerifierProvider verifierProvider =
                    new JcaContentVerifierProviderBuilder().setProvider(provider)
                            .build(pkcs10req.getPublicKey());
            // setVerified is only ever called with true. An invalid signature still returns the
            // view, just without that flag set here.
            if (pkcs10req.isSignatureValid(verifierProvider))
                view.setVerified(true);
            // The request is returned re-encoded as Base64 DER, whatever form the input had.
            return new JsonPkcs10InfoResponse(view, Base64.toBase64String(pkcs10req.getEncoded()));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // Unlike the other handlers, this branch logs only the exception message, not the
            // stack trace.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
