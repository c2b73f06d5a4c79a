/*
 * Carries one call's participant data between components as a Parcelable Intent extra. It is built
 * either from a friend's profile for a video call, or from an incoming call payload, in which case
 * the profile image and colors are parsed out of a JSON string. writeToParcel and the Parcel
 * constructor share one field order, and the color getters supply defaults when a color is empty.
 */
package app.call;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CallParcel implements Parcelable {
    private int callUid = 0;
    private int callId = 0;
    private int callTimeout;
    /**
     * callerToken and profileInfoJson start as null and stay null in the friend constructor;
     * receiverUserId starts as "0", which getReceiverUid treats as having no receiver id.
     */
    private String receiverUserId = "0", userName = "", callUUID = "", callerToken, profileInfoJson, displayName = "", profileBGColor = "", profileColor = "";
    private int profileImage = 0;
    private boolean callable;

    /**
     * Used for a known friend: callUid, callId and callTimeout stay 0, and callUUID stays empty.
     */
    public CallParcel(String userChannelId, String userName, String displayName,
                      int profileImage, String profileColor, String profileBGColor, boolean callable) {
        this.receiverUserId = userChannelId;
        this.userName = userName;
        this.displayName = displayName;
        this.profileImage = profileImage;
        this.profileColor = profileColor;
        this.profileBGColor = profileBGColor;
        this.callable = callable;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other, or every later value shifts.
     */
    public CallParcel(Parcel in) {
        callerToken = in.readString();
        callUUID = in.readString();
        callUid = in.readInt();
        callId = in.readInt();
        callTimeout = in.readInt();
        userName = in.readString();
        displayName = in.readString();
        profileInfoJson = in.readString();
        receiverUserId = in.readString();
        profileImage = in.readInt();
        profileColor = in.readString();
        profileBGColor = in.readString();
        callable = in.readInt()==1;
    }

    /**
     * Used for an incoming call: receiverUserId stays "0" and callable stays false.
     * parseProfileInfo must run after profileInfoJson is assigned, since it reads that field.
     */
    public CallParcel(String callerToken, String callUUID,
                      int callUid, int callId, int callTimeout, String userName, String displayName, String profileInfoJson) {
        this.callerToken = callerToken;
        this.callUUID = callUUID;
        this.callUid = callUid;
        this.callId = callId;
        this.callTimeout = callTimeout;
        this.userName = userName;
        this.displayName = displayName;
        this.profileInfoJson = profileInfoJson;
        parseProfileInfo();
    }

    /**
     * Missing keys keep the current values; malformed JSON leaves all three unchanged, and a
     * wrongly typed key stops parsing there, keeping only the values already set.
     */
    private void parseProfileInfo(){
        if(profileInfoJson == null || profileInfoJson.isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(profileInfoJson);
            if(jsonObject.has("imageId"))
                profileImage = jsonObject.getInt("imageId");
            if(jsonObject.has("color"))
                profileColor = jsonObject.getString("color");
            if(jsonObject.has("bgColor"))
                profileBGColor = jsonObject.getString("bgColor");
        } catch (Exception jse) { }
    }

    /**
     * Android uses this to rebuild instances from a Parcel, for example when an Intent extra is
     * read back.
     */
    public static final Creator<CallParcel> CREATOR = new Creator<CallParcel>() {
        @Override
        public CallParcel createFromParcel(Parcel in) {
            return new CallParcel(in);
        }

        @Override
        public CallParcel[] newArray(int size) {
            return new CallParcel[size];
        }
    };

    public int getCallId() {
        return callId;
    }

    public int getCallTimeout() {
        return callTimeout;
    }

    public int getCallUid() {
        return callUid;
    }

    public boolean isCallable() { return callable; }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileBGColor(){
        // An empty color falls back to "ffffff"; getProfileColor below does the same with
        // "99cbff".
        if (profileBGColor.equalsIgnoreCase("") || profileBGColor.isEmpty()) return "ffffff";
        else return profileBGColor;
    }

    public String getProfileColor() {
        if (profileColor.equalsIgnoreCase("") || profileColor.isEmpty()) return "99cbff";
        else return profileColor;
    }

    public int getProfileImage() {
        return profileImage;
    }

    public String getReceiverUserId() {
        return receiverUserId;
    }

    /**
     * Parses the string id and uses callUid when the id is zero or negative. An incoming parcel
     * with receiverUserId "0" and callUid 42 returns 42; a friend parcel with "17" returns 17. A
     * non-numeric id throws NumberFormatException.
     */
    public int getReceiverUid() {
        int uid = Integer.parseInt(receiverUserId);
        if (uid <= 0) uid = callUid;

        return uid;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "CallParcel : " +
                "callerToken=" + callerToken +
                " callUUID=" + callUUID +
                " callUid=" + callUid +
                " callId=" + callId +
                " callTimeout=" + callTimeout +
                " userName=" + userName +
                " displayName=" + displayName +
                " profileInfoJson=" + profileInfoJson +
                " receiverUserId=" + receiverUserId +
                " profileImage=" + profileImage +
                " profileColor = " + profileColor +
                " profileBGColor = " + profileBGColor +
                " callable = " + callable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callerToken);
        dest.writeString(callUUID);
        dest.writeInt(callUid);
        dest.writeInt(callId);
        dest.writeInt(callTimeout);
        dest.writeString(userName);
        dest.writeString(displayName);
        dest.writeString(profileInfoJson);
        dest.writeString(receiverUserId);
        dest.writeInt(profileImage);
        dest.writeString(profileColor);
        dest.writeString(profileBGColor);
        // The boolean is written as 1 or 0, and the reader maps 1 back to true.
        dest.writeInt(callable?1:0);
    }
}
