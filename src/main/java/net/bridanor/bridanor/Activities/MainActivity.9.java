package net.bridanor.bridanor.Activities;

import a0.f_2;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;

import i1.t_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import app.base.BaseActivity;
import app.call.CallParcel;
import app.discover.DataListener;
import app.discover.PageSelectListener;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    private CallParcel pendingCall = null;

    private Timer refreshTimer;
    private View navProfileView;

    public Boolean loading;

    public boolean isSearchLoading;

    private TextView discoverTabText;

    private List<Friend> friendList2;

    private List<Friend> friends;

    private List<Friend> messageList;

    private Friend friendDetails;

    private ArrayList<MessageThread> conversations;

    private ArrayList<PageInfo> filteredPages;

    private ArrayList<PageInfo> inboxThreads;

    private ArrayList<Friend> communityItems;

    public boolean friendsLoaded;

    private SearchResultsAdapter personSection;

    private SearchPositionMapper feedAdapter;

    private MessageThreadAdapter messageThreadAdapter;

    int discoverBadgeCount;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout emptyStateLayout;

    private LinearLayout contentLayout;

    private TextView errorText;

    /**
     * Sectioned adapter that gives each row a stable id built from its
     * section and the data shown in it.
     */
    private class SearchPositionMapper extends ec.b_2 {

        /**
         * Builds a stable ID for the row at the given position from its
         * section and underlying data; falls back to the position itself.
         */
        private long stableIdFor(int position) {
            // Falls back to the adapter position when a view type other than header or item comes
            // back, or when a lookup below throws before an item id is set.
            long id = (long) position;
            try {
                int type = U(position);
                ec.a_2 section = T(position);
                // view type 0 is a section header, 2 a section item
                if (type == 0) {
                    if (section instanceof MessagesSection) return 1L;
                    if (section instanceof PeopleSection) return 2L;
                    if (section instanceof SearchResultsAdapter) return 3L;
                    if (section instanceof SearchHeaderAdapter) return 4L;
                    if (section instanceof SearchPageAdapter) return 5L;
                } else if (type == 2) {
                    // Each section's items get a base of n × 1,000,000,000 plus the row's own data
                    // id. For example, a thread with gid 42 gives 1,000,000,042. The bases from
                    // 3,000,000,000 up are above Integer.MAX_VALUE, so id must stay a long.
                    int offset = 0;
                    if (section instanceof MessagesSection) {
                        id = 1000000000L;
                        // There is no size check here, unlike the other sections. An out-of-range
                        // index is caught below, and the id stays at the bare base 1,000,000,000.
                        offset = MainActivity.this.conversations.get(R(position)).gid;
                    } else if (section instanceof PeopleSection) {
                        id = 2000000000L;
                        int localPosition = R(position);
                        // The size check keeps a row whose list has already shrunk at offset 0,
                        // which gives the section base alone.
                        if (MainActivity.this.communityItems.size() > localPosition) {
                            offset = MainActivity.this.communityItems.get(localPosition).uid;
                        }
                    } else if (section instanceof SearchResultsAdapter) {
                        id = 3000000000L;
                        // This section shows at most one row, so it only needs the looked-up
                        // friend's uid.
                        if (MainActivity.this.friendDetails != null) {
                            offset = MainActivity.this.friendDetails.uid;
                        }
                    } else if (section instanceof SearchHeaderAdapter) {
                        id = 4000000000L;
                        int localPosition = R(position);
                        if (MainActivity.this.filteredPages.size() > localPosition) {
                            offset = MainActivity.this.filteredPages.get(localPosition).id;
                        }
                    } else if (section instanceof SearchPageAdapter) {
                        id = 5000000000L;
                        // While the search is loading, the item id is the base alone.
                        if (!MainActivity.this.isSearchLoading) {
                            int localPosition = R(position);
                            if (MainActivity.this.inboxThreads.size() > localPosition) {
                                offset = MainActivity.this.inboxThreads.get(localPosition).id;
                            }
                        }
                    }
                    // The base is a long and the offset an int, so the sum is done in long
                    // arithmetic and cannot wrap at the int limit.
                    id += offset;
                }
            } catch (Exception e) {
                // swallow — return the id built so far
            }
            return id;
        }

        @Override
        public long h(int position) {
            return stableIdFor(position);
        }
    }

    /**
     * Section showing the single looked-up person, or a spinner while searching.
     */
    private class SearchResultsAdapter extends ec.c_2 {
        SearchResultsAdapter() {
            super(R.layout.item_search_people);
        }

        @Override
        public int b() {
            // One row is shown either for the spinner while loading or for the found person.
            // friendDetails may still be null during loading.
            if (isSearchLoading
                || friendDetails != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder j(View view) {
            SearchPeopleViewHolder item = new SearchPeopleViewHolder(view);
            item.nameText.setTypeface(BridaNor.getBarlowRegular());
            item.actionButton.setTypeface(BridaNor.getBarlowRegular());
            return item;
        }

        @Override
        public void v(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPeopleViewHolder holder = (SearchPeopleViewHolder) viewHolder;
            // While loading, just show the spinner
            if (isSearchLoading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                return;
            }
            final Friend friend = friendDetails;
            holder.progressBar.setVisibility(View.GONE);
            holder.nameText.setText(friend.getDisplayName());
            loadPersonAvatar(holder, friend);

            ColorStateList btnColour = f_2.b(
                getResources(), R.color.blueButton, null);
            String actionText = "";
            // Statuses not listed here keep the blue colour and an empty label.
            switch (friend.friendStatus) {
                case 0:
                    // not friends yet — the button adds the friend
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.send_message);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { addFriend(friend, holder); }
                    });
                    break;
                case 1:
                    // user already friends — show message button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.send_message);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { openMessages(friend); }
                    });
                    break;
                case 3:
                    // request sent for this person — show cancel button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.cancel_request);
                    // Only the cancel state switches the button to orange.
                    btnColour = f_2.b(
                        getResources(), R.color.orange_button, null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { denyFriend(friend, holder); }
                    });
                    break;
            }
            holder.actionButton.setTextColor(btnColour);
            holder.actionButton.setText(actionText);
        }
    }

    /**
     * Section adapter for message thread rows.
     */
    private class MessagesSection extends ec.c_2 {
        private SearchHeaderHolder headerHolder;

        MessagesSection() {
            super(R.layout.item_search_header, R.layout.item_search_messages);
        }

        @Override
        public int b() {
            return conversations.size();
        }

        private void bindAvatar(MessageThread conversation, SearchMessageHolder holder) {
            // The tag on the avatar card holds the key of the avatar last drawn there. A recycled
            // holder showing the same key skips the redraw.
            String newCacheKey = MessageThreadAdapter.buildCacheKey(conversation);
            Object tagObj = holder.avatarCard.getTag();
            String existingKey = tagObj != null ? (String) tagObj : "";
            // The new key is stored before the comparison, so the tag is current even when the
            // method returns early.
            holder.avatarCard.setTag(newCacheKey);

            if (newCacheKey.equals(existingKey)) {
                return;
            }

            if (conversation.isGroup) {
                holder.avatarImage.setImageDrawable(null);
                holder.avatarImage.setVisibility(View.VISIBLE);
                // A group avatar is drawn square. The composite drawable goes on the background,
                // with the image cleared.
                holder.avatarCard.setRadius(0);
                LayerDrawable drawable;
                // Exactly two members use the double layout with 9. Any other count uses the
                // triple layout with 12.
                if (conversation.groupMembers == 2) {
                    drawable = MessageThreadAdapter.buildDoubleAvatar(conversation, getApplicationContext(), 9);
                } else {
                    drawable = MessageThreadAdapter.buildTripleAvatar(conversation, getApplicationContext(), 12);
                }
                holder.avatarImage.setBackground(drawable);
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                if (conversation.profileImage > 0) {
                    Glide.with(getBaseContext())
                        .load(AccountManager.buildProfileImageUrl(conversation.userId, conversation.profileImage))
                        .into(holder.avatarImage);
                    // Half of 30dp makes the card a circle, assuming a 30dp card.
                    holder.avatarCard.setRadius(BridaNor.dpToPx(30f) / 2.0F);
                } else {
                    // With no uploaded image, a generated drawable built from the thread's two
                    // colours is shown.
                    holder.avatarImage.setImageDrawable(null);
                    holder.avatarImage.setBackground(AppStorage.createAvatarDrawable(conversation.profileBGColor, conversation.profileColor));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder h(View view) {
            headerHolder = new SearchHeaderHolder(view);
            return headerHolder;
        }

        @Override
        public RecyclerView.ViewHolder j(View view) {
            final SearchMessageHolder holder = new SearchMessageHolder(view);
            // remove the card's elevation
            holder.avatarCard.setElevation(0f);
            holder.avatarCard.setCardElevation(0f);
            holder.messageText.setTypeface(BridaNor.getBarlowRegular());
            holder.sendButton.setTypeface(BridaNor.getBarlowRegular());
            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's position is across the whole sectioned list. R maps it to an
                    // index within conversations.
                    int globalPos = holder.j();
                    int localPos = feedAdapter.R(globalPos);
                    openConversation(conversations.get(localPos));
                }
            });
            return holder;
        }

        @Override
        public void u(RecyclerView.ViewHolder holder) {
            SearchHeaderHolder h = (SearchHeaderHolder) holder;
            h.headerText.setTypeface(BridaNor.getBarlowRegular());
            h.headerText.setText("MESSAGES");

            // The header view can be bound before or after the list changes, so visibility is
            // rechecked on every header bind.
            refreshHeader();
        }

        @Override
        public void v(RecyclerView.ViewHolder viewHolder, int position) {
            SearchMessageHolder holder = (SearchMessageHolder) viewHolder;
            MessageThread conversation = conversations.get(position);

            String groupName = getGroupName(conversation.gid);
            if (groupName == null || groupName.equalsIgnoreCase("")) {
                holder.messageText.setText(conversation.getDisplayTitle());
            } else {
                holder.messageText.setText(groupName);
            }

            bindAvatar(conversation, holder);
        }

        /**
         * Shows or hides this section's header based on whether it has items.
         */
        public void refreshHeader() {
            // This does nothing until the header holder has been created.
            if (headerHolder == null) return;

            try {
                if (this.b() == 0) {
                    headerHolder.itemView.setVisibility(View.GONE);
                    // The height is forced to 0 as well as GONE so the row takes no space in the
                    // list. The catch covers layout params that are still null before the view is
                    // attached.
                    headerHolder.itemView.getLayoutParams().height = 0;
                } else {
                    headerHolder.itemView.setVisibility(View.VISIBLE);
                    headerHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Section adapter for the people rows of the search.
     */
    private class PeopleSection extends ec.c_2 {
        private SearchHeaderHolder headerHolder;

        PeopleSection() {
            super(R.layout.item_search_header, R.layout.item_search_people);
        }

        @Override
        public int b() {
            return communityItems.size();
        }

        @Override
        public RecyclerView.ViewHolder h(View view) {
            headerHolder = new SearchHeaderHolder(view);
            return headerHolder;
        }

        @Override
        public RecyclerView.ViewHolder j(View view) {
            SearchPeopleViewHolder item = new SearchPeopleViewHolder(view);
            item.nameText.setTypeface(BridaNor.getBarlowRegular());
            item.actionButton.setTypeface(BridaNor.getBarlowRegular());
            return item;
        }

        @Override
        public void u(RecyclerView.ViewHolder holder) {
            SearchHeaderHolder h = (SearchHeaderHolder) holder;
            h.headerText.setTypeface(BridaNor.getBarlowRegular());
            h.headerText.setText("PEOPLE");

            refreshHeader();
        }

        @Override
        public void v(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPeopleViewHolder holder = (SearchPeopleViewHolder) viewHolder;
            // position is the index within this section, already local to communityItems.
            final Friend friend = communityItems.get(position);
            holder.progressBar.setVisibility(View.GONE);

            loadPersonAvatar(holder, friend);

            String actionText = "", extraText = "";
            ColorStateList btnColour = f_2.b(
                getResources(), R.color.blueButton, null);
            switch (friend.friendStatus) {
                case 0:
                    // not friends yet — show add button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.add_friend);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addFriend(friend, holder);
                        }
                    });
                    break;
                case 1:
                    // already friends — show message button and a "friends" tag
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.send_message);
                    extraText = "friends";
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMessages(friend);
                        }
                    });
                    break;
                case 2:
                    // incoming friend request — manage it
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.manage_request);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An incoming request is not handled here. The button only closes the
                            // search.
                            closeSearch();
                        }
                    });
                    break;
                case 3:
                    // outgoing friend request — show cancel button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.cancel_request);
                    btnColour = f_2.b(
                        getResources(), R.color.orange_button, null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            denyFriend(friend, holder);
                        }
                    });
                    break;
            }
            // With no status tag, the plain name is shown without spans.
            if (extraText.length() == 0) {
                holder.nameText.setText(friend.getDisplayName());
            } else {
                // The tag is appended with no separator. The three spans cover only the tag. For
                // example, "Ann" + "friends" puts them on 3 to 10.
                SpannableStringBuilder sb = new SpannableStringBuilder(
                    friend.getDisplayName() + extraText);
                sb.setSpan(
                    new CustomTypefaceSpan("", BridaNor.getBarlowItalic()),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(
                    new AbsoluteSizeSpan(10, true),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(
                    new ForegroundColorSpan(Color.argb(255, 66, 149, 247)),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.nameText.setText(sb);
            }
            holder.actionButton.setTextColor(btnColour);
            holder.actionButton.setText(actionText);
        }

        /**
         * Shows or hides this section's header; it stays visible while a
         * searched person is loading or shown.
         */
        public void refreshHeader() {
            if (headerHolder == null) return;
            try {
                // An empty people list alone does not hide the header, because the searched-person
                // row also sits under it.
                if (this.b() == 0
                    && !isSearchLoading
                    && friendDetails == null) {
                    headerHolder.itemView.setVisibility(View.GONE);
                    headerHolder.itemView.getLayoutParams().height = 0;
                } else {
                    headerHolder.itemView.setVisibility(View.VISIBLE);
                    headerHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Simple holder that just wraps a header TextView.
     */
    private class SearchHeaderHolder extends RecyclerView.ViewHolder {
        protected TextView headerText;

        public SearchHeaderHolder(View v) {
            super(v);
            headerText = (TextView) v.findViewById(R.id.mainSearchHeaderTextView);
        }
    }

    /**
     * Holder for a message row inside the search results.
     */
    private class SearchMessageHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView messageText;
        protected Button sendButton;

        public SearchMessageHolder(View v) {
            super(v);
            avatarCard = (CardView) v.findViewById(R.id.searchMessageAvatar);
            avatarImage = (ImageView) v.findViewById(R.id.searchMessageAvatarImageView);
            messageText = (TextView) v.findViewById(R.id.searchMessageTextView);
            sendButton = (Button) v.findViewById(R.id.searchMessageSendMessage);
        }
    }

    /**
     * Holder for a person row inside the search results.
     */
    private class SearchPeopleViewHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView nameText;
        protected Button actionButton;
        protected ProgressBar progressBar;

        public SearchPeopleViewHolder(View v) {
            super(v);
            avatarCard = (CardView) v.findViewById(R.id.searchPeopleAvatarCard);
            avatarImage = (ImageView) v.findViewById(R.id.searchPeopleAvatarImageView);
            nameText = (TextView) v.findViewById(R.id.searchPeopleTextView);
            actionButton = (Button) v.findViewById(R.id.searchPeopleButton);
            progressBar = (ProgressBar) v.findViewById(R.id.searchPeopleProgressBar);
        }
    }

    /**
     * LinearLayoutManager that swallows exceptions thrown while laying out
     * its children.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                // swallow
            }
        }
    }

    /**
     * All callbacks hold the activity weakly, so a pending request does not keep a finished
     * activity in memory. Each one returns early once the activity has been collected.
     */
    private static class MessagesCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activity;

        @Override
        public void onResult(Object result) {
            MainActivity messagesActivity = activity.get();
            if (messagesActivity == null) {
                return;
            }
            // The refresh indicator and loading flag are reset before the type check, so even an
            // ignored JSONObject response ends the refresh.
            messagesActivity.swipeRefresh.setRefreshing(false);
            messagesActivity.loading = false;

            if (result.getClass() == JSONObject.class) {
                // a JSONObject response is ignored
                return;
            }

            // save fresh data to local cache
            CacheStore.saveCache("messages", result.toString());
            messagesActivity.loadFriends(result);
        }

        @Override
        public void onError(t_2 error) {
            MainActivity messagesActivity = activity.get();
            if (messagesActivity == null) {
                return;
            }
            messagesActivity.loading = false;
            messagesActivity.swipeRefresh.setRefreshing(false);
            // On failure the last saved "messages" cache is shown instead.
            messagesActivity.loadCachedMessages();
        }

        private MessagesCallback(MainActivity activity) {
            this.activity = new WeakReference<MainActivity>(activity);
        }
    }

    private static class GroupActionCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        private boolean silent;

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            // silent callers get no message refresh after the group action succeeds.
            if (activity == null || silent) {
                return;
            }
            activity.requestMessages();
        }

        private GroupActionCallback(MainActivity activity, boolean silent) {
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.silent = silent;
        }

        @Override
        public void onError(t_2 error) {
        }
    }

    private static class FriendsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // make sure our lists are allocated
            if (activity.friendList2 == null) {
                activity.friendList2 = new ArrayList<Friend>();
            }
            activity.friendList2.clear();

            if (activity.friends == null) {
                activity.friends = new ArrayList<Friend>();
            }
            activity.friends.clear();

            if (activity.messageList == null) {
                activity.messageList = new ArrayList<Friend>();
            }
            activity.messageList.clear();

            // parse the friends response and store it
            try {
                JSONObject response = (JSONObject) result;
                activity.loadFriendData(response);
                // The cache is written only if loadFriendData did not throw, because both calls
                // share the same try.
                CacheStore.saveCache("friends", response.toString());
            } catch (Exception e) {
                // ignore malformed response
            }

            // notify the friends fragment if it exists
            try {
                // The fragment is fed only once. The flag is set only when the fragment exists, so
                // responses that arrive before it is created keep trying.
                if (!activity.friendsLoaded) {
                    Fragment friendsFrag = activity.getFriendsFragment();
                    if (friendsFrag != null) {
                        activity.friendsLoaded = true;
                        ((FriendsNewFragment) friendsFrag).applyFriends(true, true, true, result, false);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        private FriendsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(t_2 error) {
        }
    }

    private static class CountsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                if (result.getClass() != JSONObject.class) {
                    return;
                }
                JSONObject counts = (JSONObject) result;
                // All four counts are read before any is applied. A single missing key makes
                // getInt throw, so none of the updates happen.
                int displayId = counts.getInt("display");
                int requestCount = counts.getInt("request");
                int notificationCount = counts.getInt("notifications");
                int messageCount = counts.getInt("totalUnseenIndividualMessages");

                activity.applyTheme(displayId);
                activity.setInboxBadge(requestCount);
                activity.updateNotificationCount(notificationCount);
                activity.setFriendRequestCount(messageCount);

                // "recovery" is optional. The terms check runs only when the key is present.
                if (counts.has("recovery")) {
                    activity.checkTermsRenewal(ApiClient.asBoolean(counts.get("recovery")));
                }

                // This runs last and is skipped if any earlier step throws.
                activity.handleRemoteTimestamp(counts);
            } catch (Exception e) {
                // server response was not as expected; ignore
            }
        }

        private CountsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(t_2 error) {
        }
    }

    private static class ScreenShotsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // Non-object or null responses are ignored.
                if (result == null || result.getClass() != JSONObject.class) {
                    return;
                }
                JSONObject data = (JSONObject) result;
                JSONArray shots = data.getJSONArray("screenShots");
                // An empty "screenShots" array changes nothing. Otherwise the overlay is set up
                // before the contacts are filled in.
                if (shots.length() > 0) {
                    activity.setupScreenshotOverlay();
                    activity.populateContacts(shots);
                }
            } catch (Exception e) {
                // ignore malformed response
            }
        }

        private ScreenShotsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(t_2 error) {
        }
    }
}
