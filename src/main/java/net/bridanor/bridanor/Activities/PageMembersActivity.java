/*
 * Shows one page's members, loaded from the server a batch at a time, in one of three modes set by
 * intent extras: a plain member list (with `method` picking normal, suspended or banned users), a
 * friends list for sending page invites, or a two-section moderator manager. `onCreate` reads the
 * extras, builds the views, attaches either `MembersAdapter` or a `SectionedAdapter` holding
 * `ModeratorListAdapter` and `AddModeratorAdapter`, and then starts `loadPageInfo` and
 * `loadMembers`. Each loaded user is stored once in `membersById`, and the adapters draw rows from
 * the uid lists `moderatorDisplayList` and `memberDisplayList`, so every list change must be
 * followed by the matching notify call. Each batch request carries `lastUsername` and a
 * `requestTime` stamp, and callbacks drop any reply whose stamp is no longer current. Member
 * actions change the lists on screen first and then send their request without waiting for a
 * reply.
 */
package net.bridanor.bridanor.Activities;

import androidx.core.content.res.ResourcesCompat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import net.bridanor.bridanor.ui.BaseActivity;

public class PageMembersActivity extends BaseActivity {

    /* Page info */
    private int pageId = 0;
    /**
     * Used with pageId to build the page thumbnail URL in loadPageAvatar; stays 0 until page info
     * arrives from the cache or the server.
     */
    private int avatarPhotoId = 0;
    /**
     * Shown by updateMembersCount; lowered by one locally on each ban or removal, and replaced
     * whenever page info is parsed again.
     */
    private int membersCount = 0;
    /**
     * Page title shown in titleTextView; empty until page info is parsed.
     */
    private String title = "";
    /**
     * Creator name shown with a trailing icon glyph; when empty, updateTitle hides the creator
     * label.
     */
    private String pageOwner = "";
    /**
     * Compared with AccountManager.getUserId() in applyPageInfo; in moderator mode a mismatch on
     * fresh server data closes the screen.
     */
    private int pageOwnerUid = 0;

    /* All loaded members by uid; the display lists below hold only their uids, in display order */
    private Map<Integer, MemberInfo> membersById = new HashMap<Integer, MemberInfo>();

    /**
     * Filled only in moderator mode, with users whose role is above 0 or who have a pending
     * moderator invite. The same ids are sent as exclusions on every later load, so the server is
     * asked not to return them in the members section too.
     */
    private ArrayList<Integer> moderatorDisplayList = new ArrayList<Integer>();
    /**
     * Backs MembersAdapter directly, so an index here equals that adapter's position; in moderator
     * mode it backs the second section, where adapter positions must first go through
     * getPositionInSection.
     */
    private ArrayList<Integer> memberDisplayList = new ArrayList<Integer>();
    /**
     * Needed because removeModerator moves the uid out of moderatorDisplayList and into
     * memberDisplayList, so without this list the next batch could return the same user again.
     * search clears it.
     */
    private ArrayList<Integer> removedModeratorIds = new ArrayList<Integer>(); // Moderators removed here, excluded from further loads

    /**
     * A value of 1 changes the filter hint to suspended members and 2 to banned users. Any value
     * above 0 hides the member count, and 2 limits the manage dialog to unbanning.
     */
    private int method = 0; //defines mode: normal, suspended, or banned
    /**
     * Sent with every members or friends request; only search assigns it, and an empty string
     * means no filter.
     */
    private String filter = ""; // Current search filter
    /**
     * Set to the username of the last user in each successful reply and sent back as
     * "lastUsername" on the next request; search resets it to empty.
     */
    private String lastUsername = ""; //last username seen
    /**
     * Whole seconds since the epoch, as a string. It is rewritten on every request and compared
     * with the "time" a reply echoes, so only the reply to the newest request is applied. For
     * example, getTime() of 12345678 ms gives "12345"; if a search starts while an older batch is
     * pending, the older reply no longer matches and is ignored.
     */
    private String requestTime = ""; //timestamp that is sent back to confirm pagination calls
    /**
     * applyPageInfo checks this with a fresh server reply: outside moderator mode, if it is null
     * or has no "key", the activity finishes.
     */
    private JSONObject memberInfo = null; // Membership info of the logged in user
    /**
     * Read from memberInfo's "role"; any value above 0 shows the manage button on rows in
     * MembersAdapter.
     */
    private int role = 0; // Role of the logged in user on this page
    private boolean addingModerators = false; // Managing Moderators
    private boolean invitingUsers = false; // Inviting Friends
    /**
     * Guards loadMore against overlapping requests. search also sets it to true, so scrolling
     * cannot start a second request before the first reply arrives; each reply or error clears it.
     */
    private boolean loadingMore = false; // True while a "page" is loading

    /**
     * Read by loadMore to decide whether to request another batch, and by updateBottomPadding to
     * reserve room for the loading indicator.
     */
    private boolean hasMoreData = false; // Whether there's more "pages" of Data
    /**
     * While false, the next reply refreshes the whole adapter; after that, replies announce only
     * inserted ranges. search resets it.
     */
    private boolean initialRefresh = false; // Set once the first load has been shown

    private EditText filterEditText; // Filter field
    private ImageView avatarImageView = null; // Avatar image view
    private TextView titleTextView = null; // Page title label
    /**
     * Shows the member count as a large number over the word "members"; hidden when method is
     * above 0.
     */
    private TextView members = null; // Members total
    private TextView creatorTextView = null; // Page creator label
    private Button backButton = null; // Back ("<") button
    private RecyclerView recyclerView = null; // RecyclerView, which is either backed by MembersAdapter or SectionedAdapter
    private MembersAdapter adapter = null;
    /**
     * Full-screen spinner shown during search and hidden by every reply or error.
     */
    private RelativeLayout loadingView = null; // Loading spinner

    /**
     * Its height is set in onCreate, and its bottom margin is changed while scrolling so it
     * follows the list content.
     */
    private View loadingMoreIndicator = null; // "Loading more" view

    /**
     * In dp. The same value sets the loading indicator's height and the bottom padding added while
     * more data exists, so the padding equals the indicator's height.
     */
    private int MODERATOR_VIEW_HEIGHT = 48;
    /**
     * Tags that identify the two sections in the sectioned adapter's notify calls; they must match
     * the tags passed to addSection in onCreate.
     */
    private static String MODERATOR_SECTIONS = "moderator";
    private static String MEMBER_SECTIONS = "regular";

    private RelativeLayout moderatorView; // The following views make up the add-moderator confirmation view
    private TextView moderatorUsernameLabel;
    private Button moderatorCancelButton;
    private TextView moderatorUpArrow;
    private TextView moderatorDownArrow;
    private TextView moderatorUpCount;
    private TextView moderatorDownCount;
    private Button moderatorAddButton;
    private TextView moderatorWarning;
    private TextView moderatorBulletText1;
    private TextView moderatorBulletText2;
    private TextView moderatorBulletText3;
    private ImageView moderatorAvatarImageView;

    /**
     * The three moderator-mode adapters are created only when addingModerators is true, and
     * adapter only when it is false; code for the other mode must not touch them.
     */
    private SectionedAdapter moderatorAdapter;
    private ModeratorListAdapter moderatorListAdapter;
    private AddModeratorAdapter addModeratorAdapter;

    /**
     * Set by showModeratorView and read when the overlay's add button is pressed, so it always
     * refers to the user last shown in the overlay.
     */
    private MemberInfo selectedMember = null;

    /**
     * One user as parsed from a server reply, shared by every row that shows that uid. Flags
     * arrive as integers, and 1 means true.
     */
    public static class MemberInfo {
        public int uid = 0; // Unique ID associated with Member/User
        public String name = "";
        public String username = ""; // Username associated with Member/User
        public int role = 0;
        public int reputation = 0; // Reputation score associated with Member/User
        public int likes = 0;
        public int dislikes = 0;
        public boolean invisible = false;
        public boolean messagable = true;
        public boolean modInvited = false;
        public boolean blocked = false;
        public boolean alreadyFriend = false;
        public boolean requestSent = false;
        public boolean requestReceived = false;
        public int friendStatus = 0;
        public boolean alreadyInvited = false;
        public boolean alreadyMember = false;
        public boolean suspended = false;
        public int profileImage = 0;
        /**
         * Unlike the other fields, the two colour strings have no default and stay null when their
         * keys are missing; avatarKey then contains the text "null".
         */
        public String profileImageColor;
        public String profileImageBGColor;
        /**
         * In seconds; bindMemberDetails multiplies it by 1000 before formatting it.
         */
        public long joinedTimestamp = 0;
        public JSONArray pushTokens = null;

        /**
         * Each key is read in its own try block, so a missing or wrongly typed key leaves that
         * field's default without affecting the others. For example, {"userId":7,"blocked":"x"}
         * gives uid 7 and blocked false, and messagable stays true.
         */
        public MemberInfo(JSONObject memberInfo) {
            try {
                uid = memberInfo.getInt("userId");
            } catch (Exception e) {}
            try {
                username = memberInfo.getString("username");
            } catch (Exception e) {}
            try {
                invisible = (memberInfo.getInt("invisible") == 1);
            } catch (Exception e) {}
            try {
                messagable = (memberInfo.getInt("messagable") == 1);
            } catch (Exception e) {}
            try {
                blocked = (memberInfo.getInt("blocked") == 1);
            } catch (Exception e) {}
            try {
                modInvited = (memberInfo.getInt("modInvited") == 1);
            } catch (Exception e) {}
            try {
                reputation = memberInfo.getInt("reputation");
            } catch (Exception e) {}
            try {
                likes = memberInfo.getInt("likes");
            } catch (Exception e) {}
            try {
                dislikes = memberInfo.getInt("dislikes");
            } catch (Exception e) {}
            try {
                profileImage = memberInfo.getInt("profileImage");
            } catch (Exception e) {}
            try {
                profileImageColor = memberInfo.getString("profileColor");
            } catch (Exception e) {}
            try {
                profileImageBGColor = memberInfo.getString("profileBGColor");
            } catch (Exception e) {}
            try {
                role = memberInfo.getInt("role");
            } catch (Exception e) {}
            try {
                name = memberInfo.getString("name");
            } catch (Exception e) {}
            try {
                joinedTimestamp = memberInfo.getLong("joinedTimestamp");
            } catch (Exception e) {}
            try {
                alreadyInvited = (memberInfo.getInt("alreadyInvited") == 1);
            } catch (Exception e) {}
            try {
                alreadyMember = (memberInfo.getInt("alreadyMember") == 1);
            } catch (Exception e) {}
            try {
                suspended = (memberInfo.getInt("suspended") == 1);
            } catch (Exception e) {}
            try {
                alreadyFriend = (memberInfo.getInt("alreadyFriend") == 1);
            } catch (Exception e) {}
            try {
                requestSent = (memberInfo.getInt("requestSent") == 1);
            } catch (Exception e) {}
            try {
                requestReceived = (memberInfo.getInt("requestReceived") == 1);
            } catch (Exception e) {}
            try {
                friendStatus = memberInfo.getInt("friendStatus");
            } catch (Exception e) {}
            try {
                // The "devices" array, used by inviteMember; null when the key is missing.
                pushTokens = memberInfo.getJSONArray("devices");
            } catch (Exception e) {}

        }
    }

    /**
     * Flat list adapter for normal and invite modes; each row's uid comes from memberDisplayList
     * at the same position.
     */
    private class MembersAdapter extends RecyclerView.Adapter<NormalMemberViewHolder> {

        @Override
        public NormalMemberViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, so the RecyclerView adds the row to its parent
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_page_member_normal, parent, false);

            // Final so the click listeners below can ask the holder for its current position when
            // clicked, instead of keeping the position from creation.
            final NormalMemberViewHolder holder = new NormalMemberViewHolder(itemView);

            // Typefaces are set once per holder here, because onBindViewHolder only changes the
            // username and add-friend typefaces.
            holder.usernameTextView.setTypeface(BridaNor.getBarlowRegular());
            holder.messageButton.setTypeface(BridaNor.getBarlowRegular());
            holder.addFriendButton.setTypeface(BridaNor.getBarlowRegular());
            holder.manageButton.setTypeface(BridaNor.getIconFont());

            // Listeners are attached once per holder and look up the user at click time, so a
            // recycled holder acts on the row it shows now rather than the row it was created for.
            holder.manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    int uid = PageMembersActivity.this.memberDisplayList.get(position);
                    MemberInfo user = PageMembersActivity.this.membersById.get(uid);
                    PageMembersActivity.this.showManageOptions(user, holder);
                }
            });

            // The same button sends a page invite in invite mode and a friend request otherwise.
            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    int uid = PageMembersActivity.this.memberDisplayList.get(position);
                    MemberInfo user = PageMembersActivity.this.membersById.get(uid);
                    if (invitingUsers) {
                        inviteMember(user, holder);
                    }
                    else {
                        addFriend(user, holder);
                    }
                }
            });

            holder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    int uid = PageMembersActivity.this.memberDisplayList.get(position);
                    MemberInfo user = PageMembersActivity.this.membersById.get(uid);
                    PageMembersActivity.this.openMessage(user, holder);
                }
            });

            // invitingUsers is set only in readIntentExtras, so this setup at creation time holds
            // for every bind.
            if (invitingUsers) {
                holder.messageButton.setVisibility(View.GONE); // No message button while inviting
                holder.addFriendButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_invite_only));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final NormalMemberViewHolder holder, int position) {
            int uid = PageMembersActivity.this.memberDisplayList.get(position);
            MemberInfo user = PageMembersActivity.this.membersById.get(uid);

            // Username plus a reputation icon span built by AppStorage.buildIconSpan, with 10 as
            // its last argument.
            holder.usernameTextView.setText(AppStorage.buildIconSpan(user.username, user.reputation, 10));

            // Both branches set alpha and typeface, because a recycled holder may still show the
            // previous row's suspended style.
            if (user.suspended) {
                holder.usernameTextView.setAlpha(0.55f);
                holder.usernameTextView.setTypeface(BridaNor.getBarlowLight());
            } else {
                holder.usernameTextView.setAlpha(1f);
                holder.usernameTextView.setTypeface(BridaNor.getBarlowRegular());
            }

            // Used as booleans: 1 shows the button and 0 hides it. Both start at 1 and only the
            // non-invite branch can lower them.
            int manageLimit = 1; // Set to 1 if the add friend / invite button should be displayed
            int messageLimit = 1; // Set to 1 if the message button should be displayed

            // In invite mode the button is disabled and relabelled for users already invited or
            // already members, and enabled with the invite label otherwise. Management options are
            // never offered here.
            if (invitingUsers) {
                if (user.alreadyInvited) {
                    holder.addFriendButton.setTypeface(BridaNor.getBarlowLight());
                    holder.addFriendButton.setEnabled(false);
                    holder.addFriendButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_invited));
                } else if (user.alreadyMember) {
                    holder.addFriendButton.setTypeface(BridaNor.getBarlowLight());
                    holder.addFriendButton.setEnabled(false);
                    holder.addFriendButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_member));
                } else {
                    holder.addFriendButton.setTypeface(BridaNor.getBarlowRegular());
                    holder.addFriendButton.setEnabled(true);
                    holder.addFriendButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_invite_only));
                }

                holder.manageHolder.setVisibility(View.GONE);
            } else {
                // Messaging needs the user not blocked and either a friend or messagable. For
                // example, a blocked friend gets no message button, and a messagable non-friend
                // gets one.
                if (!user.blocked && (user.alreadyFriend || user.messagable)) {
                    messageLimit = 1;
                } else {
                    messageLimit = 0;
                }
                // Any existing relation, a block, or invisibility hides the add-friend button.
                if (user.blocked || user.alreadyFriend || user.requestSent || user.requestReceived || user.invisible) {
                    manageLimit = 0;
                }

                holder.messageButton.setVisibility(messageLimit != 0 ? View.VISIBLE : View.GONE);

                // The separator is hidden only when both buttons are hidden.
                if (manageLimit == 0 && messageLimit == 0) {
                    holder.manageSeparator.setVisibility(View.GONE);
                } else {
                    holder.manageSeparator.setVisibility(View.VISIBLE);
                }

                // Page role, not the row user's role, decides whether the manage button shows; any
                // role above 0 shows it on every row.
                if (PageMembersActivity.this.role > 0) {
                    holder.manageHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.manageHolder.setVisibility(View.GONE);
                }
            }

            // Runs in both modes; in invite mode manageLimit stays 1, so the invite button is
            // always visible there.
            holder.addFriendButton.setVisibility(manageLimit != 0 ? View.VISIBLE : View.GONE);

            loadAvatar(holder, user);
        }

        /**
         * Returns early when the card's tag already equals this user's avatar key. Otherwise it
         * clears any Glide load still pending on the view, shows the colour-drawable placeholder
         * as background, and starts a circle-cropped load when an image id exists.
         */
        private void loadAvatar(NormalMemberViewHolder holder, MemberInfo user) {
            String userKey = PageMembersActivity.avatarKey(user);

            Object oldTag = holder.cardView.getTag();
            String oldUserKey = oldTag != null ? (String) oldTag : "";

            if (userKey.equals(oldUserKey)) {
                return;
            }

            // Cancels a request for the previous user of this recycled view, so a late image
            // cannot land on the new row.
            Glide.with(getBaseContext()).clear(holder.avatarImageView);
            holder.avatarImageView.setImageDrawable(null);
            // The background stays visible behind the image and is the only avatar when the user
            // has no picture.
            holder.avatarImageView.setBackground(AppStorage.createAvatarDrawable(user.profileImageBGColor, user.profileImageColor));

            try {
                // profileImage 0 means no uploaded image, so only the background shows; any
                // exception from building or loading the URL is ignored.
                if (user.profileImage > 0) {
                    String url = AccountManager.buildProfileImageUrl(user.uid, user.profileImage);
                    Glide.with(getBaseContext()).asBitmap().load(url).circleCrop().into(holder.avatarImageView);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Row count comes straight from memberDisplayList, so every change to that list needs a
         * matching notify call on this adapter.
         */
        @Override
        public int getItemCount() {
            return PageMembersActivity.this.memberDisplayList.size();
        }
    }

    /**
     * Holds the views of one row of item_page_member_normal, found once so binding does not search
     * the layout again.
     */
    private class NormalMemberViewHolder extends RecyclerView.ViewHolder {
        protected CardView cardView;
        protected ImageView avatarImageView;
        protected TextView usernameTextView;
        protected Button messageButton;
        protected Button addFriendButton;
        protected Button manageButton;
        protected RelativeLayout manageHolder;
        protected View manageSeparator;

        public NormalMemberViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.pageMembersMemberCardView);
            avatarImageView = view.findViewById(R.id.pageMembersMemberAvatarImageView);
            usernameTextView = view.findViewById(R.id.pageMembersMemberUsernameTextView);
            messageButton = view.findViewById(R.id.pageMembersMemberMessageButton);
            addFriendButton = view.findViewById(R.id.pageMembersMemberAddFriendButton);
            manageButton = view.findViewById(R.id.pageMembersManageButton);
            manageHolder = view.findViewById(R.id.pageMembersManageHolder);
            manageSeparator = view.findViewById(R.id.pageMembersManageSeperator);
        }
    }

    /**
     * Hosts the moderator and member sections in moderator mode; sections are addressed by the tag
     * strings given to addSection.
     */
    private class SectionedAdapter extends SectionedRecyclerViewAdapter {

        public SectionedAdapter() {
            super();
        }
    }

    /**
     * Section of current moderators and pending moderator invites, with a header that shows their
     * count. Its button either cancels an invite or removes a moderator, and both cases go through
     * removeModerator.
     */
    private class ModeratorListAdapter extends StatelessSection {
        private HeaderViewHolder headerHolder;

        ModeratorListAdapter() {
            // Uses the shared header layout and the moderator row layout, the same pair
            // AddModeratorAdapter uses.
            super(R.layout.item_page_member_header,R.layout.item_page_member_moderator);
        }

        @Override
        public int getContentItemsTotal() {
            return moderatorDisplayList.size();
        }

        /**
         * The count is written when the header holder is created and later only by
         * updateHeaderCount, because onBindHeaderViewHolder does nothing.
         */
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            HeaderViewHolder holder = new HeaderViewHolder(view);

            holder.headerText.setText(AppStorage.getStringRes(PageMembersActivity.this.getBaseContext(), R.string.text_moderators));
            holder.headerText.setTypeface(BridaNor.getBarlowRegular());

            holder.headerCount.setVisibility(View.VISIBLE);
            holder.headerCount.setText("" + moderatorDisplayList.size());
            holder.headerCount.setTypeface(BridaNor.getBarlowRegular());

            // Kept so updateHeaderCount can change the count text without rebinding the header.
            headerHolder = holder;

            return holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            final MemberViewHolder holder = new MemberViewHolder(view);

            holder.moderatorButton.setTypeface(BridaNor.getBarlowRegular());
            holder.usernameTextView.setTypeface(BridaNor.getBarlowRegular());
            holder.detailsTextView.setTypeface(BridaNor.getBarlowRegular());

            holder.moderatorButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_remove_only));
            holder.moderatorButton.setTextColor(ResourcesCompat.getColorStateList(PageMembersActivity.this.getResources(), R.color.orange_button, null));

            holder.moderatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    // Converts the adapter position to an index within this section. For example,
                    // with the header at 0 and moderators at 1 to 3, adapter position 2 gives
                    // index 1.
                    int modPosition = moderatorAdapter.getPositionInSection(position);
                    int uid = moderatorDisplayList.get(modPosition);
                    MemberInfo user = PageMembersActivity.this.membersById.get(uid);

                    PageMembersActivity.this.removeModerator(user);
                }
            });

            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MemberViewHolder holder = (MemberViewHolder) viewHolder;

            // position here is already the index within the section, so it reads
            // moderatorDisplayList directly.
            int uid = moderatorDisplayList.get(position);
            MemberInfo user = membersById.get(uid);

            bindMemberDetails(holder, user);

            // Set on every bind because holders are reused between invited and confirmed
            // moderators.
            if (user.modInvited) {
                holder.moderatorButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_cancel_invite));
            } else {
                holder.moderatorButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_remove_only));
            }
        }

        /**
         * Must be called after each change to moderatorDisplayList; does nothing until the header
         * holder has been created.
         */
        public void updateHeaderCount() {
            if (headerHolder != null) {
                headerHolder.headerCount.setText("" + moderatorDisplayList.size());
            }
        }
    }

    /**
     * Second section in moderator mode, listing members who are not moderators from
     * memberDisplayList; its header shows no count.
     */
    private class AddModeratorAdapter extends StatelessSection {
        AddModeratorAdapter() {
            super(R.layout.item_page_member_header,R.layout.item_page_member_moderator);
        }

        @Override
        public int getContentItemsTotal() {
            return PageMembersActivity.this.memberDisplayList.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            HeaderViewHolder holder = new HeaderViewHolder(view);

            holder.headerText.setText(AppStorage.getStringRes(PageMembersActivity.this.getBaseContext(), R.string.text_members));
            holder.headerText.setTypeface(BridaNor.getBarlowRegular());

            holder.headerCount.setVisibility(View.GONE);

            return holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            final MemberViewHolder holder = new MemberViewHolder(view);

            holder.moderatorButton.setTypeface(BridaNor.getBarlowRegular());
            holder.usernameTextView.setTypeface(BridaNor.getBarlowRegular());

            holder.moderatorButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_add_moderator_only));
            // Only the button's colour and label differ from the moderator section, because both
            // sections use the same row layout.
            holder.moderatorButton.setTextColor(ResourcesCompat.getColorStateList(PageMembersActivity.this.getResources(), R.color.new_lightblue_gray_button_only, null));

            holder.moderatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    // Position is converted within this section, which follows the moderator
                    // section. For example, with two moderators the rows are header 0, moderators
                    // 1 and 2, header 3, so adapter position 4 gives member index 0.
                    int modPosition = moderatorAdapter.getPositionInSection(position);
                    int uid = PageMembersActivity.this.memberDisplayList.get(modPosition);
                    MemberInfo user = PageMembersActivity.this.membersById.get(uid);

                    // Only opens the confirmation overlay; the user is added when the overlay's
                    // add button is pressed.
                    PageMembersActivity.this.showModeratorView(user);
                }
            });

            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MemberViewHolder holder = (MemberViewHolder) viewHolder;

            int uid = PageMembersActivity.this.memberDisplayList.get(position);
            MemberInfo user = PageMembersActivity.this.membersById.get(uid);

            bindMemberDetails(holder, user);
        }
    }

    /**
     * Holds the views of a moderator-layout row in either section; detailsTextView carries the
     * likes, dislikes and join date line.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        protected CardView cardView;
        protected ImageView avatarImageView;
        protected TextView usernameTextView;
        protected TextView detailsTextView;
        protected Button moderatorButton;

        public MemberViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.pageMembersMemberCardView);
            avatarImageView = view.findViewById(R.id.pageMembersMemberAvatarImageView);
            usernameTextView = view.findViewById(R.id.pageMembersMemberUsernameTextView);
            moderatorButton = view.findViewById(R.id.pageMembersMemberModeratorButton);
            detailsTextView = view.findViewById(R.id.pageMembersMemberUserDetailsTextView);
        }
    }

    /**
     * Builds the line "<likes> like(s) <dislikes> dislike(s) Joined <date>" and styles it with
     * spans whose offsets come from the part lengths. For likes 1 and dislikes 3 the line starts
     * "1 like 3 dislikes Joined ": the blue colour covers 0 to 6, the orange covers 7 to 17, and
     * the join part starts at 18.
     */
    private void bindMemberDetails(MemberViewHolder holder, MemberInfo user) {
        holder.usernameTextView.setText(AppStorage.buildIconSpan(user.username, user.reputation, 10));

        int span1Len = user.likes;
        int span2Len = user.dislikes;

        // Seconds are converted to milliseconds; a missing timestamp of 0 formats as the epoch
        // date.
        Date joinDate = new Date(user.joinedTimestamp * 1000L);
        // Formats with the default locale and time zone, as month/day/two-digit year without
        // leading zeros.
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
        String joinDateString = sdf.format(joinDate);

        // Both parts add "s" unless the count is exactly 1, so 0 gives "0 likes" and "0 dislikes".
        String s1 = span1Len + " like" + ((span1Len != 1) ? "s" : "");
        String s2 = span2Len + " dislike" + ((span2Len == 1) ? "" : "s");

        String fs1 = "Joined " + joinDateString;

        String fin = s1 + " " + s2 + " " + fs1;

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(fin);

        // Sets 12sp only on the likes number, because the range ends at the length of its decimal
        // string.
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(12, true),
                0,
                (""+span1Len).length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        ssBuilder.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.lightBlue, null)),
                0,
                s1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        // The dislike range starts at s1.length() + 1 to skip the single joining space.
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(12, true),
                s1.length() + 1,
                s1.length() + 1 + (""+span2Len).length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        ssBuilder.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.orange, null)),
                s1.length() + 1,
                s1.length() + 1 + s2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );


        // The join text colour follows dark mode, so it stays readable on either background.
        int joinDateColor = AppStorage.isDarkMode(getBaseContext()) ? R.color.white : R.color.newDarkGray;

        // Counted back from the end of the line: 12sp covers only "Joined " and the colour covers
        // the word and the date.
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(12, true),
                fin.length() - fs1.length(),
                fin.length() - joinDateString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        ssBuilder.setSpan(
                new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), joinDateColor, null)),
                fin.length() - fs1.length(),
                fin.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        holder.detailsTextView.setText(ssBuilder);

        loadMemberAvatar(holder, user);
    }

    /**
     * Same early return and loading steps as MembersAdapter.loadAvatar, written for
     * MemberViewHolder rows.
     */
    private void loadMemberAvatar(final MemberViewHolder holder, final MemberInfo user) {
        String userKey = PageMembersActivity.avatarKey(user);

        Object oldTag = holder.cardView.getTag();
        String oldUserKey = oldTag != null ? (String) oldTag : "";

        if (userKey.equals(oldUserKey)) {
            return;
        }

        Glide.with(getBaseContext()).clear(holder.avatarImageView);
        holder.avatarImageView.setImageDrawable(null);
        holder.avatarImageView.setBackground(AppStorage.createAvatarDrawable(user.profileImageBGColor, user.profileImageColor));

        try {
            if (user.profileImage > 0) {
                String url = AccountManager.buildProfileImageUrl(user.uid, user.profileImage);
                Glide.with(getBaseContext()).asBitmap().load(url).circleCrop().into(holder.avatarImageView);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Joins uid, image id and both colours, so a change to any of them gives a different key. For
     * example, uid 5, image 2 and no colours give "5:2:null:null".
     */
    public static String avatarKey(MemberInfo user) {
        return "" + user.uid + ":" + user.profileImage + ":" + user.profileImageBGColor + ":" + user.profileImageColor;
    }

    /**
     * Order matters: the intent extras are read before the views are set up because the hints, the
     * count visibility and the adapter choice depend on the mode flags. Both loads start last,
     * after the adapters exist, because their callbacks notify those adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();

        try {
            // If setting the layout fails, the exception is ignored.
            setContentView(R.layout.activity_pagemembers);
        } catch (Exception ex) {
        }

        backButton = findViewById(R.id.pageMembersBackButton);
        backButton.setTypeface(BridaNor.getIconFont());
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PageMembersActivity.this.finish();
            }
        });

        avatarImageView = findViewById(R.id.pageMembersAvatarView);
        members = findViewById(R.id.pageMembersMembersCount);

        loadingMoreIndicator = findViewById(R.id.pageMembersLoadingMore);
        // dpToPx returns a float that is cut to whole pixels.
        loadingMoreIndicator.getLayoutParams().height = (int) BridaNor.dpToPx(MODERATOR_VIEW_HEIGHT);

        filterEditText = findViewById(R.id.pageMembersFilterEditText);
        filterEditText.setTypeface(BridaNor.getBarlowRegular());
        // Only the keyboard's search action runs a search, using the trimmed text; returning true
        // consumes the action, and any other action is passed on.
        filterEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    PageMembersActivity.this.search(PageMembersActivity.this.filterEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        // Normal mode keeps the hint from the layout.
        if (invitingUsers) {
            filterEditText.setHint(AppStorage.getStringRes(PageMembersActivity.this, R.string.text_filter_search_friends));
        } else if (method == 1) {
            filterEditText.setHint(AppStorage.getStringRes(PageMembersActivity.this, R.string.text_filter_search_suspended_members));
        } else if (method == 2) {
            filterEditText.setHint(AppStorage.getStringRes(PageMembersActivity.this, R.string.text_filter_search_banned_users));
        }

        // Don't display count if we're not in normal method
        if (method > 0) {
            members.setVisibility(View.INVISIBLE);
        }

        // Only the typeface of the icon text next to the filter field is set.
        TextView editAvatarImageView = (TextView) findViewById(R.id.pageMembersFilterPencilTextView);
        editAvatarImageView.setTypeface(BridaNor.getIconFont());

        titleTextView = findViewById(R.id.pageMembersTitleTextView);
        creatorTextView = findViewById(R.id.pageMembersCreatorTextView);
        titleTextView.setTypeface(BridaNor.getBarlowRegular());
        creatorTextView.setTypeface(BridaNor.getBarlowRegular());

        // Must run before showModeratorView or hideModeratorView can be used, because it assigns
        // the overlay's fields.
        setupModeratorView();

        loadingView = findViewById(R.id.pageMembersLoadingView);

        recyclerView = (RecyclerView) findViewById(R.id.pageMembersRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Moderator mode registers the moderator section first, so it appears above the members
        // section; only the flat list gets divider lines.
        if (addingModerators) {
            moderatorAdapter = new SectionedAdapter();
            moderatorListAdapter = new ModeratorListAdapter();
            addModeratorAdapter = new AddModeratorAdapter();

            moderatorAdapter.addSection(MODERATOR_SECTIONS, moderatorListAdapter);
            moderatorAdapter.addSection(MEMBER_SECTIONS, addModeratorAdapter);

            recyclerView.setAdapter(moderatorAdapter);
        } else {
            adapter = new MembersAdapter();
            recyclerView.setAdapter(adapter);

            DividerItemDecoration decoration =
                    new DividerItemDecoration(PageMembersActivity.this, DividerItemDecoration.VERTICAL);

            recyclerView.addItemDecoration(decoration);
        }

        // Reaching the bottom calls loadMore, which its own guard turns into a no-op while a
        // request is running or no data is left. While the indicator is visible, its margin is 0
        // at the bottom and otherwise moves by dy on each scroll event, so it moves with the list
        // content.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(1)) {
                    PageMembersActivity.this.loadMore();
                }

                if (PageMembersActivity.this.loadingMoreIndicator.getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) PageMembersActivity.this.loadingMoreIndicator.getLayoutParams();
                    if (!recyclerView.canScrollVertically(1)) {
                        params.bottomMargin = 0;
                    } else {
                        params.bottomMargin += dy;
                    }
                    loadingMoreIndicator.requestLayout();
                }
            }
        });

        // The two requests run independently; nothing here decides which reply is handled first.
        loadPageInfo();

        loadMembers();
    }

    /**
     * Missing extras keep their defaults: pageId 0, both mode flags false, method 0. Any exception
     * leaves the remaining fields at their defaults.
     */
    private void readIntentExtras() {
        try {
            pageId = getIntent().getIntExtra("pageId", 0);
            addingModerators = getIntent().getBooleanExtra("addingModerators", false);
            invitingUsers = getIntent().getBooleanExtra("invitingUsers", false);
            method = getIntent().getIntExtra("method", 0);
        } catch (Exception ex) {
        }
    }

    /**
     * With pageId 0 nothing is loaded. Otherwise a cached copy is shown at once without access
     * checks, and then a fresh copy is requested; PageInfoCallback saves it to the cache and
     * applies it with checks.
     */
    private void loadPageInfo() {
        if (pageId == 0) {
            return;
        }

        final String cacheKey = "pageInfo." + pageId;
        String oldPageInfo = CacheStore.loadCache(cacheKey);
        // A cached copy that fails to parse is ignored, and the server reply fills in the info
        // later.
        if (oldPageInfo != null && !oldPageInfo.isEmpty()) {
            try {
                JSONObject oldPageInfoObject = new JSONObject(oldPageInfo);
                parsePageInfo(oldPageInfoObject);
                applyPageInfo(false);
            } catch (Exception ex) {
            }
        }

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);

        final PageMembersActivity self = this;
        // The callback holds the activity through a weak reference, so a pending request does not
        // keep a finished activity in memory.
        ApiClient.request("pageInfo", parameters, new PageInfoCallback(self, cacheKey));
    }

    /**
     * Checks run only when enforceCheck is true, which is the server-reply path, so a cached copy
     * never closes the screen. With a page id, moderator mode requires the current user to own the
     * page; other modes require memberInfo with a "key". A failed check finishes the activity
     * before any view is updated.
     */
    private void applyPageInfo(boolean enforceCheck) {
        if (enforceCheck) {
            if (pageId > 0 && pageOwnerUid != AccountManager.getUserId() && addingModerators) {
                finish();
                return;
            } else if (pageId > 0 && !addingModerators) {
                if (memberInfo == null || !memberInfo.has("key")) {
                    finish();
                    return;
                }
            }
        }
        updateTitle();
        updateMembersCount();
        loadPageAvatar();
    }

    /**
     * Invite mode loads friends instead. Otherwise it sends the filter, cursor, method, mode and
     * the uids to leave out. For example, with two moderators shown and one removed, three ids are
     * sent.
     */
    private void loadMembers() {
        if (invitingUsers) {
            loadFriends();
            return;
        }

        // Copied so the exclusions can be added without changing the displayed moderator list.
        ArrayList<Integer> excludedIds = new ArrayList<Integer>(moderatorDisplayList);
        excludedIds.addAll(removedModeratorIds);

        // Replaces the stamp of any earlier request, which makes that request's reply stale for
        // the callbacks.
        requestTime = "" + (((long) ((new Date()).getTime())) / 1000L);

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);
        parameters.put("time", requestTime);
        parameters.put("filter", filter);
        parameters.put("lastUsername", lastUsername);
        parameters.put("method", "" + method);
        parameters.put("modView", addingModerators ? "1" : "0");
        // putJsonArray returns the map to use from here on, so the result is assigned back to
        // parameters.
        parameters = ApiClient.putJsonArray(parameters, "exclusdeIds", excludedIds);

        ApiClient.request("getPageMembers", parameters, new MembersCallback(this));
    }

    /**
     * Static, with a weak reference, so the pending request does not keep the activity alive; if
     * the activity is gone when the reply arrives, the reply is ignored.
     */
    private static class MembersCallback implements ApiClient.ApiCallback {

        private WeakReference<PageMembersActivity> activityRef;

        public MembersCallback(PageMembersActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object object) {
            final PageMembersActivity self = activityRef.get();
            if (self == null) {
                return;
            }

            // The spinner is hidden and the list restored for every reply, including stale or
            // failed ones.
            self.loadingView.setVisibility(View.GONE);
            self.recyclerView.setAlpha(1f);

            if (object.getClass().equals(JSONObject.class)) {
                try {
                    JSONObject jsonArrayObject = (JSONObject) object;
                    if (ApiClient.toBoolean(jsonArrayObject.get("result"))) {
                        // A stale reply returns here before clearing the loading state or adding
                        // rows, leaving both to the reply of the newer request.
                        if (!self.requestTime.equalsIgnoreCase(jsonArrayObject.getString("time"))) {
                            return;
                        }

                        self.loadingMoreIndicator.setVisibility(View.GONE);
                        self.loadingMore = false;

                        self.hasMoreData = ApiClient.toBoolean(jsonArrayObject.get("hasMore"));

                        // Sizes before appending give the start of each inserted range.
                        int oldModeratorLength = self.moderatorDisplayList.size();
                        int oldMemberLength = self.memberDisplayList.size();

                        JSONArray members = jsonArrayObject.getJSONArray("members");
                        for (int groupsIndex = 0; groupsIndex < members.length(); groupsIndex++) {
                            try {
                                JSONObject jsonObject = members.getJSONObject(groupsIndex);
                                final MemberInfo userDetails = new MemberInfo(jsonObject);
                                self.membersById.put(userDetails.uid, userDetails);

                                // In moderator mode, users with a role above 0 or a pending invite
                                // go to the moderator section and all others to the members
                                // section; in other modes every user goes to members.
                                if (self.addingModerators && (userDetails.role > 0 || userDetails.modInvited)) {
                                    self.moderatorDisplayList.add(userDetails.uid);
                                } else {
                                    self.memberDisplayList.add(userDetails.uid);
                                }

                                // The last item's username becomes the cursor for the next batch;
                                // if that item cannot be read, the previous cursor stays.
                                if (groupsIndex == members.length() - 1) {
                                    self.lastUsername = userDetails.username;
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // The first reply after creation or a search refreshes everything; later
                        // replies announce only the appended ranges. For example, with 20 members
                        // shown and 15 new ones, the call is notifyItemRangeInserted(20, 15).
                        if (!self.initialRefresh) {
                            if (self.addingModerators) {
                                self.moderatorAdapter.notifyDataSetChanged();
                            } else {
                                self.adapter.notifyDataSetChanged();
                            }
                            self.initialRefresh = true;
                        } else {
                            if (self.addingModerators) {
                                if (oldModeratorLength < self.moderatorDisplayList.size()) {
                                    self.moderatorAdapter.notifyItemRangeInsertedInSection(MODERATOR_SECTIONS, oldModeratorLength, self.moderatorDisplayList.size() - oldModeratorLength);
                                }
                                if (oldMemberLength < self.memberDisplayList.size()) {
                                    self.moderatorAdapter.notifyItemRangeInsertedInSection(MEMBER_SECTIONS, oldMemberLength, self.memberDisplayList.size() - oldMemberLength);
                                }
                            } else {
                                if (oldMemberLength < self.memberDisplayList.size()) {
                                    self.adapter.notifyItemRangeInserted(oldMemberLength, self.memberDisplayList.size() - oldMemberLength);
                                }
                            }
                        }

                        // The header count is updated here because the moderator section may have
                        // grown.
                        if (self.addingModerators) {
                            self.moderatorListAdapter.updateHeaderCount();
                        }

                        self.updateBottomPadding();
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Clears the loading state without changing hasMoreData. A failed first load leaves it
         * false, so scrolling does not retry; a failure after that leaves it true, so reaching the
         * bottom tries again.
         */
        @Override
        public void onError(VolleyError error) {
            final PageMembersActivity self = activityRef.get();
            if (self == null) {
                return;
            }

            self.loadingView.setVisibility(View.GONE);
            self.loadingMore = false;

            self.recyclerView.setAlpha(1f);

            // The first load still refreshes the adapter, so the empty list replaces the dimmed
            // placeholder.
            if (!self.initialRefresh) {
                if (self.addingModerators) {
                    self.moderatorAdapter.notifyDataSetChanged();
                } else {
                    self.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requests friends who can be invited to this page, using the same stamp, filter and cursor
     * scheme as loadMembers but without method, mode or exclusions.
     */
    private void loadFriends() {
        requestTime = "" + (((long) ((new Date()).getTime())) / 1000L);
        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);
        parameters.put("time", requestTime);
        parameters.put("filter", filter);
        parameters.put("lastUsername", lastUsername);

        ApiClient.request("getFriendsForPageInvite", parameters, new FriendsCallback(this));
    }

    /**
     * Same flow as MembersCallback, but it reads the "friends" array and always uses the flat
     * MembersAdapter, because invite mode never creates the sectioned adapters.
     */
    private static class FriendsCallback implements ApiClient.ApiCallback {

        private WeakReference<PageMembersActivity> activityRef;

        public FriendsCallback(PageMembersActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object object) {
            final PageMembersActivity self = activityRef.get();
            if (self == null) {
                return;
            }

            self.loadingView.setVisibility(View.GONE);
            self.recyclerView.setAlpha(1f);

            if (object.getClass().equals(JSONObject.class)) {
                try {
                    JSONObject jsonArrayObject = (JSONObject) object;
                    if (ApiClient.toBoolean(jsonArrayObject.get("result"))) {
                        if (!self.requestTime.equalsIgnoreCase(jsonArrayObject.getString("time"))) {
                            return;
                        }

                        self.loadingMoreIndicator.setVisibility(View.GONE);
                        self.loadingMore = false;

                        self.hasMoreData = ApiClient.toBoolean(jsonArrayObject.get("hasMore"));

                        int oldSectionLength = self.memberDisplayList.size();

                        JSONArray friends = jsonArrayObject.getJSONArray("friends");
                        for (int groupsIndex = 0; groupsIndex < friends.length(); groupsIndex++) {
                            try {
                                JSONObject jsonObject = friends.getJSONObject(groupsIndex);
                                final MemberInfo userDetails = new MemberInfo(jsonObject);
                                self.membersById.put(userDetails.uid, userDetails);
                                self.memberDisplayList.add(userDetails.uid);

                                if (groupsIndex == friends.length() - 1) {
                                    self.lastUsername = userDetails.username;
                                }
                            } catch (Exception ex) {
                            }
                        }

                        if (!self.initialRefresh) {
                            self.adapter.notifyDataSetChanged();
                            self.initialRefresh = true;
                        } else {
                            if (oldSectionLength < self.memberDisplayList.size()) {
                                self.adapter.notifyItemRangeInserted(oldSectionLength, self.memberDisplayList.size() - oldSectionLength);
                            }
                        }

                        self.updateBottomPadding();
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
            final PageMembersActivity self = activityRef.get();
            if (self == null) {
                return;
            }

            self.loadingView.setVisibility(View.GONE);
            self.loadingMore = false;

            self.recyclerView.setAlpha(1f);

            // Same first-load refresh as in MembersCallback, so a failed first request still
            // replaces the dimmed list.
            if (!self.initialRefresh) {
                self.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each field is replaced only when its key is present, so a partial object keeps earlier
     * values. The role comes from memberInfo, which may be left from an earlier parse, and the
     * first exception stops the remaining keys.
     */
    private void parsePageInfo(JSONObject pageInfo) {
        try {
            if (pageInfo.has("pageOwnerUid") && pageInfo.get("pageOwnerUid") != null) {
                pageOwnerUid = pageInfo.getInt("pageOwnerUid");
            }
            if (pageInfo.has("pageOwner") && pageInfo.get("pageOwner") != null) {
                pageOwner = pageInfo.getString("pageOwner");
            }
            if (pageInfo.has("memberCount") && pageInfo.get("memberCount") != null) {
                membersCount = pageInfo.getInt("memberCount");
            }
            if (pageInfo.has("title") && pageInfo.get("title") != null) {
                title = pageInfo.getString("title");
            }
            if (pageInfo.has("avatarPhotoId") && pageInfo.get("avatarPhotoId") != null) {
                avatarPhotoId = pageInfo.getInt("avatarPhotoId");
            }
            if (pageInfo.has("memberInfo") && pageInfo.get("memberInfo") != null) {
                memberInfo = pageInfo.getJSONObject("memberInfo");
            }
            if (memberInfo != null && memberInfo.has("role")) {
                role = memberInfo.getInt("role");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The URL comes from PageHelper.buildPageThumbnailUrl with the page id, avatar photo id and
     * the "m" argument; Glide loads it into the header avatar.
     */
    private void loadPageAvatar() {
        String avatarUrl = PageHelper.buildPageThumbnailUrl(pageId, avatarPhotoId, "m");
        Glide.with(this).load(avatarUrl).into(avatarImageView);
    }

    /**
     * The title is always set; the creator line shows only when an owner name exists.
     */
    private void updateTitle() {
        titleTextView.setText(title);

        if (pageOwner != null && pageOwner.length() > 0) {
            // The escape adds one character in the icon font, so the glyph's span runs from
            // pageOwner.length() for exactly one character. For example, the owner "ann" gives
            // name spans over 0 to 3 and glyph spans over 3 to 4.
            String creatorString = pageOwner + "\uf365";
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(creatorString);

            // The name is 11sp and the glyph 10sp, drawn in the icon typeface and a fixed opaque
            // colour.
            ssBuilder.setSpan(
                    new AbsoluteSizeSpan(11, true),
                    0,
                    pageOwner.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            );

            ssBuilder.setSpan(
                    new AbsoluteSizeSpan(10, true),
                    pageOwner.length(),
                    pageOwner.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            );

            ssBuilder.setSpan(
                    new CustomTypefaceSpan("", BridaNor.getIconFont()),
                    pageOwner.length(),
                    pageOwner.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            );
            ssBuilder.setSpan(
                    new ForegroundColorSpan(Color.argb(255, 59, 203, 86)),
                    pageOwner.length(),
                    pageOwner.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            );

            creatorTextView.setText(ssBuilder);
            creatorTextView.setVisibility(View.VISIBLE);
        } else {
            creatorTextView.setText("");
            creatorTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds two lines with the number enlarged to 22sp. For example, 42 gives "42\nmembers" with
     * the span over 0 to 2.
     */
    private void updateMembersCount() {
        String text1 = membersCount + "";

        String fulltext = text1 + "\n" + "members";

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(fulltext);

        ssBuilder.setSpan(
                new AbsoluteSizeSpan(22, true),
                0,
                text1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        members.setText(ssBuilder);
    }

    /**
     * Binds the confirmation overlay once. Cancel only hides it; add hides it and then calls
     * addModerator with selectedMember.
     */
    private void setupModeratorView() {
        moderatorView = findViewById(R.id.pageMembersModeratorView);
        moderatorUsernameLabel = findViewById(R.id.pageMembersModeratorUsernameTitle);
        moderatorUsernameLabel.setTypeface(BridaNor.getBarlowRegular());

        moderatorCancelButton = findViewById(R.id.pageMembersModeratorCloseButton);
        moderatorAvatarImageView = findViewById(R.id.pageMembersModeratorAvatarImageView);
        moderatorCancelButton.setTypeface(BridaNor.getIconFont());
        moderatorCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideModeratorView();
            }
        });

        moderatorUpArrow = findViewById(R.id.pageMembersModeratorUpArrow);
        moderatorDownArrow = findViewById(R.id.pageMembersModeratorDownArrow);
        moderatorUpArrow.setTypeface(BridaNor.getIconFont());
        moderatorDownArrow.setTypeface(BridaNor.getIconFont());
        moderatorUpCount = findViewById(R.id.pageMembersModeratorUpCount);
        moderatorDownCount = findViewById(R.id.pageMembersModeratorDownCount);
        moderatorDownCount.setTypeface(BridaNor.getBarlowRegular());
        moderatorUpCount.setTypeface(BridaNor.getBarlowRegular());

        moderatorWarning = findViewById(R.id.pageMembersModeratorWarning);
        moderatorWarning.setTypeface(BridaNor.getBarlowRegular());

        moderatorAddButton = findViewById(R.id.pageMembersModeratorAddButton);
        moderatorAddButton.setTypeface(BridaNor.getBarlowRegular());
        moderatorAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideModeratorView();
                addModerator(selectedMember);
            }
        });

        moderatorBulletText1 = findViewById(R.id.pageMembersModeratorBulletText1);
        moderatorBulletText2 = findViewById(R.id.pageMembersModeratorBulletText2);
        moderatorBulletText3 = findViewById(R.id.pageMembersModeratorBulletText3);
        moderatorBulletText1.setTypeface(BridaNor.getBarlowRegular());
        moderatorBulletText2.setTypeface(BridaNor.getBarlowRegular());
        moderatorBulletText3.setTypeface(BridaNor.getBarlowRegular());
    }

    /**
     * Runs 100 ms later and reads hasMoreData at that moment, not when called; bottom padding
     * equals the indicator height only while more batches remain.
     */
    private void updateBottomPadding() {
        final PageMembersActivity self = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PageMembersActivity.this.hasMoreData) {
                    self.recyclerView.setPadding(0, self.recyclerView.getPaddingTop(), 0, (int) BridaNor.dpToPx(MODERATOR_VIEW_HEIGHT));
                } else {
                    self.recyclerView.setPadding(0, self.recyclerView.getPaddingTop(), 0, 0);
                }
            }
        }, 100);
    }

    /**
     * Resets all list state before starting a new load. The lists are cleared and then the adapter
     * is notified, so the adapter never reads positions from removed data. Setting loadingMore
     * first stops the scroll listener from starting a parallel page load, and initialRefresh false
     * makes the reply refresh the whole list.
     */
    private void search(String search) {
        AppStorage.hideKeyboard(this);
        filterEditText.clearFocus();

        moderatorDisplayList.clear();
        memberDisplayList.clear();
        membersById.clear();
        removedModeratorIds.clear();
        if (addingModerators) {
            moderatorAdapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }

        loadingMore = true;

        recyclerView.setAlpha(0.4f);

        initialRefresh = false;

        hasMoreData = false;
        lastUsername = "";

        loadingView.setVisibility(View.VISIBLE);
        loadingMoreIndicator.setVisibility(View.GONE);

        // Assigned only after the reset, so loadMembers sends the new filter with an empty cursor.
        filter = search;

        loadMembers();
    }

    /**
     * Runs only when more data exists and no request is running; it shows the indicator at the
     * bottom with its margin reset to 0 before requesting the next batch.
     */
    private void loadMore() {
        if (hasMoreData && !loadingMore) {
            loadingMore = true;

            loadingMoreIndicator.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) loadingMoreIndicator.getLayoutParams();
            params.bottomMargin = 0;

            loadingMoreIndicator.requestLayout();

            loadMembers();
        }
    }

    /**
     * Moves the user to the top of the members section, removes them from the moderator section
     * and records the uid in removedModeratorIds so later batches leave it out. It also refreshes
     * the header count, sends the change without waiting for a reply, and broadcasts it.
     */
    private void removeModerator(MemberInfo user) {
        user.modInvited = false;
        user.role = 0;
        memberDisplayList.add(0, user.uid);

        int oldIndex = moderatorDisplayList.indexOf(user.uid);
        // The two sections keep separate indexes, so inserting at member index 0 first does not
        // shift the moderator index found just above.
        moderatorAdapter.notifyItemInsertedInSection(MEMBER_SECTIONS, 0);
        if (oldIndex >= 0) {
            moderatorDisplayList.remove(oldIndex);
            moderatorAdapter.notifyItemRemovedFromSection(MODERATOR_SECTIONS, oldIndex);
        }

        removedModeratorIds.add(user.uid);
        moderatorListAdapter.updateHeaderCount();

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);
        // -1 is the action sent both for cancelling an invite and for removing a moderator; the
        // broadcast below uses the same value.
        parameters.put("action", -1);
        parameters.put("modUserId", "" + user.uid);

        ApiClient.send("managePageModerators", parameters);

        // Broadcast the moderator change
        Intent intent = new Intent("net.bridanor.page.moderator");
        intent.putExtra("action", -1);
        intent.putExtra("uid", user.uid);
        sendBroadcast(intent);
    }

    /**
     * Fills the overlay with the selected user's avatar, reputation-styled username, formatted
     * like and dislike counts and warning text, then fades it in over 250 ms. setFillAfter keeps
     * the final opacity after the animation ends.
     */
    private void showModeratorView(MemberInfo user) {
        selectedMember = user;

        moderatorAvatarImageView.setImageDrawable(null);
        moderatorAvatarImageView.setBackground(AppStorage.createAvatarDrawable(user.profileImageBGColor, user.profileImageColor));

        moderatorView.setVisibility(View.VISIBLE);
        try {
            if (user.profileImage > 0) {
                String url = AccountManager.buildProfileImageUrl(user.uid, user.profileImage);
                Glide.with(getBaseContext()).load(url).into(moderatorAvatarImageView);
            }
        } catch (Exception ex) {
        }

        // Formats the counts with the default locale's grouping, so 12345 shows with separators.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();

        moderatorUsernameLabel.setText(AppStorage.buildIconSpan(user.username, user.reputation, 10));
        moderatorUpCount.setText(numberFormat.format(user.likes));
        moderatorDownCount.setText(numberFormat.format(user.dislikes));

        moderatorWarning.setText("Please be sure you trust " + user.username + " before inviting them to the Moderation Team. If they accept your invitation, they will have access to the following options:");

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(250);

        moderatorView.startAnimation(fadeInAnimation);
    }

    /**
     * Marks the user as invited, appends them to the end of the moderator section, and removes
     * them from the members section if they are listed there. It then sends action 1 without
     * waiting for a reply and broadcasts the user's details so other screens can show the new
     * moderator.
     */
    private void addModerator(MemberInfo user) {
        user.modInvited = true;
        moderatorDisplayList.add(user.uid);

        moderatorListAdapter.updateHeaderCount();
        int oldIndex = memberDisplayList.indexOf(user.uid);
        // The new moderator is the last item, so its index is the list size minus one.
        moderatorAdapter.notifyItemInsertedInSection(MODERATOR_SECTIONS, moderatorDisplayList.size() - 1);
        if (oldIndex >= 0) {
            memberDisplayList.remove(oldIndex);
            moderatorAdapter.notifyItemRemovedFromSection(MEMBER_SECTIONS, oldIndex);
        }

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);
        parameters.put("action", 1);
        parameters.put("modUserId", "" + user.uid);

        ApiClient.send("managePageModerators", parameters);

        // Broadcast the moderator change
        Intent intent = new Intent("net.bridanor.page.moderator");
        intent.putExtra("action", 1);
        intent.putExtra("username", user.username);
        intent.putExtra("uid", user.uid);
        intent.putExtra("name", user.name);
        intent.putExtra("profileImageId", user.profileImage);
        intent.putExtra("profileColor", user.profileImageColor);
        intent.putExtra("profileBGColor", user.profileImageBGColor);
        sendBroadcast(intent);
    }

    /**
     * Fades the overlay out over 250 ms; when the animation ends it sets the overlay to GONE and
     * restores alpha 1, so the next showModeratorView starts from a visible state.
     */
    private void hideModeratorView() {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moderatorView.setVisibility(View.GONE);
                moderatorView.setAlpha(1f);
            }
        });
        moderatorView.startAnimation(anim);
    }

    /**
     * Adds the page id and user id to each device object in place, passes the devices to
     * PageHelper.buildPasswordKeys, and sends the result as "keys" with the invite. No callback is
     * given, so the button changes at once, and alreadyInvited keeps it disabled when the row is
     * bound again.
     */
    private void inviteMember(MemberInfo user, NormalMemberViewHolder holder) {
        for (int i = 0; i < user.pushTokens.length(); i++) {
            try {
                user.pushTokens.getJSONObject(i).put("pid", pageId);
                user.pushTokens.getJSONObject(i).put("uid", user.uid);
            } catch (Exception ex) {
            }
        }
        JSONArray wrappedSymmetricKeys = PageHelper.buildPasswordKeys(pageId, user.pushTokens, null);

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("pageId", "" + pageId);
        parameters.put("inviteUid", "" + user.uid);
        parameters.put("keys", wrappedSymmetricKeys.toString());

        ApiClient.request("invitePageMember", parameters, null);

        holder.addFriendButton.setText(AppStorage.getStringRes(this, R.string.message_invite_sent));
        holder.addFriendButton.setEnabled(false);
        holder.addFriendButton.setTypeface(BridaNor.getBarlowLight());
        user.alreadyInvited = true;
    }

    /**
     * Marks the request as sent before sending, so rebinding the row keeps the add-friend button
     * hidden through manageLimit 0; no reply is awaited.
     */
    private void addFriend(MemberInfo user, NormalMemberViewHolder holder) {
        user.requestSent = true;
        holder.addFriendButton.setVisibility(View.GONE);
        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("uid", "" + user.uid);
        ApiClient.send("addFriend", parameters);
    }

    /**
     * Opens a one-to-one conversation, passing the user's id, name and username.
     */
    private void openMessage(MemberInfo user, NormalMemberViewHolder holder) {
        Intent intent = new Intent(PageMembersActivity.this, MessageActivity.class);
        try {
            intent.putExtra("userId", user.uid);
            intent.putExtra("isGroup", false);
            intent.putExtra("userName", user.name);
            intent.putExtra("userUsername", user.username);
        } catch (Exception ex) {
        }
        startActivity(intent);
    }

    /**
     * In banned mode (method 2) the dialog offers only unban; otherwise it offers ban, suspend or
     * reactivate, and remove. Each choice finds the user's position again by uid when clicked,
     * because the list may have changed while the dialog was open, and does nothing if the user is
     * no longer listed.
     */
    private void showManageOptions(MemberInfo user, NormalMemberViewHolder holder) {
        CharSequence[] options = null;

        if (method == 2) {
            options = new CharSequence[] {
                    AppStorage.getStringRes(this, R.string.text_unban)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(PageMembersActivity.this, R.style.MyDialogTheme);
            builder.setTitle(user.username);

            final MemberInfo userVar = user;

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int position = PageMembersActivity.this.memberDisplayList.indexOf(userVar.uid);
                    if (position < 0) {
                        return;
                    }

                    Map<String,Object> parameters = new HashMap<String,Object>();
                    parameters.put("pageId", "" + pageId);

                    switch (which) {
                        case 0:
                            // Unbanning removes the row but leaves membersCount unchanged.
                            memberDisplayList.remove(position);
                            adapter.notifyItemRemoved(position);

                            parameters.put("blockUid", "" + userVar.uid);

                            ApiClient.send("unbanPageUser", parameters);
                            break;
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.show();
        } else  {
            if (user.suspended) {
                options = new CharSequence[]{
                        AppStorage.getStringRes(this, R.string.text_ban),
                        AppStorage.getStringRes(this, R.string.text_reactivate),
                        AppStorage.getStringRes(this, R.string.text_remove)
                };
            } else {
                options = new CharSequence[]{
                        AppStorage.getStringRes(this, R.string.text_ban),
                        AppStorage.getStringRes(this, R.string.text_suspend),
                        AppStorage.getStringRes(this, R.string.text_remove)
                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PageMembersActivity.this, R.style.MyDialogTheme);
            builder.setTitle(user.username);

            final MemberInfo userVar = user;

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int position = PageMembersActivity.this.memberDisplayList.indexOf(userVar.uid);

                    Map<String,Object> parameters = new HashMap<String,Object>();
                    parameters.put("pageId", "" + pageId);

                    if (position < 0) {
                        return;
                    }

                    switch (which) {
                        // Option indexes match the options array order: 0 ban, 1 suspend or
                        // reactivate, 2 remove.
                        case 0:
                            memberDisplayList.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Ban and remove lower the visible count locally; the next page-info
                            // reply replaces it with the server value.
                            membersCount -= 1;
                            updateMembersCount();

                            parameters.put("blockUid", "" + userVar.uid);

                            ApiClient.send("banPageUser", parameters);
                            break;
                        case 1:
                            parameters.put("uid", "" + userVar.uid);
                            // Sends "-1" when the user is currently suspended, which reactivates
                            // them, and "1" otherwise; the flag is then flipped and the row
                            // rebound to match.
                            parameters.put("action", userVar.suspended ? "-1" : "1");

                            ApiClient.send("suspendPageUser", parameters);

                            userVar.suspended = !userVar.suspended;
                            adapter.notifyItemChanged(position);
                            break;
                        case 2:
                            memberDisplayList.remove(position);
                            adapter.notifyItemRemoved(position);
                            membersCount -= 1;
                            updateMembersCount();

                            parameters.put("uid", "" + userVar.uid);

                            ApiClient.send("removePageUser", parameters);
                            break;
                    }
                }
            });

            builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.show();
        }
    }

    /**
     * Saves the reply's "details" to the cache before applying it with checks, so the next visit
     * can show it at once. Errors are ignored, so the cached info stays on screen.
     */
    private static class PageInfoCallback implements ApiClient.ApiCallback {

        private WeakReference<PageMembersActivity> activityRef;
        private String cacheKey;

        public PageInfoCallback(PageMembersActivity activity, String key) {
            this.activityRef = new WeakReference<>(activity);
            this.cacheKey = key;
        }

        @Override
        public void onSuccess(Object object) {
            final PageMembersActivity self = activityRef.get();
            if (self == null) {
                return;
            }

            if (object.getClass().equals(JSONObject.class)) {
                try {
                    JSONObject jsonArrayObject = (JSONObject) object;
                    if (jsonArrayObject.has("result") && ApiClient.toBoolean(jsonArrayObject.get("result"))) {
                        JSONObject details = jsonArrayObject.getJSONObject("details");

                        CacheStore.saveCache(cacheKey, details.toString());

                        self.parsePageInfo(details);
                        self.applyPageInfo(true);
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Header row shared by both sections; headerCount is shown only in the moderator section.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView headerText;
        protected TextView headerCount;

        public HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.pageMembersMemberHeaderText);
            headerCount = view.findViewById(R.id.pageMembersMemberHeaderCount);
        }
    }
}
