/*
 * Successful response holding two strings, kpId and type. Both are set only in the constructor.
 */
package uz.yt.capi.plugin.pkcs10.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String kpId;
    private String type;

    public JsonIdTypeResponse(String kpId, String type) {
        this.kpId = kpId;
        this.type = type;
    }
}
