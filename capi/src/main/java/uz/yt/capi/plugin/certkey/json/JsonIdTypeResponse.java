/*
 * Successful response carrying a key id and its type, written field by field with the inherited
 * success flag when it is serialized to JSON.
 */
package uz.yt.capi.plugin.certkey.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String keyId;
    private String type;

    public JsonIdTypeResponse(String keyId, String type) {
        this.keyId = keyId;
        this.type = type;
    }
}
