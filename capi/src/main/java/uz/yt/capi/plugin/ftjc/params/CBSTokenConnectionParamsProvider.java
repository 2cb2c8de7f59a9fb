/*
 * Builds the connection parameters for a token card from three 16-byte key arrays held by this
 * class, plus the diversification, APDU mode and load size taken from the defaults passed in.
 */
package uz.yt.capi.plugin.ftjc.params;

import net.sf.scuba.smartcards.CardService;

import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.params.ParametersProvider;

public class CBSTokenConnectionParamsProvider implements ParametersProvider {

    // Secure channel keys (ENC, MAC, DEK); real values must be supplied
    public final byte[] ENC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final byte[] MAC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final byte[] DEK = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    @Override
    public TokenConnectionParams provide(CardService cs, TokenConnectionParams defaultParams) {
        return new TokenConnectionParams(
                ENC,
                MAC,
                DEK,
                defaultParams.getDiversification(),
                defaultParams.getApduMode(),
                defaultParams.getLoadSize());
    }
}
