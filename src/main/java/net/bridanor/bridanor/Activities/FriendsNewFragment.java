/*
 * Shows the user's friend network in two tabs and lets the user act on it. The first tab is one
 * sectioned RecyclerView that updateAdapters builds from three lists: received requests, sent
 * requests and friends. parseFriends fills those lists from the cached "friends" response or a
 * fetched one, and loadFriends sends the request that FriendsRefreshCallback passes on to
 * applyFriends. The contacts tab reads the device address book in loadContacts and sends its
 * phones and emails to "findFriend"; FriendsDetailsCallback then rebuilds a second sectioned
 * adapter holding the matched users plus an invite list. Alongside sit an add-friend search, a
 * friend-details editor, and a selection of up to MAX_SELECTED uids that either opens
 * MessageActivity or is handed back to the calling screen.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.android.volley.VolleyError;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.FriendReceivedViewHolder;
import net.bridanor.bridanor.FriendRequestViewHolder;
import net.bridanor.bridanor.FriendViewHolder;
import net.bridanor.bridanor.FriendsHeaderViewHolder;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call.CallConstants;
import app.call.CallNotifier;
import app.call.CallUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public class FriendsNewFragment extends Fragment {
    /**
     * Upper bound that toggleSelected enforces before it adds a uid. Uids that readIntentExtras
     * copies from the excludedUids and lockedUids extras are added without this check, yet they
     * still count toward it. For example, with 4 locked uids only 2 more friends can be picked.
     */
    private static int MAX_SELECTED = 6;
    private PageProfileView pageProfileView;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the contacts permission flow from
     * the video-call permission flow. The call code is public, while the contacts code is used
     * only inside this class.
     */
    private static int CONTACTS_PERMISSION_REQUEST = 349;
    public static int CALL_PERMISSION_REQUEST = 350;
    /**
     * Keys that name sections inside the two sectioned adapters. Received, sent and friends belong
     * to bridaNorFriendsAdapter; contacts and invite belong to contactsAdapter. Row positions are
     * computed from getSectionPosition on these keys, so each key must match the one used in
     * addSection.
     */
    private static String SENT_SECTION_KEY = "sent";
    private static String RECEIVED_SECTION_KEY = "received";
    private static String FRIENDS_SECTION_KEY = "friends";
    private static String CONTACTS_SECTION_KEY = "contacts";
    private static String INVITE_SECTION_KEY = "invite";
    private View rootView;

    /**
     * Replaced by a new instance on every updateAdapters call. The three section adapters it holds
     * are created once and reused, so their filter text and collapse state survive a reload.
     */
    public FriendsSectionAdapter bridaNorFriendsAdapter;
    /**
     * Rebuilt by loadContacts and again by every findFriend response, always with mode 1, so
     * getItemId uses the contact stable-id scheme.
     */
    public FriendsSectionAdapter contactsAdapter;
    private BridaNorContactAdapter bridaNorContactAdapter;
    private ReceivedRequestAdapter receivedRequestAdapter;
    private SentRequestAdapter sentRequestAdapter;
    private FriendAdapter friendAdapter;
    private InviteContactAdapter inviteContactAdapter;


    //friend details
    private View editDetailsView;
    private ImageView editDetailsAvatar;
    private TextView editDetailsUsername;
    private Button editDetailsNameButton;
    private Button editDetailsEmailButton;
    private Button editDetailsPhoneButton;
    private EditText editDetailsName;
    private EditText editDetailsEmail;
    private EditText editDetailsPhone;
    private Button editDetailsDoneButton;
    private TextView editDetailsTitle;
    /**
     * The friend whose details are open in the edit panel. showEditDetails sets it, and
     * UpdateFriendCallback reads it when the server replies.
     */
    private Friend editingFriend;

    //add friend event
    private View addFriendView;
    private TextView addFriendTitle;
    private Button addFriendCancelButton;
    private Button addFriendSendButton;
    private EditText addFriendInput;

    private ProgressBar addFriendProgressBar;
    private TextView addFriendStatusView;

    private RecyclerView bridaNorFriendsRecyclerView;

    private View loadingView;
    private View friendsEmptyView;
    private View offlineCoverView;

    private SwipeRefreshLayout bridaNorRefreshLayout;
    private SwipeRefreshLayout contactsRefreshLayout;

    private View bridaNorTabView;
    private View contactsTabView;
    private View sendHolderView;
    private View sendComposeView;
    /**
     * Header of the matched-contacts section. BridaNorContactAdapter.onBindHeaderViewHolder stores
     * it here so that updateHeader can restyle it later, after rows are removed. It stays null
     * until that header is first bound, and updateHeader returns early in that case.
     */
    public HeaderHolder bridaNorHeaderHolder;
    private RelativeLayout mainContainerLayout;

    private Button sendMessageButton;

    private TextView selectedAmountView;
    private TextView selectedMaxView;
    private Button bridaNorTab;
    private Button contactsTab;
    private Button addFriendTab;
    private TextView sendHintView;

    private SearchView friendSearchView;

    /**
     * Read only by parseFriends to set the inbox badge. If it is null, the call throws inside a
     * try whose catch ignores it, so parsing goes on.
     */
    public MainActivity mainActivity;

    //contacts
    private RecyclerView contactsRecyclerView;
    private View contactsNoAccessView;
    private Button contactsRequestAccessButton;

    /**
     * The "share" object from the friends response, or an empty object when the response has none.
     * getInviteCode reads its "code" and "invisible" keys.
     */
    private JSONObject shareInfo;
    /**
     * Maps a friend uid, as a string key, to a chat group id. openChat and openMessageScreen look
     * the uid up here and fall back to group 0 when it is absent.
     */
    private JSONObject friendGroupIds;
    /**
     * Screen mode read from the "displayType" intent extra, default 0. With 1, chat intents also
     * carry the caller's remaining extras. With 2 or 3, openMessageScreen hands the selection back
     * through setResult instead of opening a chat. With 3, openChat does nothing.
     */
    private int displayType = 0;
    /**
     * The host activity's intent after readIntentExtras has removed the selection extras. In mode
     * 1 its remaining extras are merged into each chat intent.
     */
    private Intent intent;
    /**
     * Uids from the "excludedUids" extra. readIntentExtras also copies each of them into
     * selectedUids, so they start out selected.
     */
    private JSONArray excludedUids = new JSONArray();
    /**
     * Uids from the "lockedUids" extra. They are preselected and cannot be toggled off, hidden
     * from the select menu, or opened in a chat. Friend rows draw their send button in a different
     * color for them.
     */
    private ArrayList<Integer> lockedUids = new ArrayList<>();

    private Drawable bridaNorDefaultAvatar;
    private Drawable contactDefaultAvatar;

    //broadcast receiver
    private BroadcastReceiver finishReceiver;

    /**
     * The adapters are built on these same list objects. applyFriends and FriendsDetailsCallback
     * clear and refill the lists in place instead of replacing them, so each section's allItems
     * sees the new data without being reassigned.
     */
    private List<Friend> friends = new ArrayList<>();
    private List<Friend> sentRequests = new ArrayList<>();
    private List<Friend> receivedRequests = new ArrayList<>();

    /**
     * Uids chosen for a new message, in the order they were picked. openMessageScreen uses the
     * first entry when only one is selected.
     */
    private ArrayList<Integer> selectedUids = new ArrayList<>();

    /**
     * Every friend parseFriends has seen, keyed by uid. Entries are only put, never removed, so a
     * later response replaces a uid's Friend. openMessageScreen reads it to attach details for a
     * multi-user chat.
     */
    private Map<Integer, Friend> friendsById = new HashMap<>();

    /**
     * The contacts tab asks for the permission only while both flags are false. contactsLoading is
     * set once a request is sent and is never cleared in this class, so later prompts come only
     * from the request-access button.
     */
    private boolean contactsPermissionGranted = false;
    private boolean contactsLoading = false;

    /**
     * Details of the last user that a live search found, or null. searchUser reuses it when the
     * send button is pressed for the same term, which skips a second search.
     */
    private JSONObject searchResult = null;
    private String lastSearchTerm = "";

    /**
     * Both map a contact lookup key to a JSON array of {type, value, label} entries, one entry per
     * email or phone row of that contact. Invite choices and friend-request payloads are built
     * from them.
     */
    private JSONObject emailInfo;
    private JSONObject phoneInfo;
    /**
     * Raw values collected from every phone and email row. findContactFriends sends them to the
     * server to find registered users.
     */
    private ArrayList<String> contactPhones;
    private ArrayList<String> contactEmails;
    /**
     * Users the server matched to address-book entries. The same list object becomes
     * BridaNorContactAdapter's allItems, and each findFriend response clears and refills it.
     */
    private ArrayList<FriendUser> bridaNorContacts;
    private ArrayList<InviteContact> inviteContacts;
    /**
     * Keyed by lookup key, not by the numeric contact id. FriendsDetailsCallback uses it to take a
     * device display name for a matched user.
     */
    private Map<String, InviteContact> inviteContactsById = new HashMap();
    /**
     * An email address maps to the lookup key of the first contact holding it. A phone, stripped
     * to digits and dots, maps the same way. Both are filled put-if-absent in display-name order
     * and are never cleared, so the first owner keeps the key across reloads.
     */
    private Map<String, String> emailToRecordId = new HashMap();
    private Map<String, String> phoneToRecordId = new HashMap();

    private FragmentActivity hostActivity;

    // Video call permission tracking
    private int pendingCallUid = 0;
    private Friend pendingCallFriend = null;

    /**
     * Called before each MessageActivity launch. Unregistering first keeps at most one
     * registration, for the "finishFriends" action, and onDestroy removes the last one.
     */
    private void registerFinishReceiver() {
        unregisterFinishReceiver();
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        getContext().registerReceiver(finishReceiver, new IntentFilter("finishFriends"));
    }

    /**
     * The null check makes repeated calls harmless. Clearing the field afterwards stops a second
     * unregister call, which would throw for a receiver that is not registered.
     */
    private void unregisterFinishReceiver() {
        if (finishReceiver != null) {
            getContext().unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    /**
     * Runs lazily the first time showAddFriend finds addFriendView null. It wires both buttons,
     * and it attaches a watcher that runs a live search on every edit of the input.
     */
    private void initAddFriend() {
        addFriendView = rootView.findViewById(R.id.friendsAddFriendView);
        addFriendSendButton = rootView.findViewById(R.id.friendsAddFriendSend);
        addFriendCancelButton = rootView.findViewById(R.id.friendsAddFriendCancel);
        addFriendTitle = rootView.findViewById(R.id.friendsAddFriendTitle);
        addFriendTitle.setTypeface(BridaNor.getGlyphFont());
        addFriendCancelButton.setTypeface(BridaNor.getGlyphFont());
        addFriendSendButton.setTypeface(BridaNor.getGlyphFont());
        addFriendCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAddFriend();
            }
        });
        addFriendSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchUser();

            }
        });
        addFriendInput = rootView.findViewById(R.id.friendsAddFriendInput);
        //add friend status
        addFriendProgressBar =  rootView.findViewById(R.id.friendsAddFriendProgressBar);
        addFriendStatusView =  rootView.findViewById(R.id.friendsAddFriendManualStatus);
        addFriendStatusView.setTypeface(BridaNor.getIconFont());

        addFriendInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit cancels the previous search inside searchFriends, so only the newest
                // trimmed term can update the status icon.
                searchFriends(editable.toString().trim());

            }
        });
    }

    /**
     * Builds the overflow menu for a matched-contact row from the relationship flags in the
     * FriendUser. Items that act on a friend are hidden for non-friends. The remove item is
     * retitled to match what toggleFriend will do with the same flags.
     */
    public void showContactMenu(FriendUser user, View view) {
        MenuBuilder menu = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.datuser_friend, menu);
        MenuItem block = menu.findItem(R.id.friendMenuBlock);
        MenuItem remove = menu.findItem(R.id.friendMenuRemoveFriend);
        MenuItem message = menu.findItem(R.id.friendMenuMessage);
        MenuItem select = menu.findItem(R.id.friendMenuSelectMessage);
        MenuItem edit = menu.findItem(R.id.friendMenuEditDetails);
        MenuItem profile = menu.findItem(R.id.friendMenuProfile);

        // Editing needs a Friend object. The uid is looked up in the friends section, so a contact
        // who is not in the loaded friend list gets no edit panel.
        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Friend friend = null;
                if (friendAdapter != null) {
                    friend = friendAdapter.findByUid(user.id);
                }
                if (friend != null) {
                    showEditDetails(friend);

                }
                return false;
            }
        });
        message.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openChat(user.id, user);
                return false;
            }
        });
        // Messaging, selecting and editing apply only to users whose alreadyFriend flag is 1.
        if (user.alreadyFriend == 0) {
            message.setVisible(false);
            select.setVisible(false);
            edit.setVisible(false);
        }

        // The branch order decides the title. For example, alreadyFriend 0 with requestSent 1
        // reads "remove request" even if requestReceived is also 1. requestReceived 1 reads
        // "accept" ahead of the friend check. Only when no flag is set does it read "add friend".
        if (user.alreadyFriend == 0 && user.requestSent == 1) {
            remove.setTitle(AppStorage.getStringRes(getContext(), R.string.text_remove_request));
        }
        else if (user.requestReceived == 1) {

            remove.setTitle(AppStorage.getStringRes(getContext(), R.string.text_accept_friend));
        }
        else if (user.alreadyFriend == 1) {

            remove.setTitle(AppStorage.getStringRes(getContext(), R.string.text_remove_friend));
        }
        else {

            remove.setTitle(AppStorage.getStringRes(getContext(), R.string.text_add_friend));
        }
        // toggleFriend turns the same click into a removal dialog for friends and sent requests,
        // and into an accept or a new request otherwise.
        remove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                bridaNorContactAdapter.toggleFriend(user);
                return false;
            }
        });
        block.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showBlockDialog(user.id, user);
                return false;
            }
        });
        // Locked uids keep their preselection, so the select item is hidden for them. The title
        // below still reflects whether the uid is currently in selectedUids.
        if (lockedUids != null && lockedUids.contains(user.id)) {
            select.setVisible(false);
        }
        if (selectedUids != null && selectedUids.contains(user.id)) {
            select.setTitle(AppStorage.getStringRes(getContext(), R.string.message_unselect_user));
        }
        else {
            select.setTitle(AppStorage.getStringRes(getContext(), R.string.message_select_user));
        }
        // toggleSelected changes the selection even for a uid with no row in the friends section.
        // Only when such a row exists is its send-button glyph patched here.
        select.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Friend friend = null;
                if (friendAdapter != null) {
                    friend = friendAdapter.findByUid(user.id);
                }
                toggleSelected(user.id);
                if (friend != null) {
                    friendAdapter.refreshSelection(friend);
                }
                return false;
            }
        });
        profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openProfile(user);
                return false;
            }
        });
        // The popup is anchored to the row's menu button.
        MenuPopupHelper helper = new MenuPopupHelper(getContext(), menu, view);
        helper.setGravity(5);
        helper.show();
    }

    /**
     * Cache key stored as the display-name view's tag. If a rebound row shows the same user with
     * the same image number and colors, the avatar reload is skipped. For example, id 42, image 3
     * and colors B and C give "42:3:B:C".
     */
    private String contactKey(FriendUser user) {
        return user.id + ":" + user.profileImage + ":" + user.profileBgColor + ":" + user.profileColor;
    }

    /**
     * The same key scheme as contactKey, built from Friend fields for the sent-requests rows.
     */
    private String friendKey(Friend friend) {
        return friend.uid + ":" + friend.profileImage + ":" + friend.profileBGColor + ":" + friend.profileColor;
    }

    /**
     * user is a Friend when the dialog comes from the friends-section menu, and a FriendUser when
     * it comes from the contacts menu. Confirming removes the uid from the local lists first and
     * then calls blockUser.
     */
    private void showBlockDialog(int uid, Object user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_block_user));
        builder.setMessage(AppStorage.createColoredText(getContext(), AppStorage.getStringRes(getContext(), R.string.message_user_block_user)));
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(getContext(), R.string.text_block), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A Friend comes from the friends section, so only that section is touched here. A
                // contact may sit in any of the three sections, so the other branch looks the uid
                // up in each one.
                if (user instanceof Friend) {
                    removeFromAdapters((Friend) user);
                }
                else {
                    Friend friendFromAdapter = null;
                    if (friendAdapter != null) {
                        friendFromAdapter = friendAdapter.findByUid(uid);
                    }
                    if (friendFromAdapter != null) {
                        removeFromAdapters(friendFromAdapter);
                    }

                    Friend receivedFromAdapter = null;
                    if (receivedRequestAdapter != null) {
                        receivedFromAdapter = receivedRequestAdapter.findByUid(uid);
                    }
                    if (receivedFromAdapter != null) {

                        removeReceived(receivedFromAdapter);
                    }

                    Friend sentFromAdapter  = null;
                    if (sentRequestAdapter != null) {
                        sentFromAdapter = sentRequestAdapter.findByUid(uid);
                    }
                    if (sentFromAdapter != null) {

                        removeSent(sentFromAdapter);
                    }
                }
                blockUser(uid);
            }
        });
        builder.show();
    }

    /**
     * The contact is reset to no relationship and its row removed before the request is sent.
     * BlockUserCallback reloads the friend list only when the server answers with result true.
     * onError does nothing, so on failure the local rows stay removed until the next reload.
     */
    private void blockUser(int uid) {
        Map params = new HashMap<String, String>();
        params.put("uid", uid + "");
        setFriendState(uid, 0);
        FriendUser user = null;
        if (bridaNorContactAdapter != null) {
            user = bridaNorContactAdapter.findByUid(uid);
        }
        if (user != null) {
            bridaNorContactAdapter.removeContact(user);
        }
        ApiClient.request("blockUser", params, new BlockUserCallback(this));
    }

    /**
     * Menu for a row in the friends section. The message item is always hidden because tapping the
     * row already opens the chat. Removal passes the Friend itself, so removeFriendUser skips its
     * uid lookup.
     */
    public void showFriendMenu(Friend friend, View view) {
        MenuBuilder menu = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.friend, menu);
        MenuItem block = menu.findItem(R.id.friendMenuBlock);
        MenuItem message = menu.findItem(R.id.friendMenuMessage);
        MenuItem remove = menu.findItem(R.id.friendMenuRemoveFriend);
        MenuItem edit = menu.findItem(R.id.friendMenuEditDetails);
        MenuItem profile = menu.findItem(R.id.friendMenuProfile);
        message.setVisible(false);

        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showEditDetails(friend);
                return false;
            }
        });
        remove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                showRemoveFriendDialog(friend.uid, 0, friend);
                return false;
            }
        });
        block.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showBlockDialog(friend.uid, friend);
                return false;
            }
        });
        profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openProfile(friend);
                return false;
            }
        });
        MenuPopupHelper helper = new MenuPopupHelper(getContext(), menu, view);
        helper.setGravity(5);
        helper.show();
    }

    /**
     * Removes the request locally before the server answers: it clears the uid's notification,
     * drops the received row and marks the matching contact as a friend. The catch swallows any
     * failure there, so the "addFriend" request is still sent. Callback mode 1 then reloads only
     * the friends list.
     */
    private void acceptRequest(int uid, Object user) {
        try {
            cancelNotification(uid);
            // Only an exact Friend has a received row to drop; any other object just updates the
            // contact state.
            if (user.getClass().equals(Friend.class)) {
                Friend friend = (Friend) user;
                removeReceived(friend);
            }
            setFriendState(uid, 1);
        } catch (Exception e) {

        }
        // A raw Map, as the ApiClient calls in this class use. The uid is sent as a decimal
        // string.
        Map params = new HashMap<String, String>();
        params.put("uid", uid + "");
        ApiClient.request("addFriend", params, new FriendRequestCallback(this, 1));
    }

    /**
     * The lookup goes through receivedRequests, the list the received adapter was built on, so a
     * Friend that is not listed there leaves the adapter and its header untouched.
     */
    private void removeReceived(Friend friend) {
        int sentIndex = receivedRequests.indexOf(friend);
        if (sentIndex >= 0) {
            receivedRequestAdapter.removeRequest(friend);
            receivedRequestAdapter.updateHeader();
        }
    }

    /**
     * The mirror of removeReceived, for the sent-requests section.
     */
    private void removeSent(Friend friend) {
        int sentIndex = sentRequests.indexOf(friend);
        if (sentIndex >= 0) {
            sentRequestAdapter.removeRequest(friend);
            sentRequestAdapter.updateHeader();
        }

    }

    /**
     * Called from a sent row's delete button after that row's Friend has already been taken out of
     * both lists. That way the section already counts one row fewer when the removal at position
     * is announced. The notice is wrapped in try, so the "denyFriend" request is sent even if it
     * fails.
     */
    private void denyRequest(int uid, int position) {
        try {
            bridaNorFriendsAdapter.notifyItemRemovedFromSection(SENT_SECTION_KEY, position);
            sentRequestAdapter.updateHeader();
        } catch (Exception e) {

        }
        Map params = new HashMap<String, String>();
        params.put("uid", uid + "");
        // Sent with no callback, so neither the reply nor an error changes the screen.
        params.put("requestMethod", "1");
        setFriendState(uid, 0);
        ApiClient.request("denyFriend", params, null);

    }

    /**
     * Clears both tab backgrounds, highlights the chosen one (dark mode uses a translucent gray)
     * and shows only its content view. The add-friend tab opens a panel instead and never passes
     * through here.
     */
    private void selectTab(Button b) {
        bridaNorTab.setBackgroundColor(0);
        contactsTab.setBackgroundColor(0);
        b.setBackground(new ColorDrawable(AppStorage.isDarkMode(getContext()) ? Color.parseColor("#8065676a") : Color.WHITE));
        bridaNorTabView.setVisibility(View.GONE);
        contactsTabView.setVisibility(View.GONE);
        if (b.equals(bridaNorTab)) {
            bridaNorTabView.setVisibility(View.VISIBLE);
        }
        if (b.equals(contactsTab)) {
            contactsTabView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends every phone and email collected by loadContacts as JSON arrays, with type "1".
     * onViewCreated always calls loadContactsPermission, which creates both lists, so a
     * pull-to-refresh without permission sends two empty arrays.
     */
    private void findContactFriends() {

        Map params = new HashMap<String, String>();
        params.put("type", "1");
        try {
            params.put("emailJson", new JSONArray(contactEmails).toString());
        } catch (Exception e) {

        }
        try {
            params.put("phoneJson", new JSONArray(contactPhones).toString());
        } catch (Exception e) {

        }
        // FriendsDetailsCallback rebuilds the contacts list from the reply and stops the contacts
        // refresh spinner.
        ApiClient.request("findFriend", params, new FriendsDetailsCallback(this));
    }

    /**
     * Static and holding only a weak reference, so a reply that arrives after the fragment is gone
     * is dropped instead of keeping the fragment alive.
     */
    private static class FriendsDetailsCallback implements ApiClient.ApiCallback {
        private WeakReference<FriendsNewFragment> fragmentRef;

        /**
         * No constructor sets it, so it stays 0 and onSuccess always takes its first branch.
         */
        private int type = 0;

        private FriendsDetailsCallback(FriendsNewFragment activity) {
            fragmentRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object response) {
            FriendsNewFragment activity = fragmentRef.get();
            if (activity == null) {
                return;
            }
            // Each entry of "details" becomes a FriendUser. "map" and "emap" are keyed by uid and
            // give the phone and the email that matched that user. Through the record-id maps the
            // match is tied back to the device contact, whose name becomes contactName.
            if (type == 0) {
                if (activity.bridaNorContacts == null) {
                    activity.bridaNorContacts = new ArrayList<>();
                }
                activity.bridaNorContacts.clear();
                try {
                    JSONObject result = (JSONObject) response;

                    JSONArray details = result.getJSONArray("details");
                    // Trace: details [{id:7}] with map {"7":"15550102030"}. phoneToRecordId maps
                    // that number to lookup key L. If inviteContactsById holds L, addRecordId(L,
                    // its name) sets contactName.
                    JSONObject map = result.getJSONObject("map");
                    JSONObject emap = result.getJSONObject("emap");
                    for (int i = 0; i < details.length(); i++) {
                        FriendUser contact = new FriendUser(details.getJSONObject(i));
                        activity.bridaNorContacts.add(contact);
                        if (map.has(contact.id + "")) {
                            contact.phone = map.getString(contact.id + "");
                            // phoneToRecordId keys are stripped to digits and dots, so a phone
                            // links to a device contact only when the server returns it in that
                            // same stripped form.
                            if (activity.phoneToRecordId.containsKey(contact.phone)) {
                                String recordId = activity.phoneToRecordId.get(contact.phone);
                                if (activity.inviteContactsById.containsKey(recordId)) {

                                    contact.addRecordId(recordId, activity.inviteContactsById.get(recordId).name);
                                }
                            }
                        }

                        // Email links are tried after phone links. addRecordId keeps the first
                        // record for contactName and adds a different key from the email match as
                        // an extra record id.
                        if (emap.has(contact.id + "")) {
                            contact.email = emap.getString(contact.id + "");
                            if (activity.emailToRecordId.containsKey(contact.email)) {
                                String recordId = activity.emailToRecordId.get(contact.email);
                                if (activity.inviteContactsById.containsKey(recordId)) {
                                    contact.addRecordId(recordId, activity.inviteContactsById.get(recordId).name);
                                }
                            }
                        }
                    }
                    // The contacts list gets a new section adapter on every result.
                    // setFriendsAdapter must run before addSection, since it creates
                    // bridaNorContactAdapter on first use.
                    activity.contactsAdapter = new FriendsSectionAdapter();

                    activity.contactsAdapter.setMode(1);
                    activity.contactsAdapter.setHasStableIds(true);

                    activity.setFriendsAdapter(activity.bridaNorContacts);
                    activity.contactsAdapter.addSection(CONTACTS_SECTION_KEY, activity.bridaNorContactAdapter);
                    activity.contactsAdapter.addSection(INVITE_SECTION_KEY, activity.inviteContactAdapter);
                    activity.contactsRecyclerView.swapAdapter(activity.contactsAdapter, false);
                    // The spinner is stopped on both paths, so a malformed reply does not leave it
                    // running.
                    activity.contactsRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    activity.contactsRefreshLayout.setRefreshing(false);
                }
            }
        }

        /**
         * A failed request only stops the spinner; the current contact rows stay.
         */
        @Override
        public void onError(VolleyError error) {
            FriendsNewFragment activity = fragmentRef.get();
            if (activity != null) {
                activity.contactsRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Each call resets the contact lists and info maps, then either asks for permission or loads
     * straight away. The record-id and lookup maps are not reset here. The recycler is looked up
     * once and kept.
     */
    public void loadContactsPermission(boolean shouldAsk) {
        inviteContacts = new ArrayList<>();
        contactEmails = new ArrayList<>();
        contactPhones = new ArrayList<>();
        emailInfo = new JSONObject();
        phoneInfo = new JSONObject();
        // The recycler is created lazily because this method may run again from the contacts tab.
        if (contactsRecyclerView == null) {
            contactsRecyclerView = rootView.findViewById(R.id.friendsContactsRecyclerView);
            contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        }
        contactsNoAccessView = rootView.findViewById(R.id.friendsContactsNoAccess);
        contactsRequestAccessButton = rootView.findViewById(R.id.friendsContactsRequestAccess);
        contactsRequestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(FriendsNewFragment.this.getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST
                );
            }
        });
        // Without permission, shouldAsk false changes nothing visible. onViewCreated passes false
        // so the screen opens without a prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contactsPermissionGranted = false;
            // The no-access view is hidden while the system dialog is up.
            // onRequestPermissionsResult shows it again if the user denies.
            if (shouldAsk) {

                contactsNoAccessView.setVisibility(View.GONE);
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST
                );
                contactsLoading = true;
            }
        }

        else {
            // Reading the address book must finish before findContactFriends, because the request
            // is built from the lists that loadContacts fills.
            contactsPermissionGranted = true;
            loadContacts();
            findContactFriends();

        }
    }

    /**
     * Runs three address-book queries, each sorted by display name ignoring case. The first builds
     * the invite list. The second and third fill phoneInfo and emailInfo keyed by lookup key, add
     * to the raw lists sent to the server, and map each value back to a lookup key. Finally it
     * installs a contacts adapter whose matched-user section stays empty until the server replies.
     */
    private void loadContacts() {
        Cursor phones = getContext().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                null,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + "  COLLATE NOCASE ASC");
        // Column indexes follow the projection order: 0 _ID, 1 LOOKUP_KEY, 2 DISPLAY_NAME, 3
        // PHOTO_THUMBNAIL_URI. An exception ends the loop but keeps the rows already read, and
        // finally always closes the cursor.
        if (phones != null) {
            try {

                phones.moveToFirst();
                for (int j = 0; j < phones.getCount(); j++) {
                    InviteContact contact = new InviteContact();
                    contact.name = phones.getString(2);
                    contact.lookupKey = phones.getString(1);
                    contact.photoUri = phones.getString(3);
                    contact.contactId = phones.getInt(0);
                    inviteContacts.add(contact);
                    // A later contact with the same lookup key replaces the earlier one in the
                    // map, while both stay in the invite list.
                    inviteContactsById.put(contact.lookupKey, contact);
                    phones.moveToNext();
                }

            } catch (Exception e) {

            } finally {
                phones.close();
            }
        }
        // The two shared fallback avatars, one for device contacts and one for matched users, are
        // created once here and drawn behind rows with no photo.
        contactDefaultAvatar = AppStorage.createAvatarDrawable("", "CDCDCD");
        bridaNorDefaultAvatar = AppStorage.createAvatarDrawable("", "99cbff");

        // Projection indexes here: 0 LOOKUP_KEY, 1 DISPLAY_NAME, 2 _ID, 3 NUMBER, 4 TYPE, 5 LABEL.
        // The email query below uses the same layout with ADDRESS at index 3.
        Cursor cursorPhone = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

                new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL
                }
                ,
                null, null,
                ContactsContract.Contacts.DISPLAY_NAME + "  COLLATE NOCASE ASC");

        if (cursorPhone != null) {
            try {
                cursorPhone.moveToFirst();
                for (int i = 0; i< cursorPhone.getCount(); i++) {
                    String number = cursorPhone.getString(3);
                    if (number != null) {
                        // Removes everything except digits and dots, so "+1 (555) 010-2030"
                        // becomes "15550102030". The unformatted number still goes into
                        // contactPhones for the server.
                        String testNumber = number.replaceAll("[^\\d.]", "");
                        contactPhones.add(number);
                        // Put-if-absent, so when two contacts share a number the one earlier in
                        // display-name order owns it.
                        if (!phoneToRecordId.containsKey(testNumber)) {

                            phoneToRecordId.put(testNumber, cursorPhone.getString(0));
                        }
                        try {

                            // Appends to the contact's existing array, so a contact with a mobile
                            // and a work number ends up with two entries under one lookup key.
                            if (phoneInfo.has(cursorPhone.getString(0))) {
                                JSONArray info = phoneInfo.getJSONArray(cursorPhone.getString(0));
                                JSONObject phoneObject = new JSONObject();
                                phoneObject.put("type", cursorPhone.getInt(4));
                                phoneObject.put("value", cursorPhone.getString(3));
                                phoneObject.put("label", cursorPhone.getString(5));
                                info.put(phoneObject);
                            }

                            else {
                                JSONArray info = new JSONArray();
                                JSONObject phoneObject = new JSONObject();
                                phoneObject.put("type", cursorPhone.getInt(4));
                                phoneObject.put("value", cursorPhone.getString(3));
                                phoneObject.put("label", cursorPhone.getString(5));
                                info.put(phoneObject);
                                phoneInfo.put(cursorPhone.getString(0), info);
                            }
                        } catch (Exception e) {

                        }
                    }
                    cursorPhone.moveToNext();
                }
            } catch (Exception e) {

            } finally {
                cursorPhone.close();
            }
        }

        Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,

                new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, BaseColumns._ID, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL
                }
                ,
                null, null,
                ContactsContract.Contacts.DISPLAY_NAME + "  COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i< cursor.getCount(); i++) {
                    String emailAddress = cursor.getString(3);
                    // Addresses are kept as typed; unlike phones, they are not normalized before
                    // being used as keys.
                    contactEmails.add(emailAddress);
                    if (!emailToRecordId.containsKey(emailAddress)) {

                        emailToRecordId.put(emailAddress, cursor.getString(0));
                    }
                    try {

                        if (emailInfo.has(cursor.getString(0))) {
                            JSONArray info = emailInfo.getJSONArray(cursor.getString(0));
                            JSONObject phoneObject = new JSONObject();
                            phoneObject.put("type", cursor.getInt(4));
                            phoneObject.put("value", cursor.getString(3));
                            phoneObject.put("label", cursor.getString(5));
                            info.put(phoneObject);
                        }

                        else {
                            JSONArray info = new JSONArray();
                            JSONObject phoneObject = new JSONObject();
                            phoneObject.put("type", cursor.getInt(4));
                            phoneObject.put("value", cursor.getString(3));
                            phoneObject.put("label", cursor.getString(5));
                            info.put(phoneObject);
                            emailInfo.put(cursor.getString(0), info);
                        }
                    } catch (Exception e) {

                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {

            } finally {
                cursor.close();
            }
        }
        // Replaces any earlier contacts adapter with a new one that holds the matched-user section
        // first and the invite section second. The invite adapter is created anew over the list
        // just read.
        contactsAdapter = new FriendsSectionAdapter();

        contactsAdapter.setMode(1);
        contactsAdapter.setHasStableIds(true);

        // On the first call this creates the matched-user section with an empty visible list. On
        // later calls it goes to setItems.
        setFriendsAdapter(null);
        contactsAdapter.addSection(CONTACTS_SECTION_KEY, bridaNorContactAdapter);
        inviteContactAdapter =  new InviteContactAdapter(inviteContacts);
        inviteContactAdapter.setRecyclerView(contactsRecyclerView);
        inviteContactAdapter.setFragment(FriendsNewFragment.this);
        inviteContactAdapter.setContext(getContext());
        contactsAdapter.addSection(INVITE_SECTION_KEY, inviteContactAdapter);
        contactsRecyclerView.swapAdapter(contactsAdapter, false);
    }

    /**
     * Section listing every device contact with an invite button. allItems is the inviteContacts
     * list read by loadContacts, and visibleItems is the filtered copy that the rows are bound
     * from.
     */
    class InviteContactAdapter extends StatelessSection implements Searchable {
        private List<InviteContact> allItems;
        private List<InviteContact> visibleItems;
        private String filterText = "";
        private RecyclerView recyclerView;
        private FriendsNewFragment fragment;
        private Context context;

        public InviteContactAdapter(List<InviteContact> items) {
            super(R.layout.item_contacts_header, R.layout.item_invite_contact);
            this.allItems = items;
            this.visibleItems = new ArrayList<>(items);
        }

        /**
         * Used by contactStableId to give each invite row an id built from the device contact id.
         */
        public int getContactIdAt(int position) {
            return visibleItems.get(position).contactId;
        }

        public void setContext(Context c) {
            this.context = c;
        }

        public void setFragment(FriendsNewFragment frag) {
            this.fragment = frag;
        }

        public void setRecyclerView(RecyclerView view) {
            this.recyclerView = view;
        }


        /**
         * An empty query restores a fresh copy of all contacts. Any other query keeps contacts
         * whose name contains it, ignoring case; for example "an" keeps both "Anna" and "Dan".
         * setVisible(true) keeps the section, and its count header, shown even when nothing
         * matches.
         */
        @Override
        public void filter(String query) {

            filterText = query;
            try {
                if (!query.isEmpty() && !query.equals("") && query.length() != 0) {
                    this.visibleItems.clear();
                    for (InviteContact contact : this.allItems) {
                        boolean contains = contact.getName().toLowerCase().contains(query.toLowerCase());
                        if (contains) this.visibleItems.add(contact);
                    }
                } else {
                    this.visibleItems = new ArrayList<>(this.allItems);
                }
            } catch (Exception e) {

            }
            this.setVisible(true);
        }

        @Override
        public int getContentItemsTotal() {
            // The null check lets the library ask for a count before any list is set.
            return visibleItems != null ? visibleItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            HeaderHolder h = new HeaderHolder(view);
            return h;
        }

        /**
         * The invite button turns its adapter position into a section position at click time, so
         * rows that have moved since binding still map to the right contact. It collects every
         * phone and email stored under the contact's lookup key, drops duplicates and sorts what
         * is left. A contact with neither gets a dialog with no items.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            InviteContactHolder holder = new InviteContactHolder(view);
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = contactsAdapter.getPositionInSection(holder.getAdapterPosition());
                        InviteContact contact = visibleItems.get(position);
                        JSONArray phone = new JSONArray();
                        JSONArray email = new JSONArray();
                        if (phoneInfo.has(contact.lookupKey)) {
                            phone = phoneInfo.getJSONArray(contact.lookupKey);
                        }
                        if (emailInfo.has(contact.lookupKey)) {
                            email = emailInfo.getJSONArray(contact.lookupKey);
                        }
                        CharSequence[] charItems = new CharSequence[phone.length() + email.length()];
                        ArrayList<String> types = new ArrayList();
                        for (int i = 0; i < phone.length(); i++) {
                            charItems[i] = phone.getJSONObject(i).getString("value");
                            types.add(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phone.getJSONObject(i).getInt("type"), "").toString());
                        }
                        for (int i = 0; i < email.length(); i++) {
                            charItems[phone.length() + i] = email.getJSONObject(i).getString("value");
                            types.add(ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), email.getJSONObject(i).getInt("type"), "").toString());
                        }
                        Set<CharSequence> items = new HashSet<CharSequence>(Arrays.asList(charItems));
                        CharSequence[] finalCharItems = new CharSequence[items.size()];
                        finalCharItems = items.toArray(finalCharItems);
                        Arrays.sort(finalCharItems);
                        showSendChoice(finalCharItems);
                    } catch (Exception e) {

                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // The count follows the filtered list, so a search changes it to, for example, "1
            // contact".
            int count = visibleItems != null ? visibleItems.size() : 0;
            HeaderHolder h = (HeaderHolder) holder;
            h.titleText.setText(count + " contact" + (count == 1 ? "" : "s"));
            h.actionButton.setText(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.message_friends_manual_invite));
            h.actionButton.setTextColor(AppStorage.getColorStateList(FriendsNewFragment.this.getContext(), R.color.bottom_bar_selected_button));
            h.actionButton.setTypeface(BridaNor.getGlyphFont());
            h.actionButton.setPaintFlags(h.actionButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            h.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the SMS-or-email choice with an empty recipient, for inviting someone
                    // who is not in the list.
                    showInviteDialog();
                }
            });

        }

        /**
         * The avatar is cleared before binding, so a recycled row never shows the previous
         * contact's photo. Contacts with a thumbnail URI load it as a circle; the others get the
         * shared gray default.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            InviteContactHolder h = (InviteContactHolder) holder;

            InviteContact contact = visibleItems.get(position);
            h.displayName.setText(contact.name);
            Object tagObject = h.displayName.getTag();
            String tag = "";
            if (tagObject != null) {

                tag = (String) tagObject;
            }
            h.displayName.setTag(contact.lookupKey);
            h.avatar.setImageDrawable(null);
            h.avatar.setBackground(null);
            if (contact.photoUri != null && !contact.photoUri.isEmpty()) {
                h.avatar.setBackground(null);
                ((RequestBuilder) Glide.with(context).asBitmap().load(contact.photoUri).circleCrop()).into(h.avatar);
            }
            else {

                h.avatar.setBackground(contactDefaultAvatar);
            }
        }
    }

    /**
     * Returns the share code only when the share object has both keys and ApiClient.toBoolean
     * reads "invisible" as true. Otherwise the invite is built with an empty code.
     */
    private String getInviteCode() {
        String inviteCode = "";
        if (shareInfo != null && shareInfo.has("code") && shareInfo.has("invisible")) {
            try {
                if (ApiClient.toBoolean(shareInfo.get("invisible"))) {

                    inviteCode = shareInfo.getString("code");
                }
            } catch (Exception e) {

            }
        }
        return inviteCode;
    }

    /**
     * Index 0 of the dialog items is the text-message option and anything else is email. Both pass
     * an empty recipient.
     */
    private void showInviteDialog() {
        CharSequence[] charItems = new CharSequence[]{
                AppStorage.getStringRes(getContext(), R.string.text_message),
                AppStorage.getStringRes(getContext(), R.string.text_email)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_where_to_send));
        builder.setItems(charItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    inviteBySms("");
                }
                else {
                    inviteByEmail("");

                }
            }
        });
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Each chosen value goes through inviteContact, which treats it as an email if
     * AppStorage.isEmailAddress accepts it and as a phone number otherwise.
     */
    private void showSendChoice(CharSequence[] charItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_where_to_send));
        builder.setItems(charItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inviteContact(charItems[which].toString());
            }
        });
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void inviteContact(String contact) {

        if (AppStorage.isEmailAddress(contact)) {

            inviteByEmail(contact);
        }
        else {
            inviteBySms(contact);
        }
    }

    /**
     * All three invite paths start their activity with request code 634. A failure to build or
     * start the SMS intent shows a toast.
     */
    private void inviteBySms(String recipient) {
        try {
            Intent inviteIntent = AppStorage.buildInviteSms(recipient, getInviteCode());
            startActivityForResult(inviteIntent, 634);

        } catch (Exception e) {

            Toast.makeText(getContext(), AppStorage.getStringRes(getContext(), R.string.error_message_friends_invite), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the email intent cannot be built or started, it falls back to the general message intent,
     * which shows the toast itself if it fails too.
     */
    private void inviteByEmail(String recipient) {
        try {
            Intent inviteIntent = AppStorage.buildInviteEmail(recipient, getInviteCode());
            startActivityForResult(inviteIntent, 634);
        } catch (Exception e) {

            inviteByPhone(recipient);
        }
    }

    private void inviteByPhone(String recipient) {
        try {
            Intent inviteIntent = AppStorage.buildInviteMessage(recipient, getInviteCode());
            startActivityForResult(inviteIntent, 634);
        } catch (Exception e) {
            Toast.makeText(getContext(), AppStorage.getStringRes(getContext(), R.string.error_message_friends_invite), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Live search behind the add-friend input. It records the term, cancels earlier searches and
     * stops for terms under four characters; otherwise it shows the spinner and sends a mode-0
     * search. For example "abc" clears the status and sends nothing, while "abcd" sends a request.
     */
    private void searchFriends(String text) {
        lastSearchTerm = text;
        // cancelAll on the shared Volley queue drops queued and in-flight requests tagged
        // "search", which keeps their replies away from the status view.
        ApiClient.getRequestQueue().cancelAll("search");
        if (text.equals("") || text.length() < 4) {
            searchResult = null;

            addFriendStatusView.setText("");
            addFriendProgressBar.setVisibility(View.GONE);
            return;
        }
        searchResult = null;
        Map info = new HashMap<String, String>();
        info.put("search", text);
        addFriendProgressBar.setVisibility(View.VISIBLE);
        addFriendStatusView.setText("");
        // The callback keeps the term it was sent with, and onSuccess ignores any reply whose
        // echoed "searchTerm" differs from it.
        SearchCallback callback = new SearchCallback(this);
        callback.searchTerm = text;
        ApiClient.request("search", info, callback);


    }

    /**
     * Shown from a received row's delete button. Negative blocks the sender, neutral only denies,
     * and positive just closes the dialog. Both actions drop the received row and the sender's
     * notification at once; the server reply then refreshes the unread count on the main screen.
     */
    private void showRequestDialog(int uid, Friend friend) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_deny_request));
        // Blocking also removes the user's matched-contact row. It does not call setFriendState,
        // because that row is gone.
        builder.setNegativeButton(AppStorage.getStringRes(getContext(), R.string.text_block_user), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map info = new HashMap<String, String>();
                info.put("uid", uid + "");
                FriendUser user = null;
                if (bridaNorContactAdapter != null) {
                    user = bridaNorContactAdapter.findByUid(uid);
                }
                if (user != null) {
                    bridaNorContactAdapter.removeContact(user);
                }
                ApiClient.request("blockUser", info, new FriendsReloadCallback());
                removeReceived(friend);
                cancelNotification(uid);
            }
        });
        // Denying keeps the contact row but resets its flags, so its add button shows again.
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.text_deny_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map info = new HashMap<String, String>();
                info.put("uid", uid + "");
                ApiClient.request("denyFriend", info, new FriendsReloadCallback());
                cancelNotification(uid);
                removeReceived(friend);
                setFriendState(uid, 0);

            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * A non-static inner class, so it holds the fragment directly; its only work is refreshing the
     * host's unread count.
     */
    public class FriendsReloadCallback implements ApiClient.ApiCallback {

        @Override
        public void onSuccess(Object response) {
            refreshMainScreen();
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * state 1 means friends, 2 means request sent, and any other value clears all three flags.
     * AddFriendCallback passes the server's "type" straight through. Before the contacts section
     * exists, or when the uid is not among the matched contacts, nothing changes.
     */
    private void setFriendState(int uid, int state) {
        FriendUser user =  null;
        if (bridaNorContactAdapter != null) {
            user = bridaNorContactAdapter.findByUid(uid);
        }
        if (user == null) return;
        if (state == 1) {
            user.requestSent = 0;
            user.alreadyFriend = 1;
            user.requestReceived = 0;
        }
        else if (state == 2) {
            user.requestSent = 1;
            user.alreadyFriend = 0;
            user.requestReceived = 0;
        }
        else {
            user.requestSent = 0;
            user.alreadyFriend = 0;
            user.requestReceived = 0;
        }
        bridaNorContactAdapter.refreshContactRow(user);
    }

    /**
     * Section of users the server matched to address-book entries. allItems is the same list
     * object as bridaNorContacts, so the fragment's refill and removeContact both act on it.
     * expanded becomes true on the first setItems and tells updateHeader that a reply has arrived.
     */
    class BridaNorContactAdapter extends StatelessSection implements Searchable {
        private List<FriendUser> allItems;
        private List<FriendUser> visibleItems;
        private String filterText = "";
        private RecyclerView recyclerView;
        private FriendsNewFragment fragment;
        private Context context;
        private boolean expanded = false;

        /**
         * A null list is allowed for the first build before the server replies; it shows as an
         * empty section.
         */
        public BridaNorContactAdapter(List<FriendUser> items) {
            super(R.layout.item_contacts_header, R.layout.item_contact_bridanor);
            this.allItems = items;
            if (items == null) {
                this.visibleItems = new ArrayList<>();
            }
            else {

                this.visibleItems = new ArrayList<>(items);
            }
        }

        /**
         * Sends one "addFriends" JSON request for every pending contact. fuids maps each uid to
         * {id, recordIds}. contactInfo maps each uid to the contact's name plus every phone and
         * email stored under all of its record ids. A contact whose entry throws, such as one with
         * no record ids, is left out of both maps while the rest are still sent.
         */
        private void sendFriendRequests() {
            List<FriendUser> pendingData = pendingContacts();
            JSONObject params = new JSONObject();
            JSONObject uidToRecordId = new JSONObject();
            JSONObject uidToContactInfo = new JSONObject();
            for (int i = 0; i < pendingData.size(); i++) {
                try {

                    FriendUser contact = pendingData.get(i);
                    JSONObject c = new JSONObject();
                    c.put("id", contact.id);
                    JSONObject d = new JSONObject();
                    JSONArray emails = new JSONArray();
                    JSONArray phones = new JSONArray();
                    d.put("name", contact.contactName);
                    // A user matched through several device entries sends the values of all of
                    // them, for example the phones of both L1 and L2.
                    for (int j = 0; j < contact.recordIds.size(); j++) {
                        String recordId = contact.recordIds.get(j);

                        if (emailInfo.has(recordId)) {
                            JSONArray arr = emailInfo.getJSONArray(recordId);
                            for (int i2 = 0; i2 < arr.length(); i2++) {
                                emails.put(arr.getJSONObject(i2).getString("value"));
                            }
                        }
                        if (phoneInfo.has(recordId)) {
                            JSONArray arr = phoneInfo.getJSONArray(recordId);
                            for (int i2 = 0; i2 < arr.length(); i2++) {
                                phones.put(arr.getJSONObject(i2).getString("value"));
                            }
                        }
                    }
                    d.put("phone", phones);
                    d.put("email", emails);
                    c.put("recordIds", contact.recordIds);
                    uidToRecordId.put(contact.id + "", c);
                    uidToContactInfo.put(contact.id + "", d);
                } catch (Exception e) {

                }
            }
            try {
                params.put("fuids", uidToRecordId);
                params.put("contactInfo", uidToContactInfo);
            } catch (Exception e) {

            }
            // Callback mode 0 reloads all three friend lists and runs the contact match again, so
            // the rows pick up their new flags.
            ApiClient.requestJson("addFriends", params, new FriendRequestCallback(this.fragment));
        }

        /**
         * Walks allItems, so contacts hidden by a search are included. Someone who has only sent
         * us a request still counts as pending. For example, among a friend, a sent request and an
         * unrelated user, one is pending.
         */
        private List<FriendUser> pendingContacts() {
            List<FriendUser> data = allItems;
            List<FriendUser> pendingData = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                FriendUser contact = data.get(i);

                if (contact.alreadyFriend != 1 && contact.requestSent != 1)
                    pendingData.add(contact);
            }
            return pendingData;
        }

        /**
         * Scans the unfiltered list, so a uid is found even while a search hides its row.
         */
        private FriendUser findByUid(int uid) {
            if (allItems == null) {
                return null;
            }
            try {
                for (int i = 0; i < allItems.size(); i++) {
                    FriendUser contact = allItems.get(i);
                    if (contact.id == uid) {
                        return contact;
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * With no rows before any reply, title and button are hidden. With no rows after a reply,
         * the title and the invite panel show in place of add-all. With rows, the invite panel is
         * hidden and add-all appears only while someone is still pending.
         */
        private void updateHeader() {
            if (bridaNorHeaderHolder == null) return;
            int count = visibleItems == null ? 0 : visibleItems.size();
            bridaNorHeaderHolder.titleText.setText(count + " contact" + (count == 1 ? "" : "s") + " on bridanor");
            if (count == 0 && !expanded) {
                bridaNorHeaderHolder.hideAll();
            }
            else {
                bridaNorHeaderHolder.showAll();
                if (count == 0 && expanded) {
                    bridaNorHeaderHolder.actionButton.setVisibility(View.GONE);
                    bridaNorHeaderHolder.inviteHolder.setVisibility(View.VISIBLE);
                }
                else if (count > 0) {

                    bridaNorHeaderHolder.inviteHolder.setVisibility(View.GONE);
                    if (pendingContacts().size() > 0) {

                        bridaNorHeaderHolder.actionButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        bridaNorHeaderHolder.actionButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Does nothing when no contact is pending. Otherwise it asks before sending one request
         * for all of them, naming the count, for example "... to 3 contacts".
         */
        private void confirmAddAll() {
            List<FriendUser> pendingData = pendingContacts();
            if (pendingData.size() == 0) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(FriendsNewFragment.this.getContext(), R.style.MyDialogTheme);
            builder.setTitle(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.text_add_contacts));
            builder.setMessage(AppStorage.createColoredText(FriendsNewFragment.this.getContext(), "Would you like to send a friends request to " + pendingData.size() + " contact" + (pendingData.size() == 1 ? "" : "s")));
            builder.setNegativeButton(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendFriendRequests();
                }
            });
            builder.show();
        }

        /**
         * The add button shows only for contacts who are neither friends nor already asked, in a
         * second color when they have requested us. For friends and sent requests it is restyled
         * and then hidden.
         */
        private void bindActionButton(BridaNorContactHolder holder, FriendUser contact) {
            if (holder == null) return;
            if (contact == null) return;
            if (contact.alreadyFriend != 1 && contact.requestSent != 1) {

                holder.friendButton.setVisibility(View.VISIBLE);
                holder.friendButton.setTextColor(ResourcesCompat.getColor(FriendsNewFragment.this.getResources(), R.color.green_button, null));
                if (contact.requestReceived == 1) {
                    holder.friendButton.setTextColor(ResourcesCompat.getColor(FriendsNewFragment.this.getResources(), R.color.lightblue_gray_button, null));
                }
                holder.friendButton.setText("\uf185");
            }
            else {

                holder.friendButton.setTextColor(ResourcesCompat.getColor(FriendsNewFragment.this.getResources(), R.color.bridanor_color_button, null));
                holder.friendButton.setText("\uf186");
                holder.friendButton.setVisibility(View.GONE);
            }
        }

        /**
         * Patches the friend button of a row that is already on screen, without a full rebind. The
         * adapter position is the row's index plus the section start plus one for the header. For
         * example, a section starting at 0 with a header puts index 2 at position 3. Rows that are
         * not bound pick up the new state on their next bind.
         */
        private void refreshContactRow(FriendUser user) {
            if (user == null) return;
            int idx = visibleItems.indexOf(user);
            if (idx >= 0) {
                int adapterPosition = idx + contactsAdapter.getSectionPosition(CONTACTS_SECTION_KEY) + (bridaNorContactAdapter.hasHeader() ? 1 : 0);
                if (adapterPosition >= 0) {
                    BridaNorContactHolder holder = (BridaNorContactHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
                    if (holder != null) {
                        bindActionButton(holder, user);
                    }
                }
            }
        }

        /**
         * updateHeader runs from removals that can happen before the header is bound, so its
         * exceptions are swallowed here.
         */
        private void safeUpdateHeader() {
            try {
                updateHeader();
            } catch (Exception e) {

            }
        }

        /**
         * Used by contactStableId to add the matched user's uid to the section base.
         */
        public int getUidAt(int position) {
            return visibleItems.get(position).id;
        }

        /**
         * Friends and sent requests get the removal dialog. A received request is marked as a
         * friend, and anyone else as asked, before the server replies. If the user is linked to a
         * device entry, the first record id, the contact name, and a phone and email go along with
         * the request.
         */
        public void toggleFriend(FriendUser user) {
            if (user.alreadyFriend == 1 || user.requestSent == 1) {
                confirmRemoveFriend(user.id);
                return;
            }
            if (user.requestReceived == 1) {
                user.alreadyFriend = 1;
                user.requestReceived = 0;
            }
            else if (user.requestReceived == 0) {

                user.requestSent = 1;
            }
            // The row is redrawn at once, so the button hides before the request completes.
            bridaNorContactAdapter.refreshContactRow(user);
            Map params = new HashMap<String, String>();
            params.put("uid", user.id);
            if (user.recordIds != null && user.recordIds.size() > 0) {
                params.put("recordId", user.recordIds.get(0));
                params.put("name", user.contactName);
                String phone = "";
                // The phone the server matched is preferred. Otherwise the first stored phone of
                // the first record id that has one is used; for example, with recordIds [L1, L2]
                // and only L2 holding phones, L2's first value is sent. Email follows the same
                // rule.
                if (!user.phone.equals("")) {

                    phone = user.phone;
                }
                else {

                    for (int i = 0; i < user.recordIds.size(); i++) {
                        String id = user.recordIds.get(i);
                        try {
                            if (phoneInfo.has(id)) {
                                JSONArray info = phoneInfo.getJSONArray(id);
                                if (info.length() > 0) {
                                    phone = info.getJSONObject(0).getString("value");
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                String email = "";
                if (!user.email.equals("")) {

                    email = user.email;
                }
                else {

                    for (int i = 0; i < user.recordIds.size(); i++) {
                        String id = user.recordIds.get(i);
                        try {
                            if (emailInfo.has(id)) {
                                JSONArray info = emailInfo.getJSONArray(id);
                                if (info.length() > 0) {

                                    email = info.getJSONObject(0).getString("value");
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                params.put("phone", phone);
                params.put("email", email);
            }
            ApiClient.request("addFriend", params, new FriendRequestCallback(this.fragment));
        }

        /**
         * Removes the contact from both lists and announces the removal only when it was visible.
         * The header count then follows.
         */
        public void removeContact(FriendUser contact) {
            if (contact == null) return;
            int index = visibleItems.indexOf(contact);
            int allIndex = allItems.indexOf(contact);
            if (index >= 0) {

                visibleItems.remove(index);
                contactsAdapter.notifyItemRemovedFromSection(CONTACTS_SECTION_KEY, index);
            }


            if (allIndex >= 0) {
                allItems.remove(allIndex);
            }
            safeUpdateHeader();
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setFragment(FriendsNewFragment fragment) {
            this.fragment = fragment;
        }

        public void setRecyclerView(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        /**
         * Renames the matched user and patches an on-screen row with the same position arithmetic
         * as refreshContactRow.
         */
        public void updateName(int uid, String name) {
            FriendUser user = findByUid(uid);
            if (user != null) {
                user.name = name;
                int idx = visibleItems.indexOf(user);
                if (idx >= 0) {

                    int adapterPosition = idx + contactsAdapter.getSectionPosition(CONTACTS_SECTION_KEY) + (bridaNorContactAdapter.hasHeader() ? 1 : 0);
                    if (adapterPosition >= 0) {
                        BridaNorContactHolder holder = (BridaNorContactHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
                        if (holder != null) {
                            holder.displayName.setText(name);
                        }
                    }
                }
            }
        }

        /**
         * Marks that a reply has arrived and re-applies the current search to the new list, so an
         * active filter survives a reload.
         */
        public void setItems(List<FriendUser> data) {
            this.allItems = data;
            this.expanded = true;
            this.filter(filterText);
        }

        /**
         * Matches the query against username, server name and device contact name, ignoring case.
         * For example "jo" keeps a user whose contact name is "John" even when their username
         * differs.
         */
        @Override
        public void filter(String query) {
            this.filterText = query;
            try {
                if (!query.isEmpty() && !query.equals("") && query.length() != 0) {
                    this.visibleItems.clear();
                    for (FriendUser contact : this.allItems) {
                        boolean contains = contact.username.toLowerCase().contains(query.toLowerCase()) || contact.name.toLowerCase().contains(query.toLowerCase()) || contact.contactName.toLowerCase().contains(query.toLowerCase());
                        if (contains) this.visibleItems.add(contact);
                    }
                } else {
                    this.visibleItems = new ArrayList<>(this.allItems);
                }
                this.setVisible(true);
            } catch (Exception e) {

            }
        }

        @Override
        public int getContentItemsTotal() {
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            HeaderHolder h = new HeaderHolder(view);
            return h;
        }

        /**
         * All three listeners turn the adapter position into a section position at click time
         * through contactsAdapter. Any failure in that lookup is caught, so the click just does
         * nothing.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            BridaNorContactHolder h = new BridaNorContactHolder(view);
            h.friendButton.setTypeface(BridaNor.getIconFont());
            h.menuButton.setTypeface(BridaNor.getIconFont());
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int position = contactsAdapter.getPositionInSection(h.getAdapterPosition());
                        outerFragment().openProfile(visibleItems.get(position));
                    } catch (Exception e) {

                    }
                }
            });
            h.friendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        int position = contactsAdapter.getPositionInSection(h.getAdapterPosition());
                        toggleFriend(visibleItems.get(position));
                    } catch (Exception e) {

                    }
                }
            });
            h.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = contactsAdapter.getPositionInSection(h.getAdapterPosition());
                        outerFragment().showContactMenu(visibleItems.get(position), h.menuButton);
                    } catch (Exception e) {

                    }
                }
            });
            return h;
        }

        /**
         * Stores this holder in bridaNorHeaderHolder so later changes can restyle it, wires
         * add-all and the share button, and then lets updateHeader decide what is visible.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            int count = visibleItems == null ? 0 : visibleItems.size();
            HeaderHolder h = (HeaderHolder) holder;
            h.titleText.setText(count + " contact" + (count == 1 ? "" : "s") + " on bridanor");
            h.actionButton.setText(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.text_add_all));
            h.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            Button shareButton = (Button) h.inviteHolder.findViewById(R.id.friendsContactsShareBridanor);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInviteDialog();
                }
            });
            h.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    confirmAddAll();
                }
            });
            h.actionButton.setTextColor(AppStorage.getColorStateList(FriendsNewFragment.this.getContext(), R.color.bottom_bar_selected_button));
            bridaNorHeaderHolder = h;
            updateHeader();
        }

        /**
         * The name shown is the server name, falling back to the username. The second line prefers
         * the device contact name, then the matched phone, then the matched email. The friend
         * button is rebound before the tag check because friendship state can change while the
         * avatar stays the same.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            BridaNorContactHolder h = (BridaNorContactHolder) holder;
            FriendUser contact = visibleItems.get(position);
            String key = contactKey(contact);
            Object tagObject = h.displayName.getTag();
            String tag = "";
            if (tagObject != null) {

                tag = (String) tagObject;
            }
            h.displayName.setText((!contact.name.isEmpty() ? contact.name : contact.username));
            h.displayName.setTag(key);
            if (!contact.contactName.isEmpty()) {

                h.contactName.setText(contact.contactName);
            }
            else if (!contact.phone.isEmpty()) {
                h.contactName.setText(contact.phone);
            }
            else if (!contact.email.isEmpty()) {
                h.contactName.setText(contact.email);
            }
            else {
                h.contactName.setText("");
            }
            bindActionButton(h, contact);
            // The same user with the same picture keys is already drawn, so the avatar work is
            // skipped.
            if (key.equals(tag)) return;
            h.avatar.setImageDrawable(null);
            h.avatar.setBackground(null);

            h.avatar.setBackground(bridaNorDefaultAvatar);
            try {

                // The default drawable sits as the background, and Glide draws the profile image
                // over it. Without an image, a drawable built from the user's two profile colors
                // replaces it.
                if (contact.profileImage > 0) {
                    ((RequestBuilder) Glide.with(context).asBitmap().load(AccountManager.buildProfileImageUrl(contact.id, contact.profileImage)).circleCrop()).into(h.avatar);
                }
                else {
                    h.avatar.setBackground(AppStorage.createAvatarDrawable(contact.profileBgColor, contact.profileColor));
                }
            } catch (Exception e) {

            }
        }

        /**
         * Gives the anonymous listeners above an explicit handle on the enclosing fragment.
         */
        final FriendsNewFragment outerFragment() {
            return FriendsNewFragment.this;
        }

    }

    /**
     * Implemented by all five section classes. filterFriendsAdapter and filterContactsAdapter call
     * it on every section that implements it.
     */
    interface Searchable {void filter(String query);}

    /**
     * One address-book contact. lookupKey ties it to phoneInfo, emailInfo and inviteContactsById,
     * and contactId feeds its stable row id.
     */
    public class InviteContact {
        public String name = "";
        public String lookupKey = "";
        public int contactId = 0;
        public String photoUri = "";

        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return "InviteContact(name:" + this.name + ";uuid:" + this.lookupKey + ")";
        }
    }

    /**
     * Holds the views of a matched-contact row.
     */
    public class BridaNorContactHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView displayName;
        public TextView contactName;
        public Button friendButton;
        public Button menuButton;
        public BridaNorContactHolder(View view) {
            super(view);
            this.avatar = (ImageView) view.findViewById(R.id.friendBridaNorContactAvatar);
            this.displayName = (TextView) view.findViewById(R.id.friendBridaNorContactDisplayName);
            this.contactName = (TextView) view.findViewById(R.id.friendBridaNorContactDisplayContactName);
            this.friendButton = (Button) view.findViewById(R.id.friendBridaNorContactFriend);
            this.menuButton = (Button) view.findViewById(R.id.friendBridaNorContactMenu);
        }
    }

    /**
     * Holds the views of an invite row.
     */
    public class InviteContactHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView displayName;
        public Button inviteButton;
        public InviteContactHolder(View view) {
            super(view);
            this.avatar = (ImageView) view.findViewById(R.id.friendInviteContactAvatar);
            this.displayName = (TextView) view.findViewById(R.id.friendInviteContactDisplayName);
            this.inviteButton = (Button) view.findViewById(R.id.friendInviteContactInvite);
        }

    }
    /**
     * The friends section. allItems is the fragment's friends list itself. A tap on a row opens a
     * chat, a long press on the avatar opens the profile, the send button toggles selection, and
     * the call button starts a video call.
     */
    class FriendAdapter extends StatelessSection implements Searchable {
        private List<Friend> allItems;
        private String filterText = "";
        public FriendsHeaderViewHolder headerHolder;
        private List<Friend> visibleItems;
        private RecyclerView recyclerView;
        private FriendsNewFragment fragment;
        private Context context;
        public FriendAdapter(List<Friend> items) {
            super(R.layout.item_friends_header, R.layout.item_friend);
            allItems = items;
            visibleItems = new ArrayList<>(items);

        }

        /**
         * headerHolder is null until the header is bound, and the catch covers that case.
         */
        private void updateCount() {
            try {
                int count = this.visibleItems == null ? 0 : this.visibleItems.size();
                headerHolder.headerText.setText(count + " friend(s)");
            } catch (Exception e) {

            }
        }

        /**
         * Searches the unfiltered list, so menus and blocking find friends hidden by a search.
         */
        public Friend findByUid(int uid) {
            for (int i = 0; i < allItems.size(); i++) {
                Friend friend = allItems.get(i);
                if (friend.uid == uid) {
                    return friend;
                }
            }
            return null;
        }

        public int getUidAt(int position) {
            return visibleItems.get(position).uid;
        }

        /**
         * Announces the removal only for a visible row, at its index inside the friends section,
         * and then updates the header count.
         */
        public void removeFriend(Friend friend) {
            if (friend == null) return;
            int index = visibleItems.indexOf(friend);
            int allIndex = allItems.indexOf(friend);
            if (index >= 0) {
                visibleItems.remove(index);
                bridaNorFriendsAdapter.notifyItemRemovedFromSection(FRIENDS_SECTION_KEY, index);
            }
            if (allIndex >= 0) {
                allItems.remove(allIndex);
            }
            updateCount();
        }

        public void setContext(Context c) {
            context = c;
        }

        public void setFragment(FriendsNewFragment frag) {
            this.fragment = frag;
        }

        public void setRecyclerView(RecyclerView view) {
            this.recyclerView = view;
        }

        public void refreshName(Friend friend) {

            if (!this.visibleItems.contains(friend)) return;

            // Same position arithmetic as refreshContactRow, against the friends section of
            // bridaNorFriendsAdapter. Only an already-bound row is patched; others pick up
            // getDisplayName() on their next bind.
            int adapterPosition = this.visibleItems.indexOf(friend) + bridaNorFriendsAdapter.getSectionPosition(FRIENDS_SECTION_KEY) + (friendAdapter.hasHeader() ? 1 : 0);
            FriendViewHolder holder = ((FriendViewHolder) bridaNorFriendsRecyclerView.findViewHolderForAdapterPosition(adapterPosition));
            if (holder != null) {
                holder.displayName.setText(friend.getDisplayName());
            }

        }

        /**
         * Uses the same two glyphs as onBindItemViewHolder, so a patched row and a freshly bound
         * one look alike.
         */
        public void refreshSelection(Friend friend) {

            if (!this.visibleItems.contains(friend)) return;

            int adapterPosition = this.visibleItems.indexOf(friend) + bridaNorFriendsAdapter.getSectionPosition(FRIENDS_SECTION_KEY) + (friendAdapter.hasHeader() ? 1 : 0);
            FriendViewHolder holder = ((FriendViewHolder) bridaNorFriendsRecyclerView.findViewHolderForAdapterPosition(adapterPosition));
            if (holder != null) {
                if (selectedUids != null && selectedUids.contains(friend.uid)) {
                    holder.sendMessageButton.setText("\uf406");
                }
                else {
                    holder.sendMessageButton.setText("\uf405");
                }
            }

        }

        /**
         * Keeps the current search applied to the new data.
         */
        public void setItems(List<Friend> data) {
            this.allItems = data;
            this.filter(filterText);
        }

        /**
         * Matches name or username, ignoring case; an empty query restores a copy of all friends.
         */
        @Override
        public void filter(String query) {
            try {

                this.filterText = query;
                if (!query.isEmpty() && !query.equals("") && query.length() != 0) {
                    this.visibleItems.clear();
                    for (Friend message : this.allItems) {
                        boolean contains = message.getName().toLowerCase().contains(query.toLowerCase()) || message.getUsername().toLowerCase().contains(query.toLowerCase());
                        if (contains) this.visibleItems.add(message);
                    }
                } else {
                    this.visibleItems = new ArrayList<>(this.allItems);
                }
            } catch (Exception e) {

            }
            this.setVisible(true);
        }

        @Override
        public int getContentItemsTotal() {
            return this.visibleItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            FriendsHeaderViewHolder h = new FriendsHeaderViewHolder(view);
            h.toggleButton.setTypeface(BridaNor.getIconFont());
            return h;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            FriendViewHolder h = new FriendViewHolder(view);
            // Fed only by the avatar's touch listener, so a long press elsewhere on the row does
            // not open the profile.
            GestureDetector tapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    try {

                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        openProfile(friend);
                        h.itemView.setClickable(false);
                        h.itemView.setClickable(true);
                    } catch (Exception e1) {

                    }
                }
            });
            h.avatar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return tapDetector.onTouchEvent(event);
                }
            });
            h.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Taps are ignored while the in-fragment profile view is open over the
                        // list.
                        if (pageProfileView != null && pageProfileView.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        // A tap opens the chat only when nothing is selected, or when the single
                        // selected uid is this friend. For example, with [5] selected, tapping
                        // friend 5 opens the chat and tapping friend 9 does nothing.
                        if (selectedUids == null || selectedUids.size() == 0
                                || selectedUids.size() == 1 && selectedUids.get(0).intValue() == friend.uid) {
                            openChat(friend.uid, friend);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            h.sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        if (lockedUids != null && lockedUids.contains(friend.uid)) return;
                        // toggleSelected reports true only when it added the uid. At the limit of
                        // six, a tap on an unselected friend leaves the glyph unselected.
                        if (toggleSelected(friend.uid)) {
                            h.sendMessageButton.setText("\uf406");

                        } else {
                            h.sendMessageButton.setText("\uf405");
                        }
                    } catch (Exception e) {

                    }
                }
            });
            h.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AppStorage.disableBriefly is applied to the button before any check.
                    AppStorage.disableBriefly(view);

                    if (CallUtils.isPhoneInCall(FriendsNewFragment.this.getContext())) {
                        Toast.makeText(FriendsNewFragment.this.getContext(), "You are already in a call. Please try again later.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                    Friend friend = visibleItems.get(position);
                    // The pending uid and friend are kept so that onRequestPermissionsResult can
                    // place the same call after the user grants access.
                    pendingCallUid = friend.uid;
                    pendingCallFriend = friend;
                    Context context = FriendAdapter.this.context;
                    String[] permissions = CallConstants.callPermissions;
                    // The check uses this section's stored context, and the request goes through
                    // the host activity with CALL_PERMISSION_REQUEST.
                    if (!CallUtils.hasPermissions(context, permissions)) {
                        ActivityCompat.requestPermissions(FriendsNewFragment.this.getActivity(), permissions, CALL_PERMISSION_REQUEST);
                        return;
                    }
                    CallNotifier.handleIncomingVideoCall(FriendsNewFragment.this.getContext(), pendingCallUid, pendingCallFriend);
                }
            });
            return h;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // Stored so that updateCount can rewrite the count after later removals.
            headerHolder = (FriendsHeaderViewHolder) holder;
            headerHolder.showHeader(false);
            updateCount();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendViewHolder h = (FriendViewHolder) holder;
            Friend friend = visibleItems.get(position);
            // The send-button glyph and color are set on every bind because holders are reused
            // across friends.
            if (selectedUids != null && selectedUids.contains(friend.uid)) {
                h.sendMessageButton.setText("\uf406");
            } else {
                h.sendMessageButton.setText("\uf405");

            }
            if (lockedUids != null && lockedUids.contains(friend.uid)) {
                h.sendMessageButton.setTextColor(Color.BLUE);
            }
            else {
                h.sendMessageButton.setTextColor(Color.parseColor("#3399ff"));

            }
            h.avatar.setImageDrawable(null);
            h.avatar.setBackground(null);
            // The avatar is cleared first. A profile image number above 0 loads the server image
            // as a circle; otherwise the friend's own drawable is used.
            if (friend.profileImage > 0) {

                ((RequestBuilder) Glide.with(context).asBitmap().load(AccountManager.buildProfileImageUrl(friend.uid, friend.profileImage)).circleCrop()).into(h.avatar);
            }
            else {

                h.avatar.setBackground(friend.getProfileDrawable());
            }
            h.displayName.setText(friend.getDisplayName());
            h.optionMenuButton.setTypeface(BridaNor.getIconFont());
            h.sendMessageButton.setTypeface(BridaNor.getIconFont());
            h.callButton.setTypeface(BridaNor.getIconFont());
            // The call button is shown only when Firebase Remote Config's "android_video_calling"
            // flag is true, and is enabled per friend from friend.callable.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("android_video_calling")) {
                h.callButton.setVisibility(View.GONE);
            } else {
                h.callButton.setVisibility(View.VISIBLE);
                h.callButton.setEnabled(friend.callable);
            }

            // The listener is set again on each bind so that it captures the friend now shown in
            // this holder.
            h.optionMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showFriendMenu(friend, h.optionMenuButton);
                }
            });
        }
    }

    /**
     * The sent-requests section, with a header that can hide its rows.
     */
    class SentRequestAdapter extends StatelessSection implements Searchable {
        private List<Friend> allItems;
        private List<Friend> visibleItems;
        private String filterText = "";
        private RecyclerView recyclerView;
        private FriendsNewFragment fragment;
        private Context context;
        public FriendsHeaderViewHolder headerHolder;
        private boolean expanded = false;

        public SentRequestAdapter(List<Friend> items) {
            super(R.layout.item_friends_header, R.layout.item_friend_requested);
            this.allItems = items;
            this.visibleItems = new ArrayList<>(items);
        }

        public void collapse() {
            // The flag is set before notifying so getContentItemsTotal already reports 0 rows when the
            // removal is announced. In this class, expanded == true means the rows are hidden.
            expanded = true;
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            bridaNorFriendsAdapter.notifyItemRangeRemovedFromSection(SENT_SECTION_KEY, 0, count);
            headerHolder.toggleButton.setText("\uf0d9");
        }
        public void expand() {
            // Cleared before the insert notice so getContentItemsTotal returns the full visible count that
            // is being announced.
            expanded = false;
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            bridaNorFriendsAdapter.notifyItemRangeInsertedInSection(SENT_SECTION_KEY, 0, count);
            headerHolder.toggleButton.setText("\uf0d7");
        }


        /**
         * Searches the unfiltered list, so blocking or removing works on rows hidden by a search.
         */
        public Friend findByUid(int uid) {
            for (int i = 0; i < allItems.size(); i++) {
                Friend friend = allItems.get(i);
                if (friend.uid == uid) {
                    return friend;
                }
            }
            return null;
        }

        public int getUidAt(int position) {
            return visibleItems.get(position).uid;
        }

        /**
         * While hidden, the section reports no rows, so only the lists change and no removal is
         * announced.
         */
        public void removeRequest(Friend friend) {
            int sentIndex = visibleItems.indexOf(friend);
            int allIndex = allItems.indexOf(friend);
            if (sentIndex >= 0) {

                visibleItems.remove(sentIndex);
                if (!expanded) {
                    bridaNorFriendsAdapter.notifyItemRemovedFromSection(SENT_SECTION_KEY, sentIndex);
                }
            }
            if (allIndex >= 0) {

                allItems.remove(allIndex);
            }
        }

        public void setContext(Context c) {
            context = c;
        }

        public void setFragment(FriendsNewFragment frag) {
            this.fragment = frag;
        }

        public void setRecyclerView(RecyclerView view) {
            this.recyclerView = view;
        }

        /**
         * Keeps the current search applied to the new list.
         */
        public void setItems(List<Friend> data) {
            this.allItems = data;
            this.filter(filterText);
        }
        /**
         * The header hides when there are no visible requests; otherwise it shows "you requested
         * (n)" with the toggle glyph for the current state. Before the header is bound, both
         * blocks throw and are ignored.
         */
        public void updateHeader() {
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            FriendsHeaderViewHolder header = headerHolder;
            try {
                if (count == 0) {
                    header.hideHeader();
                }
                else {
                    header.showHeader(true);
                }
            } catch (Exception e) {

            }
            try {
                header.headerText.setText(AppStorage.getStringRes(FriendsNewFragment.this.getContext(), R.string.text_you_requested) + " (" + count + ")");
                if (expanded == false) {
                    headerHolder.toggleButton.setText("\uf0d7");
                }
                else {

                    headerHolder.toggleButton.setText("\uf0d9");
                }
            } catch (Exception e) {

            }

        }

        @Override
        public void filter(String query) {
            this.filterText = query;
            try {
                if (!query.isEmpty() && !query.equals("") && query.length() != 0) {
                    this.visibleItems.clear();
                    for (Friend message : this.allItems) {
                        boolean contains = message.getName().toLowerCase().contains(query.toLowerCase()) || message.getUsername().toLowerCase().contains(query.toLowerCase());
                        if (contains) this.visibleItems.add(message);
                    }
                } else {
                    this.visibleItems = new ArrayList<>(this.allItems);
                }
            } catch (Exception e) {

            }
            this.setVisible(true);
        }

        /**
         * Returning 0 while hidden is what makes the range removal and insertion in collapse and
         * expand match the section's count.
         */
        @Override
        public int getContentItemsTotal() {
            if (expanded) return 0;
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            FriendsHeaderViewHolder h = new FriendsHeaderViewHolder(view);
            h.toggleButton.setTypeface(BridaNor.getIconFont());
            // The same button switches between hiding and showing the rows.
            h.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expanded) {
                        expand();
                    }
                    else {
                        collapse();
                    }
                }
            });
            return h;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // The delete button takes the Friend out of both lists before denyRequest announces
            // the removal at the computed position, so the section count already matches.
            FriendRequestViewHolder h = new FriendRequestViewHolder(view);
            h.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        allItems.remove(friend);
                        visibleItems.remove(friend);
                        denyRequest(friend.uid, position);
                    } catch (Exception e) {

                    }
                }
            });
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        openProfile(friend);
                    } catch (Exception e) {

                    }
                }
            });
            return h;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            this.headerHolder = (FriendsHeaderViewHolder) holder;
            updateHeader();
        }

        /**
         * Reuses the friendKey tag to skip reloading an unchanged avatar, but always resets the
         * name.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendRequestViewHolder h = (FriendRequestViewHolder) holder;
            Friend friend = visibleItems.get(position);
            String key = friendKey(friend);
            Object tagObject = h.displayName.getTag();
            String tag = "";
            if (tagObject != null) {

                tag = (String) tagObject;
            }
            h.displayName.setText(friend.getDisplayName());
            h.displayName.setTag(key);
            if (key.equals(tag)) return;
            h.avatar.setImageDrawable(null);
            h.avatar.setBackground(null);
            try {

                if (friend.profileImage > 0) {
                    ((RequestBuilder) Glide.with(context).asBitmap().load(AccountManager.buildProfileImageUrl(friend.uid, friend.profileImage)).circleCrop()).into(h.avatar);
                }
                else {

                    h.avatar.setBackground(friend.getProfileDrawable());
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * The received-requests section: accept, delete through a dialog, and tap for the profile.
     * Collapse, expand and row removal follow SentRequestAdapter.
     */
    class ReceivedRequestAdapter extends StatelessSection implements Searchable {
        private List<Friend> allItems;
        private List<Friend> visibleItems;
        private String filterText = "";
        private RecyclerView recyclerView;
        private FriendsNewFragment fragment;
        private Context context;
        public FriendsHeaderViewHolder headerHolder;
        private boolean expanded = false;

        public ReceivedRequestAdapter(List<Friend> items) {
            super(R.layout.item_friends_header, R.layout.item_friend_received);
            this.allItems = items;
            this.visibleItems = new ArrayList<>(items);
        }

        public void collapse() {
            expanded = true;
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            bridaNorFriendsAdapter.notifyItemRangeRemovedFromSection(RECEIVED_SECTION_KEY, 0, count);
            headerHolder.toggleButton.setText("\uf0d9");
        }
        public void expand() {
            expanded = false;
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            bridaNorFriendsAdapter.notifyItemRangeInsertedInSection(RECEIVED_SECTION_KEY, 0, count);
            headerHolder.toggleButton.setText("\uf0d7");
        }


        public Friend findByUid(int uid) {
            for (int i = 0; i < allItems.size(); i++) {
                Friend friend = allItems.get(i);
                if (friend.uid == uid) {
                    return friend;
                }
            }
            return null;
        }

        public int getUidAt(int position) {
            return visibleItems.get(position).uid;
        }

        /**
         * As in the sent section, a removal made while rows are hidden updates the lists without
         * announcing anything.
         */
        public void removeRequest(Friend friend) {
            int sentIndex = visibleItems.indexOf(friend);
            int allIndex = allItems.indexOf(friend);
            if (sentIndex >= 0) {

                visibleItems.remove(sentIndex);
                if (!expanded) {
                    bridaNorFriendsAdapter.notifyItemRemovedFromSection(RECEIVED_SECTION_KEY, sentIndex);
                }
            }
            if (allIndex >= 0) {

                allItems.remove(allIndex);
            }
        }

        public void setContext(Context c) {
            context = c;
        }

        public void setFragment(FriendsNewFragment frag) {
            this.fragment = frag;
        }

        public void setRecyclerView(RecyclerView view) {
            this.recyclerView = view;
        }

        public void setItems(List<Friend> data) {
            this.allItems = data;
            this.filter(filterText);
        }
        /**
         * Hides the header when nothing is visible, and shows the count in a fixed label.
         */
        public void updateHeader() {
            int count = this.visibleItems != null ? this.visibleItems.size() : 0;
            FriendsHeaderViewHolder header = headerHolder;
            try {
                if (count == 0) {
                    header.hideHeader();
                }
                else {
                    header.showHeader(true);
                }
                header.headerText.setText("Requested You" + " (" + count + ")");
            } catch (Exception e) {

            }

        }

        @Override
        public void filter(String query) {
            this.filterText = query;
            try {
                if (!query.isEmpty() && !query.equals("") && query.length() != 0) {
                    this.visibleItems.clear();
                    for (Friend message : this.allItems) {
                        boolean contains = message.getName().toLowerCase().contains(query.toLowerCase()) || message.getUsername().toLowerCase().contains(query.toLowerCase());
                        if (contains) this.visibleItems.add(message);
                    }
                } else {
                    this.visibleItems = new ArrayList<>(this.allItems);
                }
            } catch (Exception e) {

            }
            this.setVisible(true);
        }

        @Override
        public int getContentItemsTotal() {
            if (expanded) return 0;
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            FriendsHeaderViewHolder h = new FriendsHeaderViewHolder(view);
            h.toggleButton.setTypeface(BridaNor.getIconFont());
            h.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expanded) {
                        expand();
                    }
                    else {
                        collapse();
                    }
                }
            });
            return h;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {

            // Requests with a uid of 0 or below are ignored. acceptRequest drops the row before
            // the server replies.
            FriendReceivedViewHolder h = new FriendReceivedViewHolder(view);
            h.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        if (friend != null) {
                            int uid = friend.uid;
                            if (uid > 0) {
                                if (uid <= 0) {
                                    return;
                                }
                                acceptRequest(uid, friend);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // Delete asks first, through showRequestDialog, between denying and blocking.
            h.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend requested = visibleItems.get(position);
                        if (requested == null || requested.uid <= 0) return;
                        showRequestDialog(requested.uid, requested);
                    } catch (Exception e) {

                    }
                }
            });
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = bridaNorFriendsAdapter.getPositionInSection(h.getAdapterPosition());
                        Friend friend = visibleItems.get(position);
                        openProfile(friend);
                    } catch (Exception e) {

                    }
                }
            });
            return h;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            this.headerHolder = (FriendsHeaderViewHolder) holder;
            updateHeader();
        }

        /**
         * Unlike the other sections, it always reloads the avatar and sets the name inside the
         * try.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendReceivedViewHolder h = (FriendReceivedViewHolder) holder;
            Friend friend = visibleItems.get(position);
            h.avatar.setBackground(null);
            h.avatar.setImageDrawable(null);
            try {
                if (friend.profileImage > 0) {

                    ((RequestBuilder) Glide.with(context).asBitmap().load(AccountManager.buildProfileImageUrl(friend.uid, friend.profileImage)).circleCrop()).into(h.avatar);
                }
                else {

                    h.avatar.setBackground(friend.getProfileDrawable());
                }
                h.displayName.setText(friend.getDisplayName());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated view is kept in rootView, and every later lookup goes through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_friends, container, false);
        return rootView;
    }

    /**
     * Refreshes only the cached friends JSON and leaves the screen alone. UpdateFriendCallback
     * uses it so that the next cached load shows the edited details.
     */
    public void fetchFriendDetails() {
        ApiClient.request("friends", null, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    CacheStore.saveCache("friends", ((JSONObject) response).toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Clears only the lists named by the flags, in place so the adapters keep their references,
     * then parses and optionally caches. For example, after an accept only friends is cleared and
     * refilled. If the response is not a JSONObject, the cast fails, the cleared lists stay empty,
     * and the adapters are rebuilt anyway.
     */
    public void applyFriends(boolean updateFriends, boolean updateSent, boolean updateReceived, Object response, boolean cache) {
        if (updateFriends) {
            if (friends == null) {
                friends = new ArrayList<>();
            }
            friends.clear();
        }
        if (updateSent) {
            if (sentRequests == null) {
                sentRequests = new ArrayList<>();
            }
            sentRequests.clear();
        }
        if (updateReceived) {

            if (receivedRequests == null) {
                receivedRequests = new ArrayList<>();
            }
            receivedRequests.clear();
        }
        try {
            JSONObject result = (JSONObject) response;
            parseFriends(result, updateFriends, updateSent, updateReceived);
            if (cache) {
                CacheStore.saveCache("friends", result.toString());
            }
        } catch (Exception e) {

        }
        // The loading view is hidden and the spinner stopped even after a failed parse.
        loadingView.setVisibility(View.GONE);
        updateAdapters(updateFriends, updateSent, updateReceived);
        bridaNorRefreshLayout.setRefreshing(false);
    }

    /**
     * Reads only the arrays named by the flags. "friendGroupId" and "share" fall back to empty
     * objects when they are absent or not objects. A missing array throws and ends the parse,
     * leaving the later lists empty and shareInfo as it was.
     */
    private void parseFriends(JSONObject result, boolean updateFriends, boolean updateSent, boolean updateReceived) {
        try {

            friendGroupIds = result.has("friendGroupId") && result.get("friendGroupId") instanceof JSONObject ? result.getJSONObject("friendGroupId") : new JSONObject();
            if (updateFriends) {

                JSONArray arrFriend = result.getJSONArray("friends");
                for (int i = 0; i < arrFriend.length(); i++) {
                    Friend friend = new Friend(arrFriend.getJSONObject(i));
                    friends.add(friend);
                    friendsById.put(friend.uid, friend);
                }
            }
            if (updateSent) {

                JSONArray arrSent = result.getJSONArray("sent");
                for (int i = 0; i < arrSent.length(); i++) {
                    Friend sent = new Friend(arrSent.getJSONObject(i));
                    sentRequests.add(sent);
                }
            }
            if (updateReceived) {

                JSONArray arrReceived = result.getJSONArray("received");
                for (int i = 0; i < arrReceived.length(); i++) {
                    Friend received = new Friend(arrReceived.getJSONObject(i));
                    receivedRequests.add(received);
                }
                try {
                    // The badge shows the number of received requests.
                    mainActivity.setInboxBadge(receivedRequests.size());
                } catch (Exception e) {

                }
            }
            shareInfo = result.has("share") && result.get("share") instanceof JSONObject ? result.getJSONObject("share") : new JSONObject();
        } catch (Exception e) {

        }

    }

    /**
     * Filters every searchable section, then swaps in the same adapter so the recycler rebinds
     * against the new counts.
     */
    private void filterFriendsAdapter(String query) {
        if (this.bridaNorFriendsAdapter != null) {
            if (this.bridaNorFriendsAdapter.getSectionsMap() == null) {
                return;
            }
            if (this.bridaNorFriendsAdapter.getSectionsMap().values() == null) {
                return;
            }

            for (Section adapter : this.bridaNorFriendsAdapter.getSectionsMap().values()) {
                if (adapter instanceof Searchable) {
                    ((Searchable) adapter).filter(query);
                }
            }
            this.bridaNorFriendsRecyclerView.swapAdapter(bridaNorFriendsAdapter, false);
        }
    }

    /**
     * The same filtering for the contacts tab's two sections.
     */
    private void filterContactsAdapter(String query) {
        if (this.contactsAdapter != null) {
            if (this.contactsAdapter.getSectionsMap() == null) {

                return;
            }

            for (Section adapter : this.contactsAdapter.getSectionsMap().values()) {
                if (adapter instanceof Searchable) {
                    ((Searchable) adapter).filter(query);

                }
            }
            this.contactsRecyclerView.swapAdapter(contactsAdapter, false);
        }
    }

    /**
     * Runs on search submit, and with "" when the search view closes, so both tabs always share
     * one query.
     */
    public void filterAll(String query) {

        filterFriendsAdapter(query);
        filterContactsAdapter(query);
    }

    /**
     * Builds a new sectioned adapter each time. Section adapters are created on their first update
     * and refilled afterwards. Adding received, sent and friends in that order sets their display
     * order, with stable ids on.
     */
    public void updateAdapters(boolean updateFriends, boolean updateSent, boolean updateReceived) {
        if (bridaNorFriendsRecyclerView == null) {

            bridaNorFriendsRecyclerView = this.rootView.findViewById(R.id.friendsBridaNorFriendsRecyclerView);
            bridaNorFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        bridaNorFriendsAdapter = new FriendsSectionAdapter();
        bridaNorFriendsAdapter.setHasStableIds(true);
        if (updateFriends) {

            if (friendAdapter == null) {
                friendAdapter = new FriendAdapter(FriendsNewFragment.this.friends);
                friendAdapter.setRecyclerView(bridaNorFriendsRecyclerView);
                friendAdapter.setFragment(this);
                friendAdapter.setContext(getContext());
            }
            else {
                friendAdapter.setItems(FriendsNewFragment.this.friends);
            }
        }
        if (updateSent) {
            if (sentRequestAdapter == null) {

                sentRequestAdapter = new SentRequestAdapter(sentRequests);
                sentRequestAdapter.setRecyclerView(bridaNorFriendsRecyclerView);
                sentRequestAdapter.setFragment(this);
                sentRequestAdapter.setContext(getContext());
            }
            else {
                sentRequestAdapter.setItems(sentRequests);
            }
        }
        if (updateReceived) {

            if (receivedRequestAdapter == null) {
                receivedRequestAdapter = new ReceivedRequestAdapter(receivedRequests);
                receivedRequestAdapter.setRecyclerView(bridaNorFriendsRecyclerView);
                receivedRequestAdapter.setFragment(this);
                receivedRequestAdapter.setContext(getContext());
            }
            else {
                receivedRequestAdapter.setItems(receivedRequests);
            }
        }
        bridaNorFriendsAdapter.addSection(RECEIVED_SECTION_KEY, receivedRequestAdapter);
        bridaNorFriendsAdapter.addSection(SENT_SECTION_KEY, sentRequestAdapter);
        bridaNorFriendsAdapter.addSection(FRIENDS_SECTION_KEY, friendAdapter);

        bridaNorFriendsRecyclerView.swapAdapter(bridaNorFriendsAdapter, false);
        // The empty view replaces the list only when all three lists are empty.
        if ((receivedRequests == null || receivedRequests.size() == 0) &&
                (friends == null || friends.size() == 0) &&
                (sentRequests == null || sentRequests.size() == 0)) {

            bridaNorFriendsRecyclerView.setVisibility(View.GONE);
            friendsEmptyView.setVisibility(View.VISIBLE);
        }
        else {
            bridaNorFriendsRecyclerView.setVisibility(View.VISIBLE);
            friendsEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the uid if it is absent and there is room, or removes it if present, and then refreshes
     * the selection bar. It returns true only for an add; for example, removing gives false, as
     * does adding at the limit.
     */
    public boolean toggleSelected(int uid) {
        if (selectedUids == null) {
            selectedUids = new ArrayList<>();
        }
        // Boxing matters: remove with an Integer removes that value, while remove with a plain int
        // would remove by index.
        Integer uidObj = new Integer(uid);
        boolean found = selectedUids.contains(uidObj);
        boolean turnOn = false;
        if (found) {
            selectedUids.remove(uidObj);
        }
        else {
            if (selectedUids.size() < MAX_SELECTED) {

                selectedUids.add(uidObj);
                turnOn = true;
            }
        }
        updateSelectedCount();
        return turnOn;
    }

    /**
     * Fades the panel in over 100 ms and fills it from the friend. The profile drawable stays as
     * the background, and Glide draws the image over it when the friend has one.
     */
    private void showEditDetails(Friend friend) {
        this.editDetailsView.setVisibility(View.VISIBLE);
        this.editingFriend = friend;
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn.setDuration(100);
        editDetailsView.startAnimation( fadeIn );
        editDetailsAvatar.setBackground(null);
        editDetailsAvatar.setImageDrawable(null);
        editDetailsAvatar.setBackground(friend.getProfileDrawable());
        try {

            if (friend.profileImage > 0) {
                ((RequestBuilder) Glide.with(this).asBitmap().load(AccountManager.buildProfileImageUrl(friend.uid, friend.profileImage)).circleCrop()).into(editDetailsAvatar);
            }
        } catch (Exception e) {

        }
        editDetailsUsername.setText(friend.getUsername());
        editDetailsName.setText(friend.getName());
        editDetailsPhone.setText(friend.getPhone());
        editDetailsEmail.setText(friend.getEmail());

    }

    /**
     * Binds the edit panel once. The Edit buttons refer to text fields that are assigned further
     * down, which works because the fields are only read when a button is clicked.
     */
    private void bindEditDetails() {
        this.editDetailsView = this.rootView.findViewById(R.id.friendsEditDetailsView);
        this.editDetailsAvatar = this.rootView.findViewById(R.id.friendsEditDetailsAvatar);
        this.editDetailsUsername = this.rootView.findViewById(R.id.friendsEditDetailsUsername);
        this.editDetailsNameButton = this.rootView.findViewById(R.id.friendsEditDetailsNameButton);
        this.editDetailsEmailButton = this.rootView.findViewById(R.id.friendsEditDetailsEmailButton);
        this.editDetailsPhoneButton = this.rootView.findViewById(R.id.friendsEditDetailsPhoneButton);
        this.editDetailsNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditField(FriendsNewFragment.this.editDetailsNameButton, FriendsNewFragment.this.editDetailsName);
            }
        });
        this.editDetailsEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditField(FriendsNewFragment.this.editDetailsEmailButton, FriendsNewFragment.this.editDetailsEmail);
            }
        });
        this.editDetailsPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditField(FriendsNewFragment.this.editDetailsPhoneButton, FriendsNewFragment.this.editDetailsPhone);
            }
        });
        this.editDetailsName = this.rootView.findViewById(R.id.friendsEditDetailsName);
        this.editDetailsEmail = this.rootView.findViewById(R.id.friendsEditDetailsEmail);
        this.editDetailsPhone = this.rootView.findViewById(R.id.friendsEditDetailsPhone);
        this.editDetailsDoneButton = this.rootView.findViewById(R.id.friendsEditDetailsDone);
        this.editDetailsDoneButton.setTypeface(BridaNor.getIconFont());
        // Done closes the panel, then sends the three texts as they stand, whether or not they
        // were edited. The callback keeps the values that were sent.
        this.editDetailsDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditDetails();
                Map params = new HashMap<String, String>();
                String name = editDetailsName.getText().toString();
                String email = editDetailsEmail.getText().toString();
                String phone = editDetailsPhone.getText().toString();
                params.put("fuid", editingFriend.uid + "");
                params.put("name", name);
                params.put("email", email);
                params.put("phone", phone);
                ApiClient.request("updateFriend", params, new UpdateFriendCallback(FriendsNewFragment.this.self(), name, email, phone));
            }
        });
        this.editDetailsTitle = this.rootView.findViewById(R.id.friendsEditDetailsTitle);
        String text = this.editDetailsTitle.getText().toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Shrinks everything from the first newline to the end to 70 percent size. The title must
        // contain a newline; without one the start index is -1 and setSpan throws.
        builder.setSpan(new RelativeSizeSpan(0.7f), text.indexOf("\n"), text.length(), 34);
        this.editDetailsTitle.setText(builder);
    }

    /**
     * Applies the sent values locally only after the server succeeds. onError does nothing, so a
     * failed update leaves the friend unchanged while the panel is already closed.
     */
    private static class UpdateFriendCallback implements ApiClient.ApiCallback {
        private WeakReference<FriendsNewFragment> fragmentRef;
        private String name;
        private String email;
        private String phone;

        private UpdateFriendCallback(FriendsNewFragment fragment, String name, String email, String phone) {
            fragmentRef = new WeakReference<>(fragment);
            this.name = name;
            this.email = email;
            this.phone = phone;
        }

        @Override
        public void onSuccess(Object result) {
            FriendsNewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.editingFriend.setName(name);
            fragment.editingFriend.setEmail(email);
            fragment.editingFriend.setPhone(phone);
            fragment.friendAdapter.refreshName(fragment.editingFriend);
            // The contacts adapter exists only once the contacts tab has loaded.
            if (fragment.bridaNorContactAdapter != null) {
                fragment.bridaNorContactAdapter.updateName(fragment.editingFriend.uid, name);
            }
            // Updates the cached copy to match the local edit.
            fragment.fetchFriendDetails();
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * Turns a field between read-only and editable. When editing starts, the field takes focus
     * with the cursor at the end and the soft keyboard is asked to show.
     */
    private void toggleEditField(Button button, EditText textField) {
        if (textField.isEnabled()) {
            textField.setEnabled(false);
            button.setText(AppStorage.getStringRes(getContext(), R.string.text_edit));
            button.clearFocus();
            return;
        }
        textField.setEnabled(true);
        button.setText(AppStorage.getStringRes(getContext(), R.string.done));
        textField.requestFocus();
        textField.setSelection(textField.length());
        ((InputMethodManager) getContext().getSystemService("input_method")).showSoftInput(textField, 1);
    }

    /**
     * Locks all three fields and resets their buttons, then fades the panel out. At the end of the
     * fade the panel is set to GONE and its alpha restored, ready for the next fade-in.
     */
    private void hideEditDetails() {
        this.editDetailsEmail.setEnabled(false);
        this.editDetailsPhone.setEnabled(false);
        this.editDetailsName.setEnabled(false);

        this.editDetailsNameButton.setText(AppStorage.getStringRes(getContext(), R.string.text_edit));
        this.editDetailsPhoneButton.setText(AppStorage.getStringRes(getContext(), R.string.text_edit));
        this.editDetailsEmailButton.setText(AppStorage.getStringRes(getContext(), R.string.text_edit));

        final AlphaAnimation fade = new AlphaAnimation(1.0f , 0.0f ) ;
        this.editDetailsView.startAnimation( fade );

        fade.setDuration(100);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart( Animation a_animation ) {}

            @Override
            public void onAnimationRepeat( Animation a_animation )
            {
            }

            @Override public void onAnimationEnd( Animation a_animation )
            {
                FriendsNewFragment.this.editDetailsView.setVisibility( View.GONE);
                FriendsNewFragment.this.editDetailsView.setAlpha(1.0f);
            }
        });
    }

    /**
     * Clearing the input fires the text watcher, which runs searchFriends with an empty term and
     * so resets the status and cancels pending searches.
     */
    public void showAddFriend() {
        if (addFriendView == null) {

            initAddFriend();
        }

        addFriendView.setVisibility(View.VISIBLE);
        addFriendInput.setText("");
        setSendButtonState(true);
    }

    /**
     * The null checks allow calls before onViewCreated has bound the layout.
     */
    public void hideSelectedBar() {
        if (this.mainContainerLayout != null) {
            this.mainContainerLayout.setVisibility(View.GONE);
        }


    }
    public void showSelectedBar() {
        if (this.mainContainerLayout != null) {
            this.mainContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches only the friends section; request sections are handled by their own methods.
     */
    private void removeFromAdapters(Friend friend) {
        if (friend == null) return;
        friendAdapter.removeFriend(friend);
    }

    /**
     * Lets anonymous listeners pass this fragment to a static callback.
     */
    private FriendsNewFragment self() {
        return this;
    }

    /**
     * When a Friend is given, only the friends section is changed. Otherwise the uid is looked up
     * in both friends and sent. fromSent becomes true only when a sent request was dropped, and
     * tells RemoveFriendCallback to reload the sent list as well.
     */
    private void removeFriendUser(int uid, int requestId, Friend f) {
        boolean fromSent;
        if (f != null) {

            removeFromAdapters(f);
            fromSent = false;
        }
        else {
            Friend friend = friendAdapter == null ? null : friendAdapter.findByUid(uid);
            if (friend != null) {
                removeFromAdapters(friend);
            }

            Friend sentFromAdapter  =  sentRequestAdapter == null ? null : sentRequestAdapter.findByUid(uid);
            if (sentFromAdapter != null) {

                sentRequestAdapter.removeRequest(sentFromAdapter);
                fromSent = true;
            }
            else {
                fromSent = false;
            }
        }
        // The contact row is reset before the request, so it shows an add button again.
        setFriendState(uid, 0);
        Map params = new HashMap<String, String>();
        params.put("uid", uid + "");
        ApiClient.request("removeFriend", params, new RemoveFriendCallback(this, fromSent));
    }

    /**
     * Used from the contacts tab, where there is no Friend object, so removeFriendUser finds the
     * uid itself.
     */
    private void confirmRemoveFriend(int uid) {
        showRemoveFriendDialog(uid, 0, null);
    }

    /**
     * Confirming passes all three arguments on unchanged to removeFriendUser.
     */
    private void showRemoveFriendDialog(int uid, int requestId, Friend f) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(getContext(), R.string.text_remove_friend));
        builder.setMessage(AppStorage.createColoredText(getContext(), AppStorage.getStringRes(getContext(), R.string.message_friends_remove_user)));
        builder.setNeutralButton(AppStorage.getStringRes(getContext(), R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setPositiveButton(AppStorage.getStringRes(getContext(), R.string.text_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeFriendUser(uid, requestId, f);
            }
        });
        builder.show();
    }

    /**
     * Reloads only after a reply of {"result": true}. A missing "result" key throws inside the
     * try, and no reload happens.
     */
    private static class RemoveFriendCallback implements ApiClient.ApiCallback {
        private WeakReference<FriendsNewFragment> fragmentRef;
        private boolean fromSent = true;

        private RemoveFriendCallback(FriendsNewFragment activity, boolean fromSent) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
            this.fromSent = fromSent;
        }
        @Override
        public void onSuccess(Object obj) {

            try {
                FriendsNewFragment fragment = fragmentRef.get();
                if (fragment != null && obj instanceof JSONObject && ((JSONObject) obj).getBoolean("result")) {
                    fragment.loadFriends(true, fromSent, false);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * Remembers which lists a "friends" request was for, so onFriendsLoaded replaces only those.
     * An error just stops the spinner.
     */
    private static class FriendsRefreshCallback implements ApiClient.ApiCallback {

        private WeakReference<FriendsNewFragment> fragmentRef;
        private boolean updateFriends;
        private boolean updateSent;
        private boolean updateReceived;

        private FriendsRefreshCallback(FriendsNewFragment fragment, boolean f, boolean s, boolean r) {
            this.fragmentRef = new WeakReference<>(fragment);
            updateFriends = f;
            updateSent = s;
            updateReceived = r;
        }

        @Override
        public void onSuccess(Object obj) {
            FriendsNewFragment activity = fragmentRef.get();
            if (activity == null) {
                return;
            }
            activity.onFriendsLoaded(updateFriends, updateSent, updateReceived, obj);
        }

        @Override
        public void onError(VolleyError apiError) {
            FriendsNewFragment activity = fragmentRef.get();
            if (activity != null) {
                activity.bridaNorRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Every network load is written to the cache.
     */
    public void onFriendsLoaded(boolean friends, boolean sent, boolean received, Object obj) {
        applyFriends(friends, sent, received, obj, true);

    }

    public void refreshFriends() {
        loadFriends(true, true, true);
    }

    /**
     * Opens a profile for either a Friend or a FriendUser. A FriendUser is turned into a Friend
     * whose friendStatus is 1 for friends, 2 for received requests, 3 for sent requests and 0
     * otherwise, checked in that order. For example, requestReceived 1 together with requestSent 1
     * gives 2.
     */
    public void openProfile(Object o) {
        if (BridaNor.getVisibleActivity().getClass().equals(MessageActivity.class)) return;
        Friend selectedFriend;
        if (o instanceof  FriendUser) {
            FriendUser datUser = (FriendUser) o;
            selectedFriend = new Friend();
            selectedFriend.uid = datUser.id;
            selectedFriend.setUsername(datUser.username);
            selectedFriend.profileBGColor = datUser.profileBgColor;
            selectedFriend.profileColor = datUser.profileColor;
            selectedFriend.profileImage = datUser.profileImage;
            selectedFriend.friendStatus = 0;
            if (datUser.alreadyFriend == 1) {

                selectedFriend.friendStatus = 1;
            }
            else if (datUser.requestReceived == 1) {

                selectedFriend.friendStatus = 2;
            }
            else if (datUser.requestSent == 1) {

               selectedFriend.friendStatus = 3;
            }
        }
        else {
            selectedFriend = (Friend) o;
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPageProfile(selectedFriend);
            return;
        }
        // On FriendsActivity the profile opens in this fragment's own profile view.
        pageProfileView.setFriendStatus(selectedFriend.friendStatus);
        pageProfileView.hostActivity = getActivity();
        pageProfileView.showUserProfile(selectedFriend.uid, selectedFriend);
    }

    /**
     * Fetches the friends endpoint and lets FriendsRefreshCallback replace the lists named by the
     * flags.
     */
    public void loadFriends(boolean friends, boolean sent, boolean received) {
        ApiClient.request("friends", null, new FriendsRefreshCallback(this, friends, sent, received));

    }

    /**
     * Mode 0, used by contact actions, reloads every list and re-matches contacts. Mode 1, used by
     * accept, reloads only friends. Both then refresh the main screen's unread count.
     */
    private class FriendRequestCallback implements ApiClient.ApiCallback {
        private WeakReference<FriendsNewFragment> fragmentRef;
        private int requestMethod = 0;

        private FriendRequestCallback(FriendsNewFragment activity) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
        }

        private FriendRequestCallback(FriendsNewFragment activity, int requestMethod) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
            this.requestMethod = requestMethod;
        }
        @Override
        public void onSuccess(Object obj) {

            FriendsNewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (requestMethod == 0) {
                fragment.refreshFriends();
                fragment.findContactFriends();
            }
            else if (requestMethod == 1) {

                fragment.loadFriends(true, false, false);
            }
            refreshMainScreen();

        }

        @Override
        public void onError(VolleyError error) {

        }

    }

    /**
     * Opens a one-to-one chat. It returns early in mode 3 and for locked uids. The chat group
     * comes from friendGroupIds, default 0, and the name extras come from either a Friend or a
     * FriendUser.
     */
    private void openChat(int uid, Object o) {
        if (this.displayType == 3) return;
        if (lockedUids != null && lockedUids.contains(uid)) return;
        int groupId = 0;
        try {

            if (friendGroupIds != null) {
                if (friendGroupIds.has(uid +  "")) {
                    groupId = friendGroupIds.getInt(uid +  "");
                }
            }
        } catch (Exception e) {

        }
        // Registered before the mode check, so in mode 2 the receiver is registered even though no
        // chat is started.
        registerFinishReceiver();

        Intent intent = new Intent(getContext(), MessageActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("userId", uid);
        intent.putExtra("userIds", "[" + uid + "]");

        if (o.getClass().equals(Friend.class)) {
            Friend friend = (Friend) o;
            intent.putExtra("userUsername", friend.getUsername());
            intent.putExtra("userName", friend.getName());
            intent.putExtra("friendObject", friend);
        }
        else if (o.getClass().equals(FriendUser.class)) {
            FriendUser friend = (FriendUser) o;
            intent.putExtra("userUsername", friend.username);
            intent.putExtra("userName", friend.name);
            intent.putExtra("friendObject", friend);
        }
        if (displayType == 2 || displayType == 3) {
            return;
        }
        // In mode 1 the caller's remaining extras are merged into the chat intent.
        if (this.displayType == 1) {

            if (this.intent != null) {
                intent.putExtras(this.intent);
            }
        }
        startActivity(intent);
    }

    /**
     * Acts on the current selection. One uid opens or returns a single chat, taking its name from
     * the friends list and then from the matched contacts. More than one builds a group intent. An
     * empty selection does nothing.
     */
    private void openMessageScreen() {
        if (selectedUids.size() == 1) {
            int uid = selectedUids.get(0);
            int groupId = 0;
            try {

                if (friendGroupIds != null) {
                    if (friendGroupIds.has(uid +  "")) {
                        groupId = friendGroupIds.getInt(uid +  "");
                    }
                }
            } catch (Exception e) {

            }
            registerFinishReceiver();
            Intent intent = new Intent(getContext(), MessageActivity.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("userId", uid);
            intent.putExtra("userIds", "[" + uid + "]");
            // Set only by a friends-list match, so a contact is consulted only when the uid is not
            // a loaded friend.
            boolean added = false;
            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                if (friend.uid != uid) continue;
                intent.putExtra("userName", friend.getName());
                intent.putExtra("userUsername", friend.getUsername());
                intent.putExtra("friendObject", friend);
                added = true;
                break;
            }

            if (!added && bridaNorContacts != null) {
                for (int i = 0; i < bridaNorContacts.size(); i++) {
                    FriendUser friend = bridaNorContacts.get(i);
                    if (friend.id != uid) continue;
                    intent.putExtra("userName", friend.name);
                    intent.putExtra("userUsername", friend.username);
                    intent.putExtra("friendObject", friend);
                    break;
                }
            }
            if (displayType == 2 || displayType == 3) {
                // The picker hands the selection back to the screen that opened it.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }
            if (this.displayType == 1) {

                if (this.intent != null) {
                    intent.putExtras(this.intent);
                }
            }
            startActivity(intent);
        }
        else if (selectedUids.size() > 1) {
            // Trace: selection [4, 9] with only 4 in friendsById gives userIds "[4,9]" and a
            // uidToDetails object holding details for "4" alone. Locked and excluded uids are
            // included because they sit in the selection.
            JSONArray userIds = new JSONArray();
            JSONObject uidToDetails = new JSONObject();
            for (int i = 0; i < selectedUids.size(); i++) {
                Integer uid = selectedUids.get(i);
                userIds.put(uid);
                try {
                    if (friendsById.containsKey(uid)) {
                        Friend friend = friendsById.get(uid);
                        uidToDetails.put(uid + "", friend.toJson());
                    }
                }
                catch (Exception e) {

                }
            }
            registerFinishReceiver();
            Intent intent = new Intent(getContext(), MessageActivity.class);
            intent.putExtra("userIds", userIds.toString());
            intent.putExtra("uidToDetails", uidToDetails.toString());
            if (displayType == 2 || displayType == 3) {
                // The picker hands the selection back to the screen that opened it.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }
            if (this.displayType == 1) {

                if (this.intent != null) {
                    intent.putExtras(this.intent);
                }
            }
            startActivity(intent);
        }
    }

    /**
     * The compose view and the hint take turns being visible; INVISIBLE keeps their layout space.
     * The label reads, for example, "2 selected".
     */
    private void updateSelectedCount() {
        if (selectedUids.size() > 0) {
            sendComposeView.setVisibility(View.VISIBLE);
            sendHintView.setVisibility(View.INVISIBLE);
        }
        else {

            sendComposeView.setVisibility(View.INVISIBLE);
            sendHintView.setVisibility(View.VISIBLE);
        }
        selectedAmountView.setText(selectedUids.size()+ " " + AppStorage.getStringRes(getContext(), R.string.text_selected));
    }

    /**
     * true shows the send-request label and false the invite-only label, each with a fixed
     * background color.
     */
    private void setSendButtonState(boolean requestState) {
        if (requestState) {

            this.addFriendSendButton.setText(AppStorage.getStringRes(getContext(), R.string.text_send_request));
            this.addFriendSendButton.setBackgroundColor(Color.argb(255, 47, 154, 255));
        }
        else {

            this.addFriendSendButton.setText(AppStorage.getStringRes(getContext(), R.string.text_send_invite_only));
            this.addFriendSendButton.setBackgroundColor(Color.GREEN);
        }
    }

    public void refreshMainScreen() {
        // FriendsActivity hosts this fragment too; only the main screen has an unread count.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).fetchUnreadCount();
    }

    /**
     * Clearing the input fires the watcher, which cancels any search still running. The input is
     * re-enabled in case a send had locked it.
     */
    private void hideAddFriend() {
        this.addFriendView.setVisibility(View.GONE);
        this.addFriendProgressBar.setVisibility(View.GONE);
        this.addFriendStatusView.setText("");
        this.addFriendInput.setText("");
        this.addFriendInput.setEnabled(true);
    }

    /**
     * Only the first result matters for contacts. A grant hides the no-access view and loads at
     * once, while a denial shows it. For a call, the first denied permission shows its message,
     * opens the settings screen and stops; the call starts only when every permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CONTACTS_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                contactsNoAccessView.setVisibility(View.GONE);
                contactsPermissionGranted = true;
                loadContacts();
                findContactFriends();
            }
            else {
                contactsPermissionGranted = false;
                contactsNoAccessView.setVisibility(View.VISIBLE);
            }
        }
        else if (requestCode == CALL_PERMISSION_REQUEST && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != 0) {
                    Toast.makeText(getContext(), CallUtils.getPermissionDeniedMessage(getContext(), permissions[i]), Toast.LENGTH_LONG).show();
                    CallUtils.openPermissionSettings(getContext());
                    return;
                }
            }
            if (pendingCallUid > 0) {
                CallNotifier.handleIncomingVideoCall(getContext(), pendingCallUid, pendingCallFriend);
            }
        }
    }

    /**
     * Reads the intent extras first so that the mode and preselection are known before the send
     * label and the selection bar are set. The empty view and refresh layouts are found before
     * loadCachedFriends, which uses them through updateAdapters.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readIntentExtras();

        this.mainContainerLayout = this.rootView.findViewById(R.id.friendsMainContainerRelativeLayout);
        offlineCoverView = this.rootView.findViewById(R.id.friendsOfflineCover);
        loadingView = this.rootView.findViewById(R.id.friendsBridaNorFriendsLoading);
        friendsEmptyView = this.rootView.findViewById(R.id.friendsBridaNorFriendsNoFriends);

        friendSearchView = this.rootView.findViewById(R.id.friendSearchView);
        friendSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                friendSearchView.setBackgroundColor(0);
                return false;
            }
        });

        friendSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendSearchView.setBackgroundColor(Color.WHITE);

            }
        });
        // Filtering happens only on submit and on close; typing alone does not filter.
        friendSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterAll(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        friendSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                friendSearchView.setBackgroundColor(0);
                filterAll("");
                return false;
            }
        });

        //nav bar
        RelativeLayout navBar = this.rootView.findViewById(R.id.friendsNavBar);
        // The fragment's own nav bar is always hidden.
        navBar.setVisibility(View.GONE);

        sendHolderView =  this.rootView.findViewById(R.id.friendsBridaNorFriendsSendHolder);
        sendComposeView =  this.rootView.findViewById(R.id.friendsBridaNorFriendsSendComposeView);

        sendHintView = this.rootView.findViewById(R.id.friendsBridaNorFriendsSendHint);
        sendHintView.setTypeface(BridaNor.getBarlowRegular());
        String text = sendHintView.getText().toString();
        // The layout's hint text must contain the same glyph character friend rows use for an
        // unselected send button, because the icon font is applied to that one character. If it is
        // absent the index is -1 and setSpan throws.
        int index = text.indexOf("\uf405");
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        CustomTypefaceSpan font = new CustomTypefaceSpan("", BridaNor.getIconFont());
        builder.setSpan(font, index, index + 1, 34);
        sendHintView.setText(builder);
        sendHintView.requestLayout();

        selectedAmountView = this.rootView.findViewById(R.id.friendsBridaNorFriendsSelectedAmount);
        selectedMaxView = this.rootView.findViewById(R.id.friendsBridaNorFriendsSelectedMax);
        selectedAmountView.setTypeface(BridaNor.getGlyphFont());
        selectedMaxView.setTypeface(BridaNor.getGlyphFont());

        this.contactsRefreshLayout = this.rootView.findViewById(R.id.friendsContactsRefreshLayout);
        contactsRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                findContactFriends();
            }
        });
        pageProfileView = this.rootView.findViewById(R.id.friendsPageProfileView);
        this.bridaNorRefreshLayout = this.rootView.findViewById(R.id.friendsBridaNorRefreshLayout);
        bridaNorRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFriends();
            }
        });
        // Shows the cached lists immediately. The loading view stays until a network reply passes
        // through applyFriends.
        loadCachedFriends();

        //send holder
        this.sendMessageButton = this.rootView.findViewById(R.id.friendsSendMessage);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMessageScreen();
            }
        });
        sendMessageButton.setTypeface(BridaNor.getGlyphFont());
        SpannableString message = new SpannableString(AppStorage.getStringRes(getContext(), R.string.text_compose_new_message));
        // The label depends on the mode: compose by default, send in mode 1, select in modes 2 and
        // 3.
        if (displayType == 1) {
            message = new SpannableString(AppStorage.getStringRes(getContext(), R.string.text_send_message));

        }
        else if (displayType == 2 || displayType == 3) {

            message = new SpannableString(AppStorage.getStringRes(getContext(), R.string.text_select_friends));
        }
        // The label must be at least two characters long. Its last character is drawn in the icon
        // font and is not underlined, nor is the one before it. For example, a label of length 10
        // is underlined over 0 to 8 and gets the icon font at 9.
        message.setSpan(new UnderlineSpan(), 0, message.length() - 2, 0);
        message.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), message.length() - 1, message.length(), 34);
        sendMessageButton.setText(message);
        addFriendTab = this.rootView.findViewById(R.id.friendsAddFriend);
        bridaNorTab = this.rootView.findViewById(R.id.friendsBridaNor);
        contactsTab = this.rootView.findViewById(R.id.friendsContacts);
        addFriendTab.setTypeface(BridaNor.getIconFont());
        bridaNorTab.setTypeface(BridaNor.getIconFont());
        bridaNorTab.setBackground(new ColorDrawable(AppStorage.isDarkMode(getContext()) ? Color.parseColor("#8065676a") : Color.WHITE));
        contactsTab.setTypeface(BridaNor.getIconFont());
        bridaNorTabView = this.rootView.findViewById(R.id.friendsBridaNorView);
        contactsTabView = this.rootView.findViewById(R.id.friendsContactsView);
        bridaNorTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(FriendsNewFragment.this.bridaNorTab);
            }
        });
        contactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab prompts for permission only while the permission is neither granted nor
                // already requested.
                if (!contactsPermissionGranted && !contactsLoading) {

                    loadContactsPermission(true);
                }
                selectTab(FriendsNewFragment.this.contactsTab);
            }
        });
        addFriendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAddFriend();
            }
        });
        // Loads contacts at once if permission was granted earlier, without prompting otherwise.
        loadContactsPermission(false);
        bindEditDetails();
        updateSelectedCount();
    }

    /**
     * Closes one panel per call, the edit panel before the add-friend panel.
     */
    public void hideHelp() {
        if (this.editDetailsView.getVisibility() == View.VISIBLE) {

            hideEditDetails();
            return;
        }
        if (this.addFriendView != null && this.addFriendView.getVisibility() == View.VISIBLE) {

            hideAddFriend();
        }
    }

    /**
     * Creates the matched-contacts section on first use and refills it afterwards, so callers must
     * run it before adding that section.
     */
    public void setFriendsAdapter(ArrayList dataList) {
        if (this.bridaNorContactAdapter == null) {

            this.bridaNorContactAdapter =  new BridaNorContactAdapter(dataList);
            bridaNorContactAdapter.setRecyclerView(contactsRecyclerView);
            bridaNorContactAdapter.setFragment(this);
            bridaNorContactAdapter.setContext(getContext());
        }
        else {

            this.bridaNorContactAdapter.setItems(dataList);
        }
    }

    /**
     * Parses the cached "friends" JSON into all three lists and builds the adapters, so the screen
     * shows data before any request completes. A missing or corrupt cache leaves the screen as it
     * is.
     */
    private void loadCachedFriends() {
        String friendsJson = CacheStore.loadCache("friends");
        if (friendsJson != null && friendsJson.length() > 0) {
            try {

                JSONObject result = new JSONObject(friendsJson);

                if (friends == null) {
                    friends = new ArrayList<>();
                }
                if (sentRequests == null) {
                    sentRequests = new ArrayList<>();
                }
                if (receivedRequests == null) {
                    receivedRequests = new ArrayList<>();
                }
                parseFriends(result, true, true, true);
                updateAdapters(true, true, true);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Reads the mode, excluded uids and locked uids from the host intent. Both uid lists are added
     * to the selection, and locked ones to lockedUids as well; for example excluded [3] and locked
     * [8] give selection [3, 8] and locked [8]. It then strips those extras, adds a marker extra
     * and keeps the intent for mode 1.
     */
    private void readIntentExtras() {
        try {

            Intent baseIntent = getActivity().getIntent();
            this.displayType = baseIntent.getIntExtra("displayType", 0);
            String excludedUidsJson = getActivity().getIntent().getStringExtra("excludedUids");
            if (excludedUidsJson != null && !excludedUidsJson.isEmpty()) {
                excludedUids = new JSONArray(excludedUidsJson);
                if (selectedUids == null) {
                    selectedUids = new ArrayList<>();
                }
                for (int i = 0; i < excludedUids.length(); i++) {

                    selectedUids.add(excludedUids.getInt(i));
                }
            }
            String lockedUidsJson = getActivity().getIntent().getStringExtra("lockedUids");
            if (lockedUidsJson != null && !lockedUidsJson.isEmpty()) {
                JSONArray lockedUidsArray = new JSONArray(lockedUidsJson);
                lockedUids = new ArrayList<>();
                if (selectedUids == null) {
                    selectedUids = new ArrayList<>();
                }
                for (int i = 0; i < lockedUidsArray.length(); i++) {

                    selectedUids.add(lockedUidsArray.getInt(i));
                    lockedUids.add(lockedUidsArray.getInt(i));
                }
            }
            intent = getActivity().getIntent();
            intent.removeExtra("displayType");
            intent.removeExtra("excludedUids");
            intent.removeExtra("lockedUids");
            intent.putExtra("isFromCamraflage", true);
        } catch (Exception e) {

        }
    }

    /**
     * Handles a request sent from the add-friend panel. The server's "type" updates the matching
     * contact row. Mode 1 closes the panel and re-enables its input, and every success reloads all
     * three lists.
     */
    private static class AddFriendCallback implements ApiClient.ApiCallback {

        private WeakReference<FriendsNewFragment> fragmentRef;
        private int uid = 0;
        private int requestMethod = 0;

        private AddFriendCallback(FriendsNewFragment activity, int uid, int requestMethod) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
            this.uid = uid;
            this.requestMethod = requestMethod;
        }
        @Override
        public void onSuccess(Object obj) {
            FriendsNewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (obj instanceof JSONObject) {
                try {
                    JSONObject callback = (JSONObject) obj;
                    if (callback.has("type")) {
                        int type = callback.getInt("type");
                        fragment.setFriendState(uid, type);
                    }
                } catch (Exception e) {

                }
            }
            if (requestMethod == 1) {
                fragment.addFriendProgressBar.setVisibility(View.GONE);
                fragment.addFriendInput.setEnabled(true);
                fragment.addFriendView.setVisibility(View.GONE);
            }
            fragment.refreshFriends();
        }

        @Override
        public void onError(VolleyError error) {

            if (requestMethod == 1) {
                FriendsNewFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.addFriendInput.setEnabled(true);
                    fragment.addFriendProgressBar.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Reloads only the friends list, and only when the server replies {"result": true}.
     */
    private static class BlockUserCallback implements ApiClient.ApiCallback {

        private WeakReference<FriendsNewFragment> fragmentRef;

        private BlockUserCallback(FriendsNewFragment activity) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
        }
        @Override
        public void onSuccess(Object obj) {

            try {
                FriendsNewFragment fragment = fragmentRef.get();
                if (fragment != null && obj instanceof JSONObject && ((JSONObject) obj).getBoolean("result")) {
                    fragment.loadFriends(true, false, false);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * The send button. Empty input does nothing but clear the stored result. If the input still
     * equals the last live-searched term and that search found someone, the user is added straight
     * away. Otherwise a mode-1 search adds or invites depending on the reply.
     */
    private void searchUser() {
        String q = this.addFriendInput.getText().toString().trim();
        if (q.equals("")) {
            this.searchResult = null;
            return;
        }
        ApiClient.getRequestQueue().cancelAll("search");

        this.addFriendInput.setEnabled(false);
        this.addFriendStatusView.setText("");
        this.addFriendProgressBar.setVisibility(View.VISIBLE);
        if (q.equals(this.lastSearchTerm) && this.searchResult != null) {
            try {

                addFriend(this.searchResult.getInt("userId"));

            } catch (Exception e) {

            }

        } else {
            Map info = new HashMap<String, String>();
            info.put("search", q);
            SearchCallback callback = new SearchCallback(this, 1);
            callback.searchTerm = q;
            ApiClient.request("search", info, callback);
        }
    }

    /**
     * Clears any pending friends notification for the uid and sends the request with callback mode
     * 1, which closes the panel on success.
     */
    private void addFriend(int uid) {
        cancelNotification(uid);
        this.addFriendStatusView.setText("");
        Map info = new HashMap<String, String>();
        info.put("uid", uid + "");
        ApiClient.request("addFriend", info, new AddFriendCallback(FriendsNewFragment.this, uid, 1));
    }

    /**
     * Notifications are keyed by the "friends" tag and the user id; uids of 0 or below are
     * skipped.
     */
    private void cancelNotification(int userId) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (userId > 0) {
            try {

                notificationManager.cancel("friends", userId);
            } catch (Exception e) {

            }
        }
    }




    /**
     * mode 0 is the live lookup while typing and mode 1 is the send button. searchTerm must be set
     * before the request goes out, because mode 0 ignores any reply whose echoed term differs from
     * it.
     */
    private static class SearchCallback implements ApiClient.ApiCallback {

        public String searchTerm = "";
        private WeakReference<FriendsNewFragment> fragmentRef;
        private int mode = 0;

        private SearchCallback(FriendsNewFragment activity) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
        }

        private SearchCallback(FriendsNewFragment activity, int autoadd) {
            fragmentRef = new WeakReference<FriendsNewFragment>(activity);
            this.mode = autoadd;
        }
        @Override
        public void onSuccess(Object obj) {
            FriendsNewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (mode == 0) {
                fragment.addFriendProgressBar.setVisibility(View.GONE);
                try {
                    JSONObject callback = (JSONObject) obj;
                    String searchedTerm = callback.getString("searchTerm");
                    // For example, if "abcd" and then "abcde" are typed, the reply for "abcd" is
                    // ignored by the second callback.
                    if (!searchTerm.equals(searchedTerm)) return;
                    if (ApiClient.toBoolean(callback.get("result"))) {

                        fragment.addFriendStatusView.setTextColor(Color.GREEN);
                        fragment.addFriendStatusView.setText("\uf00c");
                        fragment.searchResult = callback.getJSONObject("details");
                        fragment.setSendButtonState(true);
                    } else if (AppStorage.isPhoneNumber(searchTerm) || (AppStorage.isEmailAddress(searchTerm))) {
                        fragment.setSendButtonState(false);
                    } else {
                        fragment.setSendButtonState(true);
                        fragment.addFriendStatusView.setTextColor(Color.RED);
                        fragment.addFriendStatusView.setText("\uf233");
                        fragment.searchResult = null;
                    }
                } catch (Exception e) {

                }
            }
            else if (mode == 1) {
                // The spinner stays on when a match is found, because the return skips the hide
                // below and AddFriendCallback hides it instead. A phone or email without a match
                // is invited and the panel is closed.
                try {
                    JSONObject callback = (JSONObject) obj;
                    if (ApiClient.toBoolean(callback.get("result"))) {
                        fragment.addFriend(callback.getJSONObject("details").getInt("userId"));
                        return;
                    } else if (AppStorage.isEmailAddress(searchTerm) || AppStorage.isPhoneNumber(searchTerm)) {
                        fragment.addFriendStatusView.setText("");
                        fragment.addFriendInput.setEnabled(true);
                        fragment.inviteContact(searchTerm);
                        fragment.addFriendView.setVisibility(View.GONE);
                    } else {
                        fragment.addFriendInput.setEnabled(true);
                        fragment.addFriendStatusView.setTextColor(Color.RED);
                        fragment.addFriendStatusView.setText("\uf233");
                    }
                } catch (Exception e) {

                }
                fragment.addFriendProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Both modes stop the spinner. Mode 0 forgets the last match, and mode 1 unlocks the
         * input.
         */
        @Override
        public void onError(VolleyError error) {
            FriendsNewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (mode == 0) {
                fragment.addFriendProgressBar.setVisibility(View.GONE);
                fragment.searchResult = null;
            }
            else if (mode == 1) {

                fragment.addFriendInput.setEnabled(true);
                fragment.addFriendProgressBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.hostActivity=(FragmentActivity) context;
        }

    }

    /**
     * Removes the receiver registered before the last chat launch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFinishReceiver();
    }

    /**
     * A matched user from the server plus its links to the device. The three relationship fields
     * hold 0 or 1. recordId and contactName come from the first linked record, and recordIds lists
     * every linked lookup key.
     */
    public static class FriendUser implements Parcelable {
        public int id = 0;
        public String username = "";
        public String name = "";
        public String contactName = "";
        public int profileImage = 0;
        public String profileColor = "";
        public String profileBgColor = "";
        public int alreadyFriend = 0;
        public int requestSent = 0;
        public int requestReceived = 0;
        public String email = "";
        public String phone = "";
        public String recordId = "";
        public ArrayList<String> recordIds;

        /**
         * Only the first record sets recordId and contactName, and duplicates are skipped. For
         * example, adding L1 "Ann", then L2 "Annie", then L1 again leaves recordId L1, contactName
         * "Ann" and recordIds [L1, L2].
         */
        public void addRecordId(String recordId, String name) {
            if (this.recordId == null || this.recordId.isEmpty()) {

                this.recordId = recordId;
                contactName = name;
            }
            if (recordIds == null) {

                recordIds = new ArrayList<>();
            }
            if (!recordIds.contains(recordId)) {

                recordIds.add(recordId);
            }
        }

        @Override
        public String toString() {
            return "DatUserContact(id:" + id + ";username:" + username + ";)";
        }

        public FriendUser() {

        }
        /**
         * Each key present is read in turn. A value of the wrong type throws, which keeps the
         * fields already set and leaves the rest at their defaults. The server key
         * "profileBGColor" fills profileBgColor.
         */
        public FriendUser(JSONObject d) {

            try {

                if (d.has("id")) this.id = d.getInt("id");
                if (d.has("username")) this.username = d.getString("username");
                if (d.has("name")) this.name = d.getString("name");
                if (d.has("profileImage")) this.profileImage = d.getInt("profileImage");
                if (d.has("profileColor")) this.profileColor = d.getString("profileColor");
                if (d.has("profileBGColor")) this.profileBgColor = d.getString("profileBGColor");
                if (d.has("alreadyFriend")) this.alreadyFriend = d.getInt("alreadyFriend");
                if (d.has("requestSent")) this.requestSent = d.getInt("requestSent");
                if (d.has("requestReceived")) this.requestReceived = d.getInt("requestReceived");
            } catch (Exception e) {

            }

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in the Parcel constructor field for field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.username);
            dest.writeString(this.name);
            dest.writeString(this.contactName);
            dest.writeInt(this.profileImage);
            dest.writeString(this.profileColor);
            dest.writeString(this.profileBgColor);
            dest.writeInt(this.alreadyFriend);
            dest.writeInt(this.requestSent);
            dest.writeInt(this.requestReceived);
            dest.writeString(this.email);
            dest.writeString(this.phone);
            dest.writeString(this.recordId);
            dest.writeStringList(this.recordIds);
        }

        /**
         * Reads in exactly the order writeToParcel wrote.
         */
        protected FriendUser(Parcel in) {
            this.id = in.readInt();
            this.username = in.readString();
            this.name = in.readString();
            this.contactName = in.readString();
            this.profileImage = in.readInt();
            this.profileColor = in.readString();
            this.profileBgColor = in.readString();
            this.alreadyFriend = in.readInt();
            this.requestSent = in.readInt();
            this.requestReceived = in.readInt();
            this.email = in.readString();
            this.phone = in.readString();
            this.recordId = in.readString();
            this.recordIds = in.createStringArrayList();
        }

        /**
         * The creator Android uses to rebuild a FriendUser from a Parcel, for example one passed
         * in a chat intent.
         */
        public static final Parcelable.Creator<FriendUser> CREATOR = new Parcelable.Creator<FriendUser>() {
            @Override
            public FriendUser createFromParcel(Parcel source) {
                return new FriendUser(source);
            }

            @Override
            public FriendUser[] newArray(int size) {
                return new FriendUser[size];
            }
        };
    }

    /**
     * A sectioned adapter whose item ids follow the friends scheme in mode 0 and the contacts
     * scheme in mode 1, so stable ids survive the full adapter swaps.
     */
    public static class FriendsSectionAdapter extends SectionedRecyclerViewAdapter {
        private int mode = 0;
        @Override
        public long getItemId(int position) {
            if (mode == 1) {

                return contactStableId(position);
            }
            else {
                return friendStableId(position);
            }
        }

        // Headers get small fixed ids, rows get a per-section base plus the user or contact id
        private long friendStableId(int position) {
            // Headers of received, sent and friends get 1, 2 and 3. Rows get the section number
            // times 1,000,000,000 plus the uid; for example uid 57 is 3,000,000,057 among friends
            // and 2,000,000,057 among sent requests. Any other position keeps its index, and a
            // failed uid lookup leaves the bare base.
            long stableId = (long) position;
            int localPosition = position;
            int sectionType = getSectionItemViewType(position);
            Section targetAdapter = getSectionForPosition(position);
            if (sectionType == 0) {
                if (targetAdapter instanceof ReceivedRequestAdapter) {
                    stableId = 1;
                } else if (targetAdapter instanceof SentRequestAdapter) {
                    stableId = 2;
                } else if (targetAdapter instanceof FriendAdapter) {
                    stableId = 3;
                }
            }
            else if (sectionType == 2) {
                if (targetAdapter instanceof ReceivedRequestAdapter) {
                    stableId = 1L * 1000000000L;
                    try {
                        stableId +=  ((ReceivedRequestAdapter)targetAdapter).getUidAt(getPositionInSection(localPosition));
                    } catch (Exception e) {

                    }
                } else if (targetAdapter instanceof SentRequestAdapter) {
                    stableId = 2L * 1000000000L;

                    try {
                        stableId +=  ((SentRequestAdapter)targetAdapter).getUidAt(getPositionInSection(localPosition));
                    } catch (Exception e) {

                    }
                } else if (targetAdapter instanceof FriendAdapter) {
                    stableId = 3L * 1000000000L;

                    try {
                        stableId +=  ((FriendAdapter)targetAdapter).getUidAt(getPositionInSection(localPosition));
                    } catch (Exception e) {

                    }
                }
            }
            return stableId;
        }

        /**
         * Contact headers get 31 and 32. Matched rows get 31 times 1,000,000,000 plus the uid, and
         * invite rows 32 times 1,000,000,000 plus the device contact id; for example contact id 12
         * gives 32,000,000,012.
         */
        private long contactStableId(int position) {
            long stableId = (long) position;
            int localPosition = position;
            int sectionType = getSectionItemViewType(position);
            Section targetAdapter = getSectionForPosition(position);
            if (sectionType == 0) {
                if (targetAdapter instanceof BridaNorContactAdapter) {
                    return 31;
                }
                else if (targetAdapter instanceof InviteContactAdapter) {
                    return 32;
                }

            }
            else if (sectionType == 2) {
                if (targetAdapter instanceof BridaNorContactAdapter) {
                    stableId = 31L * 1000000000L;
                    try {
                        stableId = stableId +  ((BridaNorContactAdapter)targetAdapter).getUidAt(getPositionInSection(localPosition));
                    } catch (Exception e) {

                    }
                }
                else if (targetAdapter instanceof InviteContactAdapter) {
                    stableId = 32L * 1000000000L;

                    try {
                        stableId = stableId + ((InviteContactAdapter)targetAdapter).getContactIdAt(getPositionInSection(localPosition));
                    }
                    catch (Exception e) {

                    }
                }
            }
            return stableId;
        }

        /**
         * 1 selects the contacts scheme; any other value selects the friends scheme.
         */
        public void setMode(int i) {
            this.mode = i;
        }
    }

    /**
     * Header of a contacts section. inviteHolder is shown only by
     * BridaNorContactAdapter.updateHeader.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        /**
         * All three views are looked up in the contacts header layout, which both contact sections
         * use.
         */
        public TextView titleText;
        public Button actionButton;
        public View inviteHolder;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.contactsHeaderText);
            this.actionButton = (Button) itemView.findViewById(R.id.contactsHeaderButton);
            this.inviteHolder = itemView.findViewById(R.id.contactsHeaderInviteHolder);
        }
        /**
         * Leaves inviteHolder alone; updateHeader sets it on its own.
         */
        public void hideAll() {
            this.titleText.setVisibility(View.GONE);
            this.actionButton.setVisibility(View.GONE);
        }

        /**
         * Shows both views; updateHeader may hide the button again right after.
         */
        public void showAll() {
            this.titleText.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.VISIBLE);
        }
    }
}
