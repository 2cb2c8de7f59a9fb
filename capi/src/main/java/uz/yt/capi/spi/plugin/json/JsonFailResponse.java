package uz.yt.capi.spi.plugin.json;

/**
 * Ответ при ошибке: {"success":false,"message":"уточняющий текст ошибки"}
 */
public class JsonFailResponse extends JsonResponse {

    private final String message;

    /**
     * success is forced to false; message is stored as given, even null.
     */
    public JsonFailResponse(String message) {
        this.success = false;
        this.message = message;
    }
}
