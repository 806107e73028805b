/*
 * Stand-in for the IDTech Shuttle (UniMag) audio reader SDK: not the vendor's code. Written from
 * the app's calls only (ShuttleActivity).
 */
package unimag.sdk.config;

/**
 * A reader configuration read from an IDT_uniMagCfg.xml file.
 */
public class ReaderConfig {

    private final String settings;
    public final String version;

    public ReaderConfig(String settings, String version) {
        this.settings = settings;
        this.version = version;
    }

    /** The configuration text. */
    public String getSettings() {
        return settings;
    }
}
