/*
 * Reports a selected index to the listener.
 */
package com.seldetra.serversultimate.classes;

public interface IntCallback {
    void onIndexSelected(int index);
}
