/*
 * Reports a piece of text together with an int value.
 */
package com.seldetra.serversultimate.classes;

public interface StringIntCallback {
    public void onStringIntEvent(String originalText, int value);
}
