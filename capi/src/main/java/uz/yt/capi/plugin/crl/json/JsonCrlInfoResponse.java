/*
 * Wraps CRL details in a successful JSON response under the field name crl_info; the empty
 * constructor leaves that field null.
 */
package uz.yt.capi.plugin.crl.json;

import uz.yt.capi.plugin.crl.view.CrlView;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCrlInfoResponse extends JsonSuccessfulResponse {
    private CrlView crl_info;

    public JsonCrlInfoResponse() {
    }


    public JsonCrlInfoResponse(CrlView crl_info) {
        this.crl_info = crl_info;
    }
}
