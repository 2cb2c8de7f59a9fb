/*
 * Successful JSON response carrying a user data string, stored unchanged and readable or
 * replaceable through its accessors; it is null after the empty constructor.
 */
package uz.yt.capi.plugin.ftjc.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonUserDataResponse extends JsonSuccessfulResponse {
    private String userData64;

    public JsonUserDataResponse() {
    }

    public JsonUserDataResponse(String userData64) {
        this.userData64 = userData64;
    }

    public String getUserData64() {
        return userData64;
    }

    public void setUserData64(String userData64) {
        this.userData64 = userData64;
    }
}
