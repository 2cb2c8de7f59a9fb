/*
 * Exposes annotated plugin functions for working with PKCS12 key store files on the disks reported
 * by CommonUtils.findDisks, searching each disk root and its DSKEYS subdirectory. loadKey records
 * a file path and alias in SessionData and returns the session identifier that the later calls
 * take as pfxId or id. verifyPassword prompts for the password and caches the loaded store, chain
 * and serial in that session; changePassword rewrites the file under a new password. savePfx and
 * saveTemporaryPfx write new PFX files from KEY_PAIR or PFX_KEY_STORE sessions and remove the
 * session once the file is saved. setProvider must run before any call that uses keyUtils or the
 * provider.
 */
package uz.yt.capi.plugin.pfx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.capi.plugin.pfx.dto.KeyInfo;
import uz.yt.capi.plugin.pfx.filter.PfxFileFilter;
import uz.yt.capi.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.capi.plugin.pfx.json.JsonListPfxCertificatesResponse;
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

public class PfxPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(PfxPlugin.class.getName());

    /**
     * The only non-empty value accepted for the 'path' argument, and the second directory scanned
     * by findPfxCertificates.
     */
    private static final String DSKEY_DIR_NAME = "DSKEYS";
    /**
     * Passed to every KeyStore.getInstance call, so reading and writing both use the PKCS12
     * format.
     */
    public static final String KS_TYPE = "PKCS12";

    /**
     * Built in setProvider from the same provider as the base class and null before then, so
     * password and save functions need setProvider called first.
     */
    private KeyUtils keyUtils;

    public PfxPlugin() {
        super("pfx", "Плагин для работы с файлами хранилища ключей формата PFX");
    }

    @Override
    public void setProvider(Provider provider) {
        // The base provider is set first so that later calls that read the provider see the same
        // one that keyUtils is built from here.
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {

        // The disk must match one of the currently detected disks exactly, so an arbitrary
        // directory string is rejected before any file access.
        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        return new JsonListPfxCertificatesResponse(findPfxCertificates(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {

        // Results from every detected disk are appended in the iteration order of the set, each
        // disk contributing root files before DSKEYS files.
        List<KeyInfo> keys = new LinkedList<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findPfxCertificates(disk));
        }

        return new JsonListPfxCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias
    ) {

        // Only "" or "DSKEYS" pass, so the directory is either the disk root or its DSKEYS folder
        // and can never be an arbitrary subpath.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }

        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        // With an empty path the directory resolves to the disk root itself.
        File dir = new File(disk, path);
        File pfxFile = new File(dir, name + ".pfx");

        // 'name' is not character-checked here, so separators or ".." could escape the directory;
        // for example, path "DSKEYS" and name "../x" normalize to disk/x.pfx, whose parent is the
        // disk root rather than disk/DSKEYS, and the call is rejected.
        if (!isDirectChild(dir, pfxFile)) {
            return new JsonFailResponse("Аргумент 'name' недействителен");
        }

        SessionData data;
        try {
            // The file is read and its aliases are listed without a password, so only the alias's
            // existence is checked here; the password is first required by verifyPassword.
            byte[] pfx = CommonUtils.loadFromFile(pfxFile.getAbsolutePath());
            List<String> aliases = listAliases(pfx);
            if (!aliases.contains(alias)) {
                return new JsonFailResponse("Сертификат не найден");
            }
            data = new SessionData();
            // The session stores the type as the enum name plus the absolute path and alias; the
            // key store object, chain and serial are added later by verifyPassword.
            data.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
            data.put("$$KEY_STORE_PATH", pfxFile.getAbsolutePath());
            data.put("$$KEY_STORE_ALIAS", alias);
        } catch (IOException e) {
            // IOExceptions are logged by message only, while any other throwable is logged with
            // its stack trace; both are reported as JsonRuntimeException with the simple class
            // name and message.
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

        // The returned identifier is what clients pass as pfxId or id to the other functions in
        // this class.
        String key = sessionManager.setSessionData(data);

        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        SessionData sessionData = sessionManager.getSessionData(pfxId);
        // A null type means the identifier is unknown; a known type other than PFX_KEY_STORE skips
        // both branches and reaches the mismatch response at the end.
        SessionManager.Type type = sessionManager.getSessionDataType(pfxId);

        if (type == null) {

            return new JsonFailResponse("Ключ по идентификатору не найден");

        } else if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {

            // This call uses the overload that also takes the session data and a flag, unlike
            // changePassword and savePfx, which call the two-argument form.
            String password = askKeyPassword("Пароль ключа",
                    "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"),
                    sessionData, true);

            // A null password is treated as a cancelled prompt, and nothing is loaded.
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }

            try {

                // The store is reloaded from the file on every call rather than taken from the
                // session, so a wrong password fails here or in fetchKeyInfo and is handled by the
                // catch below.
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore, alias, password);

                // The serial number is stored as lowercase hex; for example, serial 255 is stored
                // as "ff". The loaded KeyStore is kept so the session carries a ready store after
                // a successful check.
                sessionData.put("$$CERTIFICATE_CHAIN", cki.getCertificateChain());
                sessionData.put("$$CERTIFICATE_SERIAL_NUMBER", cki.getCertificate().getSerialNumber().toString(16));
                sessionData.put("$$KEY_STORE", keyStore);
                sessionData.put("$$KEY_STORE_ALIAS", alias);

                return new JsonSuccessfulResponse();

            } catch (CertificateException | IOException | KeyStoreException |
                    NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex.getMessage());
                // expirePassword runs only for these listed checked failures, such as a bad
                // password or an unreadable file; the generic Throwable branch below does not call
                // it.
                expirePassword(sessionData);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        SessionData sessionData = sessionManager.getSessionData(pfxId);
        SessionManager.Type type = sessionManager.getSessionDataType(pfxId);

        if (type == null) {

            return new JsonFailResponse("Ключ по идентификатору не найден");

        } else if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {

            String password = askKeyPassword("Пароль ключа",
                    "<html>Введите текущий пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }

            try {

                // The path saved at load time may no longer point to a file, so its existence is
                // checked before the store is opened.
                File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));

                if (!f.exists()) {
                    return new JsonFailResponse("Файл ключа не существует");
                }

                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // The chain and private key are read with the current password so the same entry
                // can be written back under the new one.
                Certificate[] chain = keyStore.getCertificateChain(alias);
                Key key = keyStore.getKey(alias, password.toCharArray());

                // The new password is asked twice and must match exactly; cancelling either prompt
                // or entering two different values returns before anything is written.
                String newPassword = askKeyPassword("Пароль ключа",
                        "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }
                String newPassword2 = askKeyPassword("Пароль ключа",
                        "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword2 == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }
                if (!newPassword.equals(newPassword2)) {
                    return new JsonFailResponse("Новые пароли не соответствуют");
                }

                // Re-adding the entry under the same alias replaces its key protection password,
                // and saveKeyStore then writes the whole store back to the same file with the new
                // password.
                keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, f.getAbsolutePath(), newPassword);

                // After a successful change the identifier is removed, so the client must call
                // load_key again before using this file.
                sessionManager.unsetSessionData(pfxId);

                return new JsonSuccessfulResponse();

            } catch (CertificateException | IOException | KeyStoreException |
                    NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }

        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {

        SessionManager.Type type = sessionManager.getSessionDataType(pfxId);

        // Only PFX_KEY_STORE identifiers are removed here; KEY_PAIR or unknown identifiers get a
        // failure response and stay untouched.
        if (type != null && type.equals(SessionManager.Type.PFX_KEY_STORE)) {

            sessionManager.unsetSessionData(pfxId);

            return new JsonSuccessfulResponse();
        }

        return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.PFX_KEY_STORE + "' не найден");
    }

    @Func(name = "save_pfx", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата PFX")
    public JsonResponse savePfx(@Arg(name = "disk", desc = "Диск") String disk,
                                @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                                @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                @Arg(name = "alias", desc = "Алиас ключа") String alias,
                                @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
                                @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,
                                @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
                                @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
                                @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64
    ) {


        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }

        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        // Only uppercase ASCII letters and digits are allowed, so the name cannot contain
        // separators or dots; "KEY01" passes, while "key01" and "A.B" are rejected. This is why no
        // isDirectChild check is needed here.
        if (!name.matches("^[A-Z0-9]+$")) {
            return new JsonFailResponse("Имя файла содержит неразрешенные символы");
        }

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        File dir = new File(disk, path);

        // A missing DSKEYS directory is created; if mkdirs returns false, the call fails without
        // writing.
        if (!dir.exists() && !dir.mkdirs()) {
            return new JsonFailResponse("Ошибка при создании директории");
        }

        File pfxFile = new File(dir, name + ".pfx");

        // Existing files are refused only for KEY_PAIR sessions; a PFX_KEY_STORE session continues
        // even when a file with this name already exists.
        if (pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return new JsonFailResponse("Файл уже существует, выберите другое имя файла");
        }

        try {

            // All three arguments are decoded from Base64 and parsed with the plugin's provider; a
            // null provider or bad input ends in one of the catch branches below.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Each link is verified in order: subject against the CA key, CA against the root key,
            // and the root against its own key. Any mismatch throws, and no file is written.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            // The chain is ordered subject, CA, root, with the end-entity certificate first as a
            // key entry chain requires.
            List<X509Certificate> chainList = new LinkedList<>();
            chainList.add(subjectCert);
            chainList.add(caCert);
            chainList.add(rootCert);

            X509Certificate[] chain = chainList.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) {

                // The key pair is read from the session under "$$KEY_PAIR", so a KEY_PAIR session
                // must already hold one there.
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                // Loading with a null stream creates an empty store, and new_key_password protects
                // both the entry and the saved file.
                keyStore.load(null, new_key_password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);

                // The key pair session is removed only after the file has been saved; if saving
                // fails, the id stays valid for another attempt.
                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();

            } else if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {

                // The source file's password is asked again here, because this code reads no
                // password from the session.
                String password = askKeyPassword("Пароль ключа",
                        "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }

                KeyStore sourceKeyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    sourceKeyStore.load(fis, password.toCharArray());
                }

                String sourceAlias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // The private key comes from the source alias and is written under the new alias
                // with the new password and the freshly verified chain; this code writes only to
                // pfxFile and not to the source file.
                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(sourceKeyStore, sourceAlias, password);

                KeyStore targetKeyStore = KeyStore.getInstance(KS_TYPE);
                targetKeyStore.load(null, new_key_password.toCharArray());
                targetKeyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(targetKeyStore, pfxFile.getAbsolutePath(), new_key_password);

                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            }

        } catch (CertificateException | IOException | KeyStoreException |
                NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException |
                SignatureException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

        // Reached only by session types other than KEY_PAIR and PFX_KEY_STORE, since both branches
        // above return.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }


    @Func(name = "save_temporary_pfx", desc = "Сохранить ключевую пару и самоподписанный сертификат во временный файл формата PFX")
    public JsonResponse saveTemporaryPfx(@Arg(name = "disk", desc = "Диск") String disk,
                                         @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                                         @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                         @Arg(name = "alias", desc = "Алиас ключа") String alias,
                                         @Arg(name = "id", desc = "Идентификатор новой ключевой пары") String id,
                                         @Arg(name = "password", desc = "Пароль для временного ключа") String password,
                                         @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name
    ) {


        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }

        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        if (!name.matches("^[A-Z0-9]+$")) {
            return new JsonFailResponse("Имя файла содержит неразрешенные символы");
        }

        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        File dir = new File(disk, path);

        if (!dir.exists() && !dir.mkdirs()) {
            return new JsonFailResponse("Ошибка при создании директории");
        }

        File pfxFile = new File(dir, name + ".pfx");

        if (pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return new JsonFailResponse("Файл уже существует, выберите другое имя файла");
        }

        try {

            // Only KEY_PAIR sessions are handled; a PFX_KEY_STORE identifier passes the checks
            // above and then gets the mismatch response at the end.
            if (type.equals(SessionManager.Type.KEY_PAIR)) {

                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                // The certificate chain is built by CommonUtils from the session key pair and the
                // given X.500 subject name, with no certificates supplied by the caller.
                X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(keyPair, subject_x500_name, provider);

                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                // The same password protects both the entry and the saved file.
                keyStore.load(null, password.toCharArray());
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);

                sessionManager.unsetSessionData(id);

                return new JsonSuccessfulResponse();
            }

        } catch (CertificateException | IOException | KeyStoreException |
                NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }


    /**
     * Scans the disk root and then its DSKEYS folder, returning one KeyInfo for each alias in each
     * PFX file found; a missing directory is simply skipped.
     */
    private List<KeyInfo> findPfxCertificates(String disk) {

        List<KeyInfo> keyInfos = new LinkedList<>();

        File dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }

        dir = new File(disk, DSKEY_DIR_NAME);
        if (dir.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        }

        return keyInfos;
    }

    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {

        File dir = new File(disk, path);

        // listFiles returns null when the path is not a readable directory, and an empty result is
        // returned in that case.
        File[] userPfxFiles = dir.listFiles(new PfxFileFilter());
        if (userPfxFiles == null) {
            return;
        }

        for (File userPfxFile : userPfxFiles) {
            // Each file is handled separately, so a corrupt or unreadable file is logged and
            // skipped without stopping the rest of the listing.
            try {
                byte[] raw = CommonUtils.loadFromFile(userPfxFile.getAbsolutePath());
                List<String> aliases = listAliases(raw);
                for (String alias : aliases) {
                    // file name without the trailing ".pfx" extension
                    keyInfos.add(new KeyInfo(disk, path, userPfxFile.getName().replaceAll("\\.pfx$", ""), alias));
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }

    /**
     * Used by loadKey to confine a user-supplied file name to one directory. Both paths are made
     * absolute and normalized before the file's parent is compared with the directory; for
     * example, dir "D:" with "D:/a.pfx" matches, while "D:/sub/a.pfx" does not. getParent is null
     * only for a root path, which is rejected.
     */
    private static boolean isDirectChild(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path parent = file.toPath().toAbsolutePath().normalize().getParent();
        return parent != null && parent.equals(base);
    }

    private List<String> listAliases(byte[] pfx) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        List<String> list = new LinkedList<>();
        ByteArrayInputStream bis = new ByteArrayInputStream(pfx);
        KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
        // A null password lets the aliases be listed without the store password and skips the
        // integrity check, so this only confirms the file parses as PKCS12.
        keyStore.load(bis, null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            list.add(aliases.nextElement());
        }
        return list;
    }
}
