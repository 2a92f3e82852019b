/*
 * BitSet form of a 128-bit value given as two 64-bit words.
 */
package net.dalvenia;

import java.util.BitSet;

final class BitSetUtil {

    /** Bits 0..63 from lowerBits, 64..127 from upperBits. */
    static BitSet toBitSet(long lowerBits, long upperBits) {
        return BitSet.valueOf(new long[]{lowerBits, upperBits});
    }
}
