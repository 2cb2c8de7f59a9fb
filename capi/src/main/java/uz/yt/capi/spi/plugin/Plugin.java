package uz.yt.capi.spi.plugin;

import java.security.Provider;

import uz.yt.capi.gui.controller.Notifier;
import uz.yt.capi.spi.plugin.exception.FunctionException;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.manager.SessionManager;

/**
 * Плагин, обрабатывающий запросы к своим функциям в json виде.
 * Метод {@link #getDescription()} возвращает строковое описание плагина.<br><br>
 * @see #process(String)
 */
public interface Plugin {

    /**
     * Имя плагина
     */
    String getName();

    /**
     * Описание плагина
     */
    String getDescription();

    /**
     * Установка провайдера
     */
    void setProvider(Provider provider);

    /**
     * Установка нотифаера, пользоваться через notifier.send(заголовок, сообщение, тип);
     */
    void setNotifier(Notifier notifier);

    /**
     * Установка менеджера сессий
     */
    void setSessionManager(SessionManager sessionManager);

    /**
     * Возвращает ответ от плагина по запросу к нему.<Br/>
     * Запрос на плагин в json вида:
     * <pre>
     * <b>{</b>"name":"function name", plugin:"plugin name", version:"1.0.0", "arguments":["arg1", "arg2"] <b>}</b>
     * </pre>
     *
     * метод может выбрасывать исключения <br>
     * при нормальном ответе<br>
     * {
     *      "success":true,
     *      ответные тип данных
     * }
     *
     * при ошибке<Br>
     *
     * {
     *      "success":false,
     *      "message": уточняющий текст ошибки
     * }
     *
     * @param jsonString строка с запросом на плагин в json виде
     * @throws FunctionException
     */
    JsonResponse process(String jsonString) throws FunctionException;

    /**
     * Возвращает строку в виде json с описанием плагина и доступными функциями
     * {
     *      "name":"плагин",
     *      "description":"описание",
     *      "functions": [
     *          {
     *           "name":"имя функции",
     *           "version":"1.0.0",
     *            "description":"описание",
     *            "arguments":[
     *                  {
     *                    "name":"param name",
     *                    "optional":"false|true",
     *                    "description": "описание"
     *                  }
     *            ],
     *            "plugin":"плагин"
     *          }
     *       ]
     * }
     */
    String getApiDoc();
}
