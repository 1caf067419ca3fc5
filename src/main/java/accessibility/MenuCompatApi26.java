/*
 * The API 26 variant of MenuCompatApi that WrappedState(int) builds on SDK 26 or later.
 */
package accessibility;

import app.vision.WrappedState;

public class MenuCompatApi26 extends MenuCompatApi {
    public MenuCompatApi26(WrappedState compat) {
        super(compat);
    }
}
