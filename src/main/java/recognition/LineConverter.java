/*
 * Turns a line that the legacy recognizer gave back into an ML Kit Text.Line, its corners
 * from the rotated bounds and mapped through the matrix when there is one. The words of the line
 * are not carried over.
 */
package recognition;

import android.graphics.Matrix;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import util.BoundsUtil;

import vision.RecognizedText;

public final class LineConverter implements Function {
    public final Matrix matrix;
    public final int kind;

    public LineConverter(Matrix matrix, int kind) {
        this.matrix = matrix;
        this.kind = kind;
    }

    @Override
    public Object apply(Object obj) {
        RecognizedText line = (RecognizedText) obj;
        List corners = line.bounds.corners();
        return new Text.Line(line.text == null ? "" : line.text, BoundsUtil.enclosingRect(corners), corners,
            line.language == null ? "" : line.language, this.matrix, new ArrayList(), line.confidence, line.bounds.angle);
    }
}
