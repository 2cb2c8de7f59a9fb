/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: an applet
 * installed on the token.
 */
package uz.yt.token.dto;

import net.sourceforge.gpj.cardservices.AID;

public class Applet {

    private final AID aid;

    public Applet(AID aid) {
        this.aid = aid;
    }

    public AID getAid() {
        return aid;
    }
}
