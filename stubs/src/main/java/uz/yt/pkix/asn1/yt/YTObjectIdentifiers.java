/*
 * Stand-in for the maker's crypto provider (uz.yt.pkix), which is not served: the object identifiers
 * of the O'zDSt 1092 key algorithm the code names (under 1.2.860.3.15.1.1).
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface YTObjectIdentifiers {

    /** O'zDSt 1092:2009, algorithm 2: key. */
    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_2 = new ASN1ObjectIdentifier("1.2.860.3.15.1.1.2.1");

    /** O'zDSt 1092:2009, algorithm 2: parameter set A. */
    ASN1ObjectIdentifier uzdst_key_1092_2009_alg_2_param_A = uzdst_key_1092_2009_alg_2.branch("1");
}
