/*
 * Successful response carrying the key of a newly registered session and its type name, as built
 * by open_truststore.
 */
package uz.yt.capi.plugin.truststore.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    /**
     * Holds the key returned by SessionManager.setSessionData for the new session.
     */
    private String tsId;

    private String type;

    public JsonIdTypeResponse(String tsId, String type) {
        this.tsId = tsId;
        this.type = type;
    }

    public String getTsId() {
        return tsId;
    }

    public void setTsId(String tsId) {
        this.tsId = tsId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
