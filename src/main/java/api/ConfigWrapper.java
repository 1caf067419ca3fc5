/*
 * Hands a reader configuration to the settings of a reader session.
 */
package api;

import app.reader.handler.ReaderConfig;

public final class ConfigWrapper {
    public final ReaderConfig config;

    public ConfigWrapper(ReaderConfig config) {
        this.config = config;
    }
}
