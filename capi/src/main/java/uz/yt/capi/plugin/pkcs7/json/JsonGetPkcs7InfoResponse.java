/*
 * Successful response wrapping a single Pkcs7InfoView, which is set in the constructor and has no
 * setter.
 */
package uz.yt.capi.plugin.pkcs7.json;

import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {

    private Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
