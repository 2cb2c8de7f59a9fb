/*
 * Successful response carrying a ytksId and a type string; unlike the other responses it has
 * setters, so both values can be replaced after construction.
 */
package uz.yt.capi.plugin.ytks.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String ytksId;
    private String type;

    public JsonIdTypeResponse(String ytksId, String type) {
        this.ytksId = ytksId;
        this.type = type;
    }


    public String getYtksId() {
        return ytksId;
    }

    public void setYtksId(String ytksId) {
        this.ytksId = ytksId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
