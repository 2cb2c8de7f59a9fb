/*
 * Wraps the string timestamp_request_64 in a JsonSuccessfulResponse subtype; the constructor
 * stores it as given, and nothing here reads it.
 */
package uz.yt.capi.plugin.tsaclient.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampRequestResponse extends JsonSuccessfulResponse {

    private String timestamp_request_64;

    public JsonTimeStampRequestResponse(String timestamp_request_64) {
        this.timestamp_request_64 = timestamp_request_64;
    }
}
