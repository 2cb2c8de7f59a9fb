/*
 * Shared static helpers for the plugins. They cover OS detection, certificate parsing from DER or
 * PEM, the search roots for key files, reading and writing files, and unpacking zip archives. They
 * also check a maker's signature over content with a built-in certificate and issue a one-year
 * self-signed certificate for a key pair. The crypto helpers take the JCA provider from the caller
 * and pass it to each converter, digest and signature they create. Apart from constants fixed when
 * the class loads, nothing is stored.
 */
package uz.yt.capi.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import uz.yt.pkix.DefaultAlgParams;

public class CommonUtils {

    /**
     * Read once when the class loads and lowercased. A missing property gives "", so isWindows and
     * isMac both return false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * Digest algorithm name that verifyContent looks up in the given provider.
     */
    private static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    // the maker's certificate, the same that checks API keys (ServiceProviderEndpoint.verifyDomain)
    private static final String CONTENT_SIGNER_CERTIFICATE_HEX = "308202A030820248A003020102020456A0BE25300F060B2A865C030F01010202020205003081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C085954434150495753301E170D3136303132313131313834395A170D3439303132313131313834395A3081BF310B300906035504061302555A3114301206035504080C0B4F277A62656B6973746F6E311D301B06035504070C144162617920342C20546F73686B656E742073682E31253023060355040A0C1C59616E6769205465786E6F6C6F676979616C6172204D61726B617A693141303F060355040B0C38456C656B74726F6E20526171616D6C6920496D7A6F206B616C69746C61726E6920726F27797861746761206F6C697368206D61726B617A693111300F06035504030C0859544341504957533060301906092A865C030F01010201300C060A2A865C030F01010201010343000440BD8CA7EF42E6272B40CD5D49BC19E15DAD176F4ED254EA1DC228B6BE1A37C729499786478E1D06C0CBC33351F7D233A5EF1A4B0B2A33130D27D1793AD20114BEA3243022300B0603551D0F04040302078030130603551D25040C300A06082B06010505070303300F060B2A865C030F0101020202020500034100BB066B758927779277960EBEC582DFE4B05AADBFB3E2BBC2832C162B3D2A28A43F9D69F7563036F4EA118F7A74A6228CB98C91214443E532323F25747C7F546A";

    /**
     * Validity of issueTemporaryCertificate; as a long it makes the day-to-millisecond product be
     * computed in long.
     */
    private static final long TEMPORARY_CERTIFICATE_DAYS = 365;

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * Сертификат (DER или PEM) в X509Certificate.
     */
    public static X509Certificate convert(byte[] certificate, Provider provider) throws CertificateException, IOException {
        byte[] der = certificate;
        // Decoded only to look for a PEM header. Leading whitespace is trimmed, so a PEM block
        // preceded by blank lines is still recognized.
        String text = new String(certificate, StandardCharsets.US_ASCII).trim();
        if (text.startsWith("-----BEGIN")) {
            // The reader gets the untrimmed bytes, and only the first PEM object is read.
            try (PemReader reader = new PemReader(new InputStreamReader(
                    new ByteArrayInputStream(certificate), StandardCharsets.US_ASCII))) {
                PemObject pem = reader.readPemObject();
                if (pem == null) {
                    throw new CertificateException("Сертификат недействителен");
                }
                der = pem.getContent();
            }
        }
        // Bytes that are neither a PEM block nor valid DER make this constructor throw an
        // IOException.
        X509CertificateHolder holder = new X509CertificateHolder(der);
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
    }

    /**
     * Диски, на которых ищутся ключи (в корне или в папке DSKEYS): корни файловой системы
     * и домашняя папка пользователя.
     */
    public static Set<String> findDisks() {
        // Insertion-ordered set: filesystem roots come first, then the home folder, and a path
        // already present is not added twice.
        Set<String> disks = new LinkedHashSet<>();
        File[] roots = File.listRoots();
        // When listRoots gives null, the set holds only the home folder.
        if (roots != null) {
            for (File root : roots) {
                disks.add(root.getAbsolutePath());
            }
        }
        // Uses the current value of the user.home property, which TestSupport points at a
        // temporary folder.
        disks.add(new File(System.getProperty("user.home")).getAbsolutePath());
        return disks;
    }

    public static byte[] loadFromFile(String path) throws IOException {
        return loadFile(new File(path));
    }

    public static byte[] loadFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void saveFile(File file, byte[] content) throws IOException {
        // Taking the absolute file first gives a bare name such as "out.bin" a parent, the working
        // directory, to check and create.
        File dir = file.getAbsoluteFile().getParentFile();
        // An existing folder is left as is. mkdirs returning false for a missing folder is
        // reported as an IOException.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Ошибка при создании директории " + dir);
        }
        // An existing file is overwritten, not appended to.
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content);
        }
    }

    /**
     * Имя и содержимое каждого файла zip архива.
     */
    public static Map<String, byte[]> getZipContent(byte[] zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Folder entries are skipped. A name that repeats replaces the earlier content but
                // keeps its first position in the map.
                if (!entry.isDirectory()) {
                    // readAllBytes stops at the end of the current entry.
                    files.put(entry.getName(), zis.readAllBytes());
                }
                zis.closeEntry();
            }
        }
        return files;
    }

    /**
     * Проверяет подпись (в формате HEX) производителя над содержимым, как проверяется API-key:
     * подпись над хешем OZDST-1106-2009-2-A содержимого, сертификатом производителя.
     */
    public static boolean verifyContent(byte[] content, String signatureHex, Provider provider) {
        try {
            // The certificate is parsed from the hex constant on every call.
            X509CertificateHolder holder = new X509CertificateHolder(Hex.decode(CONTENT_SIGNER_CERTIFICATE_HEX));
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder);
            MessageDigest dig = MessageDigest.getInstance(DIGEST_ALG, provider);
            // The signature is checked over this digest, not over the raw content, so the signer
            // must have signed the digest bytes the same way.
            byte[] digest = dig.digest(content);
            Signature ver = Signature.getInstance(
                    DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), provider);
            ver.initVerify(certificate.getPublicKey());
            ver.update(digest);
            return ver.verify(Hex.decode(signatureHex));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Самоподписанный сертификат для ключевой пары и имени X.500 (цепочка временного PFX).
     */
    public static X509Certificate[] issueTemporaryCertificate(KeyPair keyPair, String subjectX500Name, Provider provider)
            throws OperatorCreationException, CertificateException {
        X500Name name = new X500Name(subjectX500Name);
        Date notBefore = new Date();
        // 365 days is 365 × 86400000 = 31,536,000,000 ms, more than an int holds, which is why the
        // long constant leads the product.
        Date notAfter = new Date(notBefore.getTime() + TEMPORARY_CERTIFICATE_DAYS * 24 * 60 * 60 * 1000);
        // The serial is the issue time in milliseconds.
        BigInteger serial = BigInteger.valueOf(notBefore.getTime());
        // The same name is both issuer and subject, which makes the certificate self-signed.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name, serial, notBefore, notAfter, name, keyPair.getPublic());
        // Signed with the pair's own private key, under the algorithm DefaultAlgParams picks for
        // that key type.
        ContentSigner signer = new JcaContentSignerBuilder(
                DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPrivate().getAlgorithm()))
                .setProvider(provider)
                .build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider)
                .getCertificate(builder.build(signer));
        // The chain holds only this certificate.
        return new X509Certificate[]{certificate};
    }
}
