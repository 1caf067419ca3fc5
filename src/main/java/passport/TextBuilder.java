/*
 * String, map and message helpers shared by the readers and the reply builders: concat joins
 * texts, builder/builderOf/of start a StringBuilder, newMap/mapOf start a reply map with its first
 * entry, putInt/putIntData put an int in a Message's data Bundle.
 */
package passport;

import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class TextBuilder {

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder concat(String first, String second, String third) {
        return builderOf(first + second, third);
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    public static Map<String, Object> newMap(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    public static Map mapOf(String key, Object value) {
        return newMap(key, value);
    }

    public static void putInt(String key, int value, Message message) {
        message.getData().putInt(key, value);
    }

    public static void putIntData(String key, int value, Message message) {
        putInt(key, value, message);
    }

    public static Object requireInstance(Object object) {
        return Objects.requireNonNull(object);
    }
}
