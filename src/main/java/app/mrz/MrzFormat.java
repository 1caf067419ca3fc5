/*
 * The layout record of the app's MRZ parsers (the shrinker left it under this name; it is not
 * androidx). b is the shape of the whole text, its lines ended by carriage returns; c is the field
 * pattern whose capture groups MrzParser2.parse maps, in order, to the names in d.
 */
package app.mrz;

import java.util.List;
import java.util.regex.Pattern;

public final class MrzFormat {
    public final Pattern b;
    public final Pattern c;
    public final List d;

    public MrzFormat(Pattern shape, Pattern fields, List names, int flags) {
        this.b = shape;
        this.c = fields;
        this.d = names;
    }
}
