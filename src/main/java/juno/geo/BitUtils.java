/*
 * Integer bit helpers that count leading zero bits and shift right while accounting for the
 * discarded bits. The discarded bits are either folded into a sticky low bit or used to round to
 * nearest, ties to even. The long versions mirror the int ones, and countLeadingZeros(long) is
 * built from the int version.
 */
package juno.geo;

final class BitUtils {

    static int countLeadingZeros(final int value) {
        // Negative values have the sign bit set and so no leading zeros; zero has all 32.
        if (value <= 0) {
            if (value == 0) {
                return 32;
            } else {
                return 0;
            }
        }
        int result = 0;
        int i = value;
        // Narrows by 16 and then 8 bits, then shifts one bit at a time until the top bit is set.
        // For example, value 1 reaches 16, then 24, then seven single shifts, giving 31.
        if ((i & 0xffff0000) == 0) {
            result += 16;
            i <<= 16;
        }
        if ((i & 0xff000000) == 0) {
            result += 8;
            i <<= 8;
        }
        while (i > 0) {
            result += 1;
            i <<= 1;
        }
        return result;
    }

    static int countLeadingZeros(final long value) {
        // The high word is counted first; only when it is all zero are the low word's zeros added
        // to 32.
        final int result = countLeadingZeros((int) (value >> 32));
        if (result == 32) {
            return countLeadingZeros((int) value) + 32;
        }
        return result;
    }

    static int stickyRightShift(final int op, final int count) {
        // Any nonzero bit shifted out sets bit 0 of the result: op 0b1011 with count 2 drops 0b11,
        // giving 0b10 | 1 = 0b11.
        if (count >= 32) return (op == 0) ? 0 : 1;
        if ((op << (32 - count)) == 0) {
            return op >>> count;
        } else {
            return (op >>> count) | 1;
        }
    }

    static long stickyRightShift(final long op, final int count) {
        if (count >= 64) return (op == 0) ? 0 : 1;
        if ((op << (64 - count)) == 0) {
            return op >>> count;
        } else {
            return (op >>> count) | 1L;
        }
    }

    static int roundingRightShift(final int op, final int count) {
        if (count > 32) return 0;
        int tail;
        int result;
        if (count == 32) {
            tail = op;
            result = 0;
        } else {
            tail = op << (32 - count);
            result = op >>> count;
        }
        // tail holds the discarded bits at the top, so tail < 0 means at least half was dropped.
        // Exactly half rounds up only when result is odd: 6 shifted by 2 gives 1 and rounds to 2,
        // while 2 shifted by 2 gives 0 and stays 0.
        if (tail < 0 && (tail != 0x80000000 || (result & 1) == 1)) {
            return result + 1;
        } else {
            return result;
        }
    }

    static long roundingRightShift(final long op, final int count) {
        if (count > 64) return 0;
        long tail;
        long result;
        if (count == 64) {
            tail = op;
            result = 0;
        } else {
            tail = op << (64 - count);
            result = op >>> count;
        }
        // Same ties-to-even rounding as the int version, applied to 64 bits.
        if (tail < 0L && (tail != 0x8000000000000000L || (result & 1L) == 1L)) {
            return result + 1L;
        } else {
            return result;
        }
    }

}
