/*
 * Holds view statistics for one message and one user, parsed leniently from JSON so that each
 * missing key keeps its zero or false default. hasChanged compares the counters and flags of two
 * stats, while isSameStat matches them by user and message, which lets callers pair old and new
 * entries and detect updates.
 */
package net.bridanor.bridanor;

import org.json.JSONObject;

public class ViewStats {

    public int messageId = 0;
    public int userId = 0;
    public int views = 0;
    public long first = 0;
    public long last = 0;
    public boolean expired = false;

    public ViewStats(JSONObject obj) {
        try { messageId = obj.getInt("mid"); } catch(Exception e1) {}
        try { userId = obj.getInt("uid"); } catch(Exception e1) {}
        try { views = obj.getInt("views"); } catch(Exception e1) {}
        // Read as long, so a value beyond int range is kept whole.
        try { first = obj.getLong("first"); } catch(Exception e1) {}
        try { last = obj.getLong("last"); } catch(Exception e1) {}
        try {
            // expired may arrive as a boolean or as an integer; only the integer 1 counts as true,
            // and any other type leaves it false.
            Object e = obj.get("expired");
            if(e instanceof Boolean) {
                expired = obj.getBoolean("expired");
            } else if(e instanceof Integer) {
                int intVal = obj.getInt("expired");
                expired = (intVal == 1 ? true : false);
            }

        } catch(Exception e1) {}
    }

    public boolean hasChanged(ViewStats stat2) {
        return (views != stat2.views ||
                first != stat2.first ||
                last != stat2.last ||
                expired != stat2.expired);
    }

    public boolean isSameStat(ViewStats stat2) {
        return userId == stat2.userId && messageId == stat2.messageId;
    }

    @Override
    public String toString() {
        return "ViewStats:(uid:" + userId + ",mid:" + messageId + ",views:" + views + ",first:" + first + ",last:" + last + ",expired:" + expired + ")";
    }

}
