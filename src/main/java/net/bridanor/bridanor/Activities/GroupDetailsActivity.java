/*
 * Shows a group conversation's members, lets the user keep a local name for the conversation, and
 * stages friends to add before sending them to the server. onCreate reads the group id and member
 * JSON from the intent, builds the toolbar, requests members when none were passed, requests
 * friends, and fills the member list. Pressing the add button opens a token field whose tokens
 * append pending rows to the list and record their uids in userIds, while memberIds holds current
 * members. Confirm sends both lists as addGroupUser and, on success, opens MessageActivity for the
 * returned group. Server replies arrive in static callbacks that hold the activity weakly and
 * return early if it is gone.
 */
package net.bridanor.bridanor.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheDatabase;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.GroupUserDetails;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.UserDetailsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class GroupDetailsActivity extends BaseActivity {
    /**
     * Request code for the friend picker started from the compose button; onActivityResult only
     * handles results carrying this code.
     */
    private static int friendsRequestCode = 468;
    /**
     * Cap on existing plus pending members. With 4 members the token field accepts 2 more tokens,
     * and reaching 6 in onRecipientAdded shows the limit toast.
     */
    private static int maxRecipients = 6;
    private ArrayList<GroupUserDetails> members;
    /**
     * Ids of members already in the group, rebuilt by setupList from groupUsersInfo; sent as
     * oldUserIds and passed to the picker as locked uids.
     */
    private ArrayList<Integer> memberIds = new ArrayList<Integer>();
    private UserDetailsAdapter groupDetailsAdapter;
    private View loadingView;
    private int groupId = 0;
    private TextView nicknameView;
    private Button nicknameButton;
    private Button composeFriendsButton;
    private Button closeButton;
    private Button confirmButton;
    /**
     * Members keyed by property name, each value an object with at least an id; its length is the
     * existing-member count used throughout this class.
     */
    private JSONObject groupUsersInfo = new JSONObject();
    /**
     * Uids of friends chosen but not yet saved, rebuilt from the adapter's selected keys after
     * each token change and emptied by closeActiveAdding.
     */
    private JSONArray userIds = new JSONArray();
    private Intent resultIntent = new Intent();
    private ListView listView;
    private DatContactsCompletionView recipientsView;
    private ArrayAdapter<DatContact> adapter;
    private DatContact[] friends;
    private Map<Integer, DatContact> friendsMap;
    private TextView messageTitle = null;
    private RelativeLayout addFriendsTextView = null;
    private Button friendsTextView = null;
    private View userListView = null;
    private String nickname = "";
    /**
     * Existing members plus pending selections, recomputed on each token add or remove and reset
     * to 0 when adding is cancelled.
     */
    private int totalMembers = 0;
    /**
     * Set just before a failed lookup puts the typed name back, so the next onTextChanged consumes
     * it and leaves the red error color in place.
     */
    private boolean skipAdapterCalls = false;

    /**
     * Shows the locally stored name, or the placeholder resource when none is stored, and wires
     * the edit button. Renaming stays disabled while groupId is 0, since updateGroupNickname
     * ignores that id; GroupMembersCallback enables it once the reply supplies an id.
     */
    private void updateNickname() {
        String nicknameHeader = AppStorage.getStringRes(this, R.string.message_conversation_name);
        nickname = getNickname();
        nicknameView = (TextView) findViewById(R.id.nicknameTextView);
        nicknameView.setText((!nickname.equalsIgnoreCase("") ? nickname : nicknameHeader));
        setNicknameHintColor();
        nicknameButton = (Button) findViewById(R.id.nicknameEditButton);
        nicknameButton.setTypeface(BridaNor.getIconFont());
        nicknameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showNamePrompt();
            }
        });
        if (groupId == 0) {
            nicknameButton.setEnabled(false);
        }
    }

    /**
     * Runs on each press of the add button. Friends are read from the cache that FriendsCallback
     * writes, so an empty or absent cache yields an empty array. The compose button and token
     * field are set up once, guarded by null checks, and setupAdapter then rebinds suggestions.
     * Any exception skips the remaining steps silently.
     */
    private void friendsHandleToken() {
        try {
            String friendsJSON = CacheStore.loadCache("friends");
            if (friendsJSON == null || friendsJSON.isEmpty()) {
                friends = new DatContact[0];
            } else {
                JSONObject o = new JSONObject(friendsJSON);
                JSONArray array = o.getJSONArray("friends");
                // The local friends here is the uid-to-group-id object, while this.friends is the
                // contact array being filled.
                JSONObject friends = o.getJSONObject("friendGroupId");
                this.friends = new DatContact[array.length()];
                friendsMap = new HashMap<Integer, DatContact>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject friend = array.getJSONObject(i);
                    this.friends[i] = new DatContact(friend);

                    // Keys are uids in string form, so the uid is concatenated to a string for the
                    // lookup; friends without an entry get no setGroupId call.
                    if (friends != null && friends.has("" + this.friends[i].getUid())) {
                        this.friends[i].setGroupId(friends.getInt("" + this.friends[i].getUid()));
                    }

                    friendsMap.put(this.friends[i].getUid(), this.friends[i]);
                }
            }

            if (composeFriendsButton == null) {
                composeFriendsButton = (Button) findViewById(R.id.groupDetailsComposeFriends);
                composeFriendsButton.setTypeface(BridaNor.getIconFont());
                composeFriendsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent i = new Intent(getBaseContext(), FriendsActivity.class);
                        i.putExtra("displayType", 3);
                        // The picker receives pending uids as excludedUids and current members as
                        // lockedUids, both as JSON array text.
                        i.putExtra("excludedUids", userIds.toString());
                        i.putExtra("lockedUids", memberIds.toString());
                        startActivityForResult(i, friendsRequestCode);
                    }
                });
            }

            if (recipientsView == null) {
                recipientsView = (DatContactsCompletionView)findViewById(R.id.groupDetailsSearchView);
                recipientsView.setPrefix("To: ", Color.WHITE);
                recipientsView.allowDuplicates(false);
                // Limits tokens to the free slots; for example 2 existing members leave room for 4
                // tokens.
                recipientsView.setTokenLimit(maxRecipients - groupUsersInfo.length());
                // Suggestions start after one typed character.
                recipientsView.setThreshold(1);
                recipientsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);
                recipientsView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);

                recipientsView.setCallbackListener(new DatContactsCompletionView.TextCallback() {
                    @Override
                    public void onTextChanged(String s) {
                        // The first text change after the failed-lookup restore clears the flag
                        // and keeps the red color; every other change sets the text back to black.
                        if (skipAdapterCalls) {
                            skipAdapterCalls = false;
                            return;
                        }

                        recipientsView.setTextColor(Color.BLACK);
                    }
                });

                recipientsView.setTokenListener(new TokenCompleteTextView.TokenListener<DatContact>() {
                    @Override
                    public void onTokenAdded(DatContact contact) {
                        GroupDetailsActivity.this.onRecipientAdded(contact);
                    }

                    @Override
                    public void onTokenRemoved(DatContact contact) {
                        ((DatContactAdapter) adapter).deselect(contact.getUid());
                        GroupDetailsActivity.this.removeRecipientChip(contact);
                        totalMembers = ((DatContactAdapter) adapter).getSelectionCount() + groupUsersInfo.length();

                        if (((DatContactAdapter) adapter).getSelectionCount() > 0) {
                            confirmButton.setEnabled(true);
                        }
                        else{
                            confirmButton.setEnabled(false);
                        }

                        // Removing a token brings the count back under the cap, so the compose
                        // button hidden by showMaxRecipientsError reappears.
                        composeFriendsButton.setVisibility(View.VISIBLE);

                        // totalMembers includes existing members, so the empty array is used only
                        // when the group has no members and nothing is selected.
                        if (totalMembers > 0) {
                            try {
                                userIds = new JSONArray(((DatContactAdapter) adapter).getSelectedKeys());
                            } catch (Exception ee) {
                            }
                        } else {
                            userIds = new JSONArray();
                        }
                    }
                });
            }

            setupAdapter();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the suggestion adapter from the current friends array with current members passed
     * as excluded ids. Called after the cache load and from FriendsCallback; before the add panel
     * is first opened recipientsView is null, so only the adapter is replaced and
     * friendsHandleToken binds it later.
     */
    private void setupAdapter() {
        adapter = new DatContactAdapter(this, 0, friends);
        ((DatContactAdapter) adapter).setExcludedIds(memberIds);

        if (recipientsView != null) {
            recipientsView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds members and memberIds from groupUsersInfo and replaces the list adapter, which
     * drops any pending rows. An entry that fails to parse is skipped yet still counts in the
     * title, which uses groupUsersInfo.length(). Needs messageTitle, which onCreate finds before
     * calling this.
     */
    private void setupList() {
        listView = (ListView)findViewById(R.id.groupDetailsListView);
        members = new ArrayList<GroupUserDetails>();
        memberIds = new ArrayList<Integer>();

        for (int ctr = 0; ctr < groupUsersInfo.length(); ctr++) {
            try {
                JSONObject o = groupUsersInfo.getJSONObject(groupUsersInfo.names().getString(ctr));
                GroupUserDetails userDetails = new GroupUserDetails(o);
                members.add(userDetails);
                memberIds.add(o.getInt("id"));
            }
            catch(Exception e){continue;}
        }

        this.groupDetailsAdapter = new UserDetailsAdapter(this, members);
        this.groupDetailsAdapter.setUserActionListener(new UserDetailsAdapter.UserActionListener() {
            @Override
            public void onActionCompleted() {
                // A completed row action reloads members from the server, and the reply runs
                // setupList again.
                getGroupDetails();
            }
        });
        listView.setAdapter(this.groupDetailsAdapter);
        // For example 3 entries show the users label followed by (3).
        messageTitle.setText(AppStorage.getStringRes(this, R.string.text_users) + " (" + groupUsersInfo.length() + ")");
    }

    private void showInvalidUserError() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_invalid_user), Toast.LENGTH_LONG).show();
    }

    private void showMaxRecipientsError() {
        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_recipient_max), Toast.LENGTH_LONG).show();
        // Hiding the compose button blocks further picks until a token is removed.
        composeFriendsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Broadcasts finishMessage, then opens MessageActivity for gid and finishes this screen.
     * userIds is copied through its text before member ids are appended, so the field itself is
     * untouched; pending 9 with members 3 and 5 gives an extra holding 9, 3 and 5.
     */
    private void openGroup(int gid) {
        Intent preI = new Intent("finishMessage");
        sendBroadcast(preI);
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("groupId", gid);
        intent.putExtra("isGroup", true);
        intent.putExtra("groupMembersCount", totalMembers);

        try {
            JSONArray extendedUserIds = new JSONArray(userIds.toString());

            for (int ctr = 0; ctr < memberIds.size(); ctr++) {
                extendedUserIds.put(memberIds.get(ctr));
            }

            intent.putExtra("userIds", extendedUserIds.toString());
        }
        catch(Exception e){}

        intent.putExtra("systemMessage", false);
        startActivity(intent);
        this.finish();
    }

    /**
     * Light grey while no name is stored and the placeholder is showing, dark grey for a real
     * name.
     */
    private void setNicknameHintColor() {
        nicknameView.setTextColor(nickname.equalsIgnoreCase("") ?
                Color.argb(255, 186, 194, 200) : Color.argb(255, 51, 51, 51));
    }

    private void showAddUsersError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(AppStorage.getStringRes(this, R.string.error_message_group_unable_add));
        alertDialog.setTitle(AppStorage.getStringRes(this, R.string.text_error));
        alertDialog.setNeutralButton(AppStorage.getStringRes(this, R.string.okay), null);
        alertDialog.show();
    }

    /**
     * Appends a pending row marked isAdding, filled from the friend's contact fields.
     * closeActiveAdding relies on these rows sitting after the existing members.
     */
    private void addUser(DatContact friend) {
        GroupUserDetails newUser = new GroupUserDetails();
        newUser.isAdding = true;

        newUser.setUid(friend.getUid());
        newUser.setUsername(friend.getUsername());
        newUser.setName(friend.getDisplayName());
        newUser.profileImage = friend.getProfileImage();
        newUser.profileBGColor = friend.getProfileBGColor();
        newUser.profileColor = friend.getProfileColor();

        groupDetailsAdapter.add(newUser);
        groupDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels adding: clears the token field, removes pending tokens and rows, hides the add panel
     * and both toolbar buttons, and shows the add button again. An exception after the field reset
     * skips the remaining steps.
     */
    private void closeActiveAdding() {
        if (recipientsView != null) {
            recipientsView.clear();
            recipientsView.setCompletionText("");
            recipientsView.clearComposingText();
            recipientsView.clearListSelection();
            recipientsView.clearFocus();
        }

        try {
            // Each pending uid that is a known friend is passed to removeObject; uids missing from friendsMap
            // are skipped. userIds is cleared only after this loop, because the loop reads it.
            for (int ctr = 0; ctr < userIds.length(); ctr++) {
                try {
                    int uid = userIds.getInt(ctr);
                    if (friendsMap != null && friendsMap.containsKey(uid)) {
                        DatContact contact = friendsMap.get(uid);
                        recipientsView.removeObject(contact);
                    }
                } catch (Exception ee) {
                }
            }

            AppStorage.hideKeyboard(this);

            totalMembers = 0;
            userListView.setVisibility(View.GONE);
            friendsTextView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            userIds = new JSONArray();

            // Pending rows are those past the existing count, removed from the end. With 3 members
            // and 2 pending rows, a count of 5 removes indexes 4 then 3.
            int initCount = groupUsersInfo.length();
            if (groupDetailsAdapter.getCount() > initCount) {
                for (int ctr = groupDetailsAdapter.getCount() - 1; ctr >= initCount; ctr--) {
                    groupDetailsAdapter.remove(groupDetailsAdapter.getItem(ctr));
                }

                groupDetailsAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception e){}
    }

    /**
     * Looks up a typed username on the server. Accepts a String or a DatContact, and a null or
     * blank name stops here. The field stays disabled until UserSearchCallback answers, and the
     * original token, if any, is passed along so the callback can remove it.
     */
    private void handleFriendTokens(Object friend) {
        String friendUsername = null;
        DatContact tokenFriend = null;

        if (friend.getClass().equals(String.class)) {
            friendUsername = (String) friend;
            tokenFriend = null;
        }
        else {
            tokenFriend = (DatContact) friend;
            friendUsername = tokenFriend.getUsername();
        }

        if (friendUsername == null) {
            return;
        }

        friendUsername = friendUsername.trim();

        if (friendUsername.isEmpty()) {
            return;
        }

        recipientsView.setEnabled(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put("searchUsername", friendUsername);

        ApiClient.request("openUser", params, new UserSearchCallback(this, tokenFriend));
    }

    /**
     * Members are fetched only when the intent carried none.
     */
    private void front() {
        if (groupUsersInfo == null || groupUsersInfo.length() == 0) {
            getGroupDetails();
        }
    }

    /**
     * Returns an empty string without querying when groupId is 0 or less.
     */
    private String getNickname() {
        String nick = "";

        if (groupId > 0) {
            int userId = AccountManager.getUserId();
            nick = AccountManager.queryNickname(groupId, userId);
        }

        return nick;
    }

    /**
     * A missing groupId extra leaves 0; groupUserInfo is parsed only when non-empty, and a parse
     * failure keeps the empty object.
     */
    private void header() {
        try {
            groupId = getIntent().getIntExtra("groupId", 0);

            String info = (String) getIntent().getStringExtra("groupUserInfo");
            if (info != null && info.length() > 0) {
                groupUsersInfo = new JSONObject(info);
            }

            getIntent().getStringExtra("userIds");
        }
        catch(Exception e){}
    }

    /**
     * Asks for a new name, prefilled with the current one and the cursor at its end. Save stores
     * the text even when empty, in which case the placeholder is shown; Cancel changes nothing.
     */
    private void showNamePrompt() {
        final String nname = AppStorage.getStringRes(this, R.string.message_conversation_name);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        int inputColor = (AppStorage.isDarkMode(this) ? Color.WHITE : Color.BLACK);
        int hintColor = (AppStorage.isDarkMode(this) ? Color.WHITE : Color.BLACK);
        input.setTextColor(inputColor);
        input.setHintTextColor(hintColor);
        input.setText(nickname);
        input.setHint(nname);
        input.setSelection(nickname.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_conversation_rename)));
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_name));
        builder.setView(input, 5, 0, 5, 0);
        builder.setCancelable(false);
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                nickname = input.getText().toString();
                nicknameView.setText((nickname.equalsIgnoreCase("") ? nname : nickname));
                setNicknameHintColor();
                updateGroupNickname(nickname);
            }
        });
        builder.show();
    }

    private void fetchFriends() {
        // FriendsCallback refreshes friends, friendsMap and the friends cache from this reply.
        ApiClient.request("friends", null, new FriendsCallback(this));
    }

    /**
     * Handles each token added to the field; tokens arriving while the field is hidden are
     * ignored. A positive uid is marked selected, given a pending row, and reflected in
     * totalMembers, the confirm state and userIds. With 4 members and 2 selected, totalMembers is
     * 6 and the limit toast appears. A uid of 0 or any negative other than -1 reaches only the
     * limit check.
     */
    private void onRecipientAdded(DatContact friend) {
        if (recipientsView.getVisibility() != View.VISIBLE) {
            return;
        }

        // A uid of -1 marks a typed username that still has to be looked up
        if (friend.getUid() == -1) {
            handleFriendTokens(friend);
            return;
        }

        if (friend.getUid() > 0) {
            boolean added = ((DatContactAdapter) adapter).markSelected(friend.getUid());

            // markSelected reports whether the uid was newly selected, so a repeated token adds no
            // second row.
            if (added) {
                addUser(friend);
            }

            totalMembers = ((DatContactAdapter) adapter).getSelectionCount() + groupUsersInfo.length();

            if (((DatContactAdapter) adapter).getSelectionCount() > 0) {
                confirmButton.setEnabled(true);
            }
            else{
                confirmButton.setEnabled(false);
            }

            recipientsView.clearFocus();

            try {
                String[] ids = ((DatContactAdapter) adapter).getSelectedKeys();
                userIds = new JSONArray(ids);
            } catch (Exception ee) {}
        }

        if (totalMembers >= maxRecipients) {
            showMaxRecipientsError();
        }
    }

    /**
     * Writes the name only to the local cache database, running the two returned statements in
     * order for this group and user; failures are dropped and no server call is made.
     */
    private void updateGroupNickname(final String nickname) {
        if (groupId == 0) {
            return;
        }

        CacheDatabase db = BridaNor.getCacheDatabase();

        try {
            String[] statements = db.getNicknameUpsertSql(groupId, AccountManager.getUserId(), nickname);
            db.getWritableDatabase().execSQL(statements[0]);
            db.getWritableDatabase().execSQL(statements[1]);
        }
        catch(Exception e){}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == -1) {
            if (requestCode == friendsRequestCode) {
                Bundle bundle = data.getExtras();
                String uids = bundle.getString("userIds", "");

                if (!uids.isEmpty()) {
                    try {
                    JSONArray dll = new JSONArray(uids);
                    ArrayList<Integer> selectedFriends = AppStorage.toIntegerList(dll);
                    // diff holds uids pending here that the picker no longer returns. Example:
                    // pending [5,7], picker returns [7,9], so diff is [5]; 9 goes to addObject and 5 goes
                    // to removeObject.
                    ArrayList<Integer> trDll = AppStorage.toIntegerList(userIds);
                    ArrayList<Integer> diff = new ArrayList<Integer>(trDll);
                    diff.removeAll(selectedFriends);

                    // Returned uids become tokens in the field, which was set up with
                    // allowDuplicates(false).
                    for (int ctr = 0; ctr < dll.length(); ctr++) {
                        int uid = dll.getInt(ctr);

                        if (memberIds != null && memberIds.contains(uid)) {
                            continue;
                        }

                        if (friendsMap != null && friendsMap.containsKey(uid)) {
                            DatContact contact = friendsMap.get(uid);
                            recipientsView.addObject(contact);
                        }
                    }

                    for (int ctr = 0; ctr < diff.size(); ctr++) {
                        int uid = diff.get(ctr);

                        if (memberIds != null && memberIds.contains(uid)) {
                            continue;
                        }

                        if (friendsMap != null && friendsMap.containsKey(uid)) {
                            DatContact contact = friendsMap.get(uid);
                            recipientsView.removeObject(contact);
                        }
                    }
                    }
                    catch(Exception e){}
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.userListView.getVisibility() == View.VISIBLE) {
            this.closeButton.callOnClick();
            return;
        }

        this.resultIntent = new Intent();
        this.resultIntent.putExtra("action", 0);

        if (this.groupUsersInfo != null && this.groupUsersInfo.length() > 0) {
            this.resultIntent.putExtra("groupUserInfo", this.groupUsersInfo.toString());
        }
        setResult(-1, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupdetails);
        header();
        setupToolbar();
        front();
        fetchFriends();

        updateNickname();

        messageTitle = (TextView) findViewById(R.id.groupDetailsTitle);

        messageTitle.setText(AppStorage.getStringRes(this, R.string.text_users) + " (" + groupUsersInfo.length() + ")");

        addFriendsTextView = (RelativeLayout) findViewById(R.id.groupDetailsAddHolder);
        friendsTextView = (Button) findViewById(R.id.groupDetailsAddButton);
        userListView = (View) findViewById(R.id.groupDetailsRecipientsContainer);

        SpannableStringBuilder str = new SpannableStringBuilder(friendsTextView.getText());
        // Enlarges only the first character of the add button's text by a factor of 1.25.
        str.setSpan(new RelativeSizeSpan(1.25f), 0, 1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        friendsTextView.setText(str);

        friendsTextView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
                // Each press reloads friends from the cache and shows the add panel together with
                // both toolbar buttons.
                friendsHandleToken();
                friendsTextView.setVisibility(View.GONE);
                userListView.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        });

        this.setupList();
    }

    /**
     * Requests members of groupId; GroupMembersCallback adopts a groupId from the reply when this
     * one is 0.
     */
    public void getGroupDetails() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", "" + groupId);

        ApiClient.request("getGroupMembers", params, new GroupMembersCallback(this));
    }

    /**
     * Sets the title and turns the toolbar's side buttons into close and confirm icons drawn with
     * the icon font, both hidden until the add panel opens. Confirm starts disabled and is enabled
     * only while a token is selected.
     */
    public void setupToolbar() {
        TextView logo = (TextView)findViewById(R.id.bridaNorToolbarLogo);
        logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        logo.setText(AppStorage.getStringRes(this, R.string.text_group_details));
        logo.setTextColor((AppStorage.isDarkMode(this) ? Color.WHITE : Color.BLACK));
        logo.setTypeface(null, Typeface.BOLD);
        logo.setIncludeFontPadding(true);
        closeButton = (Button)findViewById(R.id.bridaNorToolbarLeftButton);
        confirmButton = (Button)findViewById(R.id.bridaNorToolbarRightButton);
        closeButton.setText("\uf00d");
        confirmButton.setText("\uf00c");
        closeButton.setTextColor(Color.RED);
        confirmButton.setTextColor(Color.GREEN);
        closeButton.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);

        closeButton.setTypeface(BridaNor.getIconFont());
        confirmButton.setTypeface(BridaNor.getIconFont());
        logo.setTypeface(BridaNor.getIconFont());
        // ColorStateList uses the first matching state, so disabled comes before pressed and the
        // empty default goes last.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {android.R.attr.state_pressed}, // pressed
                new int[] {} // default
        };

        int[] conf = new int[] {
                Color.GRAY,
                Color.parseColor("#00C800"),
                Color.GREEN
        };

        confirmButton.setEnabled(false);

        ColorStateList confirmColors = new ColorStateList(states, conf);
        confirmButton.setTextColor(confirmColors);

        int[] clos = new int[] {
                Color.GRAY,
                Color.parseColor("#C80000"),
                Color.RED
        };

        ColorStateList closeColors = new ColorStateList(states, clos);
        closeButton.setTextColor(closeColors);

        confirmButton.setBackground(null);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeActiveAdding();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveChanges();
            }
        });
    }

    /**
     * Removes the first row with this uid and stops, leaving rows for other uids.
     */
    private void removeUser(int userId) {
        for (int ctr = 0; ctr < groupDetailsAdapter.getCount(); ctr++) {
            GroupUserDetails user = groupDetailsAdapter.getItem(ctr);

            if (user.getUid() == userId) {
                groupDetailsAdapter.remove(user);
                groupDetailsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void removeRecipientChip(DatContact friend) {
        removeUser(friend.getUid());
    }

    /**
     * Shows the loading view, found once and kept in the field so AddUsersCallback can hide it,
     * then sends pending uids as newUserIds and current members as oldUserIds.
     */
    private void saveChanges() {
        if (this.loadingView == null) {
            this.loadingView = (View) findViewById(R.id.groupDetailsLoadingView);
        }

        loadingView.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", "" + groupId);
        params = ApiClient.putJsonArray(params, "newUserIds", userIds);
        params = ApiClient.putJsonArray(params, "oldUserIds", memberIds);

        ApiClient.request("addGroupUser", params, new AddUsersCallback(this));
    }

    /**
     * Finishes a username lookup started by handleFriendTokens. The activity and the typed token
     * are held weakly, so a reply after the activity is gone does nothing.
     */
    private static class UserSearchCallback implements ApiClient.ApiCallback {
        private WeakReference<GroupDetailsActivity> activityRef;
        private WeakReference<DatContact> friendRef = null;

        private UserSearchCallback(GroupDetailsActivity activity, DatContact friend) {
            activityRef = new WeakReference<GroupDetailsActivity>(activity);
            friendRef = new WeakReference<DatContact>(friend);
        }

        public void onSuccess(Object response) {
            GroupDetailsActivity activity = activityRef.get(); if (activity == null) return;
            activity.recipientsView.setEnabled(true);
            DatContact tokenFriend = friendRef.get();

            // The typed-name token is handed to removeObject whether or not the lookup found a user.
            if (tokenFriend != null) {
                activity.recipientsView.removeObject(tokenFriend);
            }

            try {
                JSONObject info = (JSONObject) response;
                // A found user becomes a real token and goes through onRecipientAdded with its
                // server uid.
                if (info.has("result") && info.getBoolean("result")) {
                    JSONObject details = info.getJSONObject("details");
                    DatContact contact = new DatContact(details);
                    activity.recipientsView.addObject(contact);
                    activity.onRecipientAdded(contact);
                } else {
                    // A miss is handled on the view's message queue, re-reading both references
                    // there: the typed name is put back in red, focus and keyboard return, the
                    // invalid-user toast shows and the dropdown closes.
                    activity.recipientsView.post(new Runnable() {
                        public void run() {
                            GroupDetailsActivity activity = activityRef.get(); if (activity == null) return;
                            DatContact tokenFriend = friendRef.get();
                            if (tokenFriend != null) {
                                activity.skipAdapterCalls = true;
                                activity.recipientsView.setCompletionText(tokenFriend.getUsername());
                            }
                            activity.recipientsView.setTextColor(Color.RED);

                            activity.recipientsView.requestFocus();
                            AppStorage.showKeyboard(activity);

                            activity.showInvalidUserError();
                            activity.recipientsView.dismissDropDown();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }

        public void onError(VolleyError error) {
            GroupDetailsActivity activity = activityRef.get(); if(activity == null) return;
            // On a network error only the field is re-enabled; the typed token is left in place.
            activity.recipientsView.setEnabled(true);
        }
    }

    /**
     * Replaces groupUsersInfo with usersInfo and rebuilds the list. When this screen started
     * without a group id, it adopts the reply's groupId and enables renaming if that id is
     * nonzero. Replies that are not a JSONObject, and errors, change nothing.
     */
    private static class GroupMembersCallback implements ApiClient.ApiCallback {
        private WeakReference<GroupDetailsActivity> activityRef;

        private GroupMembersCallback(GroupDetailsActivity activity) {
            activityRef = new WeakReference<GroupDetailsActivity>(activity);
        }

        public void onSuccess(Object response) {
            GroupDetailsActivity activity = activityRef.get(); if(activity == null) return;

            if (response.getClass() == JSONObject.class) {
                try {
                    JSONObject info = (JSONObject)response;
                    activity.groupUsersInfo = info.getJSONObject("usersInfo");
                    activity.setupList();

                    if (activity.groupId == 0 && info.has("groupId")) {
                        activity.groupId = info.getInt("groupId");
                        activity.nicknameButton.setEnabled(activity.groupId != 0);
                    }
                } catch (Exception e) {
                }
            }
        }

        public void onError(VolleyError error) {}
    }

    /**
     * Parses friends the same way friendsHandleToken does, saves the raw reply under the friends
     * cache key for later panel openings, and rebuilds the adapter. A missing friendGroupId object
     * throws before the cache write and skips the rest.
     */
    private static class FriendsCallback implements ApiClient.ApiCallback {
        private WeakReference<GroupDetailsActivity> activityRef;

        private FriendsCallback(GroupDetailsActivity activity) {
            activityRef = new WeakReference<GroupDetailsActivity>(activity);
        }

        public void onSuccess(Object response) {
            GroupDetailsActivity activity = activityRef.get(); if(activity == null) return;

            try {
                JSONObject jo = (JSONObject) response;
                JSONArray array = jo.getJSONArray("friends");
                JSONObject map = jo.getJSONObject("friendGroupId");
                activity.friends = new DatContact[array.length()];
                activity.friendsMap = new HashMap<Integer, DatContact>();

                for (int ctr = 0; ctr < array.length(); ctr++) {
                    JSONObject friend = array.getJSONObject(ctr);
                    activity.friends[ctr] = new DatContact(friend);

                    if (map != null && map.has("" + activity.friends[ctr].getUid())) {
                        activity.friends[ctr].setGroupId(map.getInt("" + activity.friends[ctr].getUid()));
                    }

                    activity.friendsMap.put(activity.friends[ctr].getUid(), activity.friends[ctr]);
                }

                CacheStore.saveCache("friends", jo.toString());
                activity.setupAdapter();
            }
            catch(Exception e){}
        }

        public void onError(VolleyError error) {}
    }
    /**
     * Hides the loading view on any reply or error. A true result opens the group at gid and a
     * false one shows the error dialog; other replies do nothing more.
     */
    private static class AddUsersCallback implements ApiClient.ApiCallback {
        private WeakReference<GroupDetailsActivity> activityRef;

        private AddUsersCallback(GroupDetailsActivity activity) {
            activityRef = new WeakReference<GroupDetailsActivity>(activity);
        }

        public void onSuccess(Object response) {
            GroupDetailsActivity activity = activityRef.get(); if(activity == null) return;
            activity.loadingView.setVisibility(View.GONE);

            if (response.getClass() == JSONObject.class) {
                try {
                    JSONObject result = (JSONObject) response;
                    if (result.getBoolean("result")) {
                        activity.openGroup(result.getInt("gid"));
                    } else {
                        activity.showAddUsersError();
                    }
                } catch (Exception e) {
                }
            }
        }

        public void onError(VolleyError error) {
            GroupDetailsActivity activity = activityRef.get(); if(activity == null) return;
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
