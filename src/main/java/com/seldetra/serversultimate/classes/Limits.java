/*
 * The limits of the unpaid edition.
 */
package com.seldetra.serversultimate.classes;

public class Limits {

    /** How many rows a list of a server (other rows, notifications...) may hold in the unpaid edition. */
    public static int getFreeItemLimit() {
        return TrialManager.getDataVersion();
    }
}
