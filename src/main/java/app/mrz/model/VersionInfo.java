/*
 * Holds a major and minor version byte, printed as Version major.minor.
 */
package app.mrz.model;

public final class VersionInfo {
    public byte major;
    public byte minor;

    @Override
    public final String toString() {
        return "Version " + major + "." + minor;
    }
}
