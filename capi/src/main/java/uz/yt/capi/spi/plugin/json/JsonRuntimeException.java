/*
 * Failure response for an exception. It is a response object, not a Throwable, and its constructor
 * sets success to false.
 */
package uz.yt.capi.spi.plugin.json;

/**
 * Ответ при исключении: {"success":false,"exception":"имя исключения","message":"текст исключения"}
 */
public class JsonRuntimeException extends JsonResponse {

    private final String exception;
    private final String message;

    public JsonRuntimeException(String exception, String message) {
        this.success = false;
        this.exception = exception;
        this.message = message;
    }
}
