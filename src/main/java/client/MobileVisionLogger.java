/*
 * The logger ML Kit's MobileVisionBase keeps to itself (a play-services GmsLogger, private there,
 * with its tag and message prefix private too): tag "MobileVisionBase", no prefix.
 */
package client;

public final class MobileVisionLogger {
    public static final MobileVisionLogger MOBILE_VISION_BASE = new MobileVisionLogger("MobileVisionBase", null);
    public final String tag;
    public final String filter;

    public MobileVisionLogger(String tag, String filter) {
        this.tag = tag;
        this.filter = filter;
    }
}
