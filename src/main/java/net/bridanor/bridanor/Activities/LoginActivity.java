/*
 * Runs the sign-in screen, which holds three panels: login, registration and a two-step password
 * recovery. Each panel sends one server call through ApiClient.request and handles its success and
 * error callbacks. Switching panels slides them by rewriting layout margins frame by frame,
 * pinning the panels to a measured size during the slide and restoring MATCH_PARENT at the end.
 * Each submit disables its inputs and swaps its button for a progress bar; callbacks and back
 * presses undo that. A successful login or registration stores the account through AccountManager,
 * starts the next activity and finishes this one.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;

import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.AccountManager;

import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Views are bound in onCreate, so every other method assumes onCreate has run. The panel and shake
 * code casts layout params to ViewGroup.MarginLayoutParams, so the parent layouts must supply
 * margin params.
 */
public class LoginActivity extends BaseActivity {
    // Views
    private Button loginButton, forgotPasswordButton, registerButton, switchToRegisterButton, switchToLoginButton;
    /**
     * Register fields are validated locally before sending. The forgot answer field stays hidden
     * until the server returns a question for the entered username.
     */
    private EditText loginUsername, loginPassword, registerUsername, registerPassword, registerConfirmPassword, forgotUsername, forgotAnswer;
    private ImageView mainLogo, registerLogo, forgotLogo;
    private ProgressBar loginProgress, registerProgress, forgotProgress;
    /**
     * mainView is the login panel; registerView slides in from below it and forgotView from its
     * right. forgotBackHolder is the recovery panel's back control and is disabled while a
     * recovery request runs.
     */
    private View mainView, registerView, forgotView, forgotBackHolder;
    private Button forgotContinue;
    private TextView forgotQuestion, forgotBackIcon;

    // Animation Properties
    private int shakeOffset = 20;
    /**
     * Each shake swing lasts this many milliseconds, and the push and realign steps use half of
     * it: 25 ms after integer division. The offset above is the swing distance in dp, turned into
     * pixels by BridaNor.dpToPx.
     */
    private int shakeDuration = 50;

    // Saved Values
    private boolean loginInProgress = false;

    /*
       Account Recovery
    */
    private void resetRecoveryState() {
        // Called by a back press while recovery is busy. It cancels queued Volley requests tagged
        // "getRecovery" or "checkRecovery", so their callbacks don't run, then restores the
        // continue button. It re-enables only the input of the current step: a visible question
        // means the answer step, otherwise the username step.
        RequestQueue requestQueue = ApiClient.getRequestQueue();

        requestQueue.cancelAll("getRecovery");
        requestQueue.cancelAll("checkRecovery");

        forgotProgress.setVisibility(ProgressBar.GONE);
        forgotContinue.setVisibility(Button.VISIBLE);

        if(forgotQuestion.getVisibility() == View.VISIBLE)
            forgotAnswer.setEnabled(true);
        else
            forgotUsername.setEnabled(true);

        forgotBackHolder.setEnabled(true);
    }
    /**
     * Two-step recovery, with the step chosen by whether the question view is visible. Step one
     * sends the trimmed username as "getRecovery"; a true "result" reveals the question text and
     * an empty answer field. Step two sends the same username plus the trimmed answer as
     * "checkRecovery"; a true "result" slides back to login and shows the success dialog. Empty
     * input in either step returns before anything is disabled or sent.
     */
    private void submitRecovery() {
        if(forgotQuestion.getVisibility() == View.VISIBLE) {
            String answer = forgotAnswer.getText().toString().trim();

            if(!answer.equals("")) {
                forgotAnswer.setEnabled(false);
                forgotBackHolder.setEnabled(false);

                // The username field stays disabled after step one succeeds, so this is the same
                // name the question was fetched for.
                String username = forgotUsername.getText().toString().trim();
                Map<String, Object> payload = new HashMap<>();

                payload.put("recoverUsername", username);
                payload.put("recoverAnswer", answer);

                ApiClient.request("checkRecovery", payload, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // Progress and the back control are restored first, whatever the body
                        // holds. The answer field is re-enabled only on a false result or a
                        // network error.
                        forgotProgress.setVisibility(View.GONE);
                        forgotContinue.setVisibility(Button.VISIBLE);

                        forgotBackHolder.setEnabled(true);

                        if(response instanceof JSONObject) {
                            try {
                                JSONObject resp = (JSONObject) response;

                                if(resp.has("result")) {
                                    Boolean result = ApiClient.toBoolean(resp.get("result"));

                                    // A true result ends recovery. showLoginPanel clears the
                                    // recovery fields when its 300 ms slide finishes, and the
                                    // dialog opens over it at once.
                                    if(result) {
                                        showLoginPanel();
                                        showRecoverySuccessDialog();
                                    }
                                    else {
                                        // Wrong answer: the question stays shown and the answer
                                        // field is unlocked for another try, with a long toast.
                                        forgotAnswer.setEnabled(true);

                                        Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(), R.string.error_message_invalid_answer), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (Exception e) {}
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Network or HTTP failure restores the answer-step controls without any
                        // message.
                        forgotProgress.setVisibility(View.GONE);
                        forgotContinue.setVisibility(Button.VISIBLE);

                        forgotAnswer.setEnabled(true);

                        forgotBackHolder.setEnabled(true);
                    }
                });

                // Runs right after the request is handed to ApiClient; both callbacks reverse
                // these two changes.
                forgotProgress.setVisibility(ProgressBar.VISIBLE);
                forgotContinue.setVisibility(Button.GONE);
            }

            // The answer step never falls through to the username step, even when the answer is
            // empty.
            return;
        }

        String username = forgotUsername.getText().toString().trim();

        // A blank username sends nothing and locks nothing.
        if(username.equals("")) return;

        forgotUsername.setEnabled(false);
        forgotBackHolder.setEnabled(false);

        Map<String, Object> payload = new HashMap<>();

        payload.put("recoverUsername", username);

        // Same tag name as resetRecoveryState cancels, along with "checkRecovery".
        ApiClient.request("getRecovery", payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                forgotProgress.setVisibility(View.GONE);
                forgotContinue.setVisibility(Button.VISIBLE);

                forgotBackHolder.setEnabled(true);

                if(response instanceof JSONObject) {
                    try {
                        JSONObject resp = (JSONObject) response;

                        if(resp.has("result")) {
                            Boolean result = ApiClient.toBoolean(resp.get("result"));

                            if(result) {
                                // Showing the question switches the next submitRecovery call to
                                // the answer step. The username field is not re-enabled here, so
                                // the answer is checked for this same name. Any old answer text is
                                // cleared.
                                forgotQuestion.setVisibility(View.VISIBLE);
                                forgotAnswer.setVisibility(View.VISIBLE);
                                forgotAnswer.setText("");
                                forgotQuestion.setText(resp.getString("question"));
                            }
                            else {
                                // The server found no recovery for this name: the username field
                                // is unlocked again and a long toast explains why.
                                forgotUsername.setEnabled(true);

                                Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(), R.string.user_login_forgot_password_invalid_recovery), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch (Exception e) {}
                }
            }

            @Override
            public void onError(VolleyError error) {
                forgotProgress.setVisibility(View.GONE);
                forgotContinue.setVisibility(Button.VISIBLE);

                // Network failure restores the username-step controls without a message.
                forgotUsername.setEnabled(true);

                forgotBackHolder.setEnabled(true);
            }
        });

        forgotProgress.setVisibility(ProgressBar.VISIBLE);
        forgotContinue.setVisibility(Button.GONE);
    }

    /*
        Panels
     */
    private void showLoginPanel() {
        // Slides from recovery back to login over 300 ms. forgotView's left margin goes from 0 to
        // its width while mainView's goes from -width to 0. With a width of 1080 px at
        // interpolated time 0.5, forgot's margin is 540 and main's is -540. Size is taken from
        // forgotView before any layout change.
        final int height = forgotView.getHeight();
        final int width =  forgotView.getWidth();
        // Focus is read before the slide. At the end, focus moves to the login username only if
        // the user was in a recovery field.
        final boolean hadFocus = (forgotUsername.hasFocus() || forgotAnswer.hasFocus());

        Animation slideAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int usedWidth = width;

                // The Transformation argument is not used; movement comes only from rewriting both
                // margins and requesting layout on each frame.
                ViewGroup.MarginLayoutParams forgotParams = (ViewGroup.MarginLayoutParams)forgotView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                forgotParams.leftMargin = (int) (interpolatedTime * usedWidth);
                forgotView.requestLayout();

                mainParams.leftMargin = -((int)((1.0f - interpolatedTime) * usedWidth));
                mainView.requestLayout();
            }
        };

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Both panels are pinned to forgotView's measured size, so changing the margins
                // shifts them rather than stretching them. mainView starts one width to the left,
                // off screen, before it is made visible.
                forgotView.getLayoutParams().height = height;
                mainView.getLayoutParams().height = height;

                forgotView.getLayoutParams().width = width;
                mainView.getLayoutParams().width = width;

                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                mainParams.leftMargin = -width;

                mainView.setVisibility(View.VISIBLE);

                forgotView.requestLayout();
                mainView.requestLayout();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide, recovery is hidden and both panels return to MATCH_PARENT. The
                // recovery step is reset: texts cleared, inputs enabled, question and answer
                // hidden. The next visit therefore starts at the username step.
                forgotView.setVisibility(View.GONE);

                mainView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                forgotView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                mainView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                forgotView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                mainView.requestLayout();
                forgotView.requestLayout();

                if(hadFocus)
                    loginUsername.requestFocus();

                forgotAnswer.setText("");
                forgotQuestion.setText("");
                forgotUsername.setText("");
                forgotUsername.setEnabled(true);
                forgotAnswer.setEnabled(true);
                forgotBackHolder.setEnabled(true);

                forgotAnswer.setVisibility(View.GONE);
                forgotQuestion.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        slideAnimation.setDuration(300);

        // Attached to forgotView, which stays visible for the whole slide; the listener hides it
        // only in onAnimationEnd.
        forgotView.startAnimation(slideAnimation);
    }
    /**
     * Mirror of showLoginPanel, run on mainView with mainView's measured size. mainView's left
     * margin is left at -width once it is hidden, which is the value showLoginPanel starts it
     * from. The recovery fields are not cleared here; showLoginPanel clears them on the way out.
     */
    private void showForgotPanel() {
        // Left margin of forgot view will animate from current width to zero
        // Left margin of login view will animate from zero to -currentWidth

        final boolean hadFocus = (loginUsername.hasFocus() || loginPassword.hasFocus());
        final int height = mainView.getHeight();
        final int width = mainView.getWidth();

        Animation slideAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int usedWidth = width;

                ViewGroup.MarginLayoutParams forgotParams = (ViewGroup.MarginLayoutParams)forgotView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                forgotParams.leftMargin = (int) ((1.0f - interpolatedTime) * usedWidth);
                forgotView.requestLayout();

                mainParams.leftMargin = -((int)(interpolatedTime * usedWidth));
                mainView.requestLayout();
            }
        };

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                forgotView.getLayoutParams().height = height;
                mainView.getLayoutParams().height = height;

                forgotView.getLayoutParams().width = width;
                mainView.getLayoutParams().width = width;

                // forgotView is moved one width to the right, off screen, before it becomes
                // visible, so it slides in rather than flashing at margin 0.
                ViewGroup.MarginLayoutParams forgotParams = (ViewGroup.MarginLayoutParams) forgotView.getLayoutParams();

                forgotParams.leftMargin = width;

                forgotView.setVisibility(View.VISIBLE);

                forgotView.requestLayout();
                mainView.requestLayout();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainView.setVisibility(View.GONE);

                mainView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                forgotView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                mainView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                forgotView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                // Focus moves to the recovery username only if a login field had it when the slide
                // began.
                if(hadFocus)
                    forgotUsername.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        slideAnimation.setDuration(300);

        mainView.startAnimation(slideAnimation);
    }
    /**
     * Vertical variant, run on mainView, with both panels pinned to mainView's height.
     * registerView rises from below while mainView rises off the top. With a height of 1600 px at
     * time 0.25, the register top margin is 1200 and main's is -400.
     */
    private void showRegisterPanel() {
        // Top margin of register view will animate from current height to zero
        // Top margin of login view will animate from zero to -currentHeight

        final int height = mainView.getHeight();
        final boolean hadFocus = (loginUsername.hasFocus() || loginPassword.hasFocus());

        Animation slideAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                float usedHeight = height;

                float regTopMargin = usedHeight * (1.0f - interpolatedTime);
                float mainTopMargin = -(usedHeight * interpolatedTime);

                ViewGroup.MarginLayoutParams regParams = (ViewGroup.MarginLayoutParams)registerView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                // Skips a frame whose register margin would be 0 when it is already 0, which saves
                // a layout pass. onAnimationEnd zeroes both margins anyway.
                if (regTopMargin == 0 && regParams.topMargin == 0) return;

                regParams.topMargin = (int) regTopMargin;
                mainParams.topMargin = (int) mainTopMargin;

                mainView.requestLayout();
                registerView.requestLayout();
            }
        };

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewGroup.MarginLayoutParams regParams = (ViewGroup.MarginLayoutParams) registerView.getLayoutParams();

                // The register panel's margin is set one height down before it is made visible, so
                // it does not appear at its final place for a frame.
                regParams.topMargin = height;

                registerView.requestLayout();

                registerView.setVisibility(View.VISIBLE);
                registerView.getLayoutParams().height = height;
                mainView.getLayoutParams().height = height;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.MarginLayoutParams regParams = (ViewGroup.MarginLayoutParams) registerView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                // Reset positions
                regParams.topMargin = 0;
                mainParams.topMargin = 0;

                // Margins go back to 0 and heights back to MATCH_PARENT, with only the register
                // panel left visible.
                mainView.setVisibility(View.GONE);

                mainView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                registerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                registerView.requestLayout();
                mainView.requestLayout();

                // Focus moves to the register username only if a login field had it before the
                // slide.
                if(hadFocus)
                    registerUsername.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        slideAnimation.setDuration(300);

        mainView.startAnimation(slideAnimation);
    }
    /**
     * Reverse of showRegisterPanel, run on registerView and sized from registerView's height.
     * onAnimationEnd hides the register panel and zeroes both margins, leaving the login panel at
     * rest.
     */
    private void hideRegisterPanel() {
        // Top margin of register view will animate from zero to current height
        // Top margin of login view will animate from -currentHeight to zero

        final boolean hadFocus = (registerUsername.hasFocus() || registerPassword.hasFocus() || registerConfirmPassword.hasFocus());
        final int height = registerView.getHeight();

        Animation slideAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int usedHeight = height;

                int regTopMargin = (int) (usedHeight * interpolatedTime);
                int mainTopMargin = (int) (usedHeight * (1 - interpolatedTime));

                ViewGroup.MarginLayoutParams regParams = (ViewGroup.MarginLayoutParams)registerView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                // At time 0 the register margin is still 0, so the first frame is skipped and
                // onAnimationStart's placement of mainView stands.
                if (regTopMargin == 0 && regParams.topMargin == 0) return;

                regParams.topMargin = regTopMargin;
                mainParams.topMargin = -mainTopMargin;

                mainView.requestLayout();
                registerView.requestLayout();
            }
        };

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                // mainView is moved one height above, off screen, before it becomes visible, so it
                // slides down into place.
                mainParams.topMargin = -height;

                mainView.requestLayout();
                mainView.setVisibility(View.VISIBLE);

                registerView.getLayoutParams().height = height;
                mainView.getLayoutParams().height = height;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.MarginLayoutParams regParams = (ViewGroup.MarginLayoutParams) registerView.getLayoutParams();
                ViewGroup.MarginLayoutParams mainParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

                // Reset positions
                regParams.topMargin = 0;
                mainParams.topMargin = 0;

                registerView.setVisibility(View.GONE);

                mainView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                registerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                registerView.requestLayout();
                mainView.requestLayout();

                // Focus returns to the login username only if a register field had it when the
                // slide began.
                if(hadFocus)
                    loginUsername.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        slideAnimation.setDuration(300);

        registerView.startAnimation(slideAnimation);
    }

    /*
        Login
     */
    public void hideKeyboard(){
        // Acts only when the input method reports it is accepting text. It hides the keyboard
        // through the focused view's window token, or through a new unattached View's token when
        // nothing is focused. Any exception is swallowed so the caller continues.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm.isAcceptingText()) {
            try {
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                else
                    imm.hideSoftInputFromWindow(new View(this).getWindowToken(), 0);
            } catch (Exception e) {}
        }
    }
    public void openMainActivity() {
        // LockActivity.clearLockedFlag runs before MainActivity starts. finish() then removes this
        // screen from the back stack.
        LockActivity.clearLockedFlag();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Restores the login label after a failed login once a login field gains focus; it does
     * nothing while the label already reads the login string. A 450 ms fade takes the black text
     * from alpha 255 to 0, with 127 at t = 0.5. onAnimationRepeat swaps in the login label while
     * the text is invisible, and the single reversed repeat fades it back in: 900 ms in all.
     */
    private void animateLoginButtonLabel() {
        // If the button shows an error, fade it back to the login label.
        String label = loginButton.getText().toString();

        if(!label.equals(AppStorage.getStringRes(this, R.string.user_login))) {
            Animation hideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    loginButton.setTextColor(Color.argb((int) ((1 - interpolatedTime) * 255), 0, 0, 0));
                }
            };

            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                    loginButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.user_login));
                }
            });

            hideAnimation.setDuration(450);
            hideAnimation.setRepeatCount(1);
            hideAnimation.setRepeatMode(Animation.REVERSE);

            loginButton.startAnimation(hideAnimation);
        }
    }
    /**
     * Shakes the login inputs after hideLoginFields. It runs 11 passes of 50 ms (repeat count 10)
     * with alternating direction, then a 25 ms realign. The animation is attached only to
     * loginPassword, but every frame moves the margins of both fields.
     */
    private void shakeLoginFields() {
        // Shake and go
        Animation shakeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // In the first half of a pass, the right margin falls from dpToPx(20) to 0, with
                // the left margin at 0. In the second half, the right margin is 0 and the left
                // margin grows from dpToPx(5) to dpToPx(10). If dpToPx(20) were 40 px, t = 0.25
                // gives a right margin of 20 and t = 0.75 gives a left margin of 15.
                int normalRight = (int)(BridaNor.dpToPx(shakeOffset) * (1.0f - 2 * interpolatedTime));
                int rightCutoff = (int)(BridaNor.dpToPx(shakeOffset / 2.0f) * interpolatedTime);

                ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) loginPassword.getLayoutParams();
                ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) loginUsername.getLayoutParams();

                loginPassword.requestLayout();
                loginUsername.requestLayout();

                if(interpolatedTime < 0.5f) {
                    unParams.rightMargin = normalRight;
                    pwParams.rightMargin = normalRight;

                    unParams.leftMargin = 0;
                    pwParams.leftMargin = 0;
                }
                else {
                    unParams.rightMargin = 0;
                    pwParams.rightMargin = 0;

                    unParams.leftMargin = rightCutoff;
                    pwParams.leftMargin = rightCutoff;
                }
            }
        };

        shakeAnimation.setRepeatCount(10);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setDuration(shakeDuration);

        loginPassword.startAnimation(shakeAnimation);

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The realign sets both left margins from dpToPx(20) down to 0 over 25 ms. Right
                // margins keep the shake's final-frame value, which is 0 because the eleventh pass
                // runs forward to t = 1.
                Animation realign = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                        ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) loginPassword.getLayoutParams();
                        ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) loginUsername.getLayoutParams();

                        int margin = (int) (BridaNor.dpToPx(shakeOffset) * (1 - interpolatedTime));

                        unParams.leftMargin = margin;
                        pwParams.leftMargin = margin;

                        loginPassword.requestLayout();
                        loginUsername.requestLayout();
                    }
                };

                realign.setDuration(shakeDuration / 2);

                loginPassword.startAnimation(realign);
            }
        });
     }
    /**
     * Over 25 ms, both login fields' right margins grow from 0 to dpToPx(20), the value the
     * shake's first frame starts from. onAnimationEnd chains into shakeLoginFields, so the whole
     * sequence lasts about 600 ms.
     */
    private void hideLoginFields() {
        // Push the login fields right, then shake them
        Animation shiftAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int retreatRight = (int)(BridaNor.dpToPx(shakeOffset) * interpolatedTime);

                ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) loginPassword.getLayoutParams();
                ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) loginUsername.getLayoutParams();

                unParams.rightMargin = retreatRight;
                pwParams.rightMargin = retreatRight;

                loginPassword.requestLayout();
                loginUsername.requestLayout();
            }
        };

        shiftAnimation.setDuration(shakeDuration / 2);
        loginPassword.startAnimation(shiftAnimation);

        shiftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                shakeLoginFields();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }
    /**
     * Ends a failed login attempt. An empty message falls back to the invalid-login string. The
     * button returns in place of the progress bar, showing the error as its label. Inputs and both
     * panel switches are unlocked, and the fields shake. animateLoginButtonLabel restores the
     * label once a login field is focused.
     */
    private void showLoginError(String error) {
        if(error.equals("")) error = AppStorage.getStringRes(this, R.string.error_message_invalid_login);

        loginInProgress = false;

        loginProgress.setVisibility(ProgressBar.GONE);

        loginButton.setVisibility(Button.VISIBLE);
        loginButton.setText(error);

        loginPassword.setEnabled(true);
        loginUsername.setEnabled(true);
        switchToRegisterButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);

        hideLoginFields();
    }
    private void showLogoutOrDeleteDialog() {
        // Reads two boolean extras from the launching intent. "forceLogout" wins when both are
        // set, and neither shows no dialog. Both dialogs use the log-out title and an OK button
        // with no listener, which just closes the dialog.
        Intent intent = getIntent();

        boolean logout = intent.getBooleanExtra("forceLogout", false),
                accountDeleted = intent.getBooleanExtra("didDelete", false);

        if(logout) {
            AlertDialog.Builder loginDialog = new AlertDialog.Builder(this);

            loginDialog.setTitle(AppStorage.getStringRes(this, R.string.log_out_text));
            loginDialog.setMessage(AppStorage.getStringRes(this, R.string.success_message_logout));
            loginDialog.setPositiveButton(AppStorage.getStringRes(this, R.string.okay), null);

            loginDialog.show();
        }
        else if(accountDeleted) {
            AlertDialog.Builder loginDialog = new AlertDialog.Builder(this);

            loginDialog.setTitle(AppStorage.getStringRes(this, R.string.log_out_text));
            loginDialog.setMessage(AppStorage.getStringRes(this, R.string.success_message_delete_account));
            loginDialog.setPositiveButton(AppStorage.getStringRes(this, R.string.okay), null);

            loginDialog.show();
        }
    }

    /**
     * Stores the session in this order: credentials with the profile fields that attemptLogin last
     * filled, then the user id, then the hashed password. Only after that does it open
     * MainActivity, which finishes this activity.
     */
    public void completeLogin(String username, String password, String secret, int userId) {
        AccountManager.saveLoginCredentials(username, secret, profileImage, profileColor, profileBgColor, profileCode);
        AccountManager.setUserId(userId);
        AccountManager.saveHashedPassword(username, password);

        openMainActivity();
    }

    /**
     * Filled from a login or registration response's "details" only when each key is present. A
     * key missing from a later response therefore keeps the earlier value; unset fields stay null.
     */
    String profileImage, profileColor, profileBgColor, profileCode;
    /**
     * Reads both fields as typed, without the trimming that registration does, and sends them with
     * the stored device id for that username as a string. A local id of 7 goes out as "7". Only a
     * JSONObject whose true "result" carries "details" with "id", "username" and "secret"
     * completes the login. Everything else, including parse failures, falls to the error mapping
     * at the end.
     */
    public void attemptLogin() {
        String username = ((EditText) findViewById(R.id.loginUsername)).getText().toString();
        String password = ((EditText) findViewById(R.id.loginPassword)).getText().toString();

        loginProgress.setVisibility(ProgressBar.VISIBLE);
        loginButton.setVisibility(Button.GONE);

        int localDeviceId = AccountManager.readLocalUserId(username);

        Map<String, Object> payload = new HashMap<>();

        payload.put("username", username);
        payload.put("password", password);
        payload.put("deviceId", localDeviceId + "");

        // Locks the form after the request payload is built but before it is sent, so the inputs
        // can't change while it is in flight.
        disableLoginForm();

        ApiClient.request("login", payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                int errorId = 0;
                String errorMessage = "";

                // getClass equality means only an exact JSONObject is parsed; any other response
                // type goes straight to the error mapping.
                if(response.getClass() == JSONObject.class) {
                    try {
                        JSONObject resp = (JSONObject) response;
                        // "result" is read first. If it is missing, getBoolean throws, the catch
                        // skips "code" and "message", and the invalid-login text is shown.
                        Boolean result = resp.getBoolean("result");

                        if(resp.has("code")) errorId = resp.getInt("code");
                        if(resp.has("message")) errorMessage = resp.getString("message");

                        if(result && resp.has("details")) {
                            JSONObject details = resp.getJSONObject("details");

                            // Device bookkeeping applies only when a positive local id was sent.
                            // The server's "did" replaces it when present and not negative, and a
                            // value of 0 clears the stored id for this username. For example,
                            // local 7 with did 0 clears it, while did 12 or no "did" leaves it
                            // alone here.
                            if(localDeviceId > 0) {
                                int remoteDeviceId = localDeviceId;

                                if(details.has("did") && details.getInt("did") >= 0)
                                    remoteDeviceId = details.getInt("did");

                                if(remoteDeviceId == 0)
                                    AccountManager.clearDeviceId(username);
                            }

                            if(details.has("id") && details.has("username") && details.has("secret")) {
                                String username = details.getString("username"),
                                        secret = details.getString("secret");
                                int userId = details.getInt("id");

                                if(details.has("profileImage")) profileImage = details.getString("profileImage");
                                if(details.has("profileColor")) profileColor = details.getString("profileColor");
                                if(details.has("profileBGColor")) profileBgColor = details.getString("profileBGColor");
                                if(details.has("profileCode")) profileCode = details.getString("profileCode");

                                // completeLogin starts MainActivity and calls finish(), which only
                                // schedules the activity's end. The device-id line below therefore
                                // still runs.
                                completeLogin(username, password, secret, userId);
                                // Kept under this user's name, so the next login on this install is the same device.
                                if(details.has("did")) AccountManager.setDeviceId(details.getInt("did"));

                                // Returning skips the error mapping below.
                                return;
                            }
                        }
                    }
                    catch (Exception e) {}
                }

                // Code 101 shows the server's own "message", falling back to the invalid-login
                // text when that message is empty. Code 401 shows the over-rate-limit text. Any
                // other case shows the invalid-login text, including a true result without usable
                // details.
                if(errorId == 101)
                    showLoginError(errorMessage);
                else if(errorId == 401)
                    showLoginError(AppStorage.getStringRes(getBaseContext(), R.string.error_message_overrate_limit));
                else
                    showLoginError(AppStorage.getStringRes(getBaseContext(), R.string.error_message_invalid_login));
            }

            @Override
            public void onError(VolleyError error) {
                // Transport failures get their own login-error string rather than the
                // invalid-login one.
                showLoginError(AppStorage.getStringRes(getBaseContext(), R.string.error_message_error_login));
            }
        });
    }
    public void disableLoginForm() {
        // Hides the keyboard and clears focus from both inputs. It then locks the inputs and both
        // panel switches until showLoginError or resetLoginState releases them.
        hideKeyboard();

        loginPassword.clearFocus();
        loginUsername.clearFocus();

        loginInProgress = true;

        loginPassword.setEnabled(false);
        loginUsername.setEnabled(false);
        switchToRegisterButton.setEnabled(false);
        forgotPasswordButton.setEnabled(false);
    }

    /*
     Registration
    */
    private void showRegisterMessage(final String message) {
        // Reports a registration failure or validation error. It unlocks the inputs and the back
        // switch and brings the button back with an empty label. The button fades in over 200 ms,
        // and only when the fade ends is the message put on it. resetFieldHighlight puts the
        // continue label back once a field is edited or focused.
        registerProgress.setVisibility(ProgressBar.GONE);

        registerUsername.setEnabled(true);
        registerPassword.setEnabled(true);
        registerConfirmPassword.setEnabled(true);
        switchToLoginButton.setEnabled(true);

        registerButton.setVisibility(Button.VISIBLE);

        registerButton.setText("");

        final AlphaAnimation animation = new AlphaAnimation(0f, 1f);

        animation.setDuration(200);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                registerButton.setText(message);
            }

            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        registerButton.startAnimation(animation);
    }
    /**
     * The failure path uses the same push-then-shake sequence as the login fields.
     */
    private void resetRegisterFields() {
        hideRegisterFields();
    }
    /**
     * The same shake as shakeLoginFields, applied to all three register fields and attached to
     * registerUsername. It runs 11 passes of 50 ms, then a 25 ms realign of the left margins from
     * dpToPx(20) to 0.
     */
    private void shakeRegisterFields() {
        // Shake and go
        Animation shakeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int normalRight =   (int)(BridaNor.dpToPx(shakeOffset) * (1.0f - 2 * interpolatedTime));
                int rightCutoff = (int)(BridaNor.dpToPx(shakeOffset / 2.0f) * interpolatedTime);

                ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) registerUsername.getLayoutParams();
                ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) registerPassword.getLayoutParams();
                ViewGroup.MarginLayoutParams cfParams = (ViewGroup.MarginLayoutParams) registerConfirmPassword.getLayoutParams();

                registerUsername.requestLayout();
                registerPassword.requestLayout();
                registerConfirmPassword.requestLayout();

                if(interpolatedTime < 0.5f) {
                    unParams.rightMargin = normalRight;
                    pwParams.rightMargin = normalRight;
                    cfParams.rightMargin = normalRight;

                    unParams.leftMargin = 0;
                    pwParams.leftMargin = 0;
                    cfParams.leftMargin = 0;
                }
                else {
                    unParams.rightMargin = 0;
                    pwParams.rightMargin = 0;
                    cfParams.rightMargin = 0;

                    unParams.leftMargin = rightCutoff;
                    pwParams.leftMargin = rightCutoff;
                    cfParams.leftMargin = rightCutoff;
                }
            }
        };

        shakeAnimation.setRepeatCount(10);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setDuration(shakeDuration);

        registerUsername.startAnimation(shakeAnimation);

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation realign = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                        ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) registerUsername.getLayoutParams();
                        ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) registerPassword.getLayoutParams();
                        ViewGroup.MarginLayoutParams cfParams = (ViewGroup.MarginLayoutParams) registerConfirmPassword.getLayoutParams();

                        int margin = (int) (BridaNor.dpToPx(shakeOffset) * (1 - interpolatedTime));

                        unParams.leftMargin = margin;
                        pwParams.leftMargin = margin;
                        cfParams.leftMargin = margin;

                        registerUsername.requestLayout();
                        registerPassword.requestLayout();
                        registerConfirmPassword.requestLayout();
                    }
                };

                realign.setDuration(shakeDuration / 2);

                registerUsername.startAnimation(realign);
            }
        });
    }
    private void hideRegisterFields() {
        // Over 25 ms, the three register fields' right margins grow from 0 to dpToPx(20).
        // onAnimationEnd then starts shakeRegisterFields.
        Animation shiftAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                int retreatRight = (int)(BridaNor.dpToPx(shakeOffset) * interpolatedTime);

                ViewGroup.MarginLayoutParams unParams = (ViewGroup.MarginLayoutParams) registerUsername.getLayoutParams();
                ViewGroup.MarginLayoutParams pwParams = (ViewGroup.MarginLayoutParams) registerPassword.getLayoutParams();
                ViewGroup.MarginLayoutParams cfParams = (ViewGroup.MarginLayoutParams) registerConfirmPassword.getLayoutParams();

                unParams.rightMargin = retreatRight;
                pwParams.rightMargin = retreatRight;
                cfParams.rightMargin = retreatRight;

                registerUsername.requestLayout();
                registerPassword.requestLayout();
                registerConfirmPassword.requestLayout();
            }
        };

        shiftAnimation.setDuration(shakeDuration / 2);
        registerUsername.startAnimation(shiftAnimation);

        shiftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                shakeRegisterFields();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }
    private void openRegisteredActivity(String password) {
        // Hands the password to RegisteredActivity under the extra "p", then finishes this
        // activity so back does not return to the form.
        Intent intent = new Intent(LoginActivity.this, RegisteredActivity.class);
        intent.putExtra("p", password);

        startActivity(intent);

        LoginActivity.this.finish();
    }
    /**
     * Dims a field's white GradientDrawable background from alpha 255 to 128 over 200 ms. The view
     * tag under key R.string.loginBackground is set to 1 once highlighted, so repeated calls do
     * nothing until resetFieldHighlight sets it to 0. Frame alpha is (int)(t * -127) + 255; at t =
     * 0.5 that is -63 + 255 = 192.
     */
    private void highlightField(final View field) {
        if(field.getTag(R.string.loginBackground) != null &&
                (int) field.getTag(R.string.loginBackground) == 1) return;

        // Stops a running reset fade first, so the two animations don't write the color in turn.
        field.clearAnimation();
        field.setTag(R.string.loginBackground, 1);

        Animation fade = new Animation() {
            @Override
            protected void applyTransformation(float input, Transformation transformation) {
                int fieldAlpha = (int)(input * -127.0f) + 255;

                try {
                    // A background that is not a GradientDrawable makes the cast throw, and the
                    // frame is skipped by the catch.
                    GradientDrawable bg = (GradientDrawable) field.getBackground();

                    bg.setColor(Color.argb(fieldAlpha, 255, 255, 255));
                }
                catch(Exception e) {}
            }
        };

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                GradientDrawable bg = (GradientDrawable) field.getBackground();
                bg.setColor(Color.argb(128, 255, 255, 255));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fade.setDuration(200);

        field.startAnimation(fade);
    }
    private void resetFieldHighlight(final View field) {
        // Undoes highlightField when the user edits or focuses a register field. It first puts the
        // continue label back on the register button if another text is showing there, stopping
        // that fade and restoring full alpha. This part runs even for fields that were never
        // highlighted.
        String currentButtonText = registerButton.getText().toString();

        if(!currentButtonText.equals(AppStorage.getStringRes(this, R.string.user_continue))) {
            registerButton.clearAnimation();
            registerButton.setAlpha(1.0f);
            registerButton.setText(AppStorage.getStringRes(this, R.string.user_continue));
        }

        // Only a field tagged 1 fades back. Its alpha goes from 128 to 255 over 200 ms, for
        // example 192 at t = 0.5, and its tag becomes 0.
        if(field.getTag(R.string.loginBackground) == null ||
                (int) field.getTag(R.string.loginBackground) == 0) return;

        field.clearAnimation();
        field.setTag(R.string.loginBackground, 0);

        Animation fade = new Animation() {
            @Override
            protected void applyTransformation(float input, Transformation transformation) {
                int fieldAlpha = (int)((1 - input) * -127.0f) + 255;

                try {
                    GradientDrawable bg = (GradientDrawable) field.getBackground();

                    bg.setColor(Color.argb(fieldAlpha, 255, 255, 255));
                }
                catch(Exception e) {}
            }
        };

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                GradientDrawable bg = (GradientDrawable) field.getBackground();
                bg.setColor(Color.argb(255, 255, 255, 255));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fade.setDuration(200);

        field.startAnimation(fade);
    }
    /**
     * Checks run before any request, on trimmed values. Each empty field is highlighted, but empty
     * fields alone show no message. Two non-empty passwords that differ highlight both and show
     * the mismatch message. Any error returns without locking the form.
     */
    private void submitRegister() {
        String username = registerUsername.getText().toString().trim();
        String password = registerPassword.getText().toString().trim();
        String passwordConfirm = registerConfirmPassword.getText().toString().trim();

        boolean error = false;

        if(username.equals("") || password.equals("") || passwordConfirm.equals("")) {
            error = true;

            if(username.equals("")) highlightField(registerUsername);
            if(password.equals("")) highlightField(registerPassword);
            if(passwordConfirm.equals("")) highlightField(registerConfirmPassword);
        }

        // Requiring both passwords to be non-empty stops an empty password from also counting as a
        // mismatch.
        if(!password.equals(passwordConfirm) && (!password.equals("") && !passwordConfirm.equals(""))) {
            error = true;

            highlightField(registerPassword);
            highlightField(registerConfirmPassword);

            showRegisterMessage(AppStorage.getStringRes(this, R.string.error_message_password_mismatch));
        }

        if(error) return;

        // Button, inputs and back switch stay locked behind the progress bar until a callback or
        // resetRegisterState restores them.
        registerButton.setVisibility(View.GONE);

        switchToLoginButton.setEnabled(false);
        registerUsername.setEnabled(false);
        registerPassword.setEnabled(false);
        registerConfirmPassword.setEnabled(false);
        registerProgress.setVisibility(View.VISIBLE);

        Map<String, Object> payload = new HashMap<>();
        payload.put("username", username);
        payload.put("password", password);
        ApiClient.request("register", payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                boolean success = false;
                String savedUsername = "", savedSecret = "";
                int savedId = 0, statusCode = 0;

                JSONObject details = null;

                // Only an exact JSONObject is read. A missing "result" leaves success false and
                // statusCode 0, which selects the generic error.
                if(response.getClass() == JSONObject.class) {
                    try {
                        JSONObject resp = (JSONObject) response;
                        success = resp.getBoolean("result");

                        if(resp.has("code")) statusCode = resp.getInt("code");
                        if(resp.has("details")) details = resp.getJSONObject("details");
                    }
                    catch (Exception e) {}
                }

                if(success) {
                    try {
                        // Reads stop at the first missing key, and the catch leaves the remaining
                        // values at their defaults: empty strings and id 0.
                        savedUsername = details.getString("username");
                        savedSecret = details.getString("secret");

                        savedId = details.getInt("id");

                        if(details.has("profileImage")) profileImage = details.getString("profileImage");
                        if(details.has("profileColor")) profileColor = details.getString("profileColor");
                        if(details.has("profileBGColor")) profileBgColor = details.getString("profileBGColor");
                        if(details.has("profileCode")) profileCode = details.getString("profileCode");
                    }
                    catch (Exception e) {}

                    // Order: credentials, user id, device id when "did" exists, privacy prompt
                    // marked as seen, hashed password, then RegisteredActivity. passwordConfirm
                    // equals password here, because a mismatch returned earlier.
                    AccountManager.saveLoginCredentials(savedUsername, savedSecret, profileImage, profileColor, profileBgColor, profileCode);
                    AccountManager.setUserId(savedId);
                    // Kept under this user's name, as login does, so the next login on this install is the same device.
                    if(details != null && details.has("did")) AccountManager.setDeviceId(details.optInt("did"));
                    AccountManager.setPrivacyPromptSeen(true);
                    AccountManager.saveHashedPassword(savedUsername, passwordConfirm);

                    openRegisteredActivity(password);
                } else {
                    // Server-side rejection shakes the fields, then maps the code to a message.
                    // Code 1 highlights the username as invalid, 2 highlights both password
                    // fields, and 3 marks the username as taken. Any other code, including 0 from
                    // an unreadable body, shows the generic create-account error.
                    resetRegisterFields();

                    switch (statusCode) {
                        case 1:
                            highlightField(registerUsername);
                            showRegisterMessage(AppStorage.getStringRes(getBaseContext(), R.string.error_message_invalid_username));
                            break;

                        case 2:
                            highlightField(registerPassword);
                            highlightField(registerConfirmPassword);
                            showRegisterMessage(AppStorage.getStringRes(getBaseContext(), R.string.error_message_invalid_password));
                            break;

                        case 3:
                            highlightField(registerUsername);
                            showRegisterMessage(AppStorage.getStringRes(getBaseContext(), R.string.error_message_username_unavailable));
                            break;

                        default:
                            showRegisterMessage(AppStorage.getStringRes(getBaseContext(), R.string.error_message_create_account));
                            break;
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Transport failure shows only the generic message. showRegisterMessage unlocks
                // the fields without shaking them.
                showRegisterMessage(AppStorage.getStringRes(getBaseContext(), R.string.error_message_create_account));
            }
        });
    }
    private void showRecoverySuccessDialog() {
        // Shown after a correct recovery answer. The neutral button's empty listener just lets the
        // dialog close.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(AppStorage.getStringRes(this, R.string.user_login_forgot_password_text));
        dialog.setMessage(AppStorage.getStringRes(this, R.string.user_login_forgot_password_reset_success));
        dialog.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        dialog.show();
    }

    /*
        State
     */
    private void resetLoginState() {
        // Back-press handler for a running login. It cancels Volley requests tagged "login" so no
        // callback arrives, then unlocks the form as showLoginError does, but without a label
        // change or a shake.
        ApiClient.getRequestQueue().cancelAll("login");

        loginProgress.setVisibility(ProgressBar.GONE);

        loginButton.setVisibility(Button.VISIBLE);

        loginInProgress = false;
        loginPassword.setEnabled(true);
        loginUsername.setEnabled(true);
        switchToRegisterButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
    }
    private void resetRegisterState() {
        // Same handling for a running registration under the "register" tag; the button label is
        // left as it was.
        ApiClient.getRequestQueue().cancelAll("register");

        registerButton.setVisibility(Button.VISIBLE);
        switchToLoginButton.setEnabled(true);
        registerUsername.setEnabled(true);
        registerPassword.setEnabled(true);
        registerConfirmPassword.setEnabled(true);
        registerProgress.setVisibility(ProgressBar.GONE);
    }

    /*
        Lifecycle
     */
    @Override
    public void onBackPressed() {
        // Back never leaves the activity while a panel is visible. The register panel is checked
        // first: during its slide both panels are visible and the press is ignored. Otherwise a
        // running request is cancelled, or the panel slides away. On the login panel a press only
        // cancels a running login. The recovery panel cancels a running step or slides back to
        // login. super.onBackPressed runs only when no panel is visible.
        if(registerView.getVisibility() == View.VISIBLE) {
            if (mainView.getVisibility() == View.VISIBLE) return;

            if(registerProgress.getVisibility() == View.VISIBLE)
                resetRegisterState();
            else
                hideRegisterPanel();

            return;
        }
        else if(mainView.getVisibility() == View.VISIBLE) {
            if(loginProgress.getVisibility() == View.VISIBLE)
                resetLoginState();

            return;
        }
        else if(forgotView.getVisibility() == View.VISIBLE) {
            if (mainView.getVisibility() == View.VISIBLE) return;

            if(forgotProgress.getVisibility() == View.VISIBLE)
                resetRecoveryState();
            else
                showLoginPanel();

            return;
        }

        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // ADJUST_RESIZE makes the window resize when the soft keyboard opens, instead of panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        AppStorage.updateBadgeCount(this, 0);

        loginUsername = (EditText) findViewById(R.id.loginUsername);
        loginPassword = (EditText) findViewById(R.id.loginPassword);
        forgotPasswordButton = (Button) findViewById(R.id.loginForgotPassword);
        registerButton = (Button) findViewById(R.id.registerContinue);

        loginButton = (Button) findViewById(R.id.loginLogin);

        forgotPasswordButton.setTypeface(BridaNor.getObviouslyCondensedSemiBold());
        registerButton.setTypeface(BridaNor.getObviouslyCondensedBold());
        loginButton.setTypeface(BridaNor.getObviouslyCondensedBold());
        loginUsername.setTypeface(BridaNor.getObviouslyNarrow());
        loginPassword.setTypeface(BridaNor.getObviouslyNarrow());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mainLogo = (ImageView) findViewById(R.id.loginMainLogo);
        registerLogo = (ImageView) findViewById(R.id.registerLogo);
        forgotLogo = (ImageView) findViewById(R.id.loginForgotLogo);
        switchToRegisterButton = (Button) findViewById(R.id.loginSwitchToRegister);
        switchToLoginButton = (Button) findViewById(R.id.loginSwitchToLogin);
        forgotBackHolder = findViewById(R.id.loginForgotBackHolder);
        forgotBackIcon = (TextView) findViewById(R.id.loginForgotBackIcon);

        mainView = findViewById(R.id.loginMainView);
        registerView = findViewById(R.id.loginRegisterView);
        forgotView = findViewById(R.id.loginForgotLayout);

        ((TextView)findViewById(R.id.loginForgotBackText)).setTypeface(BridaNor.getObviouslyCondensedSemiBold());

        // On the register switch, every character but the last uses the condensed semi-bold face,
        // and the last uses the icon font at 12 dp. The label needs at least one character, since
        // text.length() - 1 marks the split. For a 10-character label, range 0–9 is text and 9–10
        // is the icon.
        String text = switchToRegisterButton.getText().toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getObviouslyCondensedSemiBold()), 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(12, true), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        switchToRegisterButton.setText(ssb);

        // The login switch mirrors this: its first character is the 12 dp icon and the rest is
        // semi-bold.
        text = switchToLoginButton.getText().toString();
        ssb = new SpannableStringBuilder(switchToLoginButton.getText().toString());

        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0,  1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getObviouslyCondensedSemiBold()), 1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(12, true), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        switchToLoginButton.setText(ssb);

        forgotBackIcon.setTypeface(BridaNor.getIconFont());

        // The recovery back control slides to login directly; it is disabled while a recovery
        // request runs.
        forgotBackHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginPanel();
            }
        });

        switchToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRegisterPanel();
            }
        });

        switchToRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterPanel();
            }
        });

        loginProgress = (ProgressBar) findViewById(R.id.loginProgressBar);
        registerProgress = (ProgressBar) findViewById(R.id.registerProgressBar);
        forgotPasswordButton = (Button) findViewById(R.id.loginForgotPassword);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPanel();
            }
        });

        // Returning false keeps the platform's default editor-action handling for the username
        // field.
        loginUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        loginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter on the password field submits the login
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // An editor action that arrives without a KeyEvent is ignored here. Returning
                    // false lets default handling run after the login starts.
                    hideKeyboard();
                    attemptLogin();
                }

                return false;
            }
        });

        loginUsername.setImeActionLabel("Next", KeyEvent.KEYCODE_ENTER);
        loginPassword.setImeActionLabel("Login", KeyEvent.KEYCODE_ENTER);

        // Focusing either login field restores the login label after an error.
        loginUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    animateLoginButtonLabel();
            }
        });

        loginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    animateLoginButtonLabel();
            }
        });

        registerUsername = (EditText) findViewById(R.id.registerUsername);
        registerPassword = (EditText) findViewById(R.id.registerPassword);
        registerConfirmPassword = (EditText) findViewById(R.id.registerConfirmPassword);

        registerUsername.setTypeface(BridaNor.getObviouslyNarrow());
        registerPassword.setTypeface(BridaNor.getObviouslyNarrow());
        registerConfirmPassword.setTypeface(BridaNor.getObviouslyNarrow());

        forgotUsername = (EditText) findViewById(R.id.loginForgotUsername);
        forgotAnswer = (EditText) findViewById(R.id.loginForgotAnswer);
        forgotQuestion = (TextView) findViewById(R.id.loginForgotQuestion);

        forgotQuestion.setTypeface(BridaNor.getObviouslyNarrowSemiBold());

        forgotUsername.setTypeface(BridaNor.getObviouslyNarrow());
        forgotAnswer.setTypeface(BridaNor.getObviouslyNarrow());

        // Every edit to a register field clears its highlight and any error label on the register
        // button.
        registerUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                resetFieldHighlight(registerUsername);
            }
        });
        registerPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                resetFieldHighlight(registerPassword);
            }
        });
        registerConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                resetFieldHighlight(registerConfirmPassword);
            }
        });

        // Focusing a register field does the same, so stepping into a highlighted field clears it.
        registerUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    resetFieldHighlight(view);
            }
        });
        registerPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    resetFieldHighlight(view);
            }
        });
        registerConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    resetFieldHighlight(view);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegister();
            }
        });

        forgotProgress = (ProgressBar) findViewById(R.id.loginForgotProgressBar);
        forgotContinue = (Button) findViewById(R.id.loginForgotContinue);
        // Continue runs whichever recovery step the question's visibility selects.
        forgotContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecovery();
            }
        });
        forgotContinue.setTypeface(BridaNor.getObviouslyCondensedBold());

        // Shown from the launch intent each time the activity is created.
        showLogoutOrDeleteDialog();

        // ApiClient.init runs last, after all views and listeners are set up.
        ApiClient.init();
    }
}
