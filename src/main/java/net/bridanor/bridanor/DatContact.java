/*
 * Holds one contact, built either from explicit name, username and uid or from a JSON object, and
 * compared with other contacts by uid alone.
 */
package net.bridanor.bridanor;

import java.io.Serializable;

import org.json.JSONObject;

public class DatContact implements Serializable {

    private String username;
    private String name;
    private int uid = -1;
    private int groupId = -1;
    private int profileImage = 0;
    public String profileColor = "";
    public String profileBGColor = "";

    public DatContact(String name, String username, int uid) {
        this.name = name;
        this.username = username;
        this.uid = uid;
    }

    /**
     * Falls back to username when name is null or empty; e.g. name "" with username "abc" gives
     * "abc".
     */
    public String getDisplayName() {
        return ((name == null || name.length() == 0) ? username : name);
    }

    public int getUid() {
        return this.uid;
    }

    public String getUsername() { return this.username; }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int gid) {
        groupId = gid;
    }

    @Override
    public boolean equals(Object o) {
        // Names play no part, so two contacts built from JSON without a uid key both keep -1 and
        // compare equal.
        if(o instanceof DatContact) {
            DatContact c2 = (DatContact) o;
            if(this.uid == c2.getUid()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getProfileImage() { return profileImage; }
    public String getProfileColor() { return profileColor; }
    public String getProfileBGColor() { return profileBGColor; }

    @Override
    public String toString() {
        return "DatContact(uid:" + uid + ";gid:" + groupId + ";username:" + username + ")";
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key leaves only that field
     * at its default: uid -1, groupId -1, profileImage 0 and empty colors, while name and username
     * stay null.
     */
    public DatContact(JSONObject o) {
        try { uid = o.getInt("uid"); } catch(Exception e1) {}
        try { username = o.getString("username"); } catch(Exception e1) {}
        try { name = o.getString("name"); } catch(Exception e1) {}
        try { groupId = o.getInt("groupId"); } catch(Exception e1) {}
        try { profileImage = o.getInt("profileImage"); } catch(Exception e1) {}
        try { profileColor = o.getString("profileColor"); } catch(Exception e1) {}
        try { profileBGColor = o.getString("profileBGColor"); } catch(Exception e1) {}
    }



}
