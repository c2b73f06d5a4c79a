/*
 * Shows a screen titled "Nirad Wallet" with reward counts fetched by the "getNirad" API call, and
 * refreshes them once a minute while the screen is active. onResume starts a Timer and requests
 * stats at once with action 0. Each timer tick posts to the main-thread handler and requests with
 * action 1. NiradResponseCallback passes each JSON reply to applyResponse, which copies the
 * "details" numbers into fields, and updateViews then redraws every label from those fields. The
 * timer is stopped on close, onStop and onDestroy, so no new refresh is scheduled once the screen
 * leaves.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import org.json.JSONException;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class NiradMainActivity extends BaseActivity {
    /**
     * Created with the activity on the main thread. It moves timer ticks from the Timer's own
     * thread onto the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView lifetimeCountTextView;
    private TextView currentTextView;
    private TextView currentValueTextView;
    private TextView dailyLoginCountTextView;
    private TextView dailyLoginRewardTextView;
    private TextView newFriendsCountTextView;
    private TextView newFriendsRewardTextView;
    private TextView newUserOnPageCountTextView;
    private TextView newUserOnPageRewardTextView;
    private Timer countTimer;
    private TimerTask timerTask;

    /**
     * Overwritten by applyResponse from the "lifetime" and "current" fields of the reply.
     */
    private int lifetimeCount = 0;
    private int currentBalance = 0;
    /**
     * The three bonus amounts are shown as "+25" labels and are not changed anywhere in this
     * class.
     */
    private int dailyLoginBonus = 25;
    private int newFriendsBonus = 25;
    private int newUserBonus = 25;
    /**
     * Filled from "logins", "friends" and "social"; a positive value also turns its label green.
     */
    private int dailyLoginRewardValue = 0;
    private int newFriendsRewardValue = 0;
    private int newUserRewardValue = 0;

    /**
     * Sets the fixed word "Current" in the theme color at 17 dp, since the true flag makes the
     * size density-independent.
     */
    private void showCurrentLabel(String withdrawalDate) {
        try {
            Activity activity = this;
            SpannableStringBuilder builder = new SpannableStringBuilder("Current");
            builder.setSpan(new ForegroundColorSpan(AppStorage.getColorRes(activity, R.color.blackToWhite)), 0, "Current".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(17, true), 0, "Current".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            currentTextView.setText(builder);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nirad);

        bindViews();

        // The timer is stopped before finish, so no tick fires while the activity closes.
        final Button nirad_close_button = (Button) findViewById(R.id.niradCloseButton);
        nirad_close_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopRefreshTimer();
                finish();
            }
        });

        TextView niradTitleTextView = (TextView) findViewById(R.id.niradTitleTextView);
        niradTitleTextView.setTypeface(BridaNor.getIconFont());
        Activity activity = this;
        try {
            // The first character is drawn with the icon font at 1.5 times size. BaselineShiftSpan
            // shifts the rest of the title.
            String titleText = "\uf399 Nirad Wallet";
            SpannableStringBuilder s = new SpannableStringBuilder(titleText);
            Typeface externalFont = BridaNor.getIconFont();
            CustomTypefaceSpan externalFontSpan = new CustomTypefaceSpan("", externalFont);
            s.setSpan(externalFontSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new ForegroundColorSpan(AppStorage.getColorRes(activity, R.color.blackToWhite)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new ForegroundColorSpan(AppStorage.getColorRes(activity, R.color.blackToWhite)), 1, titleText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new BaselineShiftSpan(), 1, titleText.length(), 0);
            niradTitleTextView.setText(s);
        } catch (Exception ex) {}


        // The first draw uses the default field values, before any reply arrives.
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startRefreshTimer cancels any earlier timer first, so repeated resumes do not stack
        // timers.
        startRefreshTimer();
        loadStats();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRefreshTimer();
    }

    private void bindViews() {
        lifetimeCountTextView = (TextView) findViewById(R.id.lifetimeCountTextView);
        lifetimeCountTextView.setTypeface(BridaNor.getIconFont());

        currentTextView = (TextView) findViewById(R.id.currentTextView);
        currentValueTextView = (TextView) findViewById(R.id.currentValueTextView);

        dailyLoginCountTextView = (TextView) findViewById(R.id.dailyLoginCountTextView);
        dailyLoginRewardTextView = (TextView) findViewById(R.id.dailyLoginRewardTextView);

        newFriendsCountTextView = (TextView) findViewById(R.id.newFriendsCountTextView);
        newFriendsRewardTextView = (TextView) findViewById(R.id.newFriendsRewardTextView);

        newUserOnPageCountTextView = (TextView) findViewById(R.id.newUserOnPageCountTextView);
        newUserOnPageRewardTextView = (TextView) findViewById(R.id.newUserOnPageRewardTextView);
    }

    /**
     * Applies only when "result" is true. getInt throws on a missing key, so fields set before the
     * failure keep their new values and later ones keep their old. For example, a reply without
     * "friends" updates lifetime, current and logins but leaves friends and social unchanged.
     */
    private void applyResponse(JSONObject response) {
        try {
            if (response.has("result") && response.getBoolean("result")) {
                JSONObject detailsObject = (JSONObject) response.get("details");
                if (detailsObject != null) {
                    lifetimeCount = detailsObject.getInt("lifetime");
                    currentBalance = detailsObject.getInt("current");
                    String withdrawalDate = detailsObject.getString("withdrawal_date");
                    showCurrentLabel(withdrawalDate);
                    dailyLoginRewardValue = detailsObject.getInt("logins");
                    newFriendsRewardValue = detailsObject.getInt("friends");
                    newUserRewardValue = detailsObject.getInt("social");
                }
            }
        } catch (JSONException ex) {}
    }

    private void loadStats() {
        fetchStats(false);
    }

    /**
     * The action flag is 1 for timer refreshes and 0 for the load on resume.
     */
    private void fetchStats(boolean changeAmounts) {
        Map<String, Object> postData = new HashMap();
        postData.put("action", changeAmounts ? 1 : 0);

        ApiClient.request("getNirad", postData, new NiradResponseCallback(this));
    }

    private void startRefreshTimer() {
        stopRefreshTimer();
        countTimer = new Timer();
        createRefreshTask();
        // The first tick comes 60 seconds after start, then one every 60 seconds.
        countTimer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Each numeric label slides up when its text changes. Numbers use the default locale's
     * grouping, so 1234 formats as "1,234" under an English locale.
     */
    private void updateViews() {
        try {
            final NumberFormat formatter = NumberFormat.getInstance();

            if (lifetimeCountTextView != null) {
                String lifetimeText = "\uf411" + formatter.format(lifetimeCount);

                // Compares plain text before the styled version replaces it below, so styling
                // alone does not trigger the animation.
                if (!lifetimeCountTextView.getText().toString().equals("\uf411" + formatter.format(lifetimeCount))) {
                    lifetimeCountTextView.setText(lifetimeText);
                    Context context = this;
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                    lifetimeCountTextView.startAnimation(animation);
                } else {
                    lifetimeCountTextView.setText(lifetimeText);
                }

                try {
                    Activity activity = this;
                    SpannableStringBuilder s = new SpannableStringBuilder(lifetimeText);
                    Typeface externalFont = BridaNor.getIconFont();
                    CustomTypefaceSpan externalFontSpan = new CustomTypefaceSpan("", externalFont);
                    s.setSpan(externalFontSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(AppStorage.getColorRes(activity, R.color.blackToWhite)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    s.setSpan(new RelativeSizeSpan(.5f), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(AppStorage.getColorRes(activity, R.color.blackToWhite)), 1, lifetimeText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    // Shifts only the leading icon glyph, which is shrunk to half size.
                    s.setSpan(new BaselineShiftSpan(), 0, 1, 0);

                    lifetimeCountTextView.setText(s);
                } catch (Exception ex) {}
            }


            if (currentValueTextView != null) {
                String valueText = "+" + formatter.format(currentBalance);
                if (!currentValueTextView.getText().equals(valueText)) {
                    currentValueTextView.setText(valueText);
                    Context context = this;
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                    currentValueTextView.startAnimation(animation);
                } else {
                    currentValueTextView.setText(valueText);
                }
            }

            if (dailyLoginCountTextView != null) dailyLoginCountTextView.setText("+" + dailyLoginBonus);
            if (newFriendsCountTextView != null) newFriendsCountTextView.setText("+" + newFriendsBonus);
            if (newUserOnPageCountTextView != null) newUserOnPageCountTextView.setText("+" + newUserBonus);

            if (dailyLoginRewardTextView != null) {
                dailyLoginRewardTextView.setText("" + formatter.format(dailyLoginRewardValue));
                if (dailyLoginRewardValue > 0) dailyLoginRewardTextView.setTextColor(Color.parseColor("#3BCB56"));
            }

            if (newFriendsRewardTextView != null) {
                newFriendsRewardTextView.setText("" + formatter.format(newFriendsRewardValue));
                if (newFriendsRewardValue > 0) newFriendsRewardTextView.setTextColor(Color.parseColor("#3BCB56"));
            }

            if (newUserOnPageRewardTextView != null) {
                newUserOnPageRewardTextView.setText("" + formatter.format(newUserRewardValue));
                if (newUserRewardValue > 0) newUserOnPageRewardTextView.setTextColor(Color.parseColor("#3BCB56"));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A new task is built for each start, because a TimerTask cannot be scheduled a second time.
     */
    public void createRefreshTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        fetchStats(true);
                    }
                });
            }
        };
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and startRefreshTimer creates a
     * new one.
     */
    public void stopRefreshTimer() {
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }


    public class NiradResponseCallback implements ApiClient.ApiCallback {
        /**
         * A weak reference, so a pending request does not keep a closed activity alive.
         */
        private WeakReference<NiradMainActivity> activityRef;

        private NiradResponseCallback(NiradMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object data) {
            NiradMainActivity activity = activityRef.get();
            if (data != null) {
                try {
                    if (data instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) data;
                        applyResponse(jsonObject);
                        activity.updateViews();
                    }
                }
                catch (Exception ex) {}
            }
        }

        @Override
        public void onError(VolleyError error) {}
    }

    /**
     * Applied in both the measure and draw passes, so layout and rendering use the same shift.
     */
    public class BaselineShiftSpan extends MetricAffectingSpan {

        /**
         * Calculate the offset
         */
        private int baselineOffset(TextPaint p) {
            // Ascent is negative and descent positive, so the result is usually negative and
            // raises the text. For example, ascent -28 and descent 7 give -21/4 = -5.25, truncated
            // to -5 pixels.
            return  (int) ((p.ascent() + p.descent()) / 4F);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += baselineOffset(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += baselineOffset(paint);
        }

    }
}
