/*
 * The logger ML Kit's MobileVisionBase keeps to itself (a play-services GmsLogger, private there,
 * with its tag and message prefix private too): tag "MobileVisionBase", no prefix.
 */
package client;

public final class ModelResource {
    public static final ModelResource MOBILE_VISION_BASE = new ModelResource("MobileVisionBase", null);
    public final String tag;
    public final String filter;

    public ModelResource(String tag, String filter) {
        this.tag = tag;
        this.filter = filter;
    }
}
