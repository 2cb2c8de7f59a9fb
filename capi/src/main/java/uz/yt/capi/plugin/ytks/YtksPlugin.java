/*
 * Exposes YTKS key-store files on local disks as plugin functions. It can list the certificates
 * found in .yks files at a disk root or its DSKEYS folder, load one into a session, check or
 * change its password, and unload it. It can also write a new .yks file from a key pair or a
 * loaded store plus a verified three-certificate chain. Loaded stores live in SessionManager
 * entries keyed by the id that load_key returns, and the id-based functions look that id up and
 * act only on the types they handle. setProvider must run before any function that touches a key
 * store, and checked failures are logged and returned as JsonRuntimeException responses with the
 * exception's simple class name and message instead of being thrown.
 */
package uz.yt.capi.plugin.ytks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import uz.yt.capi.plugin.ytks.dto.KeyInfo;
import uz.yt.capi.plugin.ytks.filter.YtksFileFilter;
import uz.yt.capi.plugin.ytks.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.ytks.json.JsonListDisksResponse;
import uz.yt.capi.plugin.ytks.json.JsonListYtksCertificatesResponse;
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

public class YtksPlugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(YtksPlugin.class.getName());

    /**
     * Name of the one subdirectory, besides the disk root, where key files are searched, loaded or
     * saved; load_key and save_ytks reject any other non-empty path.
     */
    private final static String DSKEY_DIR_NAME = "DSKEYS";

    /**
     * Built from the provider in setProvider and null until then, so every function that opens,
     * reads or saves a key store depends on setProvider having been called first.
     */
    private KeyUtils keyUtils;

    /**
     * Registers the plugin under the name ytks together with a human-readable description passed
     * to AbstractPlugin.
     */
    public YtksPlugin() {
        super("ytks", "Плагин для работы с файлами хранилища ключей формата YTKS");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // Recreated on every provider change so KeyUtils always wraps the most recently supplied
        // provider.
        this.keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks",
          desc = "Получить список дисков")
    public JsonResponse listDisks() {
        // The same set returned here is the list that the other functions check their disk
        // argument against.
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates",
          desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        // Only a disk name present in the current findDisks result is accepted, so the scan never
        // starts from a directory outside that set.
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        return new JsonListYtksCertificatesResponse(findYtksCertificates(disk));
    }

    @Func(name = "list_all_certificates",
          desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        // Results from each disk are concatenated in the set's iteration order; a disk without key
        // files adds nothing, and an unreadable file is skipped inside findKey rather than failing
        // the whole list.
        List<KeyInfo> keys = new LinkedList<KeyInfo>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findYtksCertificates(disk));
        }
        return new JsonListYtksCertificatesResponse(keys);
    }

    @Func(name = "load_key",
          desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk,
                                @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                                @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                @Arg(name = "alias", desc = "Алиас ключа") String alias,
                                @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        // path must be empty, meaning the disk root, or exactly DSKEYS; anything else, such as a
        // nested or relative path, is refused before any file access.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        // A name containing a separator changes what getName returns: for name "../X" the file
        // name is "../X.yks" but getName gives "X.yks", so the comparison fails and the request is
        // refused.
        String fileName = name + ".yks";
        if (!new File(fileName).getName().equals(fileName)) {
            return new JsonFailResponse("Имя файла содержит неразрешенные символы");
        }
        File dir = new File(disk, path);
        File yksFile = new File(dir, fileName);
        SessionData data;
        try {
            // The store is opened with a fixed value from KeyUtils rather than a user password, so
            // certificates can be read and compared here while the private key is only reached
            // later through fetchKeyInfo with a password the user types.
            KeyStore keyStore = keyUtils.openKeyStore(yksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
            X509Certificate[] chain = getYtksChain(keyStore, alias);
            // BigInteger.toString(16) yields lowercase hex without leading zeros, so the
            // serialNumber argument must match that form exactly; for serial 255 only "ff"
            // matches, not "FF" or "00ff". Index 0 is treated as the subject certificate of the
            // chain.
            if (!chain[0].getSerialNumber().toString(16).equals(serialNumber)) {
                return new JsonFailResponse("Сертификат не найден");
            }

            // These entries are what the other functions read back by id: the store and alias for
            // fetchKeyInfo, the absolute path for prompts and for change_password to reopen the
            // file, and $TYPE to select YTKS_KEY_STORE handling.
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.YTKS_KEY_STORE.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", chain[0].getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_CHAIN", chain);
            data.put("$$KEY_STORE", keyStore);
            data.put("$$KEY_STORE_ALIAS", alias);
            data.put("$$KEY_STORE_PATH", yksFile.getAbsolutePath());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (CertificateException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (KeyStoreException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        // The session is stored only after every check passed, so a failed load leaves no session
        // entry; the returned id is what later calls take as ytksId.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "verify_password",
          desc = "Проверить пароль хранилища ключей")
    public JsonResponse verifyPassword(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        // The data is fetched before the type check, but it is only dereferenced once a non-null
        // type shows the id is known.
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            // This prompt also receives the session data and true, unlike the two-argument prompts
            // elsewhere; if a listed checked exception follows, expirePassword is called on the
            // same session data, while an unexpected Throwable is only logged.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData, true);
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }
            try {
                // Recovering the private key with the entered password is the whole test: success
                // means the password works, and the returned key info is discarded.
                keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                      (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                return new JsonSuccessfulResponse();
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                expirePassword(sessionData);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (IOException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                expirePassword(sessionData);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (KeyStoreException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                expirePassword(sessionData);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                expirePassword(sessionData);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (UnrecoverableKeyException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                expirePassword(sessionData);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }

        } else {
            return new JsonFailResponse("Несоответствующий ключу идентификатор");
        }
    }

    @Func(name = "change_password",
          desc = "Изменить пароль хранилища ключей")
    public JsonResponse changePassword(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            // The file is reloaded from disk with this password, which serves both as the
            // KeyStore.load password and as the key password for getKey; a wrong password fails in
            // one of these calls before any new password is requested.
            String password = askKeyPassword("Пароль ключа", "<html>Введите текущий пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
            if (password == null) {
                return new JsonFailResponse("Ввод пароля отменен");
            }
            try {
                File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                if (!f.exists()) {
                    return new JsonFailResponse("Файл ключа не существует");
                }
                KeyStore keyStore = KeyStore.getInstance(KeyUtils.KEYSTORE_TYPE);
                try (FileInputStream is = new FileInputStream(f)) {
                    keyStore.load(is, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");

                // Chain and key are read before any change so the entry can be rewritten with
                // everything kept except its password.
                Certificate[] chain = keyStore.getCertificateChain(alias);
                Key key = keyStore.getKey(alias, password.toCharArray());

                String newPassword = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }

                // The new password is asked twice and both answers must be equal; cancelling
                // either prompt or a mismatch returns before anything is written.
                String newPassword2 = askKeyPassword("Пароль ключа", "<html>ВНИМАНИЕ !<br />Введите новый пароль ключа еще раз<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (newPassword2 == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }

                if (!newPassword.equals(newPassword2)) {
                    return new JsonFailResponse("Новые пароли не соответствуют");
                }

                // Replacing the entry under the same alias re-protects the key with the new
                // password, and saveKeyStore then writes the whole store to the same path with the
                // new password.
                keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, f.getAbsolutePath(), newPassword);

                // After a successful change the session is removed, so this ytksId becomes unknown
                // and the key must be loaded again through load_key before further use.
                sessionManager.unsetSessionData(ytksId);
                return new JsonSuccessfulResponse();
            } catch (CertificateException e) {
                LOG.log(Level.SEVERE, name, e);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (IOException e) {
                LOG.log(Level.SEVERE, name, e);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (KeyStoreException e) {
                LOG.log(Level.SEVERE, name, e);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOG.log(Level.SEVERE, name, e);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (UnrecoverableKeyException e) {
                LOG.log(Level.SEVERE, name, e);
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else {
            return new JsonFailResponse("Несоответствующий ключу идентификатор");
        }
    }

    @Func(name = "unload_key",
          desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        // Only ids of type YTKS_KEY_STORE can be unloaded here; an unknown id or one of another
        // type, such as KEY_PAIR, gets the same failure response and stays untouched.
        if (type == null || !type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.YTKS_KEY_STORE + "' не найден");
        }
        sessionManager.unsetSessionData(ytksId);
        return new JsonSuccessfulResponse();
    }

    @Func(name = "save_ytks",
          desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата YTKS")
    public JsonResponse saveYtks(@Arg(name = "disk", desc = "Диск") String disk,
                                 @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
                                 @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                 @Arg(name = "alias", desc = "Алиас ключа") String alias,
                                 @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
                                 @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,
                                 @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
                                 @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
                                 @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
        // Same rule as in load_key: only the disk root or DSKEYS may be targeted.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        // File names are restricted to uppercase Latin letters and digits: "KEY01" passes, while
        // "key01", "A-B" or an empty name fail, which also excludes any separator.
        if (!name.matches("^[A-Z0-9]+$")) {
            return new JsonFailResponse("Имя файла содержит неразрешенные символы");
        }

        // id may refer to a generated key pair (KEY_PAIR) or to a store loaded by load_key
        // (YTKS_KEY_STORE); any other known type falls through the try block to the mismatch
        // response at the end.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        // A missing target directory, such as DSKEYS on a fresh disk, is created here; a failed
        // mkdirs aborts the call.
        File dir = new File(disk, path);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return new JsonFailResponse("Ошибка при создании директории");
            }
        }
        File yksFile = new File(dir, name + ".yks");
        // Overwriting is refused only for a new key pair; for a loaded store the target file may
        // already exist, including the file the key came from, and is passed to saveKeyStore
        // anyway.
        if (yksFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return new JsonFailResponse("Файл уже существует, выберите другое имя файла");
        }
        try {
            // Each argument is decoded from Base64 and converted with the plugin provider; a
            // malformed value fails here and is reported through the catch blocks below.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // verify certificate chain
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            // Each certificate must be signed by the next one: subject by CA, CA by root, and root
            // by itself; any mismatch throws SignatureException or InvalidKeyException, and
            // nothing is written.
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            // The chain is stored subject first, then CA, then root, the order that getYtksChain
            // callers rely on when they treat index 0 as the subject certificate.
            List<X509Certificate> c = new LinkedList<X509Certificate>();
            c.add(subjectCert);
            c.add(caCert);
            c.add(rootCert);
            X509Certificate[] chain = c.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) {
                // The new store, the key entry and the saved file all use new_key_password, and
                // the session id is dropped once the file is written, so the key pair is no longer
                // available under that id.
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();
            } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
                // An existing store needs its current password to recover the private key through
                // fetchKeyInfo; that key is then written with the new certificate chain into a
                // fresh store protected by new_key_password.
                String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"));
                if (password == null) {
                    return new JsonFailResponse("Ввод пароля отменен");
                }
                CertificateKeyInfo cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                               (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);
                sessionManager.unsetSessionData(id);
                return new JsonSuccessfulResponse();
            }
        } catch (CertificateException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (KeyStoreException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (InvalidKeyException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (NoSuchProviderException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (SignatureException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (UnrecoverableKeyException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        // Reached only when the id's type is neither KEY_PAIR nor YTKS_KEY_STORE, since both of
        // those branches return inside the try block.
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    /**
     * Collects key entries from the disk root first and then from its DSKEYS subfolder; findKey
     * returns quietly for a missing folder, so a disk without DSKEYS simply contributes fewer
     * entries.
     */
    private List<KeyInfo> findYtksCertificates(String disk) {
        // Get list of keys
        List<KeyInfo> keyInfos = new LinkedList<KeyInfo>();
        File dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }
        dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        }
        return keyInfos;
    }

    /**
     * Converts each certificate of the alias's chain into an X509Certificate through the plugin
     * provider, keeping the store's order; an alias without a chain makes getCertificateChain
     * return null, so chain.length throws NullPointerException, which both callers catch as
     * Throwable.
     */
    private X509Certificate[] getYtksChain(KeyStore keyStore, String keyAlias) throws KeyStoreException, IOException, CertificateException {
        Certificate[] chain = keyStore.getCertificateChain(keyAlias);
        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;
        for (Certificate cer : chain) {
            certs[i] = CommonUtils.convert(cer.getEncoded(), provider);
            i++;
        }
        return certs;
    }

    /**
     * Appends one KeyInfo per alias for every file in disk/path accepted by YtksFileFilter;
     * listFiles returns null when the folder does not exist or cannot be listed, and then nothing
     * is added.
     */
    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File[] userYtksFiles = dir.listFiles(new YtksFileFilter());
        if (userYtksFiles == null) {
            return;
        }
        for (File userYtksFile : userYtksFiles) {
            // Failures are caught per file, so an unreadable or malformed file is logged and
            // skipped while the remaining files are still scanned; aliases of that file added
            // before the failure stay in the list.
            try {
                KeyStore keyStore = keyUtils.openKeyStore(userYtksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                    String alias = aliases.nextElement();
                    X509Certificate[] certs = getYtksChain(keyStore, alias);
                    X509Certificate certificate = certs[0];
                    // The stored file name drops a trailing .yks, so KEY01.yks becomes KEY01,
                    // matching the name argument load_key expects; the serial number uses the same
                    // lowercase hex form that load_key compares against.
                    keyInfos.add(new KeyInfo(disk, path, userYtksFile.getName().replaceAll("\\.yks$", ""), alias,
                                             certificate.getSerialNumber().toString(16),
                                             certificate.getSubjectDN().getName(),
                                             certificate.getNotBefore(),
                                             certificate.getNotAfter(),
                                             certificate.getIssuerDN().getName(),
                                             certificate.getPublicKey().getAlgorithm()));
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }

}
