/*
 * Static factory for FormatTransformer objects. createBitrate returns a BitrateFormatter whose
 * bitrate is already set, and the other two methods build a new transformer on each call.
 */
package transcode;

public class TransformerFactory {
    /**
     * A single instance created when the class loads and shared by every reader, unlike the new
     * object createDefault returns on each call.
     */
    @Deprecated
    public static final FormatTransformer defaultTransformer = new DefaultTransformer();

    public static FormatTransformer createBitrate(int bitrate) {
        BitrateFormatter formatter = new BitrateFormatter();
        formatter.setBitrate(bitrate);
        return formatter;
    }

    public static FormatTransformer createAlternate() {
        return new AlternateTransformer();
    }

    public static FormatTransformer createDefault() {
        return new DefaultTransformer();
    }
}
