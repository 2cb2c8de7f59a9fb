/*
 * Successful JSON response holding a list of KeyInfo entries. The constructor sets success, and
 * the list is stored as it was passed in.
 */
package uz.yt.capi.plugin.pfx.json;

import java.util.List;

import uz.yt.capi.plugin.pfx.dto.KeyInfo;
import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonListPfxCertificatesResponse extends JsonResponse {

    private final List<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }
}
