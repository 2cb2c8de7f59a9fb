/*
 * Checks the tsaclient plugin against a local TimeStampServer: the requests it builds, the tokens
 * it fetches and the info it reports. It also covers a token with no TSA name, a token whose
 * signer certificate was swapped, and server URLs that are unreachable or malformed. setUp starts
 * the server on a free port before any test. The helpers wrap TestSupport.call, assert success and
 * then read one field.
 */
package uz.yt.capi.plugin.tsaclient;

import static org.junit.Assert.*;
import static uz.yt.capi.TestSupport.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.security.*;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.*;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.*;

import uz.yt.stubs.tsa.TimeStampServer;

public class TimeStampTest {

    private static final byte[] DATA = "time-stamped data".getBytes();
    private static final String DATA_64 = Base64.toBase64String(DATA);
    private static TimeStampServer tsa;
    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        PROVIDER.getName(); // registers the plugins' provider first
        // Port 0 lets the server pick a free port; url is built from getPort.
        tsa = new TimeStampServer(0);
        tsa.start();
        url = "http://127.0.0.1:" + tsa.getPort() + "/";
    }

    @AfterClass
    public static void tearDown() {
        tsa.stop();
    }

    private static byte[] digest(byte[] data) throws Exception {
        // The plugin's requests are expected to carry this GOST3411 digest as their message
        // imprint.
        return MessageDigest.getInstance("GOST3411", PROVIDER).digest(data);
    }

    /**
     * Asserts success, with the full answer as the failure message, then returns the named field,
     * which is null if the field is absent.
     */
    private static JsonElement answer(String name, String field, String... arguments) throws Exception {
        JsonObject answer = call("tsaclient", name, arguments);
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        return answer.get(field);
    }

    private static TimeStampRequest request(String name, String argument) throws Exception {
        return new TimeStampRequest(Base64.decode(answer(name, "timestamp_request_64", argument).getAsString()));
    }

    private static String token(String name, String argument) throws Exception {
        // The server URL is always appended as the last argument.
        return answer(name, "timestamp_token_64", argument, url).getAsString();
    }

    private static JsonObject info(String token) throws Exception {
        return answer("get_timestamp_token_info", "timestamp_info", token).getAsJsonObject();
    }

    @Test
    public void makesRequestsOnDigestOfDataAndOfSignature() throws Exception {
        TimeStampRequest forData = request("get_timestamp_token_request_for_data", DATA_64);
        assertEquals("1.2.643.2.2.9", forData.getMessageImprintAlgOID().getId());
        assertArrayEquals(digest(DATA), forData.getMessageImprintDigest());
        assertTrue(forData.getCertReq());

        // The signature variant takes hex and digests the decoded bytes, so the hex of DATA yields
        // the same imprint as DATA itself; "xyz" is not hex and fails.
        TimeStampRequest forSignature = request("get_timestamp_token_request_for_signature", Hex.toHexString(DATA));
        assertArrayEquals(digest(DATA), forSignature.getMessageImprintDigest());
        assertFalse(call("tsaclient", "get_timestamp_token_request_for_signature", "xyz").get("success").getAsBoolean());
    }

    @Test
    public void getsTokensFromServerAndShowsTheirInfo() throws Exception {
        // Cut to whole seconds because the shown time has no milliseconds; a start at 10:00:00.700
        // becomes 10:00:00.000, so a token at 10:00:00.900 still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String token = token("get_timestamp_token_for_data", DATA_64);
        JsonObject info = info(token);
        assertTrue(info.get("verified").getAsBoolean());
        TimeStampToken parsed = new TimeStampToken(new CMSSignedData(Base64.decode(token)));
        // Serial numbers are compared as lowercase hex, as BigInteger.toString(16) gives them.
        assertEquals(parsed.getTimeStampInfo().getSerialNumber().toString(16), info.get("serialNumber").getAsString());
        assertEquals(TimeStampServer.POLICY.getId(), info.get("tsaPolicy").getAsString());
        assertEquals("1.2.643.2.2.9", info.get("messageImprintAlgOID").getAsString());
        assertEquals(Hex.toHexString(digest(DATA)), info.get("messageImprintDigest").getAsString());
        assertEquals(tsa.getCertificate().getSerialNumber().toString(16), info.get("signerSerialNumber").getAsString());
        long time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(info.get("time").getAsString()).getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());

        JsonObject onSignature = info(token("get_timestamp_token_for_signature", Hex.toHexString(DATA)));
        assertEquals(Hex.toHexString(digest(DATA)), onSignature.get("messageImprintDigest").getAsString());
    }

    @Test
    public void showsTokenWithoutTsaName() throws Exception {
        // TestSupport builds this token without a TSA name, so the info has no "tsa" field, yet it
        // still verifies.
        JsonObject info = info(Base64.toBase64String(timeStampToken(DATA, new Date()).getEncoded()));
        assertTrue(info.get("verified").getAsBoolean());
        assertNull(info.get("tsa"));
    }

    @Test
    public void tokenSignedByAnotherKeyIsNotVerified() throws Exception {
        // the token's signer certificate replaced by one with the same issuer and serial but another key
        X509Certificate real = tsa.getCertificate();
        KeyPair other = keyPair("EC");
        CMSSignedData token = new CMSSignedData(Base64.decode(token("get_timestamp_token_for_data", DATA_64)));
        // The forged certificate keeps the issuer and serial, so the signer id still selects it,
        // but its key cannot verify the signature; the null arguments leave no attribute
        // certificates or CRLs.
        CMSSignedData forged = CMSSignedData.replaceCertificatesAndCRLs(token, new CollectionStore<>(Collections.singletonList(
                new JcaX509v3CertificateBuilder(real.getIssuerX500Principal(), real.getSerialNumber(), real.getNotBefore(),
                        real.getNotAfter(), real.getSubjectX500Principal(), other.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER).build(other.getPrivate())))),
                null, null);
        assertFalse(info(Base64.toBase64String(forged.getEncoded())).get("verified").getAsBoolean());
    }

    @Test
    public void failsWhenServerCannotBeReached() throws Exception {
        int port;
        // The port is closed again before the call, so no server listens there and the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JsonObject answer = call("tsaclient", "get_timestamp_token_for_data", DATA_64, "http://127.0.0.1:" + port + "/");
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("ConnectException", answer.get("exception").getAsString());
        answer = call("tsaclient", "get_timestamp_token_for_signature", Hex.toHexString(DATA), "no url");
        assertEquals("MalformedURLException", answer.get("exception").getAsString());
    }
}
