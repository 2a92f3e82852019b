/*
 * Holds an IPv6 prefix length and converts between it and a 128-bit netmask. fromNetmask rejects
 * masks whose one bits are not one unbroken run from the top before taking the bit count, and
 * toNetmask rebuilds the mask from the length as two 64-bit words. Equality and hash depend on the
 * length alone.
 */
package net.dalvenia;

import com.googlecode.ipv6.IPv6Address;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Prefix length of an IPv6 network, between 0 and 128.
 */
final public class Ipv6Prefix implements Serializable {

    /** Prefix length in bits. */
    private final int prefixLength;

    /**
     * Constructor that takes a prefix length, i.e. 64.
     * @param prefixLength prefix length in bits, from 0 to 128
     */
    Ipv6Prefix(int prefixLength) {
        // Bounds are inclusive: 0 and 128 are accepted, while -1 or 129 throw.
        if (prefixLength < 0 || prefixLength > 128)
            throw new IllegalArgumentException("prefix length should be in interval [0, 128]");
        this.prefixLength = prefixLength;
    }

    public static Ipv6Prefix fromNetmask(IPv6Address netmask) {
        validateNetmask(netmask);

        // The length is taken from numberOfLeadingOnes only after the mask has passed the contiguity
        // check.
        return new Ipv6Prefix(netmask.numberOfLeadingOnes());
    }

    private static void validateNetmask(IPv6Address netmask) {
        BitSet netmaskBitSet = BitSetUtil.toBitSet(netmask.getLowBits(), netmask.getHighBits());

        boolean zeroMaskStarted = false;
        // Scans from index 127 downward; at the first clear bit every lower index must also be
        // clear, so a set with 127..120 set passes, while one with 127 and 100 set but 126 clear
        // throws. The outer loop stops once that inner check has run.
        for (int i = 127; i >= 0 && !zeroMaskStarted; i--)  {
            boolean lastBit = netmaskBitSet.get(i);
            if (!lastBit) {
                zeroMaskStarted = true;

                // zeroMaskStarted: check non-zero bits after that
                for (int z = i - 1; z >= 0; z--) {
                    if (netmaskBitSet.get(z)) {
                        throw new IllegalArgumentException(netmask + " is not a valid network mask");
                    }
                }
            }
        }
    }

    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Ipv6Prefix that = (Ipv6Prefix)o;
        return prefixLength == that.prefixLength;
    }

    public int hashCode() { return prefixLength; }

    public String toString() {
        return prefixLength + "";
    }

    public IPv6Address toNetmask() {
        // The first argument carries the upper 64 mask bits and the second the lower, as the
        // prefix-64 case shows; e.g. 72 gives -1L << 56 in the second word, so its top 8 bits are
        // set.
        if (prefixLength == 128) return IPv6Address.fromLongs(0xffffffffffffffffL, 0xffffffffffffffffL);
        if (prefixLength == 64) return IPv6Address.fromLongs(0xffffffffffffffffL, 0);
        if (prefixLength > 64) return IPv6Address.fromLongs(0xffffffffffffffffL, 0xffffffffffffffffL << ( 64 - (prefixLength - 64) ));

        // Zero needs its own case because Java masks a long shift distance to 6 bits, so a shift
        // by 64 would leave all ones instead of none.
        if (prefixLength == 0) return IPv6Address.fromLongs(0, 0);
        return IPv6Address.fromLongs(0xffffffffffffffffL << (64 - prefixLength), 0);
    }

    public int getPrefixLength() {
        return prefixLength;
    }
}
