/*
 * Reads a DNS name from a stream as length-prefixed labels joined by dots, ending at a zero length
 * byte.
 */
package com.seldetra.serversultimate.dns;

import java.io.DataInputStream;

public class DnsNameReader {

	public static int TYPE_A=1;
	  
	  /**
	   * A nonzero len means the caller already read the first label's length; with 0 it is read
	   * from the stream. Each byte becomes one character.
	   */
	  public static String readName(DataInputStream dis, byte len) throws Exception {
        StringBuffer strbuf = new StringBuffer();

        while (true) {
            byte nextlen = 0;
            if (len == 0) {
                len = dis.readByte();
            }

            if (len == 0)
                break;

            if (strbuf.length() > 0)
                strbuf.append('.');
            
            while ( len-- > 0 ) {
                int c = dis.readByte();
                strbuf.append((char)(c));
            }
            
            // nextlen is always 0, so every later label length is read from the stream.
            len = nextlen;
        }

        return strbuf.toString();
    }

}
