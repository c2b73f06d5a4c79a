/*
 * Runs the settings screen: a list of sections, where tapping one slides in its layout and wires
 * its controls to stored settings and server requests. onCreate loads the cached settings, block
 * list and devices, starts the refresh requests and builds the section list. showSection inflates
 * the chosen layout into subcontainerView and calls the setup method that matches its key.
 * Checkbox and option bindings either save locally through AccountManager and reread settingsMap,
 * or push to the server and patch the cached settings JSON. Network replies land in static
 * callbacks that hold the activity weakly and do nothing once it is gone.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.ui.BaseActivity;

import com.bumptech.glide.Glide;

import com.android.volley.VolleyError;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.TimeSlider;
import net.bridanor.bridanor.ViewTimeController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity, and overrides its offline and online hooks at the end to hide and show the
 * section list.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Request codes for LockActivity and ChangeUsernameActivity results, matched in
     * onActivityResult. REQUEST_ENABLE_PASSCODE serves both directions of the passcode toggle; the
     * result handler tells them apart by the checkbox state.
     */
    private static int REQUEST_CHANGE_USERNAME = 586;
    private static int REQUEST_ENABLE_PASSCODE = 845;
    private static int REQUEST_VERIFY_PASSCODE = 846;
    private static int REQUEST_CHANGE_PASSCODE = 847;
    /**
     * setupToolbar captures the logo text, color and pixel size once, so animateToolbarTitle can
     * put the logo back after a section title has replaced it.
     */
    private TextView toolbarTitle;
    private int toolbarLogoColor;
    private String toolbarLogoText;
    private float toolbarLogoSize;
    /**
     * Built in onCreate. Its order is the order of rows in sectionListView, and the item click
     * handler indexes it by row position.
     */
    private ArrayList<SettingSection> sectionList;
    /**
     * containerView holds the section list and subcontainerView holds the open section's layout.
     * Opening a section slides the list out to the left and the section in from the right; closing
     * reverses both.
     */
    private FrameLayout containerView;
    private ListView sectionListView;
    /**
     * Server-side settings as last received or cached. Privacy and notification checkboxes read it
     * through getSettingBoolean, and type 1 checkbox changes patch it. A fetch reply replaces it
     * whole after changedKeys has compared old and new.
     */
    private JSONObject settingsJson = new JSONObject();
    /**
     * Block list and device list as JSON arrays. They are filled from the cache first and then
     * from server replies, and the adapters are rebuilt from them.
     */
    private JSONArray blockListJson = new JSONArray();
    private JSONArray devicesJson = new JSONArray();
    /**
     * Set from the backFinishes intent extra. When true, Back inside an open section finishes the
     * activity instead of returning to the list.
     */
    private boolean backFinishes = false;
    private FrameLayout subcontainerView;
    /**
     * The section now shown, or null while the list is shown. onBackPressed,
     * refreshChangedSettings and refreshDevices all branch on it.
     */
    private SettingSection selectedSection = null;
    private ListView blockListView;
    private ListView deviceListView;
    /**
     * The last applied block list filter. It is kept so that blocking or unblocking a user can
     * reapply it; setupBlockList resets it to empty.
     */
    private String blockSearchQuery = "";
    /**
     * Id of the device running the app, read in setupDevices. That device's row cannot be deleted
     * or deactivated.
     */
    private int currentDeviceId = 0;
    /**
     * Account password typed into the recovery password prompt. It is stored only after
     * AccountManager.checkPassword accepts it, and it is sent with the addRecovery request.
     */
    private String recoveryPassword = "";
    private View recoveryHolder;
    private View recoveryQuestionHolder;
    private View recoveryAnswerHolder;
    private View recoveryLine1;
    private View recoveryLine2;
    private View recoveryBottomHolder;
    private EditText recoveryQuestionEdit;
    private EditText recoveryAnswerEdit;
    private EditText recoveryEmailEdit;
    private CheckBox recoveryCheckbox;
    private Button recoverySaveButton;
    /**
     * Saved recovery values from the server. updateRecoveryFields shows them masked until the
     * password is confirmed, and RecoverySaveCallback overwrites them only after a successful
     * save.
     */
    private boolean recoveryEnabled = false;
    private String recoveryEmail = "";
    private String recoveryQuestion = "";
    private String recoveryAnswer = "";
    /**
     * True once the password prompt has succeeded. It is reset to false each time the recovery
     * section is set up, so every visit asks for the password again.
     */
    private boolean recoveryEditing = false;
    /**
     * One-shot flag. It is set just before a programmatic setChecked, so the recovery checkbox
     * listener skips exactly that one callback and then clears the flag.
     */
    private boolean ignoreCheckboxChange = false;
    private AddressAdapter phoneAdapter;
    private AddressAdapter emailAdapter;
    /**
     * Local settings snapshot from AccountManager.getSettings. Code casts its values straight to
     * Boolean or Integer, so those keys must be present. It is reread after each saveSetting so
     * later reads see the new value.
     */
    private Map<String, Object> settingsMap;
    private TextView usernameView;
    private Button savingPermissionButton;
    private CheckBox passcodeCheckbox;
    /**
     * True once LockActivity has confirmed the passcode during this visit. It lets the
     * require-passcode button open the delay dialog directly.
     */
    private boolean passcodeVerified = false;
    /**
     * Same one-shot role as ignoreCheckboxChange, for the passcode checkbox when onActivityResult
     * sets it.
     */
    private boolean ignorePasscodeChange = false;
    private Button passcodeRequireButton;
    private View passcodeBottomHolder;
    /**
     * Slide duration in milliseconds. The toolbar title fade uses half of it in each direction.
     */
    private long animDuration = 300;
    /**
     * The slider and its subtitle are found in setupMessageSettings. onBackPressed hides the
     * slider before it closes a section.
     */
    private TimeSlider timeSlider = null;
    private TextView timeSliderSubtitle = null;

    /**
     * Binds every notification checkbox by passing null as the changed-key list.
     */
    private void setupNotifications(View sectionView) {
        bindNotifications(sectionView, null);
    }

    /**
     * A null list binds all five boxes; otherwise only boxes whose key appears in changedSettings
     * are rebound, which is how a settings fetch redraws just what changed. The three notify keys
     * are server settings (type 1), read from settingsJson with true as the default. Sounds and
     * vibration are local settings (type 0), read from settingsMap, which must hold a Boolean for
     * each.
     */
    private void bindNotifications(View sectionView, ArrayList<String> changedSettings) {
        if (changedSettings == null || changedSettings.contains("notifyMessage")) {
            boolean msgSetting = this.getSettingBoolean("notifyMessage", true);
            bindCheckbox(sectionView, R.id.settingNotificationMessageCheckbox, "notifyMessage", msgSetting, 1);
        }
        if (changedSettings == null || changedSettings.contains("notifyFriend")) {
            boolean frdSetting = this.getSettingBoolean("notifyFriend", true);
            bindCheckbox(sectionView, R.id.settingNotificationFriendCheckbox, "notifyFriend", frdSetting, 1);
        }
        if (changedSettings == null || changedSettings.contains("notifyScreenshot")) {
            boolean scrSetting = this.getSettingBoolean("notifyScreenshot", true);
            bindCheckbox(sectionView, R.id.settingNotificationScreenshotCheckbox, "notifyScreenshot", scrSetting, 1);
        }
        if (changedSettings == null || changedSettings.contains("playSounds")) {
            boolean snd = (Boolean) settingsMap.get("playSounds");
            bindCheckbox(sectionView, R.id.settingNotificationSoundsCheckbox, "playSounds", snd, 0);
        }
        if (changedSettings == null || changedSettings.contains("vibrateAlert")) {
            boolean vib = (Boolean) settingsMap.get("vibrateAlert");
            bindCheckbox(sectionView, R.id.settingNotificationVibrateCheckbox, "vibrateAlert", vib, 0);
        }
    }

    /**
     * Sets up the recovery section. It caches the section's views in fields and shows the fields
     * locked and masked. Taps on locked fields and on the checkbox go through the password prompt,
     * and the current recovery settings are requested from the server.
     */
    private void setupPasswordRecovery(View sectionView) {
        recoveryHolder = sectionView.findViewById(R.id.settingRecoveryHolder);
        // Posted so it runs after layout, when containerView has a height. recoveryHolder is then
        // stretched to fill it while it covers the section during requests.
        recoveryHolder.postDelayed(new Runnable() {
            @Override
            public void run() {
                recoveryHolder.getLayoutParams().height = containerView.getHeight();
            }
        }, 1);

        recoveryCheckbox = (CheckBox) sectionView.findViewById(R.id.settingRecoveryEnableCheckbox);
        recoveryQuestionEdit = (EditText) sectionView.findViewById(R.id.settingRecoveryQuestion);
        recoveryAnswerEdit = (EditText) sectionView.findViewById(R.id.settingRecoveryAnswer);
        recoveryEmailEdit = (EditText) sectionView.findViewById(R.id.settingRecoveryEmail);
        recoverySaveButton = (Button) sectionView.findViewById(R.id.settingRecoverySave);

        recoveryQuestionHolder = sectionView.findViewById(R.id.settingRecoveryQuestionHolder);
        recoveryAnswerHolder = sectionView.findViewById(R.id.settingRecoveryAnswerHolder);
        recoveryLine1 = sectionView.findViewById(R.id.settingRecoveryLine1);
        recoveryLine2 = sectionView.findViewById(R.id.settingRecoveryLine2);
        recoveryBottomHolder = sectionView.findViewById(R.id.settingRecoveryBottomHolder);

        // Editing starts off each time the section opens, so the password prompt guards the fields
        // again.
        recoveryEditing = false;
        recoveryCheckbox.setChecked(recoveryEnabled);
        updateRecoveryFields(recoveryEditing);

        // Each text change rechecks whether the save button may be enabled.
        recoveryQuestionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRecoverySaveButton();
            }
        });
        recoveryAnswerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRecoverySaveButton();
            }
        });
        recoveryEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRecoverySaveButton();
            }
        });

        // While the fields are locked, a tap asks for the password first. updateRecoveryFields
        // removes these listeners once editing is allowed.
        recoveryQuestionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!recoveryEditing) {
                    showPasswordPrompt(recoveryQuestionEdit);
                }
            }
        });
        recoveryAnswerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!recoveryEditing) {
                    showPasswordPrompt(recoveryAnswerEdit);
                }
            }
        });
        recoveryEmailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!recoveryEditing) {
                    showPasswordPrompt(recoveryEmailEdit);
                }
            }
        });
        // While editing, unchecking the box deletes recovery on the server, and checking it only
        // reveals the fields to fill in.
        recoveryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A change caused by setRecoveryCheckbox is consumed here with no other effect.
                if (ignoreCheckboxChange) {
                    ignoreCheckboxChange = false;
                    return;
                }
                if (!recoveryEditing) {
                    // Revert the toggle until the password has been confirmed
                    recoveryCheckbox.setChecked(!isChecked);
                    // CompoundButton does not notify its listener again for a setChecked made from
                    // inside that listener, so the revert above does not re-enter this code. The
                    // prompt applies the toggle itself after the password succeeds.
                    showPasswordPrompt(recoveryCheckbox);
                } else {
                    if (!isChecked) {
                        clearRecovery();
                    }
                    updateRecoveryFields(recoveryEditing);
                }
            }
        });
        recoverySaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRecovery();
            }
        });


        // The values are reloaded from the server on every visit; RecoveryCallback then syncs the
        // checkbox and the fields.
        this.loadRecoverySettings();
    }

    /**
     * Turns recovery off. It clears the local copies, drops focus and the keyboard, and sends
     * deleteRecovery without waiting for a reply. The updateRecoveryFields call that follows in
     * the listener then empties the fields from these cleared values.
     */
    private void clearRecovery() {
        recoveryEnabled = false;
        recoveryEmail = "";
        recoveryQuestion = "";
        recoveryAnswer = "";
        recoveryQuestionEdit.clearFocus();
        recoveryAnswerEdit.clearFocus();
        recoveryEmailEdit.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        hideKeyboard();
        ApiClient.send("deleteRecovery", null);
        updateRecoverySaveButton();
    }

    /**
     * Sends the three field values, with the confirmed password, to addRecovery. recoveryHolder is
     * shown while the request runs, and both callback paths hide it again.
     */
    private void saveRecovery() {
        recoveryQuestionEdit.clearFocus();
        recoveryAnswerEdit.clearFocus();
        recoveryEmailEdit.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        hideKeyboard();
        String question = recoveryQuestionEdit.getText().toString();
        String answer = recoveryAnswerEdit.getText().toString();
        String email = recoveryEmailEdit.getText().toString();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("question", question);
        params.put("answer", answer);
        params.put("email", email);
        params.put("password", recoveryPassword);

        if (recoveryHolder != null) {
            recoveryHolder.setVisibility(View.VISIBLE);
        }
        // The callback keeps the submitted values so the local recovery state changes only when
        // the server reports success.
        ApiClient.request("addRecovery", params, new RecoverySaveCallback(this, question, answer, email));
    }

    /**
     * Reply handler for addRecovery. It holds the activity weakly, so a finished activity is left
     * alone. A truthy result shows the saved dialog and stores the submitted values. A false or
     * missing result, or a reply that is not a JSONObject (the cast throws), shows the error
     * dialog. A network error only hides the cover.
     */
    private static class RecoverySaveCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;
        private String question = "";
        private String answer = "";
        private String email = "";

        private RecoverySaveCallback(SettingsActivity activity, String question, String answer, String email) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.question = question;
            this.answer = answer;
            this.email = email;
        }

        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            if (act.recoveryHolder != null) {
                act.recoveryHolder.setVisibility(View.GONE);
            }
            try {
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.has("result") && ApiClient.toBoolean(jsonData.get("result"))) {
                    act.showRecoverySavedDialog();
                    act.recoveryEnabled = true;
                    act.recoveryQuestion = question;
                    act.recoveryAnswer = answer;
                    act.recoveryEmail = email;
                } else {
                    act.showRecoverySaveErrorDialog();
                }
            } catch (Exception e) {
                act.showRecoverySaveErrorDialog();
            }
        }

        @Override
        public void onError(VolleyError error) {
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            if (act.recoveryHolder != null) {
                act.recoveryHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the recovery fields for locked or editing mode, then rechecks the save button. It
     * does nothing until all three EditTexts exist. This matters because RecoveryCallback can
     * answer the request made in onCreate before the section was ever opened.
     */
    private void updateRecoveryFields(boolean editing) {
        if (recoveryQuestionEdit!=null && recoveryAnswerEdit!=null && recoveryEmailEdit!=null) {
            if (editing) {
                // Editing mode uses plain text input with the real values; the email field gets
                // the email keyboard variation.
                recoveryQuestionEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                recoveryAnswerEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                recoveryEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // Applies to the answer field only. Each inserted chunk is kept only if all of it
                // is letters, digits, spaces, periods, commas, apostrophes, underscores or
                // hyphens. Otherwise the whole chunk is dropped, so pasting "blue sky!" inserts
                // nothing. An empty source, as in a deletion, passes.
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (source.equals("")) {
                            return source;
                        }
                        if (source.toString().matches("[a-zA-Z0-9 .,'_\\-]+")) {
                            return source;
                        }
                        return "";
                    }
                };
                recoveryAnswerEdit.setFilters(new InputFilter[]{filter});
                recoveryQuestionEdit.setText(recoveryQuestion);
                recoveryAnswerEdit.setText(recoveryAnswer);
                recoveryEmailEdit.setText(recoveryEmail);
                recoveryQuestionEdit.setEnabled(true);
                recoveryAnswerEdit.setEnabled(true);
                recoveryEmailEdit.setEnabled(true);
                recoveryQuestionEdit.setOnClickListener(null);
                recoveryAnswerEdit.setOnClickListener(null);
                recoveryEmailEdit.setOnClickListener(null);
                // While editing, the rows follow the checkbox, so ticking it shows empty fields
                // before anything has been saved.
                if (!recoveryCheckbox.isChecked()) {
                    recoveryQuestionHolder.setVisibility(View.GONE);
                    recoveryAnswerHolder.setVisibility(View.GONE);
                    recoveryLine1.setVisibility(View.GONE);
                    recoveryLine2.setVisibility(View.GONE);
                    recoveryBottomHolder.setVisibility(View.GONE);
                } else {
                    recoveryQuestionHolder.setVisibility(View.VISIBLE);
                    recoveryAnswerHolder.setVisibility(View.VISIBLE);
                    recoveryLine1.setVisibility(View.VISIBLE);
                    recoveryLine2.setVisibility(View.VISIBLE);
                    recoveryBottomHolder.setVisibility(View.VISIBLE);
                }
            } else {
                // In locked mode, TYPE_NULL keeps the keyboard from opening. Each value is
                // replaced by bullets of the same length, so only its length shows, and the rows
                // follow the saved recoveryEnabled flag.
                recoveryQuestionEdit.setInputType(InputType.TYPE_NULL);
                recoveryAnswerEdit.setInputType(InputType.TYPE_NULL);
                recoveryEmailEdit.setInputType(InputType.TYPE_NULL);
                recoveryQuestionEdit.setText(this.maskText(recoveryQuestion.length()));
                recoveryAnswerEdit.setText(this.maskText(recoveryAnswer.length()));
                recoveryEmailEdit.setText(this.maskText(recoveryEmail.length()));
                if (!recoveryEnabled) {
                    recoveryQuestionHolder.setVisibility(View.GONE);
                    recoveryAnswerHolder.setVisibility(View.GONE);
                    recoveryLine1.setVisibility(View.GONE);
                    recoveryLine2.setVisibility(View.GONE);
                    recoveryBottomHolder.setVisibility(View.GONE);
                } else {
                    recoveryQuestionHolder.setVisibility(View.VISIBLE);
                    recoveryAnswerHolder.setVisibility(View.VISIBLE);
                    recoveryLine1.setVisibility(View.VISIBLE);
                    recoveryLine2.setVisibility(View.VISIBLE);
                    recoveryBottomHolder.setVisibility(View.VISIBLE);
                }
            }
            updateRecoverySaveButton();
        }
    }

    /**
     * Enabled only while editing, when the trimmed question and answer each have at least four
     * characters, and when the trimmed email passes AppStorage.isEmailAddress. For example, an
     * answer of "abc " trims to three characters and keeps the button disabled.
     */
    private void updateRecoverySaveButton() {
        if (this.recoveryEditing &&
                recoveryQuestionEdit.getText().toString().trim().length() >= 4 &&
                recoveryAnswerEdit.getText().toString().trim().length() >= 4 &&
                AppStorage.isEmailAddress(recoveryEmailEdit.getText().toString().trim())) {
            recoverySaveButton.setEnabled(true);
        } else {
            recoverySaveButton.setEnabled(false);
        }
    }

    /**
     * Sets up the passcode section. The box starts checked only if the usePasscode setting is on
     * and LockActivity reports a stored passcode. Every toggle is undone at once and LockActivity
     * is launched; onActivityResult then sets the box to its final state.
     */
    private void setupPasscode(View sectionView) {
        this.passcodeVerified = false;
        boolean passcodeOn = (Boolean) settingsMap.get("usePasscode") && LockActivity.hasPasscodeSet();

        CheckBox useCheck = (CheckBox) sectionView.findViewById(R.id.settingPasscodeUseCheckbox);
        passcodeCheckbox = useCheck;
        if (passcodeOn) {
            // Set before the listener is attached, so it triggers nothing.
            useCheck.setChecked(true);
        }
        final SettingsActivity activity = getSelf();
        passcodeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (ignorePasscodeChange) {
                    ignorePasscodeChange = false;
                    return;
                }
                // Reverts the tap; the nested setChecked does not reach this listener again.
                // screenType 1 turns the passcode on and screenType 0 with canCancel turns it off,
                // both under the same request code.
                passcodeCheckbox.setChecked(!isChecked);
                if (isChecked) {
                    Intent i = new Intent(activity, LockActivity.class);
                    i.putExtra("screenType", 1);
                    startActivityForResult(i, REQUEST_ENABLE_PASSCODE);
                } else {
                    Intent i = new Intent(activity, LockActivity.class);
                    i.putExtra("screenType", 0);
                    i.putExtra("canCancel", true);
                    startActivityForResult(i, REQUEST_ENABLE_PASSCODE);
                }
            }
        });

        this.passcodeBottomHolder = sectionView.findViewById(R.id.settingPasscodeBottomHolder);
        this.passcodeRequireButton = (Button) sectionView.findViewById(R.id.settingPasscodeRequire);
        final Button changeButton = (Button) sectionView.findViewById(R.id.settingPasscodeChange);
        // If the passcode was already confirmed during this visit, the delay list opens. Otherwise
        // LockActivity checks the passcode first, and on success onActivityResult clicks this
        // button again so the list opens.
        passcodeRequireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passcodeVerified) {
                    showPasscodeDelayDialog();
                } else {
                    Intent i = new Intent(activity, LockActivity.class);
                    i.putExtra("screenType", 0);
                    i.putExtra("canCancel", true);
                    startActivityForResult(i, REQUEST_CHANGE_PASSCODE);
                }
            }
        });
        // Opens LockActivity with screenType 2 under REQUEST_VERIFY_PASSCODE. A successful result
        // marks the passcode as verified.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, LockActivity.class);
                i.putExtra("screenType", 2);
                startActivityForResult(i, REQUEST_VERIFY_PASSCODE);
            }
        });

        // lockDevice holds the delay in minutes; setLockDelayLabel renders it on the require
        // button.
        int time = (Integer) settingsMap.get("lockDevice");
        setLockDelayLabel(time);

        // The delay and change rows show only while the passcode is on.
        if (passcodeOn) {
            this.passcodeBottomHolder.setVisibility(View.VISIBLE);
        } else {
            this.passcodeBottomHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the bundled raw privacy text into the section's TextView. The bytes are decoded with
     * the platform default charset, which is UTF-8 on Android. Any read failure leaves the view as
     * it was inflated.
     */
    private void setupPrivacyPolicy(View sectionView) {
        TextView tv = (TextView) sectionView.findViewById(R.id.settingsPrivacyPolicyTextView);
        try {
            Resources res = getResources();
            InputStream in_s = res.openRawResource(R.raw.privacy);
            byte[] buffer = ApiClient.readBytes(in_s);
            String str = new String(buffer);
            tv.setText(str);
        } catch (Exception ex) {
        }
    }

    private void setupPrivacy(View view) {
        bindPrivacy(view, null);
    }

    /**
     * Binds the privacy section. As in bindNotifications, a null list rebinds everything and a
     * list of keys rebinds only the matching parts. The three checkboxes are server settings. The
     * email and phone lists are rebuilt from settingsJson whenever their key is rebound.
     */
    private void bindPrivacy(View sectionView, ArrayList<String> changedSettings) {
        // Resizes the window for the keyboard so the fields in the address lists stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final CheckBox messagableCheck = (CheckBox) sectionView.findViewById(R.id.settingPrivacyMessagableCheckbox);

        if (changedSettings == null || changedSettings.contains("invisible")) {
            boolean invis = this.getSettingBoolean("invisible", false);

            // The checkbox shows visibility, the inverse of the stored "invisible" flag
            bindCheckboxWithListener(sectionView, R.id.settingPrivacyInvisibleCheckbox, "invisible", !invis, 1, new ChangeListener() {
                @Override
                public void onChange(boolean state) {
                    // Turning visibility off also unticks and disables messagable. Unticking a
                    // ticked box fires that box's own bound listener, which pushes messagable as
                    // off.
                    if (!state) {
                        messagableCheck.setChecked(false);
                        messagableCheck.setEnabled(false);
                    } else {
                        messagableCheck.setEnabled(true);
                    }
                }
            });
            // Binding does not fire the listener, so the messagable box is enabled here only when
            // the stored state is visible.
            View msg = sectionView.findViewById(R.id.settingPrivacyMessagableCheckbox);
            msg.setEnabled(!invis);
        }
        if (changedSettings == null || changedSettings.contains("messagable")) {
            // Defaults to off when the server has not sent the key.
            boolean msgSetting = this.getSettingBoolean("messagable", false);

            bindCheckbox(sectionView, R.id.settingPrivacyMessagableCheckbox, "messagable", msgSetting, 1);
        }
        if (changedSettings == null || changedSettings.contains("callable")) {
            boolean callSetting = this.getSettingBoolean("callable", true);
            bindCheckbox(sectionView, R.id.settingPrivacyCallableCheckbox, "callable", callSetting, 1);
        }

        // Shown in lower case. Tapping opens ChangeUsernameActivity, and a successful result
        // rewrites this view from AccountManager.
        TextView usernameView = (TextView) sectionView.findViewById(R.id.settingPrivacyUsernameTextView);
        usernameView.setText(AccountManager.getUsername().toLowerCase());
        usernameView.setClickable(true);
        this.usernameView = usernameView;
        final SettingsActivity activity = getSelf();
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ChangeUsernameActivity.class);
                startActivityForResult(i, REQUEST_CHANGE_USERNAME);
            }
        });
        // Each entry in the email and phone arrays is an object with value and status. A bad entry
        // throws out of the loop, so entries before it are kept and the rest are skipped. A
        // missing array leaves the list empty.
        ArrayList<ContactAddress> emails = new ArrayList<ContactAddress>();
        ArrayList<ContactAddress> phones = new ArrayList<ContactAddress>();

        RecyclerView emailRecycle;
        if (changedSettings == null || changedSettings.contains("email")) {
            try {
                JSONArray list = settingsJson.getJSONArray("email");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject email = list.getJSONObject(i);
                    ContactAddress ce = new ContactAddress(email.getString("value"), ApiClient.toBoolean(email.get("status")));
                    ce.type = 1;
                    emails.add(ce);
                }
            } catch (Exception ex) {
            }

            // The adapter gets its activity and type before it is attached, because
            // onCreateViewHolder reads type for the hint and keyboard. recyclerView is stored so
            // the adapter can look up holders by position.
            AddressAdapter emailAdapter = new AddressAdapter(this, emails);
            emailAdapter.settingsActivity = this;
            emailAdapter.type = 1;

            emailRecycle = (RecyclerView) sectionView.findViewById(R.id.settingPrivacyEmailRecycleView);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            emailRecycle.setLayoutManager(layoutManager);
            emailRecycle.setAdapter(emailAdapter);
            emailAdapter.recyclerView = emailRecycle;

            this.emailAdapter = emailAdapter;
        }

        RecyclerView phoneRecycle;
        if (changedSettings == null || changedSettings.contains("phone")) {
            try {
                JSONArray list = settingsJson.getJSONArray("phone");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject phone = list.getJSONObject(i);
                    ContactAddress cp = new ContactAddress(phone.getString("value"), ApiClient.toBoolean(phone.get("status")));
                    cp.type = 0;
                    phones.add(cp);
                }
            } catch (Exception ex) {
            }


            AddressAdapter phoneAdapter = new AddressAdapter(this, phones);
            phoneAdapter.settingsActivity = this;
            phoneAdapter.type = 0;

            LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
            phoneRecycle = (RecyclerView) sectionView.findViewById(R.id.settingPrivacyPhoneRecycleView);
            phoneRecycle.setLayoutManager(layoutManager2);
            phoneRecycle.setAdapter(phoneAdapter);
            phoneAdapter.recyclerView = phoneRecycle;

            this.phoneAdapter = phoneAdapter;
        }
    }

    /**
     * Shows one contact address per row plus a trailing row for adding another, so it always has
     * one row more than it has contacts. type 1 is email and 0 is phone; it picks the hint,
     * keyboard, validation and the type sent to the server. Rows switch between edit mode, for new
     * unsaved addresses, and value mode.
     */
    public class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder> {
        private Context context;
        private ArrayList<ContactAddress> contacts;
        private SettingsActivity settingsActivity;
        public RecyclerView recyclerView = null;
        public int type = 1;//email

        public AddressAdapter(Context context, ArrayList<ContactAddress> contacts) {
            this.context = context;
            this.contacts = contacts;

        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every listener reads holder.getAdapterPosition at click time, so it keeps pointing
            // at the right contact after rows are inserted or removed.
            final View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting_single_address, parent, false);
            final AddressViewHolder holder = new AddressViewHolder(contactView);

            if (type == 1) {
                holder.editText.setHint(AppStorage.getStringRes(getBaseContext(), R.string.text_email));
                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                holder.editText.setHint(AppStorage.getStringRes(getBaseContext(), R.string.text_phone_no));
                holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteAddress(holder.getAdapterPosition());
                }
            });
            holder.doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAddress(holder.getAdapterPosition());
                }
            });
            holder.deleteButton.setTypeface(BridaNor.getIconFont());
            holder.addPlusButton.setTypeface(BridaNor.getIconFont());
            holder.addPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBlankAddress();
                }
            });
            holder.addTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBlankAddress();
                }
            });
            // Cancel drops the unsaved row locally, with no server call.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAddress(holder.getAdapterPosition());
                }
            });
            // Done is enabled only while the typed text is a valid address of this adapter's type.
            holder.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    holder.doneButton.setEnabled(isValidAddress(s.toString()));
                }
            });
            // Tapping the value or the verify button opens the code dialog, but only for
            // unverified phones.
            holder.valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAddressTap(holder.getAdapterPosition());
                }
            });
            holder.verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAddressTap(holder.getAdapterPosition());
                }
            });
            holder.resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resendVerification(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        /**
         * Saves an edited address. The row is looked up by position, so it must be on screen. The
         * text is written into the contact before the request, and the field stays disabled until
         * AddressCallback re-enables it. On a truthy result the contact leaves edit mode and its
         * row redraws as a value.
         */
        private void saveAddress(int position) {
            if (this.recyclerView == null) {
                return;
            }
            final AddressViewHolder holder = (AddressViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
            String value = holder.editText.getText().toString();

            holder.editText.setEnabled(false);

            ContactAddress address = contacts.get(position);
            address.value = value;

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("value", value);
            // method is the string "1" both here and in resendVerification; type carries 0 or 1 as
            // a string.
            params.put("method", "1");
            params.put("type", type + "");

            AddressCallback cb = new AddressCallback(this, 0, this.settingsActivity);
            cb.setContact(address);
            cb.setHolder(holder);
            ApiClient.request("addAddress", params, cb);
        }

        /**
         * Asks before deleting. Cancel sits in the positive slot and Delete in the negative one.
         * The position is captured when the dialog opens, and an out-of-range position returns
         * before the dialog is shown. On Delete the row is removed locally first, and
         * deleteAddress is sent without waiting for a reply.
         */
        private void confirmDeleteAddress(final int position) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, R.style.MyDialogTheme);
            alertDialogBuilder.setTitle(AppStorage.getStringRes(this.context, R.string.text_delete));
            alertDialogBuilder.setMessage(AppStorage.createColoredText(this.context, AppStorage.getStringRes(this.context, R.string.message_delete_address_confirm)));
            alertDialogBuilder.setPositiveButton(AppStorage.getStringRes(this.context, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            if (this.contacts == null || position >= this.contacts.size()) {
                return;
            }
            final ContactAddress theAddress = this.contacts.get(position);
            alertDialogBuilder.setNegativeButton(AppStorage.getStringRes(this.context, R.string.text_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("value", theAddress.value);
                    params.put("type", type + "");
                    contacts.remove(position);
                    notifyItemRemoved(position);
                    ApiClient.send("deleteAddress", params);
                }
            });
            alertDialogBuilder.show();
        }

        /**
         * Email rows and verified phones ignore the tap; an unverified phone opens the code
         * dialog.
         */
        private void handleAddressTap(int position) {
            if (this.contacts == null || position >= this.contacts.size()) {
                return;
            }
            ContactAddress address = this.contacts.get(position);
            if (address.verified || address.type == 1) {
                return;
            }
            showVerifyPhoneDialog(address);
        }

        /**
         * Shows the code dialog for a phone address, with the number appended to the layout's info
         * text. Cancel and outside taps only drop focus and the keyboard.
         */
        private void showVerifyPhoneDialog(final ContactAddress address) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, R.style.MyDialogTheme);
            alertDialogBuilder.setCancelable(true);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_verify_phone, null);
            TextView iconView = (TextView) dialogView.findViewById(R.id.dialogVerificationCodeLogo);
            iconView.setTypeface(BridaNor.getIconFont());
            alertDialogBuilder.setView(dialogView);

            final EditText codeEdit = (EditText) dialogView.findViewById(R.id.dialogVerificationCodeEditText);
            TextView infoText = (TextView) dialogView.findViewById(R.id.dialogVerificationCodeText);
            infoText.setText(infoText.getText() + address.value);

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    codeEdit.clearFocus();
                    try {
                        hideKeyboard();
                    } catch (Exception ex) {
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(AppStorage.getStringRes(this.context, R.string.text_Cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    codeEdit.clearFocus();
                    try {
                        hideKeyboard();
                    } catch (Exception ex) {
                    }
                }
            });
            alertDialogBuilder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String code = codeEdit.getText().toString().trim();
                    verifyPhone(address, code);
                }
            });

            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
            // After show, the positive button's listener is replaced by this one. It reads the
            // code, dismisses the dialog and calls verifyPhone once, instead of the builder's
            // handler.
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String code = codeEdit.getText().toString().trim();
                    dialog.dismiss();
                    verifyPhone(address, code);
                }
            });
        }

        /**
         * Asks the server to send the code again by repeating addAddress with resend set. The
         * toast appears before any reply arrives. The requestType 1 callback marks the contact
         * verified only if the reply says verified.
         */
        private void resendVerification(int position) {
            if (this.contacts == null || position >= this.contacts.size()) {
                return;
            }
            ContactAddress address = this.contacts.get(position);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("value", address.value);
            params.put("type", type + "");
            params.put("method", "1");
            params.put("resend", Boolean.TRUE);

            AddressCallback callback = new AddressCallback(this, 1, this.settingsActivity);
            callback.setContact(address);
            Toast.makeText(this.context, "Verification Resent", Toast.LENGTH_SHORT).show();
            ApiClient.request("addAddress", params, callback);
        }

        /**
         * ContactAddress has no equals, so indexOf finds this exact object. A contact that is no
         * longer in the list is ignored.
         */
        private void refreshAddress(ContactAddress address) {
            int position = this.contacts.indexOf(address);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }

        private boolean isValidAddress(String value) {
            if (this.type == 1) {//email
                return Patterns.EMAIL_ADDRESS.matcher(value).matches();
            } else if (this.type == 0) {//phone
                return Patterns.PHONE.matcher(value).matches();
            }
            return false;
        }

        /**
         * Appends an empty contact in edit mode just before the add row. focused makes the next
         * bind open the keyboard on it.
         */
        public void addBlankAddress() {
            ContactAddress address = new ContactAddress();
            address.editable = true;
            address.focused = true;
            address.type = type;
            this.contacts.add(address);
            this.notifyItemInserted(this.contacts.size() - 1);
        }

        /**
         * Removes a row locally. If its view is on screen, focus and the keyboard are dropped
         * first. Nothing is sent to the server.
         */
        public void deleteAddress(int position) {
            if (this.recyclerView != null) {
                AddressViewHolder holder = (AddressViewHolder) this.recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    try {
                        holder.editText.clearFocus();
                        hideKeyboard();
                    } catch (Exception ex) {
                    }
                }
            }
            this.contacts.remove(position);
            this.notifyItemRemoved(position);
        }

        /**
         * A position equal to contacts.size() is the add row. Other rows show either the edit
         * field or the value. Holders are recycled, so every visibility the row depends on is set
         * here.
         */
        @Override
        public void onBindViewHolder(final AddressViewHolder holder, final int position) {
            // The last row is the "add another" row
            if (position == this.contacts.size()) {
                holder.addAnotherHolder.setVisibility(View.VISIBLE);
                holder.editHolder.setVisibility(View.GONE);
                holder.valueHolder.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.addAnotherHolder.setVisibility(View.GONE);

                ContactAddress address = this.contacts.get(position);
                if (address.editable) {
                    holder.editHolder.setVisibility(View.VISIBLE);
                    holder.valueHolder.setVisibility(View.GONE);
                    holder.editText.setText(address.value);
                    holder.doneButton.setEnabled(isValidAddress(address.value));
                    // Cleared before posting so later binds of the same contact do not grab focus
                    // again. Posting waits until the view is attached before it focuses the field
                    // and shows the keyboard.
                    if (address.focused) {
                        address.focused = false;
                        holder.editText.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.editText.requestFocus();
                                InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imgr.showSoftInput(holder.editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                } else {
                    holder.editHolder.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                    holder.valueHolder.setVisibility(View.VISIBLE);
                    holder.valueText.setText(address.value);

                    // Verify appears only on unverified phone rows, and resend on any unverified
                    // row. Unverified values are light grey italic; verified ones use the normal
                    // text color.
                    if (this.type == 1 || address.verified) {
                        holder.verifyButton.setVisibility(View.GONE);
                    }

                    if (address.verified) {
                        holder.resendButton.setVisibility(View.GONE);
                        holder.valueText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.text_color, null));
                        holder.valueText.setTypeface(holder.valueText.getTypeface(), Typeface.NORMAL);
                    } else {
                        if (this.type == 0) {
                            holder.verifyButton.setVisibility(View.VISIBLE);
                        }
                        holder.resendButton.setVisibility(View.VISIBLE);
                        holder.valueText.setTextColor(Color.LTGRAY);
                        holder.valueText.setTypeface(holder.valueText.getTypeface(), Typeface.ITALIC);
                    }
                }
            }
        }

        /**
         * One row more than the list, for the add row; a null list still shows the add row.
         */
        @Override
        public int getItemCount() {
            return this.contacts == null ? 1 : this.contacts.size() + 1;
        }

    }

    /**
     * Every row layout contains the edit, value and add parts, and onBindViewHolder chooses which
     * ones show.
     */
    public class AddressViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout editHolder;
        protected RelativeLayout addAnotherHolder;
        protected RelativeLayout valueHolder;
        protected View divider;
        protected TextView valueText;
        protected EditText editText;
        protected Button addPlusButton, addTextButton;
        protected Button resendButton, deleteButton, verifyButton, cancelButton, doneButton;

        public AddressViewHolder(View itemView) {
            super(itemView);
            this.editHolder = (RelativeLayout) itemView.findViewById(R.id.settingPrivacySingleEditHolder);
            this.addAnotherHolder = (RelativeLayout) itemView.findViewById(R.id.settingPrivacySingleAddAnotherHolder);
            this.valueHolder = (RelativeLayout) itemView.findViewById(R.id.settingPrivacySingleValueHolder);
            this.valueText = (TextView) itemView.findViewById(R.id.settingPrivacySingleValueText);

            this.resendButton = (Button) itemView.findViewById(R.id.settingPrivacySingleValueResend);
            this.verifyButton = (Button) itemView.findViewById(R.id.settingPrivacySingleValueVerify);
            this.deleteButton = (Button) itemView.findViewById(R.id.settingPrivacySingleValueDelete);
            this.editText = (EditText) itemView.findViewById(R.id.settingPrivacySingleEditText);
            this.doneButton = (Button) itemView.findViewById(R.id.settingPrivacySingleEditDone);

            this.cancelButton = (Button) itemView.findViewById(R.id.settingPrivacySingleEditCancel);
            this.addPlusButton = (Button) itemView.findViewById(R.id.settingPrivacySingleAddPlus);
            this.addTextButton = (Button) itemView.findViewById(R.id.settingPrivacySingleAddText);
            this.divider = itemView.findViewById(R.id.settingPrivacySingleDivider);
        }
    }

    /**
     * Binds the three local saving checkboxes. Below Android 10, it also shows a button that
     * requests storage read permission when that permission is not granted.
     * onRequestPermissionsResult hides the button once permission exists.
     */
    private void setupSaving(View sectionView) {
        bindCheckbox(sectionView, R.id.settingSavingCamraflageCheckbox, "saveCameraRoll", (Boolean) settingsMap.get("saveCameraRoll"), 0);
        bindCheckbox(sectionView, R.id.settingSavingCoverCheckbox, "saveCover", (Boolean) settingsMap.get("saveCover"), 0);
        bindCheckbox(sectionView, R.id.settingSavingSecretCheckbox, "saveSecret", (Boolean) settingsMap.get("saveSecret"), 0);

        this.savingPermissionButton = (Button) sectionView.findViewById(R.id.settingSavingPermission);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                this.savingPermissionButton.setVisibility(View.VISIBLE);
                this.savingPermissionButton.setTypeface(BridaNor.getIconFont());
                // Keep the icon font only on the first character
                SpannableStringBuilder blankSpan = new SpannableStringBuilder(this.savingPermissionButton.getText());
                blankSpan.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 1, this.savingPermissionButton.getText().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                this.savingPermissionButton.setText(blankSpan);
                final SettingsActivity activity = getSelf();
                this.savingPermissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses request code 0. The result handler ignores the code and checks the
                        // permission directly.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    }
                });
            }
        }
    }



    /**
     * One device row, parsed from the server's device list. Each field has its own try, so a
     * missing or mistyped key keeps its default; for example, an entry without platform keeps 2.
     * expanded and hidden are UI state only and are lost when the adapter is rebuilt from JSON.
     */
    class DeviceInfo {
        public int id = 0;
        public String name = "";
        public String appVersion = "";
        public String modelLabel = "";
        public int platform = 2;
        public boolean active = true;
        public String versionLabel = "";
        public int machineType = 1;
        public boolean expanded = false;
        public boolean hidden = false;

        public DeviceInfo(JSONObject data) {
            try {
                id = data.getInt("id");
            } catch (Exception ex) {
            }
            try {
                name = data.getString("name");
            } catch (Exception ex) {
            }
            try {
                modelLabel = data.getString("modelLabel");
            } catch (Exception ex) {
            }
            try {
                active = ApiClient.toBoolean(data.get("active"));
            } catch (Exception ex) {
            }
            try {
                versionLabel = data.getString("versionLabel");
            } catch (Exception ex) {
            }
            try {
                appVersion = data.getString("appVersion");
            } catch (Exception ex) {
            }
            try {
                platform = data.getInt("platform");
            } catch (Exception ex) {
            }
            try {
                machineType = data.getInt("machineType");
            } catch (Exception ex) {
            }
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * ListView adapter for the devices. Rows are recycled, so getView resets every part it
     * changes. The list view is kept so an expanded row can be scrolled into sight.
     */
    class DeviceAdapter extends ArrayAdapter<DeviceInfo> {

        final SettingsActivity settingsActivity = SettingsActivity.this;
        private Context contextView;
        private ListView listView;

        public DeviceAdapter(Context context, ArrayList<DeviceInfo> devices) {
            super(context, 0, devices);
            this.contextView = context;
        }

        /**
         * Inactive devices get a grey row and an activate label; active ones get a white row and a
         * deactivate label.
         */
        private void applyActiveState(View view, Button button, DeviceInfo listedDevice) {
            if (!listedDevice.active) {
                button.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_activate));
                view.setBackgroundColor(Color.argb(255, 219, 219, 219));
            } else {
                button.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_deactivate));
                view.setBackgroundColor(Color.WHITE);
            }
        }

        /**
         * Must be called before the adapter is used, because the expand handler posts its scroll
         * to this list view.
         */
        public void setListView(ListView lv) {
            this.listView = lv;
        }

        /**
         * Binds one device row. Visibility comes from hidden and expanded, labels come from the
         * model, and the listeners for expand, rename, activation and delete update the row in
         * place.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DeviceInfo device = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_setting_single_device, parent, false);
            }
            final View row = convertView;
            final RelativeLayout options = (RelativeLayout) row.findViewById(R.id.settingsDeviceOptions);
            final View border = row.findViewById(R.id.settingsDeviceBorder);
            final RelativeLayout info = (RelativeLayout) row.findViewById(R.id.settingsDeviceInfo);
            if (device.hidden) {
                convertView.setVisibility(View.GONE);
                border.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
                border.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
                if (device.expanded) {
                    options.setVisibility(View.VISIBLE);
                } else {
                    options.setVisibility(View.GONE);
                }
            }
            TextView sideLogo = (TextView) convertView.findViewById(R.id.settingsDeviceLogo);
            TextView arrow = (TextView) convertView.findViewById(R.id.settingsDeviceButtonArrow);
            sideLogo.setTypeface(BridaNor.getIconFont());
            arrow.setTypeface(BridaNor.getIconFont());
            Button settingsButton = (Button) convertView.findViewById(R.id.settingsDeviceSettingButton);
            Button renameButton = (Button) convertView.findViewById(R.id.settingsDeviceRename);
            final Button deactivateButton = (Button) convertView.findViewById(R.id.settingsDeviceDeactivate);
            Button deleteButton = (Button) convertView.findViewById(R.id.settingsDeviceDelete);
            settingsButton.setTypeface(BridaNor.getIconFont());
            // Toggles the options panel and records the state on the model so a rebind keeps it.
            // On expand, the scroll is posted so it runs after the panel has laid out.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (device.expanded) {
                        options.setVisibility(View.GONE);
                        device.setExpanded(false);
                    } else {
                        options.setVisibility(View.VISIBLE);
                        device.setExpanded(true);
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(position);
                            }
                        });
                    }
                }
            });

            final TextView name = (TextView) convertView.findViewById(R.id.settingsDeviceName);
            TextView modelLabel = (TextView) convertView.findViewById(R.id.settingsDeviceModel);
            TextView versionLabel = (TextView) convertView.findViewById(R.id.settingsDeviceOsVersion);
            TextView appVersionLabel = (TextView) convertView.findViewById(R.id.settingsDeviceAppVersion);

            name.setText(device.name);
            modelLabel.setText(device.modelLabel);
            versionLabel.setText(device.versionLabel);
            appVersionLabel.setText("Messenger " + device.appVersion);

            // Reset first because a recycled row may have shown the current device.
            deleteButton.setEnabled(true);
            deactivateButton.setEnabled(true);
            deleteButton.setAlpha(1.0f);
            deactivateButton.setAlpha(1.0f);
            sideLogo.setTextColor(Color.argb(255, 154, 154, 154));
            deactivateButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_deactivate));
            // The device in use cannot be deleted or deactivated
            if (device.id == currentDeviceId) {
                deleteButton.setEnabled(false);
                deactivateButton.setEnabled(false);
                deleteButton.setAlpha(0.5f);
                deactivateButton.setAlpha(0.5f);
                sideLogo.setTextColor(Color.argb(255, 47, 154, 255));
            }

            applyActiveState(convertView, deactivateButton, device);
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRenameDeviceDialog(device, new DoneCallback() {
                        @Override
                        public void onComplete() {
                            name.setText(device.name);
                        }
                    });
                }
            });
            // Flips the model's flag and sends 2 to deactivate or 4 to activate. The row is
            // relabelled at once, without waiting for the reply.
            deactivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    device.active = !device.active;
                    int action = 2;
                    if (device.active) {
                        action = 4;
                    }
                    sendDeviceAction(action, device.id);
                    applyActiveState(row, deactivateButton, device);
                }
            });
            // After confirmation the row is hidden and the model is marked hidden, so this adapter
            // keeps the row hidden when it is rebound.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteDevice(device, new DoneCallback() {
                        @Override
                        public void onComplete() {
                            device.hidden = true;
                            row.setVisibility(View.GONE);
                            options.setVisibility(View.GONE);
                            border.setVisibility(View.GONE);
                            info.setVisibility(View.GONE);
                        }
                    });
                }
            });

            // The side glyph depends on whether platform is 2 and whether machineType is 2, which
            // gives four choices.
            if (device.platform == 2) {
                if (device.machineType == 2) {
                    sideLogo.setText("\uf256");
                } else {
                    sideLogo.setText("\uf255");
                }
            } else {
                if (device.machineType == 2) {
                    sideLogo.setText("\uf212");
                } else {
                    sideLogo.setText("\uf211");
                }
            }
            return convertView;
        }
    }

    /**
     * Opens the device section. It clears the new-device notification, shows the cached list at
     * once, then asks for a fresh list.
     */
    private void setupDevices(View sectionView) {
        removeNewDeviceNotification();
        this.currentDeviceId = AccountManager.getDeviceId();
        String devices = CacheStore.loadCache("devices");
        // A missing or empty cache keeps devicesJson as it is, which the device reply started in
        // onCreate may already have filled.
        if (devices != null && !devices.isEmpty() && devices.length() > 0) {
            try {
                this.devicesJson = new JSONArray(devices);
            } catch (Exception ex) {
            }
        }

        this.deviceListView = (ListView) sectionView.findViewById(R.id.settingsDeviceListView);
        ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        // Entries that are not objects are skipped.
        for (int i = 0; i < this.devicesJson.length(); i++) {
            try {
                JSONObject deviceData = this.devicesJson.getJSONObject(i);
                DeviceInfo info = new DeviceInfo(deviceData);
                deviceList.add(info);
            } catch (Exception ex) {
            }
        }
        DeviceAdapter deviceAdapter = new DeviceAdapter(this, deviceList);
        deviceAdapter.setListView(deviceListView);
        deviceListView.setAdapter(deviceAdapter);
        // The open section is redrawn with the server's list when it answers.
        refreshDevices();
    }

    /**
     * Cancels by tag and id, which must match how the new-device notification was posted. Failures
     * are ignored.
     */
    private void removeNewDeviceNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel("newdevice", 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs after a confirmed dialog action so the caller can update its row.
     */
    public interface DoneCallback {
        public void onComplete();
    }

    /**
     * Confirms a device delete. Yes sends action 3 and runs the callback right away, without
     * waiting for the server.
     */
    final void confirmDeleteDevice(final DeviceInfo device, final DoneCallback cb) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_delete));
        alertDialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_delete_device_confirm)));
        alertDialogBuilder.setNeutralButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialogBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_yes_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int action = 3;
                sendDeviceAction(action, device.id);
                cb.onComplete();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Asks for a new device name. The EditText gets an id so the positive handler can find it
     * through the dialog. An empty or unchanged trimmed name does nothing. Otherwise action 1 is
     * sent with the name, the model is renamed and the callback redraws the row's label.
     */
    final void showRenameDeviceDialog(final DeviceInfo device, final DoneCallback cb) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_rename));
        alertDialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_rename_device)));
        EditText input = new EditText(this);
        input.setHint(AppStorage.getStringRes(this, R.string.text_name));
        input.setText(device.name);
        input.setId(R.id.renameDeviceName);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelection(device.name.length());
        input.setTextColor(AppStorage.isDarkMode(this) ? Color.WHITE : Color.BLACK);
        input.setHintTextColor(!AppStorage.isDarkMode(this) ? Color.BLACK : Color.WHITE);
        alertDialogBuilder.setView(input);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        // Gives the name field 15dp margins at the start and end.
        params.setMarginEnd((int) BridaNor.dpToPx(15));
        params.setMarginStart((int) BridaNor.dpToPx(15));
        input.setLayoutParams(params);

        alertDialogBuilder.setNeutralButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialogBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_rename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                EditText editText = dialog.findViewById(R.id.renameDeviceName);
                String value = editText.getText().toString().trim();
                if (value.isEmpty() || value.length() == 0 || value.equals(device.name)) {
                    return;
                }
                sendDeviceActionNamed(1, device.id, value);
                device.name = value;
                cb.onComplete();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Reply to getRecoverySettings. A truthy result copies the saved email, question and answer.
     * Then, whether or not recovery exists, the checkbox is synced without firing its listener and
     * the fields are redrawn. A false result leaves earlier values untouched; a missing key throws
     * and skips the redraw.
     */
    private static class RecoveryCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;

        private RecoveryCallback(SettingsActivity activity) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
        }


        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            if (act.recoveryHolder != null) {
                act.recoveryHolder.setVisibility(View.GONE);
            }
            try {
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.has("result")) {
                    if (ApiClient.toBoolean(jsonData.get("result"))) {
                        act.recoveryEnabled = true;
                        act.recoveryEmail = jsonData.getString("email");
                        act.recoveryQuestion = jsonData.getString("question");
                        act.recoveryAnswer = jsonData.getString("answer");
                    }
                }
                if (act.recoveryCheckbox != null) {
                    act.setRecoveryCheckbox(act.recoveryEnabled);
                }
                act.updateRecoveryFields(act.recoveryEditing);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onError(VolleyError error) {
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            if (act.recoveryHolder != null) {
                act.recoveryHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also disables the save button, which stays off until a field changes again.
     */
    private void showRecoverySavedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_recovery));
        alertDialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_recovery_option_saved)));
        alertDialogBuilder.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
        this.recoverySaveButton.setEnabled(false);
    }


    /**
     * Asks for the account password before recovery settings may be edited. On success it enables
     * editing, keeps the password for addRecovery, replays a checkbox tap, redraws the fields and
     * focuses the field that was tapped.
     */
    private void showPasswordPrompt(final View clicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSelf(), R.style.MyDialogTheme);
        builder.setCancelable(true);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
        TextView iconView = (TextView) dialogView.findViewById(R.id.dialogPasswordLogo);
        iconView.setTypeface(BridaNor.getIconFont());
        builder.setView(dialogView);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.dialogPasswordPassword);
        final SettingsActivity activity = this;
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Typing after a failed attempt turns the red text back to the normal color.
                passwordInput.setTextColor(AppStorage.isDarkMode(activity) ? Color.WHITE : Color.BLACK);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                passwordInput.clearFocus();
                try {
                    hideKeyboard();
                } catch (Exception ex) {
                }
            }
        });
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordInput.clearFocus();
                try {
                    hideKeyboard();
                } catch (Exception ex) {
                }
            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_Continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replaces the default handler so the dialog stays open on a wrong password
        Button loginButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.checkPassword(passwordInput.getText().toString().trim())) {
                    recoveryEditing = true;
                    recoveryPassword = passwordInput.getText().toString().trim();
                    // The tap that opened the prompt was undone, so it is applied now. With
                    // editing on, the checkbox listener takes its editing branch.
                    if (clicked instanceof CheckBox) {
                        CheckBox box = (CheckBox) clicked;
                        box.setChecked(!box.isChecked());
                    }
                    updateRecoveryFields(recoveryEditing);
                    // For a tapped field the cursor goes to its end so typing continues the text;
                    // otherwise the keyboard is hidden.
                    if (clicked instanceof EditText) {
                        passwordInput.clearFocus();
                        EditText edit = (EditText) clicked;
                        clicked.requestFocus();
                        edit.setSelection(edit.getText().length());
                    } else {
                        try {
                            hideKeyboard();
                        } catch (Exception ex) {
                        }
                    }
                    dialog.dismiss();
                } else {
                    passwordInput.setTextColor(Color.RED);
                }
            }
        });
    }

    /**
     * Sets the flag only when the state will really change. setChecked with the same value fires
     * no callback, so an unused flag would swallow the user's next tap.
     */
    private void setRecoveryCheckbox(boolean enabled) {
        if (this.recoveryCheckbox != null && this.recoveryCheckbox.isChecked() != enabled) {
            this.ignoreCheckboxChange = true;
            this.recoveryCheckbox.setChecked(enabled);
        }
    }

    /**
     * Shows the cover if the section is open, then requests the recovery settings with no
     * parameters.
     */
    private void loadRecoverySettings() {
        if (this.recoveryHolder != null) {
            this.recoveryHolder.setVisibility(View.VISIBLE);
        }
        Map<String, Object> data = null;
        ApiClient.request("getRecoverySettings", data, new RecoveryCallback(this));
    }

    /**
     * Returns one bullet per character. For example, length 3 gives three bullets and 0 gives an
     * empty string.
     */
    private String maskText(int length) {
        String result = "";
        for (int i = 0; i < length; i++) {
            result += "\u2022";
        }
        return result;
    }

    /**
     * Binds the local auto-logout box and the password change form.
     */
    private void setupAccount(View sectionView) {
        bindCheckbox(sectionView, R.id.settingAccountAutologoutCheckbox, "autoLogout", (Boolean) settingsMap.get("autoLogout"), 0);

        final EditText currentPassword = (EditText) sectionView.findViewById(R.id.settingsAccountCurrentPassword);
        final EditText newPassword = (EditText) sectionView.findViewById(R.id.settingsAccountNewPassword);
        final EditText confirmPassword = (EditText) sectionView.findViewById(R.id.settingsAccountConfirmPassword);
        final Button changeButton = (Button) sectionView.findViewById(R.id.settingsAccountChangePassword);

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: current password missing, then new or confirm missing, then
                // mismatch. The first failure shows its error and stops.
                String curr = currentPassword.getText().toString().trim();
                String newPass = newPassword.getText().toString().trim();
                String confirm = confirmPassword.getText().toString().trim();
                if (curr.isEmpty()) {
                    showMessageDialog(AppStorage.getStringRes(getBaseContext(), R.string.text_error),
                            AppStorage.getStringRes(getBaseContext(), R.string.message_current_password));
                    return;
                } else if (newPass.isEmpty() || confirm.isEmpty()) {
                    showMessageDialog(AppStorage.getStringRes(getBaseContext(), R.string.text_error),
                            AppStorage.getStringRes(getBaseContext(), R.string.message_new_password_empty));
                    return;
                } else if (!newPass.equals(confirm)) {
                    showMessageDialog(AppStorage.getStringRes(getBaseContext(), R.string.text_error),
                            AppStorage.getStringRes(getBaseContext(), R.string.message_new_password_mismatch));
                    return;
                } else {
                    // The form is disabled while the request runs; PasswordChangeCallback enables
                    // it again on either kind of reply.
                    changeButton.setEnabled(false);
                    currentPassword.setEnabled(false);
                    newPassword.setEnabled(false);
                    confirmPassword.setEnabled(false);
                    hideKeyboard();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("password", curr);
                    params.put("newpassword", newPass);
                    // The new password is passed on so it can be stored locally once the server
                    // accepts it.
                    ApiClient.request("changePassword", params, new PasswordChangeCallback(getSelf(), currentPassword, newPassword, confirmPassword, changeButton, newPass));
                    return;
                }
            }
        });
    }

    /**
     * Reply to changePassword, holding the activity and form views weakly. On success it saves the
     * credentials with the returned secret and stores the new password; if the activity is alive,
     * it also confirms and closes the section. On failure the code picks the message: 1 is invalid
     * login info, 2 is a rejected new password, anything else is a generic error.
     */
    private static class PasswordChangeCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;
        private WeakReference<EditText> currentPasswordRef;
        private WeakReference<EditText> newPasswordRef;
        private WeakReference<EditText> confirmPasswordRef;
        private WeakReference<Button> buttonRef;
        private String newPassword;

        private PasswordChangeCallback(SettingsActivity activity, EditText currentPassword, EditText newPassword, EditText confirmPassword, Button button, String newPassword2) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.currentPasswordRef = new WeakReference<EditText>(currentPassword);
            this.newPasswordRef = new WeakReference<EditText>(newPassword);
            this.confirmPasswordRef = new WeakReference<EditText>(confirmPassword);
            this.buttonRef = new WeakReference<Button>(button);
            this.newPassword = newPassword2;
        }

        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            EditText currentPasswordEdit = currentPasswordRef.get();
            EditText newPasswordEdit = newPasswordRef.get();
            Button changeButton = buttonRef.get();
            EditText confirmPasswordEdit = confirmPasswordRef.get();

            if (act != null && currentPasswordEdit != null) {
                changeButton.setEnabled(true);
                currentPasswordEdit.setEnabled(true);
                newPasswordEdit.setEnabled(true);
                confirmPasswordEdit.setEnabled(true);
            }

            try {
                JSONObject data = (JSONObject) response;
                if (data.has("result")) {
                    boolean success = ApiClient.toBoolean(data.get("result"));
                    if (success) {
                        AccountManager.saveLoginCredentials(AccountManager.getUsername(), data.getString("secret"),
                                "0", "", "", "");
                        AccountManager.updatePassword(this.newPassword);
                        if (act != null && currentPasswordEdit != null) {
                            act.showMessageDialog(AppStorage.getStringRes(act, R.string.text_success), AppStorage.getStringRes(act, R.string.success_password_change));
                            act.closeSection();
                        }
                    } else {
                        String errorMessage = "";
                        int code = data.getInt("code");
                        if (code == 1) {
                            errorMessage = AppStorage.getStringRes(act, R.string.error_message_invalid_login_info);
                        } else if (code == 2) {
                            errorMessage = AppStorage.getStringRes(act, R.string.error_message_invalid_password_new);
                        } else {
                            errorMessage = AppStorage.getStringRes(act, R.string.error_message_password_change);
                        }
                        if (act != null && currentPasswordEdit != null) {
                            act.showMessageDialog(AppStorage.getStringRes(act, R.string.text_error), errorMessage);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onError(VolleyError error) {
            // A network error only re-enables the form; the try covers views whose references may
            // have been cleared.
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            EditText currentPasswordEdit = currentPasswordRef.get();
            EditText newPasswordEdit = newPasswordRef.get();
            Button changeButton = buttonRef.get();
            EditText confirmPasswordEdit = confirmPasswordRef.get();
            try {
                changeButton.setEnabled(true);
                currentPasswordEdit.setEnabled(true);
                newPasswordEdit.setEnabled(true);
                confirmPasswordEdit.setEnabled(true);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * List adapter for blocked users, with an unblock button and an avatar on each row.
     */
    private class BlockedUserAdapter extends ArrayAdapter<BlockedUser> {
        private Context contextView;

        public BlockedUserAdapter(Context context, ArrayList<BlockedUser> users) {
            super(context, 0, users);
            this.contextView = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BlockedUser blockedUser = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_settings_blockeduser, parent, false);
            }
            final ImageView thumb = (ImageView) convertView.findViewById(R.id.blockedUserAvatar);
            TextView username = (TextView) convertView.findViewById(R.id.blockedUserName);
            Button unblockButton = (Button) convertView.findViewById(R.id.blockedUserUnblock);
            unblockButton.setTypeface(BridaNor.getIconFont());
            // Unblock updates the local lists and reapplies the filter at once, then sends
            // blockUser with remove set. On success the cached list is reloaded.
            unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(blockedUser);
                    blockedUsers.remove(blockedUser);
                    filterBlockedUsers(blockSearchQuery);
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("remove", Boolean.TRUE);
                    params.put("uid", blockedUser.uid);
                    ApiClient.request("blockUser", params, new RefreshBlockListCallback(getSelf()));
                }
            });
            username.setText(blockedUser.username);
            thumb.setImageBitmap(null);
            thumb.setVisibility(View.VISIBLE);
            // The colored background is always drawn. When profileImage is positive, Glide loads
            // the circle-cropped image over it and the view is shown once the bitmap is ready. If
            // loading fails, the view stays invisible.
            thumb.setBackground(AppStorage.createAvatarDrawable(blockedUser.profileBGColor, blockedUser.profileColor));
            if (blockedUser.profileImage > 0) {
                // Hidden until the avatar has loaded
                thumb.setVisibility(View.INVISIBLE);
                Glide.with(contextView).asBitmap().load(AccountManager.buildProfileImageUrl(blockedUser.uid, blockedUser.profileImage)).apply(new RequestOptions().circleCrop())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                thumb.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException error, Object o, Target<Bitmap> target, boolean b) {
                                return false;
                            }
                        }).into(thumb);
            }
            return convertView;
        }
    }

    /**
     * After an unblock succeeds, reloads the block list into blockListJson and the cache. The
     * visible list was already updated by the click.
     */
    private static class RefreshBlockListCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;

        public RefreshBlockListCallback(SettingsActivity activity) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            if (act != null) {
                act.loadBlockList();
            }
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Stores a JSONArray reply in the cache and in blockListJson; other reply types are ignored.
     * The visible list is not rebuilt here; loadBlockedUsers reads blockListJson when the section
     * opens.
     */
    private static class BlockListCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;

        public BlockListCallback(SettingsActivity activity) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void onSuccess(Object response) {
            try {
                if (response instanceof JSONArray) {
                    JSONArray messageList = (JSONArray) response;
                    CacheStore.saveCache("blockList", messageList.toString());
                    SettingsActivity act = activityRef.get();
                    if (act != null) {
                        act.blockListJson = messageList;
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Loads the cached list at once, then asks the server; the reply overwrites both the cache and
     * the field.
     */
    private void loadBlockList() {
        String blockList = CacheStore.loadCache("blockList");
        if (blockList != null && !blockList.isEmpty() && blockList.length() > 0) {
            try {
                this.blockListJson = new JSONArray(blockList);
            } catch (Exception ex) {
            }
        }

        ApiClient.request("blockList", null, new BlockListCallback(this));
    }

    /**
     * Builds BlockedUser objects from blockListJson. Each entry needs uid, username, profileImage,
     * profileColor and profileBGColor, and one missing field drops only that entry. The unfiltered
     * list is shown and also serves as the visible list.
     */
    private void loadBlockedUsers(ListView lv) {
        blockedUsers = new ArrayList<BlockedUser>();
        for (int i = 0; i < this.blockListJson.length(); i++) {
            try {
                JSONObject userData = blockListJson.getJSONObject(i);
                BlockedUser blockedUser = new BlockedUser(userData.getInt("uid"), userData.getString("username"), userData.getInt("profileImage"),
                        userData.getString("profileColor"), userData.getString("profileBGColor"));
                blockedUsers.add(blockedUser);
            } catch (Exception ex) {
            }
        }
        visibleBlockedUsers = blockedUsers;
        blockedUserAdapter = new BlockedUserAdapter(this, blockedUsers);
        lv.setAdapter(blockedUserAdapter);
    }

    /**
     * The blocked user's fields used for the row and the avatar; uid is sent when unblocking.
     */
    private static class BlockedUser {
        public int uid = 0;
        public String username = "";
        public int profileImage = 0;
        public String profileColor = "";
        public String profileBGColor = "";

        public BlockedUser(int uid, String username, int profileImage, String profileColor, String profileBGColor) {
            this.uid = uid;
            this.username = username;
            this.profileImage = profileImage;
            this.profileColor = profileColor;
            this.profileBGColor = profileBGColor;
        }

        @Override
        public String toString() {
            return "BlockedUser(uid:" + uid + ";username:" + username + ")";
        }
    }

    /**
     * blockedUsers is the full list and visibleBlockedUsers the filtered view of it; they are the
     * same object when no filter applies.
     */
    private ArrayList<BlockedUser> blockedUsers;
    private ArrayList<BlockedUser> visibleBlockedUsers;
    private BlockedUserAdapter blockedUserAdapter;

    /**
     * Sets up the block section. It clears the filter, wires the add button to the block dialog,
     * refreshes the block list, colors the search view for dark or light mode and fills the list.
     */
    private void setupBlockList(View sectionView) {
        blockSearchQuery = "";
        Button newButton = (Button) sectionView.findViewById(R.id.settingsBlockButton);
        newButton.setTypeface(BridaNor.getIconFont());
        newButton.setText("\uf187");
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlockUserDialog();
            }
        });

        loadBlockList();
        final SearchView cv = (SearchView) sectionView.findViewById(R.id.settingsBlockSearchView);
        ((ImageView) cv.findViewById(R.id.search_close_btn)).setColorFilter(AppStorage.isDarkMode(getBaseContext()) ? Color.WHITE : Color.parseColor("#707070"));
        ((ImageView) cv.findViewById(R.id.search_button)).setColorFilter(AppStorage.isDarkMode(getBaseContext()) ? Color.WHITE : Color.parseColor("#707070"));
        ((TextView) cv.findViewById(R.id.search_src_text)).setTextColor(!AppStorage.isDarkMode(getBaseContext()) ? Color.parseColor("#707070") : Color.WHITE);
        // Filtering happens on submit. Clearing the text or closing the search view shows everyone
        // again.
        cv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                if (s.isEmpty()) {
                    filterBlockedUsers("");
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                filterBlockedUsers(s);
                return false;
            }
        });
        cv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                cv.setBackgroundColor(Color.TRANSPARENT);
                filterBlockedUsers("");
                return false;
            }
        });
        blockListView = (ListView) sectionView.findViewById(R.id.settingsBlockListView);
        loadBlockedUsers(blockListView);
    }

    /**
     * Keeps users whose name contains the query, ignoring case, so "an" matches "Brian"; an empty
     * query shows everyone. A new adapter is set each time.
     */
    private void filterBlockedUsers(String query) {
        blockSearchQuery = query;
        if (query.isEmpty() || query.equals("") || query.length() == 0) {
            visibleBlockedUsers = blockedUsers;
        } else {
            visibleBlockedUsers = new ArrayList<BlockedUser>();
            for (BlockedUser user : blockedUsers) {
                if (user.username.toLowerCase().contains(query.toLowerCase())) {
                    visibleBlockedUsers.add(user);
                }
            }
        }
        blockedUserAdapter = new BlockedUserAdapter(this, visibleBlockedUsers);
        blockListView.setAdapter(blockedUserAdapter);
    }

    /**
     * Asks for a username to block. Block is on the negative button, and an empty name is ignored
     * after the keyboard is hidden.
     */
    private void showBlockUserDialog() {
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_block_user));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_friend_block)));
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_block), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    hideKeyboard();
                } catch (Exception ex) {
                }
                String username = input.getText().toString().trim();
                if (username.isEmpty()) {
                    return;
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("blockUsername", username);
                ApiClient.request("blockUser", params, new BlockUserCallback(getSelf(), username));
            }
        });
        builder.setNeutralButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    hideKeyboard();
                } catch (Exception ex) {
                }
            }
        });
        input.setHint(AppStorage.getStringRes(this, R.string.text_Username));
        input.setHeight((int) BridaNor.dpToPx(40));
        input.setWidth((int) BridaNor.dpToPx(200));
        builder.setView(input);
        builder.show();
    }

    /**
     * Reply to blockUser for a username. A nonzero status means the user is blocked: a toast
     * shows, a new BlockedUser is added with the returned uid and any details, the filter is
     * reapplied, and the details are appended to the cached list. A zero or missing status, or a
     * parse failure, shows the unable-to-block toast. A reply that is not a JSONObject does
     * nothing.
     */
    private static class BlockUserCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;
        private String username;

        public BlockUserCallback(SettingsActivity activity, String username) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.username = username;
        }

        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            if (act == null) {
                return;
            }
            try {
                if (!(response instanceof JSONObject)) {
                    return;
                }
                JSONObject data = (JSONObject) response;
                if (data.has("status") && data.getInt("status") != 0) {

                    Toast.makeText(act, "Blocked " + username, Toast.LENGTH_SHORT).show();
                    JSONObject userData = null;
                    int profileImage = 0;
                    String profileColor = "";
                    String profileBGColor = "";

                    if (data.has("details")) {
                        userData = data.getJSONObject("details");
                        if (userData.has("profileImage")) {
                            profileImage = userData.getInt("profileImage");
                        }
                        if (userData.has("profileColor")) {
                            profileColor = userData.getString("profileColor");
                        }
                        if (userData.has("profileBGColor")) {
                            profileBGColor = userData.getString("profileBGColor");
                        }
                    }

                    BlockedUser blockedUser = new BlockedUser(data.getInt("uid"), username, profileImage, profileColor, profileBGColor);
                    act.blockedUsers.add(blockedUser);
                    act.filterBlockedUsers(act.blockSearchQuery);
                    String blockList = CacheStore.loadCache("blockList");
                    // Without details, nothing is added to the cache.
                    if (userData == null) {
                        return;
                    }
                    // An empty cache starts a new array holding this entry.
                    if (blockList == null || blockList.isEmpty() || blockList.length() <= 0) {
                        JSONArray listArray = new JSONArray();
                        listArray.put(userData);
                        CacheStore.saveCache("blockList", listArray.toString());
                    } else {
                        try {
                            JSONArray listArray = new JSONArray(blockList);
                            listArray.put(userData);
                            CacheStore.saveCache("blockList", listArray.toString());
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    act.showUnableToBlockToast();
                }
            } catch (Exception ex) {
                act.showUnableToBlockToast();
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * Shown when a block request fails or its reply cannot be read.
     */
    private void showUnableToBlockToast() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.message_friend_unable_block), Toast.LENGTH_LONG).show();
    }

    private void showInvalidCodeToast() {
        Toast.makeText(this, "Invalid code. Please try again.", Toast.LENGTH_LONG).show();
    }

    // Action codes: 0 list, 1 rename, 2 deactivate, 3 delete, 4 activate
    private void sendDeviceAction(int action, int did) {
        // Sends the action without a name and without redrawing the list.
        this.sendDeviceActionNamed(action, did, "");
    }

    /**
     * Sends the action with a name, as rename does; the reply updates the cache but not the list
     * on screen.
     */
    private void sendDeviceActionNamed(int action, int did, String name) {
        this.postManageDevice(action, did, name, false);
    }

    /**
     * Posts a manageDevice request. Each reply carries the device list under details, which
     * DeviceListCallback caches; refresh decides whether the open list is rebuilt from it.
     */
    private void postManageDevice(int action, int did, String name, boolean refresh) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceAction", action);
        params.put("manageDeviceId", did);
        params.put("deviceName", name);
        ApiClient.request("manageDevice", params, new DeviceListCallback(this, refresh));
    }

    /**
     * Caches the device list from details and copies it into devicesJson if the activity is alive.
     * A reply without details throws before the refresh. A reply that is not a JSONObject skips
     * the cache but still refreshes when asked to.
     */
    private static class DeviceListCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;
        private boolean refreshDevices;

        private DeviceListCallback(SettingsActivity activity, boolean refreshDevices) {
            this.refreshDevices = refreshDevices;
            this.activityRef = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void onSuccess(Object response) {
            SettingsActivity act = activityRef.get();
            try {
                if (response instanceof JSONObject) {
                    JSONObject data = (JSONObject) response;
                    JSONArray devicesJson = data.getJSONArray("details");
                    CacheStore.saveCache("devices", devicesJson.toString());
                    if (act != null) {
                        act.devicesJson = devicesJson;
                    }
                }
                if (this.refreshDevices && act != null) {
                    act.refreshDeviceList();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Rebuilds the device adapter from devicesJson, dropping the expanded and hidden row states.
     * It needs deviceListView, which is set when the device section opens, and that is the only
     * time a refresh is requested.
     */
    private void refreshDeviceList() {
        ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
        for (int i = 0; i < devicesJson.length(); i++) {
            try {
                JSONObject dev = devicesJson.getJSONObject(i);
                DeviceInfo deviceInfo = new DeviceInfo(dev);
                devList.add(deviceInfo);
            } catch (Exception ex) {
            }
        }
        DeviceAdapter deviceAdapter = new DeviceAdapter(this, devList);
        deviceAdapter.setListView(this.deviceListView);
        this.deviceListView.setAdapter(deviceAdapter);
    }

    /**
     * Sets up message settings: the sort and expiry options, the last-sent and font checkboxes,
     * and the time and view count rows. All ten values are read from settingsMap and must be
     * present with the types they are cast to.
     */
    private void setupMessageSettings(View sectionView) {
        boolean useLastSent = (Boolean) settingsMap.get("useLastSent");
        boolean showMessageCount = (Boolean) settingsMap.get("showMessageCount");
        boolean useLargerFont = (Boolean) settingsMap.get("largerFont");
        int defaultViews = (Integer) settingsMap.get("defaultViews");
        int defaultTime = (Integer) settingsMap.get("defaultTime");
        int defaultPageTime = (Integer) settingsMap.get("defaultPageTime");
        int defaultLockMode = (Integer) settingsMap.get("defaultLockMode");
        int defaultExpireMode = (Integer) settingsMap.get("defaultExpireMode");
        int sortMessage = (Integer) settingsMap.get("sortMessages");
        int sortComments = (Integer) settingsMap.get("sortComments");

        // A stored view count of 0 is shown as 50.
        if (defaultViews == 0) {
            defaultViews = 50;
        }
        TextView messageSortTopCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageSortMessageTopCheckmark);
        TextView messageSortBottomCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageSortMessageBottomCheckmark);
        TextView commentSortTopCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageSortRepliesTopCheckmark);
        TextView commentSortBottomCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageSortRepliesBottomCheckmark);
        final TextView viewsCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageViewsCheckmark);
        final TextView timeCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageTimeCheckmark);
        final TextView disabledLockModeCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageLockDisabledCheckmark);
        final TextView enabledLockModeCheckMark = (TextView) sectionView.findViewById(R.id.settingsMessageLockEnabledCheckmark);

        final TextView[] sortMessageGroup = new TextView[]{messageSortTopCheckMark, messageSortBottomCheckMark};
        final TextView[] sortCommentGroup = new TextView[]{commentSortTopCheckMark, commentSortBottomCheckMark};
        final TextView[] expireMessageGroup = new TextView[]{viewsCheckMark, timeCheckMark};
        final TextView[] lockModeGroup = new TextView[]{disabledLockModeCheckMark, enabledLockModeCheckMark};

        final TextView viewsText = (TextView) sectionView.findViewById(R.id.settingsMessageViewsAmount);
        final TextView timeText = (TextView) sectionView.findViewById(R.id.settingsMessageTimeAmount);
        final TextView pageTimeText = (TextView) sectionView.findViewById(R.id.settingsMessagePageTimeAmount);
        final RelativeLayout timeRow = (RelativeLayout) timeText.getParent();
        final RelativeLayout pageTimeRow = (RelativeLayout) pageTimeText.getParent();
        final RelativeLayout viewsRow = (RelativeLayout) viewsText.getParent();
        final Spinner viewSpinner = (Spinner) sectionView.findViewById(R.id.settingsMessageViewsSpinner);

        // Builds the label; for example, 1 gives "1 view" and 3 gives "3 views".
        String viewsString = defaultViews + " view";
        if (defaultViews == 0) {
            viewsString = "Unlimited";
        } else if (defaultViews != 1) {
            viewsString += "s";
        }
        viewsText.setText(viewsString);
        timeText.setText(TimeSlider.formatDuration(defaultTime, false));
        pageTimeText.setText(TimeSlider.formatDuration(defaultPageTime, false));


        // Each pair acts as a radio group. Expire mode 0 shows the views check and any other value
        // shows the time check. Lock mode 0 shows the disabled check and any other value shows the
        // enabled check; tapping enabled stores 2.
        bindOptionView(messageSortTopCheckMark, "sortMessages", 0, sortMessage == 0, sortMessageGroup);
        bindOptionView(messageSortBottomCheckMark, "sortMessages", 1, sortMessage == 1, sortMessageGroup);
        bindOptionView(commentSortTopCheckMark, "sortComments", 0, sortComments == 0, sortCommentGroup);
        bindOptionView(commentSortBottomCheckMark, "sortComments", 1, sortComments == 1, sortCommentGroup);
        bindOptionView(viewsCheckMark, "defaultExpireMode", 0, defaultExpireMode == 0, expireMessageGroup);
        bindOptionView(timeCheckMark, "defaultExpireMode", 1, defaultExpireMode != 0, expireMessageGroup);
        bindOptionView(disabledLockModeCheckMark, "defaultLockMode", 0, defaultLockMode == 0, lockModeGroup);
        bindOptionView(enabledLockModeCheckMark, "defaultLockMode", 2, defaultLockMode != 0, lockModeGroup);


        // Using the last sent settings disables the default message options
        final ChangeListener lastSentChangeHandler = new ChangeListener() {
            @Override
            public void onChange(boolean state) {
                setRowEnabled(viewsText, !state);
                setRowEnabled(timeText, !state);
                setRowEnabled(pageTimeText, !state);
                setRowEnabled(viewsCheckMark, !state);
                setRowEnabled(timeCheckMark, !state);
                setRowEnabled(disabledLockModeCheckMark, !state);
                setRowEnabled(enabledLockModeCheckMark, !state);
            }
        };
        // Applied once by hand because binding the checkbox does not fire the listener.
        lastSentChangeHandler.onChange(useLastSent);

        this.bindCheckboxWithListener(sectionView, R.id.settingsMessageLastSentCheckbox, "useLastSent", useLastSent, 0, lastSentChangeHandler);
        this.bindCheckbox(sectionView, R.id.settingsMessageCountCheckbox, "showMessageCount", showMessageCount, 0);
        this.bindCheckbox(sectionView, R.id.settingsMessageLargeFontCheckbox, "largerFont", useLargerFont, 0);

        // Looked up from the activity rather than from the section view.
        this.timeSliderSubtitle = (TextView) this.findViewById(R.id.timeSliderSubTitle);
        this.timeSlider = (TimeSlider) this.findViewById(R.id.settingsSliderView);
        timeSlider.setOnTimeSelectedListener(new TimeSlider.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int time) {
                // The tag tells which row opened the slider: 1 page time, otherwise message time
                int tag = 0;
                // A missing or non-Integer tag falls back to 0, the message time.
                if (timeSlider.getTag() != null) {
                    try {
                        tag = (Integer) timeSlider.getTag();
                    } catch (Exception ex) {
                        tag = 0;
                    }
                }
                if (tag == 1) {
                    AccountManager.saveSetting("defaultPageTime", time);
                    // Each save rereads settingsMap so the next time the slider opens it starts
                    // from the new value.
                    settingsMap = AccountManager.getSettings();
                    pageTimeText.setText(TimeSlider.formatDuration(time, false));
                } else {
                    AccountManager.saveSetting("defaultTime", time);
                    settingsMap = AccountManager.getSettings();
                    timeText.setText(TimeSlider.formatDuration(time, false));
                }
            }
        });

        // Opens the slider at the stored message time and tags it 0, so the selection is saved as
        // defaultTime.
        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeSliderSubtitle.setText(AppStorage.getStringRes(getBaseContext(), R.string.message_count_down_open_message));
                timeSlider.showWithPro((Integer) settingsMap.get("defaultTime"), false);
                timeSlider.setTag(0);
            }
        });

        // Same for the page time: tagged 1, and opened with true as the second argument.
        pageTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeSliderSubtitle.setText(AppStorage.getStringRes(getBaseContext(), R.string.message_count_down_sent_message));
                timeSlider.showWithPro((Integer) settingsMap.get("defaultPageTime"), true);
                timeSlider.setTag(1);
            }
        });
        // The views row opens the spinner's drop-down.
        viewsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewSpinner.performClick();
            }
        });


        // Spinner item i stands for i + 1 views; the items are drawn in the glyph font.
        viewSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.view_spinner_layout, ViewTimeController.viewCounts) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view).setTypeface(BridaNor.getGlyphFont());
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTypeface(BridaNor.getGlyphFont());
                return view;
            }
        });
        // Selects the stored count; for example, 50 selects item 49, so the count must be within
        // the list. false skips the selection animation.
        viewSpinner.setSelection(defaultViews - 1, false);
        viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                viewSpinner.setVisibility(View.INVISIBLE);
                // Saves the chosen count; for example, item 4 saves 5 and shows "5 views". The
                // spinner is made invisible again after the choice.
                int views = i + 1;
                AccountManager.saveSetting("defaultViews", views);
                settingsMap = AccountManager.getSettings();
                String viewsString2 = views + " view";
                if (views == 0) {
                    viewsString2 = "Unlimited";
                } else if (views != 1) {
                    viewsString2 += "s";
                }
                viewsText.setText(viewsString2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Enables or greys out the row holding optionView, whose first child is the label. A disabled
     * row does not perform clicks, so its option cannot be changed while last-sent is on.
     */
    private void setRowEnabled(View optionView, boolean enabled) {
        RelativeLayout row = (RelativeLayout) optionView.getParent();
        TextView label = (TextView) row.getChildAt(0);
        row.setEnabled(enabled);
        if (enabled) {
            row.setBackgroundColor(AppStorage.isDarkMode(this.getBaseContext()) ? Color.parseColor("#2c2c2c") : Color.WHITE);
            label.setTextColor(!AppStorage.isDarkMode(this.getBaseContext()) ? Color.BLACK : Color.WHITE);
        } else {
            row.setBackgroundColor(AppStorage.isDarkMode(this.getBaseContext()) ? Color.parseColor("#4c4c4c") : Color.argb(10, 0, 0, 0));
            label.setTextColor(AppStorage.isDarkMode(this.getBaseContext()) ? Color.parseColor("#666666") : Color.LTGRAY);
        }
    }

    /**
     * Returns to the list. It clears selectedSection, slides the section out to the right and the
     * list back in from the left, and restores the logo.
     */
    private void closeSection() {
        this.selectedSection = null;
        slideView(this.subcontainerView, true);
        slideView(this.containerView, false);
        this.setToolbarTitle(0, "");
    }

    /**
     * Shown when account deletion fails or cannot reach the server.
     */
    private void showDeleteAccountError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_error));
        alertDialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.error_message_delete_account)));
        alertDialogBuilder.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Reply to deleteAccount. A truthy result calls AccountManager.deleteAccount. A false or
     * missing result, a reply that is not a JSONObject, or a network error shows the error dialog
     * if the activity is alive.
     */
    private static class DeleteAccountCallback implements ApiClient.ApiCallback {
        private WeakReference<SettingsActivity> activityRef;

        private DeleteAccountCallback(SettingsActivity activity) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void onSuccess(Object response) {
            boolean result = false;
            if (response instanceof JSONObject) {
                JSONObject respData = (JSONObject) response;
                try {
                    result = ApiClient.toBoolean(respData.get("result"));
                } catch (Exception ex) {
                    result = false;
                }
            }
            if (result) {
                AccountManager.deleteAccount();
            } else {
                SettingsActivity act = this.activityRef.get();
                if (act != null) {
                    act.showDeleteAccountError();
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
            SettingsActivity act = this.activityRef.get();
            if (act != null) {
                act.showDeleteAccountError();
            }
        }
    }

    /**
     * Draws one row per section with its title and an arrow. Sections that open no page keep the
     * arrow's space but hide it.
     */
    public class SectionAdapter extends ArrayAdapter<SettingSection> {
        private Context contextView;

        public SectionAdapter(Context context, ArrayList<SettingSection> users) {
            super(context, 0, users);
            this.contextView = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingSection holder = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_base_setting, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.baseSettingTitle);
            TextView arrow = (TextView) convertView.findViewById(R.id.baseSettingArrow);
            arrow.setTypeface(BridaNor.getIconFont());
            arrow.setText("\uf054");
            title.setText(holder.title);
            if (holder.showArrow) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }


    /**
     * A row in the settings list. key selects the setup method or a special action, layoutId 0
     * means there is no page, and showSection sets view.
     */
    public class SettingSection {
        public String title;
        public String key;
        public boolean showArrow = true;
        public int layoutId = 0;
        public View view = null;

        public SettingSection(String t, String k, boolean arrow) {
            this.showArrow = arrow;
            this.title = t;
            this.key = k;
        }

        public SettingSection(String t, String k, boolean arrow, int layout) {
            this.showArrow = arrow;
            this.title = t;
            this.key = k;
            this.layoutId = layout;
        }

        @Override
        public String toString() {
            return "SettingHolder(" + key + ";" + title + ")";
        }
    }

    /**
     * Requests the current settings. With force set, the reply redraws the open section even if
     * nothing changed.
     */
    public void changedSettingsFetch(boolean force) {
        ApiClient.request("settings", null, new SettingsFetchCallback(this, force));
    }

    /**
     * Reads a server setting: a Boolean as is, an Integer as true only when it is 1, and a String
     * as true only when it is "1". Any other type, a missing key or an error gives the default. So
     * "true" as a string reads false, and 1.0 as a number gives the default.
     */
    private boolean getSettingBoolean(String key, boolean def) {
        try {
            if (this.settingsJson != null && this.settingsJson.has(key)) {
                Object val = this.settingsJson.get(key);
                if (val instanceof Boolean) {
                    return (Boolean) val;
                } else if (val instanceof Integer) {
                    int v = (Integer) val;
                    return v == 1;
                } else if (val instanceof String) {
                    return val.equals("1");
                }
            }
        } catch (Exception ex) {
        }
        return def;
    }


    /**
     * Reply to the settings request. It caches the reply, compares it with the current
     * settingsJson by text, and replaces settingsJson. When the text differs or force was set, it
     * redraws the changed parts of the open section.
     */
    private static class SettingsFetchCallback implements ApiClient.ApiCallback {
        public boolean forceRefresh = false;
        private WeakReference<SettingsActivity> activityRef;

        private SettingsFetchCallback(SettingsActivity activity, boolean shouldRefresh) {
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.forceRefresh = shouldRefresh;
        }

        @Override
        public void onSuccess(Object response) {
            if (response instanceof JSONObject) {
                JSONObject settings = (JSONObject) response;
                CacheStore.saveCache("settings", settings.toString());
                SettingsActivity act = activityRef.get();
                if (act != null) {
                    JSONObject current = act.settingsJson;
                    boolean unchanged = true;
                    try {
                        // Any text difference counts, ignoring case. On an exception, unchanged
                        // stays true and only force triggers a redraw.
                        unchanged = act.settingsJson.toString().equalsIgnoreCase(settings.toString());
                    } catch (Exception ex) {
                    }
                    act.settingsJson = settings;
                    if (!unchanged || this.forceRefresh) {
                        act.refreshChangedSettings(current, settings);
                    }
                }
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * Returns the response keys that are missing from current or whose string form differs; any
     * error reading a key counts it as changed. Keys found only in current are not reported. For
     * example, current {callable:1} and response {callable:0, invisible:0} give both keys.
     */
    private ArrayList<String> changedKeys(JSONObject currentJson, JSONObject responseJson) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            Iterator<String> keys = responseJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (!currentJson.has(key)) {
                        result.add(key);
                    } else if (!currentJson.get(key).toString().contentEquals(responseJson.get(key).toString())) {
                        result.add(key);
                    }
                } catch (Exception ex) {
                    result.add(key);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * Only the privacy and notification sections are redrawn; other open sections and the list
     * ignore setting changes.
     */
    private void refreshChangedSettings(JSONObject currentJson, JSONObject responseJson) {
        if (selectedSection == null) {
            return;
        }
        if (selectedSection.key.equalsIgnoreCase("privacy")) {
            if (selectedSection.view != null) {
                bindPrivacy(selectedSection.view, changedKeys(currentJson, responseJson));
            }
        }
        if (selectedSection.key.equalsIgnoreCase("notifications")) {
            if (selectedSection.view != null) {
                bindNotifications(selectedSection.view, changedKeys(currentJson, responseJson));
            }
        }
    }


    /**
     * Makes a section current. It clears subcontainerView, inflates the layout into it, animates
     * the title and the containers, then runs the setup that matches the key. Sections without a
     * layout keep view null.
     */
    private void showSection(SettingSection holder, boolean animated) {
        this.selectedSection = holder;
        this.subcontainerView.removeAllViews();
        View sectionView = null;
        if (this.selectedSection.layoutId > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns the root, so view is subcontainerView
            // itself, and the setup methods search inside it.
            sectionView = inflater.inflate(this.selectedSection.layoutId, this.subcontainerView, true);
        }
        this.selectedSection.view = sectionView;
        this.animateToolbarTitle(1, holder.title, animated);
        slideInView(this.containerView, true, animated);
        slideInView(this.subcontainerView, false, animated);

        if (holder.key.equals("notifications")) {
            setupNotifications(sectionView);
        }
        if (holder.key.equals("passcode")) {
            setupPasscode(sectionView);
        }
        if (holder.key.equals("saving")) {
            setupSaving(sectionView);
        }
        if (holder.key.equals("privacy")) {
            setupPrivacy(sectionView);
        }
        if (holder.key.equals("account")) {
            setupAccount(sectionView);
        }
        if (holder.key.equals("password")) {
            setupPasswordRecovery(sectionView);
        }
        if (holder.key.equals("message")) {
            setupMessageSettings(sectionView);
        }
        if (holder.key.equals("privacy_policy")) {
            setupPrivacyPolicy(sectionView);
        }
        if (holder.key.equals("block")) {
            setupBlockList(sectionView);
        }
        if (holder.key.equals("device")) {
            setupDevices(sectionView);
        }
    }

    /**
     * Opens a section from a list tap, with animation; onCreate calls showSection directly without
     * it.
     */
    private void openSection(SettingSection holder) {
        this.showSection(holder, true);
    }

    /**
     * Callback for checkbox bindings and the last-sent handler, given the new checked state.
     */
    public interface ChangeListener {
        public void onChange(boolean state);
    }

    // type 0 stores the value locally, type 1 sends it to the server and caches it
    private void bindCheckboxWithListener(View sectionView, int viewId, final String key, boolean value, final int type, final ChangeListener changeListener) {
        CheckBox cb = (CheckBox) sectionView.findViewById(viewId);
        // The old listener is removed before setChecked so the programmatic value is not saved;
        // rebinding a box replaces its listener.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(value);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // On a user change the extra listener runs first, then the value is saved. Type 1
                // also writes 1 or 0 into settingsJson and the cache, so a later fetch compares
                // against the new value.
                if (changeListener != null) {
                    changeListener.onChange(isChecked);
                }
                if (type == 0) {
                    AccountManager.saveSetting(key, isChecked);
                    settingsMap = AccountManager.getSettings();

                } else if (type == 1) {
                    // The "invisible" box shows visibility, so the stored flag is its inverse.
                    boolean stored = key.equals("invisible") ? !isChecked : isChecked;
                    AccountManager.pushSetting(key, stored);
                    try {
                        if (settingsJson != null) {
                            settingsJson.put(key, stored ? 1 : 0);
                            CacheStore.saveCache("settings", settingsJson.toString());
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Same binding, without an extra listener.
     */
    private void bindCheckbox(View sectionView, int viewId, final String key, boolean value, final int type) {
        bindCheckboxWithListener(sectionView, viewId, key, value, type, null);
    }

    /**
     * Binds one choice in a radio-like group. The check is drawn in the icon font at 15dp and is
     * INVISIBLE rather than gone when not selected, so the row keeps its layout. Tapping the row
     * saves value under key, rereads settingsMap, shows this check and hides every other check in
     * the group.
     */
    private void bindOptionView(final TextView option, final String key, final Object value, boolean visible, final TextView[] group) {
        option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        option.setTypeface(BridaNor.getIconFont());
        option.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        RelativeLayout parent = (RelativeLayout) option.getParent();
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.saveSetting(key, value);
                settingsMap = AccountManager.getSettings();
                option.setVisibility(View.VISIBLE);
                for (int i = 0; i < group.length; i++) {
                    if (!group[i].equals(option)) {
                        group[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Returns the activity for use in anonymous classes, where this would name the inner class.
     */
    private SettingsActivity getSelf() {
        return this;
    }


    /**
     * Confirms account deletion with a password. Delete is the negative button and Cancel the
     * positive one, and the click handler finds the password field by its id. The button colors
     * are set in onShow because the buttons exist only after the dialog is shown.
     */
    public void showDeleteAccountDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.settings_delete_account));
        alertDialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.settings_delete_account_confirm)));
        alertDialogBuilder.setNegativeButton(AppStorage.getStringRes(this, R.string.settings_delete_account), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                EditText passwordInput = alertDialog.findViewById(R.id.deleteAcountPassword);
                deleteAccount(passwordInput.getText().toString());
            }
        });
        alertDialogBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        EditText passwordInput = new EditText(this);
        passwordInput.setHint(AppStorage.getStringRes(this, R.string.text_Password));
        passwordInput.setId(R.id.deleteAcountPassword);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTextColor(AppStorage.isDarkMode(this) ? Color.WHITE : Color.BLACK);
        passwordInput.setHintTextColor(!AppStorage.isDarkMode(this) ? Color.BLACK : Color.WHITE);
        alertDialogBuilder.setView(passwordInput);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                cancelBtn.setAllCaps(false);
                okBtn.setAllCaps(false);
                cancelBtn.setTextColor(Color.RED);
                okBtn.setTextColor(Color.parseColor("#4295F7"));
                okBtn.setTypeface(null, Typeface.BOLD);
            }
        });
        dialog.show();
    }

    /**
     * Sends the typed password as verifyPassword; DeleteAccountCallback handles the reply.
     */
    private void deleteAccount(String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("verifyPassword", password);
        ApiClient.request("deleteAccount", params, new DeleteAccountCallback(this));
    }

    /**
     * Reply to addAddress. requestType 0 is a save: it re-enables the field, then leaves edit mode
     * on success or shows an error. requestType 1 is a resend: it marks the contact verified if
     * the reply says so. setContact must be called before the request, and setHolder as well for
     * saves; both callers do so.
     */
    private static class AddressCallback implements ApiClient.ApiCallback {

        private WeakReference<AddressAdapter> adapterRef;
        private WeakReference<SettingsActivity> activityRef;
        private WeakReference<ContactAddress> contactRef;
        private WeakReference<AddressViewHolder> holderRef;
        private int requestType = 0;

        public AddressCallback(AddressAdapter adapter, int type, SettingsActivity activity) {
            this.adapterRef = new WeakReference<AddressAdapter>(adapter);
            this.activityRef = new WeakReference<SettingsActivity>(activity);
            this.requestType = type;
        }

        @Override
        public void onSuccess(Object response) {
            try {
                SettingsActivity act = this.activityRef.get();
                AddressAdapter adapter = this.adapterRef.get();
                ContactAddress contact = this.contactRef.get();
                // The contact and adapter are held weakly, so a cleared reference quietly ends the
                // handling.
                if (adapter == null || contact == null) {
                    return;
                }
                if (this.requestType == 0) {
                    AddressViewHolder holder = this.holderRef.get();
                    if (holder != null) {
                        holder.editText.setEnabled(true);
                    }
                    if (response instanceof JSONObject) {
                        JSONObject data = (JSONObject) response;
                        if (data.has("result") && ApiClient.toBoolean(data.get("result"))) {
                            contact.editable = false;
                            adapter.refreshAddress(contact);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(adapter.context, R.style.MyDialogTheme);
                            alertDialogBuilder.setTitle(AppStorage.getStringRes(act, R.string.text_error));
                            alertDialogBuilder.setMessage(AppStorage.createColoredText(adapter.context, AppStorage.getStringRes(act, R.string.error_message_address_add)));
                            alertDialogBuilder.setNeutralButton(AppStorage.getStringRes(act, R.string.Close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialogBuilder.show();
                        }
                    }
                } else if (this.requestType == 1) {
                    if (response instanceof JSONObject) {
                        JSONObject data = (JSONObject) response;
                        if (data.has("verified") && ApiClient.toBoolean(data.get("verified"))) {
                            // The position is looked up when the reply arrives, since rows may
                            // have moved. A contact that is no longer listed is marked verified
                            // but not redrawn.
                            int position = adapter.contacts.indexOf(contact);
                            contact.verified = true;
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onError(VolleyError error) {
            SettingsActivity act = this.activityRef.get();
            // Only save failures report an error, and only while the activity is still running.
            if (this.requestType != 0 || act == null || act.isFinishing()) {
                return;
            }
            AddressViewHolder holder = this.holderRef == null ? null : this.holderRef.get();
            if (holder != null) {
                holder.editText.setEnabled(true);
            }
            act.showMessageDialog(AppStorage.getStringRes(act, R.string.text_error), AppStorage.getStringRes(act, R.string.error_message_address_add));
        }

        public void setContact(ContactAddress contact) {
            this.contactRef = new WeakReference<ContactAddress>(contact);
        }

        public void setHolder(AddressViewHolder holder) {
            this.holderRef = new WeakReference<AddressViewHolder>(holder);
        }

    }

    /**
     * An email or phone entry. editable means the row shows the edit field, focused asks the next
     * bind to focus it, and type is 1 for email and 0 for phone. There is no equals override, so
     * list lookups match by identity.
     */
    private class ContactAddress {
        public String value = "";
        public boolean editable = false;
        public boolean verified = false;
        public boolean focused = false;
        public int type = 0;

        public ContactAddress() {
        }

        public ContactAddress(String v, boolean isVerified) {
            this.value = v;
            this.verified = isVerified;
        }

        @Override
        public String toString() {
            return "Address: value=" + value + "; edit=" + editable + "; verified=" + verified + "; focus=" + focused + "; type=" + this.type;
        }
    }

    /**
     * Hides the permission button once read access is granted. It checks the live permission state
     * rather than the result arrays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (this.savingPermissionButton != null) {
                this.savingPermissionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single-button dialog used for password change results and address errors.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(title);
        builder.setMessage(AppStorage.createColoredText(this, message));
        builder.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Lets the user pick how long before the passcode is required. The item index maps to minutes;
     * for example, the fifth item gives 60. The value is saved, put into settingsMap directly and
     * shown on the require button.
     */
    private void showPasscodeDelayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.message_require_passcode_time));
        builder.setItems(new CharSequence[]{AppStorage.getStringRes(this, R.string.text_immediately),
                        AppStorage.getStringRes(this, R.string.text_1min),
                        AppStorage.getStringRes(this, R.string.text_5min),
                        AppStorage.getStringRes(this, R.string.text_15min),
                        AppStorage.getStringRes(this, R.string.text_1hr),
                        AppStorage.getStringRes(this, R.string.text_4hrs)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delay in minutes for each listed option
                        int minutes = (new int[]{0, 1, 5, 15, 60, 240})[which];
                        setLockDelayLabel(minutes);
                        AccountManager.saveSetting("lockDevice", minutes);
                        settingsMap.put("lockDevice", minutes);
                    }
                });
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 0 shows the immediately label. Under 60, minutes are shown: 1 as "1 minute" and 5 as "5
     * minutes". From 60 up, whole hours by integer division, so 240 gives "4 hours" and 90 gives
     * "1 hour". passcodeRequireButton must already be set.
     */
    private void setLockDelayLabel(int minutes) {
        if (minutes == 0) {
            passcodeRequireButton.setText(AppStorage.getStringRes(this, R.string.text_immediately));
        } else {
            String plural = "s";
            if (minutes < 60) {
                passcodeRequireButton.setText(minutes + " minute" + (minutes <= 1 ? "" : plural));
            } else {
                int hours = minutes / 60;
                passcodeRequireButton.setText(hours + " hour" + (hours <= 1 ? "" : plural));
            }
        }
    }

    /**
     * Shown when addRecovery fails or its reply cannot be read.
     */
    private void showRecoverySaveErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_error));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.error_message_recovery_save)));
        builder.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Searches phoneAdapter only, since verifyPhone is called for phone addresses.
     */
    private void markAddressVerified(ContactAddress address) {
        address.verified = true;
        int index = phoneAdapter.contacts.indexOf(address);
        if (index >= 0 && index < phoneAdapter.contacts.size()) {
            phoneAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Verifies a phone with the typed code. Null, verified or email addresses are ignored. A code
     * under six characters, such as "12345", shows the invalid toast without sending a request. A
     * truthy result marks the address verified; anything else shows the toast, and a network error
     * is silent.
     */
    private void verifyPhone(final ContactAddress address, String code) {
        if (address != null && !address.verified && address.type != 1) {
            if (code.length() < 6) {
                showInvalidCodeToast();
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("value", address.value);
            params.put("code", code);
            ApiClient.request("verifyPhone", params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    boolean result;
                    if (response instanceof JSONObject) {
                        JSONObject data = (JSONObject) response;
                        try {
                            result = ApiClient.toBoolean(data.get("result"));
                        } catch (Exception ex) {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                    if (result) {
                        markAddressVerified(address);
                    } else {
                        showInvalidCodeToast();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    /**
     * Slides a view horizontally across one screen width. With hide, it moves from 0 to minus the
     * width, off to the left, then becomes GONE; otherwise it enters from the right edge and stops
     * at 0. The width is set to the screen width so the offsets match, and animated false uses
     * zero duration.
     */
    private void slideInView(final View view, final boolean hide, boolean animated) {
        view.getLayoutParams().width = (int) BridaNor.getScreenWidth();
        float toX = -BridaNor.getScreenWidth();
        float fromX;
        if (!hide) {
            fromX = BridaNor.getScreenWidth();
            toX = 0.0f;
        } else {
            fromX = 0.0f;
        }
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0.0f, 0.0f);
        animation.setDuration(animDuration);
        if (!animated) {
            animation.setDuration(0);
        }
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                if (hide) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });
    }

    /**
     * Mirror of slideInView, used when closing. With hide, the view moves off to the right;
     * otherwise it enters from the left. It is always animated.
     */
    private void slideView(final View view, final boolean hide) {
        view.getLayoutParams().width = (int) BridaNor.getScreenWidth();
        float toX = BridaNor.getScreenWidth();
        float fromX;
        if (!hide) {
            fromX = -BridaNor.getScreenWidth();
            toX = 0.0f;
        } else {
            fromX = 0.0f;
        }
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0.0f, 0.0f);
        animation.setDuration(animDuration);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                if (hide) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });
    }

    /**
     * Opens a chooser for the support email. Failures, such as having no app to handle it, are
     * ignored.
     */
    private void openSupportEmail() {
        try {
            startActivity(Intent.createChooser(buildSupportIntent(), "Support: "));
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a mailto ACTION_SENDTO intent so only email apps handle it. The body starts with
     * blank lines for the user's text, followed by the device model, Android release, app version,
     * user id and device id. It is put both in EXTRA_TEXT and in a plain body extra.
     */
    public static Intent buildSupportIntent() {
        String body = "\n\n\nDevice: " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + "\nMessenger: 1.29.9\nId: "
                + AccountManager.getUserId() + "\nDid: " + AccountManager.getDeviceId();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@messenger.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Messenger Support");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra("body", body);
        return intent;
    }

    /**
     * Captures the toolbar's logo text and pixel size before anything changes them, then styles
     * the logo light grey in the icon font.
     */
    public void setupToolbar() {
        toolbarTitle = (TextView) findViewById(R.id.bridaNorToolbarLogo);
        toolbarLogoText = toolbarTitle.getText().toString();
        toolbarLogoColor = Color.LTGRAY;
        toolbarLogoSize = toolbarTitle.getTextSize();
        toolbarTitle.setTextColor(toolbarLogoColor);
        toolbarTitle.setTypeface(BridaNor.getIconFont());
    }

    /**
     * Animated form of animateToolbarTitle.
     */
    public void setToolbarTitle(int mode, String title) {
        animateToolbarTitle(mode, title, true);
    }

    // Mode 1 shows a section title, any other mode restores the logo
    public void animateToolbarTitle(final int mode, final String title, boolean animated) {
        // The fade runs out and back once, each half taking half the duration; with 300 that is
        // 150 ms each. The text swaps at the repeat, when the title is fully transparent. The
        // section title uses 15dp and no icon font; the logo returns to its saved pixel size.
        if (animated) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setRepeatCount(1);
            animation.setDuration(animDuration / 2);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation anim) {
                    if (mode == 1) {
                        toolbarTitle.setText(title);
                        toolbarTitle.setTextColor(!AppStorage.isDarkMode(getBaseContext()) ? Color.BLACK : Color.WHITE);
                        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                        toolbarTitle.setTypeface(null);
                    } else {
                        toolbarTitle.setTextColor(!AppStorage.isDarkMode(getBaseContext()) ? toolbarLogoColor : Color.WHITE);
                        toolbarTitle.setText(toolbarLogoText);
                        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarLogoSize);
                        toolbarTitle.setTypeface(BridaNor.getIconFont());
                    }
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                }

                @Override
                public void onAnimationStart(Animation anim) {
                }
            });
            toolbarTitle.startAnimation(animation);
        } else {
            if (mode == 1) {
                toolbarTitle.setText(title);
                toolbarTitle.setTextColor(!AppStorage.isDarkMode(getBaseContext()) ? Color.BLACK : Color.WHITE);
                toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                toolbarTitle.setTypeface(null);
            } else {
                toolbarTitle.setTextColor(!AppStorage.isDarkMode(getBaseContext()) ? toolbarLogoColor : Color.WHITE);
                toolbarTitle.setText(toolbarLogoText);
                toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, toolbarLogoSize);
                toolbarTitle.setTypeface(BridaNor.getIconFont());
            }
        }
    }

    /**
     * Hides the keyboard only when an input method is accepting text. It uses the focused view's
     * window or, with nothing focused, a new View; errors are ignored.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            try {
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else {
                    imm.hideSoftInputFromWindow(new View(this).getWindowToken(), 0);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With no section open, it fetches the device list into the cache only. With the device
     * section open, it also rebuilds the list. Other sections do nothing.
     */
    public void refreshDevices() {
        SettingSection section = selectedSection;
        if (section == null) {
            sendDeviceAction(0, 0);
        } else if (section.key.equals("device")) {
            postManageDevice(0, 0, "", true);
        }
    }

    /**
     * These branches call methods on data when the result is RESULT_OK, so LockActivity must
     * return an Intent with its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VERIFY_PASSCODE && resultCode == RESULT_OK && data.hasExtra("result") && data.getBooleanExtra("result", false)) {
            passcodeVerified = true;
        }
        if (requestCode == REQUEST_CHANGE_USERNAME && resultCode == RESULT_OK) {
            if (usernameView != null) {
                usernameView.setText(AccountManager.getUsername().toLowerCase());
            }
        }
        // After a successful check, the require button is clicked again, which now opens the delay
        // list.
        if (requestCode == REQUEST_CHANGE_PASSCODE && resultCode == RESULT_OK && data.hasExtra("result") && data.getBooleanExtra("result", false)) {
            passcodeVerified = true;
            if (passcodeRequireButton != null) {
                passcodeRequireButton.callOnClick();
            }
        }
        // The listener reverted the box, so it still shows the state from before the tap: checked
        // means the user asked to turn the passcode off, unchecked means on. ignorePasscodeChange
        // lets setChecked pass without relaunching LockActivity. Turning off also clears the
        // stored passcode; turning on marks it verified for this visit.
        if (requestCode == REQUEST_ENABLE_PASSCODE && resultCode == RESULT_OK && data.hasExtra("result") && data.getBooleanExtra("result", false)) {
            try {
                if (passcodeCheckbox != null && passcodeCheckbox.isChecked()) {
                    ignorePasscodeChange = true;
                    passcodeCheckbox.setChecked(false);
                    AccountManager.saveSetting("usePasscode", Boolean.FALSE);
                    settingsMap.put("usePasscode", Boolean.FALSE);
                    passcodeBottomHolder.setVisibility(View.GONE);
                    passcodeVerified = false;
                    LockActivity.clearPasscode();
                } else {
                    ignorePasscodeChange = true;
                    passcodeVerified = true;
                    passcodeCheckbox.setChecked(true);
                    AccountManager.saveSetting("usePasscode", Boolean.TRUE);
                    settingsMap.put("usePasscode", Boolean.TRUE);
                    passcodeBottomHolder.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Back on the list leaves the screen. Inside a section, it first closes an open time slider.
     * Otherwise it finishes if the screen was opened for one section, or returns to the list.
     */
    @Override
    public void onBackPressed() {
        if (selectedSection == null) {
            super.onBackPressed();
        } else {
            if (timeSlider != null && timeSlider.isSliderVisible()) {
                timeSlider.hide();
            } else if (backFinishes) {
                super.onBackPressed();
            } else {
                closeSection();
            }
        }
    }

    /**
     * Builds the screen in order: toolbar, local settings, views, and the cached block list and
     * settings. It then starts the settings, device and recovery requests before building the
     * section list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        settingsMap = AccountManager.getSettings();
        containerView = (FrameLayout) findViewById(R.id.settingsContainerView);
        subcontainerView = (FrameLayout) findViewById(R.id.settingsSubcontainerView);
        sectionListView = (ListView) findViewById(R.id.settingsListView);
        loadBlockList();
        // Cached settings are loaded before the fetch so the reply has a baseline to compare
        // against.
        String settings = CacheStore.loadCache("settings");
        if (settings != null && !settings.isEmpty() && settings.length() > 0) {
            try {
                settingsJson = new JSONObject(settings);
            } catch (Exception ex) {
            }
        }
        changedSettingsFetch(false);
        sendDeviceAction(0, 0);
        // Runs before any section view exists, so the cover and fields are skipped and only the
        // recovery values are stored for later.
        loadRecoverySettings();
        // The order here is the order of the rows in the list.
        sectionList = new ArrayList<SettingSection>();
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.nav_menu_privacy_visibility), "privacy", true,
                R.layout.item_setting_privacy));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_passcode_fingerprint), "passcode", true,
                R.layout.item_setting_passcode));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_account), "account", true,
                R.layout.item_setting_account));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.nav_menu_password_recovery), "password", true,
                R.layout.item_setting_password));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.nav_menu_device_settings), "device", true,
                R.layout.item_setting_device));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_notifications), "notifications", true,
                R.layout.item_setting_notifications));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.nav_menu_block_list), "block", true,
                R.layout.item_setting_block));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.nav_menu_message_settings), "message", true,
                R.layout.item_setting_message));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_saving), "saving", true,
                R.layout.item_setting_saving));
        // support and deleteaccount open no page; their rows hide the arrow, and the click handler
        // runs their action instead.
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_support), "support", false));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_privacy_policy), "privacy_policy", true,
                R.layout.item_setting_privacy_policy));
        sectionList.add(new SettingSection(AppStorage.getStringRes(this, R.string.settings_delete_account), "deleteaccount", false));
        sectionListView.setAdapter(new SectionAdapter(this, sectionList));
        sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SettingSection section = sectionList.get(position);
                if (section.key.equals("support")) {
                    openSupportEmail();
                } else if (section.key.equals("deleteaccount")) {
                    showDeleteAccountDialog();
                } else {
                    openSection(section);
                }
            }
        });
        // A section can be opened directly through the "setting" extra
        if (getIntent() != null && getIntent().getExtras() != null) {
            try {
                String setting = getIntent().getExtras().getString("setting", "");
                backFinishes = getIntent().getExtras().getBoolean("backFinishes", false);
                // The last section whose key equals the extra is shown without animation; an
                // unknown key leaves the list shown.
                if (!setting.equals("")) {
                    SettingSection found = null;
                    for (int i = 0; i < sectionList.size(); i++) {
                        if (sectionList.get(i).key.equals(setting)) {
                            found = sectionList.get(i);
                        }
                    }
                    if (found != null) {
                        showSection(found, false);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Offline mode hides the whole section list.
     */
    @Override
    public void onOfflineMode() {
        super.onOfflineMode();
        FrameLayout container = this.containerView;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Back online, the offline cover is hidden and the toolbar color is restored: black with a
     * section open, the logo color on the list.
     */
    @Override
    public void onOnlineMode() {
        super.onOnlineMode();
        findViewById(R.id.settingsOfflineCover).setVisibility(View.GONE);
        if (selectedSection != null) {
            toolbarTitle.setTextColor(Color.BLACK);
        } else {
            toolbarTitle.setTextColor(toolbarLogoColor);
        }
        FrameLayout container = this.containerView;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

}
