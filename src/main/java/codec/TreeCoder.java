/*
 * Decodes a two-dimensional array of values from single bits by using a pyramid of grids. Level 0
 * holds height by width leaves, each level above halves both sides rounding up, and the top level
 * is a single root. For each node, upper holds the decoded value (Integer.MAX_VALUE while it is
 * unknown) and lower holds how far that value has been tested. decode walks from the root down to
 * one leaf and reads bits only where a node's value is still unknown below the threshold. Each
 * child starts from its parent's result, because the code treats a child's value as never smaller
 * than its parent's.
 */
package codec;

import java.io.IOException;

import jj2000.j2k.util.ArrayUtil;

/**
 * Implements tree-structured coding model.
 */
public final class TreeCoder
{

    /**
     * Creates a <code>TreeCoder</code> object with the given dimensions.
     *
     * @throws IllegalArgumentException if <code>maxValues</code> or
     * <code>maxArraySize</code> is negative.
     */
    public TreeCoder(int maxValues, int maxArraySize)
    {
        if (maxValues < 0 || maxArraySize < 0)
        {
            throw new IllegalArgumentException();
        }

        // Columns are checked against width (maxArraySize) and rows against height (maxValues).
        width = maxArraySize;
        height = maxValues;
        levels = 0;
        if (width == 0 || height == 0)
        {
            levels = 0;
        }
        else
        {
            int w = width;
            int h = height;
            levels = 1;
            // Halve both dimensions, rounding up, until a single node remains
            while (h != 1 || w != 1)
            {
                w = w + 1;
                w = w >> 1;
                h = h + 1;
                h = h >> 1;
                levels = levels + 1;
            }
        }
        upper = new int[levels][];
        lower = new int[levels][];
        int auxW = width;
        int auxH = height;

        // Level i gets ceil(width / 2^i) by ceil(height / 2^i) nodes. For 5 by 3 that is 15, 6, 2
        // and 1.
        for (int i = 0; i < levels; i++)
        {
            int maxSize = auxW * auxH;
            upper[i] = new int[maxSize];
            // MAX_VALUE marks a node value as not yet known. The lower array stays at 0, so
            // testing starts from zero.
            ArrayUtil.intArraySet(upper[i], Integer.MAX_VALUE);
            lower[i] = new int[maxSize];
            auxW = auxW + 1;
            auxW = auxW >> 1;
            auxH = auxH + 1;
            auxH = auxH >> 1;
        }
    }

    /** Levels of the tree model. */
    public int levels;

    /** Size of the arrays. */
    public final int height, width;

    /** Node values (initially unknown) and current lower bounds, per level. */
    public final int upper[][], lower[][];

    /**
     * Decodes the value of the given leaf up to the given threshold,
     * walking the tree from the root down to the leaf.
     *
     * @param row          Row of the leaf.
     * @param col          Column of the leaf.
     * @param threshold    Threshold up to which the value is decoded.
     * @param decoder      The source of the coded bits.
     * @return             The value of the leaf as known after decoding.
     * @throws IllegalArgumentException
     *   - if row is not less than the height
     *   - if col is not less than the width
     *   - if threshold is negative
     */
    public final int decode(int row, int col, int threshold, BitInputStream decoder) throws IOException
    {
		
		// If either dimension is zero, every non-negative row or col is rejected here.
		if (row >= height || col >= width || threshold < 0)
        {
            throw new IllegalArgumentException();
        }
		
        int level = levels - 1;
        // The search starts at the root, from the bound the root has already been tested to.
        int bound = lower[level][0];
        while (true)
        {
            // This is a row-major index into the level's grid. ((1 << level) + width - 1) >> level
            // is the level's width rounded up, for example 3 for width 5 at level 1.
            int index = (row >> level) * (((1 << level) + width - 1) >> level) + (col >> level);
            int lowerLevel = lower[level][index];
            int upperLevel = upper[level][index];
            // If this node was already tested past bound, the path at the bottom of the loop first
            // raises bound to that point, before any bit is read.
            boolean doWhile = lowerLevel < bound;
            //TreeValue Search
            while (true)
            {
                if (doWhile)
                {
                    if (threshold > bound)
                    {
                        if (upperLevel >= bound)
                        {
                            // A 0 bit means the value is greater than bound, and a 1 bit means it
                            // equals bound.
                            if (decoder.readBit() == 0)
                            {
                                bound = bound + 1;
                                doWhile = true;
                                continue;
                            }
                            // A set bit marks the node value as the current bound
                            lowerLevel = bound + 1;
                            upperLevel = bound;
                            // With doWhile false, the next pass raises bound to one past the found
                            // value. Since the value is now below bound, no further bit is read
                            // for this node.
                            doWhile = false;
                            continue;
                        }
                        // The value is known and below threshold, so the node is recorded as
                        // tested up to threshold.
                        bound = threshold;
                    }
					
                	// Example with a single node, threshold 3 and bits 0 then 1: bound goes 0 to
                	// 1, the value 1 is found, and bound becomes 3, so lower 3 and upper 1 are
                	// stored and 1 is returned. Bits 0, 0, 0 instead store lower 3 and leave upper
                	// at MAX_VALUE.
                	lower[level][index] = bound;
                	upper[level][index] = upperLevel;
					
                    if (level > 0)
                    {
                        // The child starts from the smaller of this node's tested bound and its
                        // value.
                        if (bound >= upperLevel)
                        {
                            bound = upperLevel;
                        }
                        level = level - 1;
                        break;
                    }
                    // At the leaf, a return of MAX_VALUE means the value is not below threshold.
                    return upperLevel;
                }
                bound = lowerLevel;
                doWhile = true;
            }
        }
    }
}
