/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices), which is not served: the card refused
 * INSTALL [for load] of a package (here: the package is already on the card).
 */
package net.sourceforge.gpj.cardservices.exceptions;

public class GPInstallForLoadException extends Exception {

    public GPInstallForLoadException(String message) {
        super(message);
    }
}
