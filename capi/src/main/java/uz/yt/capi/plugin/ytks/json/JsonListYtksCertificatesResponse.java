/*
 * Response marked successful in its constructor, carrying a list of KeyInfo records; the list
 * reference is stored as given.
 */
package uz.yt.capi.plugin.ytks.json;

import java.util.List;

import uz.yt.capi.plugin.ytks.dto.KeyInfo;
import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonListYtksCertificatesResponse extends JsonResponse {

    private final List<KeyInfo> certificates;

    public JsonListYtksCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }
}
