/*
 * Response with success set to true in its constructor, carrying a set of disk names.
 */
package uz.yt.capi.plugin.ytks.json;

import java.util.Set;

import uz.yt.capi.spi.plugin.json.JsonResponse;

public class JsonListDisksResponse extends JsonResponse {

    private Set<String> disks;

    public JsonListDisksResponse(Set<String> disks) {
        this.success = true;
        this.disks = disks;
    }
}
