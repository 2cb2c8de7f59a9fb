package uz.yt.capi.spi.plugin.json;

/**
 * Ответ функции плагина: {"success":true|false, ...}
 */
public abstract class JsonResponse {

    /**
     * Subclasses set this in their constructors; left unset it stays false.
     */
    protected boolean success;
}
