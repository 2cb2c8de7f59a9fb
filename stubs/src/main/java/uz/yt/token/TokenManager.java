/*
 * Stand-in for the maker's token library (uz.yt.token), which drives FT Javacard USB tokens
 * and is not served: one virtual token (TokenStore) is connected while the program runs.
 * A card removed by force is connected again on the next listing.
 */
package uz.yt.token;

import java.util.Collections;
import java.util.List;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import uz.yt.token.params.ParametersProvider;
import uz.yt.token.store.TokenStore;

public class TokenManager {

    private static TokenManager instance;

    private final TokenStore store;

    private TokenManager(ParametersProvider parametersProvider) {
        store = new TokenStore(parametersProvider);
    }

    public static synchronized TokenManager getInstance(ParametersProvider parametersProvider) {
        if (instance == null) {
            instance = new TokenManager(parametersProvider);
        }
        return instance;
    }

    public synchronized List<TokenStore> listTokenStores() throws CardServiceException {
        if (!store.getCardService().isOpen()) {
            store.getCardService().open();
        }
        return Collections.singletonList(store);
    }

    public synchronized void forceRemoveCard(CardService cardService) {
        cardService.close();
    }
}
