/*
 * The text of a Text.Line, for joining the lines of a block.
 */
package recognition;

import com.google.mlkit.vision.text.Text;

import java.util.function.Function;

public final class BlockTextExtractor implements Function {
    public static final BlockTextExtractor INSTANCE = new BlockTextExtractor();

    @Override
    public Object apply(Object line) {
        return ((Text.Line) line).getText();
    }
}
