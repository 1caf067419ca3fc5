/*
 * Contract pairing a compatibility test with an integer rank for a font object.
 */
package typeface.compat;

public interface RankedMatcher {
    public boolean isCompatible(Object font);

    public int getRank(Object font);
}
