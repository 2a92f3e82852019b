/*
 * Wraps exactly four address bytes and compares and prints them as an IPv4 address.
 */
package com.seldetra.serversultimate.dns;

public class IpAddress {
    byte[] bytes;

    /**
     * An array of any other length is rejected, and the accepted array is kept by reference, not
     * copied.
     */
    public IpAddress(byte[] bytes) throws Exception {
        if (bytes.length != 4) {
            throw new Exception("Address " + bytes + " is not OK");
        }
        this.bytes = bytes;
    }

    public boolean matches(IpAddress other) {
        if (bytes.length == 4 && other.bytes.length == 4 &&
            bytes[0] == other.bytes[0] &&
            bytes[1] == other.bytes[1] &&
            bytes[2] == other.bytes[2] &&
            bytes[3] == other.bytes[3]) {

            return true;
        } else 
            return false;
    }

    @Override
    public String toString() {
        // Masking with 0xFF turns signed bytes into 0-255, so byte -1 prints as 255.
        return new StringBuffer()
            .append( bytes[0] & 0xFF ).append('.')
            .append( bytes[1] & 0xFF ).append('.')
            .append( bytes[2] & 0xFF ).append('.')
            .append( bytes[3] & 0xFF )
            .toString();
    }

    public byte[] getBytes() {
        return bytes;
    }
}
