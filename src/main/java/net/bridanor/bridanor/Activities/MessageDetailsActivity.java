/*
 * Shows the details of one sent message: its text or cover image, when it was sent, and a list of
 * members showing how often and when each viewed it. From here the sender can change the view or
 * time limit, change the uncover mode, or delete the message. onCreate reads every input from the
 * launching Intent and builds one User row per groupUserInfo entry, binding each row to its
 * viewStats entry. It then starts a timer that asks the server for fresh stats every three
 * seconds. When timeAllowed is positive, a second timer redraws each row's remaining time every
 * second. Each change is sent through ApiClient and recorded in resultIntent, whose action extra
 * is 1 after a delete and 2 after a settings change.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CamraflageUncoverView;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DurationFormat;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.TimeSlider;
import net.bridanor.bridanor.User;
import net.bridanor.bridanor.ViewStats;
import net.bridanor.bridanor.ViewTimeController;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Real work happens in onCreate and onDestroy; onStart, onResume, onPause and onStop only call the
 * superclass.
 */
public class MessageDetailsActivity extends BaseActivity {

    /**
     * Both default to 0 when the Intent lacks them. messageId goes into every update and delete
     * request, and groupId forms the cover image folder and the getmessage request.
     */
    private int groupId = 0;
    private int messageId = 0;

    /**
     * Each value is one member's JSON, reached through its key name. Its length decides whether
     * ViewStatsCallback takes the single-member or the group path.
     */
    private JSONObject groupUserInfo = new JSONObject();
    /**
     * Per-viewer stats objects whose views, expired and first fields drive the limit checks; a
     * group refresh replaces the whole array.
     */
    private JSONArray viewStats = new JSONArray();

    private boolean isGroup = false;
    private boolean isImage = false;
    /**
     * For image messages, this flag or isVideo hides the uncover holder.
     */
    private boolean regularImage = false;
    private boolean isVideo = false;
    /**
     * Shown on the video duration label after being raised to at least 1.
     */
    private float videoDuration = 0;
    private double timestamp = 0;
    /**
     * applyTimeAllowed subtracts their rounded difference from the device clock, and every User
     * row receives both values.
     */
    private double serverTimestamp = 0;
    private double deviceTimestamp = 0;

    private String textMessage = "";
    /**
     * A positive timeAllowed puts the whole screen in time mode: button label, slider instead of
     * spinner, countdown timer and remaining-time labels. Otherwise the screen manages
     * viewsAllowed.
     */
    private int viewsAllowed = 0;
    private int timeAllowed = 0;
    /**
     * Zero disables the lock controls in setupManageButtons; the value is also returned unchanged
     * with an uncover mode change.
     */
    private int textMode = 0;
    private int uncoverMode = 0;

    /**
     * Maps a user id, as a string, to its row position in viewItems, so ViewStatsCallback can find
     * the row for each uid in a group response.
     */
    private HashMap<String, Integer> viewIndexById = new HashMap<>();
    /**
     * Set by findViewStat to the userId of viewStats entry 0 on each scan. The single-member
     * refresh stamps it onto the stats parsed from the response.
     */
    public int firstUserId = 0;

    private ImageView imageView = null;
    private TextView textView = null;
    private TextView dateView = null;
    private TextView timeView = null;

    private Button timeviewsButton = null;
    private Button rightButton = null;

    /**
     * Cover image size from the Intent; imageView keeps it unless the width reaches the maximum
     * allowed in onCreate.
     */
    private int coverWidth = 0;
    private int coverHeight = 0;

    private Button manageLockButton;
    private Button manageViewsButton;
    private Button manageTimeButton;
    private SeekBar manageSeekBar;
    private TextView viewsTimeText;

    private RelativeLayout uncoverHolder = null;
    private View oldManageHolder;
    private View lockManageHolder;
    /**
     * refreshTimer drives loadViewStats and countdownTimer drives refreshCountdowns; both are
     * cancelled in onDestroy.
     */
    private Timer refreshTimer;
    private Timer countdownTimer;

    private LinearLayoutManager layoutManager;
    private RecyclerView viewStatsList;
    private ViewStatsAdapter viewStatsAdapter;
    /**
     * Rows in groupUserInfo key order. The adapter holds this same list, so positions here match
     * adapter positions.
     */
    private ArrayList<User> viewItems = new ArrayList<>();

    /**
     * Returned to the caller via setResult. Each change removes and rewrites the extras it owns
     * before setting the result again.
     */
    private Intent resultIntent = new Intent();

    private TimeSlider timeSlider;
    private RelativeLayout sliderHolder;
    private Spinner viewsSpinner;
    private TextView videoDurationView;
    /**
     * Selectable time limits; in time mode the seek bar's progress is an index into this list.
     */
    private ArrayList<Integer> timeOptions = TimeSlider.buildBaseDurations();

    /**
     * Keeps loadViewStats to one getmessage request at a time; ViewStatsCallback clears it on
     * success or error.
     */
    private boolean loadingViews = false;

    /**
     * For a video in this mode, the spinner uses ViewTimeController.viewCounts instead of
     * viewCountsWithUnlimited, and a chosen position is raised by one before it is applied.
     */
    static boolean secondsMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before any view setup, because isImage, the cover size and
        // timeAllowed choose the layout branches below.
        readIntentExtras();

        setContentView(R.layout.activity_messagedetails);
        setupToolbar();

        RelativeLayout bubble = findViewById(R.id.messageDetailsBubbleHolder);
        final RelativeLayout dateTimeHolder = findViewById(R.id.messageDetailsDateTimeHolder);

        uncoverHolder = findViewById(R.id.messageDetailsUncoverHolder);
        textView = findViewById(R.id.messageDetailsText);
        imageView = findViewById(R.id.messageDetailsImage);
        oldManageHolder = findViewById(R.id.messageDetailsManageOldHolder);
        lockManageHolder = findViewById(R.id.messageDetailsManageLockHolder);

        // Image messages show the cover image with the old manage holder; text messages show the
        // text with the lock controls.
        if (isImage) {
            setupUncover();
            // The cover is read from app storage at files/message-<groupId>/<messageId>-c.jpg. For
            // example, group 7 and message 42 give message-7/42-c.jpg.
            File imageFile = new File(getFilesDir() + "/message-"+groupId + "/" +messageId+"-c.jpg");

            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);

            // Widest the image may be: screen width less 80dp. For example, a 1080px screen at
            // density 2.625 gives 1080 - 210 = 870px.
            int maxImageWidth = (int)BridaNor.getScreenWidth() - (int)dpToPx(80);

            // Resize image holders
            if (coverWidth < maxImageWidth) {
                imageView.getLayoutParams().height = (int)coverHeight;
                imageView.getLayoutParams().width = (int)coverWidth;
            } else {
                // Covers at least as wide as the limit are set to maxImageWidth, with the height
                // from ChatMessage.scaleDimension.
                imageView.getLayoutParams().height = ChatMessage.scaleDimension(maxImageWidth, coverWidth, coverHeight);
                imageView.getLayoutParams().width = (int)maxImageWidth;
            }

            int topCornerRadius = (int)BridaNor.dpToPx(10);
            int transformedCornerDpSize = (int)BridaNor.dpToPx(2);
            int defaultCornerPadding = (int)BridaNor.dpToPx(10);

            // Rounds the top corners by 10dp, the bottom-left by 10dp and the bottom-right by 2dp.
            Glide.with(this).load(imageFile).transform(
                    new RoundedCornersTransformation(topCornerRadius, 0, RoundedCornersTransformation.CornerType.TOP),
                    new RoundedCornersTransformation(defaultCornerPadding, 0, RoundedCornersTransformation.CornerType.BOTTOM_LEFT),
                    new RoundedCornersTransformation(transformedCornerDpSize, 0, RoundedCornersTransformation.CornerType.BOTTOM_RIGHT)
            ).into(imageView);

            oldManageHolder.setVisibility(View.VISIBLE);
            lockManageHolder.setVisibility(View.GONE);

            // Hide the uncover holder for regular images and videos
            if (regularImage || isVideo) {
                // Inside this branch the uncover view set up above is hidden again, so only the
                // plain image shows.
                uncoverHolder.setVisibility(View.GONE);

                // Display duration text
                if (isVideo) {
                    // The duration label gets the image's height as its own.
                    videoDurationView = findViewById(R.id.messageDetailsVideoDuration);
                    videoDurationView.setVisibility(View.VISIBLE);
                    videoDurationView.setText(MessageAdapter.formatTime(Math.max(1.f, videoDuration), false));
                    videoDurationView.getLayoutParams().height = imageView.getLayoutParams().height;
                }
            }
        } else {
            textView.setText(textMessage);

            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            // Show the lock management holder
            oldManageHolder.setVisibility(View.GONE);
            lockManageHolder.setVisibility(View.VISIBLE);

            // Only text messages reach this call, so the manage fields stay null for images; the
            // dialog cancel handlers test manageSeekBar for that reason.
            setupManageButtons();
        }

        viewStatsList = findViewById(R.id.messageDetailsViewList);
        layoutManager = new LinearLayoutManager(this);
        viewStatsList.setLayoutManager(layoutManager);

        // A fresh list is built here and given to the adapter below, which keeps this same
        // reference.
        viewItems = new ArrayList<>();

        // Build the list of people
        for (int i = 0; i < groupUserInfo.length(); i++) {
            try {
                // Values are read by key name, so rows follow the order of names(). An entry that
                // throws is skipped and does not appear in viewIndexById.
                JSONObject userObject = groupUserInfo.getJSONObject(groupUserInfo.names().getString(i));
                User user = new User();
                user.parseJson(userObject);
                // Every row gets the message's time limit and both clock readings from the Intent;
                // formatRemaining later reads them through getRemainingTime.
                user.durationSeconds = timeAllowed;
                user.serverOffset = serverTimestamp;
                user.serverTime = deviceTimestamp;

                // findViewStat returns null when no stats entry matches this user's id, and it
                // updates firstUserId as a side effect.
                user.bindInfo(findViewStat(user.id));

                viewItems.add(user);
                // The stored index is the row's position in viewItems, so entries skipped by the
                // catch below do not shift it.
                viewIndexById.put(""+user.id, viewItems.size() - 1);
            } catch (Exception e) { }
        }

        viewStatsAdapter = new ViewStatsAdapter(this, viewItems);
        // The ids come from getItemId, which returns user ids, so updateRemaining and bindExtraRow
        // can find holders with findViewHolderForItemId.
        viewStatsAdapter.setHasStableIds(true);
        // Must come before any click, countdown or rebind, because those use the adapter's
        // recyclerView field.
        viewStatsAdapter.attachRecycler(viewStatsList);
        viewStatsList.setAdapter(viewStatsAdapter);
        viewStatsList.addItemDecoration(new DividerItemDecoration(viewStatsList.getContext(), DividerItemDecoration.VERTICAL));

        setDateTime();

        // Align the date and time view at the bottom of the uncover bubble
        dateTimeHolder.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dateTimeHolder.getLayoutParams();
                params.topMargin = bubble.getHeight() - dateTimeHolder.getHeight();
                dateTimeHolder.setLayoutParams(params);
            }
        });

        timeviewsButton = (Button) findViewById(R.id.messageDetailsTimeviews);
        // The button label follows the mode; both labels open showManageDialog.
        if (timeAllowed > 0) {
            timeviewsButton.setText(AppStorage.getStringRes(this, R.string.text_manage_time));
        } else {
            timeviewsButton.setText(AppStorage.getStringRes(this, R.string.text_manage_views));
        }
        timeviewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageDialog();
            }
        });

        // Refresh starts in both modes; startCountdown returns at once when timeAllowed is 0.
        startRefresh();
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled here, because a java.util.Timer thread keeps firing its tasks
        // until cancelled.
        stopRefresh();
        stopCountdown();
        super.onDestroy();
    }

    /**
     * These lifecycle overrides add nothing beyond the superclass call.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Read the extras from the intent
    private void readIntentExtras()
    {
        // An exception, such as malformed JSON in either string extra, stops reading at that point
        // and leaves the later fields at their defaults.
        try {
            groupId = getIntent().getIntExtra("groupId", 0);
            messageId = getIntent().getIntExtra("messageId", 0);

            isGroup = getIntent().getBooleanExtra("isGroup", false);
            isImage = getIntent().getBooleanExtra("isImage", false);
            regularImage = getIntent().getBooleanExtra("regularImage", false);
            isVideo = getIntent().getBooleanExtra("isVideo", false);
            videoDuration = getIntent().getFloatExtra("videoDuration", 0);

            textMessage = getIntent().getStringExtra("textMessage");

            timestamp = getIntent().getDoubleExtra("timestamp", 0);
            serverTimestamp = getIntent().getDoubleExtra("serverTimestamp", 0);
            deviceTimestamp = getIntent().getDoubleExtra("deviceTimestamp", 0);

            viewsAllowed = getIntent().getIntExtra("viewsAllowed", 0);
            timeAllowed = getIntent().getIntExtra("timeAllowed", 0);
            textMode = getIntent().getIntExtra("textMode", 0);
            uncoverMode = getIntent().getIntExtra("uncoverMode", 0);

            coverHeight = getIntent().getIntExtra("coverHeight", 0);
            coverWidth = getIntent().getIntExtra("coverWidth", 0);

            String guiJson = getIntent().getStringExtra("groupUserInfo");

            // An absent or empty string leaves groupUserInfo as an empty object, so onCreate
            // builds no rows.
            if (guiJson != null && guiJson.length() > 0) {
                groupUserInfo = new JSONObject(guiJson);
            }

            // View stats
            String viewStatsString = getIntent().getStringExtra("viewStats");
            if (viewStatsString != null && viewStatsString.length() > 0) {
                viewStats = new JSONArray(viewStatsString);
            }

        } catch (Exception e) { }

        // Written after the try, so messageId and action 0 are present whatever parsing did; each
        // change later replaces action.
        resultIntent.putExtra("messageId", messageId);
        resultIntent.putExtra("action", 0);
    }

    // Stop the countdown timer
    private void stopCountdown() {
        // Does nothing without a timer, so startCountdown can call it unconditionally; nulling the
        // field marks that none is scheduled.
        if (countdownTimer != null) {
            try {
                countdownTimer.cancel();
                countdownTimer.purge();
                countdownTimer = null;
            } catch (Exception e) { }
        }
    }

    // Show the manage time/views box
    private void showManageDialog() {
        // Show the timeslider
        if (timeAllowed > 0) {
            // The slider views are looked up and the listener attached on first use; later calls
            // only show the slider with the current limit.
            if (sliderHolder == null) {
                sliderHolder = findViewById(R.id.messageDetailsSliderViewHolder);
                timeSlider = findViewById(R.id.messageDetailsSliderView);

                timeSlider.setOnTimeSelectedListener(new TimeSlider.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(int timeSeconds) {
                        // Routed through applyTimeSelection, which picks time or views handling
                        // from the field's current value.
                        applyTimeSelection(timeSeconds);
                    }
                });

            }

            timeSlider.show(timeAllowed);
        }

        // Show the views spinner
        else {
            // The spinner and its adapter are created once; later calls only make it visible and
            // open it.
            if (viewsSpinner == null) {
                viewsSpinner = findViewById(R.id.messageDetailsViewsSpinner);

                // The list is chosen when the adapter is built, so a later change to the static
                // secondsMode does not affect an existing spinner.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.view_spinner_layout,
                    isVideo && secondsMode ? ViewTimeController.viewCounts : ViewTimeController.viewCountsWithUnlimited) {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // Both overrides apply BridaNor.getBarlowRegular to the row; the cast
                        // requires view_spinner_layout's root to be a TextView.
                        View v = super.getDropDownView(position, convertView, parent);
                        ((TextView)v).setTypeface(BridaNor.getBarlowRegular());


                        return v;
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ((TextView)v).setTypeface(BridaNor.getBarlowRegular());
                        return v;
                    }
                };

                viewsSpinner.setAdapter(adapter);
                // Position 0 is selected before the listener below is attached.
                viewsSpinner.setSelection(0, false);

                viewsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int newViewCount, long id) {
                        // The position is the view count. Position 2 applies 2 views, or 3 for a
                        // video in seconds mode. Position 0 applies 0, which applyViewsAllowed
                        // saves without the expiry checks.
                        if (isVideo && secondsMode) newViewCount++;
                        applyViewsAllowed(newViewCount);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Adjust the spinner popup through reflection
                try {
                    // Reads Spinner's private mPopup by reflection to cap the drop-down height at
                    // 200 pixels; any exception leaves the default height.
                    Field popup = Spinner.class.getDeclaredField("mPopup");
                    popup.setAccessible(true);

                    // Get the private mPopup member variable
                    ListPopupWindow popupWindow = (ListPopupWindow) popup.get(viewsSpinner);
                    popupWindow.setHeight(200);

                } catch (Exception e) { }
            }

            viewsSpinner.setVisibility(View.VISIBLE);
            // performClick opens the drop-down immediately.
            viewsSpinner.performClick();
        }
    }

    // Show the dialog to confirm destruct
    private void showDestructDialog() {
        // Opened from the toolbar's right button.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MessageDetailsActivity.this, R.style.MyDialogTheme);

        confirmBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_destruct_message_only));

        confirmBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_destruct_confirm)));

        confirmBuilder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        confirmBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.destruct), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete it
                HashMap<String, Object> body = new HashMap<>();
                // The id is sent as a string, and no callback is passed, so the screen finishes
                // without waiting for the server.
                body.put("messageId", ""+messageId);

                ApiClient.request("deleteMessage", body, null);

                if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
                // Action 1 tells the caller the message was deleted.
                resultIntent.putExtra("action", 1);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        confirmBuilder.show();
    }

    // Make uncover handle uncover mode changes
    private void setupUncover() {
        // The view starts in the mode from the Intent. Each change its listener reports is sent to
        // the server and returned to the caller immediately.
        CamraflageUncoverView uncoverView = (CamraflageUncoverView) findViewById(R.id.messageDetailsImageUncoverView);
        uncoverView.setVisibility(View.VISIBLE);
        uncoverView.setDefaultMode(uncoverMode);

        uncoverView.setModeListener(new CamraflageUncoverView.ModeListener() {
            @Override
            public void onModeChanged(int uncoverMode) {
                MessageDetailsActivity.this.uncoverMode = uncoverMode;

                HashMap<String, Object> body = new HashMap<>();
                body.put("messageId", "" + messageId);
                body.put("uncoverMode", uncoverMode);

                ApiClient.request("updateUncover", body, null);

                // textMode is returned unchanged alongside the new uncoverMode, with action 2
                // marking a settings change.
                if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
                if (resultIntent.hasExtra("uncoverMode")) resultIntent.removeExtra("uncoverMode");
                if (resultIntent.hasExtra("textMode")) resultIntent.removeExtra("textMode");

                resultIntent.putExtra("action", 2);
                resultIntent.putExtra("uncoverMode", MessageDetailsActivity.this.uncoverMode);
                resultIntent.putExtra("textMode", MessageDetailsActivity.this.textMode);

                // The result is set without finishing, so the screen stays open and the caller
                // receives the latest result when it closes.
                setResult(RESULT_OK, resultIntent);
            }
        });

    }

    // Enable the views/time management buttons
    private void setupManageButtons() {
        manageLockButton = (Button) findViewById(R.id.messageDetailsManageLock);
        manageLockButton.setTypeface(BridaNor.getIconFont());

        manageSeekBar = (SeekBar) findViewById(R.id.messageDetailsManageSeekBar);

        // mutate gives this button its own drawable state, so the colour set below does not change
        // other views sharing that background.
        GradientDrawable lockBg = (GradientDrawable) manageLockButton.getBackground().mutate();
        lockBg.setCornerRadius(BridaNor.dpToPx(4));

        viewsTimeText = (TextView) findViewById(R.id.messageDetailsManageViewsTime);
        manageViewsButton = (Button) findViewById(R.id.messageDetailsManageViews);
        manageTimeButton = (Button) findViewById(R.id.messageDetailsManageTime);

        manageViewsButton.setBackground(MessageActivity.createBubbleBackground(0));
        manageTimeButton.setBackground(MessageActivity.createBubbleBackground(1));

        manageViewsButton.setTypeface(BridaNor.getIconFont());
        manageTimeButton.setTypeface(BridaNor.getIconFont());

        GradientDrawable viewsBg = (GradientDrawable) manageViewsButton.getBackground();
        GradientDrawable timeBg = (GradientDrawable) manageTimeButton.getBackground();

        // Must follow the lookups above, since setManageMode uses both buttons and the seek bar.
        if (this.timeAllowed > 0) {
            setManageMode(1);
        } else {
            setManageMode(0);
        }

        int grayColor = Color.parseColor("#D6Dfe4");
        // A non-zero textMode enables the lock controls. Zero shows the disabled message, swaps
        // the thumb, and greys the text and all three backgrounds without attaching a seek bar
        // listener.
        boolean textEnabled = this.textMode != 0;

        manageLockButton.setAlpha(0.85f);
        manageViewsButton.setAlpha(0.85f);
        manageTimeButton.setAlpha(0.85f);

        if (!textEnabled) {
            viewsTimeText.setText(AppStorage.getStringRes(this, R.string.message_security_disabled));
            viewsTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);

            manageSeekBar.setEnabled(false);
            manageSeekBar.setAlpha(0.85f);

            manageSeekBar.setThumb(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.thumb_lock_values_disabled, null));
            viewsTimeText.setTextColor(grayColor);
            lockBg.setColor(grayColor);
            viewsBg.setColor(grayColor);
            timeBg.setColor(grayColor);
        } else {
            // Setup seekbar
            manageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progress = seekBar.getProgress();

                    boolean isTimeMode = MessageDetailsActivity.this.timeAllowed > 0;

                    // Update the label
                    if (!isTimeMode)
                        progress++;

                    // In views mode progress 0 means 1 view, so the label shows progress + 1; in
                    // time mode the progress is passed as an index into timeOptions.
                    updateManageLabel(progress, isTimeMode ? 1 : 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is applied only when the drag ends. In views mode progress 4
                    // applies 5 views; in time mode it applies timeOptions.get(4).
                    boolean isTimeMode = MessageDetailsActivity.this.timeAllowed > 0;
                    int progress = seekBar.getProgress();
                    int value;

                    if (isTimeMode) {
                        value = timeOptions.get(progress);
                    } else {
                        value = progress + 1;
                    }

                    applyTimeSelection(value);
                }
            });
        }

        // Reset the mode tags
        manageViewsButton.setTag(0);
        manageTimeButton.setTag(0);

        manageViewsButton.setTypeface(BridaNor.getIconFont());
        manageTimeButton.setTypeface(BridaNor.getIconFont());
    }

    // Changes manage dialog to the specified mode (0 - views, 1 - time)
    private void setManageMode(int mode) {
        if (mode == 0) {
            manageViewsButton.setTag(1); // Will indicate views mode
            manageTimeButton.setTag(0);

            GradientDrawable bg = (GradientDrawable)manageViewsButton.getBackground();
            bg.setColor(Color.parseColor("#4295F7"));
            bg = (GradientDrawable)manageTimeButton.getBackground();
            bg.setColor(Color.parseColor("#BAC2C8"));

            // Views mode offers 1 to 50 views, with progress 0..49 meaning progress + 1;
            // viewsAllowed 3 puts the thumb at 2.
            manageSeekBar.setMax(49);
            manageSeekBar.setProgress(viewsAllowed - 1);
        } else {
            manageTimeButton.setTag(1); // Will indicate time mode
            manageViewsButton.setTag(0);

            // Move the seekbar to the current time option
            manageSeekBar.setMax(timeOptions.size() - 1);
            // The thumb goes to the index of the current timeAllowed within timeOptions.
            int curIndex = timeOptions.indexOf(timeAllowed);
            manageSeekBar.setProgress(curIndex);

            GradientDrawable bg = (GradientDrawable)manageTimeButton.getBackground();
            bg.setColor(Color.parseColor("#4295F7"));
            bg = (GradientDrawable)manageViewsButton.getBackground();
            bg.setColor(Color.parseColor("#BAC2C8"));
        }

        // The label gets the displayed value: views add 1 to the progress, while time passes the
        // index unchanged.
        updateManageLabel(manageSeekBar.getProgress() + (mode == 0 ? 1 : 0), mode);
    }

    // Update the text label for manage dialog
    private void updateManageLabel(int value, int mode) {
        // The number and the word go on separate lines, and only the number is enlarged to 26sp.
        // Value 1 gives "1\nview" with a one-character span; 12 gives "12\nviews" with a
        // two-character span.
        if (mode == 0) { // Views
            String label = value+"\nview"+(value == 1 ? "" : "s");
            SpannableStringBuilder ss = new SpannableStringBuilder(label);

            ss.setSpan(new AbsoluteSizeSpan(BridaNor.spToPx(26, this)),0, (value+"").length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            viewsTimeText.setText(ss);
        } else {
            // Here value is an index into timeOptions. Spaces in the formatted duration become
            // line breaks, and the text before the first break is enlarged.
            String label = TimeSlider.formatDuration(timeOptions.get(value), true).replace(" ", "\n");
            SpannableStringBuilder ss = new SpannableStringBuilder(label);

            ss.setSpan(new AbsoluteSizeSpan(BridaNor.spToPx(26, this)),0, label.indexOf("\n"),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            viewsTimeText.setText(ss);
        }
    }

    /**
     * Puts the details title in the shared toolbar and turns its right button into a red icon-font
     * button that opens the delete confirmation.
     */
    private void setupToolbar() {
        TextView logoText = findViewById(R.id.bridaNorToolbarLogo);

        logoText.setText(AppStorage.getStringRes(this, R.string.text_details));
        logoText.setTextColor(AppStorage.getColorRes(this, R.color.blackToWhite));

        // A temporary TextView supplies the theme's default text size, applied in pixels so it is
        // not scaled a second time.
        float textSize = new TextView(this).getTextSize();
        logoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        logoText.setIncludeFontPadding(true);

        rightButton = findViewById(R.id.bridaNorToolbarRightButton);

        // The label is a single character drawn with the icon font set below.
        rightButton.setText("\uE600");

        rightButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red_button, null));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDestructDialog();
            }
        });

        rightButton.setBackground(null);
        rightButton.setTypeface(BridaNor.getIconFont());
        rightButton.setVisibility(View.VISIBLE);
    }

    // Convert dp to px
    public float dpToPx (float dp){
        // Multiplies by the display density; 80dp at density 2.0 is 160px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible time slider and closes the screen only when none is showing;
        // sliderHolder stays null until the slider is first used.
        if (sliderHolder != null && sliderHolder.getVisibility() == View.VISIBLE) {
            timeSlider.hide();
        } else {
            super.onBackPressed();
        }
    }

    // Set the date and time of the message
    public void setDateTime() {
        timeView = (TextView) findViewById(R.id.messageDetailsTime);
        dateView = (TextView) findViewById(R.id.messageDetailsDate);

        // timestamp is in seconds and is cast to long before multiplying, so fractions are
        // dropped: 1000.7 becomes 1000000 ms.
        Date timeStamp = new Date((long)timestamp*1000);
        // Both formats use the device's default locale and time zone; the date has no leading
        // zeros and the time is 12-hour with a marker.
        SimpleDateFormat dateDisplay = new SimpleDateFormat("M/d/yy");
        SimpleDateFormat timeDisplay = new SimpleDateFormat("h:mma");

        dateView.setText(dateDisplay.format(timeStamp));
        timeView.setText(timeDisplay.format(timeStamp));
    }


    // Runs every second and redraws the remaining times
    private void refreshCountdowns() {
        // Returns early in views mode or when there are no rows.
        if (viewStatsAdapter == null || timeAllowed == 0 || viewItems.size() == 0) return;

        for (int i = 0; i < viewItems.size(); i++) {
            // Each call finds the row's holder by user id and skips rows not on screen.
            viewStatsAdapter.updateRemaining(i);
        }
    }

    public void stopRefresh()
    {
        // A cancelled Timer cannot be reused, so the field is cleared either way and startRefresh
        // always builds a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = null;
    }

    // Start the countdown task that updates the remaining times every second
    public void startCountdown()
    {
        // Messages without a time limit have nothing to count down.
        if (timeAllowed == 0) return;

        // Any earlier timer is stopped first, so two countdowns never run at once.
        stopCountdown();

        TimerTask countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCountdowns();
                    }
                });
            }
        };

        // Runs immediately, then every 1000 ms.
        countdownTimer = new Timer();
        // The TimerTask runs off the UI thread, so it posts each redraw to the UI thread.
        countdownTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
    }

    // Start the refresh task to keep the list of views updated
    public void startRefresh()
    {
        stopRefresh();

        // RefreshTask holds the activity weakly, so the timer thread alone does not keep a
        // destroyed activity reachable.
        final RefreshTask refreshTask = new RefreshTask(this);

        refreshTimer = new Timer();
        // The first load runs immediately, then every 3000 ms; loadingViews stops ticks from
        // stacking requests while a reply is pending.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
    }

    /**
     * Scans viewStats in order, parsing each entry and skipping those that fail. Each call resets
     * firstUserId from entry 0, and it returns null when no userId matches.
     */
    public ViewStats findViewStat(int userId) {
        for (int i = 0; i < viewStats.length(); i++) {
            try {
                ViewStats viewStat = new ViewStats(viewStats.getJSONObject(i));

                if (i == 0) firstUserId = viewStat.userId;

                if (viewStat.userId == userId) return viewStat;
            } catch (Exception e) { }
        }

        return null;
    }

    // Updates the views when the time/views are adjusted
    private void applyViewsAllowed(int newViewCount) {
        // A count of 0 skips the checks below and is saved directly.
        if (newViewCount > 0) {
            // shouldDestruct stays true only when no non-expired viewer has fewer than
            // newViewCount views, which includes an empty array. For views [3, 1] with
            // newViewCount 2, the viewer at 1 clears shouldDestruct and the viewer at 3 makes
            // willExpire 1.
            boolean shouldDestruct = true;
            int willExpire = 0;

            try { // Conditionally prompt to hide
                // Loop through each viewer
                for (int i = 0; i < viewStats.length(); i++) {
                    JSONObject stats = viewStats.getJSONObject(i);
                    boolean expired = stats.has("expired") && stats.getInt("expired") == 1;

                    // If below the view count, then we are not going to destruct the message for this person
                    if (!expired && stats.getInt("views") < newViewCount) shouldDestruct = false;

                    // If said person has viewed less or equal to this and are still visible to them
                    if (newViewCount <= stats.getInt("views") && !expired) willExpire++;
                }
            } catch (Exception e) { }

            // Either dialog returns without saving; the warning's Continue button applies the
            // value itself.
            if (shouldDestruct) {
                showDestructConfirm();
                return;
            } else if (willExpire > 0) {
                showDestructWarning(willExpire, newViewCount);
                return;
            }
        }

        // Reached for 0, or when no remaining viewer would lose access.
        viewsAllowed = newViewCount;

        // Save this change
        HashMap<String, Object> body = new HashMap<>();
        body.put("messageId", "" + messageId);
        body.put("numViews", "" + viewsAllowed);

        // Sent without a callback, so the local state changes whether or not the server accepts
        // it.
        ApiClient.request("updateViews", body, null);

        if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
        if (resultIntent.hasExtra("viewsAllowed")) resultIntent.removeExtra("viewsAllowed");

        // Action 2 marks a settings change, and the new viewsAllowed goes with it.
        resultIntent.putExtra("action", 2);
        resultIntent.putExtra("viewsAllowed", MessageDetailsActivity.this.viewsAllowed);

        setResult(RESULT_OK, resultIntent);
    }

    // Updates the time allowed, prompting first if viewers would lose access
    private void applyTimeAllowed(final int timeAllowed) {
        // Check if applying this time would invalidate anyone viewing the message
        double currentTimestamp = (System.currentTimeMillis()/1000) - Math.round(this.deviceTimestamp - this.serverTimestamp);

        // currentTimestamp above is the device clock in whole seconds, less the rounded gap
        // between deviceTimestamp and serverTimestamp. Device time 1000 with readings 505.4 and
        // 500 gives 1000 - 5 = 995.
        boolean shouldDestruct = true;
        int willExpire = 0;

        // Loop through each viewer
        try {
            for (int i = 0; i < viewStats.length(); i++) {
                JSONObject stats = viewStats.getJSONObject(i);
                boolean expired = stats.has("expired") && stats.getInt("expired") == 1;
                // A missing or unreadable first field leaves firstViewedAt at 0, which counts as
                // not yet viewed.
                long firstViewedAt = 0;

                try {
                    firstViewedAt = stats.getLong("first");
                } catch (Exception e) { }

                // A viewer with no first view, or whose first view plus the new limit is still
                // ahead, keeps the message alive. Otherwise willExpire grows: first 900 with limit
                // 60 at 995 gives 960, which is not after 995.
                if (!expired) {
                    // If they have not viewed it then we should not auto destruct
                    if (firstViewedAt == 0) {
                        shouldDestruct = false;
                    } else if (firstViewedAt > 0 && (firstViewedAt + timeAllowed) > currentTimestamp) { // If they still have time remaining, don't destruct
                        shouldDestruct = false;
                    } else {
                        willExpire++;
                    }
                }
            }
        } catch (Exception e) { }

        // With no entries the delete confirmation appears. The warning receives the parameter,
        // which is the new limit.
        if (shouldDestruct) {
            showDestructConfirm();
            return;
        } else if (willExpire > 0) {
            showDestructWarning(willExpire, timeAllowed);
            return;
        }

        // The field takes the parameter of the same name, which holds the new limit.
        this.timeAllowed = timeAllowed;

        // Save this change
        HashMap<String, Object> body = new HashMap<>();
        body.put("messageId", "" + messageId);
        body.put("numTime", "" + this.timeAllowed);

        // Time changes use the same updateViews endpoint, with numTime instead of numViews.
        ApiClient.request("updateViews", body, null);

        if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
        if (resultIntent.hasExtra("timeAllowed")) resultIntent.removeExtra("timeAllowed");

        resultIntent.putExtra("action", 2);
        resultIntent.putExtra("timeAllowed", MessageDetailsActivity.this.timeAllowed);

        setResult(RESULT_OK, resultIntent);
    }

    // Apply a new time or view limit depending on the current mode
    private void applyTimeSelection(int timeAllowed) {
        // The current field, not the argument, decides the mode, so the argument is read as a time
        // in time mode and as a view count otherwise.
        if (this.timeAllowed > 0) {
            applyTimeAllowed(timeAllowed);
        } else {
            applyViewsAllowed(timeAllowed);
        }
    }



    // Shows a dialog confirming if you really want to destruct
    private void showDestructConfirm() {
        // Offered when the new limit would leave no viewer with access; confirming deletes the
        // message and closes the screen.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        confirmBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_destruct_message_only));

        confirmBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_destruct_confirm_description)));

        confirmBuilder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel puts the seek bar and label back to the saved limit. manageSeekBar is
                // null for image messages, which have no seek bar to restore.
                if (manageSeekBar == null) return;

                // Update the controls back to the original value
                if (timeAllowed > 0) {
                    int index = timeOptions.indexOf(timeAllowed);
                    manageSeekBar.setProgress(index);
                    updateManageLabel(manageSeekBar.getProgress(), 1);
                } else {
                    manageSeekBar.setProgress(viewsAllowed - 1);
                    updateManageLabel(manageSeekBar.getProgress() + 1, 0);
                }
            }
        });

        confirmBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.destruct), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete it
                HashMap<String, Object> body = new HashMap<>();
                body.put("messageId", "" + messageId);

                ApiClient.request("deleteMessage", body, null);

                if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
                resultIntent.putExtra("action", 1);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        confirmBuilder.show();
    }

    // Shows a dialog warning how many users the message will expire for
    private void showDestructWarning(final int numViews, final int newViewCount) {
        // numViews is the number of affected viewers, and newViewCount is the pending limit: a
        // view count or a time, depending on the mode.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        confirmBuilder.setTitle("Destruct Message");

        confirmBuilder.setMessage(AppStorage.createColoredText(this, "This will expire the message for " + numViews+" user"+(numViews == 1 ? "" : "s") + ", would you like to continue?"));

        confirmBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (manageSeekBar == null) return;

                // Update the controls back to the original value
                if (timeAllowed > 0) {
                    int index = timeOptions.indexOf(timeAllowed);
                    manageSeekBar.setProgress(index);
                    updateManageLabel(manageSeekBar.getProgress(), 1);
                } else {
                    manageSeekBar.setProgress(viewsAllowed - 1);
                    updateManageLabel(manageSeekBar.getProgress() + 1, 0);
                }
            }
        });

        confirmBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Update the number of views or time now
                HashMap<String, Object> body = new HashMap<>();
                body.put("messageId", "" + messageId);

                // The mode is read from the field at click time. The pending value is stored in
                // timeAllowed or viewsAllowed and sent as numTime or numViews.
                if (timeAllowed > 0) {
                    MessageDetailsActivity.this.timeAllowed = newViewCount;
                    body.put("numTime", "" + MessageDetailsActivity.this.timeAllowed);

                    if (resultIntent.hasExtra("timeAllowed")) resultIntent.removeExtra("timeAllowed");
                    resultIntent.putExtra("timeAllowed", MessageDetailsActivity.this.timeAllowed);
                } else {
                    MessageDetailsActivity.this.viewsAllowed = newViewCount;
                    body.put("numViews", "" + MessageDetailsActivity.this.viewsAllowed);

                    if (resultIntent.hasExtra("viewsAllowed")) resultIntent.removeExtra("viewsAllowed");
                    resultIntent.putExtra("viewsAllowed", MessageDetailsActivity.this.viewsAllowed);
                }

                ApiClient.request("updateViews", body, null);

                if (resultIntent.hasExtra("action")) resultIntent.removeExtra("action");
                resultIntent.putExtra("action", 2);

                // The screen stays open after Continue; the caller receives action 2 with the new
                // limit when it closes.
                setResult(RESULT_OK, resultIntent);
            }
        });

        confirmBuilder.show();
    }

    private void loadViewStats() {
        // Skips while a request is pending; only ViewStatsCallback clears the flag.
        if (loadingViews) return;

        loadingViews = true;

        HashMap<String, Object> body = new HashMap<>();
        // Requests this one message: its id in messageIds[0], lastMessageId -1, and the group id.
        body.put("lastMessageId", "-1");
        body.put("messageIds[0]", "" + messageId);
        body.put("groupId", "" + groupId);

        // The callback reaches the activity through a weak reference.
        ApiClient.request("getmessage", body, new ViewStatsCallback(this));
    }

    /**
     * Binds one row per User in items. Ids are user ids, so holders are found by id rather than by
     * position.
     */
    private class ViewStatsAdapter extends RecyclerView.Adapter<ViewStatHolder> {
        private Context context;
        private ArrayList<User> items;
        private RecyclerView recyclerView;

        public ViewStatsAdapter(Context context, ArrayList<User> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Joins the inputs that decide the avatar. User 5 with image 2 and colours 3 and 4 gives
         * "5:2:3:4".
         */
        private String viewKey(User user) {
            return user.id + ":" + user.profileImage + ":" + user.profileColor + ":" + user.profileBGColor;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewStatHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_messagedetailviews, parent, false);
            final ViewStatHolder holder = new ViewStatHolder(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, because the holder is reused for
                    // other rows.
                    int position = recyclerView.getChildAdapterPosition(v);
                    toggleDetails(holder, position);
                }
            });

            return holder;
        }

        // Attach the recycler view so we can safely update
        public void attachRecycler(RecyclerView recycler) {
            recyclerView = recycler;
        }

        // Format the remaining time string for a user
        private String formatRemaining(User user) {
            // Expired viewers show no countdown.
            if (user.expired) return "";

            // The remaining time is truncated to whole units before DurationFormat.formatCountdown
            // formats it.
            int remainingTime = (int) user.getRemainingTime(true);
            return DurationFormat.formatCountdown(remainingTime, true);
        }

        // Toggle extra details for an item
        private void toggleDetails(ViewStatHolder holder, int position) {
            User user = items.get(position);
            // Rows for users with no views have nothing to expand.
            if (user.views == 0) return;

            // expanded is kept on the User, so onBindViewHolder restores it when the row is
            // rebound.
            user.expanded = !user.expanded;

            if (user.expanded) {
                holder.extraRow.setVisibility(View.VISIBLE);
            } else {
                holder.extraRow.setVisibility(View.GONE);
            }

            recyclerView.smoothScrollToPosition(position);
        }

        // Update the remaining time text of a single row
        public void updateRemaining(final int position) {
            // Called once per row by refreshCountdowns each second. It skips rows without an
            // on-screen holder and rows whose text is unchanged, and sets the label through
            // runOnUiThread.
            try {
                User user = items.get(position);
                if (user == null) return;

                final ViewStatHolder holder = (ViewStatHolder) recyclerView.findViewHolderForItemId(user.id);
                if (holder == null || holder.remainingText == null) return;

                final String remaining = formatRemaining(user);
                // Comparing with the current text avoids setting an identical label every second.
                if (remaining.equals(holder.remainingText.getText().toString())) return;

                // The view is updated through a post to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.remainingText.setText(remaining);
                    }
                });
            } catch (Exception e) { }
        }

        // Replace the view stats of a single row
        public void rebindItem(int position) {
            // Called by ViewStatsCallback after bindInfo; rows off screen are bound normally when
            // they appear.
            bindExtraRow(position);
        }

        private void bindExtraRow(int position) {
            ViewStatHolder holder = (ViewStatHolder) recyclerView.findViewHolderForItemId(items.get(position).id);
            // Rows that are not on screen are bound when they appear
            if (holder == null) return;
            bindViewStat(holder, position);
        }

        /**
         * Fills a row's dates, view count, colour and remaining time from the User, for both
         * normal binding and server-driven rebinds.
         */
        private void bindViewStat(ViewStatHolder holder, int position) {
            User user = items.get(position);

            // Update names
            Date firstDate = new Date((long) user.firstViewedAt * 1000);
            // firstDate above treats firstViewedAt as seconds; both dates appear as "MM/dd/yy @
            // h:mma".
            SimpleDateFormat dateDisplay = new SimpleDateFormat("MM/dd/yy");
            SimpleDateFormat timeDisplay = new SimpleDateFormat("h:mma");
            String startDateTime = dateDisplay.format(firstDate) + " @ " + timeDisplay.format(firstDate);
            holder.firstValue.setText(startDateTime);

            // One view shows only the first row, titled as viewed. More views retitle it first
            // viewed and add the last-viewed row.
            if (user.views == 1) {
                holder.firstTitle.setText(AppStorage.getStringRes(MessageDetailsActivity.this.getBaseContext(), R.string.text_viewed));
                holder.lastRow.setVisibility(View.GONE);
            } else {
                holder.firstTitle.setText(AppStorage.getStringRes(MessageDetailsActivity.this.getBaseContext(), R.string.text_first_viewed));
                holder.lastRow.setVisibility(View.VISIBLE);

                // Update the last value
                Date lastDate = new Date((long) user.lastViewedAt * 1000);
                String endDateTime = dateDisplay.format(lastDate) + " @ " + timeDisplay.format(lastDate);
                holder.lastValue.setText(endDateTime);
            }

            // Zero views show the not-viewed text instead of a count.
            if (user.views == 0) {
                holder.amountText.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_not_viewed));
            } else {
                // One view gives "viewed 1 time " and three give "viewed 3 times ", each ending in
                // a glyph. The span applies the icon font only to that final character.
                String viewText = "viewed " + user.views + " time" + (user.views > 1 ? "s" : "") + " \uF113";
                SpannableStringBuilder ss = new SpannableStringBuilder(viewText);

                ss.setSpan (new CustomTypefaceSpan("", BridaNor.getIconFont()), viewText.length() - 1, viewText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                holder.amountText.setText(ss);
            }

            // Red marks a viewer for whom the message has expired; otherwise the themed gray is
            // used.
            if (user.expired) {
                holder.amountText.setTextColor(Color.RED);
            } else {
                holder.amountText.setTextColor(AppStorage.getColorRes(context, R.color.darkGrayToLightGray));
            }

            // The remaining-time label appears only in time mode, and updateRemaining refreshes it
            // each second.
            if (timeAllowed > 0) {
                holder.remainingText.setVisibility(View.VISIBLE);
                holder.remainingText.setText(formatRemaining(user));
            } else {
                holder.remainingText.setVisibility(View.GONE);
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewStatHolder holder, int position) {
            User user = items.get(position);
            bindViewStat(holder, position);

            if (user.expanded) {
                holder.extraRow.setVisibility(View.VISIBLE);
            } else {
                holder.extraRow.setVisibility(View.GONE);
            }

            holder.nameText.setText(user.getDisplayName());

            // The key goes on nameText's tag. When it matches the tag already there, the holder
            // shows this avatar, so the method returns before restarting a load.
            String nextKey = viewKey(user);
            String currentKey = holder.nameText.getTag() != null ? (String) holder.nameText.getTag() : "";
            holder.nameText.setTag(nextKey);

            if (nextKey.equals(currentKey)) return;

            // The Glide target keeps only a weak reference to the ImageView.
            final WeakReference<ImageView> imageRef = new WeakReference<>(holder.avatarView);

            // A coloured avatar from AppStorage.createAvatarDrawable is set first; a loaded photo
            // replaces it as the background.
            holder.avatarView.setBackground(AppStorage.createAvatarDrawable(user.profileColor, user.profileBGColor));

            try {
                // Cancels a load still pending for the user this holder showed before.
                Glide.with(this.context).clear(holder.avatarTarget);
                // A profileImage of 0 or less leaves the coloured avatar in place.
                if (user.profileImage > 0) {
                    // The target is stored on the holder so the next bind of this holder can clear
                    // it.
                    holder.avatarTarget = Glide.with(this.context).asBitmap().load(AccountManager.buildProfileImageUrl(user.id, user.profileImage)).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(BridaNor.getContext().getResources(), resource);
                            // setCircular crops the bitmap into a circle.
                            drawable.setCircular(true);

                            ImageView target = imageRef.get();
                            if (target != null) target.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) { }
                    });
                }
            } catch (Exception e) { }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // With stable ids enabled, each user id must be distinct across rows, because holders
            // are also looked up by it.
            return items.get(position).id;
        }
    }

    /**
     * Caches one row's views. avatarTarget holds the holder's latest avatar request so it can be
     * cleared on rebind.
     */
    private class ViewStatHolder extends RecyclerView.ViewHolder {
        protected TextView amountText;
        protected TextView nameText;
        protected TextView remainingText;

        protected TextView firstTitle;
        protected TextView firstValue;
        protected TextView lastValue;
        protected RelativeLayout lastRow;

        /**
         * The expandable details area that toggleDetails shows and hides.
         */
        protected View extraRow;
        protected ImageView avatarView;
        protected CustomTarget<Bitmap> avatarTarget;

        public ViewStatHolder(View itemView) {
            super(itemView);

            firstTitle = itemView.findViewById(R.id.detailsExtraViewFirstTitle);
            firstValue = itemView.findViewById(R.id.detailsExtraViewFirstValue);
            lastValue = itemView.findViewById(R.id.detailsExtraViewLastValue);
            lastRow = itemView.findViewById(R.id.detailsExtraViewLast);

            nameText = itemView.findViewById(R.id.detailsViewName);
            amountText = itemView.findViewById(R.id.detailsViewAmount);
            avatarView = itemView.findViewById(R.id.detailsViewAvatar);

            extraRow = itemView.findViewById(R.id.detailsExtraViewHolder);

            remainingText = itemView.findViewById(R.id.detailsViewTimeRemaining);
        }
    }

    /**
     * Static, so it has no implicit reference to the activity. It reaches the activity through a
     * weak reference and does nothing once that is cleared.
     */
    private static class RefreshTask extends TimerTask {

        private WeakReference<MessageDetailsActivity> activityRef;

        @Override
        public void run() {
            MessageDetailsActivity activity = activityRef.get();
            if (activity != null) activity.loadViewStats();
        }
        private RefreshTask(MessageDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Handles the getmessage reply. With one member, the first entry of views is compared with row
     * 0; with more, its viewStats array replaces the activity's and each uid's row is rebound when
     * changed.
     */
    private static class ViewStatsCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageDetailsActivity> activityRef;

        @Override
        public void onSuccess(Object response) {
            MessageDetailsActivity activity = activityRef.get();
            if (activity == null) return;

            // Only a JSONObject response is parsed; another type or any parse error falls through
            // to clearing loadingViews.
            if (response.getClass() == JSONObject.class) {
                try {
                    // We are expecting JSONObject
                    JSONObject getMessageResponse = (JSONObject) response;
                    JSONArray messages = getMessageResponse.getJSONArray("views");

                    JSONObject messageObject = messages.getJSONObject(0);

                    // With one member, the stats are built from the views entry itself and given
                    // firstUserId, the user id findViewStat last read from entry 0.
                    if (activity.groupUserInfo.length() == 1) {
                        ViewStats newStats = new ViewStats(messageObject);
                        newStats.userId = activity.firstUserId;

                        // Rebind the 1st position
                        User user = activity.viewItems.get(0);

                        ViewStats oldStats = user.viewStats;

                        // Rebind only when the stats changed
                        if (newStats.isSameStat(oldStats) && newStats.hasChanged(oldStats)) {
                            user.bindInfo(newStats);
                            activity.viewStatsAdapter.rebindItem(0);
                        }
                    } else if (activity.groupUserInfo.length() > 1) {
                        // Replacing activity.viewStats means later checks in applyViewsAllowed and
                        // applyTimeAllowed use the fresh numbers.
                        activity.viewStats = messageObject.getJSONArray("viewStats");

                        for (int i = 0; i < activity.viewStats.length(); i++) {
                            // Get the item that should be updated
                            Integer index = activity.viewIndexById.get(activity.viewStats.getJSONObject(i).getString("uid"));
                            // viewIndexById.get returns null for a uid that was not added in
                            // onCreate; such an entry is skipped.
                            if (index == null) continue;
                            User user = activity.viewItems.get(index);
                            ViewStats newStats = new ViewStats(activity.viewStats.getJSONObject(i));
                            ViewStats oldStats = user.viewStats;

                            // Seed data
                            newStats.messageId = messageObject.getInt("mid");

                            // Rebind only when the stats changed
                            if (!newStats.isSameStat(oldStats) || !newStats.hasChanged(oldStats)) continue;

                            // bindInfo updates the User in place; rebindItem then redraws the row
                            // only if it is on screen.
                            user.bindInfo(newStats);
                            activity.viewStatsAdapter.rebindItem(index);
                        }
                    }
                } catch (Exception e) { }
            }

            // Cleared whether or not parsing succeeded, so the next refresh tick can send a new
            // request.
            activity.loadingViews = false;
        }

        @Override
        public void onError(VolleyError error) {
            MessageDetailsActivity activity = activityRef.get();
            if (activity == null) return;

            // An error also clears the flag, so refreshing resumes on the next tick.
            activity.loadingViews = false;
        }

        private ViewStatsCallback(MessageDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
