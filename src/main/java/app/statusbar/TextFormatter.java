package app.statusbar;

import app.call.CallUtils;

/**
 * Formats the detail line of a picker video: its duration, e.g. 90,000 ms gives "1:30".
 */
public class TextFormatter {
    public static String format(long millis) {
        return CallUtils.formatDuration(millis);
    }
}
