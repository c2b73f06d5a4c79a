/*
 * Parses one conversation summary from a JSON object and derives a title and a search match from
 * it. Defaults are set first, then fields are read in several try blocks. A missing key aborts
 * only the rest of its own block, so the later keys in that block keep their defaults. The raw
 * object is kept in source for getDisplayTitle, while matchesSearch uses the gUsername and gName
 * arrays read at construction.
 */
package net.bridanor.bridanor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageThread {

    public String username;
    public String name;
    public int gid;
    public int minStatus;
    public int threadMessageCount;
    public int currentUnreadMessages;
    public int currentUnseenMessages;
    double timeStamp;
    double nowStamp;
    public Boolean systemMessage;
    public Boolean isMuted;
    public Boolean isGroup;
    public int userId;
    public int profileImage;
    public String profileColor;
    public String profileBGColor;
    public int groupMembers;
    public JSONArray gUsername;
    public JSONArray gName;
    /**
     * Starts as an empty array, so it stays non-null even when gUid is absent.
     */
    public JSONArray groupUids = new JSONArray();

    public JSONArray gProfileImage;
    public JSONArray gProfileColor;
    public JSONArray gProfileBGColor;


    JSONObject source;

    public MessageThread(JSONObject obj) {
        source = obj;

        username = "";
        name = "";
        minStatus = -1;
        systemMessage = false;
        isMuted= false;
        isGroup = false;
        profileImage = 0;
        groupMembers = 0;

        // Order matters here: if username is missing, name, gid, the counts, the stamps and both
        // flags all stay at their defaults.
        try {
            username = obj.getString("username");
            name = obj.getString("name");
            gid = obj.getInt("gid");
            threadMessageCount = obj.getInt("threadMessageCount");
            currentUnreadMessages = obj.getInt("currentUnreadMessages");
            currentUnseenMessages = obj.getInt("currentUnseenMessages");
            timeStamp = obj.getDouble("timeStamp");
            nowStamp = obj.getDouble("nowStamp");
            systemMessage = ApiClient.toBoolean(obj.get("systemMessage"));
            isMuted = ApiClient.toBoolean(obj.get("isMuted"));
            groupUids = obj.getJSONArray("gUid");
        } catch(Exception e1) {
        } try {
            groupUids = obj.getJSONArray("gUid");
        } catch(Exception error) {

        }
        try {
            minStatus = obj.getInt("minStatus");
        } catch(Exception e2) {

        }

        // A missing userId skips profileImage and both colors; the colors then stay null, not
        // empty.
        try {
            userId = obj.getInt("userId");
            profileImage = obj.getInt("profileImage");
            profileColor = obj.getString("profileColor");
            profileBGColor = obj.getString("profileBGColor");
        } catch(Exception e3) {
        }

        try {
            groupMembers = obj.getInt("groupMembers");
            // isGroup is set only when groupMembers exceeds 1, so a thread with one member counts
            // as direct.
            if(groupMembers > 1) { isGroup = true; }
        } catch(Exception e4) {}

        try { gUsername = obj.getJSONArray("gUsername"); }
        catch(Exception e5) {}

        try { gName = obj.getJSONArray("gName"); }
        catch(Exception e6) {}

        try { gProfileImage = obj.getJSONArray("gProfileImage");}
        catch(Exception e7) {}

        try { gProfileColor = obj.getJSONArray("gProfileColor");}
        catch(Exception e8) {}

        try { gProfileBGColor = obj.getJSONArray("gProfileBGColor");}
        catch(Exception e9) {}

    }

    /**
     * Builds one thread per element; an element that is not an object is skipped, so the result
     * can be shorter than the input.
     */
    public static ArrayList<MessageThread> fromJsonArray(JSONArray threads) {
        ArrayList<MessageThread> messageThreads = new ArrayList<>();
        for (int i = 0; i < threads.length(); i++) {
            try {
                MessageThread thread = new MessageThread(threads.getJSONObject(i));
                messageThreads.add(thread);
            } catch(Exception error) {
                // ignore bad messages
            }
        }
        return messageThreads;
    }

    public String getDisplayTitle() {

        // A direct thread uses name when it is set and otherwise falls through to username at the
        // end.
        if(!isGroup && name.length() != 0) {
            return name;
        }

        if (isGroup) {

            String title = (name.length() != 0) ? name : username;
            // For two members the title joins the first two gName entries, each falling back to
            // its gUsername entry; e.g. names ["A",""] with usernames ["a1","b2"] give "A, b2". If
            // either array is absent or too short, the catch uses the thread's own name or
            // username plus " & 1 other".
            if (groupMembers == 2) {

                try {
                    JSONArray names = source.getJSONArray("gName");
                    JSONArray usernames = source.getJSONArray("gUsername");
                    title = "";
                    if(names.getString(0).length() > 0) {
                        title += names.getString(0);
                    } else if(usernames.getString(0).length() > 0) {
                        title += usernames.getString(0);
                    }
                    title += ", ";
                    if(names.getString(1).length() > 0) {
                        title += names.getString(1);
                    } else if(usernames.getString(1).length() > 0) {
                        title += usernames.getString(1);
                    }
                } catch(Exception e3) {
                    title = (name.length() != 0) ? name : username;
                    title += " & 1 other";
                }
            } else
                title += " & " + (groupMembers - 1) + " other" + ((groupMembers != 2 ? "s" : ""));
            return title;
        }

        return username;
    }

    /**
     * Usernames match on prefix only and names on substring, both case-insensitive. A null array
     * throws inside its try and is skipped, so a thread without either array matches nothing; null
     * text also yields false.
     */
    public boolean matchesSearch(String text) {

        try {
            for (int user = 0; user < gUsername.length(); ++user) {
                String currentName = gUsername.get(user).toString();
                currentName = currentName.toLowerCase();
                if (currentName.startsWith(text.toLowerCase())) {
                    return true;
                }
            }
        } catch(Exception e5) {}

        try {
            for (int user = 0; user < gName.length(); ++user) {
                String currentName = gName.get(user).toString();
                currentName = currentName.toLowerCase();
                if (currentName.startsWith(text.toLowerCase())) {
                    return true;
                }
                if (currentName.contains(text.toLowerCase())) {
                    return true;
                }
             }
        } catch(Exception e6) {}

        return false;
    }
}
