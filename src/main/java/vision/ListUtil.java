/*
 * A list of what the function makes of each element, in the same order.
 */
package vision;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ListUtil {
    public static ArrayList map(List list, Function function) {
        ArrayList result = new ArrayList(list.size());
        for (Object element : list) {
            result.add(function.apply(element));
        }
        return result;
    }
}
