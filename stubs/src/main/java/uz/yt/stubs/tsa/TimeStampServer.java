/*
 * Stand-in for a time-stamp authority's server, which cannot be had here: a small RFC 3161 server on
 * BouncyCastle. HTTP POST of a time-stamp query (application/timestamp-query) on 127.0.0.1 is answered
 * with a signed token (application/timestamp-reply). It signs with the TSA certificate of a given PKCS#12
 * file, or with a self-signed EC one made at start (critical extended key usage id-kp-timeStamping).
 * It accepts the GOST3411 digest (1.2.643.2.2.9, the stand-in for OZDST-1106-2009-2-A) and SHA-256.
 * Start: java -cp stubs.jar:bcprov.jar:bcpkix.jar:bcutil.jar uz.yt.stubs.tsa.TimeStampServer port [p12-path password]
 */
package uz.yt.stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import uz.yt.pkix.DefaultAlgParams;

public class TimeStampServer {

    private static final Logger LOG = Logger.getLogger(TimeStampServer.class.getName());
    /** Policy of every token (an OID of the ITU-T/ISO "example" arc). */
    public static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.999.3161.1");
    private static final Provider BC = Security.getProvider("BC") != null ? Security.getProvider("BC") : new BouncyCastleProvider();

    private final int port;
    private final X509Certificate certificate;
    private final TimeStampResponseGenerator responseGenerator;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private HttpServer server;

    /** Signs with a self-signed TSA certificate made now. */
    public TimeStampServer(int port) throws Exception {
        this(port, selfSigned());
    }

    /** Signs with the first key entry of the PKCS#12 file. */
    public TimeStampServer(int port, String p12Path, char[] password) throws Exception {
        this(port, load(p12Path, password));
    }

    private TimeStampServer(int port, KeyStore.PrivateKeyEntry entry) throws Exception {
        this.port = port;
        this.certificate = (X509Certificate) entry.getCertificate();
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(
                        DefaultAlgParams.getDefaultSignatureAlg(entry.getPrivateKey().getAlgorithm()), entry.getPrivateKey(), certificate),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                POLICY);
        tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(entry.getCertificateChain())));
        tokenGenerator.setTSA(new GeneralName(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded())));
        this.responseGenerator = new TimeStampResponseGenerator(tokenGenerator,
                new HashSet<>(Arrays.asList(TSPAlgorithms.GOST3411, TSPAlgorithms.SHA256)));
    }

    private static KeyStore.PrivateKeyEntry selfSigned() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Time-Stamp Stand-in,O=stubs");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 24L * 3600 * 1000), new Date(now + 10L * 365 * 24 * 3600 * 1000), name, kp.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg("EC")).setProvider(BC).build(kp.getPrivate())));
        return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[]{cert});
    }

    private static KeyStore.PrivateKeyEntry load(String p12Path, char[] password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12Path)) {
            ks.load(in, password);
        }
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
            }
        }
        throw new GeneralSecurityException("No key in " + p12Path);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The port listened on (the one given, or the one chosen when 0 was given). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOG.log(Level.INFO, "TSA {0} listening on http://127.0.0.1:{1,number,#}/", new Object[]{certificate.getSubjectX500Principal(), getPort()});
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] reply;
        try {
            TimeStampResponse response;
            try {
                response = responseGenerator.generate(new TimeStampRequest(body), BigInteger.valueOf(serial.incrementAndGet()), new Date());
            } catch (IOException | IllegalArgumentException e) {
                response = responseGenerator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "bad request");
            }
            reply = response.getEncoded();
        } catch (TSPException e) {
            LOG.log(Level.SEVERE, "time-stamp", e);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        TimeStampServer tsa = args.length > 2 ? new TimeStampServer(port, args[1], args[2].toCharArray()) : new TimeStampServer(port);
        tsa.start();
    }
}
