/*
 * Shows a panel with a post's total score, its like and dislike counts, and two lists of the users
 * behind them. show() resets the panel, asks the server for the full vote record and starts a
 * ten-second refresh. ScoreResponseHandler and MoreResponseHandler pass the JSON replies to
 * applyFullResponse, applyVotesResponse and applyMoreResponse, which update the counters and the
 * two ReactionAdapter lists through the shared usersById cache. Each list loads further pages
 * through a trailing "more" row whose binding calls fetchMore, and a failed page load is retried
 * on a three-second timer. Two tabs switch lists behind a sliding colored border, an optional
 * swipe drags the panel down to dismiss it, and hide() cancels all three timers.
 */
package net.bridanor.bridanor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.android.volley.VolleyError;
import net.bridanor.bridanor.ui.BaseActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagePostScore extends RelativeLayout implements Animation.AnimationListener {
    private LayoutInflater inflater;
    private Context context;
    private AttributeSet attributes;
    /**
     * Price shown on the upgrade button when no billing SKU is available; the string "$" + 1.99f
     * prints as "$1.99".
     */
    private float upgradePrice = 1.99f;
    private RelativeLayout rootView;
    private RelativeLayout contentView;
    private RelativeLayout loadingView;
    /**
     * Endpoint name passed to ApiClient by both fetchVotes and fetchMore; the "mode" parameter
     * tells the two kinds of request apart.
     */
    private String endpoint = "getVoteRecord";
    private RecyclerView likeRecycler;
    private RecyclerView dislikeRecycler;
    private TextSwitcher totalScoreSwitcher;
    private TextView totalScoreText;
    private TextView totalScore2Text;
    private TextSwitcher likeCountSwitcher;
    private TextSwitcher dislikeCountSwitcher;
    private TextView likeLabel;
    private TextView dislikeLabel;
    private RelativeLayout likeButton;
    private RelativeLayout dislikeButton;
    private View likeBorder;
    private View dislikeBorder;
    private ColorStateList likeSelectedColors;
    private ColorStateList dislikeSelectedColors;
    private ColorStateList selectedButtonColors;
    private ReactionAdapter likeAdapter;
    private ReactionAdapter dislikeAdapter;
    /**
     * refreshTimer polls the vote record every ten seconds while the panel is shown; likeTimer and
     * dislikeTimer each schedule a retry of a failed page load for one list.
     */
    private Timer refreshTimer;
    private Timer likeTimer;
    private Timer dislikeTimer;
    /**
     * show() starts the first request with these ids, so they must be set before it is called;
     * messageId is also compared with each reply in isMessageCurrent.
     */
    public int pageId = 0;
    public int messageId = 0;
    /**
     * Last displayed total; updateScore compares the new value with it to pick the slide
     * direction.
     */
    private long score = 0;
    public long likeCount = 0;
    public long dislikeCount = 0;
    /**
     * The viewer's own reaction: show() treats 0 as none, 1 as like and any other value as dislike
     * for the score color.
     */
    public int reaction = 0;
    /**
     * Request mode used by each refresh tick: 0 until applyFullResponse runs, then 1, so later
     * ticks ask only for changes.
     */
    private int currentMode = 0;
    /**
     * Latest anonymous vote counts from the server; they decide whether each list shows its
     * anonymous row.
     */
    private int likeAnonymousCount = 0;
    private int dislikeAnonymousCount = 0;
    /**
     * Whether the server reported further pages for each list; copied into the adapters' hasMore
     * flags.
     */
    private boolean moreLikes = false;
    private boolean moreDislikes = false;
    /**
     * One anonymous row object per list; applyAnonymousCounts finds it with contains and remove,
     * so the same instance must stay in the adapter while its count is updated in place.
     */
    private VoteItem likeAnonymousEntry = new VoteItem(1, 0);
    private VoteItem dislikeAnonymousEntry = new VoteItem(1, dislikeAnonymousCount);
    /**
     * Each flag lets only one request of its kind run: the fetch method claims it with
     * compareAndSet and the response handler releases it.
     */
    private AtomicBoolean fetchingVotes = new AtomicBoolean(false);
    private AtomicBoolean likeMoreLoading = new AtomicBoolean(false);
    private AtomicBoolean dislikeMoreLoading = new AtomicBoolean(false);
    /**
     * Which list is shown: 0 for likes, 1 for dislikes. It is read by the border animations and by
     * crossfade.
     */
    private int activeSide = 0;
    /**
     * Set from the server's hasAnonymous value. While false, the anonymous row stays in each list
     * as an upgrade prompt even with a count of 0.
     */
    public boolean anonymousVotingAllowed = false;
    public boolean anonymousUpgraded = false;

    /**
     * Cache of user data keyed by user id. cacheUsers fills it; list building, reaction updates
     * and row binding read from it. Its key set is sent as currentUids.
     */
    private Map<Integer, UserReaction> usersById = new HashMap<>();

    private int likeColor = 0;
    private int dislikeColor = 0;
    private int neutralColor = 0;

    /**
     * Drag state for onInterceptTouchEvent. animating is true while a snap-back ObjectAnimator
     * runs; animationRunning is true while slideDownAnimation plays.
     */
    private boolean dragLocked = false;
    private boolean pulledUp = false;
    private boolean dragged = false;
    private boolean animating = false;
    private boolean animationRunning = false;
    private boolean dismissPending = false;
    private boolean listScrolled = false;
    /**
     * Read once when the view is built. When false, onInterceptTouchEvent returns at once and the
     * panel cannot be swiped.
     */
    private boolean swipeEnabled = FirebaseRemoteConfig.getInstance().getBoolean("android_post_score_swipe");

    /**
     * dragLastY is the raw touch y at the last handled event, dragStartTop is rootView's y at
     * touch down, and dragStartY is rootView's y at the start of the latest move.
     */
    private int dragStartY;
    private int dragLastY;
    private int dragStartTop;
    /**
     * Height of rootView at touch down; the panel returns to it after a drag that does not
     * dismiss.
     */
    private int expandedHeight;

    /**
     * Must be set before hide() for the panel to fade out; without it, hide() only stops the
     * timers and swaps the adapters.
     */
    public boolean dismissRequested;

    /**
     * Played by the swipe dismissal; this view is its listener, and onAnimationEnd finishes the
     * dismissal.
     */
    private Animation slideDownAnimation;

    /**
     * Runs init() right away so the child views exist as soon as the layout inflates this view.
     */
    public PagePostScore(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.attributes = attrs;

        init();
    }

    /**
     * Inflates the panel, looks up its children and wires the listeners. The panel starts GONE
     * until show() is called.
     */
    public void init() {

        BridaNor.checkProStatus();

        // Colors must load before inflation, because the code below uses them for the score text
        // and the borders.
        loadColors();

        try {
            this.inflater.inflate(R.layout.item_postscore, this, true);

            contentView = (RelativeLayout)findViewById(R.id.pagePostScoreContentView);
            // Consumes taps inside the content so they do not reach the rootView listener, which
            // dismisses the panel.
            contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //only absorb clicks here
                }
            });

            rootView = (RelativeLayout)findViewById(R.id.pagePostScoreRootView);
            // A tap on the area around the content fades the panel out.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissRequested = true;

                    hide();
                }
            });

            loadingView = (RelativeLayout)findViewById(R.id.pagePostScoreLoadingView);

            likeRecycler = findViewById(R.id.pagePostScoreReyclerView);
            likeRecycler.setLayoutManager(new LinearLayoutManager(context));

            dislikeRecycler = findViewById(R.id.pagePostScoreDislikeReyclerView);
            dislikeRecycler.setLayoutManager(new LinearLayoutManager(context));

            // A move marks listScrolled, so the ACTION_UP in onInterceptTouchEvent ends the
            // gesture without snapping or dismissing the panel. The event is passed to the list's
            // own onTouchEvent and then consumed.
            dislikeRecycler.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            listScrolled = true;
                            dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    // Handle view touch events.
                    v.onTouchEvent(ev);
                    return true;
                }
            });

            // Keeps asking the parents not to intercept while the list scrolls, including when it
            // rests at its top or bottom edge.
            dislikeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                    } else if (!recyclerView.canScrollVertically(-1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                }
            });

            // Same handling as the dislike list, except that ACTION_UP is not handled here.
            likeRecycler.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            likeRecycler.requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            likeRecycler.requestDisallowInterceptTouchEvent(true);
                            listScrolled = true;
                            break;
                        }
                    }
                    // Handle view touch events.
                    v.onTouchEvent(ev);
                    return true;
                }
            });

            likeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                    } else if (!recyclerView.canScrollVertically(-1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                }
            });

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            totalScoreSwitcher = findViewById(R.id.pagePostScoreTotalScoreTextSwitcherView);
            totalScoreText = findViewById(R.id.pagePostScoreTotalScoreTextView);
            totalScore2Text = findViewById(R.id.pagePostScoreTotalScore2TextView);
            // The score text starts neutral; show() recolors it from the viewer's reaction.
            totalScoreText.setTextColor(neutralColor);
            totalScore2Text.setTextColor(neutralColor);

            likeCountSwitcher = findViewById(R.id.pagePostScoreLikeCountTextView);
            dislikeCountSwitcher = findViewById(R.id.pagePostScoreDislikeCountTextView);

            likeLabel = (TextView)findViewById(R.id.postScoreLikeLabelTextView);
            dislikeLabel = (TextView)findViewById(R.id.postScoreDislikeLabelTextView);

            likeButton = findViewById(R.id.pagePostScoreLikeButton);
            dislikeButton = findViewById(R.id.pagePostScoreDislikeButton);

            // Tab buttons; showLikes and showDislikes do nothing when their list is already shown.
            likeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLikes();
                }
            });

            dislikeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDislikes();
                }
            });

            likeBorder = findViewById(R.id.postScoreStaticLikeBorder);
            dislikeBorder = findViewById(R.id.postScoreStaticDislikeBorder);

            // likeBorder acts as the moving tab indicator. dislikeBorder is a static bar that
            // show() makes visible while loading and populateLists hides.
            likeBorder.setBackgroundColor(likeColor);
            dislikeBorder.setBackgroundColor(dislikeColor);

            // Stays hidden until show().
            setVisibility(GONE);

            // Slide-down animation for swipe dismissal; its end callback is onAnimationEnd below.
            slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down_hide);
            slideDownAnimation.setAnimationListener(this);
        }
        catch (Exception e) {

        }
    }

    /**
     * Resets the panel for the current pageId, messageId, counts and reaction, then loads the vote
     * lists. Both lists stay invisible behind the loading view until populateLists runs.
     */
    public void show() {
        // True only when the panel was hidden, so calling show() again while it is visible reloads
        // without a fade.
        boolean fading = (getVisibility() != VISIBLE);

        setVisibility(VISIBLE);
        bringToFront();

        dislikeBorder.setVisibility(VISIBLE);
        dislikeRecycler.setVisibility(INVISIBLE);
        likeRecycler.setVisibility(INVISIBLE);
        loadingView.setVisibility(VISIBLE);

        // Initial score taken from the counts: 12 likes and 5 dislikes show 7 until the server
        // sends its own score.
        score = (likeCount - dislikeCount);
        activeSide = 0;
        // Clears the cache and releases every request flag, so a request still pending for an
        // earlier message cannot block this one.
        usersById.clear();
        currentMode = 0;
        fetchingVotes.set(false);
        likeMoreLoading.set(false);
        dislikeMoreLoading.set(false);
        moreLikes = false;
        moreDislikes = false;

        likeAnonymousCount = 0;
        dislikeAnonymousCount = 0;

        // setCurrentText sets the number without the switcher's animation.
        likeCountSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(likeCount));
        dislikeCountSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(dislikeCount));
        totalScoreSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(score));

        // Only a count of exactly 1 is singular: 1 gives "Like", while 0 or 2 gives "Likes".
        likeLabel.setText("Like" + (likeCount == 1 ? "" : "s"));
        dislikeLabel.setText("Dislike" + (dislikeCount == 1 ? "" : "s"));

        // Moves the indicator back under the likes tab, matching activeSide 0.
        resetBorder();

        // Score color follows the viewer's reaction: none is neutral, 1 is like, anything else is
        // dislike.
        int totalScoreColor = neutralColor;
        if (reaction == 0) {
            totalScoreColor = neutralColor;
        }
        else if (reaction == 1) {
            totalScoreColor = likeColor;
        }
        else {
            totalScoreColor = dislikeColor;
        }

        totalScoreText.setTextColor(totalScoreColor);
        totalScore2Text.setTextColor(totalScoreColor);

        if (fading) {
            //fade in
            setAlpha(0f);
            animate().alpha(1f).setDuration(250).start();
        }

        // Requests the full record (mode 0). The first refresh tick comes ten seconds later.
        fetchVotes(0);
        startRefreshTimer();
    }

    /**
     * Callers update activeSide first. For 0, likeBorder fades from the dislike color to the like
     * color; for 1, from the like color to the dislike color. Each fade takes 300 ms.
     */
    private void animateBorderColor() {
        int startColor = likeColor;
        int endColor = likeColor;
        if (activeSide == 0) {
            startColor = dislikeColor;
        }

        if (activeSide == 0) {
            endColor = likeColor;
        }
        else {
            endColor = dislikeColor;
        }

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimator.setDuration(300);
        colorAnimator.addUpdateListener(animator -> {
            likeBorder.setBackgroundColor((Integer) colorAnimator.getAnimatedValue());
        });
        colorAnimator.start();
    }

    /**
     * The indicator slides through its left margin. For dislikes it goes from its current margin
     * to its own width, and for likes from its width back to 0. With a width of 360, showing
     * dislikes animates the margin 0 to 360. The same params object is changed and applied again
     * on each frame.
     */
    private void animateBorderMargin() {
        try {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) likeBorder.getLayoutParams();

            int from = layoutParams.leftMargin;
            if (activeSide != 1) {
                from = likeBorder.getWidth();
            }

            int to = 0;
            if (activeSide == 1) {
                to = likeBorder.getWidth();
            }

            ValueAnimator marginAnimator = ValueAnimator.ofInt(from, to);
            marginAnimator.setDuration(300);
            marginAnimator.addUpdateListener(animator -> {
                layoutParams.leftMargin = (Integer) animator.getAnimatedValue();
                likeBorder.setLayoutParams(layoutParams);
            });
            marginAnimator.start();
        }
        catch (Exception e) {

        }
    }

    /**
     * Fades one list out and the other in at the same time, 250 ms each. The incoming list is made
     * visible at alpha 0 before its fade starts, so it never flashes in fully opaque.
     */
    private void crossfade(View fadeIn, View fadeOut) {
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(fadeOut, View.ALPHA, fadeOut.getAlpha(), 0f);
        fadeOutAnimator.setDuration(250);
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // A view that became the active side again while fading out stays shown.
                if (fadeOut != (activeSide == 0 ? likeRecycler : dislikeRecycler)) {
                    fadeOut.setVisibility(GONE);
                    fadeOut.setAlpha(1f);
                }
            }
        });

        fadeOutAnimator.start();

        fadeIn.setVisibility(VISIBLE);
        fadeIn.setAlpha(0f);

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(fadeIn, View.ALPHA, 0f, 1f);
        fadeInAnimator.setDuration(250);
        fadeInAnimator.start();
    }


    /**
     * Puts the indicator under the likes tab with the like color, without animation.
     */
    private void resetBorder() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)likeBorder.getLayoutParams();

        layoutParams.leftMargin = 0;
        likeBorder.setLayoutParams(layoutParams);

        likeBorder.setBackgroundColor(likeColor);
    }

    /**
     * activeSide changes before the animations start, because both animations read it.
     */
    private void showLikes() {
        if (activeSide == 0) {
            return;
        }

        activeSide = 0;

        animateBorderColor();
        animateBorderMargin();

        crossfade(likeRecycler, dislikeRecycler);
    }

    private void showDislikes() {
        if (activeSide == 1) {
            return;
        }

        activeSide = 1;

        animateBorderColor();
        animateBorderMargin();

        crossfade(dislikeRecycler, likeRecycler);
    }

    /**
     * Builds new adapters from a full response. cacheUsers must run first, since each row is
     * looked up in usersById. An id with no cached user throws, and its row is skipped. The
     * anonymous row goes in first, so it sits at index 0, which applyAnonymousCounts and
     * setAnonymousUpgraded rely on.
     */
    private void populateLists(JSONArray likes, JSONArray dislikes) {
        loadingView.setVisibility(GONE);

        likeRecycler.setVisibility(VISIBLE);
        dislikeBorder.setVisibility(INVISIBLE);

        likeAdapter = new ReactionAdapter();
        dislikeAdapter = new ReactionAdapter();
        likeAdapter.isLike = true;
        dislikeAdapter.isLike = false;

        // Stable ids come from getItemId, so rows keep their identity across the partial inserts
        // and removals below.
        likeAdapter.setHasStableIds(true);
        dislikeAdapter.setHasStableIds(true);

        likeAdapter.hasMore = moreLikes;
        dislikeAdapter.hasMore = moreDislikes;

        // With anonymous voting allowed and a count of 0 there is no anonymous row. When anonymous
        // voting is not allowed, the row is always added as the upgrade prompt.
        if (likeAnonymousCount > 0 || !anonymousVotingAllowed) {
            likeAdapter.items.add(likeAnonymousEntry);
        }

        if (dislikeAnonymousCount > 0 || !anonymousVotingAllowed) {
            dislikeAdapter.items.add(dislikeAnonymousEntry);
        }

        if (likes != null) {
            for (int x = 0; x < likes.length(); x++) {
                try {
                    int userId = likes.getJSONObject(x).getInt("id");

                    likeAdapter.items.add(usersById.get(userId).vote);
                } catch (Exception e) {

                }
            }
        }

        if (dislikes != null) {
            for (int x = 0; x < dislikes.length(); x++) {
                try {
                    int userId = dislikes.getJSONObject(x).getInt("id");

                    dislikeAdapter.items.add(usersById.get(userId).vote);
                } catch (Exception e) {

                }
            }
        }

        likeRecycler.setAdapter(likeAdapter);
        dislikeRecycler.setAdapter(dislikeAdapter);
    }

    /**
     * Mode 0 asks for the full record and mode 1 for changes since the cached users. A call made
     * while another is in flight returns at once.
     */
    private synchronized void fetchVotes(int mode) {
        if (!fetchingVotes.compareAndSet(false, true)) {
            return;
        }

        Map<String, String> params = buildRequestParams(mode);

        ScoreResponseHandler handler = new ScoreResponseHandler(this, mode);

        ApiClient.request(endpoint, params, handler);
    }

    /**
     * Cancels the timer and drops it, so startRefreshTimer can create a new one.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            try {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Loads the next page for one list: mode 1 is likes, 2 is dislikes, and any other value is
     * ignored. The call itself is the retry, so any pending retry timer for that list is
     * cancelled. The request is sent as mode 2, with moreMode naming the list.
     */
    public synchronized void fetchMore(int mode) {
        if (mode == 1) {
            if (!likeMoreLoading.compareAndSet(false, true)) {
                return;
            }

            cancelLikeTimer();
        }
        else if (mode == 2) {
            if (!dislikeMoreLoading.compareAndSet(false, true)) {
                return;
            }

            cancelDislikeTimer();
        }
        else {

            return;
        }

        Map<String, String> params = buildRequestParams(2);
        params.put("moreMode", mode + "");

        ApiClient.request(endpoint, params, new MoreResponseHandler(this, mode));
    }

    /**
     * Holds the panel through a weak reference, so a pending request does not keep it alive. A
     * reply with a false result hides the panel, a reply for another message is ignored, and any
     * other reply is appended to the list.
     */
    private class MoreResponseHandler implements ApiClient.ApiCallback {
        private int mode = 0;
        private WeakReference<PagePostScore> scoreRef;

        public MoreResponseHandler(PagePostScore score, int mode) {
            this.scoreRef = new WeakReference<>(score);
            this.mode = mode;
        }

        @Override
        public void onSuccess(Object jdata) {

            PagePostScore score = this.scoreRef.get();
            if (score == null) {

                return;
            }

            try {
                JSONObject jobj = (JSONObject)jdata;

                if (!score.isResultOk(jobj)) {
                    score.hide();
                    return;
                }

                if (!score.isMessageCurrent(jobj)) {

                    //response doesn't match up with the current message they're viewing
                    return;
                }

                score.applyMoreResponse(jobj, mode);
            } catch (Exception e) {


            }

            // Reached after applyMoreResponse even if it threw. Releasing the flag lets the next
            // binding of the "more" row request another page; any retry timer is dropped.
            if (mode == 1) {
                score.likeMoreLoading.set(false);
                score.cancelLikeTimer();
            }
            else {
                score.dislikeMoreLoading.set(false);
                score.cancelDislikeTimer();
            }
        }

        @Override
        public void onError(VolleyError error) {

            PagePostScore score = this.scoreRef.get();
            if (score == null) {

                return;
            }

            // On a network error, the flag is released and a retry timer starts. fetchMore cancels
            // that timer as soon as it fires, so each error leads to one retry three seconds
            // later.
            if (mode == 1) {
                score.likeMoreLoading.set(false);
                score.startLikeTimer();
            }
            else {
                score.dislikeMoreLoading.set(false);
                score.startDislikeTimer();
            }
        }
    }

    /**
     * Mode 0 replies go to applyFullResponse and mode 1 replies to applyVotesResponse; replies in
     * any other mode change nothing.
     */
    public class ScoreResponseHandler implements ApiClient.ApiCallback {
        private WeakReference<PagePostScore> scoreRef;
        private int mode;
        public ScoreResponseHandler(PagePostScore score, int mode) {
            this.scoreRef = new WeakReference<>(score);
            this.mode = mode;
        }

        @Override
        public void onSuccess(Object jdata) {

            PagePostScore score = this.scoreRef.get();
            if (score == null) {

                return;
            }

            try {
                JSONObject jobj = (JSONObject)jdata;

                if (!score.isResultOk(jobj)) {
                    score.hide();
                    return;
                }

                if (!score.isMessageCurrent(jobj)) {

                    //response doesn't match up with the current message they're viewing
                    return;
                }

                if (mode == 0) {
                    score.applyFullResponse(jobj);
                }

                if (mode == 1) {
                    score.applyVotesResponse(jobj);
                }

            } catch (Exception e) {
            }

            // Released after the reply is applied, even if applying it threw, so the next refresh
            // tick can send a request.
            score.fetchingVotes.set(false);
        }

        @Override
        public void onError(VolleyError error) {

            PagePostScore score = this.scoreRef.get();
            if (score == null) {

                return;
            }

            // After an error, only the flag is released; the next refresh tick tries again.
            score.fetchingVotes.set(false);
        }
    }

    /**
     * Rejects a reply only when it has a "result" field that ApiClient.toBoolean reads as false. A
     * missing or unreadable result counts as success.
     */
    private boolean isResultOk(JSONObject jobj) {
        try {
            if (jobj.has("result")) {
                if (!ApiClient.toBoolean(jobj.get("result"))) {

                    return false;
                }
            }
        } catch (Exception ex) {

        }

        return true;
    }

    /**
     * Accepts replies without a messageId or with an unreadable one. If the panel now shows
     * message 42, a late reply for message 17 returns false.
     */
    private boolean isMessageCurrent(JSONObject jobj) {
        try {
            if (jobj.has("messageId")) {
                int requestedMessageId = jobj.getInt("messageId");
                if (messageId != requestedMessageId) {
                    //response doesn't match up with the current message they're viewing

                    return false;
                }
            }
        }
        catch (Exception e) {

        }

        return true;
    }

    /**
     * All values are strings. Modes above 0 add currentUids, a JSON array of cached ids such as
     * "[57,80]", or "" when nothing is cached. Mode 1 also reads both adapters: a list with no
     * further pages (hasMore false) sends "1", so a list whose pages are still loading sends "0".
     */
    private Map buildRequestParams(int mode) {
        //1 = vote record
        //2 = more votes
        Map params = new HashMap();
        params.put("mode", mode + "");
        params.put("pageId", pageId + "");
        params.put("messageId", messageId + "");

        if (mode > 0) {
            String uids = "";
            if (usersById.size() > 0) {
                try {
                    Set<Integer> idSet = usersById.keySet();
                    Integer[] ids = idSet.toArray(new Integer[idSet.size()]);
                    JSONArray jarray = new JSONArray(ids);

                    uids = jarray.toString();
                } catch (Exception e) {

                }
            }

            params.put("currentUids", uids);
        }

        if (mode == 1) {
            params.put("loadLikes", (likeAdapter.hasMore ? "0" : "1"));
            params.put("loadDislikes", (dislikeAdapter.hasMore ? "0" : "1"));
        }

        return params;
    }

    /**
     * The anonymous row sits at index 0 whenever it is present, so every notify uses position 0. A
     * count that did not change updates nothing on screen. With anonymous voting allowed, 2 to 0
     * removes the row, 0 to 4 inserts it when it is absent, and 4 to 5 refreshes it. With
     * anonymous voting not allowed, the row is never removed.
     */
    private void applyAnonymousCounts(JSONObject jobj) {
        try {
            if (jobj.has("likeAnonymous")) {
                int newAnonymousCount = jobj.getInt("likeAnonymous");
                boolean modify = likeAnonymousCount != newAnonymousCount;

                likeAnonymousCount = newAnonymousCount;
                likeAnonymousEntry.count = likeAnonymousCount;

                if (modify) {
                    try {
                        boolean hasAnonymousEntry = likeAdapter.items.contains(likeAnonymousEntry);

                        if (anonymousVotingAllowed && newAnonymousCount == 0) {
                            likeAdapter.items.remove(likeAnonymousEntry);

                            if (hasAnonymousEntry) {
                                likeAdapter.notifyItemRemoved(0);
                            }
                        }
                        else if (!hasAnonymousEntry) {
                            likeAdapter.items.add(0, likeAnonymousEntry);

                            likeAdapter.notifyItemInserted(0);
                        }
                        else {
                            likeAdapter.notifyItemChanged(0);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }

            if (jobj.has("dislikeAnonymous")) {
                int newAnonymousCount = jobj.getInt("dislikeAnonymous");
                boolean modify = dislikeAnonymousCount != newAnonymousCount;

                dislikeAnonymousCount = newAnonymousCount;
                dislikeAnonymousEntry.count = dislikeAnonymousCount;

                if (modify) {
                    boolean hasAnonymousEntry = dislikeAdapter.items.contains(dislikeAnonymousEntry);

                    if (anonymousVotingAllowed && newAnonymousCount == 0) {
                        dislikeAdapter.items.remove(dislikeAnonymousEntry);

                        if (hasAnonymousEntry) {
                            dislikeAdapter.notifyItemRemoved(0);
                        }
                    }
                    else if (!hasAnonymousEntry) {
                        dislikeAdapter.items.add(0, dislikeAnonymousEntry);

                        dislikeAdapter.notifyItemInserted(0);
                    }
                    else {
                        dislikeAdapter.notifyItemChanged(0);
                    }
                }
            }

        }
        catch (Exception e) {

        }
    }

    /**
     * currentMode is set first, so later refresh ticks ask only for changes. The anonymous counts
     * are written directly because populateLists builds new adapters anyway. Users are cached
     * before populateLists, which looks up every row in the cache.
     */
    private synchronized void applyFullResponse(JSONObject jobj) {
        try {
            currentMode = 1;

            applyReaction(jobj);

            updateScore(jobj.getInt("score"), true);
            updateCounts(jobj.getLong("likeCount"), jobj.getLong("dislikeCount"), true);

            if (jobj.has("hasAnonymous")) {
                anonymousVotingAllowed = ApiClient.toBoolean(jobj.get("hasAnonymous"));
            }
            if (jobj.has("likeAnonymous")) {
                likeAnonymousCount = jobj.getInt("likeAnonymous");
                likeAnonymousEntry.count = likeAnonymousCount;
            }
            if (jobj.has("dislikeAnonymous")) {
                dislikeAnonymousCount = jobj.getInt("dislikeAnonymous");
                dislikeAnonymousEntry.count = dislikeAnonymousCount;
            }

            JSONArray likes = null;
            if (jobj.has("likes")) {
                likes = jobj.getJSONArray("likes");
                cacheUsers(likes, 1);
            }

            JSONArray dislikes = null;
            if (jobj.has("dislikes")) {
                dislikes = jobj.getJSONArray("dislikes");
                cacheUsers(dislikes, 2);
            }

            // The lists are only built when the reply's own mode field is 0.
            if (jobj.getInt("mode") == 0) {
                if (jobj.has("moreLikes")) {
                    moreLikes = ApiClient.toBoolean(jobj.get("moreLikes"));
                }
                if (jobj.has("moreDislikes")) {
                    moreDislikes = ApiClient.toBoolean(jobj.get("moreDislikes"));
                }

                populateLists(likes, dislikes);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Appends one page to the list named by mode (1 likes, 2 dislikes). It also refreshes the
     * score, the counts, the anonymous rows and any reported reaction changes.
     */
    private void applyMoreResponse(JSONObject jobj, int mode) {
        try {
            updateScore(jobj.getInt("score"), true);
            updateCounts(jobj.getLong("likeCount"), jobj.getLong("dislikeCount"), true);

            applyAnonymousCounts(jobj);
            applyUpdate(jobj);

            JSONArray likes = null;
            if (jobj.has("likes")) {
                likes = jobj.getJSONArray("likes");
                cacheUsers(likes, 1);
            }

            JSONArray dislikes = null;
            if (jobj.has("dislikes")) {
                dislikes = jobj.getJSONArray("dislikes");
                cacheUsers(dislikes, 2);
            }

            // Each page reply updates only the more-pages flag of the list it was requested for.
            if (jobj.has("moreLikes") && mode == 1) {
                moreLikes = ApiClient.toBoolean(jobj.get("moreLikes"));
            }
            if (jobj.has("moreDislikes") && mode == 2) {
                moreDislikes = ApiClient.toBoolean(jobj.get("moreDislikes"));
            }

            // Picks the adapter, the new votes and the more-pages flag of the requested list.
            ReactionAdapter adapter = (mode == 1 ? likeAdapter : dislikeAdapter);
            JSONArray votes = (mode == 1 ? likes : dislikes);
            boolean hasMore = (mode == 1 ? moreLikes : moreDislikes);

            int previousItemCount = adapter.items.size();
            int actualAddCount = 0;

            // Only ids that made it into the cache are added; actualAddCount counts them for the
            // insert notification.
            for (int x = 0; x < votes.length(); x++) {
                try {
                    int userId = votes.getJSONObject(x).getInt("id");

                    adapter.items.add(usersById.get(userId).vote);
                    ++actualAddCount;
                } catch (Exception e) {

                }
            }

            // New rows start where the "more" row was, pushing it down. With 5 rows plus the
            // "more" row, 3 new votes become rows 5 to 7, and the "more" row moves to 8.
            adapter.notifyItemRangeInserted(previousItemCount, actualAddCount);

            // When the list has no further pages, hasMore goes false and the "more" row at
            // items.size() is removed; in the example above, row 8.
            if (!hasMore) {
                adapter.hasMore = false;
                adapter.notifyItemRemoved(adapter.items.size());
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Applies a periodic refresh. Users returned in likes or dislikes are cached and inserted by
     * the forced path of applyReactionUpdates, and the "more" row appears or disappears when the
     * server's more-pages flag flips.
     */
    private synchronized void applyVotesResponse(JSONObject jobj) {
        try {
            updateScore(jobj.getInt("score"), true);
            updateCounts(jobj.getLong("likeCount"), jobj.getLong("dislikeCount"), true);

            applyAnonymousCounts(jobj);
            applyUpdate(jobj);

            if (jobj.has("likes")) {
                JSONArray likes = jobj.getJSONArray("likes");
                JSONObject cachedLikes = cacheUsers(likes, 1);
                applyReactionUpdates(cachedLikes, true);

                if (jobj.has("moreLikes")) {
                    moreLikes = ApiClient.toBoolean(jobj.get("moreLikes"));
                    if (likeAdapter.hasMore != moreLikes) {
                        likeAdapter.hasMore = moreLikes;

                        // The "more" row lives at items.size(), so a flip to true inserts it there
                        // and a flip to false removes it there.
                        if (moreLikes) {
                            likeAdapter.notifyItemInserted(likeAdapter.items.size());
                        }
                        else {
                            likeAdapter.notifyItemRemoved(likeAdapter.items.size());
                        }
                    }
                }
            }

            if (jobj.has("dislikes")) {
                JSONArray dislikes = jobj.getJSONArray("dislikes");
                JSONObject cachedDislikes = cacheUsers(dislikes, 2);
                applyReactionUpdates(cachedDislikes, true);

                if (jobj.has("moreDislikes")) {
                    moreDislikes = ApiClient.toBoolean(jobj.get("moreDislikes"));
                    if (dislikeAdapter.hasMore != moreDislikes) {
                        dislikeAdapter.hasMore = moreDislikes;

                        if (moreDislikes) {
                            dislikeAdapter.notifyItemInserted(dislikeAdapter.items.size());
                        }
                        else {
                            dislikeAdapter.notifyItemRemoved(dislikeAdapter.items.size());
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Animates the score color only when the viewer's reaction actually changed.
     */
    private void applyReaction(JSONObject jobj) {
        try {
            if (jobj.has("reaction")) {
                int oldReaction = reaction;

                int newReaction = jobj.getInt("reaction");

                if (oldReaction != newReaction) {
                    reaction = newReaction;

                    animateTotalScoreColor(oldReaction, newReaction);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Maps 0 to neutral, 1 to like and 2 to dislike; any other value stays neutral for either end.
     * The two text views get separate animators with the same colors and 250 ms duration.
     */
    private void animateTotalScoreColor(int oldReaction, int newReaction) {
        int endColor = neutralColor;
        if (newReaction == 0) {
            endColor = neutralColor;
        }
        else if (newReaction == 1) {
            endColor = likeColor;
        }
        else if (newReaction == 2) {
            endColor = dislikeColor;
        }

        int startColor = neutralColor;
        if (oldReaction == 0) {
            startColor = neutralColor;
        }
        else if (oldReaction == 1) {
            startColor = likeColor;
        }
        else if (oldReaction == 2) {
            startColor = dislikeColor;
        }

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimator.setDuration(250);
        colorAnimator.addUpdateListener(animator -> {
            totalScoreText.setTextColor((Integer) colorAnimator.getAnimatedValue());
        });
        colorAnimator.start();

        ValueAnimator colorAnimator2 = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimator2.setDuration(250);
        colorAnimator2.addUpdateListener(animator -> {
            totalScore2Text.setTextColor((Integer) colorAnimator2.getAnimatedValue());
        });
        colorAnimator2.start();
    }

    /**
     * "update" must be a JSON object that maps user ids to reactions, such as {"57":2}; any other
     * type is ignored. It is applied without forcing, so unchanged reactions are skipped.
     */
    private synchronized void applyUpdate(JSONObject jobj) {
        try {
            if (jobj.has("update")) {
                if (jobj.get("update").getClass().equals(JSONObject.class)) {
                    JSONObject jObject = jobj.getJSONObject("update");

                    applyReactionUpdates(jObject, false);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Keys are user ids as strings. An id with no cached user throws, and that entry is skipped.
     * Without force, the user is first removed from the list of their old reaction. With force,
     * the rows are only inserted, which suits users just added by cacheUsers. A new reaction of 0
     * removes the row without adding one. Example: {"57":2} for a user who liked moves their row
     * from the like list to the end of the dislike list.
     */
    private synchronized void applyReactionUpdates(JSONObject jobj, boolean force) {
        if (jobj == null || jobj.length() == 0) {
            return;
        }

        JSONArray names = jobj.names();
        for (int x = 0; x < names.length(); x++) {
            try {
                String name = names.getString(x);
                Integer id = Integer.parseInt(name);
                int newReaction = jobj.getInt(name);

                UserReaction userInfo = usersById.get(id);

                if (userInfo.reaction == newReaction && !force) {
                    continue;
                }

                if (!force) {
                    if (userInfo.reaction == 2) {
                        //remove from dislike list
                        int removeIndex = dislikeAdapter.items.indexOf(userInfo.vote);
                        if (removeIndex >= 0) {
                            dislikeAdapter.items.remove(removeIndex);
                            dislikeAdapter.notifyItemRemoved(removeIndex);
                        }

                    }
                    else if (userInfo.reaction == 1) {
                        //remove from like list
                        int removeIndex = likeAdapter.items.indexOf(userInfo.vote);
                        if (removeIndex >= 0) {
                            likeAdapter.items.remove(removeIndex);
                            likeAdapter.notifyItemRemoved(removeIndex);
                        }
                    }
                }

                if (newReaction == 1) {
                    //like
                    int insertIndex = likeAdapter.items.size();
                    // Normally the new row goes to the end of items, ahead of the "more" row,
                    // which is not part of items. If the last item has type 2, the row goes just
                    // before that item.
                    if (insertIndex > 0 && likeAdapter.items.get(insertIndex - 1).type == 2) {
                        --insertIndex;
                    }
                    likeAdapter.items.add(insertIndex, userInfo.vote);
                    likeAdapter.notifyItemInserted(insertIndex);

                }
                else if (newReaction == 2) {
                    //dislike
                    int insertIndex = dislikeAdapter.items.size();
                    if (insertIndex > 0 && dislikeAdapter.items.get(insertIndex - 1).type == 2) {
                        --insertIndex;
                    }
                    dislikeAdapter.items.add(insertIndex, userInfo.vote);
                    dislikeAdapter.notifyItemInserted(insertIndex);
                }

                userInfo.reaction = newReaction;
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Stores each entry with a positive id as a new UserReaction with a new VoteItem, replacing
     * any earlier entry for that id. Returns an id-to-listType map such as {"57":1,"80":1}, which
     * applyVotesResponse passes to applyReactionUpdates.
     */
    private synchronized JSONObject cacheUsers(JSONArray jarray, int listType) {
        JSONObject ret = new JSONObject();
        for (int x = 0; x < jarray.length(); x++) {
            try {
                UserReaction user = new UserReaction(jarray.getJSONObject(x));
                if (user.id > 0) {
                    user.reaction = listType;
                    user.vote = new VoteItem(0, user.id);

                    usersById.put(user.id, user);

                    ret.put(user.id + "", user.reaction);
                }
            } catch (Exception e) {

            }
        }

        return ret;
    }

    /**
     * Cancels any previous timer first, so only one refresh timer runs. The task runs on the
     * Timer's own thread, and fetchVotes is synchronized and guarded by its flag. currentMode is
     * read again on each tick.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();

        refreshTimer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                fetchVotes(currentMode);
            }
        };

        // First tick after ten seconds, then every ten seconds.
        refreshTimer.scheduleAtFixedRate(task, 10000, 10000);
    }

    /**
     * Updates only the counts that changed. With animate, the switcher plays its transition;
     * otherwise it swaps the text at once. The label plural follows the new count.
     */
    private void updateCounts(long newLikeCount, long newDislikeCount, boolean animate) {
        if (newLikeCount != likeCount) {
            if (animate) {
                likeCountSwitcher.setText(NumberFormat.getIntegerInstance().format(newLikeCount));
            }
            else {
                likeCountSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(newLikeCount));
            }

            likeLabel.setText("Like" + (newLikeCount == 1 ? "" : "s"));

            likeCount = newLikeCount;
        }

        if (newDislikeCount != dislikeCount) {
            if (animate) {
                dislikeCountSwitcher.setText(NumberFormat.getIntegerInstance().format(newDislikeCount));
            }
            else {
                dislikeCountSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(newDislikeCount));
            }

            dislikeLabel.setText("Dislike" + (newDislikeCount == 1 ? "" : "s"));

            dislikeCount = newDislikeCount;
        }
    }

    /**
     * A higher score slides up and a lower one slides down; an equal score leaves the text alone.
     * The stored score is updated in every case.
     */
    private void updateScore(long newScore, boolean animate) {
        if (newScore > score) {
            //up
            if (animate) {
                totalScoreSwitcher.setInAnimation(context, R.anim.slide_up_in);
                totalScoreSwitcher.setOutAnimation(context, R.anim.slide_up_out);
                totalScoreSwitcher.setText(NumberFormat.getIntegerInstance().format(newScore));
            }
            else {
                totalScoreSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(newScore));
            }
        }
        else if (newScore < score) {
            //down
            if (animate) {
                totalScoreSwitcher.setInAnimation(context, R.anim.slide_down_in);
                totalScoreSwitcher.setOutAnimation(context, R.anim.slide_down_out);
                totalScoreSwitcher.setText(NumberFormat.getIntegerInstance().format(newScore));
            }
            else {
                totalScoreSwitcher.setCurrentText(NumberFormat.getIntegerInstance().format(newScore));
            }
        }

        score = newScore;
    }

    /**
     * Retries the like-page load three seconds after a failure. fetchMore(1) cancels this timer
     * when it runs.
     */
    private void startLikeTimer() {
        cancelLikeTimer();

        likeTimer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                fetchMore(1);
            }
        };

        likeTimer.scheduleAtFixedRate(task, 3000, 3000);
    }

    /**
     * Same as startLikeTimer, for the dislike list.
     */
    private void startDislikeTimer() {
        cancelDislikeTimer();

        dislikeTimer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                fetchMore(2);
            }
        };

        dislikeTimer.scheduleAtFixedRate(task, 3000, 3000);
    }

    private void cancelLikeTimer() {
        if (likeTimer != null) {
            try {
                likeTimer.cancel();
                likeTimer.purge();
                likeTimer = null;
            }
            catch (Exception e) {

            }
        }
    }

    private void cancelDislikeTimer() {
        if (dislikeTimer != null) {
            try {
                dislikeTimer.cancel();
                dislikeTimer.purge();
                dislikeTimer = null;
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Cancels only the page-retry timers; the refresh timer has its own cancel method.
     */
    private void cancelTimers() {
        cancelLikeTimer();
        cancelDislikeTimer();
    }

    /**
     * Stops all polling and retries. The new empty adapters are not attached to either list.
     */
    public void hide() {
        cancelRefreshTimer();
        cancelTimers();
        dislikeAdapter = new ReactionAdapter();
        likeAdapter = new ReactionAdapter();
        dislikeAdapter.notifyDataSetChanged();
        likeAdapter.notifyDataSetChanged();

        // Only a requested dismiss fades out. When the fade ends, the panel is GONE, its alpha is
        // back to 1 for the next show(), and the request flag is cleared.
        if (dismissRequested) {
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f);
            fadeOutAnimator.setDuration(250);
            fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    setVisibility(GONE);
                    setAlpha(1f);
                    dismissRequested = false;
                }
            });

            fadeOutAnimator.start();
        }
    }

    /**
     * During a press or move, both lists ask their parents not to intercept; on release or cancel
     * the lists free them again. The event is then dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                likeRecycler.requestDisallowInterceptTouchEvent(true);
                dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                likeRecycler.requestDisallowInterceptTouchEvent(true);
                dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                likeRecycler.requestDisallowInterceptTouchEvent(false);
                dislikeRecycler.requestDisallowInterceptTouchEvent(false);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                likeRecycler.requestDisallowInterceptTouchEvent(false);
                dislikeRecycler.requestDisallowInterceptTouchEvent(false);
                break;
            }
        }

        // Handle regular view touch events.
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Handles the swipe-to-dismiss drag on rootView. Returning true takes the gesture from the
     * lists. Downward moves drag the panel and shrink it, upward moves after a downward drag pull
     * it back, and the release either dismisses the panel or snaps it back.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }

        int pageY = (int) ev.getRawY();
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The dimmed tint is put back only when no snap-back or slide-down animation is
                // running.
                if (!animating && !animationRunning) {
                    rootView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66000000")));
                }

                // Records the panel height, the touch y and the panel top at the start of the
                // gesture; the release logic measures against them.
                expandedHeight = rootView.getHeight();
                dragLastY = pageY;
                dragStartTop = (int) rootView.getY();

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once the slide-down animation has started, further moves are taken and ignored.
                if (animationRunning) {
                    return true;
                }
                dislikeRecycler.requestDisallowInterceptTouchEvent(true);
                likeRecycler.requestDisallowInterceptTouchEvent(true);
                if (!dragLocked) {
                    dragStartY = (int) rootView.getY();
                    // Moves of less than 5 px either way are not treated as a drag. From a last y
                    // of 400, a move to 403 or 397 returns false and leaves dragLastY unchanged.
                    if (dragLastY == pageY || dragLastY - pageY < 5 && pageY < dragLastY + 5) {
                        return false;
                    } else if (dragLastY > pageY) {
                        // decreasing y on pagePostScoreRootView

                        if (!dragged) {
                            return false;
                        }

                        if (!pulledUp) {
                            pulledUp = true;
                        }

                        // An upward move grows the panel back by the distance moved, but only
                        // while it is shorter than expandedHeight.
                        if (rootView.getHeight() < expandedHeight) {
                            rootView.getLayoutParams().height = rootView.getHeight() - (pageY - dragLastY);
                            rootView.requestLayout();
                        }

                        // Stops the panel from being moved above the top of its parent.
                        if (dragStartY < 0) {
                            return false;
                        }

                        rootView.setY(rootView.getY() + (pageY - dragLastY));

                    } else {
                        if (!dragged) {
                            dragged = true;
                        }

                        // Dragging clears the dimmed background tint.
                        rootView.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

                        // More than 60 px down in one move counts as a flick: from 400 to 470 is
                        // 70, so the release will dismiss.
                        if (dragLastY + 60 < pageY) {
                            dismissPending = true;
                        }

                        // The panel moves down by the same distance it shrinks, so its bottom edge
                        // stays in place.
                        rootView.setY(rootView.getY() + (pageY - dragLastY));
                        rootView.getLayoutParams().height = rootView.getHeight() - (pageY - dragLastY);
                        rootView.requestLayout();
                    }
                    dragLastY = pageY;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A gesture that scrolled a list ends here without snapping or dismissing the
                // panel.
                if (listScrolled) {
                    listScrolled = false;
                    break;
                }

                if (animating) {
                    return true;
                }

                // After a pull back up, the panel animates to translation 0 and any pending flick
                // dismissal is cancelled.
                if (pulledUp) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationY", 0);
                    animator.setDuration(250);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            rootView.setY(0);
                            animating = false;
                            rootView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66000000")));
                        }
                    });
                    animator.start();

                    dismissPending = false;
                }

                rootView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66000000")));

                if (dragged) {
                    // A flick dismisses with a faster slide-down of 150 ms.
                    if (dismissPending) {
                        rootView.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        slideDownAnimation.setDuration(150);
                        rootView.startAnimation(slideDownAnimation);
                        dismissPending = false;
                        if (dragged) {
                            dragged = false;
                        }

                        return true;
                    }

                    // Without a flick, the panel is dismissed once it has moved more than half its
                    // height: with expandedHeight 1200, a move of more than 600 px.
                    if (!pulledUp && Math.abs(dragStartTop - dragStartY) > (int)expandedHeight / 2) {
                        rootView.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                        rootView.startAnimation(slideDownAnimation);
                        if (dragged) {
                            dragged = false;
                        }

                        return true;
                    }

                    // Otherwise the full height comes back and the panel animates back to
                    // translation 0, restoring the dim when done.
                    rootView.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                    rootView.getLayoutParams().height = expandedHeight;
                    rootView.requestLayout();

                    ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationY", 0);
                    animator.setDuration(250);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            rootView.setY(0);
                            animating = false;
                            rootView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66000000")));
                        }
                    });
                    animator.start();
                    dragged = false;
                    if (pulledUp) {
                        pulledUp = false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The neutral color is a fixed gray; the like and dislike colors come from resources.
     */
    public void loadColors() {
        likeColor = getResources().getColor(R.color.like_regular);
        dislikeColor = getResources().getColor(R.color.dislike_regular);
        neutralColor = Color.parseColor("#B5B5B5");

        likeSelectedColors = getResources().getColorStateList(R.color.like_button_selected);
        dislikeSelectedColors = getResources().getColorStateList(R.color.dislike_button_selected);

        selectedButtonColors = getResources().getColorStateList(R.color.like_button_selected);
    }

    /**
     * Holds one list's rows. items holds the anonymous row and user rows; when hasMore is true,
     * one extra "more" row is shown after them.
     */
    private class ReactionAdapter extends RecyclerView.Adapter<ReactionViewHolder> {
        private ArrayList<VoteItem> items = new ArrayList<>();
        /**
         * Starts true; populateLists sets it from the server's more-pages flag.
         */
        private boolean hasMore = true;
        private boolean isLike = true;

        @Override
        public ReactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is the "more" row; type 0 uses the user row layout.
            int layout = (viewType == 1 ? R.layout.item_postscore_more : R.layout.item_postscore_user);
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            ReactionViewHolder vh = new ReactionViewHolder(view);
            vh.viewType = viewType;

            if (viewType == 0) {
                // The row's original height is saved once per holder, so a collapsed anonymous row
                // can be restored when the holder is reused.
                vh.mainLayoutHeight = vh.mainLayout.getLayoutParams().height;
                if (isLike) {
                    vh.reactionText.setTextColor(likeColor);
                    vh.reactionText.setText("\uf321");
                }
                else {
                    vh.reactionText.setTextColor(dislikeColor);
                    vh.reactionText.setText("\uf322");
                }
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(ReactionViewHolder holder, int position) {
            // Binding the "more" row asks for the next page. The request is posted for 10 ms later
            // on the main thread, so it runs after this bind returns; fetchMore's flag drops any
            // duplicate while a page is loading.
            if (holder.viewType == 1 || position >= items.size()) {
                //more
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchMore((isLike ? 1 : 2));
                    }
                }, 10);

                return;
            }

            VoteItem info = items.get(position);

            if (holder.viewType == 0) {
                // Holders are reused, so every bind first resets size, lines, height and
                // visibility to the plain user-row defaults.
                holder.usernameText.setLines(1);
                holder.usernameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                holder.itemView.getLayoutParams().height = (int) BridaNor.dpToPx(46);
                holder.borderView.setVisibility(GONE);
                holder.mainLayout.getLayoutParams().height = holder.mainLayoutHeight;
                holder.usernameText.setVisibility(VISIBLE);
                holder.avatarImage.setVisibility(VISIBLE);
                holder.reactionText.setVisibility(VISIBLE);

                // Anonymous row. When anonymous voting is not allowed it is drawn taller (64 dp)
                // with a visible border, as the upgrade prompt.
                if (info.type == 1) {
                    //anonymous entry

                    if (!anonymousVotingAllowed) {
                        //anonymous user upgrade

                        holder.usernameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        holder.itemView.getLayoutParams().height = (int) BridaNor.dpToPx(64);
                        holder.borderView.setVisibility(VISIBLE);
                    }

                    holder.avatarImage.setImageDrawable(null);
                    holder.avatarImage.setBackground(null);
                    holder.avatarImage.setBackgroundResource(R.drawable.anonymous_datguy);

                    String text = "";
                    int count = info.count;
                    // With a count of 0 and no upgrade, only the upgrade prompt is shown.
                    // Otherwise the text reads like "3 anonymous likes", or "1 anonymous dislike".
                    if (count == 0 && !anonymousUpgraded) {

                        text = "Upgrade today to vote anonymously";
                        holder.usernameText.setText(text);
                    }
                    else {
                        text = info.count + " anonymous " + (isLike ? "like" : "dislike") + (info.count == 1 ? "" : "s");

                        if (anonymousVotingAllowed) {
                            holder.usernameText.setText(text);
                        }
                        else {
                            holder.usernameText.setLines(2);

                            if (!anonymousUpgraded) {
                                String fullText = text + "\nUpgrade today to vote privately";

                                // The second line is smaller (12 dp) and tinted. For "3 anonymous
                                // likes" (17 characters), the spans start at 18, skipping the
                                // newline at 17.
                                SpannableStringBuilder str = new SpannableStringBuilder(text + "\nUpgrade today to vote privately");
                                str.setSpan(new AbsoluteSizeSpan(12, true), text.length() + 1, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                str.setSpan(new ForegroundColorSpan(holder.usernameText.getContext().getResources().getColor(R.color.SeventyTob5b5b5)), text.length() + 1, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                                holder.usernameText.setText(str);
                            }
                            else if (count == 0) {
                                //collapse this item, removed
                                holder.mainLayout.getLayoutParams().height = 0;
                                holder.usernameText.setVisibility(GONE);
                                holder.borderView.setVisibility(GONE);
                                holder.avatarImage.setVisibility(GONE);
                                holder.reactionText.setVisibility(GONE);
                            }
                            else {
                                holder.usernameText.setText(text);
                            }
                        }
                    }

                    // The upgrade block is inflated once per holder, on the first bind that needs
                    // it.
                    if (!anonymousVotingAllowed && holder.upgradeContainer == null) {
                        inflater.inflate(R.layout.item_postscore_user_upgrade, (ViewGroup) holder.itemView.getRootView(), true);

                        holder.upgradeContainer = (RelativeLayout) holder.itemView.findViewById(R.id.postScoreAnonymousUserUpgradeContainer);
                        holder.upgradeButton = (RelativeLayout) holder.upgradeContainer.findViewById(R.id.postScoreAnonymousUserUpgradeButton);
                        holder.upgradePriceTitle = (TextView) holder.upgradeContainer.findViewById(R.id.postScoreAnonymousUserUpgradePriceTitle);

                        // Uses the store price when the SKU is known, else the fallback
                        // upgradePrice.
                        SkuDetails upgradeSku = BridaNor.anonymousPostSku;
                        if (upgradeSku != null && holder.upgradePriceTitle != null) {
                            holder.upgradePriceTitle.setText(upgradeSku.getPrice());
                        }
                        else {
                            holder.upgradePriceTitle.setText("$" + upgradePrice);
                        }

                        holder.upgradeButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                purchaseUpgrade();
                            }
                        });

                        // Keeps the username text to the left of the upgrade block.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.usernameText.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.postScoreAnonymousUserUpgradeContainer);
                    }

                    // The upgrade block is hidden after an upgrade or when anonymous voting is
                    // allowed.
                    if (holder.upgradeContainer != null) {
                        if (anonymousUpgraded) {
                            holder.upgradeContainer.setVisibility(GONE);
                        }
                        else {
                            holder.upgradeContainer.setVisibility((!anonymousVotingAllowed ? VISIBLE : GONE));
                        }
                    }


                }
                else {
                    // User row: any upgrade block left from earlier use of this holder is hidden.
                    holder.usernameText.setTypeface(holder.usernameText.getTypeface(), Typeface.NORMAL);
                    if (holder.upgradeContainer != null) {
                        holder.upgradeContainer.setVisibility(GONE);
                    }

                    // For user rows, VoteItem.count holds the user id.
                    int userId = info.count;

                    UserReaction reactionInfo;
                    try {
                        reactionInfo = usersById.get(userId);

                        // A positive reputation adds an icon span to the username through
                        // AppStorage.buildIconSpan.
                        if (reactionInfo.reputation > 0) {
                            holder.usernameText.setText(AppStorage.buildIconSpan(reactionInfo.username, reactionInfo.reputation, 10));
                        }
                        else {
                            holder.usernameText.setText(reactionInfo.username);
                        }

                        holder.avatarImage.setBackgroundColor(0);
                        holder.avatarImage.setImageDrawable(null);

                        holder.avatarImage.setBackground(AppStorage.createAvatarDrawable(reactionInfo.profileBGColor, reactionInfo.profileColor));

                    } catch (Exception e) {
                        // A user missing from the cache gets a blank name, and the avatar is left
                        // as it was.
                        holder.usernameText.setText("");
                        return;
                    }

                    try {
                        // A profile image number above 0 loads a circle-cropped avatar from the
                        // URL built by AccountManager.
                        if (reactionInfo.profileImage > 0) {
                            ((RequestBuilder) Glide.with(context).asBitmap().load(AccountManager.buildProfileImageUrl(reactionInfo.id, reactionInfo.profileImage)).circleCrop()).into(holder.avatarImage);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // For example, 4 items with hasMore true give 5 rows, the last being the "more" row.
            int count = items.size();

            if (hasMore) {
                ++count;
            }

            return count;
        }

        /**
         * Stable ids keep rows steady across the partial inserts and removals below. A user row
         * returns its user id (count holds it), the anonymous entry returns -2 (negated type 1 + 1),
         * and the trailing "more" row returns -4. For example, user 57 gives 57. A failing lookup
         * gives -1.
         */
        @Override
        public long getItemId(int position) {
            if (position >= items.size()) {
                return -4;
            }
            try {
                VoteItem info = items.get(position);

                if (info.type == 0) {
                    return info.count;
                }

                return -(info.type + 1);
            } catch (Exception e) {

            }

            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the items is the "more" row.
            if (position >= items.size()) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Caches the row's child views. viewType and mainLayoutHeight are set in onCreateViewHolder;
     * the upgrade fields are filled lazily in onBindViewHolder.
     */
    private class ReactionViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout mainLayout;
        protected CardView cardView;
        protected ImageView avatarImage;
        protected TextView reactionText;
        protected TextView usernameText;
        protected View borderView;
        protected RelativeLayout upgradeButton;
        protected RelativeLayout upgradeContainer;
        protected TextView upgradePriceTitle;
        protected int mainLayoutHeight;

        public int viewType;

        public ReactionViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout)itemView.findViewById(R.id.postScoreMainRelativeLayout);
            cardView = (CardView) itemView.findViewById(R.id.pagePostScoreUserCardView);
            avatarImage = (ImageView) itemView.findViewById(R.id.pagePostScoreUserAvatarImageView);
            reactionText = (TextView) itemView.findViewById(R.id.pagePostScoreUserReactionTextView);
            usernameText = (TextView) itemView.findViewById(R.id.pagePostScoreUserUsernameTextView);
            borderView = (View)itemView.findViewById(R.id.pagePostScoreBorderView);
        }
    }

    /**
     * Starts the purchase of the anonymous-vote upgrade SKU held by BridaNor.
     */
    private void purchaseUpgrade() {
        purchase(BridaNor.anonymousPostSku);
    }

    /**
     * Launches the Play Billing flow from the visible activity, passing the account and device
     * identifiers from AccountManager. The response code is read but not used.
     */
    private void purchase(SkuDetails sku) {
        try {
            BaseActivity activity = (BaseActivity)BridaNor.getVisibleActivity();

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .setObfuscatedAccountId(AccountManager.getUserId() + "")
                    .setObfuscatedProfileId(AccountManager.getDeviceId() + "")
                    .build();
            BridaNor.getBillingClient().launchBillingFlow(activity, flowParams).getResponseCode();
        }
        catch (Exception e) {

        }
    }

    /**
     * Marks the upgrade and rebinds row 0 of each list, where the anonymous row sits. The payload
     * is not read by the two-argument onBindViewHolder, so the row is fully rebound.
     */
    public void setAnonymousUpgraded() {
        anonymousUpgraded = true;

        if (likeAdapter != null) {
            VoteItem payload = new VoteItem(0, likeAnonymousCount);
            likeAdapter.notifyItemChanged(0, payload);
            payload = new VoteItem(0, dislikeAnonymousCount);
            dislikeAdapter.notifyItemChanged(0, payload);
        }
    }

    /**
     * One voter parsed from the server JSON. A field that is missing or of the wrong type keeps
     * its default; an id of 0 makes cacheUsers skip the entry.
     */
    private class UserReaction {
        private int id = 0;
        private String username = "";
        /**
         * 1 for a like and 2 for a dislike, set by cacheUsers and changed by applyReactionUpdates.
         */
        private int reaction = 0;
        private int profileImage = 0;
        private String profileColor = "";
        private String profileBGColor = "";
        /**
         * The row object for this user in whichever list holds them; adapter lookups find it by
         * identity.
         */
        private VoteItem vote = null;
        private int reputation = 0;

        public UserReaction(JSONObject jobj) {
            if (jobj.has("id")) {
                try {
                    id = jobj.getInt("id");
                } catch (Exception e) {

                }
            }
            if (jobj.has("username")) {
                try {
                    username = jobj.getString("username");
                } catch (Exception e) {

                }
            }
            if (jobj.has("reputation")) {
                try {
                    reputation = jobj.getInt("reputation");
                } catch (Exception e) {

                }
            }
            if (jobj.has("profileImage")) {
                try {
                    profileImage = jobj.getInt("profileImage");
                } catch (Exception e) {

                }
            }
            if (jobj.has("profileColor")) {
                try {
                    profileColor = jobj.getString("profileColor");
                } catch (Exception e) {

                }
            }
            if (jobj.has("profileBGColor")) {
                try {
                    profileBGColor = jobj.getString("profileBGColor");
                } catch (Exception e) {

                }
            }
        }

        @Override
        public String toString() {
            return "UserReactionInfo:(id=" + id + ";username=" + username + ";reaction=" + reaction + ")";
        }
    }

    /**
     * One row in a ReactionAdapter list.
     */
    private class VoteItem {
        private int type = 0; //0 = default, 1 = anonymous
        /**
         * For a user row, this holds the user id; for the anonymous row, the number of anonymous
         * votes.
         */
        private int count;

        public VoteItem(int type, int count) {
            this.type = type;
            this.count = count;
        }
    }

    /**
     * Blocks drag moves while the slide-down plays.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        animationRunning = true;
    }

    /**
     * Finishes a swipe dismissal: stops the timers, hides the panel at alpha 0, and puts rootView
     * back at its starting top and full height. show() then fades it in, since the panel is no
     * longer visible.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        hide();
        setVisibility(GONE);
        setAlpha(0f);
        rootView.setY(dragStartTop);
        rootView.getLayoutParams().height = expandedHeight;
        animationRunning = false;
        rootView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66000000")));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
