/*
 * Successful JSON response that lists token descriptions; the list is stored as passed and stays
 * null after the empty constructor.
 */
package uz.yt.capi.plugin.ftjc.json;

import java.util.List;

import uz.yt.capi.plugin.ftjc.dto.TokenInfo;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListTokensResponse extends JsonSuccessfulResponse {
    private List<TokenInfo> tokens;

    public JsonListTokensResponse() {
    }

    public JsonListTokensResponse(List<TokenInfo> tokens) {
        this.tokens = tokens;
    }
}
