/*
 * Static helpers for pages that style reaction buttons and animate their counters, keep page
 * passwords in SharedPreferences per page and user, and share those passwords by encrypting them
 * with each device's RSA public key. Page creation first fetches the user's device keys, then
 * generates a random pin that becomes the page password. It also makes a verification pair
 * encrypted with that pin, posts everything with the caller's params, and saves the pin locally on
 * success. A page check, run on a worker thread through PageCheckCallback and PageCheckTask,
 * decrypts offered answer keys with the local private key and proves each one against the page's
 * verification pair. It then stores the passwords it accepts and re-encrypts known passwords for
 * the listed devices, reporting both lists to the server. URL builders, count and aspect-ratio
 * formatting and a tag pattern complete the class.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.github.mmin18.widget.RealtimeBlurView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageNewMessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import com.android.volley.VolleyError;
import androidx.core.content.ContextCompat;
import org.cryptonode.jncryptor.AES256JNCryptor;

public class PageHelper {

    /**
     * Host for full page images from buildPageImageUrl; thumbnails and comment images use
     * pageImageHost instead.
     */
    static String pageHost = "page.messenger.example";
    static String pageImageHost = "page-img-cdn.messenger.example";

    /**
     * Reaction codes used throughout: 0 none, 1 like, 2 dislike. Tags record selection (1
     * selected, 0 not), and applyReactionState reads them back to detect a change. Any other code
     * leaves the tags as they were but still styles both buttons as unselected.
     */
    public static void applyReactionButtonStyle(int currentReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton,
            PageActivity.ReactionStyle pageTheme) {
        // Tags are only updated for the known reaction values
        if (currentReaction == 0) {
            likeButton.setTag(0);
            dislikeButton.setTag(0);
        } else if (currentReaction == 1) {
            likeButton.setTag(1);
            dislikeButton.setTag(0);
        } else if (currentReaction == 2) {
            likeButton.setTag(0);
            dislikeButton.setTag(1);
        }
        // Comment-row buttons with these ids use a 12dip base size and the others 14. The selected
        // button grows by 2, so a liked comment's like button becomes 14dip.
        int likeFontSize = (likeButton.getId() == R.id.pageMessageCommentLike) ? 12 : 14;
        int dislikeFontSize = (dislikeButton.getId() == R.id.pageMessageCommentDislike) ? 12 : 14;
        String likeIcon = String.valueOf('\uf426');
        String dislikeIcon = String.valueOf('\uf428');
        likeButton.setText(likeIcon);
        dislikeButton.setText(dislikeIcon);
        likeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentReaction == 1 ? likeFontSize + 2 : likeFontSize);
        dislikeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentReaction == 2 ? dislikeFontSize + 2 : dislikeFontSize);
        // Without a theme, color resources pick the selected or unselected tint and text color for
        // each button independently.
        if (pageTheme == null) {
            ColorStateList c_likeButtonSelected = ContextCompat.getColorStateList(BridaNor.getContext(), R.color.like_button_selected);
            ColorStateList c_dislikeButtonSelected = ContextCompat.getColorStateList(BridaNor.getContext(), R.color.dislike_button_selected);
            ColorStateList c_unselectReaction = ContextCompat.getColorStateList(BridaNor.getContext(), R.color.unselect_reaction_color);
            ColorStateList c_whiteGrayButton = ContextCompat.getColorStateList(BridaNor.getContext(), R.color.white_gray_button);
            ColorStateList c_new7070Button = ContextCompat.getColorStateList(BridaNor.getContext(), R.color.new7070_button);
            likeButton.setBackgroundTintList(currentReaction == 1 ? c_likeButtonSelected : c_unselectReaction);
            dislikeButton.setBackgroundTintList(currentReaction == 2 ? c_dislikeButtonSelected : c_unselectReaction);
            likeButton.setTextColor(currentReaction == 1 ? c_whiteGrayButton : c_new7070Button);
            dislikeButton.setTextColor(currentReaction == 2 ? c_whiteGrayButton : c_new7070Button);
        } else {
            // With a theme, both labels use the hint color and state-list animators are removed.
            // The selected button takes the header colors and the other takes the background
            // colors.
            likeButton.setTextColor(pageTheme.hintColor);
            dislikeButton.setTextColor(pageTheme.hintColor);
            likeButton.setStateListAnimator(null);
            dislikeButton.setStateListAnimator(null);
            likeButton.setBackgroundTintList(currentReaction == 1 ? pageTheme.headerColors : pageTheme.backgroundColors);
            dislikeButton.setBackgroundTintList(currentReaction == 2 ? pageTheme.headerColors : pageTheme.backgroundColors);
        }
    }

    /**
     * Animated update with default colors and no theme, the same as updateReactionCountsAnimated
     * with animated set to true.
     */
    public static void updateReactionCounts(int currentReaction, int newReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton,
            TextSwitcher counterSwitcher, int newCount) {
        updateReactionCountsAnimated(currentReaction, newReaction, likeButton, dislikeButton, counterSwitcher, newCount, true);
    }

    /**
     * Always animated; passes a caller-chosen counter color and page theme through to
     * applyReactionState.
     */
    public static void updateReactionCountsStyled(int currentReaction, int newReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton,
            TextSwitcher counterSwitcher, int newCount,
            ColorStateList currentColorState,
            PageActivity.ReactionStyle pageTheme) {
        applyReactionState(currentReaction, newReaction, likeButton, dislikeButton, counterSwitcher, newCount, currentColorState, pageTheme, true);
    }

    /**
     * Restyles the buttons only when their stored tags disagree with newReaction, then recolors
     * and updates the counter. The tags decide whether styling is redone; currentReaction only
     * picks the current counter color.
     */
    public static void applyReactionState(int currentReaction, int newReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton,
            TextSwitcher counterSwitcher, int newCount,
            ColorStateList currentColorState,
            PageActivity.ReactionStyle pageTheme,
            boolean animated) {
        int currentLikeTag = 0;
        int currentDislikeTag = 0;
        // A null button, a null tag, or a tag that is not an Integer all count as 0 (unselected).
        try {
            currentLikeTag = (likeButton == null || likeButton.getTag() == null) ? 0 : (int) likeButton.getTag();
        } catch (Exception e) {
        }
        try {
            currentDislikeTag = (dislikeButton == null || dislikeButton.getTag() == null) ? 0 : (int) dislikeButton.getTag();
        } catch (Exception e2) {
        }
        // Example: like tag 1, dislike tag 0 and newReaction 2 are true through both the first and
        // the last clause, so the buttons are restyled for a dislike. Matching tags, such as like
        // 1 with newReaction 1, skip the restyle.
        boolean stateChanged =
                (currentLikeTag == 1 && newReaction != 1) ||
                        (currentLikeTag == 0 && newReaction == 1) ||
                        (currentDislikeTag == 1 && newReaction != 2) ||
                        (currentDislikeTag == 0 && newReaction == 2);
        if (stateChanged) {
            applyReactionButtonStyle(newReaction, likeButton, dislikeButton, pageTheme);
        }
        int currentCount = 0;
        // The shown count is parsed back with the same default-locale integer format used to write
        // it, so grouped text reads as one number. Text that fails to parse leaves 0.
        try {
            currentCount = NumberFormat.getIntegerInstance().parse(((TextView) counterSwitcher.getCurrentView()).getText().toString()).intValue();
        } catch (Exception e3) {
        }
        ColorStateList nextColorState = null;
        // With no color given, the current view's color follows currentReaction and the next
        // view's color follows newReaction (neutral, like or dislike). An unknown code gives a
        // null color. A color that is given is used for both views.
        if (currentColorState == null) {
            currentColorState = currentReaction == 0
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.reaction_neutral_button)
                    : currentReaction == 1
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.like_button_selected)
                    : currentReaction == 2
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.dislike_button_selected)
                    : null;
            nextColorState = newReaction == 0
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.reaction_neutral_button)
                    : newReaction == 1
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.like_button_selected)
                    : newReaction == 2
                    ? ContextCompat.getColorStateList(BridaNor.getContext(), R.color.dislike_button_selected)
                    : null;
        } else {
            nextColorState = currentColorState;
        }
        // The TextSwitcher holds two views, and setText brings the next one in, so it is colored
        // for the new reaction before the switch.
        TextView currentView = (TextView) counterSwitcher.getCurrentView();
        TextView nextView = (TextView) counterSwitcher.getNextView();
        currentView.setTextColor(currentColorState);
        nextView.setTextColor(nextColorState);
        // Non-animated mode sets the current view in place. Animated mode slides up when the count
        // rises and down when it falls. An equal count, such as 5 to 5, changes no text and does
        // not switch views.
        if (!animated) {
            counterSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(newCount));
        } else if (newCount > currentCount) {
            counterSwitcher.setInAnimation(counterSwitcher.getContext(), R.anim.slide_up_in);
            counterSwitcher.setOutAnimation(counterSwitcher.getContext(), R.anim.slide_up_out);
            counterSwitcher.setText(NumberFormat.getIntegerInstance().format(newCount));
        } else if (newCount < currentCount) {
            counterSwitcher.setInAnimation(counterSwitcher.getContext(), R.anim.slide_down_in);
            counterSwitcher.setOutAnimation(counterSwitcher.getContext(), R.anim.slide_down_out);
            counterSwitcher.setText(NumberFormat.getIntegerInstance().format(newCount));
        }
    }

    /**
     * Uses default colors and no theme; animated chooses between sliding the new count in and
     * setting it in place.
     */
    public static void updateReactionCountsAnimated(int currentReaction, int newReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton,
            TextSwitcher counterSwitcher, int newCount, boolean animated) {
        applyReactionState(currentReaction, newReaction, likeButton, dislikeButton, counterSwitcher, newCount, null, null, animated);
    }

    /**
     * Decrypts verifyKey with pageKey as the password and checks that the plain text equals
     * verifyPassword exactly. Null inputs, or ones shorter than 6, 10 and 10 characters
     * respectively, fail at once. Any decryption error also yields false.
     */
    public static boolean verifyPagePassword(String pageKey, String verifyKey, String verifyPassword) {
        if (pageKey == null || pageKey.length() < 6 || verifyKey == null || verifyKey.length() < 10 ||
                verifyPassword == null || verifyPassword.length() < 10) {
            return false;
        }
        byte[] plainText = null;
        try {
            // The native RNCryptor path takes the encoded text as is, while the JNCryptor path
            // Base64-decodes it first; both use pageKey as the password.
            if (CryptoUtils.loadNativeLibrary()) {
                RNCryptorNative RNCryptor = new RNCryptorNative();
                plainText = RNCryptor.decrypt(verifyKey, pageKey);
            } else {
                AES256JNCryptor decrypter = new AES256JNCryptor();
                plainText = decrypter.decryptData(Base64.decode(verifyKey, 0), pageKey.toCharArray());
            }
        } catch (Exception e) {
        }
        if (plainText == null) return false;
        return verifyPassword.equals(new String(plainText));
    }

    /**
     * Sends with no callback, so neither the result nor an error is observed here. The page id
     * travels under the messageId key.
     */
    public static void sendPageReaction(int pageId, int reaction) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", "" + pageId);
        params.put("reaction", "" + reaction);
        ApiClient.request("pageReaction", params, null);
    }

    /**
     * PageCheckCallback carries this page id and password to handlePageCheckResult, which runs on
     * a new thread once the server answers.
     */
    public static void checkPage(int pageId, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageId", "" + pageId);
        ApiClient.request("pageCheck", params, new PageCheckCallback(pageId, password));
    }

    /**
     * Uses page id 0 and no password, so handlePageCheckResult resolves each key entry from stored
     * or decrypted passwords.
     */
    public static void checkPageWithDefaults() {
        checkPage(0, null);
    }

    // Fetches the user's device keys, then creates the page with a new page password encrypted for each device
    public static void createPage(Map params, PageCallback callback, WeakReference<Activity> activityRef) {
        // Error code 1 means a request failed; onUserKeysReceived uses 3 when the key lookup does
        // not report success.
        ApiClient.request("userKeys", null, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                PageHelper.onUserKeysReceived(result, params, callback, activityRef);
            }

            @Override
            public void onError(VolleyError error) {
                if (callback != null)
                    callback.onError(1);
            }
        });
    }

    /**
     * Nothing happens once the activity has been released. An exception thrown before the
     * createPage request ends the flow without calling the callback.
     */
    private static void onUserKeysReceived(Object result, Map<java.lang.String,java.lang.Object> params, PageCallback callback, WeakReference<Activity> activityRef) {
        final Activity activity = activityRef.get();
        if (activity == null)
            return;
        try {
            JSONObject jsonResult = (JSONObject) result;
            if (jsonResult.has("result") && ApiClient.toBoolean(jsonResult.get("result"))) {
                JSONArray passwordArray = new JSONArray();
                // The 86-character pin is the page password: each device gets it encrypted with
                // that device's public key, and it is saved locally on success. The 256-character
                // random string is encrypted with the pin, so verifyPagePassword can later prove a
                // decrypted pin against the pair.
                String pin = CryptoUtils.randomString(86);
                String verificationPageKey = CryptoUtils.randomString(256);
                byte[] encrypted = null;
                String verificationPassword = "";
                try {
                    if (CryptoUtils.loadNativeLibrary()) {
                        RNCryptorNative RNCryptor = new RNCryptorNative();
                        encrypted = RNCryptor.encrypt(verificationPageKey, pin);
                    } else {
                        AES256JNCryptor cryptor = new AES256JNCryptor();
                        // The Java ciphertext is Base64-encoded without line wraps, matching the
                        // Base64.decode in verifyPagePassword's Java branch.
                        encrypted = Base64.encode(cryptor.encryptData(verificationPageKey.getBytes(), pin.toCharArray()), Base64.NO_WRAP);
                    }
                    // If encryption fails, verify_key is sent as an empty string.
                    verificationPassword = new String(encrypted);
                } catch (Exception e) {
                }
                int fuid = AccountManager.getUserId();
                JSONArray keys = new JSONArray();
                try {
                    keys = jsonResult.getJSONArray("data");
                } catch (Exception e2) {
                }
                // One item per device key, each tagged with the current user id. An entry with an
                // unparsable key or any JSON error is skipped, so passwords may cover fewer
                // devices than the data lists.
                for (int k = 0; k < keys.length(); k++) {
                    try {
                        JSONObject keyObject = keys.getJSONObject(k);
                        int did = keyObject.getInt("id");
                        String publicKeyEncoded = keyObject.getString("pem");
                        PublicKey publicKey = CryptoUtils.parsePublicKey(publicKeyEncoded);
                        if (publicKey != null) {
                            // Padding is true only when usePadding is present and equals 1. The
                            // item stores it as 1 or 0, the same flag decryptPageKey takes.
                            boolean usePadding = (keyObject.has("usePadding") && keyObject.getInt("usePadding") == 1);
                            String encodedKey = CryptoUtils.encryptWithPublicKey(pin, publicKey, usePadding);
                            JSONObject item = new JSONObject();
                            item.put("uid", fuid);
                            item.put("did", did);
                            item.put("key", encodedKey);
                            item.put("padding", usePadding ? 1 : 0);
                            passwordArray.put(item);
                        }
                    } catch (Exception e3) {
                    }
                }
                JSONObject newPageParams = new JSONObject();
                newPageParams.put("verify_pw", verificationPageKey);
                newPageParams.put("verify_key", verificationPassword);
                newPageParams.put("passwords", passwordArray);
                // Caller params are copied last, so a caller key named verify_pw, verify_key or
                // passwords replaces the generated value.
                for (String key : params.keySet()) {
                    newPageParams.put(key, params.get(key));
                }
                ApiClient.requestJson("createPage", newPageParams, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object pageResult) {
                        try {
                            // Only a JSONObject with a true result and a pageId stores the pin
                            // locally; the callback gets the raw result either way.
                            if (pageResult.getClass() == JSONObject.class) {
                                JSONObject jsonResult = (JSONObject) pageResult;
                                if (jsonResult.has("result") && ApiClient.toBoolean(jsonResult.get("result"))) {
                                    PageHelper.savePagePassword(jsonResult.getInt("pageId"), pin);
                                }
                            }
                        } catch (Exception e) {
                        }
                        if (callback != null)
                            callback.onResult(pageResult);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (callback != null)
                            callback.onError(1);
                    }
                });
            } else {
                callback.onError(3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Results of createPage. Error code 1 means a request failed, and 3 means the key lookup was
     * not successful.
     */
    public interface PageCallback {
        void onResult(Object result);
        void onError(int errorCode);
    }

    /**
     * Removes this page's stored password for the current user. It does nothing when the user id
     * or page id is 0 or preferences are unavailable. commit writes synchronously.
     */
    public static void clearPagePassword(int pageId) {
        if (AccountManager.getUserId() == 0 || pageId == 0)
            return;

        SharedPreferences settings = BridaNor.getPreferences(BridaNor.getContext());
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(passwordPrefKey(pageId));
        editor.commit();
    }

    /**
     * Counts below 10000 print in full. From 10000 to 999999 they are divided by 1000, rounded to
     * whole units and given the char 75 suffix. From one million up they are divided by a million
     * with at most one decimal and given the char 77 suffix. Examples: 9999 gives 9999, 12345
     * gives 12 plus its suffix, and 1500000 gives 1.5 plus its suffix. Negative counts print in
     * full.
     */
    public static String formatCount(int count) {
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        String formatted = "";
        int smallNumber = 10000;
        int largeNumber = 1000000;
        if (count >= largeNumber) {
            float shrunk = (count / (float) largeNumber);
            formatted = decimalFormat.format(shrunk) + (char) 77;
        } else if (count >= smallNumber) {
            float shrunk = (count / (float) 1000);
            decimalFormat = new DecimalFormat("#");
            formatted = decimalFormat.format(shrunk) + (char) 75;
        } else {
            formatted = "" + count;
        }
        return formatted;
    }

    /**
     * Returns null for a non-positive user or page id, missing preferences, or an empty stored
     * value; otherwise it returns the saved password.
     */
    public static String getPagePassword(int pageId) {
        if (AccountManager.getUserId() <= 0 || pageId <= 0)
            return null;

        SharedPreferences settings = BridaNor.getPreferences(BridaNor.getContext());
        if (settings == null)
            return null;
        String key = settings.getString(passwordPrefKey(pageId), "");

        if (key.equalsIgnoreCase("") || key.length() <= 0)
            return null;
        return key;
    }

    /**
     * Decrypts enc with this device's private key, passing padding through to CryptoUtils. Returns
     * null when no private key is available.
     */
    public static String decryptPageKey(String enc, boolean padding) {
        PrivateKey privateKey = CryptoUtils.loadPrivateKey();
        String pageKey = null;
        if (privateKey != null)
            pageKey = CryptoUtils.decryptRsaBase64(enc, privateKey, padding);
        return pageKey;
    }

    /**
     * Each alist entry names a page (pid) and its candidate keys. The first key that decrypts to a
     * password passing the page's verification pair is saved for pid, and its answerId is
     * collected. The remaining keys for that page are then skipped. Returns the approved ids; the
     * list is empty when there is no private key or no entries, and malformed entries are skipped.
     */
    public static JSONArray unlockPageWithAnswers(JSONArray alist) {
        String pageKey = null;
        PrivateKey privateKey = CryptoUtils.loadPrivateKey();
        JSONArray approvedAnswers = new JSONArray();
        if (privateKey == null || alist.length() <= 0)
            return approvedAnswers;
        for (int a = 0; a < alist.length(); a++) {
            try {
                JSONObject alistJSONObject = alist.getJSONObject(a);
                int pid = alistJSONObject.getInt("pid");
                JSONArray practiceList = alistJSONObject.getJSONArray("keys");
                // Missing verify fields become empty strings, which fail verifyPagePassword's
                // length checks, so such a page approves nothing.
                String verifyPassword = alistJSONObject.has("verify_pw") ? alistJSONObject.getString("verify_pw") : "";
                String verifyKey = alistJSONObject.has("verify_key") ? alistJSONObject.getString("verify_key") : "";
                for (int p = 0; p < practiceList.length(); p++) {
                    try {
                        JSONObject practiceJSONObject = practiceList.getJSONObject(p);
                        int practiceId = practiceJSONObject.getInt("answerId");
                        String encKey = practiceJSONObject.getString("key");
                        boolean padding = ApiClient.toBoolean(practiceJSONObject.get("padding"));
                        pageKey = decryptPageKey(encKey, padding);
                        if (verifyPagePassword(pageKey, verifyKey, verifyPassword)) {
                            approvedAnswers.put(practiceId);
                            savePagePassword(pid, pageKey);
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e2) {
            }
        }
        return approvedAnswers;
    }

    /**
     * Runs on the worker thread started by PageCheckCallback, so its network requests and
     * preference writes happen off the caller's thread. A missing result key throws and is caught,
     * ending the handler with nothing sent.
     */
    static void handlePageCheckResult(Object result, int pageId, String password) {
        try {
            if (result != null &&
                    result.getClass() == JSONObject.class) {
                JSONObject jsonResult = (JSONObject) result;
                if (ApiClient.toBoolean(jsonResult.get("result"))) {
                    JSONArray plist = new JSONArray();
                    JSONArray alist = new JSONArray();
                    if (jsonResult.has("alist"))
                        alist = jsonResult.getJSONArray("alist");

                    if (jsonResult.has("plist"))
                        plist = jsonResult.getJSONArray("plist");

                    // Answers are unlocked first, and savePagePassword commits synchronously.
                    // Passwords saved here are therefore found by buildPasswordKeys in the same
                    // pass. A missing alist or plist counts as empty.
                    JSONArray approvedAnswers = unlockPageWithAnswers(alist);
                    JSONArray updateList = buildPasswordKeys(0, plist, password);

                    // Send approved answers to server
                    if (approvedAnswers.length() > 0) {
                        Map<String, Object> approveParams = new HashMap<>();
                        approveParams.put("answerIds", approvedAnswers);
                        ApiClient.request("approvePageAnswer", approveParams, null);
                    }

                    // Send plist key changes to server
                    if (updateList.length() > 0) {
                        Map<String, Object> updateParams = new HashMap<>();
                        updateParams.put("keys", updateList);
                        ApiClient.request("updatePagePassword", updateParams, null);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * For each source entry, finds the page password and encrypts it with the entry's device
     * public key, returning items with pid, did, uid, key and padding. A nonzero pageId uses the
     * given password for every entry, or for a positive id with no password the stored one. With
     * pageId 0, each pid is resolved once and cached in passwordMap.
     */
    public static JSONArray buildPasswordKeys(int pageId, JSONArray sourceData, String password) {
        Map<Integer, String> passwordMap = new HashMap<>();
        String pagePassword = password;
        if (pageId > 0 && (password == null || password.length() == 0)) {
            pagePassword = getPagePassword(pageId);
            passwordMap.put(pageId, pagePassword);
        }
        JSONArray passwordKeys = new JSONArray();
        for (int a = 0; a < sourceData.length(); a++) {
            try {
                JSONObject sourceDataJSONObject = sourceData.getJSONObject(a);
                int did = sourceDataJSONObject.getInt("did");
                int fuid = sourceDataJSONObject.getInt("uid");
                int pid = sourceDataJSONObject.getInt("pid");

                String pessdkey = "";
                if (pageId != 0)
                    pessdkey = pagePassword;
                else if (passwordMap.containsKey(pid))
                    pessdkey = passwordMap.get(pid);
                else {
                    // Local storage is tried first, then the entry's own pageKey decrypted with
                    // this device's key; an entry with neither is skipped. Example: two entries
                    // for pid 7 with nothing stored: the first decrypts and caches the password,
                    // and the second reuses the cached value. Cached values are not written to
                    // preferences.
                    pessdkey = getPagePassword(pid);
                    if (pessdkey == null || pessdkey.length() == 0) {
                        if (sourceDataJSONObject.has("pageKey") && sourceDataJSONObject.get("pageKey") != null &&
                                sourceDataJSONObject.getString("pageKey").length() > 0) {
                            pessdkey = decryptPageKey(sourceDataJSONObject.getString("pageKey"),
                                    ApiClient.toBoolean(sourceDataJSONObject.get("pageKeyPadding")));
                        }
                        if (pessdkey == null || pessdkey.length() == 0)
                            continue;
                    }
                    passwordMap.put(pid, pessdkey);
                }
                // An entry without a usable pem is dropped, and a JSON error skips only that
                // entry.
                PublicKey pubKey = CryptoUtils.parsePublicKey(sourceDataJSONObject.getString("pem"));
                if (pubKey != null) {
                    boolean usePadding = ApiClient.toBoolean(sourceDataJSONObject.get("usePadding"));
                    String encodedKey = CryptoUtils.encryptWithPublicKey(pessdkey, pubKey, usePadding);
                    JSONObject item = new JSONObject();
                    item.put("pid", pid);
                    item.put("did", did);
                    item.put("uid", fuid);
                    item.put("key", encodedKey);
                    item.put("padding", usePadding ? 1 : 0);
                    passwordKeys.put(item);
                }
            } catch (Exception e) {
            }
        }
        return passwordKeys;
    }

    public static String getPageImageUrl(int pageId, int timestamp, int userId) {
        return buildPageImageUrl(pageId, timestamp, userId, "b");
    }

    /**
     * Example: pageId 5, timestamp 100, userId 9 with prefix b gives path /pages/b-5-100-9.jpg on
     * pageHost over https.
     */
    public static String buildPageImageUrl(int pageId, int timestamp, int userId, String prefix) {
        String imagePath = "/pages/" + prefix + "-" + pageId + "-" + timestamp + "-" + userId + ".jpg";
        return "https://" + pageHost + imagePath;
    }

    public static String getPageThumbnailUrl(int pageId, int timestamp) {
        return buildPageThumbnailUrl(pageId, timestamp, "");
    }

    /**
     * hash must not be null. An empty hash adds no query; any other value is appended as the s
     * parameter.
     */
    public static String buildPageThumbnailUrl(int pageId, int timestamp, String hash) {
        String imagePath = "/pages/p-" + pageId + "-" + timestamp +
                ".jpg" + (hash.length() > 0 ? "?s=" + hash : "");
        return "https://" + pageImageHost + imagePath;
    }

    /**
     * Comment images use the c- prefix on pageImageHost, so comment 3 at timestamp 50 gives
     * /pages/c-3-50.jpg.
     */
    public static String getCommentImageUrl(int commentId, int timestamp) {
        String imagePath = "/pages/c-" + commentId + "-" + timestamp + ".jpg";
        return "https://" + pageImageHost + imagePath;
    }

    /**
     * Removes every RealtimeBlurView child of view's parent, view included if it is one. Nothing
     * happens when view is null, its parent is not a ViewGroup, or it is the only child.
     */
    public static void removeBlurViews(View view) {
        if (view == null) {
            return;
        }
        ViewGroup parent;
        int count;
        try {
            parent = (ViewGroup) view.getParent();
            count = parent.getChildCount();
            if (count <= 1)
                return;
        } catch (Exception e2) {
            return;
        }
        // Walks from the last index down, so removing a child does not shift children that have
        // not been visited yet.
        for (int i = count - 1; i >= 0; i--) {
            try {
                View v = parent.getChildAt(i);
                if (v instanceof RealtimeBlurView) {
                    parent.removeView(v);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The key holds both the page id and the current user id, so each account reads its own entry;
     * save, get and clear all go through here.
     */
    private static String passwordPrefKey(int pageId) {
        return "bridanor.page.pw-" + pageId + "." + AccountManager.getUserId();
    }

    /**
     * Does nothing when the user id or page id is 0 or the password is null or empty. commit
     * writes synchronously, so a later read on any thread sees the value.
     */
    public static void savePagePassword(int pageId, String password) {
        if (AccountManager.getUserId() == 0 || pageId == 0 || password == null || password.length() == 0)
            return;
        SharedPreferences settings = BridaNor.getPreferences(BridaNor.getContext());
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(passwordPrefKey(pageId), password);
        editor.commit();
    }

    /**
     * Returns false without sending when pageId is not positive, or when no password is given and
     * none is stored. Otherwise it sends the message, returns true and delivers the outcome to
     * callback.
     */
    public static boolean sendPageMessage(int pageId, String pass, Map params, ApiClient.ApiCallback callback) {
        if (pageId <= 0) {
            return false;
        }
        String pagePassword = pass;
        try {
            if (pass == null || pass.length() == 0) {
                pagePassword = PageHelper.getPagePassword(pageId);
                if (pagePassword == null || pagePassword.length() == 0) {
                    return false;
                }
            }
        } catch (Exception e) {
        }
        // A ready encodedMessage is sent as is. Without one, message must be present; it is
        // trimmed and encrypted with the page password, and empty text stays empty.
        String eMessage = "";
        if (params.containsKey("encodedMessage")) {
            try {
                eMessage = params.get("encodedMessage").toString();
            } catch (Exception e) {
            }
        }
        if (eMessage.length() == 0) {
            eMessage = params.get("message").toString().trim();
            if (eMessage != null && eMessage.length() > 0) {
                eMessage = CryptoUtils.encryptString(eMessage, pagePassword);
            }
        }
        JSONObject json = new JSONObject();
        ArrayList<ApiClient.FileAttachment> files = new ArrayList<ApiClient.FileAttachment>();
        try {
            json.put("pageId", "" + pageId);
            json.put("time_allowed", params.get("timeAllowed"));
            json.put("pageMessageId", params.get("pageMesageId"));
            json.put("pageCommentId", params.get("pageCommentId"));
            json.put("message", eMessage);
            json.put("hasMedia", params.get("hasMedia"));
            json.put("mediaDetails", params.get("mediaDetails"));
            json.put("mentionIds", params.get("mentionIds"));
            json.put("mentionPids", params.get("mentionPids"));
        } catch (Exception e) {
        }
        try {
            // Stored as text, so a missing infinite entry is sent as the string null.
            json.put("infinite", "" + params.get("infinite"));
        } catch (Exception e) {
        }
        if (params.containsKey("postHash")) {
            try {
                json.put("postHash", params.get("postHash"));
            } catch (Exception e) {
            }
        }
        if (params.containsKey("linkDetails")) {
            try {
                // The link thumbnail prefers in-memory bytes, then a non-empty file, and is
                // attached under the name linkThumbnail. Any attachment switches the request to
                // multipart.
                PageNewMessageActivity.LinkDetails linkDetails = (PageNewMessageActivity.LinkDetails) params.get("linkDetails");
                json.put("linkDetails", linkDetails.details);
                byte[] bytes = linkDetails.thumbnailData;
                if (bytes != null && bytes.length > 0) {
                    files.add(new ApiClient.FileAttachment(bytes, "linkThumbnail", "linkThumbnail.jpg"));
                } else {
                    File file = linkDetails.thumbnailFile;
                    if (file != null && file.length() > 0) {
                        files.add(new ApiClient.FileAttachment(linkDetails.thumbnailFile, "linkThumbnail", "linkThumbnail.jpg"));
                    }
                }
            } catch (Exception e) {
            }
        }
        if (files.size() > 0) {
            ApiClient.requestMultipart("sendPageMessage", json, files, callback);
        } else {
            ApiClient.requestJson("sendPageMessage", json, callback);
        }
        return true;
    }

    /**
     * Theme-free styling using the default color resources.
     */
    public static void applyDefaultReactionButtonStyle(int currentReaction,
            AppCompatButton likeButton, AppCompatButton dislikeButton) {
        applyReactionButtonStyle(currentReaction, likeButton, dislikeButton, null);
    }

    /**
     * Picks the widest listed ratio that the image reaches, checking from widest down. 1920x1080
     * is 1.78, giving 16:9; 1000x800 is 1.25, giving 1:1; 600x1000 is 0.6, giving 9:16. Anything
     * narrower, or 0 by 0, falls back to 3:4.
     */
    public static String getAspectRatio(int w, int h) {
        float aspectRatio = w / (float) h;
        if (aspectRatio >= 16 / 9.0f) {
            return "16:9";
        }
        if (aspectRatio >= 4 / 3.0f) {
            return "4:3";
        }
        if (aspectRatio >= 1) {
            return "1:1";
        }
        if (aspectRatio >= 3 / 4.0f) {
            return "3:4";
        }
        if (aspectRatio >= 9 / 16.0f) {
            return "9:16";
        }
        return "3:4";
    }

    public static String getDatTagPattern() {
        return "@dat:[up]?[0-9]+:[+/a-zA-Z0-9._-]+={0,2};";
    }
}
