/*
 * Keeps the signed-in account's state in the app's SharedPreferences and wraps the ApiClient calls
 * that refresh or push it. Keys come in three shapes: global keys such as username, password,
 * userId and deviceId that describe the current session; keys suffixed with a lower-cased username
 * (profile style, bio, code, password hash and salt, pro and video counters); and keys suffixed
 * with a dot and the numeric user id (help flags, prompts, settings, recovery time). Most scoped
 * reads and writes first resolve the current username or user id from the global keys, so those
 * must be stored before the scoped ones. A user id of 0 means no user. Writes go through commit(),
 * which saves synchronously.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.LoginActivity;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class AccountManager {
    // Shared preference keys
    static String keyUsername = "username";
    /**
     * Package-visible so other classes share the same preference name. storeUserId also keeps a
     * copy under "userId-local-<username>", which clearSession does not remove.
     */
    static String keyUserId = "userId";

    /**
     * Holds the login password exactly as passed to saveLoginCredentials. checkLoggedIn needs both
     * this and keyUsername to be non-empty.
     */
    static String keyPassword = "password";
    /**
     * keyPw and keyPwSalt prefix the per-user PBKDF2 hash and its Base64 salt. saveHashedPassword
     * writes them and checkPassword compares against them, e.g. "pw-alice" and "pw-salt-alice".
     */
    static String keyPw = "pw";
    static String keyPwSalt = "pw-salt";

    /**
     * The device id lives both under this bare key and under "deviceId-local-<username>".
     * clearSession removes only the bare key, so readDeviceId can still fall back to the local
     * copy.
     */
    static String keyDeviceId = "deviceId";


    // Helper keys for account manager
    private static String keyProfileColor = "profileColor";
    /**
     * Profile keys are suffixed with "-<username>", e.g. "profileBGColor-alice".
     */
    private static String keyProfileBgColor = "profileBGColor";
    private static String keyProfileImage = "profileImage";
    private static String keyProfileBio = "profileBio";
    private static String keyProfileCode = "profileCode";
    /**
     * Help keys are suffixed with "." plus the numeric user id, e.g. "socialNetworkHelp.42".
     */
    private static String keySocialNetworkHelp = "socialNetworkHelp";
    private static String keySocialNetworkHelpDiscover = "socialNetworkHelpDiscover";
    private static String keyPostScoreHelp = "postScoreHelp";
    private static String keyPostScoreHelpCount = "postScoreHelpCount";


    // Helper function to read a stored user id
    public static int readUserId(Context context) {
        // A null context gives 0, the same result as having no stored id.
        if (context == null) {
            return 0;
        }

        int userId;
        try {
            // Any failure in the lookup, including a null preferences object being dereferenced,
            // is caught below and gives 0.
            SharedPreferences prefs = BridaNor.getPreferences(context);
            userId = prefs.getInt(keyUserId, 0);
        } catch (Exception ex) {
            userId = 0;
        }

        return userId;
    }

    // Get the user id of the currently logged in user
    public static int getUserId() {
        int userId;

        try {
            // Uses the application-wide context, so it can be called from anywhere without passing
            // one in.
            Context context = BridaNor.getContext();
            userId = readUserId(context);
        } catch (Exception ex) {
            userId = 0;
        }

        return userId;
    }

    // Store the logged in user id
    public static void setUserId(int userId) {
        Context context = BridaNor.getContext();
        storeUserId(userId, context);
    }

    // Store the user id to local pref
    public static void storeUserId(int userId, Context context) {
        // The username is read back from preferences, so it must already be stored. For "Alice"
        // the mirror key becomes "userId-local-alice".
        String username = getUsername().toLowerCase();
        String localKey = keyUserId + "-local-" + username;

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // getUserId reads the bare key. The local copy stays behind after clearSession, because
        // that removes only the bare key.
        editor.putInt(keyUserId, userId);
        editor.putInt(localKey, userId);

        editor.commit();
    }


    // A quick way to get the current username
    public static String getUsername() {
        // Unlike readUsername, this returns null when the lookup throws, which is why fetchProfile
        // and updatePassword check for null.
        String uname = "";

        try {
            Context context = BridaNor.getContext();
            uname = readUsername(context);
        } catch (Exception ex) {
            uname = null;
        }

        return uname;
    }

    /// A quick way to read the saved username from disk
    public static String readUsername(Context context) {
        // Return a blank string since an empty one won't throw an exception
        SharedPreferences prefs = BridaNor.getPreferences(context);
        // An empty string rather than null lets callers chain toLowerCase or isEmpty without a
        // null check.
        if (prefs == null) {
            return "";
        }
        // Lower-casing the value keeps every username-suffixed key consistent with the keys built
        // from lower-cased input elsewhere in this class.
        String uname = prefs.getString(keyUsername, "");

        // Always force to lower-case
        return uname.toLowerCase();
    }

    // A quick way to check if the user is logged in
    public static Boolean isLoggedIn() {
        Boolean isLoggedIn;

        try {
            Context context = BridaNor.getContext();
            // Any exception while getting the context or reading preferences counts as logged out.
            isLoggedIn = checkLoggedIn(context);
        } catch (Exception ex) {
            isLoggedIn = Boolean.FALSE;
        }

        return isLoggedIn;
    }

    // Check if we are logged in in a specific context
    public static Boolean checkLoggedIn(Context context) {
        Boolean isLoggedIn = false;

        // With no context there is no way to read preferences, so the session is treated as logged
        // out.
        if (context == null) {
            return Boolean.FALSE;
        }

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return Boolean.FALSE;
        }
        String username = prefs.getString(keyUsername, "");
        String password = prefs.getString(keyPassword, "");

        // Both values only have to be non-empty. The stored password is not compared with the hash
        // here. After clearSession removes the password, "bob" with "" gives false.
        if (!username.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
            // This is definitely logged in
            isLoggedIn = true;
        }

        return isLoggedIn;
    }

    // Check if this is a pro user
    public static boolean isProUser() {
        boolean isPro = false;
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return false;
        }

        // This key is written by setPro, normally from ProStatusHandler after fetchProStatus.
        // readUsername already lower-cases the name, so the second call changes nothing.
        String fullKey = "bridanor.pro." + readUsername(context).toLowerCase();
        isPro = prefs.getBoolean(fullKey, false);

        return isPro;
    }

    // Fetch the profile for the current user
    public static void fetchProfile() {
        final String username = getUsername();
        // getUsername returns null on a failed lookup and "" when nothing is stored. Both mean no
        // account to fetch for.
        if (username == null || username.isEmpty()) {
            // Don't even bother... definitely can't load
            return;
        }

        // Calls the "profileColor" endpoint with no arguments. Only a JSONObject response is
        // parsed, and any other type is ignored.
        ApiClient.request("profileColor", null, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object resp) {
                if (resp == null) {
                    return;
                }

                Class type = resp.getClass();
                if (type == JSONObject.class) {
                    try {
                        JSONObject dict = (JSONObject)resp;

                        // Missing fields fall back to "" and 0. The style is saved regardless, so
                        // a response without profileColor overwrites an earlier stored color with
                        // "".
                        String profileColor = "";
                        String profileBGColor = "";
                        int profileImage = 0;

                        if (dict.has("profileColor")) {
                            // There is a profile color for this user
                            profileColor = dict.getString("profileColor");
                        }

                        if (dict.has("profileBGColor")) {
                            // There is a bg color for this user too
                            profileBGColor = dict.getString("profileBGColor");
                        }

                        if (dict.has("profileImage")) {
                            // There is a profile image
                            profileImage = dict.getInt("profileImage");
                        }

                        // The style goes under the username captured before the request. Bio and
                        // code are saved under whatever username is current when the response
                        // arrives.
                        saveProfileStyleImage(username, profileColor, profileBGColor, profileImage);

                        if (dict.has("profileBio")) {
                            String profileBio = dict.getString("profileBio");
                            saveProfileBio(profileBio);
                        }

                        // A JSON type error, such as a non-integer profileImage, is swallowed by
                        // the catch. Any writes already committed stay.
                        if (dict.has("profileCode")) {
                            String profileCode = dict.getString("profileCode");
                            saveProfileCode(profileCode);
                        }
                    } catch (Exception ex) {

                    }
                }
            }

            // Network errors leave all stored profile values unchanged.
            @Override
            public void onError(VolleyError err) {

            }
        });
    }

    /**
     * Same as clearSession, but with the application context.
     */
    public static void logout() {
        Context context = BridaNor.getContext();
        clearSession(context);
    }

    // Reset the session of the current user
    public static void clearSession(Context context) {
        // The server is told about the logout first, before ApiClient.reset further down.
        ApiClient.send("logout", null);

        int userId = getUserId();
        String username  = getUsername();
        // This drops the per-user hash and salt, so checkPassword returns false for this username
        // afterwards.
        if (!username.isEmpty()) {
            clearCredentials(username);
        }

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Profile related keys are kept
        editor.remove(keyUsername);
        // Only the four session keys are removed. Profile, pro and video keys, as well as the
        // local userId and deviceId copies, survive for the next login.
        editor.remove(keyUserId);
        editor.remove(keyPassword);
        editor.remove(keyDeviceId);

        // Committed before ApiClient.reset and BridaNor.releaseManagers run, so anything they
        // trigger already sees the logged-out state.
        editor.commit();

        // Reset the API client
        ApiClient.reset();
        // Release the user specific managers
        BridaNor.releaseManagers();
    }

    // Save the relock time for a user
    public static void saveRecoveryTime() {
        int userId = getUserId();
        // Without a user id the key would be "recovery.0", shared by nobody, so the write is
        // skipped.
        if (userId == 0) {
            // Can't process a ui for a nonexistent user
            return;
        }

        // Specify the key
        String key = "recovery." + userId;

        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Milliseconds since the epoch. getRecoveryTime returns this value, or 0 when none is
        // stored.
        long unixNow = new Date().getTime();
        editor.remove(key);
        editor.putLong(key, unixNow);

        editor.commit();
    }

    // Determine how many videos we have used
    public static int getVideosUsed() {
        int used = 0;
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return 0;
        }

        String fullKey = "bridanor.videos.used." + readUsername(context).toLowerCase();
        // Returns 0 until setVideosUsed has written a count for this username.
        used = prefs.getInt(fullKey, used);

        return used;
    }

    // Fetch the pro status of the current user
    public static void fetchProStatus() {
        // An empty argument map is sent, and the handler stores the result without notifying
        // anyone.
        Map<String, String> args = new HashMap<>();
        ApiClient.request("prostatus", args, new ProStatusHandler());
    }

    public static void fetchProStatusWithCallback(ProStatusCallback callback) {
        Map<String, String> args = new HashMap<>();
        // The handler holds the callback weakly, so it may never fire if its owner is collected
        // before the response arrives.
        ApiClient.request("prostatus", args, new ProStatusHandler(callback));
    }

    // Helper class used to parse the response from the api call above
    private static class ProStatusHandler implements ApiClient.ApiCallback {

        /**
         * Stays null for the no-argument constructor. A weak reference keeps a pending request
         * from holding the callback's owner in memory.
         */
        private WeakReference<ProStatusCallback> callback = null;

        private ProStatusHandler(ProStatusCallback cb) {
            callback = new WeakReference<>(cb);
        }
        private ProStatusHandler() {
            callback = null;
        }

        @Override
        public void onSuccess(Object resp) {
            if (resp == null) {
                return;
            }

            Class type = resp.getClass();
            // Only a JSONObject is parsed. Any other response type leaves the stored status
            // unchanged and skips the callback.
            if (type == JSONObject.class) {
                try {
                    boolean isPro = false;
                    int level = 0;
                    int videosAllowed = 0;
                    int videosUsed = 0;

                    // Try to parse as json
                    JSONObject dict = (JSONObject)resp;

                    if (dict.has("pro")) {
                        // ApiClient.toBoolean converts whatever type the server sent for "pro".
                        isPro = ApiClient.toBoolean(dict.get("pro"));
                    }
                    if (dict.has("level")) {
                        level = dict.getInt("level");
                    }
                    if (dict.has("videosAllowed")) {
                        videosAllowed = dict.getInt("videosAllowed");
                    }
                    if (dict.has("videosUsed")) {
                        videosUsed = dict.getInt("videosUsed");
                    }

                    // Save the status to disk
                    setPro(isPro);
                    // Each setter commits separately, and all of them use the username current
                    // when the response arrives. Missing fields are stored as 0 or false: a reply
                    // of only {"pro":true} stores videosAllowed 0, so getVideosMax returns 0
                    // rather than its default of 5.
                    setVideosUsed(videosUsed);
                    setVideosMax(videosAllowed);
                    setProLevel(level);

                    // Fired only after all four values are saved, so the callback can read them. A
                    // parsing exception skips both the remaining saves and the callback.
                    if (callback != null) {
                        ProStatusCallback cb = callback.get();
                        if (cb != null) {
                            // Fire the callback if it still exists
                            cb.call();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onError(VolleyError err) {
            // On a network error nothing is saved and the callback is not fired.
            return;
        }
    }

    // Save the profile style info
    public static void saveProfileStyle(String username, String color, String bgColor) {
        // Saves the style with image id 0, which also overwrites any stored image id.
        saveProfileStyleImage(username, color, bgColor, 0);
    }
    // Save the profile style info including the image id
    public static void saveProfileStyleImage(String username, String color, String bgColor, int imageId) {
        // The username is lower-cased here, so callers may pass it in any case. getProfile reads
        // with the already lower-cased name from readUsername.
        username = username.toLowerCase();
        String bgKey = keyProfileBgColor + "-" + username;
        String colorKey = keyProfileColor + "-" + username;
        String imageKey = keyProfileImage + "-" + username;

        // Uses the application context rather than any context the caller holds.
        // saveLoginCredentialsIn relies on this too.
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Removing a key before putting the new value has the same net result as a plain put
        // within one commit.
        editor.remove(bgKey);
        editor.remove(colorKey);
        editor.remove(imageKey);

        editor.putString(bgKey, bgColor);
        editor.putString(colorKey, color);
        editor.putInt(imageKey, imageId);

        editor.commit();
    }
    public static void saveProfileBio(String bio) {
        // The bio is keyed to the user logged in at call time.
        String username = getUsername().toLowerCase();
        String bioKey = keyProfileBio + "-" + username;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(bioKey);
        editor.putString(bioKey, bio);

        editor.commit();
    }
    public static void saveSetting(String key, Object value) {
        int userId = getUserId();
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        // Settings need a user id for their key suffix. With no user, nothing is written.
        if (userId == 0 || prefs == null) {
            return;
        }

        // For example, key "playSounds" for user 42 becomes "playSounds.42", which is the key
        // getSettings reads.
        key = key + "." + userId;

        SharedPreferences.Editor editor = prefs.edit();

        // Only Integer, Boolean and String values are written. Any other type produces an empty
        // commit.
        if (value instanceof Integer) {
            // Handle int
            editor.putInt(key, (int)value);
        } else if (value instanceof Boolean) {
            // Handle bool
            editor.putBoolean(key, (boolean)value);
        } else if (value instanceof String) {
            // Handle string
            editor.putString(key, (String)value);
        }

        editor.commit();
    }
    // Try to send the setting update to the API
    public static void pushSetting(String name, Object value) {
        int userId = getUserId();
        if (userId == 0) {
            return;
        }

        // Integers become decimal text and booleans become "1" or "0". Strings and other types are
        // sent as "".
        String sVal = "";

        if (value instanceof Integer) {
            // Handle int
           sVal += (int)value;
        } else if (value instanceof Boolean) {
            // Handle bool
            boolean newVal = (boolean)value;
           if (newVal) {
               sVal = "1";
           } else {
               sVal = "0";
           }
        }

        Map<String, String> args = new HashMap<>();
        // The default "settings" endpoint takes form fields such as "update[playSounds]" = "1".
        args.put("update[" + name + "]", sVal);

        String endpoint = "settings";
        if (name.equals("invisible")) {
            // Used a special endpoint for this setting
            endpoint = "invisible";

            // Change the args
            args.clear();
            // This endpoint takes the inverted value: setting "invisible" to true sends value "0",
            // and false sends "1".
            boolean on = sVal.equalsIgnoreCase("1");
            args.put("value", on ? "0" : "1");
        }

        // Also sent to the "invisible" endpoint, but with the value unchanged and an extra type of
        // "1".
        if (name.equals("messagable")) {
            // Used a special endpoint for this setting
            endpoint = "invisible";

            // Change the args
            args.clear();
            args.put("value", sVal);
            args.put("type", "1");
        }

        if (name.equals("callable")) {
            // Used a special endpoint for this setting
            endpoint = "callable";

            // Change the args
            args.clear();
            args.put("value", sVal);
        }

        // Captured as a final local so the anonymous callback below can read it.
        final boolean isSettings = endpoint.equalsIgnoreCase("settings");

        ApiClient.request(endpoint, args, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object resp) {
                // Only cache the response of the settings endpoint
                if (isSettings) {
                    // Only the "settings" endpoint's response is cached, stored as its toString()
                    // text under "settings".
                    CacheStore.saveCache("settings", resp.toString());
                }
            }

            @Override
            public void onError(VolleyError err) {

            }
        });

    }
    public static void saveProfileCode(String code) {
        String username = getUsername().toLowerCase();
        // The code is keyed to the user logged in at call time.
        String codeKey = keyProfileCode + "-" + username;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(codeKey);
        editor.putString(codeKey, code);

        editor.commit();
    }
    public static String getProfileCode() {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return "";
        }
        String username = getUsername().toLowerCase();
        String codeKey = keyProfileCode + "-" + username;

        // An empty string means no code is stored for this user.
        String code = prefs.getString(codeKey, "");
        return code;
    }
    // Define a way to get profile style info
    public static Map<String, Object> getProfile() {
        Map<String, Object> res = new HashMap<>();

        String username = getUsername();
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        // The keys use readUsername's lower-cased name, matching the keys saveProfileStyleImage
        // writes.
        String bgKey = keyProfileBgColor + "-" + username;
        String colorKey = keyProfileColor + "-" + username;
        String imageKey = keyProfileImage + "-" + username;

        // With no preferences the map holds empty colors and image 0.
        if (prefs == null) {
            res.put("profileColor", "");
            res.put("profileBGColor", "");
            res.put("profileImage", 0);
            saveProfileStyle(username, colorKey, bgKey);
        } else {
            res.put("profileColor", prefs.getString(colorKey, ""));
            res.put("profileBGColor", prefs.getString(bgKey, ""));
            res.put("profileImage", prefs.getInt(imageKey, 0));
        }
        // The user id is added on every path, 0 when no user is stored.
        res.put("userId", getUserId());
        return res;
    }

    public static String getProfileBio() {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return "";
        }
        // Lower-casing repeats what readUsername already did, so the key matches saveProfileBio's.
        String username = getUsername().toLowerCase();
        String bioKey = keyProfileBio + "-" + username;

        String bio = prefs.getString(bioKey, "");
        return bio;
    }
    // Mark the post score help as seen so that we don't re-display it
    public static void setPostScoreHelpSeen(boolean wasSeen) {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        // Writes are skipped with no user, because the key would end in ".0".
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        // For user 42 this key is "postScoreHelp.42".
        String key = keyPostScoreHelp + "." + userId;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, wasSeen);
        editor.commit();
    }
    public static boolean isPostScoreHelpSeen() {
        int userId = getUserId();
        // With no user id the help counts as unseen.
        if (userId == 0) {
            return false;
        }
        String key = keyPostScoreHelp + "." + userId;
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());

        boolean wasSeen = prefs.getBoolean(key, false);
        return wasSeen;
    }

    // Mark the social network help as seen so that we don't re-display it
    public static void setSocialNetworkHelpSeen(boolean wasSeen) {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        // The flag is per user id, so each account on the device sees the help once.
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        String key = keySocialNetworkHelp + "." + userId;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, wasSeen);
        editor.commit();
    }
    public static boolean isSocialNetworkHelpSeen() {
        int userId = getUserId();
        if (userId == 0) {
            return false;
        }
        String key = keySocialNetworkHelp + "." + userId;
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());

        boolean wasSeen = prefs.getBoolean(key, false);
        return wasSeen;
    }

    // Mark the social network discover help as seen so that we don't re-display it
    public static void setSocialNetworkHelpDiscoverSeen(boolean wasSeen) {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        // The discover-help flag is kept separately from the plain social-network flag, under its
        // own key per user.
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        String key = keySocialNetworkHelpDiscover + "." + userId;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, wasSeen);
        editor.commit();
    }
    public static boolean isSocialNetworkHelpDiscoverSeen() {
        int userId = getUserId();
        if (userId == 0) {
            return false;
        }
        String key = keySocialNetworkHelpDiscover + "." + userId;
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());

        boolean wasSeen = prefs.getBoolean(key, false);
        return wasSeen;
    }

    // Get the number of times a user has seen the post score help
    public static int getPostScoreHelpCount() {
        int userId = getUserId();
        // No user means a count of 0.
        if (userId == 0) {
            return 0;
        }
        String key = keyPostScoreHelpCount + "." + userId;

        int count = 0;
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        // The count is 0 until setPostScoreHelpCount stores one for this user.
        count = prefs.getInt(key, count);

        return count;
    }
    public static void setPostScoreHelpCount(int count) {
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        int userId = getUserId();
        if (userId == 0) {
            return;
        }

        // The caller supplies the new count. This method does not increment anything.
        String key = keyPostScoreHelpCount + "." + userId;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(key, count);
        editor.commit();
    }

    // Mark the help screen seen for a user
    public static void setHelpScreenSeen(boolean wasSeen) {
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        // For user 42 this key is "helpScreen.42".
        String key = "helpScreen." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        editor.putBoolean(key, wasSeen);

        editor.commit();
    }
    public static boolean isHelpScreenSeen() {
        int userId = getUserId();
        if (userId == 0) {
            return false;
        }
        String key = "helpScreen." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return false;
        }

        // The default false means the screen has not been seen yet.
        return prefs.getBoolean(key, false);
    }

    // Mark the privacy prompt seen for a user
    public static void setPrivacyPromptSeen(boolean wasSeen) {
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        // Stored per user id, like the other prompt flags, e.g. "privacyPrompt.42".
        String key = "privacyPrompt." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        editor.putBoolean(key, wasSeen);

        editor.commit();
    }
    public static boolean isPrivacyPromptSeen() {
        int userId = getUserId();
        if (userId == 0) {
            return false;
        }
        String key = "privacyPrompt." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return false;
        }

        return prefs.getBoolean(key, false);
    }

    // Mark the tos screen seen for a user
    public static void setTosSeen(boolean wasSeen) {
        int userId = getUserId();
        if (userId == 0) {
            return;
        }
        // Stored per user id, e.g. "tosScreen.42".
        String key = "tosScreen." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(key);
        editor.putBoolean(key, wasSeen);

        editor.commit();
    }
    public static boolean isTosSeen() {
        int userId = getUserId();
        if (userId == 0) {
            return false;
        }
        String key = "tosScreen." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return false;
        }

        // With no stored flag the terms count as unseen.
        return prefs.getBoolean(key, false);
    }

    // Change the videos used
    public static void setVideosUsed(int used) {
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Keyed by username rather than user id. ProStatusHandler writes it together with the max
        // and pro flags.
        String fullKey = "bridanor.videos.used." + readUsername(context).toLowerCase();
        editor.putInt(fullKey, used);

        editor.commit();
    }

    // Change the videos allowed by the user
    public static void setVideosMax(int max) {
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // getVideosMax reads this key and falls back to 5 when it is missing.
        String fullKey = "bridanor.videos.max." + readUsername(context).toLowerCase();
        editor.putInt(fullKey, max);

        editor.commit();
    }

    // Determine how many videos we can send
    public static int getVideosMax() {
        // The default of 5 applies when no preferences exist or nothing has been stored for this
        // username.
        int max = 5;
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return 5;
        }

        String fullKey = "bridanor.videos.max." + readUsername(context).toLowerCase();
        max = prefs.getInt(fullKey, max);

        return max;
    }

    // Change if this user is pro or not
    public static void setPro(boolean isPro) {
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // isProUser reads this same key.
        String fullKey = "bridanor.pro." + readUsername(context).toLowerCase();
        editor.putBoolean(fullKey, isPro);

        editor.commit();
    }

    // Change the pro level
    public static void setProLevel(int level) {
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Uses "bridanor.pro.level." so it cannot clash with the boolean "bridanor.pro.<username>"
        // key, except for a username beginning with "level.".
        String fullKey = "bridanor.pro.level." + readUsername(context).toLowerCase();
        editor.putInt(fullKey, level);

        editor.commit();
    }
    // Read the pro level, -1 if unknown
    public static int getProLevel() {
        // Distinguishes "never fetched" (-1) from a stored level of 0.
        int level = -1;
        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return -1;
        }

        String fullKey = "bridanor.pro.level." + readUsername(context).toLowerCase();
        level = prefs.getInt(fullKey, level);

        return level;
    }

    // Helper function to build a profile image url
    public static String buildProfileImageUrl(int userId, int imageId) {
        String url = "https://" + ApiClient.getServerHost() + "/profiles/" + userId + "-" + imageId + ".jpg";
        return url;
    }


    // Get the current password
    public static String getPassword() {
        // Uses the application context.
        String password = readPassword(BridaNor.getContext());
        return password;
    }

    // Get the stored password
    public static String readPassword(Context context) {
        String password = "";
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return "";
        }
        // This returns the session password exactly as saved by saveLoginCredentialsIn, not the
        // hash.
        password = prefs.getString(keyPassword, "");

        return password;
    }

    // Store the user's username, password and profile style
    public static boolean saveLoginCredentials(String username, String password, String profileImage, String profileCol, String profileBgCol, String profileBio) {

        try {
            Context context = BridaNor.getContext();
            // Any exception, including one from obtaining the context, is reported as false.
            return saveLoginCredentialsIn(username, password, context, profileImage, profileCol, profileBgCol, profileBio);
        } catch (Exception ex) {
            return false;
        }
    }

    // Helper method used to store user creds
    public static boolean saveLoginCredentialsIn(String username, String password, Context context, String profileImage, String profileCol, String profileBgCol, String profileBio) {
        boolean wasSaved = false;

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Both values go into an editor that is only committed after the style is saved below.
        editor.putString(keyUsername, username);
        editor.putString(keyPassword, password);

        try {
            // A non-numeric profileImage throws NumberFormatException, which skips the whole style
            // save. Username and password are still committed.
            int imageId = Integer.valueOf(profileImage);

            // This commits through its own editor and the application context, not through the
            // editor and context used here.
            saveProfileStyleImage(username, profileCol, profileBgCol, imageId);
        } catch (Exception ex) {
            // Ignore an invalid profile image id
        }

        editor.commit();

        // The method returns true whenever preferences exist. The result of commit() is not
        // checked.
        wasSaved = true;

        return wasSaved;
    }

    // Check to see if the specified pw is correct for the current user
    public static boolean checkPassword(String plainPw) {
        String currentUname = getUsername();
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return false;
        }

        // The hash and salt keys must match the ones saveHashedPassword built for the same
        // lower-cased name.
        String pwKey = keyPw + "-" + currentUname.toLowerCase();
        String saltKey = keyPwSalt + "-" + currentUname.toLowerCase();
        String storedPw = prefs.getString(pwKey, "");
        String saltPw = prefs.getString(saltKey, "");

        // No stored hash means there is nothing to check against, so the password is rejected.
        if (storedPw == null || storedPw.equals("") || storedPw.length() < 1) {
            // Whoops, no password exists for this user
            return false;
        }

        // Without the salt the key derivation cannot be repeated, so the password is rejected.
        if (saltPw == null || saltPw.equals("") || saltPw.length() < 1) {
            // Whoops, there seems to be no salt for this password
            return false;
        }

        // The salt was Base64-encoded with NO_WRAP when stored, and is decoded the same way to get
        // the original bytes.
        final byte[] saltBytes = Base64.decode(saltPw, Base64.NO_WRAP);
        String savedSignature = storedPw;
        // The same derivation with the same salt must produce the same string for the right
        // password.
        String checkSignature = CryptoUtils.pbkdf2Key(plainPw, saltBytes);

        // lets make sure that the hashes are identical
        return savedSignature.equals(checkSignature);
    }

    // Save (and overwrite) the current user account password
    public static void updatePassword(String plainPassword) {
        String uname = AccountManager.getUsername();
        // Without a current user there is no key to store the hash under.
        if (uname == null || uname.equals("")) {
            // No current user
            return;
        }

        // Only the hash and salt are replaced. The session password under keyPassword is left as
        // it was.
        AccountManager.saveHashedPassword(uname, plainPassword);
    }

    // Read the local device id stored for a username
    public static int readLocalUserId(String username) {
        int localId = 0;
        try {
            Context context = BridaNor.getContext();
            // Reads the "deviceId-local-<username>" entry through readLocalUserIdFor. Any
            // exception gives 0.
            localId = readLocalUserIdFor(username, context);
        } catch (Exception ex) {
            localId = 0;
        }
        return localId;
    }
    // Read the local device id of the current user
    private static int readLocalDeviceId(Context context) {
        int localId = 0;
        try {
            SharedPreferences prefs = BridaNor.getPreferences(context);
            if (prefs == null) {
                return 0;
            }
            // Keyed by the current username, so this finds the copy storeDeviceId wrote for that
            // user.
            String usernam = readUsername(context).toLowerCase();
            String localKey = keyDeviceId + "-local-" + usernam;
            localId = prefs.getInt(localKey, 0);
        } catch (Exception ex) {
            localId = 0;
        }
        return localId;
    }
    // Store a salted hash of the password for the given user
    public static void saveHashedPassword(String username, String plainPassword) {
        // A fresh random salt on every call means the stored hash changes even when the password
        // does not.
        byte[] pwSeed = CryptoUtils.randomSeed();
        String pwHash = CryptoUtils.pbkdf2Key(plainPassword, pwSeed);
        String pwSalt = Base64.encodeToString(pwSeed, Base64.NO_WRAP);

        Context context = BridaNor.getContext();
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }


        // This local variable shadows the field of the same name, which is why the field is
        // qualified with the class name.
        String keyPw = AccountManager.keyPw + "-" + username.toLowerCase();
        String saltPwKey = AccountManager.keyPwSalt + "-" + username.toLowerCase();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyPw, pwHash);
        editor.putString(saltPwKey, pwSalt);

        editor.commit();
    }
    public static int readLocalUserIdFor(String username, Context context) {
        int localId = 0;

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return 0;
        }
        // This is the same key storeDeviceId writes, so for "Alice" it reads
        // "deviceId-local-alice".
        String localKey = keyDeviceId + "-local-" + username.toLowerCase();
        localId = prefs.getInt(localKey, 0);

        return localId;
    }

    // Quickly query the nickname for one user
    public static String queryNickname(int uid, int senderId) {
        String nick = "";
        // Either id being 0 means there is no pair to look up, so "" is returned.
        if (uid == 0 || senderId == 0) {
            return nick;
        }

        try {
            CacheDatabase cache = BridaNor.getCacheDatabase();
            SQLiteDatabase nicknameDb = cache.getReadableDatabase();

            String nicknameQuery = cache.getNicknameQuery(uid, senderId);
            // CacheDatabase builds the SQL text. Any database or cursor error is caught below and
            // gives "".
            Cursor nickDbResponse = nicknameDb.rawQuery(nicknameQuery, null);
            try {
                // Only the first row is used when several rows match.
                if (nickDbResponse.getCount() > 0 && nickDbResponse.moveToFirst()) {
                    int columnIndex = nickDbResponse.getColumnIndex("nickname");
                    nick = nickDbResponse.getString(columnIndex);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                nickDbResponse.close();
            }
        } catch (Exception e) {
            // Unable to read this currently
        }

        return nick;
    }

    // Get the device id of the current user
    public static int getDeviceId() {
        // Uses the application context.
        int devId = readDeviceId(BridaNor.getContext());

        return devId;
    }
    public static int readDeviceId(Context context) {
        int deviceId = 0;
        try {
            SharedPreferences prefs = BridaNor.getPreferences(context);
            if (prefs == null) {
                return 0;
            }

            // The bare key is removed at logout, so a 0 here falls through to the local copy.
            deviceId = prefs.getInt(keyDeviceId, 0);

            // Use the local id as a fallback
            if (deviceId == 0) {
                // This fallback reads "deviceId-local-<username>" for the username currently
                // stored.
                deviceId = readLocalDeviceId(context);
            }
        } catch (Exception ex) {
            deviceId = 0;
        }

        return deviceId;
    }

    // Store the device id
    public static void setDeviceId(int deviceId) {
        Context context = BridaNor.getContext();
        storeDeviceId(deviceId, context);
    }
    // Helper to save the device id
    public static void storeDeviceId(int deviceId, Context context) {
        // The username must already be stored, or the local key becomes "deviceId-local-".
        String username = readUsername(context).toLowerCase();
        String localKey = keyDeviceId + "-local-" + username;

        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Both entries are written, so readDeviceId can still find the local copy after logout
        // removes the bare key.
        editor.putInt(keyDeviceId, deviceId);
        editor.putInt(localKey, deviceId);

        editor.commit();
    }

    // Clear the stored device id
    public static void clearDeviceId(String uname) {
        Context context = BridaNor.getContext();
        clearDeviceIdFor(uname, context);
    }
    public static void clearDeviceIdFor(String uname, Context context) {
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Removes "deviceId-<uname>" and the local copy. The bare deviceId key is left in place.
        String deviceKey = keyDeviceId + "-" + uname.toLowerCase();
        String localKey = keyDeviceId + "-local-" + uname.toLowerCase();

        editor.remove(deviceKey);
        editor.remove(localKey);

        editor.commit();
    }

    public static void clearCredentials(String uname) {
        try {
            // If preferences are null, prefs.edit() throws and the catch turns the call into a
            // no-op.
            SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
            SharedPreferences.Editor editor = prefs.edit();

            // Only the username-suffixed entries are removed. The bare username and password
            // session keys are cleared by clearSession.
            String usernameKey = keyUsername + "-" + uname.toLowerCase();
            String passwordKey = keyPassword + "-" + uname.toLowerCase();
            String pwKey = keyPw + "-" + uname.toLowerCase();
            String saltKey = keyPwSalt + "-" + uname.toLowerCase();

            editor.remove(usernameKey);
            editor.remove(passwordKey);
            editor.remove(pwKey);
            editor.remove(saltKey);

            editor.commit();
        } catch (Exception ex) {}
    }
    public static void deleteAccount() {
        int userId = getUserId();
        String username = getUsername();
        // Credentials are cleared before logout, because clearSession removes the username this
        // step needs.
        if (!username.equalsIgnoreCase("")) {
            clearCredentials(username);
        }

        // logout runs only when a user id is stored. The login screen is opened either way.
        if (userId > 0) {
            logout();
        }

        // Go back to the login screen
        try {
            // CLEAR_TOP removes activities above an existing login screen, and NEW_TASK is needed
            // because this starts from a non-activity context.
            Intent intent = new Intent(BridaNor.getInstance(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The "didDelete" extra tells the login screen how it was reached.
            intent.putExtra("didDelete", true);
            BridaNor.getInstance().startActivity(intent);
        } catch (Exception ex) {
            // Not able to display this error
        }
    }

    // The server refused this device's login: log out and show the login screen with its notice
    public static void forceLogout() {
        logout();

        try {
            Intent intent = new Intent(BridaNor.getInstance(), LoginActivity.class);
            // CLEAR_TASK empties the task before the login screen starts. It needs NEW_TASK, which
            // is added next.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("forceLogout", true);
            BridaNor.getInstance().startActivity(intent);
        } catch (Exception ex) {
            // Not able to display this error
        }
    }

    // Load any settings from the disk
    public static Map<String, Object> getSettings() {
        // With no user this is 0, so the keys below end in ".0" and normally return their
        // defaults.
        int userId = getUserId();

        Map<String, Object> settings = new HashMap<>();
        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        boolean useLastSent = true;
        // Each value falls back to the default shown when preferences are missing or nothing is
        // stored for this user.
        if (prefs != null) {
            useLastSent = prefs.getBoolean("useLastSent." + userId, useLastSent);
        }

        int defaultViews = 5;
        if (prefs != null) {
            defaultViews = prefs.getInt("defaultViews." + userId, defaultViews);
        }

        int defaultTime = 30;
        if (prefs != null) {
            defaultTime = prefs.getInt("defaultTime." + userId, defaultTime);
        }

        // 86400 is the number of seconds in one day.
        int defaultPageTime = 86400;
        if (prefs != null) {
            defaultPageTime = prefs.getInt("defaultPageTime." + userId, defaultPageTime);
        }

        int defaultExpireMode = 1;
        if (prefs != null) {
            defaultExpireMode = prefs.getInt("defaultExpireMode." + userId, defaultExpireMode);
        }

        int defaultLockMode = 2;
        if (prefs != null) {
            defaultLockMode = prefs.getInt("defaultLockMode." + userId, defaultLockMode);
        }

        int defaultLanguage = 0;
        if (prefs != null) {
            defaultLanguage = prefs.getInt("defaultLanguage." + userId, defaultLanguage);
        }

        int lockDevice = 5;
        if (prefs != null) {
            lockDevice = prefs.getInt("lockDevice." + userId, lockDevice);
        }

        boolean usePasscode = false;
        if (prefs != null) {
            usePasscode = prefs.getBoolean("usePasscode." + userId, usePasscode);
        }

        boolean saveCameraRoll = false;
        if (prefs != null) {
            saveCameraRoll = prefs.getBoolean("saveCameraRoll." + userId, saveCameraRoll);
        }

        boolean saveCover = false;
        if (prefs != null) {
            saveCover = prefs.getBoolean("saveCover." + userId, saveCover);
        }

        boolean saveSecret = false;
        if (prefs != null) {
            saveSecret = prefs.getBoolean("saveSecret." + userId, saveSecret);
        }

        boolean playSounds = true;
        if (prefs != null) {
            playSounds = prefs.getBoolean("playSounds." + userId, playSounds);
        }

        boolean autoLogout = false;
        if (prefs != null) {
            autoLogout = prefs.getBoolean("autoLogout." + userId, autoLogout);
        }

        boolean showMessageCount = true;
        if (prefs != null) {
            showMessageCount = prefs.getBoolean("showMessageCount." + userId, showMessageCount);
        }

        boolean vibrateAlert = true;
        if (prefs != null) {
            vibrateAlert = prefs.getBoolean("vibrateAlert." + userId, vibrateAlert);
        }

        boolean largerFont = false;
        if (prefs != null) {
            largerFont = prefs.getBoolean("largerFont." + userId, largerFont);
        }

        int sortMessages = 0;
        if (prefs != null) {
            sortMessages = prefs.getInt("sortMessages." + userId, sortMessages);
        }

        int sortComments = 0;
        if (prefs != null) {
            sortComments = prefs.getInt("sortComments." + userId, sortComments);
        }

        boolean skipUrlWarning = false;
        if (prefs != null) {
            // The stored key spells "URL" in capitals, matching the map key below but not the
            // local variable's spelling.
            skipUrlWarning = prefs.getBoolean("skipURLWarning." + userId, skipUrlWarning);
        }

        // Save these
        settings.put("defaultViews", defaultViews);
        // The map keys match the preference names without the user id suffix, so saveSetting(name,
        // value) round-trips through this map.
        settings.put("useLastSent", useLastSent);
        settings.put("defaultLockMode", defaultLockMode);
        settings.put("defaultLanguage", defaultLanguage);
        settings.put("defaultTime", defaultTime);
        settings.put("defaultPageTime", defaultPageTime);
        settings.put("defaultExpireMode", defaultExpireMode);
        settings.put("saveCameraRoll", saveCameraRoll);
        settings.put("saveCover", saveCover);
        settings.put("saveSecret", saveSecret);
        settings.put("lockDevice", lockDevice);
        settings.put("usePasscode", usePasscode);
        settings.put("playSounds", playSounds);
        settings.put("vibrateAlert", vibrateAlert);
        settings.put("autoLogout", autoLogout);
        settings.put("showMessageCount", showMessageCount);
        settings.put("largerFont", largerFont);
        settings.put("sortMessages", sortMessages);
        settings.put("sortComments", sortComments);
        settings.put("skipURLWarning", skipUrlWarning);

        return settings;
    }

    // Find out the last relock time
    public static long getRecoveryTime() {
        int userId = getUserId();
        // The same user-id rule as saveRecoveryTime applies, so no user means 0.
        if (userId == 0) {
            // Can't process a ui for a nonexistent user
            return 0;
        }

        // Specify the key
        String key = "recovery." + userId;

        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
        if (prefs == null) {
            return 0;
        }

        // Returns milliseconds since the epoch, or 0 when no recovery time has been saved.
        long seenTime = prefs.getLong(key, 0);
        return seenTime;
    }

    // Switch out an entire user
    public static void switchUser(String oldUname, String uname, String password) {
        // Transitioning to a new user for the same device, let's switch all of the info
        int deviceId = getDeviceId();
        // Device id, user id, password and profile are captured first, because the steps below
        // remove or re-key them under the old username.
        int oldUserId = getUserId();
        String oldPw = getPassword();
        String lastExistingUname = oldUname;
        Map<String, Object> profile = getProfile();

        Integer profImage = (Integer)profile.get("profileImage");
        String profCol = (String)profile.get("profileColor");
        String backCol = (String)profile.get("profileBGColor");

        // Removes the old name's suffixed entries, including its password hash and salt.
        clearCredentials(lastExistingUname);
        saveHashedPassword(uname, password);

        // The new username replaces the session username, while the session password stays the old
        // one read above. The image "0" writes a blank style that is overwritten at the end.
        saveLoginCredentials(uname, oldPw, "0", "", "", "");
        clearDeviceId(lastExistingUname);
        // Runs after the new username is saved, so storeDeviceId writes the local copy under the
        // new name.
        setDeviceId(deviceId);
        // storeUserId also reads the username, so the new name gets its "userId-local-" copy only
        // because it was saved above.
        setUserId(oldUserId);

        // Copies the old profile style to the new name. The lower-cased name is used as the key.
        saveProfileStyleImage(uname, profCol, backCol, profImage);
    }


    /**
     * Lets callers of fetchProStatusWithCallback react once the pro status, level and video counts
     * are stored. ProStatusHandler holds it through a weak reference.
     */
    public static interface ProStatusCallback {
        void call();
    }
}
