/*
 * Lets the user view and change the alias of the page given by the "pageId" intent extra, starting
 * from the "alias" extra. Three "aliasChange" requests go through ApiClient, told apart by the
 * "action" parameter: 0 asks whether the alias may be changed now, 1 checks a typed alias, and 2
 * submits it. The action button's tag (0 or 1) holds view or edit mode. Pressing Done runs the
 * check, a passing check turns the continue button into a submit button, and a successful submit
 * returns pageId and alias with RESULT_OK. Each response goes to a static callback that holds the
 * activity weakly and skips work once it is gone.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PageAliasActivity extends BaseActivity {

    // views defined in xml
    private TextView headerTextView;
    private Button backButton;
    private ProgressBar continueProgressBar;
    private ProgressBar actionProgressBar;
    private Button actionButton;
    private Button continueButton;
    private TextView descriptionTextView;
    private EditText aliasEditText;

    /**
     * Captured in onCreate before any code recolors the button, so a passing check can restore the
     * layout's own text colors after showError or the status handler set them to white.
     */
    private ColorStateList continueTextColors;

    // instance variables
    private int pageId = 0;
    /**
     * Starts empty and is replaced in onCreate by readIntentExtras before resetView reads it
     * through getAlias.
     */
    private String alias = "";

    // region State Management
    // ---------------------------------------------------------------------------------------------

    public void resetView() {
        aliasEditText.setText(getAlias());
        aliasEditText.setEnabled(false);
        setInputTextColor(0);
        continueButton.setVisibility(View.GONE);
        actionButton.setTag(0);
        // Tag 0 means view mode, so the next press of the action button enters edit mode; the
        // button stays disabled until the status response says the alias may be changed.
        actionButton.setEnabled(false);
        actionButton.setText(AppStorage.getStringRes(this, R.string.text_edit));
        continueProgressBar.setVisibility(View.GONE);
        actionProgressBar.setVisibility(View.GONE);
        loadAliasStatus();
    }

    /**
     * Maps the server's error code to a message: 3 means invalid, 5 means cannot change, and any
     * other code, including the 0 used when the response has no "error" field, means unavailable.
     * It only restyles the continue button as a grey label; callers decide its visibility and
     * enabled state.
     */
    private void showError(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case 3:
                errorMessage = AppStorage.getStringRes(this, R.string.error_message_invalid_alias);
                break;
            case 5:
                errorMessage = AppStorage.getStringRes(this, R.string.error_message_cannot_change);
                break;
            default:
                errorMessage = AppStorage.getStringRes(this, R.string.error_message_alias_unavailable);
        }

        // Lets the user leave edit mode with Cancel after a failed check or submit.
        actionButton.setEnabled(true);

        // The same grey is used by the status handler for its message panel.
        int errorColor = Color.argb(255, 186, 194, 200);

        continueButton.setText(errorMessage);
        continueButton.setTextColor(Color.WHITE);
        continueButton.setBackgroundColor(errorColor);
    }

    // s: -1 marks an unavailable alias, 1 an available one, anything else the default color
    private void setInputTextColor(int s) {
        // Used only as the alpha of the "available" blue.
        int normal = 255;

        int baseColor;
        if(AppStorage.isDarkMode(this)) {
            baseColor = Color.WHITE;
        } else {
            baseColor = Color.parseColor("#333333");
        }

        if(s == -1) {
            baseColor = Color.argb(255, 253, 28, 82);
        }

        if(s == 1) {
            baseColor = Color.argb(normal, 66, 149, 247);
        }

        // The first entry matches disabled views and the empty second entry matches any state;
        // both get the same color, so the text keeps it when the field is locked, as after a
        // passing check that disables the field and colors it blue.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        int[] colors = new int[]{
                baseColor,
                baseColor
        };

        ColorStateList stateList = new ColorStateList(states, colors);

        aliasEditText.setTextColor(stateList);
    }

    /**
     * Each toggle puts back the stored alias and the default color, so cancelling throws away
     * typed text and a fresh edit starts from the current alias. A missing tag counts as view
     * mode.
     */
    private void toggleEditMode() {
        aliasEditText.setText(getAlias());
        setInputTextColor(0);

        switch (actionButton.getTag() != null ? (int) actionButton.getTag() : 0) {
            case 0:
                actionButton.setTag(1);
                actionButton.setText(AppStorage.getStringRes(this, R.string.text_cancel));
                aliasEditText.setEnabled(true);
                // Puts the caret after the last character so typing appends to the current alias.
                aliasEditText.setSelection(aliasEditText.getText().length());
                aliasEditText.requestFocus();
                AppStorage.showKeyboard(PageAliasActivity.this);
                break;

            default:
                actionButton.setTag(0);
                actionButton.setText(AppStorage.getStringRes(this, R.string.text_edit));
                aliasEditText.setEnabled(false);
                continueButton.setVisibility(View.GONE);
                aliasEditText.clearFocus();
                AppStorage.hideKeyboard(PageAliasActivity.this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // endregion

    // region Initialization
    // ---------------------------------------------------------------------------------------------

    private void loadAliasStatus() {
        // Action 0 asks only whether this page's alias may be changed; AliasStatusHandler enables
        // the action button or shows why not.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("action", "0");
        parameters.put("pageId", "" + pageId);
        ApiClient.request("aliasChange", parameters, new AliasStatusHandler(this));
    }

    private void readIntentExtras() {
        try {
            // Keeps 0 when the extra is absent.
            pageId = getIntent().getIntExtra("pageId", 0);
            alias = getIntent().getStringExtra("alias");
        } catch (Exception e) {
        }
    }

    private String getAlias() {
        return alias;
    }

    // ---------------------------------------------------------------------------------------------
    // endregion

    // region Button Actions
    // ---------------------------------------------------------------------------------------------

    private void onContinueClicked() {
        submitAlias();
    }

    // ---------------------------------------------------------------------------------------------
    // endregion

    // region Submit/Finish
    // ---------------------------------------------------------------------------------------------

    private void checkAliasAvailability() {
        // Runs only in edit mode; a missing tag is not treated as view mode here and lets the
        // check go on.
        if (actionButton.getTag() != null && (int) actionButton.getTag() == 0) {
            return;
        }

        String newAlias = aliasEditText.getText().toString().trim();

        // Nothing is sent for blank input, input under 3 characters after trimming, or input equal
        // to the current alias ignoring case; for example "ab" is dropped, and "MyPage" is dropped
        // when the alias is "mypage".
        if (newAlias.equalsIgnoreCase("")) return;
        else if (newAlias.length() < 3) return;
        if (newAlias.equalsIgnoreCase(getAlias())) return;

        // While the check is in flight the continue and action buttons are hidden, a spinner takes
        // the action button's place and the field is locked; AliasCheckHandler brings the action
        // button back.
        continueButton.setVisibility(View.GONE);
        continueButton.setEnabled(false);

        actionButton.setVisibility(View.GONE);
        actionProgressBar.setVisibility(View.VISIBLE);

        aliasEditText.clearFocus();
        aliasEditText.setEnabled(false);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "1");
        parameters.put("newAlias", newAlias);
        parameters.put("pageId", "" + pageId);

        ApiClient.request("aliasChange", parameters, new AliasCheckHandler(PageAliasActivity.this));
    }

    /**
     * Reads the field again rather than a stored value; a passing check leaves the field disabled,
     * so the text is the one that was checked.
     */
    private void submitAlias() {
        continueButton.setEnabled(false);
        actionButton.setEnabled(false);
        aliasEditText.setEnabled(false);

        continueProgressBar.setVisibility(View.VISIBLE);

        // Clears the label so the progress bar shows over the button alone.
        continueButton.setText("");

        String newAlias = aliasEditText.getText().toString().trim();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("action", "2");
        parameters.put("newAlias", newAlias);
        parameters.put("pageId", "" + pageId);

        ApiClient.request("aliasChange", parameters, new AliasSubmitHandler(this));
    }

    /**
     * Receives the alias from the server's response rather than the typed text, and hands it with
     * pageId to the calling activity.
     */
    private void finishWithAlias(String alias) {
        continueProgressBar.setVisibility(View.GONE);

        Intent result = new Intent();
        result.putExtra("pageId", pageId);
        result.putExtra("alias", alias);

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    // ---------------------------------------------------------------------------------------------
    // endregion

    // region Activity Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before resetView, which reads pageId and the alias.
        readIntentExtras();

        // load the layout
        try {
            setContentView(R.layout.activity_pagealias);
        } catch (Exception e) {
        }

        // back button
        backButton = findViewById(R.id.pageAliasBackButton);
        backButton.setTypeface(BridaNor.getIconFont());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // headerTextView
        headerTextView = findViewById(R.id.pageAliasHeaderTextView);
        headerTextView.setTypeface(BridaNor.getBarlowRegular());

        // descriptionTextView
        descriptionTextView = findViewById(R.id.pageAliasDescriptionTextView);
        descriptionTextView.setTypeface(BridaNor.getBarlowRegular());

        // continueButton
        continueButton = findViewById(R.id.pageAliasContinueButton);
        continueButton.setTypeface(BridaNor.getBarlowRegular());

        // Read before showError or the handlers change the continue button's text color.
        continueTextColors = continueButton.getTextColors();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        // continueProgressBar
        continueProgressBar = findViewById(R.id.pageAliasContinueProgressBar);

        // actionProgressBar
        actionProgressBar = findViewById(R.id.pageAliasActionProgressBar);

        // actionButton
        actionButton = findViewById(R.id.pageAliasActionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        // aliasEditText
        aliasEditText = findViewById(R.id.pageAliasAliasEditText);
        aliasEditText.setTypeface(BridaNor.getBarlowRegular());

        continueButton.setTypeface(BridaNor.getBarlowRegular());

        // Done hides the keyboard and runs the availability check; returning true consumes the
        // action, while other actions return false so the default handling runs.
        aliasEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    checkAliasAvailability();
                    return true;
                }
                return false;
            }
        });

        /*
         * Setting up text change listener for the alias edit text object
         * on text change, hide the continue button and reset the text color
         */
        aliasEditText.addTextChangedListener(new TextWatcher() {
            // Any change to the text, including the setText calls in resetView and toggleEditMode,
            // hides the continue button and resets the color, so an earlier check result never
            // stays beside different text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                continueButton.setVisibility(View.GONE);
                setInputTextColor(0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Runs last because it touches views found above and starts the status request.
        resetView();
    }

    // ---------------------------------------------------------------------------------------------
    // endregion

    // region API Callbacks
    // ---------------------------------------------------------------------------------------------

    private static class AliasSubmitHandler implements ApiClient.ApiCallback{
        private WeakReference<PageAliasActivity> activityRef;

        public AliasSubmitHandler(PageAliasActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            PageAliasActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }

            JSONObject data = (JSONObject) result;

            boolean resultOk = false;
            int error = 0;
            try {
                resultOk = ApiClient.toBoolean(data.get("result"));
            } catch (Exception e) {
            }

            if (!resultOk) {
                try {
                    error = data.has("error") ? data.getInt("error") : 0;
                } catch (Exception e) {
                }
                activity.showError(error);
                activity.continueProgressBar.setVisibility(View.GONE);
            } else {
                try {
                    if (data.has("alias"))
                        activity.finishWithAlias(data.getString("alias"));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
            PageAliasActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            activity.continueProgressBar.setVisibility(View.GONE);
            activity.continueButton.setText(AppStorage.getStringRes(activity, R.string.text_Continue));
            activity.continueButton.setEnabled(true);
            activity.actionButton.setEnabled(true);
        }
    }

    private static class AliasCheckHandler implements ApiClient.ApiCallback{
        private WeakReference<PageAliasActivity> activityRef;

        public AliasCheckHandler(PageAliasActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            PageAliasActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            activity.actionProgressBar.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.VISIBLE);

            JSONObject data = null;
            boolean resultOk = false;
            int error = 0;

            // If the result is not a JSONObject, data stays null, the has call below throws and is
            // caught, and error stays 0.
            try {
                data = (JSONObject) result;
                resultOk = ApiClient.toBoolean(data.get("result"));
            } catch (Exception e) {
            }

            try {
                error = data.has("error") ? data.getInt("error") : 0;
            } catch (Exception e) {
            }

            // On failure the continue button, still disabled from checkAliasAvailability, acts as
            // a grey error label, the field is unlocked for another try and the text turns red.
            if (!resultOk) {
                activity.continueButton.setVisibility(View.VISIBLE);
                activity.aliasEditText.setEnabled(true);
                activity.showError(error);
                activity.setInputTextColor(-1);
            } else {
                // On success the continue button becomes an enabled blue submit button with its
                // original text colors, and the field is locked so the submitted alias matches the
                // checked one.
                activity.continueButton.setVisibility(View.VISIBLE);
                activity.continueButton.setText(AppStorage.getStringRes(activity, R.string.text_Continue));
                activity.continueButton.setEnabled(true);
                activity.continueButton.setTextColor(activity.continueTextColors);
                activity.aliasEditText.setEnabled(false);

                activity.setInputTextColor(1);

                int successColor = Color.parseColor("#4295f7");
                activity.continueButton.setBackgroundColor(successColor);
            }
        }

        @Override
        public void onError(VolleyError error) {
            PageAliasActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            activity.actionProgressBar.setVisibility(View.GONE);
            activity.actionButton.setVisibility(View.VISIBLE);
            activity.aliasEditText.setEnabled(true);
        }
    }

    private static class AliasStatusHandler implements ApiClient.ApiCallback{
        private WeakReference<PageAliasActivity> activityRef;

        public AliasStatusHandler(PageAliasActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            PageAliasActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            try {
                JSONObject data = (JSONObject) result;

                if (!data.has("result")) {
                    return;
                }

                if (ApiClient.toBoolean(data.get("result"))) {
                    // alias can be changed
                    activity.actionButton.setEnabled(true);
                } else {
                    // The disabled continue button is reused as a grey panel explaining why the
                    // alias cannot be changed.
                    activity.continueButton.setEnabled(false);
                    activity.continueButton.setVisibility(View.VISIBLE);
                    activity.continueButton.setTextColor(Color.WHITE);

                    // The dated message appears only when "details" has a positive "next";
                    // otherwise only the headline is shown.
                    if (data.has("details") &&
                            data.getJSONObject("details").has("next")
                            && data.getJSONObject("details").getInt("next") > 0) {

                        JSONObject details = data.getJSONObject("details");

                        int nextChange = details.getInt("next");
                        int lastChange = details.getInt("last");

                        Date dateLastChange = new Date();
                        // "last" and "next" are read as seconds and scaled to milliseconds; the
                        // 1000L makes the product a long, since a value like 1,700,000,000 times
                        // 1000 is far beyond the int range.
                        dateLastChange.setTime(lastChange * 1000L);

                        Date dateNextChange = new Date();
                        dateNextChange.setTime(nextChange * 1000L);

                        String upper = AppStorage.getStringRes(activity, R.string.error_message_alias_change);
                        // Both dates use month/day/two-digit year without zero padding, in the
                        // device's default time zone.
                        String lower = AppStorage.getStringRes(activity, R.string.message_last_changed_on)
                                + new SimpleDateFormat("M/d/yy").format(dateLastChange)
                                + AppStorage.getStringRes(activity, R.string.message_eligible_on)
                                + new SimpleDateFormat("M/d/yy").format(dateNextChange);

                        SpannableStringBuilder ssb = new SpannableStringBuilder(upper + "\n" + lower);

                        // The span covers only the lower text: it starts after the headline and
                        // the newline, at upper.length() + 1, and ends at the end of the string,
                        // so the dates render at 12dp under a normal-size headline.
                        ssb.setSpan(
                                new AbsoluteSizeSpan((int) BridaNor.dpToPx(12)),
                                upper.length() + 1,
                                upper.length() + 1 + lower.length(),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );

                        activity.continueButton.setText(ssb);
                    } else {
                        String upper = AppStorage.getStringRes(activity, R.string.error_message_alias_change);
                        activity.continueButton.setText(upper);
                    }

                    int errorColor = Color.argb(255, 186, 194, 200);
                    activity.continueButton.setBackgroundColor(errorColor);
                }
            } catch (Exception e) {
            }

        }

        /**
         * Failures are ignored, so the action button stays disabled after a failed status request.
         */
        @Override
        public void onError(VolleyError error) {

        }
    }

    // ---------------------------------------------------------------------------------------------
    // endregion
}
