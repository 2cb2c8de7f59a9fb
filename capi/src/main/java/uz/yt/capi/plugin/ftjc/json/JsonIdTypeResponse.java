/*
 * Successful response carrying a token id and its type, written field by field with the inherited
 * success flag when it is serialized to JSON.
 */
package uz.yt.capi.plugin.ftjc.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String tokenId;
    private String type;

    public JsonIdTypeResponse(String tokenId, String type) {
        this.tokenId = tokenId;
        this.type = type;
    }
}
