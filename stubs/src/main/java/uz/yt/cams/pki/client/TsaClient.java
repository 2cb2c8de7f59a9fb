/*
 * Stand-in for the maker's PKI library (uz.yt.cams), which is not served: an RFC 3161 time-stamp
 * client. Requests carry the OZDST-1106-2009-2-A digest of the data (here GOST R 34.11-94, OID
 * 1.2.643.2.2.9) and a nonce; tokens are fetched by HTTP POST (application/timestamp-query).
 */
package uz.yt.cams.pki.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.pkix.jcajce.provider.YTProvider;

public class TsaClient {

    private static final int TIMEOUT_MILLIS = 30000;

    private final URL url;

    // the provider is only needed to make requests (generateTimeStampRequestWithOzDST1106)
    public TsaClient(Provider provider, URL url) {
        this.url = url;
    }

    /**
     * A request for a token on the data (a document, or a signature to be time-stamped).
     */
    public static TimeStampRequest generateTimeStampRequestWithOzDST1106(Provider provider, byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(YTProvider.DIGEST_ALG, provider).digest(data);
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        return generator.generate(CryptoProObjectIdentifiers.gostR3411, digest, new BigInteger(64, new SecureRandom()));
    }

    /**
     * Sends the request to the time-stamp service and returns the token it grants.
     */
    public TimeStampToken getTimeStampToken(TimeStampRequest request) throws IOException, TSPException {
        TimeStampResponse response = new TimeStampResponse(post(url, "application/timestamp-query", "application/timestamp-reply", request.getEncoded()));
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        if (token == null) {
            throw new TSPException("Служба штампов времени не выдала токен: статус " + response.getStatus()
                    + (response.getStatusString() != null ? ", " + response.getStatusString() : ""));
        }
        return token;
    }

    /** Posts a request to a service over HTTP and gives back the body of its answer. */
    public static byte[] post(URL url, String contentType, String accept, byte[] request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", accept);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Служба " + url + " ответила HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in.transferTo(buffer);
                return buffer.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
