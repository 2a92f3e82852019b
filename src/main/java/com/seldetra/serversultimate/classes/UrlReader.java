/*
 * Fetches the content behind a URL through java.net.URL and returns it as a String. On any failure
 * it returns "err_connection:" followed by the exception message.
 */
package com.seldetra.serversultimate.classes;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlReader {

    public static Object fetchContent(String url) throws MalformedURLException, IOException {
        return new URL(url).getContent();
    }

    public static String readUrlText(String url) {

        try {
            // The cast assumes getContent returns a stream. Any other type throws
            // ClassCastException, which the catch turns into the error string.
            InputStream content = (InputStream) fetchContent(url);
            try {
                int read;
                StringBuffer str = new StringBuffer();
                // Bytes are read one at a time and each is cast directly to a char; for example, byte
                // 0x41 becomes 'A'. Nothing decodes multi-byte characters.
                while ((read = content.read()) != -1) {
                    str.append((char) read);
                }
                return str.toString();
            } finally {
                content.close();
            }
        } catch (Exception e) {
            return "err_connection:" + e.getMessage();
        }
    }

}
