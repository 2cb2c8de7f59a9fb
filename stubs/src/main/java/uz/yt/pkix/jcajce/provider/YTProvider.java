/*
 * Stand-in for the maker's crypto provider (uz.yt.pkix), which is not served. The O'zDSt 1106 digest
 * is served by no package: its name is registered on the BouncyCastle provider for GOST R 34.11-94
 * (BouncyCastle's GOST3411, 32 bytes, OID 1.2.643.2.2.9).
 */
package uz.yt.pkix.jcajce.provider;

import java.security.Provider;

public class YTProvider {

    public static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    public static void configure(Provider provider) {
        provider.put("MessageDigest." + DIGEST_ALG, "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
    }
}
