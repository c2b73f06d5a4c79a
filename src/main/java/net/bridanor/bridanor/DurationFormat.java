package net.bridanor.bridanor;

/**
 * Durations in seconds as text: countdowns ("1h 5m") and elapsed times ("3 hours").
 */
public class DurationFormat {

    private static final int[] UNIT_SECONDS = {86400, 3600, 60, 1};
    private static final String[] SHORT_UNITS = {"d", "h", "m", "s"};
    private static final String[] LONG_UNITS = {"day", "hour", "minute", "second"};

    /**
     * The two largest non-zero units, e.g. 3900 gives "1h 5m" (compact) or "1 hour 5 minutes".
     * Zero or less gives "0s" / "0 seconds".
     */
    public static String formatCountdown(int seconds, boolean compact) {
        StringBuilder text = new StringBuilder();
        int rest = Math.max(0, seconds);
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            int value = rest / UNIT_SECONDS[i];
            rest %= UNIT_SECONDS[i];
            if (text.length() > 0) {
                // The second part is shown only when it is not zero.
                if (value > 0) text.append(' ').append(part(value, i, compact));
                break;
            }
            if (value > 0) text.append(part(value, i, compact));
        }
        return text.length() > 0 ? text.toString() : part(0, UNIT_SECONDS.length - 1, compact);
    }

    private static String part(int value, int unit, boolean compact) {
        return compact ? value + SHORT_UNITS[unit] : plural(value, LONG_UNITS[unit]);
    }

    /**
     * The largest whole unit, e.g. 7300 gives "2 hours". Weeks, months (30 days) and years
     * (365 days) are used for long spans.
     */
    public static String longDuration(int seconds) {
        int s = Math.max(0, seconds);
        if (s < 60) return plural(s, "second");
        if (s < 3600) return plural(s / 60, "minute");
        if (s < 86400) return plural(s / 3600, "hour");
        if (s < 7 * 86400) return plural(s / 86400, "day");
        if (s < 30 * 86400) return plural(s / (7 * 86400), "week");
        if (s < 365 * 86400) return plural(s / (30 * 86400), "month");
        return plural(s / (365 * 86400), "year");
    }

    private static String plural(int value, String unit) {
        return value + " " + unit + (value == 1 ? "" : "s");
    }
}
