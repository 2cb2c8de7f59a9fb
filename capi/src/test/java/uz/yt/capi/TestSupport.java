/*
 * A static initializer wires the plugins as the program does: a BouncyCastle provider, a shared
 * SessionManager, a temporary home folder and a PluginManager with a silent notifier. call turns a
 * plugin name, a function name and arguments into the JSON a client sends, and returns the first
 * plugin answer as a JsonObject. answerPassword and answerPermission start background threads that
 * wait for a dialog and click it on the Swing thread, so a test starts them before the call that
 * shows the dialog. The remaining methods build key pairs, certificates, three-level chains and
 * time-stamp tokens with the same provider.
 */
package uz.yt.capi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import uz.yt.capi.gui.PasswordDialog;
import uz.yt.capi.gui.PermissionDialog;
import uz.yt.capi.spi.plugin.Plugin;
import uz.yt.capi.spi.plugin.manager.PluginManager;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Joins the plugins as the program does (provider, session manager, plugin manager), calls them with JSON,
 * answers the password and permission dialogs in-process and makes keys and certificates for the tests.
 */
public final class TestSupport {

    /**
     * Shared by every test in the JVM, as are SESSIONS and PLUGINS, so data stored by one test
     * stays visible to later ones.
     */
    public static final Provider PROVIDER;
    public static final File HOME;
    public static final SessionManager SESSIONS = new SessionManager();
    public static final PluginManager PLUGINS;
    /**
     * Seeded with the current time and incremented atomically, so serials and the numbered names
     * built from it differ within a run.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        // Reuses a provider already registered as "BC". YTProvider.configure is applied only when
        // this class creates the provider itself.
        Provider bc = Security.getProvider("BC");
        if (bc == null) {
            bc = new BouncyCastleProvider();
            YTProvider.configure(bc);
            Security.addProvider(bc);
        }
        PROVIDER = bc;
        try {
            // A failure here is rethrown as ExceptionInInitializerError, so the class cannot be
            // initialized.
            HOME = Files.createTempDirectory("home").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before the plugins are created, so any later lookup of the home folder, such as
        // CommonUtils.findDisks, sees the temporary folder.
        System.setProperty("user.home", HOME.getAbsolutePath());
        // The notifier ignores every message, and each plugin is created with its no-argument
        // constructor.
        PLUGINS = new PluginManager(PROVIDER, SESSIONS, (caption, text, type) -> { }, pluginClass -> pluginClass.newInstance());
    }

    private TestSupport() {
    }

    /** Sends a call to the plugins as the endpoint does: the first plugin that knows it answers. */
    public static JsonObject call(String plugin, String name, String... arguments) throws Exception {
        // A LinkedHashMap keeps the keys in the order given. version and pluginVersion are left
        // out of the JSON.
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("plugin", plugin);
        call.put("name", name);
        // The varargs array becomes a JSON array of strings; no arguments give [].
        call.put("arguments", arguments);
        String json = new Gson().toJson(call);
        for (Plugin p : PLUGINS.getPlugins()) {
            // Plugins are asked in PluginManager order, and a null answer means the plugin does
            // not take this call.
            Object response = p.process(json);
            if (response != null) {
                // The response object goes through Gson and back, so tests read its fields,
                // including the inherited success, as JSON.
                return JsonParser.parseString(new Gson().toJson(response)).getAsJsonObject();
            }
        }
        // No plugin answered.
        return null;
    }

    /** Answers the next password dialog with the password (null cancels it). */
    public static Thread answerPassword(String password, boolean remember) {
        return answer(PasswordDialog.class, window -> {
            PasswordDialog dialog = (PasswordDialog) window;
            if (password == null) {
                dialog.btnCancel.doClick();
                return;
            }
            // The field and the checkbox are set before OK is clicked, so they already hold the
            // answer when the click is handled.
            dialog.fPassword.setText(password);
            dialog.cbRemember.setSelected(remember);
            dialog.btnOk.doClick();
        });
    }

    /** Answers the next permission dialog. */
    public static Thread answerPermission(boolean allow) {
        return answer(PermissionDialog.class, window -> {
            PermissionDialog dialog = (PermissionDialog) window;
            (allow ? dialog.btnAllow : dialog.btnDeny).doClick();
        });
    }

    /**
     * Action run on the window that was found.
     */
    private interface Answer {
        void on(Window window);
    }

    /**
     * Polls every 50 ms for up to 20 seconds, about 400 rounds, for a showing window of the given
     * class. It answers the first one found, once, and ends. If none appears in time the thread
     * ends without acting.
     */
    private static Thread answer(Class<? extends Window> type, Answer answer) {
        Thread thread = new Thread(() -> {
            long until = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < until) {
                for (Window window : Window.getWindows()) {
                    // isShowing skips windows that exist but are hidden, such as a dialog already
                    // answered that Window.getWindows still lists.
                    if (type.isInstance(window) && window.isShowing()) {
                        try {
                            // invokeAndWait runs the answer on the event dispatch thread, where
                            // Swing components must be changed, and waits for it to finish.
                            SwingUtilities.invokeAndWait(() -> answer.on(window));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt stops the waiting without answering.
                    return;
                }
            }
        });
        // As a daemon, a thread still waiting does not keep the JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, PROVIDER);
        // RSA gets 2048 bits; any other algorithm, EC for example, gets 256.
        generator.initialize(algorithm.equals("RSA") ? 2048 : 256);
        return generator.generateKeyPair();
    }

    /** A certificate for the key, signed by the issuer's key (self-signed when issuer is null). */
    public static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
                                              boolean ca, String ocspUrl) throws Exception {
        // With no issuer the certificate names itself as issuer; issuerKey must then be the
        // subject's own private key for it to be self-signed.
        X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // Valid from an hour before now (3600000 ms) to 365 days after (365 × 86400000 =
        // 31,536,000,000 ms).
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 3600000L), new Date(now + 365L * 86400000L),
                new X500Name(subject), key);
        // Critical basic constraints go on every certificate, with the CA flag set only when ca is
        // true. Key usage is added only for a CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        }
        if (ocspUrl != null) {
            // The OCSP address goes into a non-critical authority information access extension.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        // The signature algorithm follows the issuer key's algorithm, not the subject key's.
        String algorithm = DefaultAlgParams.getDefaultSignatureAlg(issuerKey.getAlgorithm());
        return new JcaX509CertificateConverter().setProvider(PROVIDER)
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).setProvider(PROVIDER).build(issuerKey)));
    }

    /**
     * A time-stamp token on the data's GOST R 34.11-94 digest at the given time, without a TSA name, signed
     * by a self-signed TSA certificate of its own that no trust store holds.
     */
    public static TimeStampToken timeStampToken(byte[] data, Date time) throws Exception {
        // A fresh EC key and TSA certificate are made for every token, so no two tokens share a
        // signer.
        KeyPair key = keyPair("EC");
        X500Name name = new X500Name("CN=Test TSA " + SERIAL.incrementAndGet());
        // Valid from an hour before the stamped time to a day after it, so the token time falls
        // inside the validity.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(time.getTime() - 3600000L), new Date(time.getTime() + 86400000L), name, key.getPublic());
        // Critical time-stamping extended key usage, which BouncyCastle's token generator requires
        // of the signing certificate.
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // This builder is used twice: once to sign the certificate and once, below, to sign the
        // token.
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER);
        X509CertificateHolder certificate = builder.build(signer.build(key.getPrivate()));
        // The SHA-256 calculator taken from this provider is what the generator uses for its
        // reference to the signing certificate.
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build();
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests)
                .build(signer.build(key.getPrivate()), certificate), digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        // The certificate is put in the generator's store; setCertReq(true) on the request makes
        // the generator include it in the token.
        generator.addCertificates(new CollectionStore<>(Collections.singletonList(certificate)));
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        // The message imprint is the GOST3411 digest of the data. The token's serial is always 1
        // and its time is exactly the given time.
        byte[] digest = MessageDigest.getInstance("GOST3411", PROVIDER).digest(data);
        return generator.generate(request.generate(new ASN1ObjectIdentifier("1.2.643.2.2.9"), digest), BigInteger.ONE, time);
    }

    /** A root CA, an intermediate CA and a user, each with its key: index 0 is the user. */
    public static final class Chain {
        /**
         * For keys and certificates alike, index 2 is the root, 1 the intermediate and 0 the user.
         */
        public final KeyPair[] keys = new KeyPair[3];
        public final X509Certificate[] certificates = new X509Certificate[3];

        public Chain(String algorithm, String ocspUrl) throws Exception {
            // All three keys use the same algorithm.
            for (int i = 0; i < 3; i++) {
                keys[i] = keyPair(algorithm);
            }
            // Built from the top down, since each certificate needs its issuer's certificate. The
            // root signs itself, the root key signs the CA, then the CA key signs the user.
            certificates[2] = certificate("CN=Test Root,O=Test", keys[2].getPublic(), null, keys[2].getPrivate(), true, null);
            certificates[1] = certificate("CN=Test CA,O=Test", keys[1].getPublic(), certificates[2], keys[2].getPrivate(), true, null);
            // Only the user's name is numbered and only it gets the OCSP address, so the root and
            // CA names repeat between chains.
            certificates[0] = certificate("CN=Test User " + SERIAL.incrementAndGet() + ",O=Test", keys[0].getPublic(),
                    certificates[1], keys[1].getPrivate(), false, ocspUrl);
        }
    }
}
