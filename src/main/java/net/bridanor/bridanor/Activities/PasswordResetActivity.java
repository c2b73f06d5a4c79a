/*
 * The activity resets an account password from a link and then logs the user in. onCreate takes
 * the reset id and code from the launching intent's data URI and disables the form while the
 * server's "validReset" call checks the link. A valid link re-enables the form; any other reply or
 * a network error shows a dialog that closes the screen. On submit, blank or mismatched fields are
 * highlighted; otherwise the form is locked behind the progress bar and "resetPassword" is sent. A
 * successful reply with account details closes other login screens, saves the credentials and
 * opens the main screen.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PasswordResetActivity extends BaseActivity
{
    /**
     * Both stay empty when the intent has no data URI or its path has fewer than two segments, and
     * are still sent to the server in that case.
     */
    private String resetId = "";
    private String resetCode = "";
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button resetButton;
    private ProgressBar progressBar;
    /**
     * Set by submitReset just before the request and read by ResetPasswordCallback, because the
     * server reply does not echo the password back.
     */
    private String pendingPassword;

    /**
     * Dims a field's white background to mark it as invalid. The tag under
     * R.string.loginBackground is 1 while the field is highlighted, so a second call while it is
     * already dim does not restart the fade.
     */
    private void highlightField (final View view)
    {
        if (view.getTag (R.string.loginBackground) != null && (Integer) view.getTag (R.string.loginBackground) == 1)
        {
            return;
        }

        view.setTag (R.string.loginBackground, 1);

        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation (float interpolatedTime, Transformation t)
            {
                // Runs from 255 at time 0 to (int)(-127) + 255 = 128 at time 1, so the background
                // ends about half transparent. The drawable keeps the last colour it was given
                // after the animation ends.
                int alpha = (int) (interpolatedTime * -127f) + 255;

                try
                {
                    // If the background is not a GradientDrawable the cast throws, the exception
                    // is ignored, and the field is not faded.
                    GradientDrawable background = (GradientDrawable) view.getBackground();

                    background.setColor (Color.argb (alpha, 255, 255, 255));
                }
                catch (Exception e) { }
            }
        };

        anim.setDuration (200);
        view.startAnimation (anim);
    }

    /**
     * Also clears an error message that showError put on the button. Any button text other than
     * "RESET" stops the button's animation and restores its label. After that, the field fades
     * back only if its tag says it is highlighted.
     */
    private void unhighlightField (final View view)
    {
        if (!resetButton.getText().toString().equals ("RESET"))
        {
            resetButton.clearAnimation();
            resetButton.setAlpha (1f);
            resetButton.setText (AppStorage.getStringRes (this, R.string.text_reset));
        }

        if (view.getTag (R.string.loginBackground) == null || (Integer) view.getTag (R.string.loginBackground) == 0)
        {
            return;
        }

        view.setTag (R.string.loginBackground, 0);

        // Fade the background back
        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation (float interpolatedTime, Transformation t)
            {
                // This is the reverse of the highlight fade: it gives 128 at time 0 and 255 at
                // time 1, for an opaque background.
                int alpha = (int) ((1f - interpolatedTime) * -127f) + 255;

                try
                {
                    GradientDrawable background = (GradientDrawable) view.getBackground();

                    background.setColor (Color.argb (alpha, 255, 255, 255));
                }
                catch (Exception e) { }
            }
        };

        anim.setDuration (200);
        view.startAnimation (anim);
    }

    /**
     * Trims both inputs before checking them, so a field holding only spaces counts as blank. The
     * mismatch check runs only when both fields are non-blank, so two empty fields give highlights
     * but no message. The blank flag also stops the request on a mismatch.
     */
    private void submitReset()
    {
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        boolean somethingIsBlank = false;

        if (password.equals ("") || confirmPassword.equals (""))
        {
            if (password.equals (""))
            {
                highlightField (passwordField);
            }

            if (confirmPassword.equals (""))
            {
                highlightField (confirmPasswordField);
            }

            somethingIsBlank = true;
        }

        if (!password.equals (confirmPassword) && !password.equals ("") && !confirmPassword.equals (""))
        {
            highlightField (passwordField);
            highlightField (confirmPasswordField);

            showError (AppStorage.getStringRes (this, R.string.error_message_password_mismatch));
            somethingIsBlank = true;
        }

        if (somethingIsBlank)
        {
            return;
        }

        // The visible progress bar also makes onBackPressed ignore the back key until a callback
        // hides it.
        resetButton.setVisibility (View.GONE);
        passwordField.setEnabled (false);
        confirmPasswordField.setEnabled (false);
        progressBar.setVisibility (View.VISIBLE);

        // Clears any highlight left from an earlier failed attempt, and restores the button label.
        unhighlightField (passwordField);
        unhighlightField (confirmPasswordField);

        Map<String, Object> message = new HashMap<>();

        message.put ("resetId", resetId);
        message.put ("resetCode", resetCode);
        message.put ("resetPw", password);

        pendingPassword = password;

        // The callback holds only a weak reference, so a reply that arrives after the activity has
        // been collected is dropped.
        ApiClient.request ("resetPassword", message, new ResetPasswordCallback (this));
    }

    private void validateResetLink()
    {
        // The form stays disabled until ValidateResetCallback decides whether the link is valid.
        disableForm();

        Map<String, Object> message = new HashMap<>();

        message.put ("resetId", resetId);
        message.put ("resetCode", resetCode);

        ApiClient.request ("validReset", message, new ValidateResetCallback (this));
    }

    /**
     * Finishes each LoginActivity in BridaNor.startedActivities, and each PasswordResetActivity
     * other than this one. This activity stays open so that it can go on to open the main screen.
     * An exception on any entry is ignored and the loop goes on.
     */
    private void finishOtherLoginScreens()
    {
        Iterator<Activity> iterator = BridaNor.startedActivities.iterator();

        while (iterator.hasNext())
        {
            try
            {
                Activity activity = iterator.next();

                if (activity instanceof LoginActivity)
                {
                    activity.finish();
                }

                if (activity instanceof PasswordResetActivity && activity != this)
                {
                    activity.finish();
                }
            }
            catch (Exception exception) { }
        }
    }

    /**
     * Also disables the reset button. Only ValidateResetCallback, through enableForm, and
     * ResetPasswordCallback turn it back on.
     */
    private void disableForm()
    {
        passwordField.setEnabled (false);
        confirmPasswordField.setEnabled (false);
        resetButton.setEnabled (false);
    }

    private void enableForm()
    {
        passwordField.setEnabled (true);
        confirmPasswordField.setEnabled (true);
        resetButton.setEnabled (true);
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which finishes the activity, is the only
     * way out.
     */
    private void showInvalidLinkDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);

        builder.setMessage (AppStorage.getStringRes (this, R.string.message_reset_link_invalid));
        builder.setTitle (AppStorage.getStringRes (this, R.string.text_error));
        builder.setCancelable (false);
        builder.setNeutralButton (AppStorage.getStringRes (PasswordResetActivity.this, R.string.okay), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                PasswordResetActivity.this.finish();
            }
        });

        builder.show();
    }

    /**
     * Shows the message as the reset button's text rather than in a separate view. The text stays
     * until unhighlightField restores the label. This method does not make the button visible
     * again, so callbacks that hid it must show it first.
     */
    private void showError (final String message)
    {
        progressBar.setVisibility (View.GONE);
        passwordField.setEnabled (true);
        confirmPasswordField.setEnabled (true);

        // The button is blanked during the 200 ms fade-in, and the message is set only when the
        // fade ends.
        resetButton.setText ("");

        AlphaAnimation anim = new AlphaAnimation (0f, 1f);

        anim.setDuration (200);
        anim.setAnimationListener (new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd (Animation animation)
            {
                resetButton.setText (message);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {}

            @Override
            public void onAnimationStart (Animation animation) {}
        });

        resetButton.startAnimation (anim);
    }

    /**
     * Clears the lock flag before starting MainActivity. Finishing afterwards keeps the back key
     * from returning to the reset form.
     */
    public void openMainScreen()
    {
        LockActivity.clearLockedFlag();
        startActivity (new Intent (this, MainActivity.class));

        finish();
    }

    /**
     * The token goes to saveLoginCredentials, while the plain password is passed only to
     * saveHashedPassword together with the username.
     */
    public void completeLogin (String username, String password, String token, int userId, String profileImage, String profileColor, String profileBgColor, String profileCode)
    {
        AccountManager.saveLoginCredentials (username, token, profileImage, profileColor, profileBgColor, profileCode);
        AccountManager.setUserId (userId);
        AccountManager.saveHashedPassword (username, password);

        openMainScreen();
    }

    @Override
    public void onBackPressed()
    {
        // The progress bar is visible only while a resetPassword request is outstanding.
        if (progressBar.getVisibility() == View.VISIBLE)
        {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // A data path of /abc/123 gives resetId "abc" and resetCode "123". A missing URI or a
        // short path throws here, and the catch leaves both values empty.
        try
        {
            List<String> pathSegments = getIntent().getData().getPathSegments();

            resetId = pathSegments.get (0);
            resetCode = pathSegments.get (1);
        }
        catch (Exception exception) { }

        setContentView (R.layout.activity_pwreset);
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        passwordField = findViewById (R.id.passwordResetPassword);
        confirmPasswordField = findViewById (R.id.passwordResetConfirmPassword);
        resetButton = findViewById (R.id.passwordResetReset);
        progressBar = findViewById (R.id.passwordResetProgressBar);

        passwordField.setTypeface (BridaNor.getObviouslyNarrow());
        confirmPasswordField.setTypeface (BridaNor.getObviouslyNarrow());
        resetButton.setTypeface (BridaNor.getObviouslyCondensedBold());
        ((TextView) findViewById (R.id.passwordResetTitle)).setTypeface (BridaNor.getObviouslyNarrowMedium());

        resetButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                submitReset();
            }
        });

        // Focusing a field removes its error highlight, and the button's error text with it.
        passwordField.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View view, boolean b)
            {
                if (b) // Focussed
                {
                    unhighlightField (view);
                }
            }
        });
        confirmPasswordField.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View view, boolean b)
            {
                if (b) // Focussed
                {
                    unhighlightField (view);
                }
            }
        });

        // Any edit clears the same highlight for the field that was edited.
        passwordField.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged (Editable editable)
            {
                unhighlightField (passwordField);
            }
        });
        confirmPasswordField.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged (Editable editable)
            {
                unhighlightField (confirmPasswordField);
            }
        });

        // Runs last because disableForm needs the views bound above.
        validateResetLink();
    }

    /**
     * Static, and holds the activity weakly, so a pending request does not keep a closed screen
     * alive.
     */
    private static class ValidateResetCallback implements ApiClient.ApiCallback
    {
        private WeakReference <PasswordResetActivity> activityRef;

        private ValidateResetCallback (PasswordResetActivity activity)
        {
            activityRef = new WeakReference<> (activity);
        }

        @Override
        public void onSuccess (Object result)
        {
            PasswordResetActivity activity = activityRef.get();

            // The form is enabled only for a JSONObject reply whose "result" is true according to
            // ApiClient.toBoolean. A reply that is not JSON, a missing or false "result", or a
            // parse exception all reach the invalid-link dialog below.
            if (activity != null && result instanceof JSONObject)
            {
                JSONObject resultJson = (JSONObject) result;

                try
                {
                    if (resultJson.has ("result") && ApiClient.toBoolean (resultJson.get ("result")))
                    {
                        activity.enableForm();

                        return;
                    }
                }
                catch (Exception exception) { }
            }

            if (activity != null)
            {
                activity.showInvalidLinkDialog();
            }
        }

        /**
         * A network or HTTP error is treated the same as an invalid link.
         */
        @Override
        public void onError (VolleyError error)
        {
            PasswordResetActivity activity = activityRef.get();

            if (activity != null)
            {
                activity.showInvalidLinkDialog();
            }
        }
    }

    /**
     * Handles the resetPassword reply. The form is restored first, so a failed attempt can be
     * retried.
     */
    private static class ResetPasswordCallback implements ApiClient.ApiCallback
    {
        private WeakReference <PasswordResetActivity> activityRef;

        private ResetPasswordCallback (PasswordResetActivity activity)
        {
            activityRef = new WeakReference<> (activity);
        }

        @Override
        public void onSuccess (Object result)
        {
            PasswordResetActivity activity = activityRef.get();

            if (activity == null)
            {
                return;
            }

            activity.progressBar.setVisibility (View.GONE);
            activity.resetButton.setVisibility (View.VISIBLE);
            activity.resetButton.setEnabled (true);
            activity.passwordField.setEnabled (true);
            activity.confirmPasswordField.setEnabled (true);

            try
            {
                // A reply that is not a JSONObject throws a ClassCastException here, which the
                // outer catch turns into the generic error.
                JSONObject resultJson = (JSONObject) result;

                if (resultJson.has ("result") && ApiClient.toBoolean (resultJson.get ("result")))
                {
                    // The other login screens are closed only after the required fields are read.
                    // If "username", "secret" or "userId" is missing, the generic error is shown
                    // and no login happens.
                    String username = resultJson.getString ("username");
                    String token = resultJson.getString ("secret");
                    int userId = resultJson.getInt ("userId");

                    activity.finishOtherLoginScreens();

                    // These defaults are used when a key is absent. If a later read throws, the
                    // inner catch keeps any values already read and the login still completes.
                    String profileImage = "0";
                    String profileColor = "";
                    String profileBgColor = "";
                    String profileCode = "";

                    try
                    {
                        if (resultJson.has ("profileImage"))
                        {
                            profileImage = resultJson.getString ("profileImage");
                        }

                        if (resultJson.has ("profileColor"))
                        {
                            profileColor = resultJson.getString ("profileColor");
                        }

                        if (resultJson.has ("profileBgColor"))
                        {
                            profileBgColor = resultJson.getString ("profileBgColor");
                        }

                        if (resultJson.has ("profileCode"))
                        {
                            profileCode = resultJson.getString ("profileCode");
                        }
                    }
                    catch (Exception exception) { }

                    activity.completeLogin (username, activity.pendingPassword, token, userId,
                                            profileImage, profileColor, profileBgColor,
                                            profileCode);
                }
                else
                {
                    // If the failure reply has no "message", getString throws and the generic
                    // error text is shown instead.
                    activity.showError (resultJson.getString ("message"));
                }
            }
            catch (Exception exception)
            {
                activity.showError (AppStorage.getStringRes (activity, R.string.text_error));
            }
        }

        /**
         * Restores the form the same way as onSuccess, then shows the generic error.
         */
        @Override
        public void onError (VolleyError error)
        {
            PasswordResetActivity activity = activityRef.get();

            if (activity != null)
            {
                activity.progressBar.setVisibility (View.GONE);
                activity.resetButton.setVisibility (View.VISIBLE);
                activity.resetButton.setEnabled (true);
                activity.passwordField.setEnabled (true);
                activity.confirmPasswordField.setEnabled (true);

                activity.showError (AppStorage.getStringRes (activity, R.string.text_error));
            }
        }
    }
}
