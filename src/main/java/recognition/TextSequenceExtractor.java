/*
 * The text of a Text.TextBlock, for joining the blocks of a result.
 */
package recognition;

import com.google.mlkit.vision.text.Text;

import java.util.function.Function;

public final class TextSequenceExtractor implements Function {
    public static final TextSequenceExtractor INSTANCE = new TextSequenceExtractor();

    @Override
    public Object apply(Object block) {
        return ((Text.TextBlock) block).getText();
    }
}
