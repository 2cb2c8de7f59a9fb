/*
 * Carries a hex signature in a JSON response that sets the inherited success flag to true itself.
 */
package uz.yt.capi.plugin.cryptoauth.json;

import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonGetSignatureResponse extends JsonResponse {
    private String signature_hex;

    public JsonGetSignatureResponse(String signature_hex) {
        this.signature_hex = signature_hex;
        this.success = true;
    }
}
