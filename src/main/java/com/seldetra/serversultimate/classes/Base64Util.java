/*
 * Base64 of byte arrays (HTTP Basic credentials, the encrypted settings), on android.util.Base64.
 */
package com.seldetra.serversultimate.classes;

import android.util.Base64;

public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
