/*
 * Shows one message and its comment thread inside a RelativeLayout. Row 0 of a RecyclerView is the
 * message, top-level comments follow, and each comment row holds a nested RecyclerView of its
 * replies. open() resets the thread, starts an age timer and a polling timer, and calls
 * fetchComments. MessageLoadCallback drops stale or invalid responses and passes the rest to
 * applyMessages, which merges them into commentIds, commentsById and subCommentIds and notifies
 * the adapters. Adapter position p > 0 maps to commentIds.get(p - 1). pageActivity must be set
 * before open(), since almost every path reads it.
 */
package net.bridanor.bridanor.Activities;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.github.mmin18.widget.RealtimeBlurView;

import com.android.volley.VolleyError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatRecyclerView;
import net.bridanor.bridanor.DurationFormat;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageNotificationView;
import net.bridanor.bridanor.PageSortFilterMenu;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.linkPreview.LinkPreviewView;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Two instances can work as a pair. The page holds the tier-1 instance as subMessageActivity, and
 * that instance reaches the tier-0 instance through pageActivity.messageActivity. At tier 1,
 * nested reply lists stay hidden, the header avatar shows the parent's author, the small card
 * shows this message's own author, and media URLs use tierId instead of the message id.
 */
public class PageMessageActivity extends RelativeLayout {
    /**
     * Gates CommentAdapter's use of commentPool. When true, header and comment holders are taken
     * from that pool in onCreateViewHolder and put back in onViewRecycled. As an uninitialised
     * static boolean it starts false.
     */
    static boolean usePool;
    /**
     * Tags for ApiClient requests. fetchComments and loadMoreComments both send under
     * commentRequest, and loadMoreReplies sends under commentMoreRequest. removeRequests cancels
     * both tags, so it drops every outstanding load started here.
     */
    static String commentRequest = "getPageComment";
    static String commentMoreRequest = "getPageCommentMore";
    /**
     * Dp sizes shared by computeCommentWidth and bindComment. bubbleInsetDp is the bubble's side
     * margin, and doubled it is the width taken off a comment image when the comment has text.
     */
    static float leftMarginDp = 10.0F;
    static float avatarSizeDp = 64.0F;
    static float bubbleInsetDp = 12.0F;
    private ImageView avatarView;
    private ImageView subCommentAvatarView;
    private CardView subCommentCardView;
    private long lastTapTime;
    private RelativeLayout headerView;
    private View filterSortView;
    private Button newCommentButton;
    private ImageView backImageView;
    private Button backButton;
    private Button manageButton;
    private TextView nameTextView;
    private TextView dateTextView;
    private AppCompatButton likeButton;
    private AppCompatButton dislikeButton;
    protected TextSwitcher scoreSwitcher;
    protected TextView score1TextView;
    protected TextView score2TextView;
    private TextView messageTextView;
    private TextView commentCountView;
    private Button commentIconButton;
    /**
     * Holder of row 0, recorded by bindTopViews. updateScreenshotLabel and the progress bar
     * helpers reach the header row through it.
     */
    private CommentViewHolder topHolder;
    private TextView expireTextView;
    private LinkPreviewView linkPreviewView;
    private RelativeLayout mediaView;
    public PageActivity.MessageViewHolder messageHolder;
    private RecyclerView commentsRecyclerView;
    private CommentAdapter commentAdapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private RelativeLayout headerLoadingView;
    private RelativeLayout contentLoadingView;
    /**
     * agoTimer runs refreshVisibleComments every agoTimerPeriod seconds. pollTimer runs
     * fetchComments every 10 s after a first delay. refreshTimer runs refreshAdditional every 3 s.
     * These are java.util.Timer instances, so their tasks run on a background thread, not the main
     * thread.
     */
    private Timer agoTimer;
    private Timer pollTimer;
    private Timer refreshTimer;
    /**
     * Holder that shows this message in another list. At tier 1, voteMessage mirrors the new
     * counts onto its buttons and score.
     */
    public CommentViewHolder parentMessageHolder;
    private TextView sortIconTextView;
    private TextView sortTitleTextView;
    private TextView sortTypeTextView;
    private TextView filterIconTextView;
    private TextView filterTitleTextView;
    private TextView filterTypeTextView;
    /**
     * subCommentPool holds ready reply holders shared by every comment's nested list. commentPool
     * holds outer-list holders and is the pool set on commentsRecyclerView.
     */
    private RecyclerView.RecycledViewPool subCommentPool;
    private RecyclerView.RecycledViewPool commentPool;
    private SubCommentPoolAdapter subCommentPoolAdapter;
    /**
     * Replaced from the remote config flag on every open. When false, no reply holders are
     * pre-built and reply lists are not collapsed on detach.
     */
    private boolean poolSubComments = true;
    /**
     * Both are sent with every request. sortType 1 also flips reply paging: new replies go to the
     * head of a list, loadMoreReplies pages from the first id, and the top load-more row replaces
     * the bottom one.
     */
    public int sortType = 0;
    public int filterType = 0;
    /**
     * Epoch seconds stamped by buildMessageParams and sent as the time parameter.
     * MessageLoadCallback drops a response whose time differs from the stamp for its kind of
     * request.
     */
    private long lastRequestTime = 0L;
    private long lastRequestTimeMore = 0L;
    /**
     * First and last ids of commentIds after each applyMessages, or 0 when the list is empty. They
     * are sent to the server as the current list bounds.
     */
    private int topMessageId = 0;
    private int bottomMessageId = 0;
    /**
     * False until the first applyMessages finishes. While false, requests carry firstLoad=1,
     * loadMoreComments refuses to page, and handleInvalidMessage navigates away.
     */
    private boolean firstLoad = false;
    /**
     * Whether the server reported more top-level comments. While true, the adapter adds a loading
     * row after the last comment.
     */
    private boolean hasMore = false;
    /**
     * Set when a next-page request goes out. Cleared only when a response carries loadAdditional
     * true. loadMoreIfNeeded does nothing while it is set.
     */
    private boolean loadingAdditional = false;
    private long lastServerUpdate = 0L;
    /**
     * Each flag allows only one outstanding request of its kind. It is set by compareAndSet when
     * sending, cleared by MessageLoadCallback on success or error, and reset by open and
     * resetState.
     */
    private AtomicBoolean commentRequestInFlight = new AtomicBoolean(false);
    private AtomicBoolean additionalRequestInFlight = new AtomicBoolean(false);
    public int messageId = 0;
    public int pageId = 0;
    public String pagePassword = "";
    public PageActivity.PageDetails messageDetails = null;
    public PageActivity.PageDetails parentDetails = null;
    public PageActivity pageActivity = null;
    /**
     * commentIds keeps top-level comment ids in display order; index i sits at adapter position i
     * + 1. commentsById holds details for top-level comments and replies alike. subCommentIds maps
     * a top-level comment id to its ordered reply ids.
     */
    public ArrayList<Integer> commentIds = new ArrayList<>();
    public Map<Integer, PageActivity.PageDetails> commentsById = new HashMap<>();
    private Map<Integer, ArrayList<Integer>> subCommentIds = new HashMap<>();
    /**
     * Period in seconds of the running agoTimer, or 0 after stopAgoTimer. scheduleAgoTimer
     * compares a new delay against it to decide whether to restart.
     */
    private float agoTimerPeriod = 0.0F;
    /**
     * Read by the layout manager's canScrollVertically, so setting it false stops the comment list
     * from scrolling.
     */
    public boolean autoLoad = true;
    /**
     * When tier is 1, tierId replaces the message id in media URLs and media callbacks.
     */
    public int tier = 0;
    public int tierId = 0;
    /**
     * Comment and reply views inflated ahead of time on a background thread by prepareCommentPool
     * and prepareSubCommentPool. Adapters take views from the front of these lists before
     * inflating new ones.
     */
    private ArrayList<View> commentHolderPool = null;
    private ArrayList<View> subCommentHolderPool = null;
    /**
     * Id of the item whose media was last opened by a tap. closeView and applyMessages call
     * hideMedia when that item closes, loses its media or is removed.
     */
    public int lastTappedId = 0;
    /**
     * Passed to PageHelper.updateReactionCountsAnimated and set true after its first call, which
     * tells that call whether the header score was drawn before. open and resetState set it back
     * to false.
     */
    private boolean initialized = false;
    /**
     * Top margin of the sort/filter bar while the header row is at the top, set by
     * setFilterInitialLocation. A value of 0 means not yet measured, and updateFilterPosition then
     * does nothing.
     */
    private float commentsScrollOffset = 0.0F;
    /**
     * True once the bar has reached margin 0. Further scrolls with positive dy then skip the
     * recomputation.
     */
    private boolean atTopFlag = false;
    /**
     * Last measured height of the header's message root. A remeasure that gives the same height is
     * skipped.
     */
    private int headerHeight = 0;
    LayoutInflater inflater;
    Context context;

    public PageMessageActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // All views and listeners are wired here, so the layout must contain every id looked up
        // below.
        this.setupViews();
    }

    protected void setupViews() {
        try {
            // Inflates into this layout itself (attachToRoot true). An exception here is swallowed
            // and the lookups below still run.
            this.inflater.inflate(R.layout.activity_pagemessage, this, true);
        } catch (Exception e) {
        }

        // Skeleton views. openWithAnimation shows them while messageDetails is null, and
        // fadeInContent fades them out once the first response arrives.
        headerLoadingView = findViewById(R.id.pageMessageHeaderLoadingView);

        contentLoadingView = findViewById(R.id.pageMessageContentLoadingView);

        TextView likeIconTextView = findViewById(R.id.pageMessageContentLoadingCommentLike);
        // The skeleton's icon labels use the icon font so their glyphs draw like the real rows.
        likeIconTextView.setTypeface(BridaNor.getIconFont());

        TextView dislikeIconTextView = findViewById(R.id.pageMessageContentLoadingCommentDislike);
        dislikeIconTextView.setTypeface(BridaNor.getIconFont());

        TextView messageLikeIconTextView = findViewById(R.id.pageMessageContentLoadingMessageLike);
        messageLikeIconTextView.setTypeface(BridaNor.getIconFont());

        TextView messageDislikeIconTextView = findViewById(R.id.pageMessageContentLoadingMessageDislike);
        messageDislikeIconTextView.setTypeface(BridaNor.getIconFont());

        Button loadingManageButton = findViewById(R.id.pageMessageHeaderLoadingManageButton);
        loadingManageButton.setTypeface(BridaNor.getIconFont());

        TextView loadingExpiresLabel = findViewById(R.id.pageMessageContentLoadingExpires);
        loadingExpiresLabel.setTypeface(BridaNor.getBarlowMedium());

        avatarView = findViewById(R.id.pageMessageAvatarView);
        subCommentCardView = findViewById(R.id.pageMessageSubCommentCardAvatarView);
        subCommentAvatarView = findViewById(R.id.pageMessageSubCommentAvatarView);
        nameTextView = findViewById(R.id.pageMessageDetailsNameTextView);
        dateTextView = findViewById(R.id.pageMessageDetailsDateTextView);
        headerView = findViewById(R.id.pageMessageActivityHeaderView);
        filterSortView = findViewById(R.id.pageMessageFilterSortView);

        manageButton = findViewById(R.id.pageMessageManageButton);
        manageButton.setTypeface(BridaNor.getIconFont());
        // This button and the expiry label both open the options pane for the message itself.
        manageButton.setOnClickListener(view -> {
            showMessageOptions();
        });

        newCommentButton = findViewById(R.id.pageMessageNewCommentButton);
        newCommentButton.setTypeface(BridaNor.getIconFont());

        LinearLayout sortButtonLayout = findViewById(R.id.pageHeaderSortButtonLinearLayout);
        PageMessageActivity self = this;
        // The sort label is refreshed with animation before the menu opens, and the menu is given
        // this view as its target.
        sortButtonLayout.setOnClickListener(view -> {
            if (pageActivity != null) {
                updateSortLabel(true);
                pageActivity.showSortFilterMenu(PageSortFilterMenu.SortFilterType.TYPE_SORT, false, self);
            }
        });

        sortIconTextView = findViewById(R.id.pageSortIcon);
        sortTitleTextView = findViewById(R.id.pageSortTitleTextView);
        sortTypeTextView = findViewById(R.id.pageSortTypeTextView);
        sortIconTextView.setTypeface(BridaNor.getIconFont());

        LinearLayout filterButtonLayout = findViewById(R.id.pageHeaderFilterButtonLinearLayout);
        filterButtonLayout.setOnClickListener(view -> {
            if (pageActivity != null) {
                updateFilterLabel(true);
                pageActivity.showSortFilterMenu(PageSortFilterMenu.SortFilterType.TYPE_FILTER, false, self);
            }
        });

        filterIconTextView = findViewById(R.id.pageMessageFilterIcon);
        filterTitleTextView = findViewById(R.id.pageMessageFilterTitle);
        filterTypeTextView = findViewById(R.id.pageMesssageFilterType);
        filterIconTextView.setTypeface(BridaNor.getIconFont());

        backButton = findViewById(R.id.pageMessageBackButton);
        backButton.setTypeface(BridaNor.getIconFont());
        backButton.setOnClickListener(view -> {
            goBack();
        });

        backImageView = findViewById(R.id.pageMessageBackImageView);

        newCommentButton.setOnClickListener(view -> {
            AppStorage.animateTap(newCommentButton);
            openNewComment();
        });

        expireTextView = findViewById(R.id.pageMessageExpireTextView);
        expireTextView.setTypeface(BridaNor.getBarlowMedium());
        expireTextView.setOnClickListener(view -> {
            showMessageOptions();
        });

        commentsRecyclerView = findViewById(R.id.pageMessageCommentsRecyclerView);
        // When any item animation ends, the header may have moved, so the sort/filter bar is
        // placed again against it.
        commentsRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
                updateFilterPosition(0);
            }
        });

        // Scrolling is allowed only while autoLoad is true. disableScroll and enableScroll flip
        // autoLoad when PageActivity.isActive.
        layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return autoLoad;
            }
        };

        // View types: 0 is the message header, 1 a comment, 2 the loading row after the last
        // comment. Only type 1 occurs many times, so only it keeps up to 16 spare holders.
        commentPool = new RecyclerView.RecycledViewPool();
        commentPool.setMaxRecycledViews(0, 1);
        commentPool.setMaxRecycledViews(1, 16);
        commentPool.setMaxRecycledViews(2, 1);

        layoutManager.setAutoMeasureEnabled(false);
        commentsRecyclerView.setLayoutManager(layoutManager);
        // Holders go back to the pool when the list is detached from the window.
        layoutManager.setRecycleChildrenOnDetach(true);
        commentsRecyclerView.setRecycledViewPool(commentPool);

        commentAdapter = new CommentAdapter();
        // Stable ids come from getItemId: the message id for row 0 and comment ids after it. This
        // lets findViewHolderForItemId find a comment row by its id.
        commentAdapter.setHasStableIds(true);
        commentsRecyclerView.setAdapter(commentAdapter);

        commentsRecyclerView.setNestedScrollingEnabled(false);
        commentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is SCROLL_STATE_IDLE. Once a fling or drag stops, the bar is placed once
                // more with no delta.
                if (newState == 0) {
                    updateFilterPosition(0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) false means the bottom is reached, which asks for the
                // next page if there is one.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoreIfNeeded();
                }

                updateFilterPosition(dy);
            }
        });

        // At tier 1 the header avatar shows the parent's author, and tapping it closes this view;
        // see onAvatarClicked.
        avatarView.setOnClickListener(view -> {
            onAvatarClicked();
        });

        subCommentCardView.setOnClickListener(view -> {
            onSubCommentAvatarClicked();
        });
    }

    /**
     * Does nothing unless the remote config flag is on. Otherwise it tops the comment view queue
     * up to 12 views; for example, with 5 queued it starts 7 inflations. The callback appends each
     * finished view on the main thread. pageActivity is the inflater's context, so it must be set
     * first.
     */
    private void prepareCommentPool() {
        if (!FirebaseRemoteConfig.getInstance().getBoolean("android_cache_page_message_vh")) {
            return;
        }

        if (commentHolderPool == null) {
            commentHolderPool = new ArrayList<>();
        }

        AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(pageActivity);
        for (int i = commentHolderPool.size(); i < 12; i += 1) {
            asyncInflater.inflate(R.layout.item_pagemessage_comment, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View view, int resId, ViewGroup parent) {
                    // Views are added here on the inflater callback and removed in
                    // CommentAdapter.onCreateViewHolder, so both sides lock the list.
                    synchronized (commentHolderPool) {
                        commentHolderPool.add(view);
                        return;
                    }
                }
            });
        }
    }

    /**
     * Only for tier 0, since tier 1 never shows reply lists. Creates a new pool and pool adapter,
     * then starts enough inflations to reach 16 queued reply views. Each callback queues its view
     * and at once calls createViewHolder, which takes the oldest queued view and wraps it. That
     * holder goes into subCommentPool, so the queue does not grow and each finished inflation adds
     * one holder to the pool.
     */
    private void prepareSubCommentPool() {
        if (!poolSubComments) {
            return;
        }
        if (this.tier == 0) {
            subCommentPool = new RecyclerView.RecycledViewPool();
            // SubCommentListAdapter reports only view type 1, so that is the type the pool keeps.
            subCommentPool.setMaxRecycledViews(1, 16);

            AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(pageActivity);

            if (subCommentHolderPool == null) {
                subCommentHolderPool = new ArrayList<>();
            }

            subCommentPoolAdapter = new SubCommentPoolAdapter();
            for (int i = subCommentHolderPool.size(); i < 16; i += 1) {
                asyncInflater.inflate(R.layout.item_pagemessage_subcomment, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(View view, int resId, ViewGroup parent) {
                        synchronized (subCommentHolderPool) {
                            subCommentHolderPool.add(view);
                        }

                        // commentsRecyclerView is only the parent used if the queue turns out
                        // empty. The holder is never attached to it.
                        RecyclerView.ViewHolder holder = subCommentPoolAdapter.createViewHolder(commentsRecyclerView, 1);
                        subCommentPool.putRecycledView(holder);
                    }
                });
            }
        }
    }

    /**
     * A page key is decrypted only when no password is known yet and the object has both key and
     * padding. The result is stored on this view, saved for the page and passed to pageActivity;
     * failures are ignored. In every case, even when null, the object goes on to
     * pageActivity.handlePasswordJson.
     */
    public void handlePassword(JSONObject pwObj) {
        if (pwObj != null) {
            String password = this.pagePassword;
            if ((password == null || password.length() == 0) && pwObj.has("key") && pwObj.has("padding")) {
                try {
                    String decoded = PageHelper.decryptPageKey(
                            pwObj.getString("key"),
                            ApiClient.toBoolean(pwObj.get("padding")));
                    this.pagePassword = decoded;
                    PageHelper.savePagePassword(pageId, decoded);

                    pageActivity.setPagePassword(decoded);

                } catch (Exception ignored) {}
            }
        }
        pageActivity.handlePasswordJson(pwObj);
    }

    public synchronized void close() {
        closeAnimated(false);
    }

    public synchronized void closeAnimated(boolean animated) {
        closeView(animated, false);
    }

    /**
     * Tears the thread down in this order: hide media that belongs to this message, close the
     * tier-1 view first when this is tier 0, dismiss a notification for this message, empty pools
     * and data, reset the header, stop timers and requests, then hide. With animated, hiding is
     * posted 10 ms later and fades over 350 ms when fade is also set. Otherwise the view goes GONE
     * at once.
     */
    public synchronized void closeView(boolean animated, boolean fade) {
        // lastTappedId is 0 when nothing was tapped, so the > 0 test keeps a zero messageId from
        // matching.
        if ((lastTappedId > 0) && (lastTappedId == messageId)) {
            pageActivity.hideMedia();
        }

        // Closing a tier-0 view also closes the tier-1 view. The tier-1 view fails this tier
        // check, so the call does not recurse.
        if (tier == 0) {
            if (pageActivity != null) {
                PageMessageActivity subView = pageActivity.subMessageActivity;
                if (subView != null) {
                    subView.closeAnimated(animated);
                }
            }
        }

        if (pageActivity != null) {
            PageNotificationView notificationView = pageActivity.notificationView;
            if (notificationView != null && notificationView.messageId == messageId) {
                notificationView.dismiss();
            }
        }

        if (commentPool != null) {
            commentPool.clear();
        }
        if (subCommentPool != null) {
            subCommentPool.clear();
        }
        if (commentHolderPool != null) {
            commentHolderPool.clear();
        }
        if (subCommentHolderPool != null) {
            subCommentHolderPool.clear();
        }

        commentIds.clear();
        commentsById.clear();
        subCommentIds.clear();
        // After the clear, only the header row is left, since getItemCount is commentIds.size() +
        // 1 plus one more only while hasMore.
        commentAdapter.notifyDataSetChanged();

        // One try guards the header reset. mediaView and messageTextView are assigned only once
        // the header row has been bound, and a failure at any step skips the rest of this block
        // while stopAll still runs.
        try {
            messageId = 0;

            if (pageActivity != null) {
                pageActivity.repositionBanner();
            }
            messageDetails = null;
            messageTextView.setText("");
            mediaView.removeAllViews();
            // At tier 0 the reply prompt is turned off and the page's content layout is shown
            // again. At tier 1 the post prompt is restored.
            if (pageActivity != null && tier == 0) {
                pageActivity.updateReplyPrompt(false);
            }
            if (pageActivity != null && tier == 1) {
                pageActivity.applyPostPrompt(true, 0);
            }
            if (pageActivity != null && tier == 0) {
                pageActivity.contentLayout2.setVisibility(VISIBLE);
            }
        } catch (Exception e) {}

        stopAll();

        filterSortView.setVisibility(INVISIBLE);

        if (animated) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stopped again because, during the 10 ms gap, a response or resume() can
                    // restart a timer while the view is still visible.
                    stopAll();

                    if (fade) {
                        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
                        alpha.setDuration(350L);
                        startAnimation(alpha);

                        alpha.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setVisibility(GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationStart(Animation animation) {}
                        });
                    }
                    else {
                        setVisibility(GONE);
                    }

                }
            }, 10L);
        }
        else {
            setVisibility(GONE);
        }
    }

    /**
     * Used when sort or filter changes with reload. The in-flight flags are cleared before
     * removeRequests so the fetchComments at the end is not blocked. Since firstLoad is false
     * again, that request asks for the first page under the new settings.
     */
    private void resetState() {
        bottomMessageId = 0;
        topMessageId = 0;
        commentRequestInFlight.set(false);
        additionalRequestInFlight.set(false);
        firstLoad = false;
        initialized = false;
        hasMore = false;
        loadingAdditional = false;
        removeRequests();
        stopRefreshTimer();
        commentIds.clear();
        commentsById.clear();
        subCommentIds.clear();
        commentAdapter.notifyDataSetChanged();
        fetchComments();
    }

    private void removeRequests() {
        ApiClient.getRequestQueue().cancelAll(commentRequest);
        ApiClient.getRequestQueue().cancelAll(commentMoreRequest);
    }

    /**
     * Fills the page's shared options pane for the message. One's own message gets owner options;
     * any other gets other-user options, plus moderator options when moderatorLevel > 0. Friend
     * status 1 disables add-friend, 2 switches to the accept text, and 3 shows the request text
     * and disables it. With no entry, the default add-friend text stays enabled.
     */
    private void showMessageOptions() {

        if (messageDetails.accountId == AccountManager.getUserId()) {
            pageActivity.ownerOptionsView.setVisibility(VISIBLE);
            pageActivity.otherOptionsView.setVisibility(GONE);
            pageActivity.moderatorOptionsLayout.setVisibility(GONE);
        }
        else {
            pageActivity.ownerOptionsView.setVisibility(GONE);
            pageActivity.otherOptionsView.setVisibility(VISIBLE);

            if (pageActivity.moderatorLevel > 0) {
                if (pageActivity.moderatorOptionsLayout != null) {
                    pageActivity.moderatorOptionsLayout.setVisibility(VISIBLE);
                }
            }

        }

        // The pane acts on selectedMessageId and selectedMessage, so these are set before it is
        // shown.
        pageActivity.selectedMessageId = messageId;
        pageActivity.selectedMessage = messageDetails;
        pageActivity.addFriendButton.setEnabled(true);
        pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_add_friend));
        if (pageActivity.friendStatuses.containsKey(messageDetails.accountId)) {
            int status = pageActivity.friendStatuses.get(messageDetails.accountId);
            if (status == 1) {
                pageActivity.addFriendButton.setEnabled(false);
            }
            else if (status == 2) {
                pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_accept_friend));
            }
            else if (status == 3) {
                pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_add_friend_send_request));
                pageActivity.addFriendButton.setEnabled(false);
            }
        }

        // Options that apply only to top-level items are shown for the message. showCommentOptions
        // hides them for replies and at tier 1.
        pageActivity.commentOnlyOptionView.setVisibility(VISIBLE);
        pageActivity.commentOnlyOptionDivider.setVisibility(VISIBLE);

        pageActivity.showContentPane();
    }

    /**
     * Same pane setup as showMessageOptions, for one comment or reply. A null details returns
     * early, and an exception during setup leaves the pane unshown.
     */
    private void showCommentOptions(PageActivity.PageDetails subDetails, CommentViewHolder holder) {
        if (subDetails == null) {
            return;
        }

        try {
            if (subDetails.accountId == AccountManager.getUserId()) {
                pageActivity.ownerOptionsView.setVisibility(VISIBLE);
                pageActivity.otherOptionsView.setVisibility(GONE);
                pageActivity.moderatorOptionsLayout.setVisibility(GONE);
            } else {
                pageActivity.ownerOptionsView.setVisibility(GONE);
                pageActivity.otherOptionsView.setVisibility(VISIBLE);
                if (pageActivity.moderatorLevel > 0) {
                    if (pageActivity.moderatorOptionsLayout != null) {
                        pageActivity.moderatorOptionsLayout.setVisibility(VISIBLE);
                    }
                }
            }

            pageActivity.selectedMessageId = subDetails.id;
            pageActivity.selectedMessage = subDetails;
            pageActivity.addFriendButton.setEnabled(true);
            pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_add_friend));
            if (pageActivity.friendStatuses.containsKey(subDetails.accountId)) {
                int status = pageActivity.friendStatuses.get(subDetails.accountId);
                if (status == 1) {
                    pageActivity.addFriendButton.setEnabled(false);
                } else if (status == 2) {
                    pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_accept_friend));
                } else if (status == 3) {
                    pageActivity.addFriendTextView.setText(AppStorage.getStringRes(getContext(), R.string.text_add_friend_send_request));
                    pageActivity.addFriendButton.setEnabled(false);
                }
            }

            // A reply row, or any row at tier 1, hides the comment-only option.
            if (holder != null && (holder instanceof SubCommentViewHolder || tier == 1)) {
                pageActivity.commentOnlyOptionDivider.setVisibility(GONE);
                pageActivity.commentOnlyOptionView.setVisibility(GONE);
            }
            else {
                pageActivity.commentOnlyOptionDivider.setVisibility(VISIBLE);
                pageActivity.commentOnlyOptionView.setVisibility(VISIBLE);
            }

            pageActivity.showContentPane();
        } catch (Exception ignored) {}
    }

    /**
     * Finds a reply in two steps: the parent row's adapter position minus 1 indexes commentIds,
     * and the reply row's position indexes that comment's reply list. Example: parent at position
     * 3 and reply at position 1 give the second reply of commentIds.get(2). Out-of-range indexes
     * or missing data show nothing.
     */
    private void showSubCommentOptions(CommentViewHolder holder) {
        SubCommentViewHolder subHolder = ((SubCommentViewHolder) holder);
        int cell = subHolder.getAdapterPosition();
        int superCell = subHolder.parentHolder.getAdapterPosition() - 1;

        if (commentIds != null && commentIds.size() > 0 && commentIds.size() > superCell) {
            int commentId = commentIds.get(superCell);
            ArrayList<Integer> mSubCommentIds = subCommentIds.get(commentId);
            if (mSubCommentIds != null && mSubCommentIds.size() != 0 && mSubCommentIds.size() > cell) {
                int subCommentId = mSubCommentIds.get(cell);
                PageActivity.PageDetails subDetails = commentsById.get(subCommentId);
                if (subDetails != null) {
                    showCommentOptions(subDetails, subHolder);
                }
            }
        }
    }

    /**
     * Replying to the message opens the composer with parentId = messageId and no reply target.
     */
    private void openNewComment() {
        composeReply(messageId);
    }

    /**
     * Only a visible view restarts. It starts the age timer, a poll whose first run is 10 s away,
     * and an immediate fetch.
     */
    public void resume() {
        if (getVisibility() == VISIBLE) {
            startAgoTimer();
            restartMessagesTimer();
            refreshComments();
        }
    }

    /**
     * stopAll also cancels outstanding requests; stopTimers only stops the three timers.
     */
    public void stopAll() {
        removeRequests();
        stopAgoTimer();
        stopRefreshTimer();
        stopMessagesTimer();
    }

    public void stopTimers() {
        stopMessagesTimer();
        stopAgoTimer();
        stopRefreshTimer();
    }

    public void stopAgoAndMessagesTimers() {
        stopAgoTimer();
        stopMessagesTimer();
    }

    /**
     * Reapplies the scroll lock 10 ms later on the main thread. applyMessages uses this after
     * briefly calling enableScroll around a change to the header.
     */
    private void scheduleDisableScroll() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disableScroll();
            }
        }, 10L);
    }

    /**
     * When PageActivity.isActive, the lock goes through autoLoad and the layout manager. Otherwise
     * the list is cast to DatRecyclerView and its touch handling is turned off, so the layout must
     * declare that class.
     */
    public void disableScroll() {
        if (PageActivity.isActive) {
            autoLoad = false;
        } else {
            ((DatRecyclerView) commentsRecyclerView).touchEnabled = false;
        }
    }

    public void enableScroll() {
        if (PageActivity.isActive) {
            autoLoad = true;
        } else {
            ((DatRecyclerView) commentsRecyclerView).touchEnabled = true;
        }
    }

    /**
     * Disables message options, shows the offline cover and dims the header; hideOffline undoes
     * each step.
     */
    public void showOffline() {
        if (manageButton != null) {
            manageButton.setEnabled(false);
        }

        findViewById(R.id.offlineMessageCover).setVisibility(VISIBLE);
        headerView.setAlpha(0.45F);

    }

    public void hideOffline() {
        if (manageButton != null) {
            manageButton.setEnabled(true);
        }

        findViewById(R.id.offlineMessageCover).setVisibility(GONE);
        headerView.setAlpha(1.0F);
    }

    /**
     * First poll after 10 s, then every 10 s.
     */
    public void restartMessagesTimer() {
        setupGetMessagesTimer(10);
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    public void stopMessagesTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = null;
    }

    private void restartRefreshTimer() {
        startRefreshTimer();
    }

    /**
     * Replaces any running refresh timer, but only while the view is visible. The first run is
     * immediate, then every 3000 ms. Each run ends in loadMoreComments, which returns unless the
     * first page is loaded, more comments exist and no next-page request is outstanding.
     */
    public void startRefreshTimer() {
        stopRefreshTimer();

        if (getVisibility() != VISIBLE) {
            return;
        }

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new RefreshTimerTask(this), 0L, 3000);
    }

    public void stopAgoTimer() {
        if (agoTimer != null) {
            agoTimer.cancel();
        }
        agoTimer = null;
        agoTimerPeriod = 0.0F;
    }

    public void startAgoTimer() {
        setupAgoTimer(1.0F);
    }

    /**
     * With a page, the invalid state is shown by the page's slide animation. Without one, a short
     * toast is shown.
     */
    public void showInvalidMessage() {
        if (pageActivity != null) {
            pageActivity.startSlideAnimation();
            return;
        }
        Toast.makeText(this.context, "Invalid Message", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when a response has no usable message. The view closes with a fade. If nothing was
     * ever loaded, tier 0 runs the page's slide animation and tier 1 asks the tier-0 view to show
     * the invalid state. Errors after the close, such as a null pageActivity, are ignored.
     */
    private void handleInvalidMessage() {
        closeView(true, true);
        try {
            if (!firstLoad) {
                if (tier == 0) {
                    pageActivity.startSlideAnimation();
                }
                if (tier == 1) {
                    pageActivity.messageActivity.showInvalidMessage();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Merges one JSON response into the thread, in this order: the message's own details, the
     * hasMore row, updates and removals of known comments ("ucomment"), new top-level comments
     * with inline replies ("comments"), new replies grouped by parent ("scomments"), then the list
     * bounds. Each section has its own try, so a bad section does not stop later ones. It is
     * synchronized with the other synchronized methods.
     */
    private synchronized void applyMessages(JSONObject messagesJson, boolean additional) {
        long responseTime;
        try {
            // A missing or unreadable time counts as 0. With 0, any local vote (voteTimestamp > 0)
            // keeps its counts against this response.
            if (messagesJson.has("time")) {
                responseTime = messagesJson.getLong("time");
            } else {
                responseTime = 0L;
            }
        } catch (Exception e) {
            responseTime = 0L;
        }

        PageActivity.PageDetails current = messageDetails;
        try {
            // First response: the details object is built, every header part is filled, then row 0
            // is rebound.
            if (current == null) {
                messageDetails = pageActivity.new PageDetails(messagesJson.getJSONObject("messageDetails"));
                // At tier 1, parentDetails is taken from the response only if the caller did not
                // supply it.
                if (tier == 1 && parentDetails == null) {
                    try {
                        parentDetails = pageActivity.new PageDetails(messagesJson.getJSONObject("parentDetails"));
                    } catch (Exception ignored) {}
                }
                updateAvatar();
                updateSubCommentAvatar();
                updateBackImage();
                updateHeaderDetails();
                updateExpire();
                fadeInContent();
                pageActivity.onMessageLoaded(true);
                commentAdapter.notifyItemChanged(0);
            } else {
                JSONObject detailsJson = messagesJson.getJSONObject("messageDetails");
                // Later responses overwrite the timestamps and the allowed time every time. The
                // remaining fields are touched only when they change.
                messageDetails.serverTimestamp = detailsJson.getLong("serverTimestamp");
                messageDetails.timestamp = detailsJson.getLong("timestamp");
                messageDetails.timeAllowed = detailsJson.getInt("time_allowed");
                if (detailsJson.has("messageData")) {
                    messageDetails.messageText = detailsJson.getString("messageData");
                }
                // Text, tags, link preview and media are refreshed only when the response marks
                // the message as edited. A changed text clears decryptedText, so updateMessageText
                // takes the displayMessageText path again instead of showing the stored result.
                if (detailsJson.has("edited")) {
                    messageDetails.editTimestamp = detailsJson.getLong("editTimestamp");
                    if (detailsJson.has("data")) {
                        String data = detailsJson.getString("data");
                        if (!messageDetails.messageText.equals(data)) {
                            messageDetails.messageText = data;
                            messageDetails.decryptedText = null;
                        }
                    }
                    if (detailsJson.has("taggedUserIds")) {
                        try {
                            // Ids arrive as one comma-separated string, so "12,40" gives ["12",
                            // "40"]. An empty string gets an empty list, because splitting it
                            // would give one empty element.
                            String ids = detailsJson.getString("taggedUserIds").trim().toString();
                            if (ids.length() > 0) {
                                messageDetails.taggedUserIds = new ArrayList<>(Arrays.asList(ids.split(",")));
                            } else {
                                messageDetails.taggedUserIds = new ArrayList<>();
                            }
                        } catch (Exception ignored) {}
                    }
                    if (detailsJson.has("taggedPageIds")) {
                        try {
                            String ids = detailsJson.getString("taggedPageIds").trim().toString();
                            if (ids.length() > 0) {
                                messageDetails.taggedPageIds = new ArrayList<>(Arrays.asList(ids.split(",")));
                            } else {
                                messageDetails.taggedPageIds = new ArrayList<>();
                            }
                        } catch (Exception ignored) {}
                    }
                    try {
                        if (detailsJson.has("link")) {
                            JSONArray links = detailsJson.getJSONArray("link");
                            // Only the first link entry is kept, and an empty array clears the
                            // preview.
                            if (links.length() > 0) {
                                messageDetails.linkPreview = new PageActivity.LinkPreview(links.getJSONObject(0));
                            } else {
                                messageDetails.linkPreview = null;
                            }
                        }
                    } catch (Exception ignored) {}
                    if (detailsJson.has("media")) {
                        // A positive media count means the message has media; losing it while its
                        // viewer is open closes the viewer. Media entries are then copied from the
                        // page's merged media JSON, keyed by the message id as a string, into
                        // subcomments, which updateMediaLayout reads.
                        boolean hasMedia = detailsJson.getInt("media") > 0;
                        messageDetails.hasMedia = hasMedia;
                        if (!hasMedia && lastTappedId == messageId) {
                            pageActivity.hideMedia();
                        }
                        JSONObject mediaJson = pageActivity.mediaJson;
                        if (mediaJson != null && mediaJson.has(String.valueOf(messageDetails.id))) {
                            try {
                                messageDetails.subcomments = pageActivity.mediaJson.getJSONArray(String.valueOf(messageDetails.id));
                            } catch (Exception ignored) {}
                        }
                    }
                    // When scrolling is locked, the lock is lifted now and restored 10 ms later,
                    // around the header change.
                    if (!autoLoad) {
                        enableScroll();
                        scheduleDisableScroll();
                    }
                    updateMessage();
                }
                // Comment count, screenshots, votes and expiry are each compared, and only a
                // changed value touches the UI.
                if (messageDetails.numComments != detailsJson.getInt("numComments")) {
                    messageDetails.numComments = detailsJson.getInt("numComments");
                    if (!autoLoad) {
                        enableScroll();
                        scheduleDisableScroll();
                    }
                    updateCommentCount();
                }
                if (messageDetails.screenshots != detailsJson.getInt("screenshots")) {
                    messageDetails.screenshots = detailsJson.getInt("screenshots");
                    messageDetails.screenshotText = detailsJson.getString("screenshotText");
                    if (!autoLoad) {
                        enableScroll();
                        scheduleDisableScroll();
                    }
                    refreshScreenshotLabel();
                }
                int likes = detailsJson.getInt("like");
                int dislikes = detailsJson.getInt("dislike");
                int reaction = detailsJson.getInt("reaction");
                PageActivity.PageDetails details = messageDetails;
                if (details.likes != likes || details.dislikes != dislikes || details.reaction != reaction) {
                    // Example: a local vote at 1000 s and a response stamped 995 s keep the local
                    // counts, while a response stamped 1005 s replaces them. The score is redrawn
                    // in both cases.
                    long voteTime = details.voteTimestamp;
                    // keep a local vote newer than the server response
                    if (voteTime == 0L || voteTime < responseTime) {
                        details.likes = likes;
                        details.dislikes = dislikes;
                        details.reaction = reaction;
                    }
                    if (!autoLoad) {
                        enableScroll();
                        scheduleDisableScroll();
                    }
                    updateMessageScore();
                }
                // updateExpireTime recomputes the details' derived expiry fields from the new
                // values before the label is rebuilt.
                long expires = detailsJson.getLong("expiresTimestamp");
                boolean infinite = ApiClient.toBoolean(detailsJson.get("infinite"));
                details = messageDetails;
                if (details.expiresTimestamp != expires || details.infinite != infinite) {
                    details.expiresTimestamp = expires;
                    messageDetails.infinite = infinite;
                    details.updateExpireTime();
                    if (!autoLoad) {
                        enableScroll();
                        scheduleDisableScroll();
                    }
                    updateExpire();
                }
            }
        } catch (Exception ignored) {}

        try {
            // The loading row sits right after the last comment. With 20 comments it is position
            // 21, which is where it is inserted or removed.
            if (messagesJson.has("hasMore") && hasMore != ApiClient.toBoolean(messagesJson.get("hasMore"))) {
                hasMore = ApiClient.toBoolean(messagesJson.get("hasMore"));
                if (hasMore) {
                    commentAdapter.notifyItemInserted(commentIds.size() + 1);
                } else {
                    commentAdapter.notifyItemRemoved(commentIds.size() + 1);
                }
            }
        } catch (Exception ignored) {}

        boolean prepend;
        try {
            // order 0 means this batch goes before the existing items; any other value, or a
            // missing key, appends.
            prepend = messagesJson.has("order") && messagesJson.getInt("order") == 0;
        } catch (Exception e) {
            prepend = false;
        }

        try {
            // Entries whose ids are not in commentsById are skipped. An entry counts as a reply
            // when its parent is not this message. Active entries patch the details in place, and
            // inactive ones remove the item.
            if (messagesJson.has("ucomment")) {
                JSONArray updates = messagesJson.getJSONArray("ucomment");
                for (int i = 0; i < updates.length(); i++) {
                    try {
                        JSONObject updateJson = updates.getJSONObject(i);
                        int commentId = updateJson.getInt("messageId");
                        PageActivity.PageDetails details = commentsById.get(commentId);
                        if (details != null) {
                            int parentId = details.parentId;
                            boolean isReply = parentId != messageId;
                            if (ApiClient.toBoolean(updateJson.get("active"))) {
                                details.serverTimestamp = updateJson.getLong("serverTimestamp");
                                details.timestamp = updateJson.getLong("timestamp");
                                details.timeAllowed = updateJson.getInt("time_allowed");
                                if (updateJson.has("edited")) {
                                    details.editTimestamp = updateJson.getLong("editTimestamp");
                                    if (updateJson.has("data")) {
                                        String data = updateJson.getString("data");
                                        if (!details.messageText.equals(data)) {
                                            details.messageText = data;
                                            details.decryptedText = null;
                                        }
                                    }
                                    if (updateJson.has("taggedUserIds")) {
                                        try {
                                            String ids = updateJson.getString("taggedUserIds").trim().toString();
                                            if (ids.length() > 0) {
                                                details.taggedUserIds = new ArrayList<>(Arrays.asList(ids.split(",")));
                                            } else {
                                                details.taggedUserIds = new ArrayList<>();
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    if (updateJson.has("taggedPageIds")) {
                                        try {
                                            String ids = updateJson.getString("taggedPageIds").trim().toString();
                                            if (ids.length() > 0) {
                                                details.taggedPageIds = new ArrayList<>(Arrays.asList(ids.split(",")));
                                            } else {
                                                details.taggedPageIds = new ArrayList<>();
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    if (updateJson.has("media")) {
                                        // The assignment inside the test stores hasMedia first. If
                                        // the comment now has no media while its viewer is open,
                                        // the viewer closes.
                                        if (!(details.hasMedia = ApiClient.toBoolean(updateJson.getInt("media"))) && lastTappedId == commentId) {
                                            pageActivity.hideMedia();
                                        }
                                        JSONObject mediaJson = pageActivity.mediaJson;
                                        if (mediaJson != null && mediaJson.has(String.valueOf(details.id))) {
                                            try {
                                                details.subcomments = pageActivity.mediaJson.getJSONArray(String.valueOf(details.id));
                                            } catch (Exception ignored) {}
                                        }
                                    }
                                    if (updateJson.has("link")) {
                                        JSONArray links = updateJson.getJSONArray("link");
                                        if (links.length() > 0) {
                                            details.linkPreview = new PageActivity.LinkPreview(links.getJSONObject(0));
                                        } else {
                                            details.linkPreview = null;
                                        }
                                    }
                                    // An edited top-level comment is rebound through the outer
                                    // adapter, and a reply through its parent's reply adapter.
                                    if (!isReply) {
                                        refreshComment(details.id);
                                    } else {
                                        refreshSubComment(details.id, details.parentId);
                                    }
                                }
                                int likes = updateJson.getInt("like");
                                int dislikes = updateJson.getInt("dislike");
                                int reaction = updateJson.getInt("reaction");
                                if (details.likes != likes || details.dislikes != dislikes || details.reaction != reaction) {
                                    long voteTime = details.voteTimestamp;
                                    // If the redraw throws, continue moves to the next entry, so
                                    // this entry's expiry and reply count are not updated.
                                    try {
                                        if (voteTime == 0L || voteTime < responseTime) {
                                            details.likes = likes;
                                            details.dislikes = dislikes;
                                            details.reaction = reaction;
                                        }
                                        if (!isReply) {
                                            refreshCommentScore(details.id);
                                        } else {
                                            refreshSubCommentScore(details);
                                        }
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                                try {
                                    long expires = updateJson.getLong("expiresTimestamp");
                                    boolean infinite = ApiClient.toBoolean(updateJson.get("infinite"));
                                    if (details.expiresTimestamp != expires || details.infinite != infinite) {
                                        details.expiresTimestamp = expires;
                                        details.infinite = infinite;
                                        details.updateExpireTime();
                                    }
                                    // Only top-level comments carry a reply count. A change
                                    // updates the numbers and, at tier 0, changes the reply button
                                    // when the count crosses zero.
                                    if (!isReply) {
                                        int replies = updateJson.getInt("replies");
                                        int oldReplies = details.numReplies;
                                        if (oldReplies != replies) {
                                            details.numReplies = replies;
                                            updateReplyCount(details.id, replies, oldReplies);
                                        }
                                    }
                                } catch (Exception ignored) {}
                            } else {
                                try {
                                    // A top-level comment at index i leaves adapter position i +
                                    // 1. A reply leaves the same index in its parent's reply
                                    // adapter. Both are then dropped from commentsById.
                                    if (!isReply) {
                                        int index = commentIds.indexOf(commentId);
                                        if (index >= 0) {
                                            commentIds.remove(index);
                                            commentAdapter.notifyItemRemoved(index + 1);
                                            if (pageActivity != null && lastTappedId == commentId) {
                                                pageActivity.hideMedia();
                                            }
                                        }
                                    } else if (subCommentIds.containsKey(parentId)) {
                                        int index = subCommentIds.get(parentId).indexOf(commentId);
                                        if (index >= 0) {
                                            subCommentIds.get(parentId).remove(index);
                                            PageActivity.PageDetails parent = commentsById.get(parentId);
                                            if (parent != null) {
                                                RecyclerView.Adapter adapter = parent.subCommentAdapter;
                                                if (adapter != null) {
                                                    adapter.notifyItemRemoved(index);
                                                }
                                            }
                                        }
                                    }
                                    commentsById.remove(Integer.valueOf(commentId));
                                } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}

        // Every response that reaches this point hides the header's progress bar, whatever it
        // contains.
        hideProgressBar();

        try {
            // New top-level comments. Their inline replies go into commentsById and form the reply
            // list, which replaces any earlier list for that comment.
            if (messagesJson.has("comments")) {
                JSONArray comments = messagesJson.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++) {
                    try {
                        JSONObject commentJson = comments.getJSONObject(i);
                        PageActivity.PageDetails details = pageActivity.new PageDetails(commentJson);
                        ArrayList<Integer> list = new ArrayList<>();
                        if (commentJson.has("subcomment")) {
                            try {
                                JSONArray subs = commentJson.getJSONArray("subcomment");
                                for (int j = 0; j < subs.length(); j++) {
                                    JSONObject subJson = subs.getJSONObject(j);
                                    PageActivity.PageDetails subDetails = pageActivity.new PageDetails(subJson);
                                    commentsById.put(subDetails.id, subDetails);
                                    list.add(Integer.valueOf(subDetails.id));
                                }
                            } catch (Exception ignored) {}
                        }
                        subCommentIds.put(details.id, list);
                        // More replies remain when the server count is larger than the number
                        // received and replies are not hidden. Example: 5 replies with 3 inline
                        // gives true; 0 replies gives false.
                        details.hasMoreReplies = details.numReplies > list.size() && details.numReplies > 0 && !details.repliesHidden;
                        commentsById.put(details.id, details);
                        // Prepending inserts at index i, which keeps the batch in server order at
                        // the top: batch [7, 8] before [3] gives [7, 8, 3], with 7 and 8 at
                        // positions 1 and 2. Appending notifies position size(), the new last
                        // index plus one for the header.
                        if (prepend) {
                            commentIds.add(i, Integer.valueOf(details.id));
                            commentAdapter.notifyItemInserted(i + 1);
                        } else {
                            commentIds.add(Integer.valueOf(details.id));
                            commentAdapter.notifyItemInserted(commentIds.size());
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}

        try {
            // Only a JSON object, keyed by parent comment id, is read here; any other type for
            // scomments is skipped.
            if (messagesJson.has("scomments") && messagesJson.get("scomments").getClass().equals(JSONObject.class)) {
                JSONObject subsByParent = messagesJson.getJSONObject("scomments");
                if (subsByParent.length() > 0) {
                    JSONArray parentIds = subsByParent.names();
                    if (parentIds.length() > 0) {
                        for (int i = 0; i < parentIds.length(); i++) {
                            try {
                                JSONArray subs = subsByParent.getJSONArray("" + parentIds.getInt(i));
                                for (int j = 0; j < subs.length(); j++) {
                                    try {
                                        JSONObject subJson = subs.getJSONObject(j);
                                        PageActivity.PageDetails subDetails = pageActivity.new PageDetails(subJson);
                                        // A reply is kept only if its parent is already known. It
                                        // is appended, or inserted at j when prepending, and the
                                        // parent's reply adapter is notified if it exists yet.
                                        if (commentsById.containsKey(subDetails.parentId)) {
                                            PageActivity.PageDetails parent = commentsById.get(subDetails.parentId);
                                            commentsById.put(subDetails.id, subDetails);
                                            ArrayList<Integer> list = subCommentIds.get(subDetails.parentId);
                                            if (list == null) {
                                                list = new ArrayList<>();
                                                subCommentIds.put(subDetails.parentId, list);
                                            }
                                            if (prepend) {
                                                list.add(j, Integer.valueOf(subDetails.id));
                                                if (parent != null) {
                                                    RecyclerView.Adapter adapter = parent.subCommentAdapter;
                                                    if (adapter != null) {
                                                        adapter.notifyItemInserted(j);
                                                    }
                                                }
                                            } else {
                                                list.add(Integer.valueOf(subDetails.id));
                                                if (parent != null) {
                                                    RecyclerView.Adapter adapter = parent.subCommentAdapter;
                                                    if (adapter != null) {
                                                        adapter.notifyItemInserted(list.size() - 1);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {}
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            // Only a response to a next-page request, flagged by loadAdditional, clears the paging
            // lock.
            if (loadingAdditional && messagesJson.has("loadAdditional") && ApiClient.toBoolean(messagesJson.get("loadAdditional"))) {
                loadingAdditional = false;
            }
        } catch (Exception ignored) {}

        // The bounds are recomputed from the final list even when no comment changed.
        if (commentIds != null && commentIds.size() > 0) {
            topMessageId = commentIds.get(0);
            bottomMessageId = commentIds.get(commentIds.size() - 1);
        } else {
            topMessageId = 0;
            bottomMessageId = 0;
        }
        firstLoad = true;
    }

    private void handleFriendStatus(JSONObject fstatus) {
        if (pageActivity != null) {
            pageActivity.updateFriendStatus(fstatus);
        }
    }

    /**
     * Loads the next page of one top-level comment's replies. A second call while loadingReplies
     * is 1 returns at once. The reply id sent as bottomMessageId is the list head for sortType 1,
     * else the tail, or 0 if the comment has no list. Both load buttons turn into spinners until
     * finishLoadingReplies restores them.
     */
    public synchronized void loadMoreReplies(int commentId, CommentViewHolder holder) {
        PageActivity.PageDetails subDetails = commentsById.get(commentId);
        if (subDetails != null && subDetails.loadingReplies == 1) {
            return;
        }

        int bottomId = 0;
        try {
            ArrayList<Integer> subIds = subCommentIds.get(commentId);
            bottomId = sortType == 1 ? subIds.get(0) : subIds.get(subIds.size() - 1);
        }
        catch (Exception e) {}

        subDetails.loadingReplies = 1;
        holder.replyTopLoadButton.setVisibility(INVISIBLE);
        holder.replyBottomLoadButton.setVisibility(INVISIBLE);
        holder.replyBottomLoadProgress.setVisibility(VISIBLE);
        holder.replyTopLoadProgress.setVisibility(VISIBLE);

        Map params = new HashMap();
        params.put("pageId", "" + pageId);
        params.put("messageId", "" + messageId);
        params.put("commentId", "" + commentId);
        params.put("sortType", "" + sortType);
        params.put("bottomMessageId", "" + bottomId);

        // Sent under commentMoreRequest, so removeRequests cancels it too. The callback keeps the
        // comment id to know which list to extend.
        ApiClient.request(commentMoreRequest, params, new SubCommentLoadCallback(this, commentId));
    }

    public synchronized void open() {
        openWithAnimation(false);
    }

    /**
     * Opens the thread for the messageId, pageId and details the caller already set. It resets
     * paging flags and comment data, reads the saved sort from account settings, redraws the
     * header from any preset details, and shows skeletons when there are none. Then it starts the
     * age timer, fetches at once, and polls first after 5 s and then every 10 s.
     */
    public synchronized void openWithAnimation(boolean animated) {
        setVisibility(VISIBLE);

        if (animated) {
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
            alpha.setDuration(350L);
            startAnimation(alpha);
        }
        else {
            setAlpha(1.0F);
        }

        prepareCommentPool();
        // The remote flag is read before prepareSubCommentPool, which returns at once when the
        // flag is false.
        poolSubComments = FirebaseRemoteConfig.getInstance().getBoolean("android_pool_subcomments");
        prepareSubCommentPool();

        commentIds = new ArrayList<>();
        commentsById.clear();
        commentRequestInFlight.set(false);
        additionalRequestInFlight.set(false);
        hasMore = false;
        loadingAdditional = false;
        firstLoad = false;
        initialized = false;
        bottomMessageId = 0;
        topMessageId = 0;
        // The saved sort setting must be an Integer, or the cast fails.
        sortType = (Integer) AccountManager.getSettings().get("sortComments");
        filterType = 0;
        filterSortView.setVisibility(INVISIBLE);

        refreshSortLabel();
        refreshFilterLabel();
        updateCommentCount();
        updateExpire();
        updateHeaderDetails();
        updateAvatar();
        updateSubCommentAvatar();
        updateBackImage();
        updateScreenshotLabel();
        enableScroll();

        commentsRecyclerView.scrollToPosition(0);
        commentAdapter.notifyDataSetChanged();

        // Without preset details, the page's content layout is hidden and both skeletons show at
        // full alpha until the first response fades them out.
        if (messageDetails == null) {
            pageActivity.contentLayout2.setVisibility(INVISIBLE);
            contentLoadingView.setAlpha(1.0F);
            contentLoadingView.setVisibility(VISIBLE);
            headerLoadingView.setAlpha(1.0F);
            headerLoadingView.setVisibility(VISIBLE);
        }
        else {
            headerLoadingView.setVisibility(GONE);
            contentLoadingView.setVisibility(GONE);
        }

        startAgoTimer();
        fetchComments();
        setupGetMessagesTimer(5);
    }

    /**
     * Returns at once when the filter is unchanged. With reload false, only the label changes and
     * the current comments stay.
     */
    public void setFilterType(int newFilterType, boolean reload) {
        if (filterType == newFilterType) {
            return;
        }

        filterType = newFilterType;
        refreshFilterLabel();

        if (reload) {
            resetState();
        }
    }

    public void setSortType(int newSortType, boolean reload) {
        if (sortType == newSortType) {
            return;
        }

        sortType = newSortType;
        refreshSortLabel();

        if (reload) {
            resetState();
        }
    }

    /**
     * Computes commentsScrollOffset, the bar's top margin while the header row is fully at the
     * top: header row height minus 34 dp, the header view's height, and the space the progress bar
     * takes. Example at 3 px per dp: a 400 px row, a 132 px header and no progress bar give 400 -
     * (102 + 132) = 166. A layout listener repeats this when the row's height changes, and a
     * synchronous measure gives a first value.
     */
    private void setFilterInitialLocation(CommentViewHolder holder) {
        final LinearLayout mainMessage = (LinearLayout) holder.itemView.findViewById(R.id.pageMessageFullMessageRoot);
        final int[] height = {0};
        mainMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = bottom - top;
                // The listener keeps the last height in a one-element array because an anonymous
                // class cannot reassign a local variable.
                if (height[0] == newHeight) {
                    return;
                }
                height[0] = newHeight;

                int messageTop = progressBar != null && progressBar.getVisibility() != GONE
                        ? progressBar.getHeight() + ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams()).topMargin
                        : 0;

                int headerViewHeight = headerView.getHeight();
                // A header height of 0, which happens before layout, is replaced by 44 dp.
                int headerOffset = headerViewHeight == 0 ? (int) BridaNor.dpToPx(44.0F) : headerViewHeight;
                commentsScrollOffset = height[0] - (BridaNor.dpToPx(34.0F) + headerOffset + messageTop);
                headerHeight = height[0];

                updateFilterPosition(0);

                // Setting the bar GONE and then VISIBLE 10 ms later makes it lay out again at its
                // new margin.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterSortView.setVisibility(GONE);
                        filterSortView.setVisibility(VISIBLE);
                    }
                }, 10L);
            }});

        mainMessage.requestLayout();
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the height the row
        // asks for, regardless of the list's size.
        mainMessage.measure(0, 0);

        filterSortView.invalidate();
        filterSortView.requestLayout();

        // If the measured height matches the one already applied, the offset is already correct.
        if (headerHeight != 0 && headerHeight == mainMessage.getMeasuredHeight()) {
            return;
        }

        commentsScrollOffset = mainMessage.getMeasuredHeight() -
                (BridaNor.dpToPx(34.0F) + headerView.getHeight());
        headerHeight = mainMessage.getMeasuredHeight();

        updateFilterPosition(0);

        filterSortView.setVisibility(GONE);
        filterSortView.setVisibility(VISIBLE);
    }

    /**
     * Keeps the sort/filter bar just below the header row. While position 0 is the first visible
     * item, the margin is commentsScrollOffset minus the list's scroll offset, floored at 0. Once
     * the header scrolls off, the margin is 0. Example: an offset of 166 scrolled by 100 gives 66,
     * and by 200 gives 0.
     */
    public void updateFilterPosition(int dy) {
        if (commentsScrollOffset == 0.0F) {
            return;
        }

        // Once the bar is pinned at 0, scrolls with positive dy cannot move it down again, so they
        // are skipped.
        if (atTopFlag && dy > 0) {
            return;
        }
        int pos = layoutManager.findFirstVisibleItemPosition();
        boolean atTop = pos == 0;

        float topOffset = 0.0F;
        if (atTop) {
            topOffset = commentsScrollOffset -
                    commentsRecyclerView.computeVerticalScrollOffset();
        }

        if (topOffset < 0.0F) {
            topOffset = 0.0F;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) filterSortView.getLayoutParams();
        lp.topMargin = (int) topOffset;
        filterSortView.setLayoutParams(lp);
        filterSortView.requestLayout();

        atTopFlag = topOffset == 0.0F;
    }

    public void composeReply(int commentId) {
        composeMessage(commentId, false);
    }

    public void composeMessage(int commentId, boolean editing) {
        startNewMessage(commentId, editing, 0);
    }

    /**
     * Opens the composer activity for a result. When commentId > 0 and editing, it passes that
     * comment's id, parent and allowed time, so the comment must be in commentsById. Without
     * editing, commentId becomes the parent. replyId goes in the commentId extra and names the
     * comment being answered, or 0 for none.
     */
    public void startNewMessage(int commentId, boolean editing, int replyId) {
        Intent markerIntent = new Intent(pageActivity.getApplicationContext(), PageNewMessageActivity.class);
        markerIntent.putExtra("commentId", replyId);
        if (commentId > 0) {
            if (editing) {
                markerIntent.putExtra("expireTime", commentsById.get(Integer.valueOf(commentId)).timeAllowed);
                markerIntent.putExtra("messageId", commentId);
                markerIntent.putExtra("parentId", commentsById.get(Integer.valueOf(commentId)).parentId);
            } else {
                markerIntent.putExtra("parentId", commentId);
            }
        }

        markerIntent.putExtra("pageId", pageId);
        markerIntent.putExtra("pagePassword", pagePassword);
        pageActivity.startActivityForResult(markerIntent, PageActivity.newMessageRequestCode);
        pageActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * A reply to a comment is composed under the message, with the comment as the reply target.
     */
    private void openReply(int replyId) {
        startNewMessage(messageId, false, replyId);
    }

    /**
     * Opens the page's reply view for the comment together with this message's details.
     */
    public void openReplies(int commentId, CommentViewHolder holder) {
        PageActivity.PageDetails commentDetails = commentsById.get(commentId);

        pageActivity.showReplies(commentDetails, messageDetails, holder, true);
    }

    /**
     * Handles responses for both fetchComments and loadMoreComments. additional tells which one,
     * so the right timestamp is compared and the right in-flight flag cleared. The view is held
     * weakly, so a pending request does not keep a closed view alive.
     */
    private class MessageLoadCallback implements ApiClient.ApiCallback {

        public boolean additional = false;
        private WeakReference<PageMessageActivity> activityRef;

        public MessageLoadCallback(PageMessageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object object) {
            WeakReference<PageMessageActivity> ref = activityRef;
            if (ref == null) {
                return;
            }
            PageMessageActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            // Anything other than a JSON object, or one without a non-empty messageDetails, is
            // treated as an invalid message.
            if (object.getClass() == JSONObject.class) {
                try {
                    JSONObject msgJson = (JSONObject) object;
                    if (!msgJson.has("messageDetails") || msgJson.getJSONObject("messageDetails") == null
                            || msgJson.getJSONObject("messageDetails").length() == 0) {
                        PageMessageActivity.this.handleInvalidMessage();
                        return;
                    }

                    // Password, response time, server update stamp and friend status are read
                    // before the staleness check, so they take effect even from a response that is
                    // then dropped.
                    try {
                        if (msgJson.has("pw")) {
                            PageMessageActivity.this.handlePassword(msgJson.getJSONObject("pw"));
                        }
                    }
                    catch (Exception ignored) {}

                    // Example: a response with time 1000 that arrives after the stamp moved to
                    // 1010 is dropped before anything merges. A response without a time (0) is
                    // never dropped by that check.
                    long responseTime;
                    try {
                        if (msgJson.has("time")) {
                            responseTime = msgJson.getLong("time");
                        } else {
                            responseTime = 0L;
                        }
                    }
                    catch (Exception e) {
                        responseTime = 0L;
                    }

                    try {
                        if (msgJson.has("lastUpdate")) {
                            activity.lastServerUpdate = msgJson.getLong("lastUpdate");
                        }
                    }
                    catch (Exception ignored) {}

                    try {
                        if (msgJson.has("fstatus")) {
                            activity.handleFriendStatus(msgJson.getJSONObject("fstatus"));
                        }
                    }
                    catch (Exception ignored) {}

                    // ignore responses that belong to an older request
                    if (responseTime > 0L && responseTime != (additional ? activity.lastRequestTimeMore : activity.lastRequestTime)) {
                        return;
                    }

                    // Media info is merged into the page before applyMessages, which reads
                    // pageActivity.mediaJson for edited items.
                    try {
                        if (msgJson.has("media")) {
                            activity.pageActivity.mergePageJson(PageActivity.getSubObject(msgJson, "media"));
                        }
                    } catch (Exception ignored) {}

                    activity.applyMessages(msgJson, additional);
                }
                catch (Exception e) {
                    PageMessageActivity.this.handleInvalidMessage();
                }
            }
            else {
                PageMessageActivity.this.handleInvalidMessage();
            }

            // A successful next-page response also stops the refresh timer. An error restarts the
            // timer instead, so the page is retried every 3 s.
            if (additional) {
                activity.additionalRequestInFlight.set(false);
                activity.stopRefreshTimer();
            }
            else {
                activity.commentRequestInFlight.set(false);
            }
        }

        @Override
        public void onError(VolleyError err) {
            WeakReference<PageMessageActivity> ref = activityRef;
            if (ref == null) {
                return;
            }
            PageMessageActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            if (additional) {
                activity.additionalRequestInFlight.set(false);
                PageMessageActivity.this.restartRefreshTimer();
            }
            else {
                activity.commentRequestInFlight.set(false);
            }
        }
    }

    /**
     * Runs refreshVisibleComments now and then every delay seconds; delay 1.0 gives 1000 ms. A
     * running timer with the same period is kept unless forceReset. Otherwise it is cancelled, and
     * a new one starts only while the view is visible. The task runs on the timer's thread, so its
     * view changes are posted to the UI thread.
     */
    public void scheduleAgoTimer(float delay, boolean forceReset) {
        if (agoTimer != null) {

            if (delay == agoTimerPeriod && !forceReset) {
                return;
            }

            agoTimer.cancel();
        }

        if (getVisibility() != VISIBLE) {
            return;
        }

        TimerTask task =
                new TimerTask() {
                    @Override
                    public void run() {
                        refreshVisibleComments();
                    }
                };

        agoTimer = new Timer();
        agoTimer.scheduleAtFixedRate(task, 0L, (long) (1000.0F * delay));
        agoTimerPeriod = delay;
    }

    public void setupAgoTimer(float delay) {
        scheduleAgoTimer(delay, false);
    }

    /**
     * Replaces any poll timer, only while visible. The first fetchComments runs after delay
     * seconds (5 gives 5000 ms) and then every 10000 ms, on the timer's thread.
     */
    public void setupGetMessagesTimer(int delay) {
        stopMessagesTimer();

        if (getVisibility() != VISIBLE) {
            return;
        }

        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(new PollTimerTask(this), delay * 1000, 10000);
    }

    /**
     * Static and holding the view weakly, so a scheduled timer does not keep a discarded view
     * alive. Once the reference is cleared, each run does nothing.
     */
    private static class RefreshTimerTask extends TimerTask {
        private WeakReference<PageMessageActivity> activityRef;

        @Override
        public void run() {
            PageMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.refreshAdditional();
        }

        private RefreshTimerTask(PageMessageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Same weak holding as RefreshTimerTask. Each run starts a poll, which fetchComments drops if
     * one is already in flight.
     */
    private static class PollTimerTask extends TimerTask {
        private WeakReference<PageMessageActivity> activityRef;

        @Override
        public void run() {
            PageMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.fetchComments();
        }

        private PollTimerTask(PageMessageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Paging needs a page id, so a pageId of 0 skips it.
     */
    private void refreshAdditional() {
        if (this.pageId > 0) {
            loadMoreComments();
        }
    }

    public void refreshComments() {
        fetchComments();
    }

    /**
     * compareAndSet allows only one poll in flight, so a timer tick that finds one outstanding
     * does nothing. MessageLoadCallback clears the flag when the request ends.
     */
    private synchronized void fetchComments() {
        if (!commentRequestInFlight.compareAndSet(false, true)) {
            return;
        }
        MessageLoadCallback callback = new MessageLoadCallback(this);
        callback.additional = false;
        ApiClient.request(commentRequest, getMessageParams(), callback);
    }

    /**
     * Sends the next-page request only when a message and page are loaded, the first page has
     * arrived, the server reported more, and no next-page request is outstanding. It uses the
     * commentRequest tag and puts loadAdditional=1 in the body.
     */
    private synchronized void loadMoreComments() {
        if (pageId != 0 && messageId != 0) {
            if (!firstLoad) {
                return;
            }
            if (!hasMore) {
                return;
            }
            if (!additionalRequestInFlight.compareAndSet(false, true)) {
                return;
            }
            loadingAdditional = true;
            MessageLoadCallback callback = new MessageLoadCallback(this);
            callback.additional = true;
            ApiClient.request(commentRequest, buildMessageParams(true), callback);
        }
    }

    private Map getMessageParams() {
        return buildMessageParams(false);
    }

    /**
     * Builds the body shared by polls and next pages. messageIds is a JSON array of every known
     * id, top-level and reply, such as [12,15,40], or an empty string when there are none. The
     * request time in seconds is stamped into the field for this kind of request and sent as time,
     * which the callback compares against.
     */
    private Map buildMessageParams(boolean additional) {
        String msgs;
        if (commentsById.size() > 0) {
            try {
                msgs = new JSONArray(commentsById.keySet()).toString();
            }
            catch (Exception e) {
                msgs = "";
            }
        }
        else {
            msgs = "";
        }

        JSONObject comms = buildCommentsMap();
        // An empty map is sent as an empty string rather than as an empty JSON object.
        String commsItems = comms != null && comms.length() > 0 ? comms.toString() : "";

        if (additional) {
            lastRequestTimeMore = new Date().getTime() / 1000L;
        }
        else {
            lastRequestTime = new Date().getTime() / 1000L;
        }

        Map params = new HashMap();
        params.put("sortType", "" + sortType);
        params.put("filterType", "" + filterType);
        params.put("pageId", "" + pageId);
        params.put("messageId", "" + messageId);
        params.put("topMessageId", "" + topMessageId);
        params.put("bottomMessageId", "" + bottomMessageId);
        // Flags are sent as "1" or "0" strings; firstLoad is "1" while no response has been
        // applied yet.
        params.put("firstLoad", !firstLoad ? "1" : "0");
        params.put("loadAdditional", additional ? "1" : "0");
        params.put("hasMore", !hasMore ? "0" : "1");
        params.put("lastServerUpdate", "" + lastServerUpdate);
        params.put("time", additional ? "" + lastRequestTimeMore : "" + lastRequestTime);
        params.put("commentsLastId", commsItems);
        params.put("messageIds", msgs);
        params.put("tier", "" + tier);
        return params;
    }

    // highest known reply id per comment
    private synchronized JSONObject buildCommentsMap() {
        JSONObject object = new JSONObject();
        for (Integer commentId : subCommentIds.keySet()) {
            try {
                ArrayList<Integer> list = subCommentIds.get(commentId);
                int lastId = 0;
                if (list != null && list.size() > 0) {
                    // Replies may be appended or prepended, so the larger of the two ends is
                    // taken: [30, 22, 10] and [10, 22, 30] both give 30. A comment with no replies
                    // maps to "0".
                    lastId = Math.max(list.get(0), list.get(list.size() - 1));
                }
                object.put("" + commentId, "" + lastId);
            } catch (Exception ignored) {}
        }
        return object;
    }

    /**
     * Sets fonts and listeners once per created holder. Click handlers look up the id at click
     * time from getAdapterPosition() - 1, so a holder that moves or is rebound acts on its current
     * row. Like and dislike touches feed gesture detectors that vote 1 or 2, and the score opens
     * the menu. An exception anywhere leaves the remaining listeners unset.
     */
    public void setupCommentFontAndValues(final CommentViewHolder a) {
        try {
            a.messageTextView.setTypeface(BridaNor.getBarlowRegular());

            // When the page has unread messages, comment text is drawn at 20 dip.
            if (pageActivity.hasUnreadMessages) {
                a.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
            }

            a.likeButton.setTypeface(BridaNor.getIconFont());
            a.dislikeButton.setTypeface(BridaNor.getIconFont());
            a.manageButton.setTypeface(BridaNor.getIconFont());

            if (a.replyView != null) {

                String value = a.replyView.getText().toString();
                a.replyView.setText(value);
            }

            if (a.replyView != null) {
                a.replyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppStorage.animateTap(a.replyView);

                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReply(commentId);

                    }
                });
            }

            a.linkPreviewView.clickListener = new LinkPreviewView.PreviewClickListener() {
                @Override
                public void onPreviewClicked() {
                    PageMessageActivity.this.openCommentLink(a);
                }
            };

            // Reply holders get the reply options and the same vote gestures. Their avatar click
            // does nothing here; avatarView and subAvatarView use the same id, and
            // SubCommentListAdapter sets the profile click when binding.
            if (a instanceof SubCommentViewHolder) {
                a.manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSubCommentOptions(a);
                    }
                });

                final GestureDetector gesture = createTouchGestures(a);
                a.scoreSwitcher.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gesture.onTouchEvent(e);
                        return false;
                    }
                });

                final GestureDetector gestureComment = createCommentGestures(a);
                final GestureDetector gestureSubComment = createSubCommentGestures(a);

                a.likeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureComment.onTouchEvent(e);
                        return false;
                    }
                });

                a.dislikeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureSubComment.onTouchEvent(e);
                        return false;
                    }
                });

                a.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            }
            else {
                // Top-level comments: the dot, the icon, the count and both reply buttons open the
                // reply view, and both load buttons load more replies.
                a.dotTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReplies(commentId, a);
                    }
                });

                a.messageIconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReplies(commentId, a);
                    }
                });

                a.countTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReplies(commentId, a);
                    }
                });

                a.replyTopIcon.setTypeface(BridaNor.getIconFont());
                a.replyBottomIcon.setTypeface(BridaNor.getIconFont());

                a.dotTextView.setTypeface(BridaNor.getIconFont());
                a.messageIconButton.setTypeface(BridaNor.getIconFont());

                a.replyTopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReplies(commentId, a);
                    }
                });

                a.replyBottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        openReplies(commentId, a);
                    }
                });

                a.replyBottomLoadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        loadMoreReplies(commentId, a);
                    }
                });

                a.replyTopLoadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        loadMoreReplies(commentId, a);
                    }
                });

                // The reply action is hidden when the page has readOnly 3 and the user is not a
                // moderator.
                a.replyView.setVisibility(pageActivity.readOnly == 3 && pageActivity.moderatorLevel == 0 ? INVISIBLE : VISIBLE);

                a.manageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);
                        PageActivity.PageDetails subDetails = commentsById.get(commentId);
                        showCommentOptions(subDetails, a);
                    }
                });

                final GestureDetector gestureComment = createCommentGestures(a);
                final GestureDetector gestureSubComment = createSubCommentGestures(a);

                a.likeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureComment.onTouchEvent(e);
                        return false;
                    }
                });

                a.dislikeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureSubComment.onTouchEvent(e);
                        return false;
                    }
                });

                final GestureDetector gesture = createTouchGestures(a);
                a.scoreSwitcher.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gesture.onTouchEvent(e);
                        return false;
                    }
                });

                a.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int cell = a.getAdapterPosition() - 1;
                        int commentId = commentIds.get(cell);

                        PageActivity.PageDetails subDetails = commentsById.get(commentId);
                        pageActivity.showProfile(subDetails);
                    }
                });
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * A single tap votes 1, which counts as a like; a double tap or long press opens the item
     * menu. A null holder means the message header, so the vote goes to voteMessage. onDown
     * returns true because GestureDetector needs the down event to recognise the rest of a
     * gesture. The touch listeners return false, so the button still receives the events.
     */
    private GestureDetector createCommentGestures(final CommentViewHolder holder) {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                showMessageMenu(holder);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                showMessageMenu(holder);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (holder == null) {
                    voteMessage(1);
                }
                else {
                    voteComment(1, holder);
                }

                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Same gestures as createCommentGestures, except that a single tap votes 2, which counts as a
     * dislike; it is attached to dislike buttons.
     */
    private GestureDetector createSubCommentGestures(final CommentViewHolder holder) {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                showMessageMenu(holder);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                showMessageMenu(holder);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (holder == null) {
                    voteMessage(2);
                }
                else {
                    voteComment(2, holder);
                }

                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Every gesture opens the item menu; this detector is used on score views.
     */
    private GestureDetector createTouchGestures(final CommentViewHolder holder) {
        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                showMessageMenu(holder);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                showMessageMenu(holder);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showMessageMenu(holder);
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Finds the tapped row's details the same way as the options and vote paths. A null holder
     * means the message, a reply uses its parent's position and its own, and a comment uses its
     * position minus 1.
     */
    private void showMessageMenu(CommentViewHolder holder) {
        if (holder == null) {
            pageActivity.openMessageMenu(messageDetails);
            return;
        }
        if (holder instanceof SubCommentViewHolder) {
            SubCommentViewHolder subHolder = ((SubCommentViewHolder) holder);
            int pos = subHolder.getAdapterPosition();
            int superPos = subHolder.parentHolder.getAdapterPosition() - 1;

            int superId = commentIds.get(superPos);
            int commentId = subCommentIds.get(superId).get(pos);

            PageActivity.PageDetails pDetails = commentsById.get(commentId);
            pageActivity.openMessageMenu(pDetails);
            return;
        }
        int pos = holder.getAdapterPosition() - 1;
        int commentId = commentIds.get(pos);

        PageActivity.PageDetails pDetails = commentsById.get(commentId);
        pageActivity.openMessageMenu(pDetails);
    }

    /**
     * Opens the link of the comment or reply that owns the preview, if it has one.
     */
    private void openCommentLink(CommentViewHolder holder) {
        PageActivity.PageDetails pDetails;
        if (holder instanceof SubCommentViewHolder) {

            SubCommentViewHolder subHolder = ((SubCommentViewHolder) holder);
            int pos = subHolder.getAdapterPosition();
            int superPos = subHolder.parentHolder.getAdapterPosition() - 1;

            int superId = commentIds.get(superPos);
            int commentId = subCommentIds.get(superId).get(pos);

            pDetails = commentsById.get(commentId);
        }
        else {
            int pos = holder.getAdapterPosition() - 1;
            int commentId = commentIds.get(pos);

            pDetails = commentsById.get(commentId);
        }

        if (pDetails != null) {
            try {
                PageActivity.LinkPreview linkPreview = pDetails.linkPreview;
                if (linkPreview != null) {
                    PageActivity.openLink(linkPreview.getUrl());
                }
            }
            catch (Exception ignored) {}
        }

    }

    /**
     * Called when a reply page ends; more is false when the server reported no more replies. Both
     * load buttons return and the spinners hide, and with no more replies both load-more rows are
     * hidden. The row is found by stable id, so an offscreen comment only gets its details
     * updated. The comment must still be in commentsById.
     */
    public void finishLoadingReplies(int commentId, boolean more) {
        PageActivity.PageDetails subDetails = commentsById.get(commentId);
        subDetails.loadingReplies = 0;
        subDetails.hasMoreReplies = more;

        CommentViewHolder commentHolder = ((CommentViewHolder) commentsRecyclerView.findViewHolderForItemId(commentId));
        if (commentHolder != null) {
            commentHolder.replyTopLoadButton.setVisibility(VISIBLE);
            commentHolder.replyBottomLoadButton.setVisibility(VISIBLE);
            commentHolder.replyBottomLoadProgress.setVisibility(INVISIBLE);
            commentHolder.replyTopLoadProgress.setVisibility(INVISIBLE);

            if (!more) {
                commentHolder.replyTopHolder.setVisibility(GONE);
                commentHolder.replyBottomHolder.setVisibility(GONE);
            }
        }
    }

    /**
     * commentCountView belongs to the header row, so nothing changes until bindTopViews has run.
     */
    public void updateCommentCount() {
        if (messageDetails == null) {
            return;
        }

        if (commentCountView != null) {
            commentCountView.setText("" + messageDetails.numComments);
        }
    }

    /**
     * The preview's height depends on its type. The page password is put in the shared cache under
     * the page key before the preview gets the page id. At tier 1 the preview uses parentId as its
     * message id.
     */
    private void updateLinkPreview() {
        if (linkPreviewView == null) {
            return;
        }

        if (messageDetails.linkPreview != null) {
            linkPreviewView.setVisibility(VISIBLE);

            linkPreviewView.getLayoutParams().height = (int) BridaNor.getNotificationHeight(messageDetails.linkPreview.type);

            BridaNor.cacheValue("page." + pageId,
                    new BridaNor.CachedValue(pagePassword, false));
            PageActivity.LinkPreview linkPreview = messageDetails.linkPreview;
            linkPreviewView.setPreviewData(
                    linkPreview.type,
                    linkPreview.getUrl(),
                    messageDetails.linkPreview.getTitle(),
                    pageId,
                    tier == 1 ? messageDetails.parentId : messageDetails.id,
                    messageDetails.linkPreview.id,
                    false
            );
        }
        else {
            linkPreviewView.setVisibility(GONE);
        }
    }

    /**
     * Shows the screenshot count text in the header when the message has any screenshots, and
     * hides it otherwise. Needs the header row bound.
     */
    private void updateScreenshotLabel() {
        CommentViewHolder holder = topHolder;
        if (holder != null) {
            RelativeLayout screenshotView = holder.screenshotView;
            if (screenshotView != null) {
                if (messageDetails != null && messageDetails.screenshots != 0) {
                    screenshotView.setVisibility(VISIBLE);
                    topHolder.screenshotSwitcher.setText(PageActivity.getScreenshotText(messageDetails));
                }
                else {
                    screenshotView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Shows the header spinner while comments are expected but none are loaded. If the field is
     * still null, this call only takes the bar from topHolder, so the visibility is applied on the
     * next call.
     */
    private void updateProgressBar() {
        if (progressBar != null) {
            if (commentIds.size() == 0 && messageDetails.numComments > 0) {
                progressBar.setVisibility(VISIBLE);
            }
            else {
                progressBar.setVisibility(GONE);
            }
        } else if (topHolder != null && topHolder.progressBar != null) {
            progressBar = topHolder.progressBar;
        }
    }

    /**
     * Unlike updateProgressBar, this takes the bar from topHolder and hides it in the same call.
     */
    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        } else if (topHolder != null) {
            progressBar = topHolder.progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns a pooled holder that is not bound to any position, or null. getRecycledView removes
     * what it returns from the pool, so up to six holders are taken, and the ones that fail the
     * check are not put back.
     */
    private RecyclerView.ViewHolder findRecycledHolder(RecyclerView.RecycledViewPool pool, int viewType) {
        if (pool == null) {
            return null;
        }
        synchronized (pool) {
            int attempts = 0;
            RecyclerView.ViewHolder holder;
            // skip holders that are still bound to a position
            for (holder = pool.getRecycledView(viewType); attempts < 5 && holder != null && (holder.getLayoutPosition() >= 0 || holder.getOldPosition() >= 0 || holder.getAdapterPosition() >= 0); holder = pool.getRecycledView(viewType), attempts++) {}
            if (holder != null && holder.getLayoutPosition() < 0 && holder.getOldPosition() < 0 && holder.getAdapterPosition() < 0) {
                return holder;
            }
            return null;
        }
    }

    /**
     * One holder class for all outer rows. The constructor looks up header fields for type 0,
     * comment fields for type 1, and nothing for type 2; fields of the other types stay null.
     * bindComment inflates hiddenView the first time the comment is hidden.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        protected View hiddenView;
        protected AppCompatButton likeButton;
        protected AppCompatButton dislikeButton;
        protected TextSwitcher scoreSwitcher;
        protected TextView score1TextView;
        protected TextView score2TextView;
        protected TextView commentCountView;
        protected Button commentIconButton;
        protected TextView messageTextView;
        protected RelativeLayout mediaView;
        protected ProgressBar progressBar;
        protected RelativeLayout screenshotView;
        protected TextView screenshotIconTextView;
        protected TextSwitcher screenshotSwitcher;
        protected TextView screenshotText1;
        protected TextView screenshotText2;
        protected LinkPreviewView linkPreviewView;
        protected RelativeLayout rootView;
        protected RelativeLayout bubbleView;
        protected RelativeLayout innerBubbleView;
        protected RelativeLayout headerAndMessageView;
        protected CardView mediaCardView;
        protected ImageView mediaImageView;
        protected ImageView avatarView;
        protected TextView usernameView;
        protected TextView dateView;
        protected Button manageButton;
        protected View containerView;
        protected TextView replyView;
        protected Button messageIconButton;
        protected TextView countTextView;
        protected TextView dotTextView;
        protected RecyclerView subRecyclerView;
        protected View replyTopHolder;
        protected View replyBottomHolder;
        protected View replyTopButton;
        protected View replyBottomButton;
        protected TextView replyTopIcon;
        protected TextView replyTopNumber;
        protected TextView replyTopText;
        protected TextView replyBottomIcon;
        protected TextView replyBottomNumber;
        protected TextView replyBottomText;
        protected TextView replyTopLoadButton;
        protected TextView replyBottomLoadButton;
        protected ProgressBar replyTopLoadProgress;
        protected ProgressBar replyBottomLoadProgress;

        public CommentViewHolder(View view, int type) {
            super(view);

            if (type == 2) {
                // Loading rows have no child views to look up.
                return;
            }

            // For the header row, the method returns before the comment lookups.
            if (type == 0) {
                likeButton = view.findViewById(R.id.pageMessageLikeButton);
                dislikeButton = view.findViewById(R.id.pageMessageDislikeButton);
                scoreSwitcher = view.findViewById(R.id.pageMessageScoreTextView);
                score1TextView = view.findViewById(R.id.pageMessageScore1TextView);
                score2TextView = view.findViewById(R.id.pageMessageScore2TextView);
                commentCountView = view.findViewById(R.id.pageMessageCommentTextView);
                commentIconButton = view.findViewById(R.id.pageMessageCommentIconButton);
                messageTextView = view.findViewById(R.id.pageMessageTextView);
                mediaView = view.findViewById(R.id.pageMessageMediaView);
                progressBar = view.findViewById(R.id.pageMessageProgressBar);
                screenshotView = view.findViewById(R.id.pageMessageScreenshotView);
                screenshotIconTextView = view.findViewById(R.id.pageMessageScreenshotIconTextView);
                screenshotSwitcher = view.findViewById(R.id.pageMessageScreenshotTextSwitcher);
                screenshotText1 = view.findViewById(R.id.pageMessageScreenshotText1);
                screenshotText2 = view.findViewById(R.id.pageMessageScreenshotText2);
                linkPreviewView = view.findViewById(R.id.pageMessageLinkPreviewView);
                return;
            }

            rootView = view.findViewById(R.id.pageMessageCommentRootView);
            bubbleView = view.findViewById(R.id.pageMessageCommentBubbleView);
            innerBubbleView = view.findViewById(R.id.pageMessageCommentInnerBubbleView);
            headerAndMessageView = view.findViewById(R.id.pageMessageCommentHeaderAndMessage);

            mediaCardView = view.findViewById(R.id.pageMessageCommentMediaView);
            mediaImageView = view.findViewById(R.id.pageMessageCommentMediaImageView);

            avatarView = view.findViewById(R.id.pageMessageCommentAvatar);
            messageTextView = view.findViewById(R.id.pageMessageCommentMessage);

            usernameView = view.findViewById(R.id.pageMessageCommentUsername);
            dateView = view.findViewById(R.id.pageMessageCommentDate);
            manageButton = view.findViewById(R.id.pageMessageCommentManageButton);

            scoreSwitcher = view.findViewById(R.id.pageMessageCommentScoreTextView);
            score1TextView = view.findViewById(R.id.pageMessageCommentScore1TextView);
            score2TextView = view.findViewById(R.id.pageMessageCommentScore2TextView);

            containerView = view.findViewById(R.id.pageMessageCommentContainerView);
            likeButton = view.findViewById(R.id.pageMessageCommentLike);
            dislikeButton = view.findViewById(R.id.pageMessageCommentDislike);
            replyView = view.findViewById(R.id.pageMessageCommentReply);

            messageIconButton = view.findViewById(R.id.pageMessageCommentMessageIconButton);
            countTextView = view.findViewById(R.id.pageMessageCommentCountTextView);
            dotTextView = view.findViewById(R.id.pageMessageCommentDotTextView);
            subRecyclerView = view.findViewById(R.id.pageMessageCommentSubRecyclerView);

            replyTopHolder = view.findViewById(R.id.pageMessageCommentReplyTopHolder);
            replyBottomHolder = view.findViewById(R.id.pageMessageCommentReplyBottomHolder);

            replyTopButton = view.findViewById(R.id.pageMessageCommentReplyTopButton);
            replyBottomButton = view.findViewById(R.id.pageMessageCommentReplyBottomButton);

            replyTopIcon = view.findViewById(R.id.pageMessageCommentReplyTopIcon);
            replyTopNumber = view.findViewById(R.id.pageMessageCommentReplyTopNumber);
            replyTopText = view.findViewById(R.id.pageMessageCommentReplyTopText);

            replyBottomIcon = view.findViewById(R.id.pageMessageCommentReplyBottomIcon);
            replyBottomNumber = view.findViewById(R.id.pageMessageCommentReplyBottomNumber);
            replyBottomText = view.findViewById(R.id.pageMessageCommentReplyBottomText);

            replyTopLoadButton = view.findViewById(R.id.pageMessageCommentReplyTopLoadButton);

            replyBottomLoadButton = view.findViewById(R.id.pageMessageCommentReplyBottomLoadButton);

            replyTopLoadProgress = view.findViewById(R.id.pageMessageCommentReplyTopLoadProgress);
            replyBottomLoadProgress = view.findViewById(R.id.pageMessageCommentReplyBottomLoadProgress);
            linkPreviewView = view.findViewById(R.id.pageMessageLinkPreviewView);
        }
    }

    /**
     * Reports zero items and binds nothing. Its onCreateViewHolder takes a pre-inflated reply view when one is
     * queued and inflates one otherwise.
     */
    public class SubCommentPoolAdapter extends RecyclerView.Adapter<SubCommentViewHolder> {

        @Override
        public SubCommentViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            View view;

            if (subCommentHolderPool != null && subCommentHolderPool.size() > 0) {
                synchronized (subCommentHolderPool) {
                    // The oldest queued view is taken first.
                    view = subCommentHolderPool.get(0);
                    subCommentHolderPool.remove(0);
                }
            }
            else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pagemessage_subcomment, parent, false);
            }

            return new SubCommentViewHolder(view, type);
        }

        @Override
        public void onBindViewHolder(SubCommentViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /**
     * Holder for a reply row. parentHolder is the top-level row whose nested list contains it; it
     * is set on create and on every bind, and it is what turns a reply's position into ids. For
     * type 1, the sub* fields look up the same ids as the base fields, so they point at the same
     * views.
     */
    public class SubCommentViewHolder extends CommentViewHolder {
        public CommentViewHolder parentHolder;

        protected CardView loadMoreCardView;
        protected ImageView loadMoreAvatarView;
        protected LinearLayout loadMoreButton;
        protected TextView loadMoreRepliesView;
        protected TextView loadMoreTextView;
        protected ProgressBar loadMoreProgressBar;
        protected TextView arrowTextView;
        protected ImageView subAvatarView;
        protected Button subManageButton;
        protected Button subLikeButton;
        protected Button subDislikeButton;

        public SubCommentViewHolder(View view, int type) {
            super(view, type);

            // Type 2 looks up load-more views. SubCommentListAdapter reports only type 1, so its
            // holders take the other branch.
            if (type == 2) {
                loadMoreCardView = view.findViewById(R.id.pageSubCommentLoadMoreCardView);
                loadMoreAvatarView = view.findViewById(R.id.pageSubCommentLoadMoreAvatarView);
                loadMoreButton = view.findViewById(R.id.pageSubCommentLoadMoreButton);
                loadMoreRepliesView = view.findViewById(R.id.pageSubCommentLoadMoreButtonReplies);
                loadMoreTextView = view.findViewById(R.id.pageSubCommentLoadMoreButtonMoreText);
                loadMoreProgressBar = view.findViewById(R.id.pageSubCommentLoadMoreProgressBar);
                return;
            }

            arrowTextView = view.findViewById(R.id.subCommentArrowTextView);
            arrowTextView.setTypeface(BridaNor.getIconFont());
            subAvatarView = view.findViewById(R.id.pageMessageCommentAvatar);
            subManageButton = view.findViewById(R.id.pageMessageCommentManageButton);
            subLikeButton = view.findViewById(R.id.pageMessageCommentLike);
            subDislikeButton = view.findViewById(R.id.pageMessageCommentDislike);
        }
    }

    /**
     * Outer adapter. Position 0 is the message header, positions 1 to n follow commentIds in
     * order, and position n + 1 is the loading row while hasMore.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        public int cachedCount = 0;

        /**
         * Attaches the comment's reply list to the row. The reply adapter is kept on the comment's
         * details, not on the holder, so it survives recycling and applyMessages can notify it.
         * Each bind points it at the current holder and un-collapses it. At tier 1, reply lists
         * are hidden instead.
         */
        private synchronized void bindSubCommentList(CommentViewHolder holder, PageActivity.PageDetails details) {
            if (tier == 1) {
                holder.subRecyclerView.setVisibility(GONE);
                return;
            }

            try {

                // A holder keeps its layout manager across binds, so one is created only the first
                // time.
                if (holder.subRecyclerView.getLayoutManager() == null) {
                    LinearLayoutManager mSubLayoutManager = new LinearLayoutManager(getContext());
                    mSubLayoutManager.setRecycleChildrenOnDetach(true);
                    holder.subRecyclerView.setLayoutManager(mSubLayoutManager);
                }

                if (details.subCommentAdapter == null) {
                    details.subCommentAdapter = new SubCommentListAdapter();
                    details.subCommentAdapter.setHasStableIds(true);
                }

                RecyclerView.Adapter adapter = details.subCommentAdapter;
                ((SubCommentListAdapter) adapter).collapsed = false;
                adapter.notifyDataSetChanged();
                holder.subRecyclerView.setAdapter(details.subCommentAdapter);

                SubCommentListAdapter subAdapter = ((SubCommentListAdapter) details.subCommentAdapter);
                subAdapter.details = details;
                subAdapter.ownerAdapter = this;
                subAdapter.ownerHolder = holder;

                // A hidden comment hides its replies too; bindComment shows both when the user
                // opens the post.
                if (details.hidden) {
                    holder.subRecyclerView.setVisibility(GONE);
                }
                else {
                    holder.subRecyclerView.setVisibility(VISIBLE);
                }

            } catch (Exception ignored) {
            }

        }

        @Override
        public void onBindViewHolder(CommentViewHolder viewHolder, int position) {

            // Row 0 rebinds the header views to this holder, refreshes its parts once details
            // exist, and places the sort/filter bar from the header's height.
            if (position == 0) {

                bindTopViews(viewHolder);

                if (messageDetails != null) {
                    PageMessageActivity.this.updateCommentCount();

                    PageMessageActivity.this.updateMessageScore();

                    PageMessageActivity.this.updateMessageContent();

                    PageMessageActivity.this.updateProgressBar();

                    PageMessageActivity.this.updateScreenshotLabel();
                }

                setFilterInitialLocation(viewHolder);
                return;
            }
            int pos = position - 1;
            ArrayList<Integer> mCommentIds = PageMessageActivity.this.commentIds;

            // A position outside commentIds, or a comment missing from commentsById, is not bound,
            // and the holder keeps its old content.
            if (mCommentIds != null && mCommentIds.size() != 0 && mCommentIds.size() > pos) {
                int commentId = mCommentIds.get(pos);

                if (commentsById.containsKey(commentId)) {
                    PageActivity.PageDetails details = commentsById.get(commentId);
                    bindComment(viewHolder, details);
                    bindSubCommentList(viewHolder, details);
                }
            }
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Loading row: a fixed 50 px height with its spinner shown.
            if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pagemessage_blank, parent, false);

                CommentViewHolder a = new CommentViewHolder(view, viewType);

                a.itemView.getLayoutParams().height = 50;

                if (a.itemView.findViewById(R.id.pageMessageBlankProgressBar) != null) {
                    a.itemView.findViewById(R.id.pageMessageBlankProgressBar).setVisibility(VISIBLE);
                }

                return a;
            }

            // Header row, reused from commentPool only when usePool. Like, dislike and score
            // gestures are built with a null holder, which sends votes and menus to the message
            // itself.
            if (viewType == 0) {
                RecyclerView.ViewHolder recycledHolder = null;
                if (usePool) {
                    recycledHolder = PageMessageActivity.this.findRecycledHolder(commentPool, 0);
                }

                CommentViewHolder a;

                if (recycledHolder != null) {
                    a = (CommentViewHolder) recycledHolder;
                }
                else {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_pagemessage_comment_top, parent, false);

                    a = new CommentViewHolder(view, viewType);
                }

                a.likeButton.setTypeface(BridaNor.getIconFont());
                a.dislikeButton.setTypeface(BridaNor.getIconFont());

                a.commentCountView.setTypeface(BridaNor.getBarlowRegular());
                a.commentIconButton.setTypeface(BridaNor.getIconFont());

                // The screenshot label opens the screenshot list for messageId as it is at click
                // time.
                a.screenshotView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pageActivity.showScreenshots(messageId);
                    }
                });

                a.screenshotIconTextView.setTypeface(BridaNor.getIconFont());
                a.screenshotText1.setTypeface(BridaNor.getBarlowMedium());
                a.screenshotText2.setTypeface(BridaNor.getBarlowMedium());

                a.messageTextView.setTypeface(BridaNor.getBarlowRegular());

                if (pageActivity.hasUnreadMessages) {
                    a.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
                }

                final GestureDetector gestureComment = PageMessageActivity.this.createCommentGestures(null);
                final GestureDetector gestureSubComment = PageMessageActivity.this.createSubCommentGestures(null);

                a.likeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureComment.onTouchEvent(e);
                        return false;
                    }
                });

                a.dislikeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gestureSubComment.onTouchEvent(e);
                        return false;
                    }
                });

                final GestureDetector gesture = PageMessageActivity.this.createTouchGestures(null);
                a.scoreSwitcher.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        gesture.onTouchEvent(e);
                        return false;
                    }
                });

                // The header preview opens the link of messageDetails read at click time, so one
                // holder follows whichever message is current.
                a.linkPreviewView.clickListener = new LinkPreviewView.PreviewClickListener() {
                    @Override
                    public void onPreviewClicked() {
                        try {
                            PageActivity.PageDetails details = PageMessageActivity.this.messageDetails;
                            if (details != null) {
                                PageActivity.LinkPreview linkPreview = details.linkPreview;
                                if (linkPreview != null) {
                                    PageActivity.openLink(linkPreview.getUrl());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };

                bindTopViews(a);
                return a;
            }

            // Comment row: taken from commentPool when usePool, else the oldest pre-inflated view,
            // else a fresh inflation. Fonts and listeners are then set.
            RecyclerView.ViewHolder recycledHolder = null;
            if (usePool) {
                recycledHolder = PageMessageActivity.this.findRecycledHolder(commentPool, 1);
            }
            CommentViewHolder a;
            if (recycledHolder != null) {
                a = (CommentViewHolder) recycledHolder;
            }
            else {

                View view;
                if (commentHolderPool != null && commentHolderPool.size() > 0) {
                    synchronized (commentHolderPool) {
                        view = commentHolderPool.get(0);
                        commentHolderPool.remove(0);
                    }
                }
                else {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_pagemessage_comment, parent, false);
                }

                a = new CommentViewHolder(view, viewType);
            }

            PageMessageActivity.this.setupCommentFontAndValues(a);

            return a;
        }

        /**
         * When a row is reattached, a reply list collapsed on detach is expanded again.
         */
        @Override
        public void onViewAttachedToWindow(CommentViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            if (tier != 1 && poolSubComments) {
                RecyclerView subRecyclerView = holder.subRecyclerView;
                if (subRecyclerView != null) {
                    SubCommentListAdapter subAdapter = ((SubCommentListAdapter) subRecyclerView.getAdapter());
                    if (subAdapter != null) {
                        synchronized (subAdapter) {
                            if (subAdapter.collapsed) {
                                subAdapter.collapsed = false;
                                subAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Collapses a non-empty reply list on detach. getItemCount becomes 0, and the change
         * notice removes its rows, which SubCommentListAdapter.onViewRecycled returns to
         * subCommentPool for other rows. Skipped at tier 1 or when pooling is off.
         */
        @Override
        public void onViewDetachedFromWindow(CommentViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            if (tier != 1 && poolSubComments) {
                RecyclerView subRecyclerView = holder.subRecyclerView;
                int subCount = subRecyclerView != null && subRecyclerView.getAdapter() != null
                        ? holder.subRecyclerView.getAdapter().getItemCount() : -1;

                int pos = holder.getAdapterPosition();
                try {
                    commentIds.get(pos - 1);
                } catch (Exception ignored) {}

                if (subCount > 0) {
                    RecyclerView subList = holder.subRecyclerView;
                    if (subList != null) {
                        SubCommentListAdapter subAdapter = ((SubCommentListAdapter) subList.getAdapter());
                        synchronized (subAdapter) {
                            if (!subAdapter.collapsed) {
                                subAdapter.collapsed = true;
                                subAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        /**
         * With usePool, recycled rows also go straight into commentPool.
         */
        @Override
        public void onViewRecycled(CommentViewHolder holder) {
            super.onViewRecycled(holder);

            try {
                if (usePool) {
                    commentPool.putRecycledView(holder);
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * Points this view's header fields at the holder's views. updateMessageScore,
         * updateMessageText, updateMediaLayout and the other header updates then write into the
         * row that is currently row 0.
         */
        public void bindTopViews(CommentViewHolder viewHolder) {
            likeButton = viewHolder.likeButton;
            dislikeButton = viewHolder.dislikeButton;
            scoreSwitcher = viewHolder.scoreSwitcher;
            score1TextView = viewHolder.score1TextView;
            score2TextView = viewHolder.score2TextView;

            commentCountView = viewHolder.commentCountView;
            commentIconButton = viewHolder.commentIconButton;
            messageTextView = viewHolder.messageTextView;
            mediaView = viewHolder.mediaView;

            progressBar = viewHolder.progressBar;

            topHolder = viewHolder;
            linkPreviewView = viewHolder.linkPreviewView;
        }

        /**
         * Header, plus comments, plus the loading row. For example, 20 comments with hasMore gives
         * 22, and no comments without hasMore gives 1.
         */
        @Override
        public synchronized int getItemCount() {
            int count;
            int extra;
            try {
                count = PageMessageActivity.this.commentIds.size() + 1;
                extra = hasMore ? 1 : 0;
            }
            catch (Exception e) {
                return 1;
            }
            return count + extra;
        }

        /**
         * Stable ids: the message id for row 0, comment ids for comment rows, and 0 for the
         * loading row.
         */
        @Override
        public long getItemId(int pos) {
            int id;
            if (pos == 0) {
                id = messageId;
            }
            else {
                if (pos > commentIds.size()) {
                    return 0L;
                }
                id = commentIds.get(pos - 1);
            }
            return id;
        }

        /**
         * Types match the pool sizes set in setupViews: 0 header, 1 comment, 2 the loading row
         * past the last comment.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            if (position > commentIds.size()) {
                return 2;
            }

            return 1;
        }
    }

    /**
     * Handles the response to loadMoreReplies for one top-level comment. hasMore defaults to true
     * when missing, unreadable or on error, so the load buttons stay available.
     */
    public class SubCommentLoadCallback implements ApiClient.ApiCallback {
        public int commentId = 0;
        public WeakReference<PageMessageActivity> activityRef;

        public SubCommentLoadCallback(PageMessageActivity activity, int commentId) {
            activityRef = new WeakReference<>(activity);
            this.commentId = commentId;
        }

        @Override
        public void onSuccess(Object object) {
            PageMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            boolean more = true;
            if (object.getClass() == JSONObject.class) {
                JSONObject msgJson;
                try {
                    msgJson = (JSONObject) object;
                    if (msgJson.has("hasMore")) {
                        more = ApiClient.toBoolean(msgJson.get("hasMore"));
                    }
                    else {
                        more = true;
                    }
                } catch (Exception e) {
                    PageMessageActivity.this.finishLoadingReplies(commentId, more);
                    return;
                }

                try {
                    PageActivity.PageDetails details = activity.commentsById.get(commentId);
                    details.hasMoreReplies = more;
                    if (msgJson.has("scomments")) {
                        JSONArray subs = msgJson.getJSONArray("scomments");
                        ArrayList<Integer> list = activity.subCommentIds.get(commentId);
                        if (list == null) {
                            list = new ArrayList<>();
                            activity.subCommentIds.put(commentId, list);
                        }
                        // Example with replies [10, 11] and a batch [12, 13]. For any sortType
                        // except 1 the list becomes [10, 11, 12, 13] and range (2, 2) is inserted.
                        // For sortType 1 each reply goes to index 0, giving [13, 12, 10, 11] with
                        // range (0, 2).
                        int size = list.size();
                        for (int i = 0; i < subs.length(); i++) {
                            JSONObject subJson = subs.getJSONObject(i);
                            PageActivity.PageDetails subDetails = PageMessageActivity.this.pageActivity.new PageDetails(subJson);
                            activity.commentsById.put(subDetails.id, subDetails);
                            if (activity.sortType != 1) {
                                list.add(Integer.valueOf(subDetails.id));
                            }
                            else {
                                list.add(0, Integer.valueOf(subDetails.id));
                            }
                        }
                        if (activity.sortType != 1) {
                            details.subCommentAdapter.notifyItemRangeInserted(size, subs.length());
                        }
                        else {
                            details.subCommentAdapter.notifyItemRangeInserted(0, subs.length());
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Runs whether or not the merge succeeded, so buttons and spinners return to their
            // idle state.
            PageMessageActivity.this.finishLoadingReplies(commentId, more);
        }

        @Override
        public void onError(VolleyError err) {
            if (activityRef.get() == null) {
                return;
            }
            PageMessageActivity.this.finishLoadingReplies(commentId, true);
        }
    }

    /**
     * Nested adapter for one top-level comment, kept in that comment's details. Rows come from
     * subCommentIds.get(details.id), and while collapsed it reports 0 rows. bindSubCommentList
     * sets details, ownerAdapter and ownerHolder before the adapter is attached.
     */
    public class SubCommentListAdapter extends RecyclerView.Adapter<SubCommentViewHolder> {
        public PageActivity.PageDetails details;
        public CommentAdapter ownerAdapter;
        public CommentViewHolder ownerHolder;
        public boolean collapsed = false;

        @Override
        public void onBindViewHolder(final SubCommentViewHolder holder, int position) {
            // The owner holder is set again on every bind because the outer row that holds this
            // list can change.
            holder.parentHolder = ownerHolder;
            try {

                int commentId = subCommentIds.get(details.id).get(position);
                final PageActivity.PageDetails subDetails = commentsById.get(commentId);

                holder.subAvatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pageActivity.showProfile(subDetails);
                    }
                });

                holder.usernameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pageActivity.showProfile(subDetails);
                    }
                });

                holder.subManageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSubCommentOptions(holder);
                    }
                });

                updateScoreViews(holder, subDetails);
                bindComment(holder, subDetails);
            } catch (Exception ignored) {}
        }

        /**
         * Uses a pooled holder only if it is recyclable and not bound. Otherwise it takes a queued
         * view or inflates one, and puts the unsuitable pooled holder back. An exception returns
         * null.
         */
        @Override
        public SubCommentViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            try {
                RecyclerView.ViewHolder recycledHolder = findRecycledHolder(subCommentPool, 1);
                SubCommentViewHolder a;
                if (recycledHolder != null && recycledHolder.isRecyclable() && recycledHolder.getAdapterPosition() < 0 && recycledHolder.getLayoutPosition() < 0) {
                    a = (SubCommentViewHolder) recycledHolder;
                }
                else {

                    View view;
                    if (subCommentHolderPool != null && subCommentHolderPool.size() > 0) {
                        synchronized (subCommentHolderPool) {
                            view = subCommentHolderPool.get(0);
                            subCommentHolderPool.remove(0);
                        }
                    }
                    else {
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_pagemessage_subcomment, parent, false);
                    }

                    if (recycledHolder != null && subCommentPool != null) {
                        subCommentPool.putRecycledView(recycledHolder);
                    }
                    a = new SubCommentViewHolder(view, type);
                }

                a.parentHolder = ownerHolder;
                setupCommentFontAndValues(a);
                return a;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public void onViewRecycled(SubCommentViewHolder holder) {
            super.onViewRecycled(holder);

            try {
                if (subCommentPool != null) {
                    subCommentPool.putRecycledView(holder);
                }
            }
            catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() {
            if (collapsed) {
                return 0;
            }

            if (subCommentIds.containsKey(details.id)) {
                return subCommentIds.get(details.id).size();
            }
            return 0;
        }

        /**
         * Stable ids are reply ids; without a reply list, the position is used.
         */
        @Override
        public long getItemId(int pos) {
            if (subCommentIds.containsKey(details.id)) {
                return subCommentIds.get(details.id).get(pos);
            }

            return pos;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Seconds left before the message expires by this device's clock: deviceExpireTime minus
     * elapsedRealtime in seconds, so 5000 - 4200 = 800. No details, or an error, gives 0.
     */
    private double getRemainingDeviceTime() {
        double countdown = 0.0;
        try {
            PageActivity.PageDetails details = messageDetails;
            if (details != null) {
                countdown = details.deviceExpireTime - SystemClock.elapsedRealtime() / 1000L;
            }
        } catch (Exception ignored) {}

        return countdown;
    }

    /**
     * An infinite message shows only the trailing icon, in the default color state list. Otherwise
     * the countdown label is built and switches to the orange state list under 3600 s. The first
     * and last characters are icon glyphs at 20 sp, and the text between them is 12 sp, each with
     * its own baseline shift. The manage button gets the same color.
     */
    private void updateExpireLabel() {
        if (messageDetails == null) {
            return;
        }

        ColorStateList color1 = ResourcesCompat.getColorStateList(context.getResources(), R.color.blue_down_button_click, null);

        PageActivity.PageDetails details = messageDetails;
        if (details != null && details.infinite) {

            expireTextView.setVisibility(VISIBLE);

            SpannableStringBuilder spanStr = new SpannableStringBuilder("\uf320");

            spanStr.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), spanStr.length() - 1, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new AbsoluteSizeSpan(20, true), spanStr.length() - 1, spanStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spanStr.setSpan(new AppStorage.BaselineShiftSpan(4.0), spanStr.length() - 1, spanStr.length(), 0);

            expireTextView.setTextColor(color1);
            manageButton.setTextColor(color1);
            expireTextView.setText(spanStr);
            return;
        }

        expireTextView.setVisibility(VISIBLE);

        double countdown = getRemainingDeviceTime();

        if (countdown < 3600.0) {
            color1 = ResourcesCompat.getColorStateList(context.getResources(), R.color.orange_button, null);
        }

        String value = buildExpireText(countdown, messageDetails, expireTextView);

        SpannableStringBuilder spanStr = new SpannableStringBuilder(value);

        spanStr.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new AbsoluteSizeSpan(20, true), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new AppStorage.BaselineShiftSpan(2.0), 0, 1, 0);

        spanStr.setSpan(new AbsoluteSizeSpan(12, true), 1, spanStr.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new AppStorage.BaselineShiftSpan(1.0), 1, spanStr.length() - 1, 0);

        spanStr.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), spanStr.length() - 1, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new AbsoluteSizeSpan(20, true), spanStr.length() - 1, spanStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new AppStorage.BaselineShiftSpan(4.0), spanStr.length() - 1, spanStr.length(), 0);

        expireTextView.setTextColor(color1);
        manageButton.setTextColor(color1);
        expireTextView.setText(spanStr);
    }

    /**
     * Builds a leading glyph, the countdown from DurationFormat.formatCountdown, and a trailing
     * glyph. Under 3600 s left, the leading glyph depends on the label's current one, so
     * successive calls alternate between two glyphs. The result then differs from the label on
     * every check.
     */
    private String buildExpireText(double countdown, PageActivity.PageDetails mDetails, TextView textView) {
        String value;
        if (textView != null && textView.getText() != null && !textView.getText().equals("")) {
            value = textView.getText().toString();
        }
        else {
            value = "\uf342 " + DurationFormat.formatCountdown((int) countdown, Boolean.TRUE) + " \uf320";
        }

        if (mDetails.deviceExpireTime - SystemClock.elapsedRealtime() / 1000L < 3600.0) {
            try {
                value = !value.substring(0, 1).equals("\uf342") && !value.substring(0, 1).equals("\uf343")
                        ? "\uf343 " + DurationFormat.formatCountdown((int) countdown, Boolean.TRUE) + " \uf320"
                        : "\uf344 " + DurationFormat.formatCountdown((int) countdown, Boolean.TRUE) + " \uf320";
            } catch (Exception e) {

            }
        } else {
            value = "\uf342 " + DurationFormat.formatCountdown((int) countdown, Boolean.TRUE) + " \uf320";
        }

        return value;
    }

    /**
     * Runs on the age timer thread. An expired message closes the view with a fade. Otherwise the
     * label is rebuilt only when its text differs from a freshly built one. Both changes are
     * posted to the UI thread.
     */
    private void checkExpireLabel() {
        if (messageDetails == null) {
            return;
        }

        if (getRemainingDeviceTime() <= 0.0) {
            pageActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeView(true, true);
                }
            });
            return;
        }

        if (!expireTextView.getText().toString().equalsIgnoreCase(buildExpireText(getRemainingDeviceTime(), messageDetails, expireTextView))) {
            pageActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateExpire();
                }
            });
        }
    }

    /**
     * Loads the page's own avatar, in size "m", into the back image when the page has both an
     * account and a photo id.
     */
    private void updateBackImage() {
        if (pageActivity == null) {
            return;
        }

        int pAccountId = pageActivity.pageAccountId;
        if (pAccountId != 0) {
            int pAvatarPhoto = pageActivity.pageAvatarPhotoId;
            if (pAvatarPhoto != 0) {
                String url = PageHelper.buildPageThumbnailUrl(pAccountId, pAvatarPhoto, "m");

                try {
                    Glide.with(context).load(url).into(backImageView);
                } catch (Exception ignored) {

                }
            }
        }
    }

    public void updateHeaderDetails() {
        if (messageDetails == null) {
            return;
        }

        String name;
        if (messageDetails.displayName != null && messageDetails.displayName.length() > 0) {
            name = messageDetails.displayName;
        }
        else {
            name = messageDetails.username;
        }

        int aType = 0;
        if (pageActivity.pageOwnerId != 0) {
            if (messageDetails.accountId == pageActivity.pageOwnerId && pageActivity.pageOwnerName.length() > 0) {
                aType = 2;
            }
            else {
                aType = messageDetails.badgeType;
                aType = aType > 0 ? aType : 0;
            }
        }

        // timestamp is in seconds, so it is scaled to milliseconds for Date.
        Date date = new Date(messageDetails.timestamp * 1000L);
        SimpleDateFormat fmt = new SimpleDateFormat("M/dd/yy @ h:mma");
        String strDate = fmt.format(date);

        String editedTxt = messageDetails.editTimestamp > 0L
                ? AppStorage.getStringRes(getContext(), R.string.text_edited) : "";

        // The badge glyph is a single character right after the name, so spans from name.length()
        // to name.length() + 1 cover exactly it.
        String line1 = name + (aType > 0 ? "\uf365" : "");
        String line2 = strDate + editedTxt;

        SpannableStringBuilder ssbLine1 = new SpannableStringBuilder(line1);
        SpannableStringBuilder ssbLine2 = new SpannableStringBuilder(line2);

        ssbLine1.setSpan(new TextAppearanceSpan(context, R.style.MediumStyle), 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        if (aType > 0) {
            ssbLine1.setSpan(new AbsoluteSizeSpan(10, true), name.length(), name.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ssbLine1.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), name.length(), name.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // Badge type 1 uses the second RGB triple; the owner and other types keep the first.
            int red = 59, green = 203, blue = 86;

            if (aType == 1) {
                red = 219;
                green = 104;
                blue = 82;
            }

            ssbLine1.setSpan(new ForegroundColorSpan(Color.argb(255, red, green, blue)), name.length(), name.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        }

        // Inserting the rank span before the badge shifts the badge and its spans along with it,
        // as SpannableStringBuilder does on insert.
        if (messageDetails.rank > 0) {
            SpannableStringBuilder extraTxt = AppStorage.buildIconSpan("", messageDetails.rank, 10);
            ssbLine1.insert(name.length(), extraTxt);
        }

        nameTextView.setText(ssbLine1);
        dateTextView.setText(ssbLine2);
    }

    private void updateMessageContent() {
        updateMessageText();
        updateMediaLayout();
        updateLinkPreview();
    }

    public void updateMessage() {
        updateHeaderDetails();
        updateMessageContent();
    }

    /**
     * At tier 1 the header avatar shows the parent message's author, taken from parentDetails or
     * else from the tier-0 view's details; otherwise it shows this message's author. A positive
     * photo id loads the photo; otherwise an initials drawable is set. Errors are ignored.
     */
    public void updateAvatar() {
        if (messageDetails == null) {
            return;
        }

        try {
            if (tier == 1) {

                PageActivity.PageDetails parent = parentDetails == null ?
                        pageActivity.messageActivity.messageDetails : parentDetails;

                if (parent.avatarPhotoId > 0) {
                    Glide.with(context)
                            .load(AccountManager.buildProfileImageUrl(parent.accountId, parent.avatarPhotoId))
                            .into(avatarView);
                }
                else {
                    avatarView.setImageDrawable(null);
                    avatarView.setBackground(AppStorage.createAvatarDrawable(parent.avatarInitials, parent.avatarColor));
                }
            }
            else if (messageDetails.avatarPhotoId > 0) {
                RequestManager requestManager = Glide.with(context);
                requestManager.load(AccountManager.buildProfileImageUrl(messageDetails.accountId, messageDetails.avatarPhotoId))
                        .into(avatarView);
            }
            else {
                avatarView.setImageDrawable(null);
                avatarView.setBackground(AppStorage.createAvatarDrawable(messageDetails.avatarInitials, messageDetails.avatarColor));
            }
        } catch (Exception ignored) {}
    }

    /**
     * At tier 1 the small card shows this message's own author; tier 0 hides the card.
     */
    private void updateSubCommentAvatar() {
        if (messageDetails == null) {
            return;
        }

        if (tier == 1) {
            subCommentCardView.setVisibility(VISIBLE);
            if (messageDetails.avatarPhotoId > 0) {
                RequestManager requestManager = Glide.with(context);
                requestManager.load(AccountManager.buildProfileImageUrl(messageDetails.accountId, messageDetails.avatarPhotoId))
                        .into(subCommentAvatarView);
            }
            else {
                subCommentAvatarView.setImageDrawable(null);
                subCommentAvatarView.setBackground(AppStorage.createAvatarDrawable(messageDetails.avatarInitials, messageDetails.avatarColor));
            }
        }
        else {
            subCommentCardView.setVisibility(GONE);
        }
    }

    /**
     * Needs the header row bound. Stores score = likes - dislikes, for example 7 - 2 = 5, and
     * passes the same reaction as old and new, so only the counts change.
     */
    public void updateMessageScore() {
        if (likeButton == null || dislikeButton == null || scoreSwitcher == null) {
            return;
        }

        PageActivity.PageDetails details = messageDetails;
        int score = details.score = details.likes - details.dislikes;
        int reaction = details.reaction;
        PageHelper.updateReactionCountsAnimated(reaction, reaction, likeButton, dislikeButton, scoreSwitcher, score, initialized);
        initialized = true;
    }

    public void updateExpire() {
        updateExpireLabel();
    }

    public void refreshScreenshotLabel() {
        updateScreenshotLabel();
    }

    /**
     * Finds the parent comment's row, then the reply row in its nested list by stable id, and
     * redraws the score if that row is on screen.
     */
    public void refreshSubCommentScore(PageActivity.PageDetails subDetails) {
        SubCommentViewHolder subHolder = (SubCommentViewHolder) findCommentHolder(subDetails.parentId).subRecyclerView.findViewHolderForItemId(subDetails.id);
        if (subHolder != null) {
            updateScoreViews(subHolder, subDetails);
        }
    }

    /**
     * Tapping the current reaction removes it, and tapping the other one switches to it. Example:
     * reaction 2 with 4 likes and 3 dislikes, then like, gives 5 likes, 2 dislikes, reaction 1,
     * score 3. Like again gives 4 likes and reaction 0. Counts never drop below 0. voteTimestamp
     * lets applyMessages keep these counts against older responses. At tier 1 the mirrored holder
     * is redrawn too.
     */
    private void voteMessage(int newValue) {
        AppStorage.vibrateShort();

        PageActivity.PageDetails details = messageDetails;
        int oldValue = details.reaction;
        if (oldValue == newValue) {

            if (oldValue == 1) {
                details.likes = Math.max(0, details.likes - 1);
            }
            else if (oldValue == 2) {
                details.dislikes = Math.max(0, details.dislikes - 1);
            }

            newValue = 0;
        }
        else {

            if (newValue == 1) {
                details.likes++;
            }
            else if (newValue == 2) {
                details.dislikes++;
            }

            if (oldValue == 1) {
                details.likes = Math.max(0, details.likes - 1);
            }
            else if (oldValue == 2) {
                details.dislikes = Math.max(0, details.dislikes - 1);
            }
        }

        messageDetails.score = messageDetails.likes - messageDetails.dislikes;
        PageHelper.sendPageReaction(messageDetails.id, newValue);
        messageDetails.voteTimestamp = new Date().getTime() / 1000L;
        messageDetails.reaction = newValue;

        PageHelper.updateReactionCounts(oldValue, newValue, likeButton, dislikeButton, scoreSwitcher, messageDetails.score);
        if (tier == 1) {
            CommentViewHolder holder = parentMessageHolder;
            if (holder != null) {
                PageHelper.updateReactionCounts(oldValue, newValue, holder.likeButton, holder.dislikeButton, holder.scoreSwitcher, messageDetails.score);
            }
        }
    }

    /**
     * Finds the comment or reply details from the row position, applies the vote and redraws that
     * row's score.
     */
    private void voteComment(int newValue, CommentViewHolder holder) {
        AppStorage.vibrateShort();

        if (holder instanceof SubCommentViewHolder) {

            SubCommentViewHolder subHolder = ((SubCommentViewHolder) holder);
            int pos = subHolder.getAdapterPosition();
            int superPos = subHolder.parentHolder.getAdapterPosition() - 1;

            int superId = commentIds.get(superPos);
            int commentId = subCommentIds.get(superId).get(pos);
            PageActivity.PageDetails subDetails = commentsById.get(commentId);

            applyVote(subDetails, newValue);

            updateScoreViews(holder, subDetails);
            return;
        }
        int pos = holder.getAdapterPosition() - 1;
        int commentId = commentIds.get(pos);

        PageActivity.PageDetails subDetails = commentsById.get(commentId);

        applyVote(subDetails, newValue);

        updateScoreViews(holder, subDetails);
    }

    /**
     * Same toggle rules as voteMessage, for any details. The score is recomputed later by
     * updateScoreViews.
     */
    private void applyVote(PageActivity.PageDetails details, int newValue) {
        int oldValue = details.reaction;
        if (oldValue == newValue) {

            if (oldValue == 1) {
                details.likes = Math.max(0, details.likes - 1);
            }
            else if (oldValue == 2) {
                details.dislikes = Math.max(0, details.dislikes - 1);
            }
            newValue = 0;
        }
        else {

            if (newValue == 1) {
                details.likes++;
            }
            else if (newValue == 2) {
                details.dislikes++;
            }

            if (oldValue == 1) {
                details.likes = Math.max(0, details.likes - 1);
            }
            else if (oldValue == 2) {
                details.dislikes = Math.max(0, details.dislikes - 1);
            }
        }

        PageHelper.sendPageReaction(details.id, newValue);
        details.voteTimestamp = new Date().getTime() / 1000L;
        details.reaction = newValue;
    }

    /**
     * Half the width left after margins, in dp, rounded up. Example on a 360 dp screen: with text,
     * 360 - (10 + 32 + 64 + 24) = 230, half is 115; without text, 254, half is 127.
     */
    private int computeCommentWidth(boolean hasMessage) {
        return (int) Math.ceil((BridaNor.getScreenWidthDp() - (leftMarginDp + 32.0F + avatarSizeDp + (hasMessage ? bubbleInsetDp * 2.0F : 0.0F))) / 2.0F);
    }

    /**
     * With replies, the count views show and the reply label is plain text at 12 sp.
     */
    private void setupCommentReplyButton(CommentViewHolder a) {
        a.messageIconButton.setVisibility(VISIBLE);
        a.countTextView.setVisibility(VISIBLE);
        a.dotTextView.setVisibility(VISIBLE);
        SpannableStringBuilder ssb = new SpannableStringBuilder(AppStorage.getStringRes(context, R.string.text_reply_only));
        ssb.setSpan(new AbsoluteSizeSpan(12, true), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new AppStorage.BaselineShiftSpan(4.0), 0, ssb.length(), 0);
        a.replyView.setText(ssb);
    }

    /**
     * Without replies, the count views hide. At tier 0 the reply label gets a leading icon glyph;
     * at tier 1 it hides.
     */
    private void setupCommentReplyButtonNone(CommentViewHolder a) {
        a.messageIconButton.setVisibility(GONE);
        a.countTextView.setVisibility(GONE);
        a.dotTextView.setVisibility(GONE);

        if (a.replyView != null) {
            if (tier != 1) {
                String str = "\uf405 " + AppStorage.getStringRes(context, R.string.text_reply_only);
                SpannableStringBuilder ssb = new SpannableStringBuilder(str);

                ssb.setSpan(new AbsoluteSizeSpan(16, true), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.setSpan(new AppStorage.BaselineShiftSpan(2.0), 1, str.length(), 0);
                a.replyView.setText(ssb);
                a.replyView.setVisibility(VISIBLE);
            }
            else {
                a.replyView.setVisibility(GONE);
            }
        }
    }

    /**
     * Binds one comment or reply row. Holders are recycled between comments, so every part is set
     * on each bind, including parts that are turned off: username with rank and badge, media,
     * avatar, text, bubble style, link preview, age, reply controls, score and the hidden cover.
     */
    private void bindComment(final CommentViewHolder holder, final PageActivity.PageDetails details) {
        SpannableStringBuilder ssb = AppStorage.buildIconSpan(details.username, details.rank, 10);

        int aType = 0;
        if (pageActivity.pageOwnerId != 0) {
            if (details.accountId == pageActivity.pageOwnerId && pageActivity.pageOwnerName.length() > 0) {
                aType = 2;
            }
            else {
                aType = details.badgeType;
                aType = aType > 0 ? aType : 0;
            }
        }
        ssb.setSpan(new TextAppearanceSpan(this.context, R.style.MediumStyle), 0, details.username.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        if (aType > 0) {

            int insertLoc = ssb.length();
            ssb.append("\uf365");

            ssb.setSpan(new AbsoluteSizeSpan(10, true), insertLoc, insertLoc + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), insertLoc, insertLoc + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            int red = 59, green = 203, blue = 86;

            if (aType == 1) {
                red = 219;
                green = 104;
                blue = 82;
            }

            ssb.setSpan(new ForegroundColorSpan(Color.argb(255, red, green, blue)), insertLoc, insertLoc + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        }

        ssb.setSpan(new AbsoluteSizeSpan(14, true), 0, details.username.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        holder.usernameView.setText(ssb);
        holder.usernameView.requestLayout();

        // The message id at bind time is captured for the media callbacks.
        final int boundMessageId = messageId;

        if (holder.replyBottomHolder != null) {
            holder.replyBottomHolder.setVisibility(GONE);
        }
        if (holder.replyTopHolder != null) {
            holder.replyTopHolder.setVisibility(GONE);
        }

        // Text counts only if it is non-empty and is not already shown as a link preview whose
        // text is the link.
        boolean hasMessage = details.messageText.length() > 0
                && (details.linkPreview == null || !details.linkPreview.textIsLink);
        boolean hasMedia = details.hasMedia;
        boolean hasLinkPreview = details.linkPreview != null;

        // Only the first media entry is shown in a comment.
        if (hasMedia) {
            holder.mediaCardView.setVisibility(VISIBLE);

            try {
                JSONObject mediaJson = details.subcomments.getJSONObject(0);

                final int mediaId = mediaJson.getInt("id");
                final int detailsId = details.id;

                // Two media modes. By default, pressing shows the viewer, releasing hides it and
                // relays out the rows, and cancel cancels it. With mediaWithoutHold, tap and long
                // press both open it and record the item in lastTappedId.
                if (!BridaNor.mediaWithoutHold) {
                    holder.mediaImageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                lastTapTime = Calendar.getInstance().getTimeInMillis();
                                pageActivity.showMedia(boundMessageId, mediaId, 0, holder.mediaImageView, 1, detailsId);
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                pageActivity.hideMedia();
                                relayoutVisibleComments();
                                updateFilterPosition(0);
                            }
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                pageActivity.cancelMedia();
                            }
                            return true;
                        }
                    });
                }
                else {
                    holder.mediaImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lastTappedId = detailsId;
                            pageActivity.showMedia(boundMessageId, mediaId, 0, holder.mediaImageView, 1, lastTappedId);
                        }
                    });

                    holder.mediaImageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            lastTappedId = detailsId;
                            pageActivity.showMedia(boundMessageId, mediaId, 0, holder.mediaImageView, 1, lastTappedId);
                            return true;
                        }
                    });
                }

                float height = mediaJson.getInt("height");
                float width = mediaJson.getInt("width");

                // Height follows the image's shape: landscape is 3/4 of the width, square is
                // equal, portrait is 4/3. With 115 dp this gives 86, 115 or 153 dp, which are then
                // converted to pixels.
                int maxWidth = computeCommentWidth(hasMessage);
                int imageHeight;
                if (width > height) {
                    imageHeight = (int) (maxWidth * 0.75F);
                }
                else if (!(width < height)) {
                    imageHeight = maxWidth;
                }
                else {
                    imageHeight = (int) (maxWidth * 1.3333334F);
                }

                holder.mediaCardView.getLayoutParams().height = (int) BridaNor.dpToPx(imageHeight);
                holder.mediaCardView.getLayoutParams().width = (int) BridaNor.dpToPx(maxWidth);

                int imageId = mediaJson.getInt("id");

                // Image requests carry two headers: a page key and the serialized API header map.
                // The page password is cached under the same key first. has_cover picks the "t"
                // variant over "b", and tier 1 uses tierId in the URL.
                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String header = "";
                try {
                    header = new JSONObject(headers).toString();
                } catch (Exception ignored) {}

                BridaNor.cacheValue("page." + pageId,
                        new BridaNor.CachedValue(pagePassword, false));
                boolean hasCover = mediaJson.has("has_cover") && mediaJson.getInt("has_cover") == 1;
                LazyHeaders headersBuild = new LazyHeaders.Builder()
                        .addHeader("BridaNor-Request-ID", "page." + pageId)
                        .addHeader("BridaNor-Header", header)
                        .build();

                GlideUrl glideUrl =
                        new GlideUrl(
                                PageHelper.buildPageImageUrl(
                                        pageId,
                                        tier == 1 ? tierId : boundMessageId, imageId, hasCover ? "t" : "b"),
                                headersBuild);

                // Returning here ends bindComment, so a row bound for a finished activity gets no
                // avatar, text or reply controls.
                if (AppStorage.isActivityGone(this.context)) {
                    return;
                }

                try {
                    Glide.with(this.context)
                            .load(glideUrl)
                            .into(holder.mediaImageView);
                }
                catch (Exception ignored) {}

                // Blur views from the holder's previous comment are removed first; a blurred image
                // then gets a new full-size blur view over it.
                PageHelper.removeBlurViews(holder.mediaImageView);
                if (mediaJson.has("blurred") && mediaJson.getInt("blurred") == 1) {
                    RealtimeBlurView blurView = new RealtimeBlurView(this.context, null);
                    ViewGroup parent = (ViewGroup) holder.mediaImageView.getParent();
                    blurView.setBlurRadius(200.0F);
                    blurView.setOverlayColor(Color.parseColor("#99ffffff"));

                    AppStorage.attachView(parent, blurView);
                    blurView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    blurView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } catch (Exception ignored) {}

        }
        else {
            holder.mediaCardView.setVisibility(GONE);
        }

        // The image and background are cleared first, so a recycled row never shows the previous
        // author.
        if (holder.avatarView != null) {
            holder.avatarView.setImageDrawable(null);
            holder.avatarView.setBackground(null);

            if (details.avatarPhotoId > 0) {
                Glide.with(pageActivity)
                        .load(AccountManager.buildProfileImageUrl(details.accountId, details.avatarPhotoId))
                        .into(holder.avatarView);
            }
            else {
                holder.avatarView.setBackground(AppStorage.createAvatarDrawable(details.avatarInitials, details.avatarColor));
            }
        }

        holder.messageTextView.setTextIsSelectable(details.accountId == PageActivity.activeCount && PageActivity.textSelectionEnabled);

        // When decrypted text is already stored, it is set directly; otherwise the details object
        // fills the view itself.
        if (hasMessage) {
            holder.messageTextView.setVisibility(VISIBLE);
            if (details.decryptedText != null) {
                PageActivity.setDecryptedText(holder.messageTextView, details);
            }
            else {
                holder.messageTextView.setText("");
                details.displayText(holder.messageTextView);
            }
        }
        else {
            holder.messageTextView.setText("");

            holder.messageTextView.setVisibility(GONE);
            holder.messageTextView.setText(details.messageText);
        }

        // A comment with text gets a white bubble with 12 dp insets. Without text, the margins are
        // zero and the bubble is transparent, so the media or preview fills the row.
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) holder.innerBubbleView.getLayoutParams());
        lp.leftMargin = Math.round(BridaNor.dpToPx(bubbleInsetDp));
        lp.rightMargin = Math.round(BridaNor.dpToPx(bubbleInsetDp));
        lp.topMargin = Math.round(BridaNor.dpToPx(12.0F));

        if (hasMessage) {
            holder.bubbleView.setBackground(
                    ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.background_white_14_comment, null));
            holder.headerAndMessageView.setBackgroundColor(0);

        }
        else {

            holder.bubbleView.setBackgroundColor(0);
            holder.headerAndMessageView.setBackgroundColor(0);

            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = 0;
        }

        // With no text, the preview has no top margin and is told to draw as the main content.
        if (hasLinkPreview) {
            ViewGroup.MarginLayoutParams lp2 = ((ViewGroup.MarginLayoutParams) holder.linkPreviewView.getLayoutParams());

            if (!hasMessage) {
                lp2.topMargin = 0;
            }
            lp2.leftMargin = 0;
            lp2.rightMargin = 0;

            holder.linkPreviewView.setVisibility(View.VISIBLE);

            holder.linkPreviewView.getLayoutParams().height = (int) BridaNor.getNotificationHeight(details.linkPreview.type);

            BridaNor.cacheValue("page." + pageId,
                    new BridaNor.CachedValue(pagePassword, false));
            PageActivity.LinkPreview linkPreview = details.linkPreview;
            holder.linkPreviewView.setPreviewData(
                    linkPreview.type,
                    linkPreview.getUrl(),
                    details.linkPreview.getTitle(),
                    pageId,
                    tier == 1 ? messageDetails.parentId : messageDetails.id,
                    details.linkPreview.id,
                    !hasMessage
            );
        }
        else {
            holder.linkPreviewView.setVisibility(View.GONE);
        }

        // The age in seconds becomes a long duration plus "ago", and the age timer keeps it
        // current.
        holder.dateView.setText(DurationFormat.longDuration((int) details.getAge()) + " ago");

        holder.countTextView.setText("" + details.numReplies);

        if (details.numReplies > 0 && tier != 1) {
            setupCommentReplyButton(holder);
        }
        else {
            setupCommentReplyButtonNone(holder);
        }

        updateScoreViews(holder, details);

        // A hidden comment inflates its cover view once, at index 0 of the row. The cover's button
        // unhides the comment, its replies and the load-more row for the current sort, keeping any
        // loading state.
        if (details.hidden) {
            if (holder.hiddenView == null) {
                holder.hiddenView = ((LayoutInflater) pageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_pagecomment_hidden, holder.rootView, false);
                AppStorage.attachViewAt(holder.rootView, holder.hiddenView, 0);

                TextView textView = holder.hiddenView.findViewById(R.id.pageMessageHiddenPostTextView);
                Button button = holder.hiddenView.findViewById(R.id.pageMessageHiddenPostViewPost);

                textView.setTypeface(BridaNor.getBarlowMedium());
                button.setTypeface(BridaNor.getBarlowMedium());
                button.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.containerView.setVisibility(VISIBLE);
                        holder.hiddenView.setVisibility(GONE);
                        details.hidden = false;

                        if (holder.subRecyclerView != null) {
                            holder.subRecyclerView.setVisibility(VISIBLE);
                        }

                        if (details.hasMoreReplies) {
                            if (sortType == 1) {
                                holder.replyTopHolder.setVisibility(VISIBLE);
                            } else {
                                holder.replyBottomHolder.setVisibility(VISIBLE);
                            }
                            holder.replyTopLoadButton.setVisibility(details.loadingReplies != 0 ? INVISIBLE : VISIBLE);
                            holder.replyBottomLoadButton.setVisibility(details.loadingReplies != 0 ? INVISIBLE : VISIBLE);
                            holder.replyTopLoadProgress.setVisibility(details.loadingReplies == 0 ? INVISIBLE : VISIBLE);
                            holder.replyBottomLoadProgress.setVisibility(details.loadingReplies == 0 ? INVISIBLE : VISIBLE);
                        }
                    }
                });

            }
            else {
                holder.hiddenView.setVisibility(VISIBLE);

            }

            holder.containerView.setVisibility(GONE);
            holder.subRecyclerView.setVisibility(GONE);
        }
        else {
            holder.containerView.setVisibility(VISIBLE);

            if (holder.hiddenView != null) {
                holder.hiddenView.setVisibility(GONE);
            }

            // The load-more row is at the top for sortType 1 and at the bottom otherwise. A
            // running load shows spinners instead of buttons.
            if (details.hasMoreReplies) {
                if (sortType == 1) {
                    holder.replyTopHolder.setVisibility(VISIBLE);
                } else {
                    holder.replyBottomHolder.setVisibility(VISIBLE);
                }
                holder.replyTopLoadButton.setVisibility(details.loadingReplies != 0 ? INVISIBLE : VISIBLE);
                holder.replyBottomLoadButton.setVisibility(details.loadingReplies != 0 ? INVISIBLE : VISIBLE);
                holder.replyTopLoadProgress.setVisibility(details.loadingReplies == 0 ? INVISIBLE : VISIBLE);
                holder.replyBottomLoadProgress.setVisibility(details.loadingReplies == 0 ? INVISIBLE : VISIBLE);
            }

        }

        holder.replyBottomNumber.setText("" + details.numReplies);
        holder.replyTopNumber.setText("" + details.numReplies);
    }

    /**
     * Passes the same reaction as old and new, so only the counts and score are redrawn.
     */
    private void updateScoreViews(CommentViewHolder a, PageActivity.PageDetails details) {
        int score = details.score = details.likes - details.dislikes;
        int reaction = details.reaction;
        PageHelper.updateReactionCounts(reaction, reaction, a.likeButton, a.dislikeButton, a.scoreSwitcher, score);
    }

    private void refreshFilterLabel() {
        updateFilterLabel(false);
    }

    public void updateFilterLabel(boolean animated) {
        PageActivity.setupFilterLabel(animated, filterType, filterIconTextView, filterTitleTextView, filterTypeTextView);
    }

    private void refreshSortLabel() {
        updateSortLabel(false);
    }

    public void updateSortLabel(boolean animated) {
        PageActivity.setupSortLabel(animated, sortType, sortIconTextView,
                sortTitleTextView, sortTypeTextView);
    }

    /**
     * Called when the list reaches its bottom; no new page is requested while one is loading.
     */
    private void loadMoreIfNeeded() {
        if (hasMore && !loadingAdditional) {
            loadMoreComments();
        }
    }

    /**
     * Requests layout for each visible outer row. An error, such as a row without a holder, ends
     * the loop without a report.
     */
    public void relayoutVisibleComments() {

        LinearLayoutManager lm = ((LinearLayoutManager) commentsRecyclerView.getLayoutManager());

        try {
            for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition(); i += 1) {
                ((CommentViewHolder) commentsRecyclerView.findViewHolderForAdapterPosition(i)).itemView.requestLayout();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Cross-fades over 250 ms: the list goes from alpha 0 to 1 while both skeletons go from 1 to
     * 0. At the end the skeletons hide and their alpha is reset to 1 for the next open. The page's
     * content layout is shown at once.
     */
    private void fadeInContent() {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                commentsRecyclerView.setAlpha(interpolatedTime);
                float remaining = 1.0F - interpolatedTime;
                contentLoadingView.setAlpha(remaining);
                headerLoadingView.setAlpha(remaining);
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }

            @Override
            public boolean willChangeTransformationMatrix() {
                return false;
            }
        };
        animation.setDuration(250L);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                contentLoadingView.setVisibility(GONE);
                contentLoadingView.setAlpha(1.0F);
                headerLoadingView.setVisibility(GONE);
                headerLoadingView.setAlpha(1.0F);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        contentLoadingView.startAnimation(animation);
        pageActivity.contentLayout2.setVisibility(VISIBLE);
    }

    /**
     * Rebuilds the header media grid. The grid is cleared, a layout matching 1 to 5 entries is
     * inflated into mediaView, and bindMediaViews sets up the images.
     */
    private void updateMediaLayout() {
        if (mediaView == null) {
            return;
        }

        boolean hasMedia = messageDetails.hasMedia;

        mediaView.removeAllViews();
        if (hasMedia) {
            mediaView.setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mediaView.getLayoutParams();
            params.setMargins((int) BridaNor.dpToPx(10.0F),
                    (int) BridaNor.dpToPx(10.0F), (int) BridaNor.dpToPx(10.0F), 0);
            mediaView.requestLayout();
            mediaView.removeAllViews();
            int layoutId = 0;

            JSONArray media = messageDetails.subcomments;
            if (media != null) {
                switch (media.length()) {
                    case 1:
                        layoutId = R.layout.item_media_one;
                        break;
                    case 2:
                        layoutId = R.layout.item_media_two;
                        break;
                    case 3:
                        layoutId = R.layout.item_media_three;
                        break;
                    case 4:
                        layoutId = R.layout.item_media_four;
                        break;
                    case 5:
                        layoutId = R.layout.item_media_five;
                        break;
                }

                ((LayoutInflater) pageActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(layoutId, mediaView);

                mediaView.requestLayout();
                bindMediaViews();
            }

        } else {
            mediaView.setVisibility(View.GONE);
        }
    }

    /**
     * Same text rules as bindComment, applied to the header row.
     */
    private void updateMessageText() {
        if (messageTextView == null) {
            return;
        }

        boolean hasMessage = messageDetails.messageText.length() > 0 &&
                (messageDetails.linkPreview == null || !messageDetails.linkPreview.textIsLink);

        if (hasMessage) {
            messageTextView.setVisibility(View.VISIBLE);
            if (messageDetails.decryptedText != null) {
                PageActivity.setDecryptedText(messageTextView, messageDetails);
            }
            else {
                messageTextView.setText("");
                messageDetails.displayMessageText(messageTextView, true);
            }
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        messageTextView.setTextIsSelectable(messageDetails.accountId == PageActivity.activeCount
                && PageActivity.textSelectionEnabled);
    }

    /**
     * Sets up to five header image views. A single image gets its holder's aspect ratio from the
     * media size, through a ConstraintSet on image1's grandparent, which must be a
     * ConstraintLayout.
     */
    private void bindMediaViews() {
        ImageView image1 = mediaView.findViewById(R.id.mediaViewImage1);
        ImageView image2 = mediaView.findViewById(R.id.mediaViewImage2);
        ImageView image3 = mediaView.findViewById(R.id.mediaViewImage3);
        ImageView image4 = mediaView.findViewById(R.id.mediaViewImage4);
        ImageView image5 = mediaView.findViewById(R.id.mediaViewImage5);

        if (messageDetails.subcomments.length() == 1) {

            int imgWidth = 0;
            int imgHeight = 0;

            try {
                JSONObject mediaJson = messageDetails.subcomments.getJSONObject(0);
                imgWidth = mediaJson.getInt("width");
                imgHeight = mediaJson.getInt("height");
            } catch (Exception ignored) {
                imgHeight = 0;
            }

            ConstraintLayout layout = (ConstraintLayout) image1.getParent().getParent();
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(layout);

            String ratio = imgWidth + ":" + imgHeight;
            // Very tall single images, with width/height under 0.4 (e.g. 300x1000 = 0.3), use
            // PageHelper.getAspectRatio instead of the raw "w:h" ratio. With a height of 0 the float
            // division gives infinity or NaN, neither of which is below 0.4, so the raw string is
            // used.
            constraints.setDimensionRatio(R.id.mediaViewImage1Holder,
                    (float) imgWidth / imgHeight < 0.4F ? PageHelper.getAspectRatio(imgWidth, imgHeight) : ratio);

            constraints.applyTo(layout);
        }
        // At tier 1, tierId goes into the URL and this message's id is passed to the viewer; at
        // tier 0 the viewer gets 0.
        final int msgId = tier == 1 ? tierId : messageDetails.id;
        for (int cell = 0; cell < messageDetails.subcomments.length(); cell += 1) {
            ImageView imageView = image1;
            if (cell == 1) {
                imageView = image2;
            }
            if (cell == 2) {
                imageView = image3;
            }
            if (cell == 3) {
                imageView = image4;
            }
            if (cell == 4) {
                imageView = image5;
            }

            try {
                JSONObject mediaJson = messageDetails.subcomments.getJSONObject(cell);
                final int mediaId = mediaJson.getInt("id");
                final int finalCell = cell;
                final ImageView finalImageView = imageView;

                // Same two touch modes as comment media: tap and long press with mediaWithoutHold,
                // press and release otherwise.
                if (BridaNor.mediaWithoutHold) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lastTappedId = messageDetails.id;
                            pageActivity.showMedia(msgId, mediaId, finalCell, finalImageView, 1,
                                    tier == 1 ? messageId : 0);
                        }
                    });

                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            lastTappedId = messageDetails.id;
                            pageActivity.showMedia(msgId, mediaId, finalCell, finalImageView, 1,
                                    tier == 1 ? messageId : 0);
                            return true;
                        }
                    });
                }
                else {
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                lastTapTime = Calendar.getInstance().getTimeInMillis();
                                pageActivity.showMedia(msgId, mediaId, finalCell, finalImageView, 1,
                                        tier == 1 ? messageId : 0);
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                pageActivity.hideMedia();
                                relayoutVisibleComments();
                                updateFilterPosition(0);
                            }
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                pageActivity.cancelMedia();
                            }
                            return true;
                        }
                    });
                }

                final int imageId = mediaJson.getInt("id");

                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String header = "";
                try {
                    header = new JSONObject(headers).toString();
                } catch (Exception ignored) {}
                BridaNor.cacheValue("page." + pageId,
                        new BridaNor.CachedValue(pagePassword, false));
                boolean hasCover = mediaJson.has("has_cover") && mediaJson.getInt("has_cover") == 1;
                LazyHeaders headersBuild = new LazyHeaders.Builder()
                        .addHeader("BridaNor-Request-ID", "page." + pageId)
                        .addHeader("BridaNor-Header", header)
                        .build();

                GlideUrl glideUrl =
                        new GlideUrl(
                                PageHelper.buildPageImageUrl(
                                        pageId,
                                        tier == 1 ? tierId : messageDetails.id, imageId, hasCover ? "t" : "b"),
                                headersBuild);

                if (AppStorage.isActivityGone(this.context)) {
                    return;
                }

                try {
                    Glide.with(this.context)
                            .load(glideUrl)
                            .into(imageView);
                }
                catch (Exception ignored) {}

                PageHelper.removeBlurViews(imageView);
                if (mediaJson.has("blurred") && mediaJson.getInt("blurred") == 1) {
                    try {
                        RealtimeBlurView blurView = new RealtimeBlurView(this.context, null);
                        ViewGroup parent = (ViewGroup) imageView.getParent();
                        blurView.setBlurRadius(200.0F);
                        blurView.setOverlayColor(Color.parseColor("#99ffffff"));

                        AppStorage.attachView(parent, blurView);
                        blurView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        blurView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } catch (Exception ignored) {}
                }

                // Video entries (type 1) get an indicator inflated off the main thread. If the
                // page already tracks this media item, the indicator's views are handed to it
                // through weak references and its progress fraction sets the bar, so 0.42 gives
                // 42. Otherwise a non-empty cached file, or the send-pages setting with videoType
                // 1, shows the play hint at 80 or 90 dp depending on the media mode.
                if (mediaJson.has("type") && mediaJson.getInt("type") == 1) {
                    final ViewGroup parent = (ViewGroup) imageView.getParent();
                    final int videoType = mediaJson.has("videoType") ? mediaJson.getInt("videoType") : 0;
                    AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(this.context);

                    asyncInflater.inflate(R.layout.item_video_idicator, parent, new AsyncLayoutInflater.OnInflateFinishedListener() {
                        @Override
                        public void onInflateFinished(View view, int resId, ViewGroup group) {
                            AppStorage.attachView(parent, view);

                            RelativeLayout viewItem = view.findViewById(R.id.mediaVideoIndicatorHolderView);

                            TextView videoIcon = view.findViewById(R.id.mediaVideoIndicatorVideoIcon);
                            videoIcon.setTypeface(BridaNor.getIconFont());

                            TextView videoText = view.findViewById(R.id.mediaVideoIndicatorVideoText);
                            videoText.setTypeface(BridaNor.getBarlowRegular());

                            if (pageActivity.mediaItems.containsKey(imageId)) {
                                videoIcon.setText("\uf353");
                                ProgressBar prgBar = view.findViewById(R.id.mediaVideoIndicatorProgressView);
                                PageActivity.MediaItem item = pageActivity.mediaItems.get(imageId);
                                item.progressBarRef = new WeakReference<>(prgBar);
                                item.iconRef = new WeakReference<>(videoIcon);
                                item.textRef = new WeakReference<>(videoText);
                                item.holderRef = new WeakReference<>(viewItem);
                                item.setCacheState(1);
                                prgBar.setProgress(Math.round(item.progress * 100.0F));

                            } else {

                                File cacheDir = PageActivity.getPageDir(true, pageId);

                                String fileName = PageActivity.getExpandedImageName(imageId, false);
                                File videoFile = new File(cacheDir, fileName);

                                if (videoFile.exists() && videoFile.length() > 0L
                                        || CryptoUtils.isSendPagesEnabled() && videoType == 1) {

                                    if (BridaNor.mediaWithoutHold) {
                                        videoText.setText(AppStorage.getStringRes(getContext(), R.string.text_hold_tap_to_play));
                                        viewItem.getLayoutParams().width = (int) BridaNor.dpToPx(80.0F);
                                    }
                                    else {
                                        videoText.setText(AppStorage.getStringRes(getContext(), R.string.text_hold_to_play));
                                        viewItem.getLayoutParams().width = (int) BridaNor.dpToPx(90.0F);
                                    }

                                    viewItem.requestLayout();
                                }
                            }
                        }
                    });
                }
            } catch (Exception ignored) {}
        }
    }

    private void updateCommentScores(CommentViewHolder holder, PageActivity.PageDetails details) {
        updateCommentScore(holder, details, true);
    }

    /**
     * Despite the name, this refreshes only the relative date text. It runs on the age timer
     * thread and posts to the UI thread only when the text changed, then walks the visible replies
     * when updateSubs is true.
     */
    private void updateCommentScore(final CommentViewHolder holder, PageActivity.PageDetails details, boolean updateSubs) {
        String timeValue = holder.dateView.getText().toString();
        final String newValue = DurationFormat.longDuration((int) details.getAge()) + " ago";

        if (!newValue.equalsIgnoreCase(timeValue)) {
            pageActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.dateView.setText(newValue);
                }
            });

        }

        if (updateSubs) {
            updateSubCommentScores(holder, details);
        }
    }

    /**
     * Visible reply rows of a visible nested list get the same date refresh, without going any
     * deeper.
     */
    private void updateSubCommentScores(CommentViewHolder holder, PageActivity.PageDetails details) {
        ViewGroup subList = holder.subRecyclerView;
        if (subList != null && subList.getVisibility() == VISIBLE) {
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) holder.subRecyclerView.getLayoutManager();

            int pos;
            int bottom;

            try {
                pos = mLayoutManager.findFirstVisibleItemPosition();
                bottom = mLayoutManager.findLastVisibleItemPosition();
                if (pos == -1 || bottom == -1 || bottom < pos) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }

            for (int cell = pos; cell <= bottom; cell += 1) {
                try {
                    SubCommentViewHolder subHolder = ((SubCommentViewHolder) holder.subRecyclerView.findViewHolderForAdapterPosition(cell));

                    if (subHolder != null && subHolder.getItemViewType() == 1) {
                        int commentId = (int) subHolder.getItemId();
                        updateCommentScore(subHolder, commentsById.get(commentId), false);
                    }

                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Age timer task: checks expiry, then refreshes the dates of visible comment rows and their
     * replies. One position past the last visible row is included when more comments exist; rows 0
     * to 5 visible with 20 comments covers 1 to 6.
     */
    private void refreshVisibleComments() {
        if (layoutManager == null) {
            return;
        }

        checkExpireLabel();

        int pos;
        int bottom;

        try {
            pos = layoutManager.findFirstVisibleItemPosition();
            bottom = layoutManager.findLastVisibleItemPosition();
            if (pos == -1 || bottom == -1 || bottom < pos) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }

        if (commentIds.size() > bottom) {
            bottom += 1;
        }

        // position 0 is the message header, comments start at 1
        for (int cell = pos == 0 ? 1 : pos; cell <= bottom; cell += 1) {
            try {
                CommentViewHolder holder = ((CommentViewHolder) commentsRecyclerView.findViewHolderForAdapterPosition(cell));

                if (holder != null) {
                    int commentId = commentIds.get(cell - 1);
                    updateCommentScores(holder, commentsById.get(commentId));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns null when the list has no row with that stable id.
     */
    public CommentViewHolder findHolderById(int id) {
        try {
            return ((CommentViewHolder) commentsRecyclerView.findViewHolderForItemId(id));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds a comment row by stable id, and falls back to its adapter position, index + 1.
     */
    public CommentViewHolder findCommentHolder(int commentId) {
        RecyclerView.ViewHolder holder = commentsRecyclerView.findViewHolderForItemId(commentId);
        if (holder != null) {
            return (CommentViewHolder) holder;
        }

        try {
            int pos = commentIds.indexOf(commentId);
            if (pos >= 0) {
                RecyclerView.ViewHolder positionHolder = commentsRecyclerView.findViewHolderForAdapterPosition(pos + 1);

                if (positionHolder != null) {
                    return (CommentViewHolder) positionHolder;
                }
            }

        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Rebinds the comment's row through the adapter, so bindComment redraws it.
     */
    public void refreshComment(int commentId) {
        int pos = commentIds.indexOf(commentId);
        if (pos >= 0) {
            commentAdapter.notifyItemChanged(pos + 1);
        }
    }

    public void refreshCommentScore(int commentId) {
        CommentViewHolder commentHolder = ((CommentViewHolder) commentsRecyclerView.findViewHolderForItemId(commentId));
        if (commentHolder != null) {
            PageActivity.PageDetails details = commentsById.get(commentId);
            if (details != null) {
                updateScoreViews(commentHolder, details);
            }
        }
    }

    /**
     * Updates the three count views of an on-screen row. At tier 0, the reply button style changes
     * only when the count crosses zero.
     */
    public void updateReplyCount(int commentId, int count, int oldCount) {
        CommentViewHolder commentHolder = ((CommentViewHolder) commentsRecyclerView.findViewHolderForItemId(commentId));
        if (commentHolder != null) {
            commentHolder.replyBottomNumber.setText("" + count);

            commentHolder.replyTopNumber.setText("" + count);

            commentHolder.countTextView.setText("" + count);

            try {
                if (tier == 0) {
                    if (oldCount == 0 && count > 0) {
                        setupCommentReplyButton(commentHolder);
                    }
                    if (count == 0 && oldCount > 0) {
                        setupCommentReplyButtonNone(commentHolder);
                    }
                }
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Rebinds one reply through its parent's reply adapter; a missing list, parent or adapter is
     * ignored.
     */
    public void refreshSubComment(int commentId, int parentId) {
        try {
            int pos = subCommentIds.get(parentId).indexOf(commentId);
            PageActivity.PageDetails pDetails = commentsById.get(parentId);
            if (pDetails != null && pos >= 0) {
                RecyclerView.Adapter parentAdapter = pDetails.subCommentAdapter;
                if (parentAdapter != null) {
                    parentAdapter.notifyItemChanged(pos);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * At tier 1 the header avatar shows the parent's author, and tapping it closes this view; at
     * tier 0 it opens the author's profile.
     */
    public void onAvatarClicked() {
        if (tier == 1) {
            closeView(true, true);
        } else {
            pageActivity.showProfile(messageDetails);
        }
    }

    public void onSubCommentAvatarClicked() {
        pageActivity.showProfile(messageDetails);
    }

    /**
     * At tier 1, back closes the tier-0 view, and that view's closeView closes this one too. At
     * tier 0, back closes this view.
     */
    public void goBack() {
        if (tier == 1) {
            if (pageActivity != null) {
                PageMessageActivity parentView = pageActivity.messageActivity;
                if (parentView != null) {
                    parentView.closeView(true, true);
                }
            }
        } else {
            closeView(true, true);
        }
    }
}
