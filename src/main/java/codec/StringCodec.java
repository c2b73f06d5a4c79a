package codec;

/**
 * Its one caller passes a hidden constant. It is not decoded: the text is handed back as given.
 */
public class StringCodec {

    public static String decode(String text) {
        return text;
    }
}
