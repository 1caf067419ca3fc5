/*
 * The characters HtmlLogger.logInfo replaces before a line goes into the HTML log, with their
 * entities.
 */
package app.html;

import java.util.HashMap;

public final class HtmlEscapes {
    public static final HashMap<Character, String> entities = new HashMap<>();

    static {
        entities.put('&', "&amp;");
        entities.put('<', "&lt;");
        entities.put('>', "&gt;");
        entities.put('"', "&quot;");
        entities.put('\'', "&#39;");
    }
}
