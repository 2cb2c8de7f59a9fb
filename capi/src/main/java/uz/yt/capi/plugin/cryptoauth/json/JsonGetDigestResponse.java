/*
 * Successful JSON response that carries a digest as a hex string in the field digest_hex.
 */
package uz.yt.capi.plugin.cryptoauth.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetDigestResponse extends JsonSuccessfulResponse {
    private String digest_hex;

    public JsonGetDigestResponse(String digest_hex) {
        this.digest_hex = digest_hex;
    }
}
