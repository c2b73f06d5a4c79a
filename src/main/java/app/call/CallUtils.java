/*
 * Static helpers for calls: a permission check and a dialog that leads to the app's settings page,
 * duration formatting, colored resource text, a lookup that builds a CallParcel from the cached
 * friends list, an in-call check, and incoming-call alerts. startIncomingAlert picks ringtone or
 * vibration from the ringer mode. The Ringtone and Vibrator in use are kept in static fields so
 * that stopRingtone and stopVibration can end them later.
 */
package app.call;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

import net.bridanor.bridanor.R;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.AppStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class CallUtils {

    /**
     * "Not now" only dismisses the dialog; the settings button opens this app's system details
     * screen through a package: URI.
     */
    public static void openPermissionSettings(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(ctx, R.string.permission_video_call));
        builder.setMessage(AppStorage.createColoredText(ctx,
            AppStorage.getStringRes(ctx, R.string.permission_activate_message)));
        builder.setNegativeButton(AppStorage.getStringRes(ctx, R.string.permission_not_now),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
        builder.setPositiveButton(AppStorage.getStringRes(ctx, R.string.app_settings),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                    ctx.startActivity(i);
                }
            });
        builder.show();
    }

   /**
    * Splits the milliseconds into clock parts and omits hours when they are zero. 3,725,000 ms
    * gives 1, 2 and 5, formatted as "1:02:05"; 65,000 ms gives "1:05". Hours wrap at 24, so 25
    * hours shows as "1:00:00".
    */
   public static String formatDuration(long millis) {
        try {
            int hours = (int) ((millis / (1000*60*60)) % 24);
            int minutes = (int) ((millis / (1000*60)) % 60);
            int seconds = (int) (millis / 1000) % 60;
            if (hours > 0) {
                return String.format("%d", hours) + ":"
                    + String.format("%02d", minutes) + ":"
                    + String.format("%02d", seconds);
            } else {
                return String.format("%d", minutes) + ":"
                    + String.format("%02d", seconds);
            }
        } catch (Exception e) { }
       return "";
    }

    /** Returns the string resource, colored on API 25 and above. */
    public static Spannable getColoredText(Context ctx, int id, int color) {
        CharSequence text = ctx.getText(id);
        Spannable spannable = new SpannableString(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The span covers the whole text; color is a color resource id resolved with
            // Context.getColor.
            spannable.setSpan(
                    new ForegroundColorSpan(ctx.getColor(color)),
                    0,
                    spannable.length(),
                    0
            ); // ここにSpanStyleを乗せる
        }
        return spannable;
    }

    /**
     * Only camera and microphone have messages; READ_PHONE_STATE, which is also listed in
     * CallConstants.callPermissions, and any other permission give an empty string.
     */
    public static String getPermissionDeniedMessage(Context ctx, String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return AppStorage.getStringRes(ctx, R.string.permission_needed_camera);
            case Manifest.permission.RECORD_AUDIO:
                return AppStorage.getStringRes(ctx, R.string.permission_needed_microphone);
            default:
                return "";
        }
    }

    public static int getRingerMode(Context context) {
        // A null context gives -1, which lies outside the AudioManager ringer modes.
        if (context == null) return -1;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode();
    }

    /**
     * Expects the cache to hold a JSON object with a "friends" array, and returns a parcel for the
     * first friend whose uid matches. Returns null for an empty cache, no match or any parse
     * error.
     */
    public static CallParcel findFriendCallParcel(int friendCallId) {
        String friendsData = CacheStore.loadCache("friends");
        JSONArray friendsList;
        if (friendsData != null && friendsData.length() > 0) {
            try {
                JSONObject friendsListObj = new JSONObject(friendsData);
                friendsList = friendsListObj.getJSONArray("friends");
                for(int i=0; i<friendsList.length(); i++) {
                    Friend thisFriend = new Friend(friendsList.getJSONObject(i));
                    if (friendCallId == thisFriend.uid) {
                        return new CallParcel(friendCallId + "",
                                thisFriend.getUsername(),
                                thisFriend.getDisplayName(),
                                thisFriend.profileImage,
                                thisFriend.profileColor,
                                thisFriend.profileBGColor,
                                thisFriend.callable);
                    }
                }
            }
            catch (Exception ce) { }
        }
        return null;
    }

    /**
     * True only when every permission is granted; false for null arguments, and true for an empty
     * array.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null) return false;
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Normal mode starts the ringtone without touching vibration; vibrate mode swaps the ringtone
     * for vibration; silent and any other mode stop both.
     */
    public static void startIncomingAlert(Context ctx) {
        if (ctx == null) return;
        int ringerMode = CallUtils.getRingerMode(ctx);
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            CallUtils.startRingtone(ctx);
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            stopRingtone();
            startVibration(ctx);
        } else {
            stopRingtone();
            stopVibration();
        }
    }

    public static boolean isPhoneInCall(Context ctx) {
        boolean callStatus = false;
        if (ctx == null) return callStatus;
        TelecomManager t = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        // isInCall needs READ_PHONE_STATE, so without that grant the method returns false, the
        // same result as not being in a call.
        if (ContextCompat.checkSelfPermission(ctx,
            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return callStatus;
        callStatus = t.isInCall();
        return callStatus;
    }

    /**
     * Synchronized with stopRingtone on the class. Returns early while a ringtone is playing, so
     * repeated calls do not start a second one. Any failure is swallowed, leaving no sound.
     */
    public static synchronized void startRingtone(Context ctx) {
        if (ringtone != null && ringtone.isPlaying()) return;
        try {
            Uri notification = RingtoneManager.getActualDefaultRingtoneUri(
                    ctx, RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, notification);
            ringtone.play();
        } catch (Exception e) { }
    }

    public static synchronized void stopRingtone() {
        try {
            // The reference is cleared only while the ringtone is playing; a ringtone that ended
            // on its own stays referenced until startRingtone replaces it.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static Ringtone ringtone;

    /**
     * Kept so that stopVibration can cancel the pattern started by startVibration.
     */
    private static Vibrator vibrator;

    public static void startVibration(Context ctx) {
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator.hasVibrator()) {
                    // No delay, then 1000 ms on, 1000 ms off, 1000 ms on; repeat index 0 loops the
                    // pattern until it is cancelled. Before API 26 the device buzzes once for 500
                    // ms instead.
                    long[] pattern = { 0, 1000, 1000, 1000};
                    vibrator.vibrate(pattern, 0);
                }
            } else vibrator.vibrate(500);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
