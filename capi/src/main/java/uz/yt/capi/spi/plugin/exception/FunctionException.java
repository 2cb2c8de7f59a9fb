package uz.yt.capi.spi.plugin.exception;

/**
 * Ошибка при выполнении функции плагина.
 */
public class FunctionException extends Exception {

    /**
     * Checked, so callers of a plugin function must handle or declare it.
     */
    public FunctionException(String message) {
        super(message);
    }
}
