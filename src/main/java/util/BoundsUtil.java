/*
 * The smallest axis-aligned Rect that holds all the points.
 */
package util;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public final class BoundsUtil {
    /**
     * Starts from the int extremes so the first point sets every edge; points (3,5) and (1,8) give
     * Rect(1, 5, 3, 8). An empty list leaves left MAX_VALUE and right MIN_VALUE, an inverted Rect.
     */
    public static Rect enclosingRect(List points) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Object obj : points) {
            // Each element must be a Point, or the cast throws ClassCastException.
            Point point = (Point) obj;
            left = Math.min(left, point.x);
            right = Math.max(right, point.x);
            top = Math.min(top, point.y);
            bottom = Math.max(bottom, point.y);
        }
        return new Rect(left, top, right, bottom);
    }
}
