/*
 * Shows a page's posts and layers its detail views over the list. loadPageInfo fills the page
 * fields (owner, role, read-only, notification settings, images) through a weakly held callback.
 * loadMessages sends the list parameters, and applyMessages merges each answer into messageIds
 * (list order) and messagesById (id to post), which MessageAdapter reads by position; only the
 * latest request's answer is applied. The post and reply views are one PageMessageActivity each:
 * the page copies its id and password into them before opening them, and they call back to open
 * the menu, panels and profile. Back closes the topmost layer first.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.DurationFormat;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageNotificationView;
import net.bridanor.bridanor.PagePostScore;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.PageSortFilterMenu;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.linkPreview.LinkLeavingView;
import net.bridanor.bridanor.pinPost.BuyPinTypeView;
import net.bridanor.bridanor.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One page: its header, the list of its posts and, over them, the post view (messageActivity), the
 * reply view (subMessageActivity), the options pane, media viewer, profile, notification settings,
 * sort/filter menu, score and pin panels. Extras: pageId, messageId (a post to open), commentId or
 * notificationCommentId (a comment in it). The page comes from "pageInfo"; its posts from
 * "getPageComment" with messageId 0 (the page level), polled every 10 s.
 */
public class PageActivity extends BaseActivity {

    /**
     * Request code of the new post screen; a RESULT_OK under it reloads the list and any open post
     * or reply view.
     */
    public static final int newMessageRequestCode = 3401;
    /** True while a page screen is resumed. */
    public static boolean isActive = false;
    public static boolean textSelectionEnabled = true;
    /** The signed-in account, whose own texts can be selected. */
    public static int activeCount = 0;

    /**
     * The activity itself, set in onCreate; MessageAdapter inflates its rows with it.
     */
    public Context context;
    public int pageId = 0;
    /**
     * Key used to decrypt texts. It is empty until one is saved for the page or arrives in a "pw"
     * answer, and it is copied into the post views when they open.
     */
    public String pagePassword = "";
    /**
     * Owner uid from pageInfo.
     */
    public int pageOwnerId = 0;
    public String pageOwnerName = "";
    public int pageAccountId = 0;
    public int pageAvatarPhotoId = 0;
    public int bannerPhotoId = 0;
    public int avatarPhotoId = 0;
    /**
     * Role from pageInfo. Any value above 0 shows moderator options on other people's posts,
     * allows posting on a read-only page and opens notification settings as a moderator.
     */
    public int moderatorLevel = 0;
    /**
     * Non-zero when pageInfo's settings mark the page read-only; the new post button then shows
     * only to moderators.
     */
    public int readOnly = 0;
    public boolean hasUnreadMessages = false;
    /**
     * Media lists keyed by post id (as text), merged from every "media" answer. A PageDetails
     * built later takes its subcomments from here.
     */
    public JSONObject mediaJson = new JSONObject();
    /**
     * Notification switches from pageInfo; the notification view gets them as a JSON object.
     */
    public Map<String, Boolean> notificationSettings = new HashMap<>();
    /**
     * Relation to each user by uid, filled from "fstatus" answers and successful add-friend
     * requests: 1 friends, 2 request received, 3 request sent.
     */
    public Map<Integer, Integer> friendStatuses = new HashMap<>();
    public Map<Integer, Integer> friendRequestTypes = new HashMap<>();
    /**
     * Every post known to the list by id, including one the post view loaded (onMessageLoaded);
     * refreshAll empties it.
     */
    public Map<Integer, PageMessage> messagesById = new HashMap<>();
    public Map<Integer, MediaItem> mediaItems = new HashMap<>();
    /**
     * Set by openMessageMenu; the options pane's buttons act on this post or comment.
     */
    public int selectedMessageId = 0;
    public PageDetails selectedMessage;

    public PageMessageActivity messageActivity;
    public PageMessageActivity subMessageActivity;
    public PageNotificationView notificationView;
    public PagePostScore postScoreView;
    public View contentLayout2;
    public View ownerOptionsView;
    public View otherOptionsView;
    public View moderatorOptionsLayout;
    public View addFriendButton;
    public TextView addFriendTextView;
    public View commentOnlyOptionView;
    public View commentOnlyOptionDivider;

    /**
     * List order of post ids. Adapter position i shows messagesById.get(messageIds.get(i)).
     */
    private ArrayList<Integer> messageIds = new ArrayList<>();
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View optionsPane;
    private RelativeLayout mediaOverlay;
    private ImageView mediaImageView;
    private PageProfileView profileView;
    private PageSortFilterMenu sortFilterMenu;
    private BuyPinTypeView pinView;
    private LinkLeavingView linkLeavingView;
    private ImageView bannerView;
    private ImageView avatarView;
    private TextView titleView;
    private TextView sortIconView, sortTitleView, sortTypeView;
    private TextView filterIconView, filterTitleView, filterTypeView;
    private TextView emptyView;

    /**
     * 0 newest, 1 oldest, 2 highest, 3 lowest score; starts from the "sortComments" setting.
     */
    private int sortType = 0;
    private int filterType = 0;
    /**
     * False until an answer has been applied. Until then, requests send firstLoad 1 and an answer
     * replaces the list.
     */
    private boolean loaded = false;
    /**
     * Set while a list request is out. loadMessages does nothing meanwhile, and the scroll
     * listener waits for it to clear.
     */
    private boolean loading = false;
    /**
     * Taken from the last answer. Scrolling to the bottom loads more posts only while it is true.
     */
    private boolean hasMore = false;
    /**
     * The answer's "lastUpdate", sent back with the next request; refreshAll resets it to 0.
     */
    private long lastServerUpdate = 0;
    private Map<String, String> messageRequest;   // the latest list request's params: answers to earlier ones are dropped
    /**
     * Set by showMedia, cleared by hideMedia and resetPressState.
     */
    private boolean pressed = false;
    /**
     * Post and comment from the intent, opened at the end of onCreate.
     */
    private int pendingMessageId = 0;
    private int pendingCommentId = 0;
    /**
     * Created with the activity on the main thread, so the poll and the delayed prompt changes run
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run asks for the page-level list again, then schedules the next run in 10 s. A
            // run that finds a request already out sends nothing but still schedules the next one.
            loadMessages(false);
            handler.postDelayed(this, 10000);
        }
    };

    /** Colours of the reaction buttons (PageHelper). */
    public static class ReactionStyle {
        public int hintColor;
        public ColorStateList headerColors;
        public ColorStateList backgroundColors;
    }

    /** A link preview attached to a post or comment ("link" entries). */
    public static class LinkPreview {
        public int id;
        public int type;
        public boolean textIsLink;
        private String url = "";
        private String title = "";

        /**
         * "url" is read first, then "link". Missing fields give id and type 0 and empty strings.
         */
        public LinkPreview(JSONObject json) {
            id = json.optInt("id", 0);
            type = json.optInt("type", 0);
            url = json.optString("url", json.optString("link", ""));
            title = json.optString("title", "");
            textIsLink = ApiClient.toBoolean(json.opt("textIsLink"));
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }
    }

    /** Download state of a page video, shown by the video indicators. */
    public static class MediaItem {
        public float progress = 0;
        /**
         * Held weakly, so these references do not keep the indicator views alive.
         */
        public WeakReference<android.widget.ProgressBar> progressBarRef;
        public WeakReference<TextView> iconRef;
        public WeakReference<TextView> textRef;
        public WeakReference<RelativeLayout> holderRef;
        public int cacheState = 0;

        /** 1 while the video is downloading: its indicator shows the progress bar. */
        public void setCacheState(int state) {
            cacheState = state;
            // The bar is updated only while its view still exists; the state is stored either way.
            android.widget.ProgressBar bar = progressBarRef != null ? progressBarRef.get() : null;
            if (bar != null) {
                bar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A post or comment as the lists show it, and the author fields the profile card reads.
     */
    public static class PageMessage {
        public int id = 0;
        public int parentId = 0;
        public int accountId = 0;
        public int userId = 0;
        public String username = "";
        public String displayName = "";
        public int reputation = 0;
        public int profileImage = 0;
        public String profileColor = "";
        public String profileBGColor = "";
        public int avatarPhotoId = 0;
        public String avatarInitials = "";
        public String avatarColor = "";
        public int rank = 0;
        public int badgeType = 0;
        public String messageText = "";
        /**
         * Null until decrypt runs with a known password. Then it holds the plain text, or "" when
         * the text could not be decrypted.
         */
        public String decryptedText = null;
        public ArrayList<String> taggedUserIds = new ArrayList<>();
        public ArrayList<String> taggedPageIds = new ArrayList<>();
        public long timestamp = 0;
        public long serverTimestamp = 0;
        public long editTimestamp = 0;
        public long expiresTimestamp = 0;
        public long deviceExpireTime = 0;
        public long voteTimestamp = 0;
        public int timeAllowed = 0;
        public boolean infinite = false;
        public boolean hasMedia = false;
        /**
         * The post's media entries, objects carrying an "id", drawn as a grid of up to five
         * images.
         */
        public JSONArray subcomments = new JSONArray();
        public LinkPreview linkPreview;
        public int numComments = 0;
        public int numReplies = 0;
        public boolean hasMoreReplies = false;
        public boolean repliesHidden = false;
        public int loadingReplies = 0;
        public int screenshots = 0;
        public String screenshotText = "";
        public int likes = 0;
        public int dislikes = 0;
        public int reaction = 0;
        public int score = 0;
        public boolean hidden = false;
        public int replyCount = 0;
        public int taggedCommentCount = 0;
        public boolean pinned = false;
        public String pinColor = "";
        public RecyclerView.Adapter subCommentAdapter;
    }

    /**
     * A post or comment read from the server; its text is decrypted with the page's password.
     */
    public class PageDetails extends PageMessage {

        /**
         * Each field reads its main key and falls back to other names: the id from "messageId",
         * then "id"; the author from "accountId", "uid", then "userId". Missing values give 0 or
         * "".
         */
        public PageDetails(JSONObject json) {
            id = json.optInt("messageId", json.optInt("id", 0));
            parentId = json.optInt("parentId", 0);
            accountId = json.optInt("accountId", json.optInt("uid", json.optInt("userId", 0)));
            userId = accountId;
            username = json.optString("username", "");
            displayName = json.optString("displayName", json.optString("name", username));
            reputation = json.optInt("reputation", 0);
            avatarPhotoId = json.optInt("avatarPhotoId", json.optInt("profileImage", 0));
            profileImage = avatarPhotoId;
            profileColor = json.optString("profileColor", "");
            profileBGColor = json.optString("profileBGColor", "");
            avatarInitials = profileBGColor;
            avatarColor = profileColor;
            rank = json.optInt("rank", 0);
            badgeType = json.optInt("badgeType", 0);
            // The text stays encrypted here; decrypt produces decryptedText when the post is first
            // shown.
            messageText = json.optString("messageData", json.optString("data", ""));
            taggedUserIds = splitIds(json.optString("taggedUserIds", ""));
            taggedPageIds = splitIds(json.optString("taggedPageIds", ""));
            timestamp = json.optLong("timestamp", 0);
            // Defaults to the post's own timestamp when the server sends none.
            serverTimestamp = json.optLong("serverTimestamp", timestamp);
            editTimestamp = json.optLong("editTimestamp", 0);
            expiresTimestamp = json.optLong("expiresTimestamp", 0);
            timeAllowed = json.optInt("time_allowed", 0);
            infinite = ApiClient.toBoolean(json.opt("infinite"));
            // A "media" value above 0 marks a post with media.
            hasMedia = json.optInt("media", 0) > 0;
            // Media that arrived earlier, or earlier in the same answer, is taken from mediaJson.
            if (mediaJson.has(String.valueOf(id))) {
                subcomments = mediaJson.optJSONArray(String.valueOf(id));
            }
            JSONArray links = json.optJSONArray("link");
            if (links != null && links.length() > 0) {
                // Only the first link entry becomes the preview.
                linkPreview = new LinkPreview(links.optJSONObject(0));
            }
            numComments = json.optInt("numComments", 0);
            numReplies = json.optInt("replies", 0);
            repliesHidden = ApiClient.toBoolean(json.opt("repliesHidden"));
            screenshots = json.optInt("screenshots", 0);
            screenshotText = json.optString("screenshotText", "");
            likes = json.optInt("like", 0);
            dislikes = json.optInt("dislike", 0);
            reaction = json.optInt("reaction", 0);
            // Example: 12 likes and 3 dislikes give a score of 9.
            score = likes - dislikes;
            hidden = ApiClient.toBoolean(json.opt("hidden"));
            // replyNotify and taggedNotify default to 1 when absent.
            replyCount = json.optInt("replyNotify", 1);
            taggedCommentCount = json.optInt("taggedNotify", 1);
            pinned = ApiClient.toBoolean(json.opt("pinned"));
            // The pin's backgroundColor, or "" without a pin object; the adapter prefixes "#" to
            // parse it.
            pinColor = json.optJSONObject("pin") == null ? "" : json.optJSONObject("pin").optString("backgroundColor", "");
            // Called last, once infinite, expiresTimestamp and serverTimestamp are all set.
            updateExpireTime();
        }

        /**
         * The expiry on the elapsedRealtime clock, so device clock changes don't move it. A post that
         * never expires keeps a remaining time no view counts down to.
         */
        public void updateExpireTime() {
            // Example: expiresTimestamp 1,000 and serverTimestamp 940 leave 60 s. With
            // elapsedRealtime at 5,000,000 ms, the expiry becomes 5,000 + 60 = 5,060 s. Both
            // timestamps come from the server, so the device clock plays no part.
            long remaining = infinite ? Integer.MAX_VALUE : expiresTimestamp - serverTimestamp;
            deviceExpireTime = SystemClock.elapsedRealtime() / 1000L + remaining;
        }

        /** Seconds since the post was written. */
        public double getAge() {
            // Compared with the device clock in seconds; a timestamp in the future gives 0, never
            // a negative age.
            return Math.max(0, System.currentTimeMillis() / 1000L - timestamp);
        }

        public void displayText(TextView textView) {
            // Decrypts on the first display; later calls reuse decryptedText.
            decrypt();
            setDecryptedText(textView, this);
        }

        public void displayMessageText(TextView textView, boolean animated) {
            decrypt();
            setDecryptedText(textView, this);
            // Animated text fades in over 200 ms.
            if (animated) {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(200L);
                textView.startAnimation(fadeIn);
            }
        }

        private void decrypt() {
            // Decrypted at most once; any stored result, "" included, is kept.
            if (decryptedText != null) {
                return;
            }
            // The activity's password wins; otherwise the one saved for this page is tried.
            String password = pagePassword != null && pagePassword.length() > 0 ? pagePassword : PageHelper.getPagePassword(pageId);
            // With no password, decryptedText stays null. The text shows empty and is decrypted on
            // a later bind, such as the rebind setPagePassword triggers.
            if (password == null || password.length() == 0) {
                return;
            }
            try {
                decryptedText = password == null ? null : CryptoUtils.decryptString(messageText, password);
            } catch (Exception e) {
                decryptedText = null;
            }
            // A failed or null decryption is stored as "", so it is not tried again.
            if (decryptedText == null) {
                decryptedText = "";
            }
        }
    }

    private static ArrayList<String> splitIds(String ids) {
        // Example: "4,9" gives ["4", "9"], and "" or only spaces give an empty list. Parts are not
        // trimmed, so "4, 9" gives "4" and " 9".
        ids = ids.trim();
        return ids.length() > 0 ? new ArrayList<>(Arrays.asList(ids.split(","))) : new ArrayList<String>();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView messageTextView;
        public TextView scoreView;
        public TextView commentCountView;
        public RelativeLayout mediaView;
        public ImageView avatarView;
        public TextView pinnedView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.pageMessageItemNameTextView);
            dateView = itemView.findViewById(R.id.pageMessageItemDateTextView);
            messageTextView = itemView.findViewById(R.id.pageMessageItemTextView);
            scoreView = itemView.findViewById(R.id.pageMessageItemScoreTextView);
            commentCountView = itemView.findViewById(R.id.pageMessageItemCommentCountTextView);
            mediaView = itemView.findViewById(R.id.pageMessageItemMediaView);
            avatarView = itemView.findViewById(R.id.pageMessageItemAvatarView);
            pinnedView = itemView.findViewById(R.id.pageMessageItemPinnedTextView);
        }
    }

    /** The page's posts. */
    public static class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        /**
         * The adapter reads the activity's messageIds and messagesById directly, so every change
         * to them is followed by a notify call in the activity.
         */
        public final PageActivity activity;

        MessageAdapter(PageActivity activity) {
            this.activity = activity;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(activity.context).inflate(R.layout.item_page_message, parent, false));
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder holder, int position) {
            // A position whose id has no post leaves the row as it was last bound.
            final PageMessage message = activity.messagesById.get(activity.messageIds.get(position));
            if (message == null) {
                return;
            }
            // Falls back to the username when the display name is empty.
            holder.nameView.setText(message.displayName.length() > 0 ? message.displayName : message.username);
            // Only server posts have an age. Example: an age of 7,200 s goes to longDuration as
            // 7200, followed by " ago".
            holder.dateView.setText(message instanceof PageDetails ? DurationFormat.longDuration((int) ((PageDetails) message).getAge()) + " ago" : "");
            if (message instanceof PageDetails) {
                ((PageDetails) message).displayText(holder.messageTextView);
            }
            // The score is recomputed from likes minus dislikes, not read from the score field.
            holder.scoreView.setText(PageHelper.formatCount(message.likes - message.dislikes));
            holder.commentCountView.setText(PageHelper.formatCount(message.numComments));
            // A pinned post is marked, in its announcement colour when it has one.
            holder.pinnedView.setVisibility(message.pinned ? View.VISIBLE : View.GONE);
            holder.itemView.setBackgroundColor(message.pinned && message.pinColor.length() > 0 ? Color.parseColor("#" + message.pinColor) : Color.TRANSPARENT);
            // With a photo id, the avatar loads from the profile image URL. Otherwise the image is
            // cleared and a drawable built from avatarInitials and avatarColor becomes the
            // background.
            if (message.avatarPhotoId > 0) {
                Glide.with(activity).load(AccountManager.buildProfileImageUrl(message.accountId, message.avatarPhotoId)).into(holder.avatarView);
            } else {
                holder.avatarView.setImageDrawable(null);
                holder.avatarView.setBackground(AppStorage.createAvatarDrawable(message.avatarInitials, message.avatarColor));
            }
            // The previous binding's grid is removed before a new one is asked for.
            holder.mediaView.removeAllViews();
            // Up to five images. Example: seven media entries give count 5 and the layout at index
            // 4, the five-cell grid.
            int count = message.subcomments == null ? 0 : Math.min(message.subcomments.length(), 5);
            if (count > 0) {
                // The media grid for this count is inflated off the main thread, then bound.
                int[] layouts = {R.layout.item_media_one, R.layout.item_media_two, R.layout.item_media_three,
                        R.layout.item_media_four, R.layout.item_media_five};
                new PageMenuClickListener(this, layouts[count - 1], holder, message).onClick(holder.mediaView);
            }
            // The listeners capture this binding's message and are replaced on each bind, so a
            // recycled row acts on the post it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showMessage(message.id);
                }
            });
            holder.scoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showScore(message);
                }
            });
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message instanceof PageDetails) {
                        // Only server posts carry the author fields the profile reads.
                        activity.showProfile((PageDetails) message);
                    }
                }
            });
        }

        /** Loads the post's images into the grid that PageMenuCallback attached. */
        public void bindMedia(MessageViewHolder holder, PageMessage message) {
            // A row rebound before an earlier grid arrived keeps only the newest grid.
            while (holder.mediaView.getChildCount() > 1) {
                holder.mediaView.removeViewAt(0);
            }
            int[] cells = {R.id.mediaViewImage1, R.id.mediaViewImage2, R.id.mediaViewImage3, R.id.mediaViewImage4, R.id.mediaViewImage5};
            // Stops at whichever runs out first, the media entries or the five cells. A cell
            // missing from the grid, or a null entry, is skipped.
            for (int cell = 0; message.subcomments != null && cell < message.subcomments.length() && cell < cells.length; cell++) {
                ImageView imageView = holder.mediaView.findViewById(cells[cell]);
                JSONObject media = message.subcomments.optJSONObject(cell);
                if (imageView == null || media == null) {
                    continue;
                }
                // Thumbnails use the "t" prefix; the full-screen view loads the same media with
                // "b".
                Glide.with(activity).load(activity.mediaUrl(message.id, media.optInt("id"), "t")).into(imageView);
            }
        }

        @Override
        public int getItemCount() {
            return activity.messageIds.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        context = this;
        activeCount = AccountManager.getUserId();

        Intent intent = getIntent();
        pageId = intent.getIntExtra("pageId", 0);
        pendingMessageId = intent.getIntExtra("messageId", 0);
        // "commentId" wins; "notificationCommentId" is read only when "commentId" is missing.
        pendingCommentId = intent.getIntExtra("commentId", intent.getIntExtra("notificationCommentId", 0));
        String savedPassword = PageHelper.getPagePassword(pageId);
        // A saved password is known before the first answer, so texts decrypt on their first bind.
        pagePassword = savedPassword == null ? "" : savedPassword;
        Object sortSetting = AccountManager.getSettings().get("sortComments");
        // A missing or non-Integer setting gives newest first (0).
        sortType = sortSetting instanceof Integer ? (Integer) sortSetting : 0;

        titleView = findViewById(R.id.pageTitleTextView);
        bannerView = findViewById(R.id.pageBannerImageView);
        avatarView = findViewById(R.id.pageAvatarImageView);
        emptyView = findViewById(R.id.pageEmptyTextView);
        contentLayout2 = findViewById(R.id.pageContentLayout);
        refreshLayout = findViewById(R.id.pageSwipeRefreshLayout);
        // Pull to refresh reloads both the page info and the list from scratch.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });
        recyclerView = findViewById(R.id.pageMessagesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // At the bottom (no further downward scroll), with more to come and no request
                // out, the next batch is asked for with loadAdditional 1.
                if (hasMore && !loading && !rv.canScrollVertically(1)) {
                    loadMessages(true);
                }
            }
        });

        sortIconView = findViewById(R.id.pageSortIconTextView);
        sortTitleView = findViewById(R.id.pageSortTitleTextView);
        sortTypeView = findViewById(R.id.pageSortTypeTextView);
        filterIconView = findViewById(R.id.pageFilterIconTextView);
        filterTitleView = findViewById(R.id.pageFilterTitleTextView);
        filterTypeView = findViewById(R.id.pageFilterTypeTextView);
        findViewById(R.id.pageSortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortFilterMenu(PageSortFilterMenu.SortFilterType.TYPE_SORT, true, null);
            }
        });
        findViewById(R.id.pageFilterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortFilterMenu(PageSortFilterMenu.SortFilterType.TYPE_FILTER, true, null);
            }
        });
        findViewById(R.id.pageBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.pageNotificationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationView.setVisibility(View.VISIBLE);
                // The notification view gets the settings as JSON and whether the user has a
                // moderator role.
                notificationView.showForPage(pageId, 0, new JSONObject(notificationSettings), moderatorLevel > 0);
            }
        });
        findViewById(R.id.pageAdminButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PageActivity.this, PageAdminActivity.class).putExtra("pageId", pageId));
            }
        });
        findViewById(R.id.pageNewPostButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newPost = new Intent(PageActivity.this, PageNewMessageActivity.class);
                newPost.putExtra("pageId", pageId);
                newPost.putExtra("pagePassword", pagePassword);
                // The new post screen gets the page id and password; its result arrives in
                // onActivityResult under newMessageRequestCode.
                startActivityForResult(newPost, newMessageRequestCode);
            }
        });

        // Both layers are the same view class: tier 0 shows a post and tier 1 the replies of a
        // comment.
        messageActivity = findViewById(R.id.pageMessageView);
        messageActivity.pageActivity = this;
        messageActivity.tier = 0;
        subMessageActivity = findViewById(R.id.pageSubMessageView);
        subMessageActivity.pageActivity = this;
        subMessageActivity.tier = 1;
        notificationView = findViewById(R.id.pageNotificationView);
        notificationView.pageActivity = this;
        postScoreView = findViewById(R.id.pagePostScoreView);
        profileView = findViewById(R.id.pageProfileView);
        profileView.pageActivity = this;
        profileView.hostActivity = this;
        profileView.pageId = pageId;
        sortFilterMenu = findViewById(R.id.pageSortFilterMenu);
        pinView = findViewById(R.id.pageBuyPinView);
        pinView.pageActivity = this;
        linkLeavingView = findViewById(R.id.pageLinkLeavingView);
        mediaOverlay = findViewById(R.id.pageMediaOverlay);
        mediaImageView = findViewById(R.id.pageMediaImageView);

        optionsPane = findViewById(R.id.pageOptionsPane);
        optionsPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
            }
        });
        ownerOptionsView = findViewById(R.id.pageOptionsOwnerView);
        otherOptionsView = findViewById(R.id.pageOptionsOtherView);
        moderatorOptionsLayout = findViewById(R.id.pageOptionsModeratorView);
        addFriendButton = findViewById(R.id.pageOptionsAddFriendButton);
        addFriendTextView = findViewById(R.id.pageOptionsAddFriendTextView);
        commentOnlyOptionView = findViewById(R.id.pageOptionsReplyView);
        commentOnlyOptionDivider = findViewById(R.id.pageOptionsReplyDivider);
        // Edits the selected own post through whichever layer is active; with no active layer or
        // no selection, nothing happens.
        ownerOptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
                PageMessageActivity view = activeMessageView();
                if (view != null && selectedMessage != null) {
                    view.composeMessage(selectedMessageId, true);
                }
            }
        });
        commentOnlyOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
                PageMessageActivity view = activeMessageView();
                if (view != null) {
                    // Replies to the selected post or comment on the active layer.
                    view.composeReply(selectedMessageId);
                }
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
                if (selectedMessage == null) {
                    return;
                }
                // The uid is read before the request, so the answer updates the right user even if
                // the selection changes meanwhile.
                final int uid = selectedMessage.accountId;
                Map<String, String> params = new HashMap<>();
                params.put("uid", "" + uid);
                ApiClient.request("addFriend", params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Type 1 records friends and any other positive type records a request
                        // sent; 0 or a non-object answer records nothing. Errors are ignored.
                        int type = result instanceof JSONObject ? ((JSONObject) result).optInt("type", 0) : 0;
                        if (type > 0) {
                            friendStatuses.put(uid, type == 1 ? 1 : 3);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                });
            }
        });
        moderatorOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
                // Moderators pin the selected post through the pin panel.
                pinView.pinId = selectedMessageId;
                pinView.show();
            }
        });
        findViewById(R.id.pageOptionsCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentPane();
            }
        });

        // The sort and filter labels are drawn once, without animation, with the starting values.
        updateLikeViews(false);
        updateScoreViews(false);
        loadPageInfo();
        loadMessages(false);
        // A comment id is acted on only together with a post id.
        if (pendingMessageId > 0) {
            if (pendingCommentId > 0) {
                syncSelectedMessages(pendingMessageId, pendingCommentId);
            } else {
                showMessage(pendingMessageId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Removing first keeps a single poll chain when onResume runs again.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 10000);
        // Open views restart their own timers, which onPause stopped.
        if (messageActivity.getVisibility() == View.VISIBLE) {
            messageActivity.resume();
        }
        if (subMessageActivity.getVisibility() == View.VISIBLE) {
            subMessageActivity.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // No polling while paused; onResume starts it again after 10 s.
        handler.removeCallbacks(pollRunnable);
        messageActivity.stopTimers();
        subMessageActivity.stopTimers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new post reloads any open view as well as the whole list.
        if (requestCode == newMessageRequestCode && resultCode == RESULT_OK) {
            if (messageActivity.getVisibility() == View.VISIBLE) {
                messageActivity.refreshComments();
            }
            if (subMessageActivity.getVisibility() == View.VISIBLE) {
                subMessageActivity.refreshComments();
            }
            refreshAll();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes one layer per press, topmost first: media, link notice, options, sort menu, pin,
        // score, notifications, profile, reply view, post view. Only when none is open does the
        // screen close.
        if (mediaOverlay.getVisibility() == View.VISIBLE) {
            hideMedia();
        } else if (linkLeavingView.getVisibility() == View.VISIBLE) {
            linkLeavingView.hide();
        } else if (optionsPane.getVisibility() == View.VISIBLE) {
            hideContentPane();
        } else if (sortFilterMenu.getVisibility() == View.VISIBLE) {
            sortFilterMenu.hide();
        } else if (pinView.getVisibility() == View.VISIBLE) {
            pinView.hide();
        } else if (postScoreView.getVisibility() == View.VISIBLE) {
            postScoreView.hide();
        } else if (notificationView.getVisibility() == View.VISIBLE) {
            notificationView.hide(true);
        } else if (profileView.getVisibility() == View.VISIBLE) {
            profileView.hideProfile();
        } else if (subMessageActivity.getVisibility() == View.VISIBLE) {
            subMessageActivity.closeView(true, true);
        } else if (messageActivity.getVisibility() == View.VISIBLE) {
            messageActivity.closeView(true, true);
        } else {
            super.onBackPressed();
        }
    }

    // ---- loading -------------------------------------------------------------------------------

    private void loadPageInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageId", "" + pageId);
        // "getInfo" 1 asks for the page details with the answer.
        params.put("getInfo", "1");
        ApiClient.request("pageInfo", params, new PageInfoCallback(this));
    }

    private static class PageInfoCallback implements ApiClient.ApiCallback {
        private final WeakReference<PageActivity> activityRef;

        PageInfoCallback(PageActivity activity) {
            // Held weakly, so a pending request does not keep a closed screen; an answer after the
            // activity is collected is dropped.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            PageActivity activity = activityRef.get();
            if (activity == null || !(result instanceof JSONObject)) {
                return;
            }
            JSONObject json = (JSONObject) result;
            // A false "result" means the page can't be opened: a notice shows and the screen
            // closes.
            if (!ApiClient.toBoolean(json.opt("result"))) {
                Toast.makeText(activity, R.string.screens_page_unavailable, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            JSONObject details = json.optJSONObject("details");
            if (details == null) {
                return;
            }
            PageInfo info = new PageInfo(details);
            activity.titleView.setText(info.title);
            activity.pageOwnerId = info.ownerUid;
            activity.pageOwnerName = info.owner == null ? "" : info.owner;
            // The admin button shows only to the page owner.
            activity.findViewById(R.id.pageAdminButton).setVisibility(info.ownerUid == AccountManager.getUserId() ? View.VISIBLE : View.GONE);
            activity.pageAccountId = info.id;
            activity.moderatorLevel = info.role;
            activity.bannerPhotoId = info.coverId;
            activity.avatarPhotoId = info.avatarId;
            activity.pageAvatarPhotoId = info.avatarId;
            activity.hasUnreadMessages = info.newMessages > 0;
            JSONObject settings = details.optJSONObject("settings");
            if (settings != null) {
                // Without a settings object, readOnly keeps its earlier value.
                activity.readOnly = settings.optInt("readonly", 0);
            }
            JSONObject notify = details.optJSONObject("notifications");
            if (notify != null) {
                for (Iterator<String> keys = notify.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each key's value becomes a boolean through ApiClient.toBoolean.
                    activity.notificationSettings.put(key, ApiClient.toBoolean(notify.opt(key)));
                }
            }
            // A muted page dims the notification bell.
            activity.setRefreshEnabled(info.muted);
            activity.loadBannerImage();
            activity.loadAvatarImage();
            // The new post button shows only when no post or reply view is active.
            activity.applyPostPrompt(activity.activeMessageView() == null, 0);
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    private Map<String, String> buildMessageParams(boolean more) {
        Map<String, String> params = new HashMap<>();
        params.put("pageId", "" + pageId);
        // messageId 0 and tier 0 ask for the page-level posts, not the comments of one post.
        params.put("messageId", "0");
        params.put("tier", "0");
        params.put("sortType", "" + sortType);
        params.put("filterType", "" + filterType);
        // Sends 1 until an answer has been applied.
        params.put("firstLoad", loaded ? "0" : "1");
        params.put("loadAdditional", more ? "1" : "0");
        // The first and last listed ids, or 0 for an empty list. Example: a list [7, 6, 5] sends 7
        // and 5.
        params.put("topMessageId", "" + (messageIds.isEmpty() ? 0 : messageIds.get(0)));
        params.put("bottomMessageId", "" + (messageIds.isEmpty() ? 0 : messageIds.get(messageIds.size() - 1)));
        params.put("lastServerUpdate", "" + lastServerUpdate);
        // Device time in seconds.
        params.put("time", "" + System.currentTimeMillis() / 1000L);
        return params;
    }

    private void loadMessages(boolean more) {
        // One request at a time; polls and scrolls during one send nothing.
        if (loading) {
            return;
        }
        loading = true;
        messageRequest = buildMessageParams(more);
        // Tagged by its URL, not "getPageComment": an open post cancels its own requests by that tag
        // (PageMessageActivity.removeRequests), and a cancelled list request would leave loading set.
        ApiClient.request(ApiClient.getApiUrl("getPageComment"), messageRequest, new MessagesCallback(this, more, messageRequest));
    }

    private static class MessagesCallback implements ApiClient.ApiCallback {
        private final WeakReference<PageActivity> activityRef;
        private final boolean more;
        private final Map<String, String> params;

        MessagesCallback(PageActivity activity, boolean more, Map<String, String> params) {
            activityRef = new WeakReference<>(activity);
            this.more = more;
            this.params = params;
        }

        @Override
        public void onSuccess(Object result) {
            PageActivity activity = activityRef.get();
            // Compared by identity, not equality. After refreshAll or a newer load, messageRequest
            // is another map, so this answer is ignored and loading is left alone.
            if (activity == null || activity.messageRequest != params) {
                return;
            }
            // Cleared before applying, so a follow-up load can start.
            activity.loading = false;
            activity.refreshLayout.setRefreshing(false);
            if (result instanceof JSONObject) {
                // A non-object answer only ends the loading state.
                activity.applyMessages((JSONObject) result, more);
            }
        }

        @Override
        public void onError(VolleyError error) {
            PageActivity activity = activityRef.get();
            // An error only clears the flags for the current request; nothing is retried before
            // the next poll or scroll.
            if (activity != null && activity.messageRequest == params) {
                activity.loading = false;
                activity.refreshLayout.setRefreshing(false);
            }
        }
    }

    private void applyMessages(JSONObject json, boolean more) {
        // The key is read first. Media is merged before the comments, so each PageDetails built
        // below finds its media in mediaJson.
        if (json.has("pw")) {
            handlePasswordJson(json.optJSONObject("pw"));
        }
        if (json.has("media")) {
            mergePageJson(getSubObject(json, "media"));
        }
        if (json.has("fstatus")) {
            updateFriendStatus(json.optJSONObject("fstatus"));
        }
        // Replaced by each answer; a missing value reads as false.
        hasMore = ApiClient.toBoolean(json.opt("hasMore"));
        // The earlier value is kept when the answer has none.
        lastServerUpdate = json.optLong("lastUpdate", lastServerUpdate);
        JSONArray comments = json.optJSONArray("comments");
        // The first answer replaces whatever was listed; later answers merge into the list.
        if (!more && !loaded) {
            messageIds.clear();
        }
        // A new post goes where the server lists it: after the post listed before it (a pinned post, say); with none
        // before it, on top in a newest-first answer (order 0), else at the end, as more (older) posts go.
        int at = more || json.optInt("order", 1) != 0 ? messageIds.size() : 0;
        // Read before any change, while the list still shows what the user saw.
        boolean atTop = !recyclerView.canScrollVertically(-1);
        // Example: a list [5, 4, 3] and an order-0 answer [7, 6, 5]. 7 goes in at 0, then 6 at 1;
        // 5 is found at 2 and only redrawn, giving [7, 6, 5, 4, 3].
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject item = comments.optJSONObject(i);
            if (item == null) {
                continue;
            }
            PageDetails details = new PageDetails(item);
            // A fresh object replaces the stored post, so counts and text update; its text is
            // decrypted again on the next bind.
            messagesById.put(details.id, details);
            int index = messageIds.indexOf(details.id);
            if (index >= 0) {
                adapter.notifyItemChanged(index);
                // Posts that follow a known one in the answer go right after it.
                at = index + 1;
            } else {
                messageIds.add(at, details.id);
                adapter.notifyItemInserted(at++);
            }
        }
        JSONArray removed = json.optJSONArray("removed");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            // A removed id that is not listed is ignored.
            int index = messageIds.indexOf(removed.optInt(i));
            if (index >= 0) {
                // remove(index) takes the position and returns the id, which then leaves
                // messagesById too.
                messagesById.remove(messageIds.remove(index));
                adapter.notifyItemRemoved(index);
            }
        }
        if (atTop) {
            // A list shown from its top keeps showing its top, new posts above the earlier first one included.
            recyclerView.scrollToPosition(0);
        }
        // Set even when the answer had no comments, so the next request is an update and not a
        // first load.
        loaded = true;
        emptyView.setVisibility(messageIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void refreshAll() {
        // loading is cleared so the new request goes out at once. The old request's answer no
        // longer matches messageRequest and is dropped.
        loaded = false;
        loading = false;
        hasMore = false;
        lastServerUpdate = 0;
        messageIds.clear();
        // Posts the post view stored are dropped too and come back as the list reloads.
        messagesById.clear();
        adapter.notifyDataSetChanged();
        loadPageInfo();
        loadMessages(false);
    }

    public void reloadIfLoaded() {
        // Does nothing before the first answer, while a first load is still pending.
        if (loaded) {
            refreshAll();
        }
    }

    // ---- page data -----------------------------------------------------------------------------

    public void setPagePassword(String password) {
        // A null or empty password is ignored. A new one is saved for the page, and the rows
        // rebind so texts still undecrypted try it.
        if (password != null && password.length() > 0) {
            pagePassword = password;
            PageHelper.savePagePassword(pageId, password);
            adapter.notifyDataSetChanged();
        }
    }

    /** The page key from a response ("pw": key, padding), when no password is known yet. */
    public void handlePasswordJson(JSONObject pwObj) {
        // A known password is never replaced from an answer; a missing key or a failed decryption
        // is ignored.
        if (pwObj == null || (pagePassword != null && pagePassword.length() > 0)) {
            return;
        }
        try {
            String decoded = PageHelper.decryptPageKey(pwObj.getString("key"), ApiClient.toBoolean(pwObj.get("padding")));
            setPagePassword(decoded);
        } catch (Exception ignored) {
        }
    }

    /** Media lists keyed by message id; later entries replace earlier ones. */
    public void mergePageJson(JSONObject media) {
        if (media == null) {
            return;
        }
        for (Iterator<String> keys = media.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // The new list replaces any earlier one for that id. A key that is not a number
                // still goes into mediaJson but updates no post.
                mediaJson.put(key, media.get(key));
                PageMessage message = messagesById.get(Integer.parseInt(key));
                if (message != null) {
                    message.subcomments = media.getJSONArray(key);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static JSONObject getSubObject(JSONObject json, String key) {
        Object value = json.opt(key);
        // A missing key or any non-object value gives an empty object, so callers can iterate it.
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    /** fstatus: uid -> relation (1 friends, 2 request received, 3 request sent). */
    public void updateFriendStatus(JSONObject fstatus) {
        if (fstatus == null) {
            return;
        }
        for (Iterator<String> keys = fstatus.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // Non-numeric keys or values are skipped one at a time.
                friendStatuses.put(Integer.parseInt(key), fstatus.getInt(key));
            } catch (Exception ignored) {
            }
        }
    }

    public void loadBannerImage() {
        // With no banner id, the view keeps what it shows.
        if (bannerPhotoId > 0) {
            Glide.with(this).load(PageHelper.getCommentImageUrl(pageId, bannerPhotoId)).into(bannerView);
        }
    }

    public void loadAvatarImage() {
        if (avatarPhotoId > 0) {
            // The avatar loads with the "m" prefix, and only when an avatar id is set.
            Glide.with(this).load(PageHelper.buildPageThumbnailUrl(pageId, avatarPhotoId, "m")).into(avatarView);
        }
    }

    /** Muted pages show the notification bell dimmed. */
    public void setRefreshEnabled(boolean muted) {
        findViewById(R.id.pageNotificationButton).setAlpha(muted ? 0.4F : 1.0F);
    }

    /** Shows the new post button when posting is allowed. */
    public void applyPostPrompt(boolean show, int delay) {
        final View button = findViewById(R.id.pageNewPostButton);
        // The visibility is decided now and applied after delay ms. Example: readOnly 1 and
        // moderatorLevel 0 hide the button even when show is true.
        final int visibility = show && (readOnly == 0 || moderatorLevel > 0) ? View.VISIBLE : View.GONE;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setVisibility(visibility);
            }
        }, delay);
    }

    public void updateReplyPrompt(boolean show) {
        // While the reply prompt shows the new post button hides, and the other way round.
        applyPostPrompt(!show, 0);
    }

    public void repositionBanner() {
        // Puts the banner back at its layout position.
        bannerView.setTranslationY(0);
    }

    // ---- post and reply views --------------------------------------------------------------------

    public void showMessage(int messageId) {
        // Ids of 0 or below are ignored.
        if (messageId <= 0) {
            return;
        }
        if (subMessageActivity.getVisibility() == View.VISIBLE) {
            // An open reply view is closed first, without animation.
            subMessageActivity.closeView(false, false);
        }
        messageActivity.pageId = pageId;
        messageActivity.pagePassword = pagePassword;
        messageActivity.messageId = messageId;
        // Cleared so the post view loads this post instead of showing the previous one.
        messageActivity.messageDetails = null;
        messageActivity.openWithAnimation(true);
        // The new post button hides while a post is open.
        applyPostPrompt(false, 0);
    }

    public void showReplies(PageDetails comment, PageDetails message, PageMessageActivity.CommentViewHolder holder, boolean animated) {
        if (comment == null) {
            return;
        }
        subMessageActivity.pageId = pageId;
        subMessageActivity.pagePassword = pagePassword;
        subMessageActivity.messageId = comment.id;
        // messageId and tierId are both the comment's id. The parent post and the row holder it
        // was opened from are handed over too.
        subMessageActivity.tierId = comment.id;
        subMessageActivity.parentDetails = message;
        subMessageActivity.parentMessageHolder = holder;
        subMessageActivity.messageDetails = null;
        subMessageActivity.openWithAnimation(animated);
    }

    /** Opens a post and the comment in it (a reply view when the comment has replies). */
    public void syncSelectedMessages(int messageId, int commentId) {
        // The post is opened again only when no post, or a different post, is shown.
        if (messageActivity.getVisibility() != View.VISIBLE || messageActivity.messageId != messageId) {
            showMessage(messageId);
        }
        // A comment id equal to the post id means the post itself, so no reply view opens.
        if (commentId > 0 && commentId != messageId) {
            subMessageActivity.pageId = pageId;
            subMessageActivity.pagePassword = pagePassword;
            subMessageActivity.messageId = commentId;
            subMessageActivity.tierId = commentId;
            // Unlike showReplies, no parent post or row holder is handed over, and the view opens
            // without animation.
            subMessageActivity.parentDetails = null;
            subMessageActivity.messageDetails = null;
            subMessageActivity.openWithAnimation(false);
        }
    }

    /** True when the post is open; it is then reloaded. */
    public boolean refreshMessageIfShown(int messageId, boolean reload, int commentId) {
        // Only the post view is checked; an open post is reloaded only when reload is true.
        if (messageActivity.getVisibility() == View.VISIBLE && messageActivity.messageId == messageId) {
            if (reload) {
                messageActivity.refreshComments();
            }
            return true;
        }
        return false;
    }

    /** True when the open reply view already shows this comment of this post; it is reloaded. */
    public boolean closeMatchingMessage(int messageId, int commentId) {
        // True only when both the comment and its post match; otherwise any open reply view is
        // closed and false is returned.
        if (subMessageActivity.getVisibility() == View.VISIBLE && subMessageActivity.messageId == commentId
                && messageActivity.messageId == messageId) {
            subMessageActivity.refreshComments();
            return true;
        }
        if (subMessageActivity.getVisibility() == View.VISIBLE) {
            subMessageActivity.closeView(false, false);
        }
        return false;
    }

    public void hideTopMessage() {
        // The reply view closes first, then the post view, and the new post button shows again.
        if (subMessageActivity.getVisibility() == View.VISIBLE) {
            subMessageActivity.closeView(false, false);
        }
        if (messageActivity.getVisibility() == View.VISIBLE) {
            messageActivity.closeView(false, false);
        }
        applyPostPrompt(true, 0);
    }

    /** A post opened from a link that no longer exists: the list shakes and a notice shows. */
    public void startSlideAnimation() {
        // Slides 12 dp right and back. 60 ms runs six times (one run plus five repeats), reversing
        // each time: about 360 ms in all.
        TranslateAnimation shake = new TranslateAnimation(0, BridaNor.dpToPx(12), 0, 0);
        shake.setDuration(60);
        shake.setRepeatCount(5);
        shake.setRepeatMode(TranslateAnimation.REVERSE);
        recyclerView.startAnimation(shake);
        Toast.makeText(this, R.string.screens_page_message_gone, Toast.LENGTH_SHORT).show();
        applyPostPrompt(true, 0);
    }

    public void onMessageLoaded(boolean loaded) {
        // The post the post view loaded enters messagesById, so list rows and showScreenshots can
        // find it.
        if (loaded && messageActivity.messageDetails != null) {
            messagesById.put(messageActivity.messageDetails.id, messageActivity.messageDetails);
        }
    }

    /** The shown post or reply view; one that is closing (its messageId already cleared) no longer counts. */
    private PageMessageActivity activeMessageView() {
        if (subMessageActivity.getVisibility() == View.VISIBLE && subMessageActivity.messageId != 0) {
            return subMessageActivity;
        }
        return messageActivity.getVisibility() == View.VISIBLE && messageActivity.messageId != 0 ? messageActivity : null;
    }

    // ---- panels --------------------------------------------------------------------------------

    /** The options pane, with the rows the post view has set visible. */
    public void showContentPane() {
        // Fades in over 200 ms; hiding is immediate.
        optionsPane.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(200L);
        optionsPane.startAnimation(fadeIn);
    }

    private void hideContentPane() {
        optionsPane.setVisibility(View.GONE);
    }

    /** The options of a post or comment, as the post view's manage button shows them. */
    public void openMessageMenu(PageDetails details) {
        if (details == null) {
            return;
        }
        // Own posts offer editing and other people's the other options; moderation shows only to
        // moderators and only on posts not their own.
        boolean own = details.accountId == AccountManager.getUserId();
        ownerOptionsView.setVisibility(own ? View.VISIBLE : View.GONE);
        otherOptionsView.setVisibility(own ? View.GONE : View.VISIBLE);
        moderatorOptionsLayout.setVisibility(!own && moderatorLevel > 0 ? View.VISIBLE : View.GONE);
        selectedMessageId = details.id;
        selectedMessage = details;
        Integer status = friendStatuses.get(details.accountId);
        // Add friend works with no known relation, or with a received request (2), where it reads
        // as accept. Friends (1) and sent requests (3) disable it.
        addFriendButton.setEnabled(status == null || status == 2);
        addFriendTextView.setText(AppStorage.getStringRes(this, status != null && status == 2 ? R.string.text_accept_friend : R.string.text_add_friend));
        // The reply row shows for every post.
        commentOnlyOptionView.setVisibility(View.VISIBLE);
        commentOnlyOptionDivider.setVisibility(View.VISIBLE);
        showContentPane();
    }

    public void showProfile(PageDetails details) {
        if (details == null) {
            return;
        }
        profileView.pageId = pageId;
        profileView.setVisibility(View.VISIBLE);
        // The profile is opened for the post's author, with the post as context.
        profileView.showPage(details.accountId, details);
    }

    public void showSortFilterMenu(PageSortFilterMenu.SortFilterType type, boolean forPage, PageMessageActivity view) {
        // With forPage, the menu reports to this screen. With a view, it starts from that view's
        // own sort and filter.
        sortFilterMenu.pageActivity = forPage ? this : null;
        sortFilterMenu.messageActivity = view;
        sortFilterMenu.setSortType(view != null ? view.sortType : sortType);
        sortFilterMenu.setFilterType(view != null ? view.filterType : filterType);
        sortFilterMenu.show(type);
    }

    /** The page list's filter (0 all users, 1 moderators and admins). */
    public void setSortMode(int newFilterType, boolean reload) {
        // A repeated value changes nothing; a new one reloads the list only when reload is true.
        if (filterType != newFilterType) {
            filterType = newFilterType;
            if (reload) {
                refreshAll();
            }
        }
    }

    /** The page list's order (0 newest, 1 oldest, 2 highest, 3 lowest score). */
    public void setInfoMode(int newSortType, boolean reload) {
        // A repeated value changes nothing; a new one reloads the list only when reload is true.
        if (sortType != newSortType) {
            sortType = newSortType;
            if (reload) {
                refreshAll();
            }
        }
    }

    public void updateLikeViews(boolean animated) {
        // Draws the filter label; updateScoreViews draws the sort label.
        setupFilterLabel(animated, filterType, filterIconView, filterTitleView, filterTypeView);
    }

    public void updateScoreViews(boolean animated) {
        setupSortLabel(animated, sortType, sortIconView, sortTitleView, sortTypeView);
    }

    public static void setupFilterLabel(boolean animated, int filterType, TextView iconView, TextView titleView, TextView typeView) {
        // Draws nothing without the icon or type view; the title view is optional.
        if (iconView == null || typeView == null) {
            return;
        }
        Context ctx = typeView.getContext();
        iconView.setTypeface(BridaNor.getIconFont());
        // Filter 1 gets one icon-font glyph, and any other value gets the other.
        iconView.setText(filterType == 1 ? "\uf505" : "\uf0c0");
        if (titleView != null) {
            titleView.setText(AppStorage.getStringRes(ctx, R.string.screens_filter));
        }
        typeView.setText(AppStorage.getStringRes(ctx, filterType == 1 ? R.string.text_mods_admin_caps : R.string.text_all_users_caps));
        if (animated) {
            fadeIn(typeView);
        }
    }

    public static void setupSortLabel(boolean animated, int sortType, TextView iconView, TextView titleView, TextView typeView) {
        if (iconView == null || typeView == null) {
            return;
        }
        Context ctx = typeView.getContext();
        int[] labels = {R.string.text_newest, R.string.text_oldest, R.string.text_highest_score, R.string.text_lowest_score};
        String[] icons = {"\uf160", "\uf161", "\uf163", "\uf162"};
        // Out-of-range values draw as newest: 7 or -1 use index 0.
        int index = sortType >= 0 && sortType < labels.length ? sortType : 0;
        iconView.setTypeface(BridaNor.getIconFont());
        iconView.setText(icons[index]);
        if (titleView != null) {
            titleView.setText(AppStorage.getStringRes(ctx, R.string.screens_sort));
        }
        typeView.setText(AppStorage.getStringRes(ctx, labels[index]));
        if (animated) {
            fadeIn(typeView);
        }
    }

    private static void fadeIn(View view) {
        AlphaAnimation fade = new AlphaAnimation(0.0F, 1.0F);
        fade.setDuration(250L);
        view.startAnimation(fade);
    }

    void showScore(PageMessage message) {
        postScoreView.pageId = pageId;
        // The panel gets copies of the post's counts and the user's reaction.
        postScoreView.messageId = message.id;
        postScoreView.likeCount = message.likes;
        postScoreView.dislikeCount = message.dislikes;
        postScoreView.reaction = message.reaction;
        postScoreView.show();
    }

    public void showScreenshots(int messageId) {
        PageMessage message = messagesById.get(messageId);
        // Only server posts have screenshot text; nothing shows when the text is empty.
        String text = message instanceof PageDetails ? getScreenshotText((PageDetails) message) : "";
        if (text.length() > 0) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    public static String getScreenshotText(PageDetails details) {
        // No screenshots give "".
        if (details == null || details.screenshots == 0) {
            return "";
        }
        // Example: 3 screenshots and no text give "3 " followed by an icon glyph.
        return details.screenshotText != null && details.screenshotText.length() > 0
                ? details.screenshotText : details.screenshots + " \uf030";
    }

    public static void setDecryptedText(TextView textView, PageDetails details) {
        // A null decryption shows as empty text.
        textView.setText(details.decryptedText == null ? "" : details.decryptedText);
    }

    /** Opens a link, first through the leaving-the-app notice unless the user turned it off. */
    public static void openLink(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // The notice can show only on a visible page screen; from any other screen the link opens
        // directly.
        android.app.Activity visible = BridaNor.getVisibleActivity();
        Object skip = AccountManager.getSettings().get("skipURLWarning");
        // The notice is skipped only when the setting is Boolean true.
        if (visible instanceof PageActivity && !(skip instanceof Boolean && (Boolean) skip)) {
            ((PageActivity) visible).linkLeavingView.showUrl(url);
            return;
        }
        if (visible != null) {
            String target = url.contains("://") ? url : "https://" + url;
            // A failure to open, such as no app for the link, is ignored.
            try {
                visible.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } catch (Exception ignored) {
            }
        }
    }

    // ---- pinning -------------------------------------------------------------------------------

    public void pinMessage(int messageId) {
        // Pins with type 0, no announcement and no colours, with comments and votes "1".
        sendPinRequest(messageId, 0, 0, "", "", "", 0, "1", "1");
    }

    public void sendPinRequest(int messageId, int pinType, int announcement, String backgroundColor, String borderColor,
                               String textColor, int colorIndex, String comments, String votes) {
        Map<String, String> params = new HashMap<>();
        params.put("pageId", "" + pageId);
        params.put("messageId", "" + messageId);
        params.put("pinType", "" + pinType);
        params.put("announcement", "" + announcement);
        params.put("backgroundColor", backgroundColor);
        params.put("borderColor", borderColor);
        params.put("textColor", textColor);
        params.put("colorIndex", "" + colorIndex);
        params.put("comments", comments);
        params.put("votes", votes);
        ApiClient.request("pinPageMessage", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // Only an answer with a true "result" reloads the list, so the pin shows; errors
                // are ignored.
                if (result instanceof JSONObject && ApiClient.toBoolean(((JSONObject) result).opt("result"))) {
                    refreshAll();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    // ---- media ---------------------------------------------------------------------------------

    private Object mediaUrl(int messageId, int mediaId, String prefix) {
        // Headers are built with the URL. The request id names the page ("page." then the id, e.g.
        // "page.12"), and the second header carries ApiClient's headers as JSON.
        String header = new JSONObject(ApiClient.buildHeaders(null)).toString();
        return new GlideUrl(PageHelper.buildPageImageUrl(pageId, messageId, mediaId, prefix),
                new LazyHeaders.Builder().addHeader("BridaNor-Request-ID", "page." + pageId)
                        .addHeader("BridaNor-Header", header).build());
    }

    /** Shows a post's or comment's image full screen while it is held (or until tapped away). */
    public void showMedia(int messageId, int mediaId, int cell, ImageView source, int type, int commentId) {
        pressed = true;
        mediaOverlay.setVisibility(View.VISIBLE);
        // The cell's thumbnail shows at once while the larger image loads over it.
        if (source != null && source.getDrawable() != null) {
            mediaImageView.setImageDrawable(source.getDrawable());
        }
        Glide.with(this).load(mediaUrl(messageId, mediaId, "b")).into(mediaImageView);
    }

    public void hideMedia() {
        pressed = false;
        mediaOverlay.setVisibility(View.GONE);
        // The image is cleared, so the next showMedia starts from its tapped thumbnail or an empty
        // view.
        mediaImageView.setImageDrawable(null);
    }

    public void cancelMedia() {
        hideMedia();
    }

    public void resetPressState() {
        pressed = false;
    }

    /** The page's media folder, in the cache or in the app's files. */
    public static File getPageDir(boolean cache, int pageId) {
        Context ctx = BridaNor.getContext();
        // Example: pageId 12 gives "pages/12" under the cache or files folder. mkdirs runs on
        // every call, and an existing folder is left as it is.
        File dir = new File(cache ? ctx.getCacheDir() : ctx.getFilesDir(), "pages/" + pageId);
        dir.mkdirs();
        return dir;
    }

    public static String getExpandedImageName(int mediaId, boolean thumbnail) {
        // Example: mediaId 42 gives "media_42", or "media_42_t" for a thumbnail.
        return "media_" + mediaId + (thumbnail ? "_t" : "");
    }
}
