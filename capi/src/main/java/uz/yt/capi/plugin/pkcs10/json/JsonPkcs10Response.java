/*
 * Successful response holding one string, pkcs10_64, set only through the constructor.
 */
package uz.yt.capi.plugin.pkcs10.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10Response extends JsonSuccessfulResponse {
    private String pkcs10_64;

    public JsonPkcs10Response(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }
}
