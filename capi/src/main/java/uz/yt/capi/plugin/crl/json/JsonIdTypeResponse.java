/*
 * Successful JSON response that pairs a CRL identifier with a type string, both of which can be
 * read and replaced through getters and setters.
 */
package uz.yt.capi.plugin.crl.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private String crlId;
    private String type;

    public JsonIdTypeResponse() {
    }

    /**
     * Stores both values as given, with no checks, so either one may be null.
     */
    public JsonIdTypeResponse(String crlId,String type) {
        this.crlId = crlId;
        this.type = type;
    }

    public String getCrlId() {
        return crlId;
    }

    public void setCrlId(String crlId) {
        this.crlId = crlId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
