/*
 * A 128-bit IPv6 address (or netmask) held as two 64-bit words, the upper and the lower.
 */
package net.dalvenia;

public final class IpParser {

    private final long highBits;
    private final long lowBits;

    public IpParser(long highBits, long lowBits) {
        this.highBits = highBits;
        this.lowBits = lowBits;
    }

    public long getHighBits() {
        return highBits;
    }

    public long getLowBits() {
        return lowBits;
    }

    /** The number of one bits from the top down to the first zero bit (a netmask's prefix length). */
    public int getMaskBits() {
        return highBits == -1L ? 64 + Long.numberOfLeadingZeros(~lowBits) : Long.numberOfLeadingZeros(~highBits);
    }

    public String toString() {
        return com.googlecode.ipv6.IPv6Address.fromLongs(highBits, lowBits).toString();
    }
}
