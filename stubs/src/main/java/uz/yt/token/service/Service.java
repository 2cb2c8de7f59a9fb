/*
 * Stand-in for the maker's token library (uz.yt.token), which drives an FT Javacard USB token
 * and is not served: the token applet of the virtual token, held in memory while the program runs.
 *
 * Initial PINs of a freshly installed applet (10 tries each; a right PIN restores the tries,
 * no tries left blocks the PIN, changing a PIN needs the RESET_PIN validated and unblocks it):
 *   INIT_PIN  (ПИН код Инициализации)  "87654321"
 *   USER_PIN  (Пользовательский ПИН код) "12345678"
 *   RESET_PIN (ПИН код для сброса)      "11223344"
 * A PIN is 1 to 16 digits. The key is made by createPkcs10 (needs INIT_PIN): BouncyCastle EC P-256
 * stands in for the O'zDSt 1092 key named by the parameters OID; the request is kept in USER_CSR.
 * Signing with the key needs USER_PIN.
 */
package uz.yt.token.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.token.dto.StatusInfo;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.exception.PinIsNotValidatedException;
import uz.yt.token.exception.ServiceException;

public class Service {

    public enum PinType {
        INIT_PIN, USER_PIN, RESET_PIN
    }

    public enum FileType {
        USER_INFO, USER_CERTIFICATE, CA_CERTIFICATE, ROOT_CERTIFICATE,
        TRUSTED_CERTIFICATE_1, TRUSTED_CERTIFICATE_2, TRUSTED_CERTIFICATE_3,
        USER_DATA, USER_CSR
    }

    public enum CleanMode {
        LEAVE_PINS
    }

    private static final int PIN_TRYS = 10;
    private static final int MAX_NAME_BYTES = 80;
    private static final int RANDOM_SIZE = 32;

    private final Map<PinType, String> pins = new EnumMap<>(PinType.class);
    private final Map<PinType, Integer> trys = new EnumMap<>(PinType.class);
    private final Set<PinType> validated = EnumSet.noneOf(PinType.class);
    private final Map<FileType, byte[]> files = new EnumMap<>(FileType.class);
    private final SecureRandom random = new SecureRandom();
    private String name = "";
    private KeyPair keyPair;

    public Service() {
        pins.put(PinType.INIT_PIN, "87654321");
        pins.put(PinType.USER_PIN, "12345678");
        pins.put(PinType.RESET_PIN, "11223344");
        for (PinType pt : PinType.values()) {
            trys.put(pt, PIN_TRYS);
        }
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) throws ServiceException {
        if (name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            throw new ServiceException("Название должно быть не более " + MAX_NAME_BYTES + " байтов");
        }
        this.name = name;
    }

    public synchronized StatusInfo getStatusInfo() {
        return new StatusInfo(validated.contains(PinType.INIT_PIN), validated.contains(PinType.USER_PIN),
                validated.contains(PinType.RESET_PIN), trys.get(PinType.INIT_PIN),
                trys.get(PinType.USER_PIN), trys.get(PinType.RESET_PIN));
    }

    public synchronized void validatePin(PinType pinType, String pin) throws IllegalPinException, InvalidPinException {
        checkPin(pin);
        int left = trys.get(pinType);
        if (left > 0 && pins.get(pinType).equals(pin)) {
            trys.put(pinType, PIN_TRYS);
            validated.add(pinType);
            return;
        }
        validated.remove(pinType);
        left = Math.max(0, left - 1);
        trys.put(pinType, left);
        throw new InvalidPinException(left);
    }

    public synchronized void changePin(PinType pinType, String newPin) throws IllegalPinException, PinIsNotValidatedException {
        checkPin(newPin);
        requirePin(PinType.RESET_PIN);
        pins.put(pinType, newPin);
        trys.put(pinType, PIN_TRYS);
        validated.remove(pinType);
    }

    public synchronized void invalidatePin(PinType pinType) {
        validated.remove(pinType);
    }

    public synchronized void createFile(FileType fileType, short size) throws ServiceException {
        if (size < 0) {
            throw new ServiceException("Недопустимый размер файла: " + size);
        }
        files.put(fileType, new byte[size]);
    }

    public synchronized void writeAllFile(FileType fileType, byte[] data) throws FileNotFoundException, ServiceException {
        byte[] file = file(fileType);
        if (data.length > file.length) {
            throw new ServiceException("Данные больше файла " + fileType);
        }
        System.arraycopy(data, 0, file, 0, data.length);
    }

    public synchronized byte[] readAllFile(FileType fileType) throws FileNotFoundException {
        return file(fileType).clone();
    }

    public synchronized short getFileSize(FileType fileType) throws FileNotFoundException {
        return (short) file(fileType).length;
    }

    public synchronized void deleteFile(FileType fileType) throws FileNotFoundException {
        file(fileType);
        files.remove(fileType);
    }

    public synchronized byte[] getRandom() {
        byte[] rnd = new byte[RANDOM_SIZE];
        random.nextBytes(rnd);
        return rnd;
    }

    // LEAVE_PINS: the files and the key go, the PINs (and the name) stay
    public synchronized void cleanAll(CleanMode mode) {
        files.clear();
        keyPair = null;
    }

    // keyParams names an O'zDSt 1092 key; the stand-in makes an EC P-256 key instead
    public synchronized PKCS10CertificationRequest createPkcs10(ASN1ObjectIdentifier keyParams, X500Name subject,
            Provider provider, Map<ASN1ObjectIdentifier, ASN1Encodable> attrs)
            throws PinIsNotValidatedException, GeneralSecurityException, OperatorCreationException, IOException {
        requirePin(PinType.INIT_PIN);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
        kpg.initialize(new ECGenParameterSpec("P-256"), random);
        KeyPair kp = kpg.generateKeyPair();
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic());
        if (attrs != null) {
            for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> e : attrs.entrySet()) {
                builder.addAttribute(e.getKey(), e.getValue());
            }
        }
        PKCS10CertificationRequest request = builder.build(new JcaContentSignerBuilder(
                DefaultAlgParams.getDefaultSignatureAlg(kp.getPrivate().getAlgorithm()))
                .setProvider(provider).build(kp.getPrivate()));
        keyPair = kp;
        files.put(FileType.USER_CSR, request.getEncoded());
        return request;
    }

    // for TokenContentSignerBuilder: the algorithm of the token's key
    public synchronized String getKeyAlgorithm() throws ServiceException {
        return key().getPrivate().getAlgorithm();
    }

    // for TokenContentSignerBuilder: the key's default signature algorithm over the given bytes
    public synchronized byte[] sign(byte[] data, Provider provider) throws ServiceException, GeneralSecurityException {
        requirePin(PinType.USER_PIN);
        KeyPair kp = key();
        Signature signature = Signature.getInstance(
                DefaultAlgParams.getDefaultSignatureAlg(kp.getPrivate().getAlgorithm()), provider);
        signature.initSign(kp.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private KeyPair key() throws ServiceException {
        if (keyPair == null) {
            throw new ServiceException("Ключ в токене не создан");
        }
        return keyPair;
    }

    private byte[] file(FileType fileType) throws FileNotFoundException {
        byte[] file = files.get(fileType);
        if (file == null) {
            throw new FileNotFoundException(fileType.name());
        }
        return file;
    }

    private void requirePin(PinType pinType) throws PinIsNotValidatedException {
        if (!validated.contains(pinType)) {
            throw new PinIsNotValidatedException(pinType);
        }
    }

    private static void checkPin(String pin) throws IllegalPinException {
        if (pin == null || !pin.matches("^[0-9]{1,16}$")) {
            throw new IllegalPinException("PIN must be 1 to 16 digits");
        }
    }
}
