/*
 * Successful JSON response that returns a session key as fileId together with its type string, as
 * built by the file loading function.
 */
package uz.yt.capi.plugin.fileio.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private String fileId;
    private String type;

    public JsonIdTypeResponse() {
    }

    public JsonIdTypeResponse(String fileId,String type) {
        this.fileId = fileId;
        this.type = type;
    }
}
