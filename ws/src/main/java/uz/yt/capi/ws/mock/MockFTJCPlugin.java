/*
 * Registers a plugin under the name "ftjc" whose two functions, list_tokens and list_all_keys,
 * both reply with a JsonListTokensResponse around a new empty list, so a caller sees no tokens and
 * no keys whatever it passes.
 */
package uz.yt.capi.ws.mock;

import java.util.LinkedList;

import uz.yt.capi.plugin.ftjc.json.JsonListTokensResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.json.JsonResponse;

/**
 * Плагин ftjc для Windows (вместо FTJCPlugin): токены не перечисляются.
 */
public class MockFTJCPlugin extends AbstractPlugin {

    public MockFTJCPlugin() {
        super("ftjc", "Плагин для работы с USB-токеном FT Javacard");
    }

    @Func(name = "list_tokens", desc = "Получить список токенов")
    public JsonResponse listTokens() {
        // A fresh empty list is built on each call, so no two replies share one list.
        return new JsonListTokensResponse(new LinkedList<>());
    }

    @Func(name = "list_all_keys", desc = "Получить список всех ключей из подключенных токенов")
    public JsonResponse listAllKeys(@Arg(name = "except_cards", desc = "Исключить токены с идентификатором (разделенных запятой)", optional = true) String exceptCardUIDs) {
        return new JsonListTokensResponse(new LinkedList<>());
    }
}
