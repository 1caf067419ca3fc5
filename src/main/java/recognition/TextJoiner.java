/*
 * The joiner that puts recognized lines and blocks together, one to a line.
 */
package recognition;

import app.vision.WrappedState;

public final class TextJoiner {
    public static final WrappedState JOINER = new WrappedState("\n");
}
