/*
 * Reports the outcome of a signature check in the valid field, while the response itself is marked
 * successful.
 */
package uz.yt.capi.plugin.cryptoauth.json;

import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonVerifySignatureResponse extends JsonResponse {
    private boolean valid;

    public JsonVerifySignatureResponse(boolean valid) {
        this.valid = valid;
        // Even when valid is false, the response still counts as successful.
        this.success = true;
    }
}
