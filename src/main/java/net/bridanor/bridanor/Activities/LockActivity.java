/*
 * Shows a PIN screen in one of three modes, chosen by the launching intent's "screenType" extra: 0
 * unlocks, 1 sets a new PIN, and 2 changes the PIN after checking the old one. PINs are not stored
 * as typed. savePin keeps a hash from CryptoUtils.pbkdf2Key and a Base64 salt in shared
 * preferences under per-user keys, and verifyPin rehashes the input with the stored salt and
 * compares. Static helpers use the same preferences without an instance: recordPausedTime stores a
 * background timestamp, and shouldLock weighs that time, a sticky locked flag and the account
 * settings. A successful unlock or PIN save sets an OK result and then calls dismiss, which clears
 * the locked flag and finishes.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import javax.crypto.Cipher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Modes 0 and 2 also start fingerprint listening. The inner callback reports back through
 * onFingerprintSucceeded and onFingerprintFailed.
 */
public class LockActivity extends BaseActivity {
    /**
     * Inclusive bounds on PIN length in characters, checked by isValidPinLength.
     */
    private static int minPinLength = 4;
    private static int maxPinLength = 16;
    /**
     * Each prefix gets the current user id appended, so every account keeps its own hash, salt,
     * locked flag and pause time.
     */
    private static String hashKeyPrefix = "lockscreen.hash.";
    private static String saltKeyPrefix = "lockscreen.salt.";
    /**
     * Set by markLocked on a non-cancellable unlock screen and removed by clearLockedFlag on every
     * dismiss.
     */
    private static String lockedKeyPrefix = "lockscreen.locked.";
    /**
     * Holds seconds since the epoch, written by recordPausedTime and compared by shouldLock.
     */
    private static String pausedKeyPrefix = "lockscreen.paused.";

    // Fingerprint support
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintAuthCallback fingerprintCallback;

    /**
     * Matters only in unlock mode. When false, the cancel and back buttons do nothing there and
     * the screen marks the user locked on create.
     */
    private boolean canCancel = false;
    
    // Screen types
    private int screenType = 0; // 0=unlock, 1=set new pin, 2=change pin

    // UI elements
    private TextView titleText;
    private EditText codeInput;
    private TextView logoText;
    private TextView fingerprintHintText;
    private Button cancelButton;
    private Button nextButton;
    
    /**
     * Sub-step within the current mode: in mode 1, 0 is enter and 1 is confirm; in mode 2, 0 is
     * the old PIN, 1 the new PIN and 2 the confirmation.
     */
    private int pinStep = 0;
    /**
     * First entry of the new PIN, later compared with the confirmation. The reset value "0" has
     * one character, so no entry of valid length can match it.
     */
    String pendingPin = "0";
    private Cipher cipher;

    /**
     * Returns early for user id 0, like the other per-user helpers here. The write is synchronous
     * via commit, and failures are ignored.
     */
    private static void markLocked() {
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return;
        }

        try {
            SharedPreferences.Editor edit = BridaNor.getPreferences(BridaNor.getContext()).edit();
            edit.putBoolean(lockedKeyPrefix + userId, true);
            edit.commit();
        }
        catch (Exception ex) {
        }

        // With the pause time gone, a later clear of the flag cannot be undone at once by a stale
        // timestamp in shouldLock.
        clearPausedTime();
    }

    /**
     * Also clears the pause time, so shouldLock stays false until recordPausedTime runs again.
     */
    public static void clearLockedFlag() {
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return;
        }

        try {
            SharedPreferences.Editor edit = BridaNor.getPreferences(BridaNor.getContext()).edit();
            edit.remove(lockedKeyPrefix + userId);
            edit.commit();
        }
        catch (Exception ex) {
        }

        clearPausedTime();
    }

    public static void clearPausedTime() {
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return;
        }

        try {
            SharedPreferences.Editor edit = BridaNor.getPreferences(BridaNor.getContext()).edit();
            edit.remove(pausedKeyPrefix + userId);
            edit.commit();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns 0 for user id 0, for a missing key or on a read error, and shouldLock treats 0 as
     * never paused.
     */
    private static long getPausedTime() {
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return 0;
        }

        try {
            return BridaNor.getPreferences(BridaNor.getContext()).getLong(pausedKeyPrefix + userId, 0);
        }
        catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Dismisses without setResultOk, so the caller gets the default canceled result.
     */
    private void onCancelPressed() {
        if (screenType == 0) {
            if (canCancel) {
                dismiss();
            }
        } else if (screenType >= 1) {
            dismiss();
        }
    }

    /**
     * Carries "result" and the screen type, so the caller can tell which flow completed.
     */
    private void setResultOk() {
        Intent result = new Intent();
        result.putExtra("result", true);
        result.putExtra("screenType", screenType);

        setResult(Activity.RESULT_OK, result);
    }

    private void onNextPressed() {
        // Empty, non-numeric or out-of-int-range input leaves this at "0". It has one digit, so it
        // fails every length check and verifyPin(). Other input is kept as typed, leading zeros
        // included.
        String providedPin = "0";
        try {
            // Parsing only validates the input. For example "12345678901" exceeds int range and
            // becomes "0", so PINs accepted here are at most 10 digits long.
            Integer.parseInt(codeInput.getText().toString());
            providedPin = codeInput.getText().toString();
        }
        catch (Exception ex) {}

        // Handle based on screen type
        if (screenType == 0) {
            // Unlock screen
            if (verifyPin(providedPin)) {
                setResultOk();
                dismiss();
            } else {
                showInvalidPin();
            }
        } else if (screenType == 1) {
            // New PIN chooser
            if (pinStep == 0) {
                // The new PIN's length is checked before it is held for confirmation.
                if (isValidPinLength(providedPin)) {
                    pendingPin = providedPin;
                    pinStep = 1;
                    codeInput.setText("");
                    titleText.setText(AppStorage.getStringRes(this, R.string.message_verify_new_pin));
                    fingerprintHintText.setVisibility(View.GONE);
                } else {
                    showPinLengthError();
                }
            } else {
                // Confirm step
                if (isValidPinLength(providedPin)) {
                    // String comparison, so "0123" and "123" differ.
                    if (providedPin.equals(pendingPin)) {
                        // The result is set before dismiss calls finish, because a result set
                        // after finish does not reach the caller.
                        savePin(providedPin);
                        setResultOk();
                        dismiss();
                    } else {
                        showPinMismatch();
                    }
                } else {
                    showPinLengthError();
                }
            }
        } else if (screenType == 2) {
            // Change passcode screen
            if (pinStep == 0) {
                // Verify old PIN first
                if (verifyPin(providedPin)) {
                    pinStep = 1;
                    titleText.setText(AppStorage.getStringRes(this, R.string.message_enter_new_pin));
                    codeInput.setText("");
                    // Fingerprint stops once the old PIN is accepted, and later steps take only
                    // typed input.
                    if (fingerprintCallback != null) { fingerprintCallback.cancelListening(); }
                    fingerprintHintText.setVisibility(View.GONE);
                } else {
                    showInvalidPin();
                }
            } else if (pinStep == 1) {
                // Choose new PIN
                if (isValidPinLength(providedPin)) {
                    // The new PIN is not compared with the old one.
                    pendingPin = providedPin;
                    pinStep = 2;
                    codeInput.setText("");
                    titleText.setText(AppStorage.getStringRes(this, R.string.message_verify_new_pin));
                } else {
                    showPinLengthError();
                }
            } else if (pinStep == 2) {
                // Confirm new PIN
                if (isValidPinLength(providedPin)) {
                    if (providedPin.equals(pendingPin)) {
                        savePin(providedPin);
                        setResultOk();
                        dismiss();
                    } else {
                        showPinMismatch();
                    }
                } else {
                    showPinLengthError();
                }
            }
        }
    }

    /**
     * The FingerprintManager queries throw SecurityException when the fingerprint permission is
     * missing, and this maps that case to false.
     */
    private boolean isFingerprintHardwarePresent() {
        if (fingerprintManager != null) {
            try {
                return fingerprintManager.isHardwareDetected();
            } catch (SecurityException ex) {
                return false;
            }
        }
        return false;
    }

    private boolean hasEnrolledFingerprints() {
        if (fingerprintManager != null) {
            try {
                return fingerprintManager.hasEnrolledFingerprints();
            } catch (SecurityException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Listening starts only with hardware present and at least one enrolled fingerprint; otherwise
     * the hint stays hidden. Any exception is swallowed, so PIN entry still works if fingerprint
     * setup fails.
     */
    private void setupFingerprint() {
        try {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            fingerprintCallback = new FingerprintAuthCallback(this);
            
            if (isFingerprintHardwarePresent() && hasEnrolledFingerprints()) {
                // startListening may request the permission instead of authenticating.
                // onRequestPermissionsResult restarts it once the permission is granted.
                fingerprintCallback.startListening(fingerprintManager, cryptoObject);
                fingerprintHintText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {}
    }

    /**
     * A non-cancellable unlock screen persists the locked flag, so shouldLock keeps returning true
     * until dismiss clears it, even if this screen is left without unlocking.
     */
    private void lockIfNeeded() {
        if (screenType == 0 && !canCancel) {
            markLocked();
        }
    }

    private void showInvalidPin() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_invalid_pin), Toast.LENGTH_SHORT).show();
        // Only a wrong PIN clears the field; mismatch and length errors keep the typed text.
        codeInput.setText("");
    }

    private void showPinMismatch() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_pin_mismatch), Toast.LENGTH_LONG).show();
    }

    private void showPinLengthError() {
        Toast.makeText(this, "Pin must have at least " + minPinLength + " digits.", Toast.LENGTH_LONG).show();
    }

    /**
     * Cleanup is wrapped in try, so finish always runs. The flag is cleared on every dismiss,
     * including cancel. The exit slides down with no enter animation.
     */
    private void dismiss() {
        try {
            if (fingerprintCallback != null) { fingerprintCallback.cancelListening(); }
            codeInput.clearFocus();
            hideKeyboard();
        } catch (Exception ex) {}

        clearLockedFlag();
        finish();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    private boolean verifyPin(String pin) {
        // Signed PINs and PINs outside 4..16 digits fail without reading storage.
        if (!TextUtils.isDigitsOnly(pin) || !isValidPinLength(pin)) {
            return false;
        }

        // A missing or empty hash or salt makes every PIN fail, so with no passcode set nothing
        // unlocks by PIN.
        SharedPreferences preferences = BridaNor.getPreferences(this);
        int userId = AccountManager.getUserId();
        String storedHash = preferences.getString(hashKeyPrefix + userId, "");
        String storedSalt = preferences.getString(saltKeyPrefix + userId, "");
        
        if (storedHash == null || storedHash.equals("") || storedHash.length() < 1
                || storedSalt == null || storedSalt.equals("") || storedSalt.length() < 1) {
            return false;
        }
        
        // The salt must be decoded with the same NO_WRAP flag that savePin used to encode it.
        byte[] saltBytes = Base64.decode(storedSalt, Base64.NO_WRAP);
        String computedHash = CryptoUtils.pbkdf2Key("" + pin, saltBytes);
        
        return storedHash.equals(computedHash);
    }

    /**
     * The timestamp is in whole seconds, matching the arithmetic in shouldLock.
     */
    public static void recordPausedTime() {
        // Get the current time, in seconds
        long currentTimeInSeconds = System.currentTimeMillis() / 1000;
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return;
        }

        try {
            SharedPreferences.Editor edit = BridaNor.getPreferences(BridaNor.getContext()).edit();
            edit.putLong(pausedKeyPrefix + userId, currentTimeInSeconds);
            edit.commit();
        }
        catch (Exception ex) {
        }
    }

    /**
     * In unlock mode this finishes with an OK result. In change mode at step 0 it stands in for
     * the old PIN and advances to step 1. Any other state only hides the hint.
     */
    public void onFingerprintSucceeded() {
        fingerprintHintText.setVisibility(View.GONE);
        
        if (screenType == 0) {
            // Unlock screen
            setResultOk();
            dismiss();
        } else if (screenType == 2 && pinStep == 0) {
            // Change passcode: proceed to enter new PIN
            pinStep = 1;
            titleText.setText(AppStorage.getStringRes(this, R.string.message_enter_new_pin_confirm));
            codeInput.setText("");
        }
    }

    /**
     * Called for each unrecognised finger. The system keeps listening after this callback, so the
     * user can retry.
     */
    public void onFingerprintFailed() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_invalid_fingerprint), Toast.LENGTH_SHORT).show();
    }

    /**
     * When nothing has focus, it falls back to the window token of a new View.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            try {
                if (this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                } else {
                    imm.hideSoftInputFromWindow(new View(this).getWindowToken(), 0);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Uses the same both-nonempty test as verifyPin. Unlike the helpers above, it does not skip
     * user id 0.
     */
    public static boolean hasPasscodeSet() {
        SharedPreferences preferences = BridaNor.getPreferences(BridaNor.getContext());
        int userId = AccountManager.getUserId();
        String storedHash = preferences.getString(hashKeyPrefix + userId, "");
        String storedSalt = preferences.getString(saltKeyPrefix + userId, "");
        
        return !(storedHash == null || storedHash.equals("") || storedHash.length() < 1
                || storedSalt == null || storedSalt.equals("") || storedSalt.length() < 1);
    }

    /**
     * Removes only the hash and salt; the locked flag and pause time are left as they are.
     */
    public static void clearPasscode() {
        SharedPreferences preferences = BridaNor.getPreferences(BridaNor.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        int userId = AccountManager.getUserId();
        editor.remove(hashKeyPrefix + userId);
        editor.remove(saltKeyPrefix + userId);
        editor.commit();
    }

    /**
     * Counts characters. For example, "0123" gives 4 and passes, "999" gives 3 and fails. A sign
     * counts as a character.
     */
    public boolean isValidPinLength(String passcode) {
        int length = passcode.length();
        // Inclusive, so 4 and 16 characters pass while 3 and 17 fail.
        return length <= maxPinLength && length >= minPinLength;
    }

    /**
     * Each save draws a fresh random salt, so saving the same PIN twice stores different hashes.
     */
    private void savePin(String passcode) {
        if (!isValidPinLength(passcode)) {
            return;
        }

        byte[] saltBytes = CryptoUtils.randomSeed();
        String hashedPin = CryptoUtils.pbkdf2Key("" + passcode, saltBytes);
        String saltEncoded = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        
        SharedPreferences.Editor editor = BridaNor.getPreferences(this).edit();
        int userId = AccountManager.getUserId();
        // Both keys are removed and rewritten in one editor and written by a single commit.
        editor.remove(hashKeyPrefix + userId);
        editor.remove(saltKeyPrefix + userId);
        editor.putString(hashKeyPrefix + userId, hashedPin);
        editor.putString(saltKeyPrefix + userId, saltEncoded);
        editor.commit();
    }

    /**
     * Returns true at once when the locked flag is set. Otherwise it needs a recorded pause,
     * non-null settings and "usePasscode" true, and then compares elapsed seconds against
     * "lockDevice" minutes. For example, lockDevice 5 gives a delay of 300; paused at 1000, it
     * returns false at 1299 and true at 1300.
     */
    public static boolean shouldLock() {
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return false;
        }

        boolean isLocked = false;
        try {
            isLocked = BridaNor.getPreferences(BridaNor.getContext()).getBoolean(lockedKeyPrefix + userId, false);
        }
        catch (Exception ex) {}

        if (!isLocked) {
            long pausedAt = getPausedTime();
            if (pausedAt == 0) {
                return isLocked;
            }

            Map<String, Object> settings = AccountManager.getSettings();
            if (settings == null) {
                return false;
            }

            // The settings are cast directly, so "usePasscode" must be a Boolean and "lockDevice"
            // an Integer.
            boolean usePasscode = (boolean) settings.get("usePasscode");
            if (!usePasscode) {
                return false;
            }

            int autoLockTimeout = (int) settings.get("lockDevice");
            // A timeout of 0 or less falls back to a 1-second delay, so almost any pause locks.
            int autoLockDelay = 1;
            if (autoLockTimeout > 0) {
                autoLockDelay = 60 * autoLockTimeout;
            }

            long currentTime = System.currentTimeMillis() / 1000;
            long delta = currentTime - pausedAt;
            if (delta >= autoLockDelay) {
                isLocked = true;
            }
        }
        return isLocked;
    }

    /**
     * In modes 1 and 2, confirm steps step back and clear the pending PIN. Step 0, and step 1 of
     * mode 2, take the default back action, which finishes without a result or flag clear. In
     * unlock mode, back dismisses only when canCancel; otherwise it is swallowed.
     */
    @Override
    public void onBackPressed() {
        if (screenType > 0) {
            // Fingerprint stops on any back press in these modes, including a step back within the
            // flow.
            if (fingerprintCallback != null) { fingerprintCallback.cancelListening(); }

            if (pinStep != 0) {
                if (!(screenType == 2 && pinStep == 1)) {
                    if (screenType == 1 && pinStep == 1) {
                        pinStep = 0;
                        codeInput.setText("");
                        titleText.setText(AppStorage.getStringRes(this, R.string.message_create_new_pin));
                        pendingPin = "0";
                    } else if (screenType == 2 && pinStep == 2) {
                        pinStep = 1;
                        codeInput.setText("");
                        titleText.setText(AppStorage.getStringRes(this, R.string.message_enter_new_pin));
                        pendingPin = "0";
                    }
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
        if (screenType == 0 && canCancel) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);

        // Missing extras give a non-cancellable unlock screen.
        screenType = getIntent().getIntExtra("screenType", 0);
        canCancel = getIntent().getBooleanExtra("canCancel", false);

        // Find views
        titleText = (TextView) findViewById(R.id.lockScreenTitle);
        codeInput = (EditText) findViewById(R.id.lockScreenCode);

        logoText = (TextView) findViewById(R.id.lockScreenLogo);
        logoText.setTypeface(BridaNor.getIconFont());

        fingerprintHintText = (TextView) findViewById(R.id.lockScreenFingerPrint);
        fingerprintHintText.setTypeface(BridaNor.getIconFont());

        cancelButton = (Button) findViewById(R.id.lockScreenCancel);
        nextButton = (Button) findViewById(R.id.lockScreenNext);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelPressed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });

        if (screenType == 0) {
            // Unlock screen
            titleText.setText(AppStorage.getStringRes(this, R.string.message_enter_current_pin));
            setupFingerprint();
            if (canCancel) {
                cancelButton.setEnabled(true);
            }
            // Runs after fingerprint setup, so the flag is persisted even if fingerprint setup
            // fails.
            lockIfNeeded();
        } else if (screenType == 1) {
            // New PIN chooser
            cancelButton.setEnabled(true);
            titleText.setText(AppStorage.getStringRes(this, R.string.message_create_new_pin));
        } else if (screenType == 2) {
            // Change passcode screen
            cancelButton.setEnabled(true);
            titleText.setText(AppStorage.getStringRes(this, R.string.message_verify_pin_change));
            // Mode 2 listens for a fingerprint in place of the old PIN; mode 1 never starts
            // fingerprint.
            setupFingerprint();
        }
    }

    @Override
    protected void onDestroy() {
        if (fingerprintCallback != null) { fingerprintCallback.cancelListening(); }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and restarts listening only when the first requested permission
        // was granted.
        if (fingerprintCallback != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fingerprintCallback.startListening(fingerprintManager, cryptoObject);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Auto-focus and keyboard apply only to the unlock screen.
            if (codeInput == null || screenType != 0) return;

            final Activity activity = this;
            // The Handler posts back to the main thread, so runOnUiThread runs the body directly
            // after the 200 ms delay.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (codeInput != null) {
                                codeInput.requestFocus();
                                AppStorage.showKeyboard(activity);
                            }
                        }
                    });
                }
            }, 200);
        }
        catch (Exception ex) {}
    }

    /**
     * Lets the inner callback pass the activity to requestPermissions.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Bridges system fingerprint events to the activity's success and failure methods.
     */
    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        private CancellationSignal cancellationSignal;
        private Context context;

        public FingerprintAuthCallback(Context context) {
            this.context = context;
        }

        public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // A fresh signal on each start, so cancelListening cancels only the latest session.
            cancellationSignal = new CancellationSignal();
            int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                // Uses request code 0; the answer arrives in onRequestPermissionsResult, which
                // calls this method again.
                ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.USE_FINGERPRINT }, 0);
            } else {
                // A null handler makes the system deliver callbacks on the main thread.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            }
        }

        public void cancelListening() {
            // The try also covers a call made before any startListening, when the signal is still
            // null.
            try {
                cancellationSignal.cancel();
            } catch (Exception ex) {}
        }

        @Override
        public void onAuthenticationFailed() {
            LockActivity.this.onFingerprintFailed();
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {}

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LockActivity.this.onFingerprintSucceeded();
        }
    }
}
