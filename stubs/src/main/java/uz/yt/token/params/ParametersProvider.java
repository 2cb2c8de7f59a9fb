/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: gives the
 * secure-channel parameters for a connected card.
 */
package uz.yt.token.params;

import net.sf.scuba.smartcards.CardService;

import uz.yt.token.dto.TokenConnectionParams;

public interface ParametersProvider {

    TokenConnectionParams provide(CardService cs, TokenConnectionParams defaultParams);
}
