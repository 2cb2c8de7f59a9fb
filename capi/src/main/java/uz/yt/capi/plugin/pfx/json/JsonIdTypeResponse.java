/*
 * Successful response carrying a PFX id and its type, written field by field with the inherited
 * success flag when it is serialized to JSON.
 */
package uz.yt.capi.plugin.pfx.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String pfxId;
    private String type;

    public JsonIdTypeResponse(String pfxId, String type) {
        this.pfxId = pfxId;
        this.type = type;
    }
}
