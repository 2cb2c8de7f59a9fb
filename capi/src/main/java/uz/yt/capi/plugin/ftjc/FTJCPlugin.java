/*
 * Exposes USB smart-card token operations as named plugin functions that return JSON responses.
 * Tokens are reached through one static TokenManager shared by every instance and by the static
 * helpers. load_key selects the token's applet by card UID and stores the resulting Service, card
 * id, token name and certificate chain in a SessionData registered with the session manager. The
 * key it returns is the tokenId that the later functions look up; each of them requires the
 * session type to be TOKEN_KEY_STORE before using the stored Service, so load_key must come first
 * and unload_key ends the session. Expected input and PIN problems become JsonFailResponse, while
 * any other Throwable is logged and returned as JsonRuntimeException.
 */
package uz.yt.capi.plugin.ftjc;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardServiceException;
import net.sourceforge.gpj.cardservices.AID;
import net.sourceforge.gpj.cardservices.CapFile;
import net.sourceforge.gpj.cardservices.exceptions.GPInstallForLoadException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.capi.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.capi.plugin.ftjc.dto.TokenInfo;
import uz.yt.capi.plugin.ftjc.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.ftjc.json.JsonListTokensResponse;
import uz.yt.capi.plugin.ftjc.json.JsonRandomDataResponse;
import uz.yt.capi.plugin.ftjc.json.JsonUserDataResponse;
import uz.yt.capi.plugin.ftjc.params.CBSTokenConnectionParamsProvider;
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
import uz.yt.token.TokenManager;
import uz.yt.token.dto.Applet;
import uz.yt.token.dto.StatusInfo;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.exception.ServiceException;
import uz.yt.token.service.Service;
import uz.yt.token.store.TokenStore;

public class FTJCPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(FTJCPlugin.class.getName());

    /**
     * Twelve-byte AID of the applet that getTokenService and the full-info branch of
     * getAllTokenInfos select on each card.
     */
    private static final byte[] APPLET_ID_BYTES = new byte[]{
        0x59, 0x54, 0x54, 0x4F, 0x4B, 0x45, 0x4E, 0x30, 0x30, 0x31, 0x00, 0x01
    };
    private static final AID APPLET_ID = new AID(APPLET_ID_BYTES);
    /**
     * Static, so one manager and its list of connected token stores serve all plugin instances and
     * the static helpers below.
     */
    private static final TokenManager TOKEN_MANAGER
            = TokenManager.getInstance(new CBSTokenConnectionParamsProvider());

    public FTJCPlugin() {
        // Registers the plugin under the name "ftjc"; `name` used in the log calls below is this
        // plugin name, except in setName, where a parameter hides it.
        super("ftjc", "Плагин для работы с USB-токеном FT Javacard");
    }

    @Func(name = "list_tokens", desc = "Получить список токенов")
    public JsonResponse listTokens() {
        try {
            List<TokenInfo> tokenInfos = getAllTokenInfos(false, null);
            return new JsonListTokensResponse(tokenInfos);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "list_all_keys", desc = "Получить список всех ключей из подключенных токенов")
    public JsonResponse listAllKeys(@Arg(name = "except_cards", desc = "Исключить токены с идентификатором (разделенных запятой)", optional = true) String exceptCardUIDs) {
        try {
            // With full info the token applet is selected, so a token on which selection fails is
            // left out of the result.
            List<TokenInfo> tokenInfos = getAllTokenInfos(true, exceptCardUIDs);
            return new JsonListTokensResponse(tokenInfos);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID) {
        if (cardUID.isEmpty()) {
            return new JsonFailResponse("Аргумент 'card_uid' недействителен");
        }
        SessionData sessionData;
        try {
            // Null here means no connected card has this UID, or the applet could not be selected
            // on it.
            Service service = getTokenService(cardUID);
            if (service == null) {
                return new JsonFailResponse("Ключ не найден");
            }
            // "$TYPE" is what the session manager reports as the session type; the "$$" entries
            // are read back by the other functions and by getTokenIdentifier.
            sessionData = new SessionData();
            sessionData.put("$TYPE", SessionManager.Type.TOKEN_KEY_STORE.name());
            sessionData.put("$$CARD_ID", cardUID);
            sessionData.put("$$TOKEN_NAME", service.getName());
            sessionData.put("$$TOKEN_SERVICE", service);
            // Adds the certificate chain read from the token; a token without certificate files
            // still gets a session, with an empty chain.
            loadCertificates(sessionData, service);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        // The session is registered only after every entry is in place, so a failure above never
        // leaves a half-filled session behind.
        String key = sessionManager.setSessionData(sessionData);
        return new JsonIdTypeResponse(key, (String) sessionData.get("$TYPE"));
    }

    @Func(name = "verify_pin", desc = "Проверить ПИН код токена")
    public JsonResponse verifyPin(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "pinType", desc = "Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
        // getSessionData is read before the type check, but it is only used once a non-null type
        // shows the id exists.
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        // Accepts exactly one character 0, 1 or 2, so "01", "3" or "" fail here and
        // Integer.valueOf below cannot throw.
        if (!pinType.matches("^[012]{1}$")) {
            return new JsonFailResponse("Тип ПИН кода недействителен");
        }
        PinTypeDesc ptd = PinTypeDesc.fromType(Integer.valueOf(pinType));
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            String password = askKeyPassword("ПИН код ключа",
                    "<html>Введите " + ptd.getDesc() + "<br />" + getTokenIdentifier(sessionData));
            // A null result from the password dialog is treated as the user cancelling.
            if (password == null) {
                return new JsonFailResponse("Ввод ПИН кода отменен");
            }
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // IllegalPinException gets a fixed message, while InvalidPinException is answered
                // with the remaining-tries text built by getPinLeftStr.
                service.validatePin(ptd.getPinType(), password);
                return new JsonSuccessfulResponse();
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(ptd, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        // Reached for a session that exists but is of another type than TOKEN_KEY_STORE.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "change_pin", desc = "Изменить ПИН код токена")
    public JsonResponse changePin(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "pinType", desc = "Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (!pinType.matches("^[012]{1}$")) {
            return new JsonFailResponse("Тип ПИН кода недействителен");
        }
        PinTypeDesc ptd = PinTypeDesc.fromType(Integer.valueOf(pinType));
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            String password = askKeyPassword("ПИН код ключа",
                    "<html>Введите текущий " + PinTypeDesc.RESET_PIN.getDesc() + "<br />" + getTokenIdentifier(sessionData));
            if (password == null) {
                return new JsonFailResponse("Ввод ПИН кода отменен");
            }
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // A wrong reset PIN ends the call here, before any new PIN is asked for.
                service.validatePin(PinTypeDesc.RESET_PIN.getPinType(), password);
            } catch (IllegalPinException ex) {
                return new JsonFailResponse(PinTypeDesc.RESET_PIN.getDesc() + " недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(PinTypeDesc.RESET_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }

            String newPassword = askKeyPassword("ПИН код ключа",
                    "<html>ВНИМАНИЕ !<br />Введите новый " + ptd.getDesc() + " (только цифры)<br />" + getTokenIdentifier(sessionData));
            if (newPassword == null) {
                return new JsonFailResponse("Ввод ПИН кода отменен");
            }
            String newPassword2 = askKeyPassword("ПИН код ключа",
                    "<html>ВНИМАНИЕ !<br />Введите новый " + ptd.getDesc() + " еще раз (только цифры)<br />" + getTokenIdentifier(sessionData));
            if (newPassword2 == null) {
                return new JsonFailResponse("Ввод ПИН кода отменен");
            }
            // Both entries must match exactly; otherwise the card is never touched and the old PIN
            // stays in place.
            if (!newPassword.equals(newPassword2)) {
                return new JsonFailResponse("Новые ПИН коды не соответствуют");
            }
            try {
                service.changePin(ptd.getPinType(), newPassword2);
                return new JsonSuccessfulResponse();
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("Новый ПИН код недействителен. ПИН код должен быть длинной до 16 и состоять только из цифр.");
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        // Unlike the other functions, an unknown id and a session of another type give the same
        // failure message.
        if (type == null || !type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.TOKEN_KEY_STORE + "' не найден");
        }
        Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
        // Each PIN type is invalidated in its own try, so a failure on one is only logged and
        // never skips the others or the session removal.
        try {
            service.invalidatePin(Service.PinType.INIT_PIN);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
        }
        try {
            service.invalidatePin(Service.PinType.USER_PIN);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
        }
        try {
            service.invalidatePin(Service.PinType.RESET_PIN);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
        }
        // The session is dropped even if every invalidation failed, and the call then still
        // reports success.
        sessionManager.unsetSessionData(tokenId);
        return new JsonSuccessfulResponse();
    }

    @Func(name = "store_certificates", desc = "Сохранить сертификаты в USB-токен")
    public JsonResponse storeCertificates(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // The prompt appears only when the card reports the init PIN as not yet validated,
                // for example after verify_pin with type 0 it is skipped.
                if (!service.getStatusInfo().isInitPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа",
                            "<html>Введите " + PinTypeDesc.INIT_PIN.getDesc() + "<br />" + getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    service.validatePin(Service.PinType.INIT_PIN, password);
                }
                X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), this.provider);
                X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), this.provider);
                X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), this.provider);
                // Subject must be signed by the CA, the CA by the root and the root by itself; any
                // failure throws into the generic catch before a single file is written.
                subjectCert.verify(caCert.getPublicKey(), provider.getName());
                caCert.verify(rootCert.getPublicKey(), provider.getName());
                rootCert.verify(rootCert.getPublicKey(), provider.getName());

                // No time zone is set on the formatter, so the dates use the JVM default zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                // Builds the subject DN followed by hex serial and validity dates; a serial of 255
                // appears as "SERIALNUMBER=ff".
                String s = subjectCert.getSubjectDN().getName() + ",SERIALNUMBER="
                        + subjectCert.getSerialNumber().toString(16)
                        + ",VALIDFROM=" + dateFormat.format(subjectCert.getNotBefore())
                        + ",VALIDTO=" + dateFormat.format(subjectCert.getNotAfter());
                // The file size comes from the UTF-8 byte count, which exceeds the character count
                // when the DN has non-ASCII letters.
                byte[] user_info = s.getBytes("UTF-8");
                // Each file is created with exactly the length of its content and then filled in
                // one writeAllFile call.
                service.createFile(Service.FileType.USER_INFO, (short) user_info.length);
                service.writeAllFile(Service.FileType.USER_INFO, user_info);

                service.createFile(Service.FileType.USER_CERTIFICATE, (short) subjectCert.getEncoded().length);
                service.writeAllFile(Service.FileType.USER_CERTIFICATE, subjectCert.getEncoded());
                service.createFile(Service.FileType.CA_CERTIFICATE, (short) caCert.getEncoded().length);
                service.writeAllFile(Service.FileType.CA_CERTIFICATE, caCert.getEncoded());
                service.createFile(Service.FileType.ROOT_CERTIFICATE, (short) rootCert.getEncoded().length);
                service.writeAllFile(Service.FileType.ROOT_CERTIFICATE, rootCert.getEncoded());
                // Re-reads the certificates just written so the session's chain and serial number
                // match the token.
                loadCertificates(sessionData, service);
                return new JsonSuccessfulResponse();
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(PinTypeDesc.INIT_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "set_name", desc = "Установить название USB-токену")
    public JsonResponse setName(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "name", desc = "Название (не более 80 байтов)") String name) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // Same init-PIN rule as store_certificates: prompt only when the card says the
                // init PIN is not validated.
                if (!service.getStatusInfo().isInitPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа",
                            "<html>Введите " + PinTypeDesc.INIT_PIN.getDesc() + "<br />" + getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    service.validatePin(Service.PinType.INIT_PIN, password);
                }
                service.setName(name);
                return new JsonSuccessfulResponse();
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(PinTypeDesc.INIT_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "get_random_data", desc = "Создать случайные данные в USB-токене")
    public JsonResponse getRandomData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                byte[] rnd = service.getRandom();
                return new JsonRandomDataResponse(Base64.toBase64String(rnd));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "set_user_data", desc = "Записать или Удалить пользовательские данные")
    public JsonResponse setUserData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId,
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 или '' для удаления заранее сохраненых данных", optional = true) String data_64) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // Reading or writing user data needs the user PIN rather than the init PIN.
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа",
                            "<html>Введите " + PinTypeDesc.USER_PIN.getDesc() + "<br />" + getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    service.validatePin(Service.PinType.USER_PIN, password);
                }
                boolean fileExists = false;
                // getFileSize is used only as an existence probe: FileNotFoundException means
                // there is no file to delete.
                try {
                    service.getFileSize(Service.FileType.USER_DATA);
                    fileExists = true;
                } catch (FileNotFoundException e) {
                }
                if (fileExists) {
                    // Deleting before creating lets the new file get the size of the new data,
                    // whether larger or smaller than before.
                    service.deleteFile(Service.FileType.USER_DATA);
                }
                if (data_64 != null && !data_64.isEmpty()) {
                    byte[] data = Base64.decode(data_64);
                    service.createFile(Service.FileType.USER_DATA, (short) data.length);
                    service.writeAllFile(Service.FileType.USER_DATA, data);
                }
                return new JsonSuccessfulResponse();
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "get_user_data", desc = "Извлечь пользовательские данные")
    public JsonResponse getUserData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        SessionData sessionData = sessionManager.getSessionData(tokenId);
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа",
                            "<html>Введите " + PinTypeDesc.USER_PIN.getDesc() + "<br />" + getTokenIdentifier(sessionData));
                    if (password == null) {
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                    }
                    service.validatePin(Service.PinType.USER_PIN, password);
                }
                // A missing user data file is not caught on its own, so it comes back through the
                // generic catch as JsonRuntimeException.
                byte[] data = service.readAllFile(Service.FileType.USER_DATA);
                return new JsonUserDataResponse(Base64.toBase64String(data));
            } catch (IllegalPinException ex) {
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "install_applet", desc = "Загрузить апплет в USB-токен")
    public JsonResponse installApplet(@Arg(name = "card_uid", desc = "Идентификатор токена") String cardUID,
            @Arg(name = "applet_64", desc = "Подписанный апплет в кодировке BASE64") String applet_64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) апплета") String signature_hex) {
        try {
            byte[] zip = Base64.decode(applet_64);
            // The signature is checked over the whole zip before its content is opened.
            if (!CommonUtils.verifyContent(zip, signature_hex, provider)) {
                return new JsonFailResponse("Подпись апплета недействительна");
            }

            Map<String, byte[]> files = CommonUtils.getZipContent(zip);
            if (files.size() != 1) {
                return new JsonFailResponse("Апплет недействителен");
            }
            // The single entry is taken whatever its name is.
            byte[] scap = files.get(files.keySet().iterator().next());
            ByteArrayInputStream bis = new ByteArrayInputStream(scap);
            // Parsing the CAP file gives the package AID used to remove an earlier install.
            CapFile capFile = new CapFile(bis);
            // A fresh stream over the same bytes is needed because CapFile has already read the
            // first one.
            bis = new ByteArrayInputStream(scap);

            for (TokenStore store : TOKEN_MANAGER.listTokenStores()) {
                if (store.getChipId().createCardUniqueIdentifier().equals(cardUID)) {
                    try {
                        // Deletion errors, such as no earlier package being present, are only
                        // logged so the install still goes ahead.
                        store.deletePackage(capFile.getPackageAID());
                    } catch (Throwable t) {
                        LOG.log(Level.SEVERE, name, t);
                    }
                    try {
                        store.loadAndInstallCap(bis);
                    } catch (GPInstallForLoadException e) {
                        return new JsonFailResponse("Перед установкой апплета переподключите USB-токен");
                    }
                    return new JsonSuccessfulResponse();
                }
            }
            // No connected card matched the UID.
            return new JsonFailResponse("USB-токен не найден");
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * Reads the user, CA and root certificates in that order; the first failure ends reading
     * silently, leaving only the certificates read before it, and the chain array is stored even
     * when empty.
     */
    private void loadCertificates(SessionData sessionData, Service service) {
        List<X509Certificate> chain = new LinkedList<>();
        try {
            X509Certificate certificate = CommonUtils.convert(service.readAllFile(Service.FileType.USER_CERTIFICATE), this.provider);
            chain.add(certificate);
            certificate = CommonUtils.convert(service.readAllFile(Service.FileType.CA_CERTIFICATE), this.provider);
            chain.add(certificate);
            certificate = CommonUtils.convert(service.readAllFile(Service.FileType.ROOT_CERTIFICATE), this.provider);
            chain.add(certificate);
        } catch (Throwable t) {
        }
        sessionData.put("$$CERTIFICATE_CHAIN", chain.toArray(new X509Certificate[0]));
        if (!chain.isEmpty()) {
            // The serial number is stored as lower-case hex and only when at least the user
            // certificate was read.
            sessionData.put("$$CERTIFICATE_SERIAL_NUMBER", chain.get(0).getSerialNumber().toString(16));
        }
    }

    /**
     * Builds the message shown after a wrong PIN from the card's remaining tries for that PIN
     * type; any failure while reading status yields only "<desc> неверный".
     */
    public static String getPinLeftStr(PinTypeDesc pinType, Service service) {
        try {
            StatusInfo statusInfo = service.getStatusInfo();
            int left = 0;
            switch (pinType) {
                case INIT_PIN:
                    left = statusInfo.getInitPinTrysRemaining();
                    break;
                case USER_PIN:
                    left = statusInfo.getUserPinTrysRemaining();
                    break;
                case RESET_PIN:
                    left = statusInfo.getResetPinTrysRemaining();
                    break;
                default:
                    // Any other constant raises AssertionError, which the catch below turns into
                    // the plain "неверный" message.
                    throw new AssertionError(pinType.name());

            }
            // With 2 tries left the text is "<desc> неверный. Осталось попыток: 2"; at 0 the PIN
            // is reported as blocked.
            if (left > 0) {
                return pinType.getDesc() + " неверный. Осталось попыток: " + left;
            }
            String hope = "";
            // The hint about unblocking with the reset PIN is added for every type except the
            // reset PIN itself.
            if (!pinType.equals(PinTypeDesc.RESET_PIN)) {
                hope = pinType.getDesc() + " может быть изменен и разблокирован с помощью " + PinTypeDesc.RESET_PIN.getDesc();
            }
            return pinType.getDesc() + " заблокирован." + hope;
        } catch (Throwable t) {
            return pinType.getDesc() + " неверный";
        }
    }

    /**
     * Works in two passes: first the packages of every non-excluded store are listed, then a
     * TokenInfo is built for each store that listed successfully.
     */
    private List<TokenInfo> getAllTokenInfos(boolean fullInfo, String exceptCardUIDs) throws CardServiceException, ServiceException {
        List<String> exceptList = new LinkedList<>();
        if (exceptCardUIDs != null && !exceptCardUIDs.isEmpty()) {
            String[] sa = exceptCardUIDs.split(",");
            for (String s : sa) {
                exceptList.add(s.trim());
            }
        }
        List<TokenInfo> list = new LinkedList<>();
        // Keyed by store, so the result follows HashMap iteration order, not the order
        // listTokenStores returned.
        Map<TokenStore, List<uz.yt.token.dto.Package>> map = new HashMap<>();
        for (TokenStore store : TOKEN_MANAGER.listTokenStores()) {
            if (exceptList.contains(store.getChipId().createCardUniqueIdentifier())) {
                continue;
            }
            try {
                List<uz.yt.token.dto.Package> packages = new LinkedList<>();
                for (uz.yt.token.dto.Package p : store.listPackages()) {
                    packages.add(p);
                }
                map.put(store, packages);
            } catch (Throwable ex) {
                LOG.log(Level.WARNING, "Error on list applet in card uuid: {0}", new String[]{store.getChipId().createCardUniqueIdentifier()});
                TOKEN_MANAGER.forceRemoveCard(store.getCardService());
            }
        }

        for (TokenStore store : map.keySet()) {
            // The ATR bytes are shown as hex next to the card UID.
            TokenInfo tokenInfo = new TokenInfo(Hex.toHexString(store.getCardService().getATR()), store.getChipId().createCardUniqueIdentifier());
            List<String> applets = new LinkedList<>();
            List<uz.yt.token.dto.Package> packs = map.get(store);
            for (uz.yt.token.dto.Package p : packs) {
                // Applet AIDs of all packages are flattened into one list per token.
                for (Applet a : p) {
                    applets.add(a.getAid().toString());
                }
            }
            tokenInfo.setAppletAIDs(applets);

            if (fullInfo) {
                Service service = null;
                try {
                    // Selection failure also removes the card from the manager, and the token is
                    // then skipped, not listed without details.
                    service = store.selectApplet(APPLET_ID);
                } catch (Throwable e) {
                    LOG.log(Level.INFO, "Error on select applet in card uuid: {0} with card ATR: {1}", new String[]{tokenInfo.getCardUID(), tokenInfo.getCardAtr()});
                    TOKEN_MANAGER.forceRemoveCard(store.getCardService());
                }
                if (service == null) {
                    continue;
                }
                // These calls are not guarded, so an error here fails the whole listing through
                // the caller's catch.
                tokenInfo.setStatusInfo(service.getStatusInfo());
                tokenInfo.setOwnerName(service.getName());
                try {
                    // A token with no USER_INFO file simply has no info set; an encoding failure
                    // is only logged.
                    byte[] ui = service.readAllFile(Service.FileType.USER_INFO);
                    tokenInfo.setInfo(new String(ui, "UTF-8"));
                } catch (FileNotFoundException e) {
                } catch (UnsupportedEncodingException ex) {
                    LOG.log(Level.SEVERE, name, ex);
                }
            }
            list.add(tokenInfo);
        }
        return list;
    }

    /**
     * Lists packages on every connected store first, so a listing failure on any card aborts the
     * lookup with an exception.
     */
    public static Service getTokenService(String cardUID) throws CardServiceException, ServiceException {
        Map<TokenStore, List<uz.yt.token.dto.Package>> map = new HashMap<>();
        for (TokenStore store : TOKEN_MANAGER.listTokenStores()) {
            map.put(store, new LinkedList<uz.yt.token.dto.Package>());
            for (uz.yt.token.dto.Package p : store.listPackages()) {
                map.get(store).add(p);
            }
        }
        for (TokenStore store : map.keySet()) {
            // The first store whose UID matches and whose applet selects returns its Service; a
            // CardServiceException is logged and the search goes on, ending in null.
            if (cardUID.equals(store.getChipId().createCardUniqueIdentifier())) {
                try {
                    return store.selectApplet(APPLET_ID);
                } catch (CardServiceException e) {
                    LOG.log(Level.WARNING, "Cannot select applet from card id: " + cardUID, e);
                }
            }
        }
        return null;
    }

    /**
     * Returns the token name for PIN prompts, falling back to the card UID when the name is null
     * or blank.
     */
    public static String getTokenIdentifier(SessionData sessionData) {
        String idn = (String) sessionData.get("$$TOKEN_NAME");
        if (idn == null || idn.trim().isEmpty()) {
            idn = (String) sessionData.get("$$CARD_ID");
        }
        return idn;
    }

}
