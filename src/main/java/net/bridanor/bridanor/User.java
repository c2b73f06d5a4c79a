/*
 * Holds one user's profile and relationship state, filled field by field from JSON by parseJson
 * and from view statistics by bindInfo. Once a first-view time is known, getRemainingTime counts
 * down durationSeconds. It computes clockOffset lazily through updateClockOffset, then passes it
 * to clampRemaining, which measures elapsed time on SystemClock.elapsedRealtime.
 */
package net.bridanor.bridanor;

import android.os.SystemClock;

import org.json.JSONObject;

public class User {
    public int id = 0;
    public String name;
    public String username;
    public boolean flag = false;
    public int profileImage = 0;
    public String profileColor = "";
    public String profileBGColor = "";
    public int friendStatus = 0;
    public int requestStatus = 0;
    public int blockStatus = 0;
    public int views = 0;
    public boolean expired = false;
    public long firstViewedAt = 0;
    public long lastViewedAt = 0;
    private double clockOffset = 0.0;
    public double serverTime = 0.0;
    public double serverOffset = 0.0;
    public int durationSeconds = 0;
    public boolean expanded = false;

    public ViewStats viewStats;

    // Returns the seconds left of duration, counted from clockOffset on the elapsed-realtime
    // clock and clamped to [0, duration]. Without an offset the full duration is returned.
    public static double clampRemaining(boolean floor, int duration, double clockOffset) {

        double timeRemaining = (double) duration;
        if (clockOffset != 0.0) {
            // Dividing by a float keeps fractions of a second. For duration 10, offset 100 and
            // elapsed time 103.4 s, 6.6 remains; with floor set, Math.round gives 7, because it
            // rounds rather than truncates.
            double currentTime = SystemClock.elapsedRealtime() / 1000F;
            timeRemaining = timeRemaining - (currentTime - clockOffset);
            if (floor) {
                timeRemaining = Math.round(timeRemaining);
            }
        }

        // The result is held in the range 0 to duration: an overrun gives 0, and an offset later
        // than the current time gives duration.
        timeRemaining = Math.min(Math.max(timeRemaining, 0), duration);

        return timeRemaining;
    }

    public void updateClockOffset() {
        // A firstViewedAt of 0 means no first view is recorded, so clockOffset is left as it is.
        if (firstViewedAt == 0.0) return;

        double serverNow = serverTime - serverOffset;
        // Integer division truncates both clock readings here to whole seconds. The result is an
        // offset on the elapsed-realtime clock, which keeps later countdowns free of wall-clock
        // changes.
        double currentTime = (System.currentTimeMillis() / 1000);
        double actualTimeRemaining = currentTime - serverNow - firstViewedAt;
        double clockUpTime = SystemClock.elapsedRealtime() / 1000L;
        double clockOffset2 = clockUpTime - actualTimeRemaining;
        clockOffset = clockOffset2;
    }


    public void parseJson(JSONObject json) {

        // Each key is read in its own try block, so a missing or mistyped key keeps that field's
        // previous value and does not stop the other fields from being read.
        try {
            id = json.getInt("id");
        } catch (Exception ex) {}

        try {
            name = json.getString("name");
        } catch (Exception ex) {}

        try {
            username = json.getString("username");
        } catch (Exception ex) {}

        try {
            profileImage = json.getInt("profileImage");
        } catch (Exception ex) {}

        try {
            profileColor = json.getString("profileColor");
        } catch (Exception ex) {}

        try {
            profileBGColor = json.getString("profileBGColor");
        } catch (Exception ex) {}

        try {
            friendStatus = json.getInt("friendStatus");
        } catch (Exception ex) {}

        try {
            requestStatus = json.getInt("requestStatus");
        } catch (Exception ex) {}

        try {
            blockStatus = json.getInt("blockStatus");
        } catch (Exception ex) {}
    }

    public void bindInfo(ViewStats stats) {
        // A null stats object changes nothing, including any viewStats bound earlier.
        if (stats != null) {
            viewStats = stats;
            views = stats.views;
            expired = stats.expired;
            firstViewedAt = stats.first;
            lastViewedAt = stats.last;
        }
    }

    public String getDisplayName() {
        // A null or empty name falls back to username, which may itself be null.
        if (name != null && name.length() > 0) {
            return name;
        }
        else {
            return username;
        }
    }

    public double getRemainingTime(boolean floor) {
        // Until a first view is recorded, the full duration is returned. Once set, the offset is
        // computed only on calls that still find it at 0.0.
        if (firstViewedAt == 0.0) return (double)durationSeconds;
        if (clockOffset == 0.0) updateClockOffset();
        return clampRemaining(floor, durationSeconds, clockOffset);
    }
}
