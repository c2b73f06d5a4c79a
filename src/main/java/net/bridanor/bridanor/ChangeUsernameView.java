/*
 * Renames the account in three requests to the usernameChange endpoint, each tagged with an action
 * value. resetView sends action 0, and its reply either enables the Edit button or shows when a
 * change becomes possible. After editing, Done sends action 1 to check the new name; once the
 * server accepts it, Continue opens a password dialog, and an accepted password sends action 2 to
 * commit. The actionButton tag (0 viewing, 1 editing) and the stored password carry state between
 * these steps, and each reply handler holds the view weakly and drops the reply if the view is
 * gone.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.MainActivity;

import org.json.JSONObject;

public class ChangeUsernameView extends RelativeLayout {
    Context context;
    LayoutInflater inflater;

    private Button actionButton;
    private Button continueButton;
    private EditText usernameEditText;
    private ProgressBar continueProgress;
    private ProgressBar actionProgress;
    /**
     * Captured in initView before any recoloring, so SubmitHandler can restore the continue
     * button's own text colors after an error banner set them to white.
     */
    private ColorStateList defaultTextColors;

    /**
     * When set, it receives the end of a successful change; otherwise the host activity is
     * finished with RESULT_OK.
     */
    public DoneListener listener = null;
    /**
     * Used to show and hide the keyboard and as the context of the success dialog in
     * onUsernameChanged.
     */
    public Activity activity = null;

    /**
     * Kept from changeUsername so that onUsernameChanged can pass it to AccountManager.switchUser
     * once the reply arrives.
     */
    private String password;

    public interface DoneListener {
        void onDone();
    }

    public ChangeUsernameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initView();
    }

    /**
     * Flips between viewing and editing based on the actionButton tag, where a null tag counts as
     * 0. In both directions the field is first reset to the current username, so cancelling
     * discards what was typed.
     */
    private void toggleEditMode() {
        usernameEditText.setText(AccountManager.getUsername());
        setUsernameColor(0);
        int tag = actionButton.getTag() != null ? ((Integer) actionButton.getTag()).intValue() : 0;
        if (tag == 0) {
            actionButton.setTag(1);
            actionButton.setText(AppStorage.getStringRes(this.getContext(), R.string.text_cancel));
            usernameEditText.setEnabled(true);
            // Puts the cursor after the restored name.
            usernameEditText.setSelection(usernameEditText.getText().length());
            usernameEditText.requestFocus();
            AppStorage.showKeyboard(activity);
        } else {
            actionButton.setTag(0);
            actionButton.setText(AppStorage.getStringRes(this.getContext(), R.string.text_edit));
            usernameEditText.setEnabled(false);
            continueButton.setVisibility(GONE);
            usernameEditText.clearFocus();
            AppStorage.hideKeyboard(activity);
        }
    }

    /**
     * Final step (action 2). It locks every control and shows the spinner for the continue button
     * while the commit runs, then hands the reply to ChangeHandler.
     */
    private void changeUsername(String password) {
        continueButton.setEnabled(false);
        actionButton.setEnabled(false);
        usernameEditText.setEnabled(false);
        continueProgress.setVisibility(VISIBLE);
        continueButton.setText("");
        // The field was disabled when action 1 accepted the name, so this reads the name the
        // server checked.
        final String username = usernameEditText.getText().toString().trim();
        Map params = new HashMap();
        params.put("action", "2");
        params.put("newUsername", username);
        params.put("password", password);
        this.password = password;
        ApiClient.request("usernameChange", params, new ChangeHandler(this));
    }

    /**
     * Handles the action 2 reply. A missing or unreadable result counts as failure, and a missing
     * error code stays 0, which setContinueErrorMessage shows as the username-unavailable message.
     */
    private static class ChangeHandler implements ApiClient.ApiCallback {
        private WeakReference<ChangeUsernameView> viewRef;

        public ChangeHandler(ChangeUsernameView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(Object response) {
            ChangeUsernameView view = viewRef.get();
            if (view == null) return;
            JSONObject resp = (JSONObject) response;

            boolean result = false;
            try {
                result = ApiClient.toBoolean(resp.get("result"));
            } catch (Exception e) {
            }
            if (!result) {
                int error = 0;
                try {
                    if (resp.has("error")) {
                        error = resp.getInt("error");
                    }
                } catch (Exception e) {
                }

                view.setContinueErrorMessage(error);
                view.continueProgress.setVisibility(GONE);
            } else {
                try {
                    if (resp.has("username")) {
                        view.onUsernameChanged(resp.getString("username"));
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(com.android.volley.VolleyError error) {
            ChangeUsernameView view = viewRef.get();
            if (view == null) return;
            // Network failures are shown like an unknown server error, as code 0.
            view.setContinueErrorMessage(0);
            view.continueProgress.setVisibility(GONE);
        }

    }

    private void onContinueClicked() {
        showPasswordDialog();
    }

    /**
     * Saves the new name under the same password and updates the label of a running MainActivity.
     * The flow ends only when the user presses OK on the success dialog.
     */
    private void onUsernameChanged(String newUsername) {
        continueProgress.setVisibility(GONE);
        // getUsername is read before switchUser runs, so it still returns the old name.
        AccountManager.switchUser(AccountManager.getUsername(), newUsername, password);
        refreshMainActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_success));
        builder.setMessage(AppStorage.getStringRes(getContext(), R.string.message_username_change_success));
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDone();
                } else {
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Maps server error codes to messages: 3 means invalid, 5 means the name cannot be changed,
     * and anything else, including 0 for network or unknown failures, means unavailable. The
     * continue button is reused as a grey banner with white text, and the action button is enabled
     * again so the user can cancel.
     */
    private void setContinueErrorMessage(int error) {
        String message;
        switch (error) {
            case 3:
                message = AppStorage.getStringRes(getContext(), R.string.error_message_invalid_username);
                break;
            case 5:
                message = AppStorage.getStringRes(getContext(), R.string.error_message_cannot_change);
                break;
            default:
                message = AppStorage.getStringRes(getContext(), R.string.error_message_username_unavailable);
        }
        actionButton.setEnabled(true);
        continueButton.setText(message);
        continueButton.setTextColor(Color.WHITE);
        continueButton.setBackgroundColor(Color.argb(255, 186, 194, 200));
    }

    /**
     * -1 paints the name red for a rejected name and 1 paints it blue for an accepted one. Any
     * other value uses the normal text color: white in dark mode, dark grey otherwise.
     */
    private void setUsernameColor(int color) {
        int c = AppStorage.isDarkMode(this.context) ? Color.WHITE : Color.parseColor("#333333");
        if (color == -1) {
            c = Color.argb(255, 253, 28, 82);
        }
        if (color == 1) {
            c = Color.argb(255, 66, 149, 247);
        }
        // The same color is given to the disabled and enabled states, so the name keeps its red or
        // blue while the field is locked after a check.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{}, // enabled
        };
        int[] cs = new int[]{c, c};
        ColorStateList colorStateList = new ColorStateList(states, cs);
        usernameEditText.setTextColor(colorStateList);
    }

    /**
     * Second step (action 1). It runs only while editing (tag 1). Names that trim to fewer than 3
     * characters, or that equal the current name ignoring case, are dropped without feedback; for
     * example, "  ab " trims to "ab" and is ignored.
     */
    private void submitUsername() {
        if (actionButton.getTag() != null && ((Integer) actionButton.getTag()).intValue() == 0) return;
        String username = usernameEditText.getText().toString().trim();
        if (username.equalsIgnoreCase("") || username.length() < 3 || username.equalsIgnoreCase(AccountManager.getUsername())) {
            return;
        }
        // Both buttons are hidden, and a spinner stands in for the edit button until SubmitHandler
        // brings it back.
        continueButton.setVisibility(GONE);
        continueButton.setEnabled(false);
        actionButton.setVisibility(GONE);
        actionProgress.setVisibility(VISIBLE);
        usernameEditText.clearFocus();
        usernameEditText.setEnabled(false);
        Map params = new HashMap();
        params.put("action", "1");
        params.put("newUsername", username);
        ApiClient.request("usernameChange", params, new SubmitHandler(this));
    }

    /**
     * Handles the action 1 check, and both outcomes bring back the edit button. A rejection
     * reopens the field and shows the error with the name in red. An acceptance locks the field,
     * colors the name blue and turns the continue button into a blue Continue button with its
     * original text colors.
     */
    private static class SubmitHandler implements ApiClient.ApiCallback {
        private WeakReference<ChangeUsernameView> viewRef;

        public SubmitHandler(ChangeUsernameView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(Object response) {
            ChangeUsernameView view = viewRef.get();
            if (view == null) return;
            view.actionProgress.setVisibility(GONE);
            view.actionButton.setVisibility(VISIBLE);
            JSONObject resp = null;
            boolean result = false;
            try {
                resp = (JSONObject) response;
                result = ApiClient.toBoolean(resp.get("result"));
            } catch (Exception e) {
            }
            int error = 0;
            try {
                if (resp.has("error")) {
                    error = resp.getInt("error");
                }
            } catch (Exception e) {
            }
            if (!result) {
                view.continueButton.setVisibility(VISIBLE);
                view.usernameEditText.setEnabled(true);
                view.setContinueErrorMessage(error);
                view.setUsernameColor(-1);
            } else {
                view.continueButton.setVisibility(VISIBLE);
                view.continueButton.setText(AppStorage.getStringRes(view.getContext(), R.string.text_Continue));
                view.continueButton.setEnabled(true);
                view.continueButton.setTextColor(view.defaultTextColors);
                view.usernameEditText.setEnabled(false);
                view.setUsernameColor(1);
                view.continueButton.setBackgroundColor(Color.parseColor("#4295f7"));
            }
        }

        @Override
        public void onError(com.android.volley.VolleyError error) {
            ChangeUsernameView view = viewRef.get();
            if (view == null) return;
            view.actionProgress.setVisibility(GONE);
            view.actionButton.setVisibility(VISIBLE);
            // After a network error only the field is reopened; the continue button stays hidden
            // until the user presses Done again.
            view.usernameEditText.setEnabled(true);
        }

    }

    /**
     * Asks for the password before the final step. The positive button's listener is replaced
     * after show(), because a builder listener closes the dialog on any click, while this one
     * keeps the dialog open when the password is wrong.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setCancelable(true);
        final View dialogView = inflater.inflate(R.layout.dialog_password, null);
        TextView iconView = (TextView) dialogView.findViewById(R.id.dialogPasswordLogo);
        iconView.setTypeface(BridaNor.getIconFont());
        builder.setView(dialogView);
        EditText editText = (EditText) dialogView.findViewById(R.id.dialogPasswordPassword);
        final AlertDialog dialog;
        final EditText passwordEditText = editText;
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit turns the text from the wrong-password red back to black.
                passwordEditText.setTextColor(Color.BLACK);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Back and Cancel both clear focus and hide the keyboard; any exception from hiding the
        // keyboard is ignored.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                passwordEditText.clearFocus();
                try {
                    AppStorage.hideKeyboard(activity);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordEditText.clearFocus();
                try {
                    AppStorage.hideKeyboard(activity);
                } catch (Exception e) {
                }
            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(getContext(), R.string.text_Continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog = builder.create();
        dialog.show();
        // AlertDialog.getButton only returns the button after the dialog is shown, which is why
        // this follows show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if they're okay
                String password = passwordEditText.getText().toString().trim();
                if (AccountManager.checkPassword(password)) {
                    // The trimmed text is the one checked and the one sent.
                    changeUsername(password);
                    dialog.dismiss();
                } else {
                    // A wrong password keeps the dialog open and marks the text red until it is
                    // edited.
                    passwordEditText.setTextColor(Color.RED);
                }
            }
        });
    }

    /**
     * Finds the first started activity whose class is exactly MainActivity, so subclasses do not
     * match, and updates its username label. Any exception is swallowed so that the rename flow
     * carries on.
     */
    private void refreshMainActivity() {
        try {
            ArrayList<Activity> activities = BridaNor.startedActivities;
            MainActivity mainActivity = null;
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                if (activity.getClass().equals(MainActivity.class)) {
                    mainActivity = (MainActivity) activity;
                    break;
                }
            }

            if (mainActivity != null) {
                mainActivity.updateUsernameLabel();
            }
        } catch (Exception e) {
        }
    }

    public void hideKeyboardAndClearFocus() {
        AppStorage.hideKeyboard(activity);
        usernameEditText.clearFocus();
    }

    /**
     * Binds the child views, sets fonts and listeners, and ends with resetView, which starts the
     * status request.
     */
    public void initView() {
        inflater.inflate(R.layout.item_changeusername, this, true);
        this.actionButton = findViewById(R.id.changeUsernameActionButton);
        this.continueButton = findViewById(R.id.changeUsernameContinueButton);
        this.usernameEditText = findViewById(R.id.changeUsernameUsernameEditText);
        this.continueProgress = findViewById(R.id.changeUsernameContinueProgressBar);
        this.actionProgress = findViewById(R.id.changeUsernameActionProgressBar);

        this.usernameEditText.setTypeface(BridaNor.getBarlowRegular());
        this.actionButton.setTypeface(BridaNor.getBarlowRegular());
        this.continueButton.setTypeface(BridaNor.getBarlowRegular());
        ((TextView) findViewById(R.id.changeUsernameWarningTextView)).setTypeface(BridaNor.getBarlowRegular());
        ((TextView) findViewById(R.id.changeUsernameLengthTextView)).setTypeface(BridaNor.getBarlowRegular());

        this.defaultTextColors = this.continueButton.getTextColors();

        this.actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        this.continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        this.usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Other editor actions return false, so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    submitUsername();
                    return true;
                }
                return false;
            }
        });

        this.usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including the setText calls in resetView and toggleEditMode,
                // hides the continue button and clears the red or blue color. An accepted name is
                // therefore voided as soon as it is edited.
                continueButton.setVisibility(GONE);
                setUsernameColor(0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.resetView();
    }

    /**
     * Returns to view mode with the current name. Edit stays disabled until the action 0 reply
     * allows a change.
     */
    public void resetView() {
        this.usernameEditText.setText(AccountManager.getUsername());
        this.usernameEditText.setEnabled(false);
        this.setUsernameColor(0);
        this.continueButton.setVisibility(GONE);
        this.actionButton.setTag(0);
        this.actionButton.setEnabled(false);
        this.actionButton.setText(AppStorage.getStringRes(getContext(), R.string.text_edit));
        this.continueProgress.setVisibility(GONE);
        this.actionProgress.setVisibility(GONE);
        this.fetchUsernameStatus();
    }

    private void fetchUsernameStatus() {
        Map params = new HashMap();
        params.put("action", "0");
        ApiClient.request("usernameChange", params, new StatusHandler(this));
    }

    /**
     * Handles action 0. A true result enables the Edit button. A false result turns the continue
     * button into a disabled grey banner explaining that no change is allowed, adding the last and
     * next dates when details.next is positive. A reply without a result, or a network error,
     * leaves Edit disabled.
     */
    private static class StatusHandler implements ApiClient.ApiCallback {
        private WeakReference<ChangeUsernameView> viewRef;

        public StatusHandler(ChangeUsernameView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(Object response) {
            ChangeUsernameView view = viewRef.get();
            if (view == null) return;
            try {
                JSONObject resp = (JSONObject) response;
                boolean result = false;
                if (resp.has("result")) {
                    result = ApiClient.toBoolean(resp.get("result"));
                    if (result) {
                        view.actionButton.setEnabled(true);
                    } else {
                        // Next time available
                        view.continueButton.setEnabled(false);
                        view.continueButton.setVisibility(VISIBLE);
                        view.continueButton.setTextColor(Color.WHITE);
                        if (resp.has("details") && resp.getJSONObject("details").has("next") && resp.getJSONObject("details").getInt("next") > 0) {
                            JSONObject details = resp.getJSONObject("details");

                            int next = details.getInt("next");
                            int last = details.getInt("last");

                            Date lastDate = new Date();
                            // The timestamps are in seconds and are widened to long before
                            // multiplying by 1000. For example, 1000000000 seconds becomes
                            // 1000000000000 ms, which is beyond int range.
                            lastDate.setTime(((long) last) * 1000);
                            Date nextDate = new Date();
                            nextDate.setTime(((long) next) * 1000);

                            String mes1 = AppStorage.getStringRes(view.getContext(), R.string.error_message_username_change);
                            // SimpleDateFormat without a locale formats in the device's default
                            // locale and time zone.
                            String mes2 = AppStorage.getStringRes(view.getContext(), R.string.message_last_changed_on) + new SimpleDateFormat("M/d/yy").format(lastDate) + AppStorage.getStringRes(view.getContext(), R.string.message_eligible_on) + new SimpleDateFormat("M/d/yy").format(nextDate);
                            SpannableStringBuilder messageFull = new SpannableStringBuilder(mes1 + "\n" + mes2);
                            // The span starts after mes1 and the newline (mes1.length() + 1) and
                            // runs for mes2.length() characters. Only the second line is drawn at
                            // 12dp; mes1 keeps the button's own text size.
                            messageFull.setSpan(new AbsoluteSizeSpan((int) BridaNor.dpToPx(12.0F)), mes1.length() + 1, mes1.length() + 1 + mes2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            view.continueButton.setText(messageFull);
                        } else {
                            String message = AppStorage.getStringRes(view.getContext(), R.string.error_message_username_change);
                            view.continueButton.setText(message);
                        }
                        view.continueButton.setBackgroundColor(Color.argb(255, 186, 194, 200));
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(com.android.volley.VolleyError error) {
        }

    }
}
