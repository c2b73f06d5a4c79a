/*
 * Holds one contact's profile as read from a JSON object and lets it pass between Android
 * components as a Parcelable. The JSON constructor reads each field on its own, so a missing or
 * mistyped key leaves only that field at its default. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order. toJson writes back only some of the fields, and
 * matchesQuery gives a case-insensitive search over username, name, phone and email.
 */
package net.bridanor.bridanor;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Friend implements Parcelable {
    public int uid = 0;
    public int sid = 0;
    private String username = "";
    private String name = "";
    private String phone = "";
    private String email = "";
    public int friendStatus = 0;
    public int reputation = 0;
    public int groupId = 0;
    public int profileImage = 0;
    public String profileColor = "";
    public String profileBGColor = "";
    public String code = "";
    public int avatar = 0;
    public int type = 0;
    public boolean callable = true;
    /**
     * The object given to the JSON constructor is kept as it is, and it crosses a Parcel as its
     * string form.
     */
    public JSONObject json = new JSONObject();

    /**
     * Falls back to the username only when the name is empty; for name "" and username "ana" it
     * returns "ana".
     */
    public String getDisplayName() {
        if (!name.isEmpty()) {
            return name;
        }

        return username;
    }

    /**
     * Each put has its own try, so one failing key cannot drop the others. reputation, groupId,
     * code, avatar, type and callable are not written, so a Friend rebuilt from this output keeps
     * their defaults.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
        } catch (Exception e) {}
        try {
            json.put("sid", sid);
        } catch (Exception e) {}
        try {
            json.put("username", username);
        } catch (Exception e) {}
        try {
            json.put("name", name);
        } catch (Exception e) {}
        try {
            json.put("phone", phone);
        } catch (Exception e) {}
        try {
            json.put("email", email);
        } catch (Exception e) {}
        try {
            json.put("profileImage", profileImage);
        } catch (Exception e) {}
        try {
            json.put("profileColor", profileColor);
        } catch (Exception e) {}
        try {
            json.put("profileBGColor", profileBGColor);
        } catch (Exception e) {}
        try {
            json.put("friendStatus", friendStatus);
        } catch (Exception e) {}
        return json;
    }

    public Drawable getProfileDrawable() {
        return AppStorage.createAvatarDrawable(profileBGColor, profileColor);
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A query matches when it appears anywhere in one of the four fields, compared in lower case,
     * so "ANN" matches the username "hannah". An empty query matches every friend, and a null
     * query throws from toLowerCase.
     */
    public boolean matchesQuery(String query) {
        if (username.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }
        if (username.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (name.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }
        if (name.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (phone.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }
        if (phone.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (email.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }
        if (email.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        return false;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Friend() {

    }

    public String toString() {
        return "Friend(uid:" + uid + ";username:" + username + ";name:" + name + ")";
    }

    /**
     * The uid comes from "uid" first; if that is missing or zero, "userId" is tried, then "id". A
     * stored uid of 0 therefore counts as absent.
     */
    public Friend(JSONObject data){
        json = data;
        try {
            uid = json.getInt("uid");
        } catch (Exception ex) {

        }

        if (uid==0) {
            try {
                if (json.has("userId")) {
                    uid = json.getInt("userId");
                }else if (json.has("id")) {
                    uid = json.getInt("id");
                }
            } catch (Exception ex) {}
        }

        try {
            sid = json.getInt("sid");
        } catch (Exception ex) {

        }


        try {
            username = json.getString("username");
        } catch (Exception ex) {

        }

        try {
            name = json.getString("name");
        } catch (Exception ex) {

        }

        try {
            phone = json.getString("phone");
        } catch (Exception ex) {

        }

        try {
            email = json.getString("email");
        } catch (Exception ex) {

        }

        try {
            profileImage = json.getInt("profileImage");
        } catch (Exception ex) {

        }

        try {
            profileColor = json.getString("profileColor");
        } catch (Exception ex) {

        }

        try {
            profileBGColor = json.getString("profileBGColor");
        } catch (Exception ex) {

        }

        try {
            friendStatus = json.getInt("friendStatus");
        } catch (Exception ex) {

        }


        try {
            avatar = json.getInt("avatar");
        } catch (Exception ex) {

        }


        try {
            type = json.getInt("type");
        } catch (Exception ex) {

        }

        try {
            groupId = json.getInt("groupId");
        } catch (Exception ex) {

        }


        try {
            code = json.getString("code");
        } catch (Exception ex) {

        }

        try {
            reputation = json.getInt("reputation");
        } catch (Exception ex) {

        }

        // The raw value is turned into a boolean by ApiClient.toBoolean; if the key is missing,
        // callable stays true.
        try {
            Object callObj = json.get("callable");
            callable = ApiClient.toBoolean(callObj);
        } catch (Exception ex) {

        }
    }

    public static final Creator<Friend> CREATOR
            = new Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change on one side must
     * be made on the other too, or every later field is misread.
     */
    public Friend(Parcel in) {
        uid = in.readInt();
        sid = in.readInt();
        username = in.readString();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        friendStatus = in.readInt();
        reputation = in.readInt();
        groupId    = in.readInt();
        profileImage = in.readInt();
        profileColor = in.readString();
        profileBGColor = in.readString();
        code = in.readString();
        avatar = in.readInt();
        type = in.readInt();
        callable = in.readInt() == 1;

        // If the stored text cannot be parsed, json keeps its initial empty object.
        String jsonData = in.readString();
        if (jsonData!=null){
            try{
                json = new JSONObject(jsonData);
            }catch(Exception e){}
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeInt(sid);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeInt(friendStatus);
        dest.writeInt(reputation);
        dest.writeInt(groupId);
        dest.writeInt(profileImage);
        dest.writeString(profileColor);
        dest.writeString(profileBGColor);
        dest.writeString(code);
        dest.writeInt(avatar);
        dest.writeInt(type);
        dest.writeInt(callable ? 1 : 0);
        // A null json is written as an empty string, so the reader always finds a string in this
        // slot.
        dest.writeString(json!=null ? json.toString() : "");
    }
}
