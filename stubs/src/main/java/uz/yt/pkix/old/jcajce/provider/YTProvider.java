/*
 * Stand-in for the older registrations of the maker's crypto provider (uz.yt.pkix), which is not served:
 * the old algorithm names are those of the new provider's stand-in.
 */
package uz.yt.pkix.old.jcajce.provider;

import java.security.Provider;

public class YTProvider {

    public static void configure(Provider provider) {
        uz.yt.pkix.jcajce.provider.YTProvider.configure(provider);
    }
}
