/*
 * Wraps the string timestamp_token_64 in a JsonSuccessfulResponse subtype; the constructor stores
 * it as given, and nothing here reads it.
 */
package uz.yt.capi.plugin.tsaclient.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenResponse extends JsonSuccessfulResponse {

    private String timestamp_token_64;

    public JsonTimeStampTokenResponse(String timestamp_token_64) {
        this.timestamp_token_64 = timestamp_token_64;
    }
}
