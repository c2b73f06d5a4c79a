/*
 * Shows a notification-settings panel for a page or for one message. showForPage records the page
 * and message ids and derives a setting level, which picks the shown options from a fixed list. It
 * then fades the panel in behind a loading overlay and requests the saved settings.
 * SettingsCallback applies the reply to pageSettings and the muted flag, rebinds the rows and
 * removes the overlay. Flipping an option sends that one key back and mirrors it into the owning
 * PageActivity, while the mute switch sends its own request and makes the adapter grey out and
 * lock the rows.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.PageActivity;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class PageNotificationView extends RelativeLayout {
    private RelativeLayout pageNotificationRow;
    private RelativeLayout muteView;
    private RelativeLayout overlayView;
    public int pageId = 0;
    public int messageId = 0;
    /**
     * The level is 0 when no page is set, 1 for a page without a message, 2 for a message and 3
     * for a message opened with adminsMods. refreshOptions uses it to pick both the listed options
     * and the title suffix.
     */
    private int settingLevel = 0;
    private TextView titleView;
    private Switch muteSwitch;
    private TextView muteTitle;
    private View contentContainer;
    private Button backButton;
    private RecyclerView optionsList;
    private RelativeLayout optionsHolder;
    /**
     * Holds saved values keyed by option key, first as passed to showForPage and later as replaced
     * by the server reply. A key missing here falls back to the option's defaultOn.
     */
    private JSONObject pageSettings = null;
    private LinearLayoutManager layoutManager;
    private OptionsAdapter optionsAdapter;
    private ArrayList<NotificationOption> allOptions = new ArrayList<>();
    /**
     * The adapter reads this subset. initViews aliases it to allOptions, and each refreshOptions
     * call replaces it with a new list, so allOptions itself is never filtered.
     */
    private ArrayList<NotificationOption> visibleOptions = new ArrayList<>();

    static int ROW_HEIGHT_DP = 58;

    public PageActivity pageActivity = null;

    /**
     * The mute switch, the adapter and the settings callback all share this flag. While it is
     * true, every option row is disabled and dimmed to 0.65 alpha, and tapping a row shakes the
     * mute control instead.
     */
    public boolean muted = false;

    private void shakeIfMuted() {
        if (muted) {
            shakeMuteView();
        }
    }

    /**
     * Sends action "0" for the current pageId and messageId, whereas saveOption sends "1" with a
     * settings value. showForPage must set both ids first, and SettingsCallback applies the reply.
     */
    private void loadSettings() {

        // load notification settings for the page

        Map<String, String> args = new HashMap<>();
        args.put("action", "0");
        args.put("pageId", "" + pageId);
        args.put("messageId", "" + messageId);

        ApiClient.request("pageNotificationSettings", args, new SettingsCallback(this));

    }

    private LayoutInflater inflater;
    private Context context;

    public PageNotificationView(Context context, AttributeSet attrs){

        // initialize views

        super(context, attrs);

        inflater = LayoutInflater.from(context);

        this.context = context;

        initViews();

    }

    private void initViews(){

        setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.item_page_notifications, this, true);

        pageNotificationRow = view.findViewById(R.id.pageNotification);

        muteView = view.findViewById(R.id.pageNotificationMuteView);
        muteSwitch = view.findViewById(R.id.pageNotificationMuteSwitch);

        muteTitle = view.findViewById(R.id.pageNotificationMuteTitle);
        muteTitle.setTypeface(BridaNor.getBarlowRegular());

        contentContainer = view.findViewById(R.id.pageNotificationContainer);
        backButton = view.findViewById(R.id.pageNotificationBack);
        backButton.setTypeface(BridaNor.getIconFont());

        backButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        titleView = view.findViewById(R.id.pageNotificationTitle);
        titleView.setTypeface(BridaNor.getBarlowRegular());
        titleView.setText(AppStorage.getStringRes(context, R.string.text_message_notifications_settings));

        layoutManager = new LinearLayoutManager(context);

        overlayView = findViewById(R.id.pageNotificationOverlayView);
        optionsHolder = findViewById(R.id.pageNotificationOptionsHolder);
        optionsList = findViewById(R.id.pageNotificationRecyclerView);
        optionsList.setLayoutManager(layoutManager);

        // Registering a listener makes the container clickable, so taps on it are consumed there
        // instead of reaching the views beneath it.
        contentContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        DividerDecoration itemDecoration = new DividerDecoration(context, R.drawable.recycler_divider);
        itemDecoration.setExtraInsetOnLast(true);
        itemDecoration.setInsetDp(0);
        optionsList.addItemDecoration(itemDecoration);

        pageNotificationRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });

        bindMuteSwitch();

        buildOptions();

        visibleOptions = allOptions;

        optionsAdapter = new OptionsAdapter();
        // Each option's id supplies the stable id, and those ids are unique (1 to 10) in
        // buildOptions. That lets the RecyclerView match rows across notifyDataSetChanged calls.
        optionsAdapter.setHasStableIds(true);
        optionsList.swapAdapter(optionsAdapter, false);

    }

    /**
     * Describes one switchable setting. key is sent to the server and looked up in pageSettings,
     * the three showFor flags select levels 0 to 2, nested selects level 3, and id feeds the
     * stable ids.
     */
    public class NotificationOption {
        public String key;
        public String label;
        public boolean showForAll = false;
        public boolean showForMods = false;
        public boolean showForAdmins = false;
        public int id = 0;
        public boolean nested = false;

        public boolean defaultOn = true;

        public NotificationOption(String key, String label, boolean showForAll, boolean showForMods, boolean showForAdmins, boolean defaultOn, int id) {
            this.key = key;
            this.label = label;
            this.showForAll = showForAll;
            this.showForMods = showForMods;
            this.showForAdmins = showForAdmins;
            this.defaultOn = defaultOn;
            this.id = id;
        }
    }

    /**
     * Rebuilds the title and the visible list for settingLevel, then sizes the list holder. At
     * level 2 five options with showForAdmins remain (reply, reply_comment, replyreply,
     * tagged_comment, tagged_subcomment), so the holder becomes 5 × 58 = 290 dp in pixels. At
     * level 3 only the two nested options remain, and levels 0 and 1 keep all ten.
     */
    private void refreshOptions() {

        String prefix = AppStorage.getStringRes(context, R.string.message_receive_notifications_when);
        String suffix = settingLevel >= 2 ? AppStorage.getStringRes(context, R.string.message_receive_notifications_post) : AppStorage.getStringRes(context, R.string.message_receive_notifications_post_overridden);

        int textColor = (AppStorage.isDarkMode(context)) ? Color.WHITE : Color.argb(255, 5, 5, 5);

        // The prefix gets 16 dip and the theme text colour, while the suffix gets 14 dip and no
        // colour span. Span ends are computed from the two string lengths.
        SpannableStringBuilder summary = new SpannableStringBuilder(prefix + suffix);
        summary.setSpan(new AbsoluteSizeSpan(16, true), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        summary.setSpan(new ForegroundColorSpan(textColor), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        summary.setSpan(new AbsoluteSizeSpan(14, true), prefix.length(), prefix.length() + suffix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleView.setText(summary);
        titleView.setTypeface(BridaNor.getBarlowRegular());

        // build the options list

        visibleOptions = new ArrayList<>();

        for (NotificationOption option: allOptions) {
            if ((settingLevel == 0) && option.showForAll)
            {
                visibleOptions.add(option);
            } else if (settingLevel == 1 && option.showForMods) {
                visibleOptions.add(option);
            } else if (settingLevel == 2 && option.showForAdmins) {
                visibleOptions.add(option);
            } else if (settingLevel == 3 && option.nested) {
                visibleOptions.add(option);
            }
        }

        optionsAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams params = optionsHolder.getLayoutParams();
        params.height = (int)(BridaNor.dpToPx(ROW_HEIGHT_DP) * visibleOptions.size());

    }

    /**
     * The listener stores a user mute toggle in muted, rebinds rows so they lock or unlock, calls
     * pageActivity and sends mutePage with "1" or "0". Code that sets the switch itself detaches
     * this listener first, so no request goes out.
     */
    private void bindMuteSwitch() {
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    muted = isChecked;
                    optionsAdapter.notifyDataSetChanged();

                    // mute page
                    Map<String, String> args = new HashMap();
                    args.put("pageId", "" + pageId);
                    args.put("mute", muted ? "1" : "0");

                    pageActivity.setRefreshEnabled(muted);

                    ApiClient.send("mutePage", args);

                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Fills allOptions in display order. The constructor flags are showForAll, showForMods,
     * showForAdmins and defaultOn, followed by the id. Only the two sub-reply options are marked
     * nested, which is what level 3 lists.
     */
    private void buildOptions() {
        allOptions = new ArrayList<>();
        NotificationOption replyReply = new NotificationOption("replyreply", AppStorage.getStringRes(context, R.string.message_post_new_subreply), true, true, true, false, 6);
        NotificationOption taggedSubComment = new NotificationOption("tagged_subcomment", AppStorage.getStringRes(context, R.string.message_post_tagged_subreply), true, true, true, true, 7);
        replyReply.nested = true;
        taggedSubComment.nested = true;
        allOptions.add(new NotificationOption("post_leadership", "Admin/Mods posted a new message to page", true, true, false, true, 9));
        allOptions.add(new NotificationOption("post", AppStorage.getStringRes(context, R.string.message_post_new_message), true, true, false, true, 1));
        allOptions.add(new NotificationOption("reply_post", AppStorage.getStringRes(context, R.string.message_post_new_reply), true, true, false, true,  8));
        allOptions.add(new NotificationOption("reply", AppStorage.getStringRes(context, R.string.message_post_reply), true, true, true, true, 2));
        allOptions.add(new NotificationOption("reply_participated", AppStorage.getStringRes(context, R.string.message_post_reply_in_reply), true, true, false, false, 3));
        allOptions.add(new NotificationOption("reply_comment", AppStorage.getStringRes(context, R.string.message_post_comment_reply), true, true,true, true, 10));
        allOptions.add(replyReply);
        allOptions.add(new NotificationOption("tagged_post", AppStorage.getStringRes(context, R.string.message_post_tagged_you), true, true, false, true,  4));
        allOptions.add(new NotificationOption("tagged_comment", AppStorage.getStringRes(context, R.string.message_post_tagged_you_reply), true, true, true, true,  5));
        allOptions.add(taggedSubComment);
    }

    private void shakeMuteView() {
        Animation animShake = AnimationUtils.loadAnimation(context, R.anim.shake);
        muteView.startAnimation(animShake);
    }

    private class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {

            NotificationOption option = visibleOptions.get(position);
            // Starts from the option's defaultOn and is overridden by a pageSettings entry for its
            // key when one exists. If get or toBoolean throws, the defaultOn value stays.
            boolean defaultValue = true;

            holder.titleText.setText(option.label);
            holder.titleText.setEnabled(!muted);
            holder.toggle.setEnabled(!muted);
            holder.toggle.setClickable(!muted);
            holder.titleText.setAlpha(muted ? 0.65f : 1f);
            holder.toggle.setAlpha(muted ? 0.65f : 1f);

            if (visibleOptions.size() > position) {
                try {
                    String key = visibleOptions.get(position).key;
                    defaultValue = visibleOptions.get(position).defaultOn;
                    if (pageSettings != null && pageSettings.has(key)) {
                        defaultValue = ApiClient.toBoolean(pageSettings.get(key));
                    }
                } catch (Exception ex) {

                }
            }

            // setChecked fires the listener only when the state really changes. For that reason
            // the tag is set to false only in that branch; otherwise it would stay false and
            // swallow the user's next toggle.
            boolean changed = holder.toggle.isChecked() != defaultValue;

            if (!changed) {
                holder.toggle.setTag(true);
            } else {
                // the tag marks this setChecked as programmatic, so the listener
                // resets the tag instead of saving the value
                holder.toggle.setTag(false);
                holder.toggle.setChecked(defaultValue);
            }

        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_page_notification_option, parent, false);
            OptionViewHolder holder = new OptionViewHolder(view);

            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {

                        if ((Boolean)holder.toggle.getTag() != true) {
                            // programmatic change from binding: re-arm the tag without saving
                            holder.toggle.setTag(true);
                            return;
                        }

                        // An unbound holder returns -1 here, so get throws and the catch drops the
                        // toggle without saving.
                        int position = holder.getAdapterPosition();
                        String key = visibleOptions.get(position).key;

                        saveOption(key, isChecked);

                    }
                    catch (Exception ex) {

                    }
                }
            });

            holder.titleText.setTypeface(BridaNor.getBarlowRegular());
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shakeIfMuted();
                }
            });

            return holder;

        }

        @Override
        public int getItemCount() {
            return visibleOptions.size();
        }

        @Override
        public long getItemId(int position) {
            return visibleOptions.get(position).id;
        }

    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        protected Switch toggle;
        protected TextView titleText;

        public OptionViewHolder(final View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.pageNotificationTitle);
            toggle = itemView.findViewById(R.id.pageNotificationSwitch);
        }
    }

    /**
     * Applies the loadSettings reply to the referenced view. Both paths return early once the
     * reference is cleared, and both remove the loading overlay.
     */
    private class SettingsCallback implements ApiClient.ApiCallback {
        private WeakReference<PageNotificationView> viewRef = null;

        public SettingsCallback(PageNotificationView view) {
            viewRef = new WeakReference<PageNotificationView>(view);
        }

        @Override
        public void onSuccess(Object result) {

            if (viewRef == null || viewRef.get() == null) {
                return;
            }

            PageNotificationView view = viewRef.get();

            // Only a JSONObject result is applied. Any other result still falls through to rebind
            // the rows and hide the overlay.
            if (result.getClass() == JSONObject.class) {
                try {
                    JSONObject map = (JSONObject)result;
                    // getJSONObject throws when "settings" is missing or not an object, which also
                    // skips the pageMuted step.
                    view.pageSettings = map.getJSONObject("settings");

                    if (map.has("pageMuted")) {
                        boolean newMuted = ApiClient.toBoolean(map.get("pageMuted"));
                        if ((view.muted != newMuted)) {
                            view.muted = newMuted;
                            view.pageActivity.setRefreshEnabled(newMuted);
                            // Detaching the listener keeps this code-driven setChecked from
                            // sending a mutePage request; it is re-attached right after.
                            view.muteSwitch.setOnCheckedChangeListener(null);
                            view.muteSwitch.setChecked(view.muted);
                            view.bindMuteSwitch();
                        }
                    }
                } catch (Exception ex) {

                }
            }

            view.optionsAdapter.notifyDataSetChanged();

            view.overlayView.setVisibility(View.GONE);
        }

        @Override
        public void onError(VolleyError error) {
            if (viewRef == null || viewRef.get() == null) {
                return;
            }

            viewRef.get().overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one key as a JSON object, for example {"reply":"1"}, with action "1", then mirrors it
     * locally. With a positive messageId, the cached message's replyCount or taggedCommentCount
     * becomes 1 or 0, for the reply and tagged_comment keys only, and a message missing from
     * messagesById changes nothing. Otherwise the value goes into
     * pageActivity.notificationSettings.
     */
    private void saveOption(String key, boolean value) {

        Map<String, String> args = new HashMap<String, String>();
        args.put("pageId", "" + pageId);
        args.put("messageId", "" + messageId);
        args.put("action", "1");

        JSONObject settings = new JSONObject();

        try {

            settings.put(key, value ? "1" : "0");


        } catch (Exception ex) {

        }

        args.put("settings", settings.toString());

        ApiClient.send("pageNotificationSettings", args);

        if (pageActivity != null && messageId > 0) {
            if (pageActivity.messagesById.containsKey(messageId)) {
                PageActivity.PageMessage message = pageActivity.messagesById.get(messageId);

                if (key.equalsIgnoreCase("reply")) {
                    message.replyCount = value ? 1 : 0;
                }
                if (key.equalsIgnoreCase("tagged_comment")) {
                    message.taggedCommentCount = value ? 1 : 0;
                }
            }
        } else if (pageActivity != null) {
            pageActivity.notificationSettings.put(key, value);
        }
    }

    /**
     * Caps the options holder at the space below the header and mute view. Take a 1000 px panel
     * with a 120 px mute view, 40 px top and bottom margins and a 100 px header: it leaves 1000 -
     * 120 - 80 - 100 - 1 = 699 px. A ten-row holder at density 2 (1160 px) is then cut to 699 px.
     * The method only shrinks the holder, and does nothing before layout because availableHeight
     * is not positive then.
     */
    public void adjustOptionsHeight() {

        // dynamically adjust the options height view, subtracting the sibling views to determine the
        // remaining height

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)contentContainer.getLayoutParams();
        measure(0, 0);
        int availableHeight = getHeight() - muteView.getHeight() - params.bottomMargin - params.topMargin - findViewById(R.id.pageNotificationHeaderView).getHeight() - 1;
        int currentHeight = optionsHolder.getHeight();
        if (availableHeight > 0 && currentHeight > availableHeight) {
            optionsHolder.getLayoutParams().height = availableHeight;
            optionsHolder.requestLayout();
            optionsList.requestLayout();
        }

    }


    public void dismiss() {
        hide(true);
    }

    /**
     * The animated path fades out over 200 ms and then calls itself with false. Because fillAfter
     * is false, the view would snap back to full opacity if that final GONE were skipped.
     */
    public void hide(boolean animated) {

        if (animated) {

            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hide(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            startAnimation(animation);

        } else {
            setVisibility(View.GONE);
        }

    }

    public void show(int pageId, int messageId, JSONObject pageSettings) {
        showForPage(pageId, messageId, pageSettings, false);
    }

    /**
     * Sets the ids that loadSettings and saveOption send and picks the level: pageId 0 gives 0,
     * messageId 0 gives 1, otherwise 3 with adminsMods or 2 without. It then renders the rows from
     * the supplied pageSettings until the server reply replaces them.
     */
    public void showForPage(int pageId, int messageId, JSONObject pageSettings, boolean adminsMods) {

        this.pageId = pageId;
        this.messageId = messageId;
        this.pageSettings = pageSettings;

        if (pageId == 0) {
            settingLevel = 0;
        } else if (messageId == 0) {
            settingLevel = 1;
        } else {
            if (adminsMods) {
                settingLevel = 3;
            } else {
                settingLevel = 2;
            }
        }

        muteSwitch.setOnCheckedChangeListener(null);
        muteSwitch.setChecked(muted);
        bindMuteSwitch();

        refreshOptions();

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setFillAfter(true);
        animation.setDuration(200);
        setVisibility(View.VISIBLE);
        // The overlay stays until SettingsCallback removes it on success or error.
        overlayView.setVisibility(View.VISIBLE);

        loadSettings();

        startAnimation(animation);

        // The height check is delayed so the panel can be made visible and laid out first. Before
        // that, getHeight can still be 0 and nothing gets capped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustOptionsHeight();
            }
        }, 100);

    }

}
