/*
 * Lookup tables: bitCounts[n] is the number of bits set in the nibble n, e.g. the number of
 * interface bytes that an ATR's Y nibble announces.
 */
package util;

public final class LookupTables {
    public static final int[] bitCounts = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
}
