/*
 * Stand-in for the maker's crypto provider (uz.yt.pkix), which is not served: the O'zDSt 1092
 * signature algorithms are served by no package, so a key gets a BouncyCastle signature algorithm.
 * One rule signs everywhere: this algorithm over the 32-byte OZDST-1106-2009-2-A digest of the data.
 */
package uz.yt.pkix;

public class DefaultAlgParams {

    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        if (keyAlgorithm.equals("EC") || keyAlgorithm.equals("ECDSA")) {
            return "SHA256withECDSA";
        }
        return "SHA256with" + keyAlgorithm;
    }
}
