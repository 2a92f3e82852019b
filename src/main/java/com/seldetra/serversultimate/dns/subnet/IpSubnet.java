/*
 * Parses an IPv4 subnet from a plain address, an address/prefix string or an address/mask string,
 * and tests whether addresses fall inside it. The constructor stores the network address already
 * ANDed with the mask. Because of that, contains only has to mask the candidate and compare four
 * bytes.
 */
package com.seldetra.serversultimate.dns.subnet;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * This class represents an IP subnet.
 */
public class IpSubnet {
       
    /**
     * Network address with its host bits already cleared by the mask.
     */
    private byte address[];
   
    /**
     * Four mask bytes, most significant first.
     */
    private byte mask[];
   
    /**
     * Constructs this object from its string representation.
     * Accepted formats are IP_ADDRESS style (like 192.168.0.0)
     * and CIDR format (like 192.168.0.0/24, /24 means 24
     * initial 1 bits).
     * @param represent the string representation of the subnet
     * @throws IllegalArgumentException if format isn't valid
     */
    public IpSubnet( String represent ) throws IllegalArgumentException {
        try {
            // trying to parse CIDR representation
            int pos = represent.indexOf('/');
            if ( pos == -1 ) {
                address = parseAddress(represent);
                // With no slash the mask is all ones, so only that exact address matches.
                mask = new byte[] {-1,-1,-1,-1};
            } else {
                address = parseAddress(represent.substring(0, pos));
                String maskPart = represent.substring(pos+1);
                if ( maskPart.indexOf('.') == -1 ) {
                   
                    // no '.' chars, must be in CIDR format
                    short prefixLength = Short.parseShort(maskPart);
                    // Example: prefix 24 shifts the all-ones value left by 8, giving 0xFFFFFF00.
                    int netMask = 0xFFFFFFFF;
                    // shifting an int by 32 leaves it unchanged, so a zero prefix needs its own case
                    netMask = prefixLength == 0 ? 0 : netMask << 32 - prefixLength;
                    netMask &= 0xFFFFFFFF;
                     
                    mask = new byte[4];
                    for ( int i=0; i<4; i++ ) {
                        mask[i] = (byte)(netMask >> (3-i)*8 & 0xFF);
                        address[i] &= mask[i];
                    }
                } else {
                    // format 256.256.256.0/255.255.255.0
                    mask = parseAddress(maskPart);
                    for ( int i=0; i<4; i++ )
                        address[i] &= mask[i];

                }
            }
        } catch (RuntimeException re) {
            // Bad numbers and strings with too few dotted parts raise runtime exceptions, which
            // are all reported as this one IllegalArgumentException.
            throw new IllegalArgumentException("Invalid format: " + represent);
        }
    }
   
    /**
     * Checks if a given address is contained by this subnet.
     * @param address address to check
     * @return true if and only if the subnet contains the address
     */
    public boolean contains( InetAddress address ) {
        byte[] addr = address.getAddress();
        for (int i=0; i<4; i++) {
            // Only the first four bytes of the candidate are checked, each masked before being
            // compared with the stored network byte.
            if (this.address[i] != (byte)(addr[i] & mask[i]))
                return false;
        }
        return true;
    }
   
    /**
     * Returns a String representation of this subnet, in the form 256.256.256.0/255.255.255.0
     * @return a string representation of this subnet
     */
    @Override
    public String toString() {
        return (this.address[0] & 0xFF)+"."+(this.address[1] & 0xFF)+"."+(this.address[2] & 0xFF)+"."+(this.address[3] & 0xFF)+"/"+
                (this.mask[0] & 0xFF)+"."+(this.mask[1] & 0xFF)+"."+(this.mask[2] & 0xFF)+"."+(this.mask[3] & 0xFF);
    }
   
    /**
     * Reads the first four dot-separated tokens as decimal numbers. Extra tokens are ignored, and
     * each value keeps only its low 8 bits.
     */
    private static byte[] parseAddress( String represent ) {
        StringTokenizer tokenizer = new StringTokenizer(represent, ".");
        byte[] ret = new byte[4];
        for (int i=0; i<4; i++) {
            ret[i] = (byte)Integer.parseInt(tokenizer.nextToken());
        }
        return ret;
    }
}
