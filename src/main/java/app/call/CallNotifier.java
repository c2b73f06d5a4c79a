/*
 * Turns an incoming call payload into a CallParcel and starts IncomingCallService with it as a
 * foreground service. It also broadcasts a call acceptance inside the app, and opens or reuses
 * VideoCallActivity for a video call with a friend. showIncomingCall parses the caller and details
 * JSON field by field, falling back to empty strings and zeros, and records the uuid in
 * lastCallUuid. handleIncomingVideoCall uses findVideoCallActivity to find a live activity,
 * restarts it for the same profile, and otherwise asks before replacing it.
 */
package app.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Map;

import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.call.IncomingCallService;
import net.bridanor.bridanor.call.VideoCallActivity;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class CallNotifier {

    /**
     * UUID from the most recent payload passed to showIncomingCall; it is overwritten on every
     * call and is an empty string when the details have no uuid.
     */
    static String lastCallUuid;

    public static void sendCallAcceptBroadcast(Context context, int callId, CallParcel callParcel) {
        Intent intent = new Intent("bridanor.incomingCallBroadCast.Response");
        intent.putExtra("callId", callId);
        intent.putExtra("callParcel", callParcel);
        intent.putExtra("responseType", "CallAccept");
        // Limiting the broadcast to this package means only receivers in the same app get callId,
        // callParcel and the CallAccept responseType.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Scans every tracked activity without stopping early, so when several VideoCallActivity
     * instances exist, the last one in iteration order is returned; null when there are none.
     * Finishing or destroyed instances are still returned, so callers must check that themselves.
     */
    public static VideoCallActivity findVideoCallActivity() {
        VideoCallActivity call = null;
        for (Activity a : BridaNor.allActivities) {
            if (a.getClass().equals(VideoCallActivity.class)) call = (VideoCallActivity) a;
        }
        return call;
    }

    public static void showIncomingCall(
            Context context, Map<String, String> payload
    ) {
        // Starting from empty objects means a missing or unparsable caller or details entry still
        // yields the defaults below instead of failing.
        JSONObject caller = new JSONObject();
        JSONObject details = new JSONObject();
        if (payload.containsKey("caller")) {
            try {
                String callerJson = payload.get("caller");
                caller = new JSONObject(callerJson);
            } catch (Exception jse) {
            }
        }
        if (payload.containsKey("details")) {
            try {
                String detailsJson = payload.get("details");
                details = new JSONObject(detailsJson);
            } catch (Exception jse) {
            }
        }
        // Each field is read in its own try, so one bad value resets only that field; for example,
        // a uid of "abc" gives callUid 0 while the display name is still kept.
        String displayName = "";
        int callUid = 0;
        try {
            displayName = caller.has("localname") ? caller.getString("localname") : "";
        } catch (Exception jse) {
        }
        try {
            callUid = caller.has("uid") ? caller.getInt("uid") : 0;
        } catch (Exception jse) {
        }
        String userName = "";
        try {
            userName = caller.has("username") ? caller.getString("username") : "";
        } catch (Exception jse) {
        }
        String profileInfoJson = "";
        try {
            profileInfoJson = caller.has("profileInfo") ? caller.getString("profileInfo") : "";
        } catch (Exception jse) {
        }
        String callerToken = "";
        try {
            callerToken = details.has("uuid") ? details.getString("uuid") : "";
        } catch (Exception jse) {
        }
        int callId = 0;
        try {
            callId = details.has("call-id") ? details.getInt("call-id") : 0;
        } catch (Exception jse) {
        }
        int callTimeout = 0;
        try {
            callTimeout = details.has("timeout") ? details.getInt("timeout") : 0;
        } catch (Exception jse) {
        }
        // The same uuid is passed as both callerToken and callUUID of the parcel.
        lastCallUuid = callerToken;
        Intent intent = new Intent(context, IncomingCallService.class );
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // This constructor also parses profileInfoJson into the profile image and colors.
        CallParcel callParcel = new CallParcel(
                lastCallUuid,
                callerToken,
                callUid,
                callId,
                callTimeout,
                userName,
                displayName,
                profileInfoJson);
        intent.putExtra("callParcel", callParcel);
        // Any exception from starting the service is dropped, so the method returns normally with
        // lastCallUuid already updated.
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception jse) {
        }
        return;
    }

    public static void handleIncomingVideoCall(Context ctx, int receiverId, Friend receiver) {
        // Check to see if there is existing activity
        VideoCallActivity call = findVideoCallActivity();

        // If there is an existing call activity, open. If not, create.
        if (call != null && !call.isDestroyed() && !call.isFinishing()) {
            // compare the receiver IDs
            if (receiverId == call.getCallProfileId()) BridaNor.restartActivity(call);
            else {
                // A call for a different profile asks for confirmation; Cancel does nothing and
                // leaves the current call running.
                new AlertDialog.Builder(ctx, R.style.MyDialogTheme)
                    .setMessage(
                        AppStorage.createColoredText(ctx,
                            AppStorage.getStringRes(ctx, R.string.message_new_video_call)))
                    .setPositiveButton(
                        AppStorage.getStringRes(ctx, R.string.text_new_call),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Looks the activity up again at click time. After finish(),
                                    // isFinishing() is true, so the recursive call falls to the
                                    // else branch and starts a fresh activity for this receiver.
                                    VideoCallActivity call = findVideoCallActivity();
                                    if (call != null) call.finish();
                                    handleIncomingVideoCall(ctx, receiverId, receiver);
                                }
                    }).setNeutralButton(
                        AppStorage.getStringRes(ctx, R.string.text_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {}
                    }).create().show();
            }
        }
        else {
            // Without friend data no parcel can be built, so nothing is started.
            if (receiver == null) return;
            Intent intent = new Intent(ctx, VideoCallActivity.class);
                // The id travels as a string; CallParcel.getReceiverUid parses it back.
                CallParcel callParcel = new CallParcel("" + receiverId,
                    receiver.getUsername(),
                    receiver.getDisplayName(),
                    receiver.profileImage, receiver.profileColor, receiver.profileBGColor,
                    receiver.callable);
            intent.putExtra("callParcel", callParcel);
            intent.putExtra("callType", 1);
            ctx.startActivity(intent);
        }
    }
}
