/*
 * Holds one member's profile and relationship fields for a group list. It is filled either by
 * setters or from a JSON object in which every key is optional. A missing or unconvertible key
 * leaves that field at its default, so a partial object still gives a usable entry. getName falls
 * back to the username when no display name is set, and toString builds a one-line debug form.
 */
package net.bridanor.bridanor;

import org.json.JSONObject;

public class GroupUserDetails {

    private String name = "";
    private String username = "";
    private int uid = 0;
    public int reputation = 0;
    public int friendStatus = 0;
    public int requestStatus = 0;
    public int blockStatus = 0;

    public int profileImage = 0;
    public String profileColor = "";
    public String profileBGColor = "";

    public boolean isAdding = false;

    public GroupUserDetails() {}

    public String getName() {

        // A null or empty name returns the username instead; for example, name "" and username
        // "user1" yield "user1".
        if (name != null && name.length() > 0) {
            return

                    name
            ;
        } else {
            return username;
        }
    }

    public int getUid() { return uid; }

    public void setName(String nickName) { this.name = nickName; }

    public void setUid(int uidIn) { this.uid = uidIn; }

    public void setUsername(String uname) { this.username = uname; }

    @Override
    public String toString() {

        //noinspection StringBufferReplaceableByString
        StringBuilder keyToStore = new StringBuilder();

        // Example: uid 5, username "user1", name "" and isAdding false give
        // GroupUserDetails(uid:5;username:user1;name:;isAdding:+false).
        keyToStore.append("GroupUserDetails");

        keyToStore.append("(");

        keyToStore.append("uid:");

        keyToStore.append(uid);

        keyToStore.append(";");

        keyToStore.append("username:");

        keyToStore.append(username);

        keyToStore.append(";");

        keyToStore.append("name:");

        keyToStore.append(name);

        keyToStore.append(";");

        keyToStore.append("isAdding:");

        // A '+' is written before the flag, so a true value appears as isAdding:+true.
        keyToStore.append("+");
        keyToStore.append(isAdding);

        keyToStore.append(")");

        return keyToStore.toString();
    }

    /**
     * Each key is read in its own try block, so one missing or unconvertible key doesn't stop the
     * rest; uid is read from the JSON key "id".
     */
    public GroupUserDetails(JSONObject jsonObject) {

        try { name = jsonObject.getString("name"); } catch (Exception e) {}
        try { username = jsonObject.getString("username"); } catch (Exception e) {}
        try { uid = jsonObject.getInt("id"); } catch (Exception e) {}
        try {  reputation = jsonObject.getInt("reputation"); } catch (Exception e) {}

        try {  friendStatus = jsonObject.getInt("friendStatus"); } catch (Exception e) {}
        try { requestStatus = jsonObject.getInt("requestStatus"); } catch (Exception e) {}
        try { blockStatus = jsonObject.getInt("blockStatus"); } catch (Exception e) {}
        try { profileImage = jsonObject.getInt("profileImage"); } catch (Exception e) {}
        try { profileColor = jsonObject.getString("profileColor"); } catch (Exception e) {}
        try { profileBGColor = jsonObject.getString("profileBGColor"); } catch (Exception e) {}
    }
}
