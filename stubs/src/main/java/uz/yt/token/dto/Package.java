/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served: a package
 * loaded on the token, iterable over its applets.
 */
package uz.yt.token.dto;

import java.util.Iterator;
import java.util.List;

public class Package implements Iterable<Applet> {

    private final List<Applet> applets;

    public Package(List<Applet> applets) {
        this.applets = applets;
    }

    @Override
    public Iterator<Applet> iterator() {
        return applets.iterator();
    }
}
