/*
 * Shows a list of pages as swipeable rows and keeps it current from a cache, a server call and a
 * repeating timer. onCreate wires the header buttons, builds the list, draws any cached JSON
 * through updatePages and then calls fetchPages. onStart starts a 60-second timer, and onResume
 * fetches again and starts a background sync. Server replies arrive in static callbacks that hold
 * the activity weakly and write into pageIds and pagesById, the ordered IDs and the ID-to-PageInfo
 * store that the adapter reads. Row buttons toggle mute, confirm leaving or open member requests,
 * each finding its page through the holder's adapter position.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DividerDecoration;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PagesActivity extends BaseActivity {
    // request codes for opening new activities
    static int CREATE_PAGE_REQUEST = 425;

    // cache keys
    private static String CACHE_KEY_PAGES = "pages";

    // views
    private RecyclerView recyclerView;
    /**
     * Created in setupRecyclerView; it reads pageIds and pagesById directly, so both must be
     * changed before any notify call.
     */
    private PagesAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Pulling it calls fetchPages, and a successful fetch stops its spinner.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept in a field so bounceFirstItem can remove the same listener object that startSwipeHint
     * added.
     */
    private SwipeLayout.SwipeListener swipeListener;
    private RelativeLayout headerView;
    /**
     * Closes the activity through finish, which adds a fade transition.
     */
    private Button cancelButton;
    /**
     * Opens PageAdminActivity for a result; disabled in offline mode and enabled again in online
     * mode.
     */
    private Button createButton;
    private TextView titleText;

    // data
    private ArrayList<Integer> pageIds = new ArrayList<>();
    /**
     * Page details keyed by ID; entries survive list reloads so updatePages can refresh an
     * existing PageInfo in place, while pageIds alone decides which rows show and in what order.
     */
    private Map<Integer, PageInfo> pagesById = new HashMap<>();

    // state
    private boolean refreshing = false;
    /**
     * Set once the swipe hint has run in this activity instance; hasShownHint and saveHintShown
     * keep the per-user flag in preferences.
     */
    private boolean hintShown = false;
    /**
     * Null when no timer is running; replaced by startRefreshTimer and cleared by
     * cancelRefreshTimer.
     */
    private Timer refreshTimer;

    /**
     * Called when activity becomes active
     */
    private void refreshOnResume() {
        // refresh
        this.fetchPages();
        // Runs on every resume, on a new worker thread each time.
        this.startBackgroundSync();
    }

    /**
     * Ends the swipe hint on the first list item
     */
    private void bounceFirstItem() {
        // Looks up the holder currently bound to row 0; it is null when that row is not laid out,
        // in which case there is nothing to close.
        final PagesActivity.PageViewHolder holder = (PagesActivity.PageViewHolder) this.recyclerView.findViewHolderForAdapterPosition(0);
        if (holder == null) {
            return;
        }

        try {
            // Detaching the listener first means a later open of this row, by the user or the
            // hint, no longer calls back into bounceFirstItem.
            holder.swipeLayout.removeSwipeListener(this.swipeListener);

            // run after a short delay
            final int duration = 250;
            // The Handler posts to the looper of the calling thread; the 250 ms delay leaves the
            // row open briefly before it slides shut.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (holder == null) { return; }
                    // Animated close that returns the row to its resting position and ends the
                    // hint.
                    holder.swipeLayout.close(true, false);
                }
            };
            handler.postDelayed(runnable, duration);
        } catch (Exception ignored) { }
    }

    /**
     * Generates leave button text
     * @return Button text
     */
    private static SpannableStringBuilder leaveButtonText() {
        // Builds a two-line label: an icon-font glyph at 36 dp over the words leave page at 12 dp
        // in Barlow Regular. Spans are set on each part before the append, and append copies those
        // spans with the text.
        SpannableStringBuilder sb_exit = new SpannableStringBuilder("\uF228");
        SpannableStringBuilder sb_leave = new SpannableStringBuilder("\nleave page");
        // Each span covers its whole part, here the single glyph character, so the size and
        // typeface apply only to that part.
        sb_exit.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, "\uF228".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_exit.setSpan(new AbsoluteSizeSpan(36, true), 0, "\uF228".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_leave.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, "\nleave page".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_leave.setSpan(new AbsoluteSizeSpan(12, true), 0, "\nleave page".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_exit.append(sb_leave);
        return sb_exit;
    }

    /**
     * Generates member requests text
     * @return Button text
     */
    private static SpannableStringBuilder memberRequestsText() {
        // Three stacked lines: new member at 12 dp, a glyph at 36 dp, then requests at 12 dp; the
        // newlines sit inside the small-text parts so the glyph is alone on the middle line.
        SpannableStringBuilder sb_memberrequests = new SpannableStringBuilder("new member\n");
        SpannableStringBuilder sb_new = new SpannableStringBuilder("\uF328");
        SpannableStringBuilder sb_requests = new SpannableStringBuilder("\nrequests");

        sb_memberrequests.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, "new member\n".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_memberrequests.setSpan(new AbsoluteSizeSpan(12, true), 0, "new member\n".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_new.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, "\uF328".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_new.setSpan(new AbsoluteSizeSpan(36, true), 0, "\uF328".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_requests.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, "\nrequests".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_requests.setSpan(new AbsoluteSizeSpan(12, true), 0, "\nrequests".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_memberrequests.append(sb_new).append(sb_requests);
        return sb_memberrequests;
    }

    /**
     * Generates button text
     * @param state State of notifications
     * @return Notifications text
     */
    private static SpannableStringBuilder notificationsText(boolean state) {
        // state is the page's muted flag: true gives one glyph with the word off, false another
        // glyph with on, so notificationsText(true) reads notifications, glyph, off.
        String icon = "";
        String stateText = "";
        if (state) {
            icon = "\uF327";
            stateText = "\noff";
        }
        else {
            icon = "\uF326";
            stateText = "\non";
        }
        // Same stacked layout as memberRequestsText: small label, large glyph, small state word.
        SpannableStringBuilder sb_notifications = new SpannableStringBuilder("notifications\n");
        SpannableStringBuilder sb_icon = new SpannableStringBuilder(icon);
        SpannableStringBuilder sb_state = new SpannableStringBuilder(stateText);

        sb_notifications.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, "notifications\n".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_notifications.setSpan(new AbsoluteSizeSpan(12, true), 0, "notifications\n".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_icon.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, icon.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_icon.setSpan(new AbsoluteSizeSpan(36, true), 0, icon.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_state.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, stateText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb_state.setSpan(new AbsoluteSizeSpan(12, true), 0, stateText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        sb_notifications.append(sb_icon).append(sb_state);
        return sb_notifications;
    }

    /**
     * Asks user to confirm page leave request
     * @param holder Recycler view holder with page item data
     */
    private void confirmLeavePage(PagesActivity.PageViewHolder holder) {
        // getAdapterPosition is negative while the holder is unbound or an update is pending, so
        // an out-of-range position ends here without a dialog.
        int position = holder.getAdapterPosition();
        if (position < 0 || this.pageIds.size() <= position) {
            return;
        }
        int pageId = this.pageIds.get(position);
        PageInfo pageInfo = this.pagesById.get(pageId);

        // create alert dialog
        final PagesActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_leave_page));
        builder.setMessage("Are you sure you wish to leave the page " + pageInfo.title + "?");
        // Leave sits on the negative button and Cancel on the positive one; pageId is effectively
        // final, so the listener uses the ID read when the dialog opened even if the holder is
        // rebound before the tap.
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.leave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> data = new HashMap<>();
                data.put("pageId", "" + pageId);
                // The row is removed only when LeavePageCallback receives a true result.
                ApiClient.request("leavePage", data, new LeavePageCallback(activity, pageId));
            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        }).show();
    }

    /**
     * Loads cached pages data and updates UI
     */
    private void loadCachedPages() {
        // Reads the JSON array text that GetPagesCallback saved after the last successful fetch; a
        // missing or empty entry leaves the list unchanged.
        String data = CacheStore.loadCache(CACHE_KEY_PAGES);
        if (data == null || data.length() == 0) {
            return;
        }

        try {
            // Unparsable cache text throws here and is ignored, and the fetch that follows in
            // onCreate fills the list instead.
            JSONArray pages = new JSONArray(data);
            this.updatePages(pages);
        } catch (Exception ignored) { }
    }

    /**
     * Saves state for hint shown
     *
     * @param value Value to save
     */
    private void saveHintShown(boolean value) {
        // A user ID of 0 is treated as no user, and nothing is stored.
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return;
        }

        // The key is per user, e.g. user 42 uses pageJiggle.42, so each account on the device has
        // its own flag.
        String key = "pageJiggle." + userId;
        SharedPreferences prefs = BridaNor.getPreferences(this);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        // remove then putBoolean in the same editor leaves the new value; commit writes
        // synchronously and its result is not checked.
        editor.remove(key);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Opens new member requests activity
     * @param holder Recycler view holder with page item data
     */
    private void openMemberRequests(PagesActivity.PageViewHolder holder) {
        // Same position guard as confirmLeavePage, so taps on an unbound or stale holder do
        // nothing.
        int position = holder.getAdapterPosition();
        if (position < 0 || this.pageIds.size() <= position) {
            return;
        }
        int pageId = this.pageIds.get(position);

        Intent intent = new Intent(this.getApplicationContext(), PageMemberRequestActivity.class);
        intent.putExtra("pageId", pageId);
        // onActivityResult matches only CREATE_PAGE_REQUEST, so no result from this activity is
        // handled here; the list catches up on the next fetch.
        startActivityForResult(intent, 7389);
    }

    /**
     * Parses server pages data and saves it to our local store, then updates the UI
     *
     * @param pages Pages info array
     */
    private void updatePages(JSONArray pages) {
        try {
            // Builds a fresh ordered ID list; pagesById only gains or updates entries here, and
            // pages absent from the new array drop out of view because the adapter goes through
            // pageIds.
            ArrayList<Integer> pageIds = new ArrayList<Integer>();
            for (int i = 0; i < pages.length(); i++) {
                PageInfo page = new PageInfo(pages.getJSONObject(i));
                pageIds.add(page.id);

                // add page to store
                if (!this.pagesById.containsKey(page.id)) {
                    this.pagesById.put(page.id, page);
                }
                else {
                    // page already exists, update the value, don't replace
                    PageInfo existingPage = this.pagesById.get(page.id);
                    // Updating in place keeps the same PageInfo object, so any reference already
                    // taken from pagesById sees the new values.
                    existingPage.populate(pages.getJSONObject(i));
                }
            }

            // Swapped only after every element has parsed; a bad element throws to the catch below
            // and the previous list stays on screen.
            this.pageIds = pageIds;
            // A full refresh; with stable IDs set in setupRecyclerView, RecyclerView can match
            // rows by page ID across the change.
            this.adapter.notifyDataSetChanged();
        } catch (Exception E) {
            return;
        }
    }

    /**
     * Starts background sync process
     */
    private void startBackgroundSync() {
        // run sync on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the sync are swallowed so they do not end the worker thread
                    // with an uncaught error.
                    PageHelper.checkPageWithDefaults();
                } catch (Exception ex) { }
            }
        }).start();
    }

    /**
     * Removes a page from the list
     * @param pageId Page ID to remove
     */
    private void removePage(int pageId) {
        // indexOf boxes pageId and searches by value, while remove(int) removes by index; for
        // pages 5, 9, 12, removing 9 finds index 1, drops it and animates that single row out.
        int position = this.pageIds.indexOf(pageId);
        if (position >= 0) {
            this.pageIds.remove(position);
            this.pagesById.remove(pageId);
            this.adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Returns state for hint shown
     *
     * @return On/off value
     */
    private boolean hasShownHint() {
        // Returns false when there is no user or no preferences, which lets the hint run.
        int userId = AccountManager.getUserId();
        if (userId == 0) {
            return false;
        }

        String key = "pageJiggle." + userId;
        SharedPreferences prefs = BridaNor.getPreferences(this);
        if (prefs == null) { return false; }
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    /**
     * Sets up recycler view
     */
    private void setupRecyclerView() {
        // setup views
        this.recyclerView = (RecyclerView) this.findViewById(R.id.pagesRecyclerView);
        // Vertical linear list of page rows.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // create adapter to hold pages
        this.adapter = new PagesAdapter(this);
        // Stable IDs must be set before the adapter is attached; getItemId supplies the page ID
        // for each row.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        DividerDecoration dividerItemDecoration = new DividerDecoration(this.recyclerView.getContext());
        dividerItemDecoration.setInsetDp(0);
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        // setup swipe refresh
        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.pagesSwipeRefresh);
        // Pull-to-refresh goes through fetchPages, so a pull while a fetch is in flight starts no
        // second request.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPages();
            }
        });
    }

    /**
     * Makes a first list item do a small bounce
     */
    private void startSwipeHint() {
        // Runs at most once per activity instance. The listener below calls bounceFirstItem from
        // its onOpen callback to end the hint.
        final PagesActivity.PageViewHolder holder = (PagesActivity.PageViewHolder) this.recyclerView.findViewHolderForAdapterPosition(0);
        // Reached from a 500 ms delayed post; if row 0 is not laid out by then the hint is
        // skipped, even though onViewAttachedToWindow has already stored the flag.
        if (this.hintShown == true) {
            return;
        }

        if (holder == null) {
            return;
        }

        // add listener for bounce completion
        this.swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) { }
            @Override
            public void onOpen(SwipeLayout layout) {
                bounceFirstItem();
            }
            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) { }
            @Override
            public void onUpdate(SwipeLayout layout, int left, int top) { }
            @Override
            public void onStartClose(SwipeLayout layout) { }
            @Override
            public void onClose(SwipeLayout layout) { }
        };
        holder.swipeLayout.addSwipeListener(this.swipeListener);
        // Animated open that reveals the row's buttons; onOpen fires when it completes.
        holder.swipeLayout.open(true);
        this.hintShown = true;
    }

    /**
     * Toggles mute/unmute mode
     * @param holder Recycler view holder with page item data
     */
    private void togglePageMute(PagesActivity.PageViewHolder holder) {
        // Besides the stale-position guard, a null pageIds also ends the toggle.
        int position = holder.getAdapterPosition();
        if (position < 0 || this.pageIds == null || this.pageIds.size() <= position) {
            return;
        }

        // get page
        int pageId = this.pageIds.get(position);
        PageInfo pageInfo = this.pagesById.get(pageId);

        // build request data
        Map<String, String> data = new HashMap<String, String>();
        // The request carries the new state: a muted page sends mute 0 and an unmuted page sends
        // mute 1.
        data.put("mute", pageInfo.muted ? "0" : "1");
        data.put("pageId", "" + pageId);

        // The flag and the row visuals switch at once, ahead of the request, using the same four
        // updates onBindViewHolder makes for that state.
        pageInfo.muted = !pageInfo.muted; // toggle
        if (pageInfo.muted == true)
        {
            holder.muteButton.setText(notificationsText(true));
            holder.mutedText.setVisibility(View.VISIBLE);
            holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_gray, null));
            holder.messageCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_gray, null));
        }
        else
        {
            holder.muteButton.setText(notificationsText(false));
            holder.mutedText.setVisibility(View.GONE);
            holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_blue, null));
            holder.messageCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_red, null));
        }

        // Sent through ApiClient.send, which takes no callback here.
        ApiClient.send("mutePage", data);
    }

    /**
     * Called to cancel refresh timer if one exists
     */
    public void cancelRefreshTimer() {
        // Timer.cancel stops future runs; a task already running is allowed to finish.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = null;
    }

    /**
     * Opens a page
     *
     * @param pageId ID of page to open
     */
    public void openPage(int pageId) {
        // Opens the page screen on top of this list, with no result expected.
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("pageId", pageId);
        startActivity(intent);
    }

    /**
     * Fetches page data from the server
     */
    public void fetchPages() {
        // do we have a call in progress?
        if (this.refreshing == true) { return; }

        // Set before the request and cleared by either callback method, so fetches from onCreate,
        // the timer, resume and pulls collapse into one request at a time.
        this.refreshing = true;
        // No parameters are sent; the callback holds the activity weakly so a pending request does
        // not keep the activity reachable.
        ApiClient.request("getPages", null, new GetPagesCallback(this));
    }

    /**
     * Starts the refresh timer
     */
    public void startRefreshTimer() {
        // Cancelling first keeps at most one timer per activity, since onStart can run many times.
        this.cancelRefreshTimer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread; fetchPages touches the refreshing
                // flag and views, so it is moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchPages();
                    }
                });
            }
        };

        // init
        this.refreshTimer = new Timer();

        // A delay of 0 fires the first fetch at once, close to the fetches from onCreate and
        // onResume; the refreshing flag drops the duplicates while one is pending.
        long period = 60000; // in milliseconds

        // start immediately and then repeat at the given interval
        this.refreshTimer.scheduleAtFixedRate(doAsyncTask, 0, period);
    }

    @Override
    public void finish() {
        // on finish
        super.finish();

        // fade transition
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful create-page request is handled; a missing pageId extra reads as 0 and
        // opens nothing.
        if (requestCode == CREATE_PAGE_REQUEST && resultCode == RESULT_OK) {
            // open new page if one was created
            int pageId = data.getIntExtra("pageId", 0);
            if (pageId > 0) {
                this.openPage(pageId);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty hook that runs before the layout is set.
        this.onCreateExtension();
        try {
            this.setContentView(R.layout.activity_pages);
        } catch (Exception e) {
        }

        // get views
        this.cancelButton = (Button) this.findViewById(R.id.pagesCancelButton);
        // The header views come from activity_pages and are needed before any click listener is
        // attached.
        this.createButton = (Button) this.findViewById(R.id.pagesCreateNewButton);
        this.titleText = (TextView) this.findViewById(R.id.pagesTitleTextView);
        this.headerView = (RelativeLayout) this.findViewById(R.id.pagesHeaderView);

        // setup font-style
        this.cancelButton.setTypeface(BridaNor.getBarlowRegular());
        this.titleText.setTypeface(BridaNor.getBarlowMedium());
        this.createButton.setTypeface(BridaNor.getBarlowRegular());

        // setup button actions
        this.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                finish();
            }
        });
        this.createButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // open create page activity
                Intent intent = new Intent(getApplicationContext(), PageAdminActivity.class);
                startActivityForResult(intent, CREATE_PAGE_REQUEST);
            }
        });

        // setup list
        this.setupRecyclerView();
        // Cached pages fill the list at once and fetchPages then replaces them with server data;
        // setupRecyclerView must come first because updatePages notifies the adapter.
        this.loadCachedPages();
        this.fetchPages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The refresh timer is cancelled here and whenever startRefreshTimer runs again.
        this.cancelRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again on every resume, including the first one right after onCreate, where the
        // pending-request flag drops the repeat.
        this.refreshOnResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart; startRefreshTimer replaces any timer already running.
        this.startRefreshTimer();
    }

    @Override
    public void onOfflineMode() {
        super.onOfflineMode();
        this.createButton.setEnabled(false);
        // onOnlineMode reverses both changes.
        this.findViewById(R.id.offlineViewCover).setVisibility(View.VISIBLE);
    }

    @Override
    public void onOnlineMode() {
        super.onOnlineMode();
        this.createButton.setEnabled(true);
        this.findViewById(R.id.offlineViewCover).setVisibility(View.GONE);
    }

    /**
     * Empty; called from onCreate before setContentView.
     */
    private void onCreateExtension() {

    }


    //
    // Static classes/callbacks
    //

    /**
     * Get pages callback
     */
    private static class GetPagesCallback implements ApiClient.ApiCallback {
        // weak reference to the activity
        private WeakReference<PagesActivity> activityRef;

        private GetPagesCallback(PagesActivity activity) {
            // A weak reference lets the activity be collected while the request is pending.
            this.activityRef = new WeakReference<PagesActivity>(activity);
        }

        public void onSuccess(Object data) {
            // If the activity has been collected the reply is dropped.
            PagesActivity activity = this.activityRef.get();
            if (activity == null) return;

            activity.refreshing = false;
            // The spinner stops before parsing, so a malformed reply still ends the
            // pull-to-refresh animation.
            activity.swipeRefresh.setRefreshing(false);
            try {
                JSONObject result = (JSONObject)data;
                // Only the pageDetails array is used, and only that array is cached, which is the
                // format loadCachedPages expects.
                JSONArray pages = result.getJSONArray("pageDetails");
                activity.updatePages(pages);
                // Cached as text so the next onCreate can draw the list before the server answers.
                CacheStore.saveCache(CACHE_KEY_PAGES, pages.toString());
            }
            catch (Exception e) { }
        }

        @Override
        public void onError(VolleyError error) {
            PagesActivity activity = this.activityRef.get();
            if (activity == null) return;

            // Clearing the flag lets the next timer tick, resume or pull try again.
            activity.refreshing = false;
        }
    };

    /**
     * Leave page callback
     */
    private static class LeavePageCallback implements ApiClient.ApiCallback {
        private int pageId = 0;
        private WeakReference<PagesActivity> activityRef;

        public LeavePageCallback(PagesActivity activity, int pageId) {
            this.activityRef = new WeakReference<PagesActivity>(activity);
            // Kept so the result can be applied by ID rather than by row position.
            this.pageId = pageId;
        }

        public void onSuccess(Object data) {
            PagesActivity activity = this.activityRef.get();
            if (activity == null) return;

            // Expects a JSONObject; any other reply, including null, is ignored without a toast.
            if (data != null && data instanceof JSONObject)
            {
                try {
                    JSONObject json = (JSONObject)data;
                    // A missing result key counts as failure; ApiClient.toBoolean converts
                    // whatever value is stored under it.
                    boolean result = json.has("result") && ApiClient.toBoolean(json.get("result"));
                    if (result == true) {
                        // removePage looks the row up by ID, so it still finds the right row if
                        // the list changed while the request ran.
                        activity.removePage(this.pageId);
                    } else {
                        Toast.makeText(activity, AppStorage.getStringRes(activity, R.string.error_message_page_leave), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
            PagesActivity activity = this.activityRef.get();
            // Network or server errors show the same toast as a false result.
            if (activity != null) Toast.makeText(activity, AppStorage.getStringRes(activity, R.string.error_message_page_leave), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Adapter class used to bind data to list view
     */
    private class PagesAdapter extends RecyclerView.Adapter<PagesActivity.PageViewHolder> {
        private Context context;

        public PagesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(PagesActivity.PageViewHolder holder, int position) {
            // get page data
            int pageId = pageIds.get(position);
            PageInfo pageInfo = pagesById.get(pageId);

            // set title
            holder.pageTitleText.setText(pageInfo.title);

            // check member requests
            if (pageInfo.role > 0 && pageInfo.memberRequests > 0) {
                holder.memberRequestsButton.setVisibility(View.VISIBLE);
                holder.memberRequestCountText.setVisibility(View.VISIBLE);

                // Only the glyph gets the icon font; the number keeps the view's Barlow Regular
                // typeface set in onCreateViewHolder.
                SpannableStringBuilder sb = new SpannableStringBuilder("\uF328" + pageInfo.memberRequests);
                sb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, "\uF328".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.memberRequestCountText.setText(sb);
            }
            else {
                holder.memberRequestsButton.setVisibility(View.GONE);
                holder.memberRequestCountText.setVisibility(View.GONE);
            }

            // check for leave button visibility
            if (pageInfo.role == 2)
            {
                // Role 2 hides the leave button; every other role, including 0, shows it.
                holder.leaveButton.setVisibility(View.GONE);
            }
            else
            {
                holder.leaveButton.setVisibility(View.VISIBLE);
            }

            // set mute button visual
            if (pageInfo.muted) {
                // Each branch sets every view it touches, so a recycled holder carries no mute
                // state from its previous page.
                holder.muteButton.setText(notificationsText(true));
                holder.mutedText.setVisibility(View.VISIBLE);
                holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_gray, null));
                holder.messageCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_gray, null));
            } else {
                holder.muteButton.setText(notificationsText(false));
                holder.mutedText.setVisibility(View.GONE);
                holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_blue, null));
                holder.messageCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_red, null));
            }

            // show avatar
            Glide.with(PagesActivity.this.getBaseContext())
                .load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "m"))
                .into(holder.avatarImage);

            // format members text
            String memberText = PageHelper.formatCount(pageInfo.memberCount) + " member" + ((pageInfo.memberCount == 1) ? "" : "s");
            // memberCount 1 gives 1 member and 2 gives 2 members, with the number formatted by
            // PageHelper.formatCount.
            holder.membersText.setText(memberText);

            // add owner
            if (pageInfo.owner.length() > 0) {
                // The owner line starts with a green glyph; an empty owner clears the text so a
                // recycled row shows nothing.
                SpannableStringBuilder sb = new SpannableStringBuilder("\uF365" + pageInfo.owner);
                sb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, "\uF365".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                int green = Color.argb(255, 59, 203, 86);
                sb.setSpan(new ForegroundColorSpan(green), 0, "\uF365".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.ownerText.setText(sb);
            } else {
                holder.ownerText.setText("");
            }

            // set unread count
            holder.messageCountText.setText("" + pageInfo.newMessages);
            // The count is always set, but zero hides it as INVISIBLE, which keeps its space in
            // the layout, unlike GONE.
            if (pageInfo.newMessages > 0) {
                holder.messageCountText.setVisibility(View.VISIBLE);
            }
            else {
                holder.messageCountText
                    .setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public PagesActivity.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create view
            View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_page, parent, false);

            // create holder
            final PagesActivity.PageViewHolder holder = new PagesActivity.PageViewHolder(itemView);

            // open page on tap
            holder.contentView.setOnClickListener(new android.view.View.OnClickListener() {
                // Listeners are attached once per holder and read getAdapterPosition at tap time,
                // so a reused holder opens whichever page it now shows.
                public void onClick(android.view.View view) {
                    // get data
                    int position = holder.getAdapterPosition();
                    // Together with the check below, rejects an unbound or stale holder whose
                    // position is -1 or past the end of the list.
                    if (pageIds == null || pageIds.size() <= position) {
                        return;
                    }
                    if (position < 0) {
                        return;
                    }

                    // get page
                    int pageId = pageIds.get(position);
                    openPage(pageId);
                }
            });

            // set font-family
            holder.mutedText.setTypeface(BridaNor.getIconFont());
            // Typefaces are set once per holder here rather than on every bind.
            holder.memberRequestCountText.setTypeface(BridaNor.getBarlowRegular());
            holder.pageTitleText.setTypeface(BridaNor.getBarlowRegular());
            holder.ownerText.setTypeface(BridaNor.getBarlowRegular());
            holder.membersText.setTypeface(BridaNor.getBarlowLight());

            // buttons
            holder.muteButton.setText(notificationsText(false));
            holder.memberRequestsButton.setText(memberRequestsText());
            holder.leaveButton.setText(leaveButtonText());

            // set mute button action
            holder.muteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // togglePageMute updates this holder's views directly instead of going through
                    // a rebind.
                    togglePageMute(holder);
                }
            });

            // set leave button action
            holder.leaveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLeavePage(holder);
                }
            });

            // set member requests button action
            holder.memberRequestsButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMemberRequests(holder);
                }
            });

            return holder;
        }

        @Override
        public void onViewAttachedToWindow(PagesActivity.PageViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // if this is the first view and the hint has not been shown yet, show it
            if (holder.getAdapterPosition() == 0 && hintShown == false && hasShownHint() == false) {
                // Runs for row 0 only when neither this instance nor the stored per-user flag has
                // shown the hint; the 500 ms delay gives the row time to lay out before
                // startSwipeHint looks it up.
                final android.os.Handler handler = new android.os.Handler();
                final Runnable runnable = new Runnable() {
                    public void run() {
                        startSwipeHint();
                    }
                };
                // The flag is stored at once, before the hint runs, so the hint is offered at most
                // once per user even when it is skipped.
                handler.postDelayed(runnable, 500);

                // save state
                saveHintShown(true);
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows pageIds only; pagesById may hold more entries.
            return pageIds.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the page ID widened to long as the stable ID, which RecyclerView uses to
            // match rows across notifyDataSetChanged.
            return pageIds.get(position);
        }
    }

    /**
     * Class to hold the view holder data for each page item
     */
    private class PageViewHolder extends RecyclerView.ViewHolder {
        // views
        protected SwipeLayout swipeLayout; // main swipe layout for swipe transitions
        protected RelativeLayout contentView; // main holder for item view content
        protected TextView mutedText; // text to indicate muted notification on page
        protected TextView memberRequestCountText; // text to indicate new member request on page requiring admin approval
        protected ImageView avatarImage; // page avatar
        protected TextView pageTitleText; // page title
        protected TextView ownerText; // page owner summary
        protected TextView membersText; // page member count summary
        protected TextView messageCountText; // unread message count
        protected Button muteButton; // button to toggle muted notifications
        protected Button leaveButton; // button to leave the page
        protected Button memberRequestsButton; // button to perform member requests

        /**
         * Non-static inner class like the adapter; each view is looked up once here and reused on
         * every bind.
         */
        public PageViewHolder(View itemView) {
            super(itemView);

            // get views
            this.swipeLayout = (SwipeLayout)itemView.findViewById(R.id.pageItemSwipe);
            this.contentView = (RelativeLayout)itemView.findViewById(R.id.pageItemContent);
            this.mutedText = (TextView)itemView.findViewById(R.id.pageItemMutedNotification);
            this.memberRequestCountText = (TextView)itemView.findViewById(R.id.pageItemMemberNotification);
            this.avatarImage = (ImageView)itemView.findViewById(R.id.pageItemAvatar);
            this.pageTitleText = (TextView)itemView.findViewById(R.id.pageItemPageTitle);
            this.ownerText = (TextView)itemView.findViewById(R.id.pageItemPageOwner);
            this.membersText = (TextView)itemView.findViewById(R.id.pageItemMembers);
            this.messageCountText = (TextView)itemView.findViewById(R.id.pageItemMessageCount);
            this.muteButton = (Button)itemView.findViewById(R.id.pageItemMute);
            this.leaveButton = (Button)itemView.findViewById(R.id.pageItemLeave);
            this.memberRequestsButton = (Button)itemView.findViewById(R.id.pageItemMemberRequests);
        }
    }
}
