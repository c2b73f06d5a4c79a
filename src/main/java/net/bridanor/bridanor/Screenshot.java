/*
 * Holds one screenshot record parsed from JSON. Each key is read on its own, so a missing key
 * leaves the username null or the number at 0.
 */
package net.bridanor.bridanor;

import org.json.JSONObject;

public class Screenshot {
    private int suid = 0;
    private String username;
    private double timestamp = 0;
    public Screenshot(JSONObject data) {
        try { suid = data.getInt("suid"); } catch (Exception e) {}
        try { username = data.getString("username"); } catch (Exception e) {}
        try { timestamp = data.getDouble("timestamp"); } catch (Exception e) {}
    }

    public double getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }
}
