/*
 * Turns IPv4 and IPv6 address text into 4- or 16-byte arrays, returning null for anything it
 * cannot parse instead of throwing. parseIpAddress first screens the characters and picks the
 * format. Dotted text goes to parseIpv4 and colon text to parseIpv6; colon text with a dotted tail
 * is first rewritten by convertMappedIpv4 into two hex groups. The small helpers throw
 * NumberFormatException internally, and both parse routines turn that into null.
 */
package com.seldetra.serversultimate.classes;

import java.nio.ByteBuffer;

public class IpAddressParser {
    
    private static String convertMappedIpv4(String address) {
        int lastColon = address.lastIndexOf(':');
        // The prefix keeps its last colon so the two new hextets can be appended directly.
        String addressPrefix = address.substring(0, lastColon + 1);
        String ipv4Address = address.substring(lastColon + 1);
        byte[] ipv4Bytes = parseIpv4(ipv4Address);
        if (ipv4Bytes == null) {
            return null;
        }
        
        int front = ipv4Bytes[0] & 0xff;
        front <<= 8;
        front |= (ipv4Bytes[1] & 0xff);
        
        int back = ipv4Bytes[2] & 0xff;
        back <<= 8;
        back |= (ipv4Bytes[3] & 0xff);

        return addressPrefix + Integer.toHexString(front) + ":" + Integer.toHexString(back);
    }

    /**
     * Converts an IP address String into a byte array or returns null if the
     * address does not represent a valid IPv4 or IPv6 address. An address
     * with colons, including an IPv4-mapped IPv6 address, is returned as an
     * IPv6 address (16 bytes).
     * 
     * @param address The address to be parsed.
     * @return The byte[4] or byte[16] with the bytes from the address.
     */
    public static byte[] parseIpAddress(String address) {
        boolean containsColon = false;
        boolean containsPeriod = false;
        // Only hex digits, dots and colons pass; any other character, whitespace included, rejects
        // the string at once.
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c == '.') {
                containsPeriod = true;
            } else if (c == ':') {
                // In a mapped address the dotted part comes last, so a colon after a dot cannot be
                // valid.
                if (containsPeriod) {
                    // A colon may not follow a period
                    return null;
                }
                containsColon = true;
            } else if (Character.digit(c, 16) == -1) {
                // Not a valid IPv4 or IPv6 address
                return null;
            }
        }
        
        if (containsColon) {
            if (containsPeriod) {
                // It might be a mapped address
                address = convertMappedIpv4(address);
                if (address == null) {
                    return null;
                }
            }
            
            return parseIpv6(address);
        } else if (containsPeriod) {
            return parseIpv4(address);
        }
        
        // Text with neither a dot nor a colon, including the empty string, is not an address.
        return null;
    }
    
    /**
     * Returns whether or not the given IP address is a valid IPv4-mapped IPv6
     * address.
     * 
     * @param address The ip address.
     * @return true if specified IP is an IPv4-mapped IPv6 address.
     */
    public static boolean isIpv4Mapped(String address) {
        byte[] b = parseIpAddress(address);
        if (b == null || b.length != 16) {
            return false;
        }

        for (int i = 0; i < 10; i++) {
            if (b[i] != 0) {
                return false;
            }
        }
        for (int i = 10; i < 12; i++) {
            if (b[i] != ((byte) 0xff)) {
                return false;
            }
        }
        
        return true;
    }

    private static short parseHextet(String s) {
        // Values above 0xffff throw. The cast keeps all 16 bits, so "ffff" becomes a negative
        // short that still writes as bytes ff ff.
        int i = Integer.parseInt(s, 16);
        if (i > 0xffff) {
            throw new NumberFormatException();
        }
        return (short) i;
    }
    
    private static byte parseOctet(String s) {
        // Note: we already verified that this string contains only hex digits.
        int i = Integer.parseInt(s);
        // Disallow leading zeroes.
        if (i > 255 || (s.startsWith("0") && s.length() > 1)) {
            throw new NumberFormatException();
        }
        return (byte) i;
    }

    private static byte [] parseIpv4(String addr) {
        // The positive limit keeps trailing empty parts and caps extra ones into a fifth part, so
        // "1.2.3.4." and "1.2.3.4.5" both give five parts and are rejected.
        String [] parts = addr.split("\\.", 5);
        if (parts.length != 4) {
            return null;
        }
        byte [] b = new byte[4];
        try {
            for (int i = 0; i < b.length; ++i) {
                b[i] = parseOctet(parts[i]);
            }
            return b;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static byte[] parseIpv6(String addr) {
        // An address can have [2..8] colons, and N colons make N+1 parts.
        String [] parts = addr.split(":", 10);
        // "::" alone splits into three empty parts, the smallest valid count.
        if (parts.length < 3 || parts.length > 9) {
            return null;
        }

        // Find the "::" gap; only one is allowed between the first and the last part.
        int skipIndex = -1;
        // Only inner empty parts mark the gap; empty first or last parts come from a leading or
        // trailing "::" and are checked below.
        for (int i = 1; i < parts.length - 1; i++) {
            if (parts[i].length() == 0) {
                if (skipIndex >= 0) {
                    // Address contains multiple wildcards, e.g. ::1::
                    return null;
                }
                skipIndex = i;
            }
        }

        int partsHi; // hextets before the gap
        int partsLo; // hextets after the gap
        if (skipIndex >= 0) {
            // "1::2:3" splits into 1, "", 2, 3 with skipIndex 1, so partsHi is 1, partsLo is 2 and
            // 5 zero hextets fill the gap.
            partsLo = parts.length - skipIndex - 1;
            // With a leading "::" the gap must be at index 1 so that partsHi is 0; ":1::2" has its
            // gap at index 2 and is rejected.
            if (parts[0].length() == 0) {
                partsHi = skipIndex - 1;
                if (partsHi != 0) {
                    return null; // a leading single colon is illegal
                }
            } else {
                partsHi = skipIndex;
            }
            // A trailing "::" leaves an empty last part that is not a hextet, so partsLo drops by
            // one and must reach zero; "1::" passes and "1::2:" fails.
            if (parts[parts.length - 1].length() == 0 && --partsLo != 0) {
                return null; // a trailing single colon is illegal
            }
        } else {
            partsHi = parts.length;
            partsLo = 0;
        }

        // Number of zero hextets that fill the gap.
        int partsSkipped = 8 - (partsHi + partsLo);
        // A gap must stand for at least one zero hextet; without a gap, exactly eight parts are
        // needed.
        if (skipIndex >= 0 ? partsSkipped < 1 : partsSkipped != 0) {
            return null;
        }

        // ByteBuffer writes shorts big-endian by default, so hextet "c0a8" becomes bytes c0 a8.
        ByteBuffer out = ByteBuffer.allocate(16);
        try {
            for (int i = 0; i < partsHi; i++) {
                out.putShort(parseHextet(parts[i]));
            }
            for (int i = 0; i < partsSkipped; i++) {
                out.putShort((short) 0);
            }
            for (; partsLo > 0; partsLo--) {
                // Counting partsLo down reads the last partsLo parts in their original order.
                out.putShort(parseHextet(parts[parts.length - partsLo]));
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return out.array();
    }
    
}
