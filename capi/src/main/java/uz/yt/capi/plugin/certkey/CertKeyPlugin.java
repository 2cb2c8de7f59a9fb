/*
 * Exposes plugin functions to list drives, find certificate and private-key file pairs on them,
 * and load one pair into a session. Discovery (findCertificates, then findKey) scans the drive
 * root and its DSKEYS folder, parses each certificate and tries to decode the matching private
 * key, listing only pairs where both steps succeed. loadKey repeats these checks for one named
 * pair, matches the requested hex serial number, and registers certificate, chain, key and paths
 * as SessionData, returning the new identifier. unloadKey removes an entry only when its type is
 * the certificate-and-key type. keyUtils exists only after setProvider has run.
 */
package uz.yt.capi.plugin.certkey;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.cams.common.util.KeyUtils;
import uz.yt.capi.plugin.certkey.dto.KeyInfo;
import uz.yt.capi.plugin.certkey.filter.CertificateAndPrivateKeyFileFilter;
import uz.yt.capi.plugin.certkey.json.JsonIdTypeResponse;
import uz.yt.capi.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.capi.plugin.certkey.json.JsonListDisksResponse;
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

public class CertKeyPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CertKeyPlugin.class.getName());

    /**
     * The only non-empty path loadKey accepts, and the second folder scanned on each disk.
     */
    private static final String DSKEY_DIR_NAME = "DSKEYS";
    private KeyUtils keyUtils;

    public CertKeyPlugin() {
        super("certkey", "Плагин для работы с электронными ключами и сертификатами");
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        // Key decoding uses the same provider as certificate parsing, and stays null until this
        // runs.
        this.keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        Set<String> disks = CommonUtils.findDisks();
        // Only names reported by CommonUtils.findDisks are accepted; an arbitrary directory path
        // is rejected.
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        return new JsonListCertificatesResponse(findCertificates(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        // Results are appended in the iteration order of the disk set; a disk with no valid pairs
        // contributes nothing.
        List<KeyInfo> keys = new LinkedList<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks)
            keys.addAll(findCertificates(disk));
        return new JsonListCertificatesResponse(keys);
    }


    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. " +
            "Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk,
                                @Arg(name = "path",
                                        desc = "Путь (должна быть пустой или '" + DSKEY_DIR_NAME + "')",
                                        optional = true)
                                String path,
                                @Arg(name = "name", desc = "Имя файла без расширения") String name,
                                @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)")
                                String serialNumber) {
        // Only the root or DSKEYS is allowed, so a value like "../x" is rejected before any file
        // is touched.
        if (!path.isEmpty() && !path.equals(DSKEY_DIR_NAME)) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        File dir = new File(disk, path);
        File cer = new File(dir, name + ".cer");
        File prk = new File(dir, name + ".prk");
        SessionData data;
        try {
            // Canonical paths catch names that escape the folder: with disk D:/ and name "../a",
            // a.cer resolves outside D:/ and the call fails here.
            if (!isDirectChild(dir, cer) || !isDirectChild(dir, prk)) {
                return new JsonFailResponse("Аргумент 'name' недействителен");
            }
            byte[] b_cer = CommonUtils.loadFromFile(cer.getAbsolutePath());
            X509Certificate certificate = CommonUtils.convert(b_cer, provider);
            // BigInteger.toString(16) gives lowercase hex without leading zeros, so a serial of
            // 2591 must be sent as "a1f"; "0A1F" does not match.
            if (!certificate.getSerialNumber().toString(16).equals(serialNumber)) {
                return new JsonFailResponse("Сертификат не найден");
            }
            byte[] b_prk = CommonUtils.loadFromFile(prk.getAbsolutePath());
            // The algorithm is taken from the certificate's public key, so an RSA certificate
            // needs RSA key bytes in the .prk file.
            PrivateKey privateKey = this.keyUtils.generatePrivateKey(b_prk, certificate.getPublicKey().getAlgorithm());
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", certificate.getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_PATH", cer.getAbsoluteFile());
            data.put("$$CERTIFICATE", certificate);
            data.put("$$CERTIFICATE_CHAIN", new X509Certificate[] {certificate});
            data.put("$$PRIVATE_KEY_PATH", prk.getAbsoluteFile());
            data.put("$$PRIVATE_KEY", privateKey);
            data.put("$$TTL_MINUTES", 2);
        } catch (IOException | CertificateException | InvalidKeySpecException | NoSuchAlgorithmException |
                NoSuchProviderException e) {
            // Known checked failures go back to the caller as a JsonRuntimeException carrying the
            // exception's simple name and message. Anything else is caught below and logged with
            // its stack trace.
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
        // registering key pair
        String key = this.sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "keyId", desc = "Идентификатор ключа")
                                  String keyId) {
        // A null type means the id is unknown, and an id of another session type is left in place,
        // so both cases get the failure response.
        SessionManager.Type type = this.sessionManager.getSessionDataType(keyId);
        if (type != null && type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            this.sessionManager.unsetSessionData(keyId);
            return new JsonSuccessfulResponse();
        }
        return new JsonFailResponse("Идентификатор ключа типа '" +
                SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY +
                "' не найден");
    }

    /**
     * Compares canonical forms so that ".." and links are resolved first; the result is false when
     * the file has no parent.
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * The root is scanned before DSKEYS, so root pairs come first; a disk that does not exist
     * yields an empty list.
     */
    private List<KeyInfo> findCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();
        File dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }
        if (dir.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        }
        return keyInfos;
    }

    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File[] userCertificateFiles = dir.listFiles(new CertificateAndPrivateKeyFileFilter());
        // listFiles returns null for a missing or non-directory path, which covers disks without a
        // DSKEYS folder.
        if (userCertificateFiles == null) return;
        for (File userCertificateFile : userCertificateFiles) {
            try {
                byte[] b_cer = CommonUtils.loadFromFile(userCertificateFile.getAbsolutePath());
                X509Certificate certificate = CommonUtils.convert(b_cer, this.provider);
                String privateKeyFileName =
                        CertificateAndPrivateKeyFileFilter.getPrivateKeyFileName(userCertificateFile.getAbsolutePath());
                byte[] b_prk = CommonUtils.loadFromFile(privateKeyFileName);
                // The decoded key is discarded; the call only proves the key decodes, and a
                // failure skips the pair through the catch below.
                this.keyUtils.generatePrivateKey(b_prk, certificate.getPublicKey().getAlgorithm());
                keyInfos.add(
                        new KeyInfo(disk, path,
                                userCertificateFile.getName().replace(".cer", ""),
                                certificate.getSerialNumber().toString(16),
                                certificate.getSubjectDN().getName(),
                                certificate.getNotBefore(),
                                certificate.getNotAfter(),
                                certificate.getIssuerDN().getName(),
                                certificate.getPublicKey().getAlgorithm()));
            } catch (Throwable t) {
                // Each failing file is logged and skipped, so one bad pair does not stop the rest
                // of the scan.
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }
}
