/*
 * The layout record of the app's MRZ parsers: shape is the shape of the whole text, its lines
 * ended by carriage returns; fields is the field pattern whose capture groups BaseMrzParser.parse
 * maps, in order, to names.
 */
package app.mrz;

import java.util.List;
import java.util.regex.Pattern;

public final class MrzFormat {
    public final Pattern shape;
    public final Pattern fields;
    public final List names;

    public MrzFormat(Pattern shape, Pattern fields, List names, int flags) {
        this.shape = shape;
        this.fields = fields;
        this.names = names;
    }
}
