/*
 * One font file as RankedMatcher judges it: its rank and whether it fits the request.
 */
package fonts;

public final class FontFileEntry {
    public int rank;
    public boolean compatible;
}
