/*
 * Subclass constructors run this one first, so success is true.
 */
package uz.yt.capi.spi.plugin.json;

public class JsonSuccessfulResponse extends JsonResponse {

    public JsonSuccessfulResponse() {
        this.success = true;
    }
}
