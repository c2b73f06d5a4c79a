package net.bridanor.bridanor.Activities;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheDatabase;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.DownloadingVideoView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.MessageViewHolder;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.UncoverView;
import net.bridanor.bridanor.VideoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import realtime.SocketConnection;
import ui.BaseActivity;

/**
 * Conversation screen for one group or a set of users. It holds the compose state filled from
 * camera results, the per-message popup menu, touch routing for taps and swipe drags, and teardown
 * when pausing, going offline or being destroyed.
 */
public class MessageActivity extends BaseActivity {
	public static boolean isVerified;
	/**
	 * Binary literal for 468, the request code matched in onActivityResult for the recipient
	 * picker.
	 */
	private static int friendsRequestCode = 0b111010100;
	static int messageActionRequest = 134;
	static int groupDetailsRequestCode = 521;

	private int groupId = 0;
	private int userId = 0;
	private JSONArray userIds = new JSONArray();
	private JSONArray messageIds = new JSONArray();
	private int lastMessageId = 0;
	private AtomicBoolean busy = new AtomicBoolean(false);
	private boolean isSending2 = false;
	private MessageAdapter conversation;
	private ProgressBar progressBar;
	private TextView toDetailsText;
	private MenuPopupHelper messageMenu;
	private ArrayAdapter<DatContact> contactAdapter;
	private Map<Integer, DatContact> contactsById;
	private Button callButton;
	private Button sendButton;
	private JSONObject groupUserInfo;
	private boolean isVideo = false;
	private boolean isVideoBlurred = false;
	private boolean isRegularImage = false;
	private int cameraState = 0;
	private RecyclerView messageList;
	private PrivateKey privateKey;
	private CacheDatabase accountStore;
	private SocketConnection socketClient;
	private RelativeLayout typingView;
	private LinearLayout typingAvatarContainer;
	private View typingDot1View;
	private View typingDot2View;
	private View typingDot3View;

	private VideoPlayer attachmentDialog;
	private RelativeLayout messageContainer;
	private RelativeLayout videoUploadContainer;
	private RelativeLayout composeEmptyLayout;
	private DownloadingVideoView cameraView;
	private RelativeLayout destructionLayout;
	private RelativeLayout composeContainer;
	private ProgressBar loadMoreSpinner;
	private LinearLayoutManager layoutManager;
	private RelativeLayout sliderHolder;
	public RelativeLayout activeItemLayout;

	private Object cover = null;
	private Object editedMedia = null;
	private boolean hasHiddenFlag = false;
	private String hiddenText = "";
	private int numViews = 0;
	private int numTime = 0;
	private int expireMode = 0;
	private int lockMode = 0;
	private boolean hasSavedCover = false;
	private boolean hasSavedSecret = false;
	private boolean cameraRollSaved = false;
	private boolean hasCustomKey = false;

	public ChatMessage currentChat = null;
	private boolean isOffline = false;

	private boolean camraflageActive = false;
	private Button groupMessageButton = null;
	private Button loadButton = null;
	private DatContactsCompletionView contactsCompletionView;
	private ViewGroup contentGroup;
	private View friendStatusView;
	private View anchorView;
	public MessageViewHolder currentMessage = null;
	public int dragMessageId = 0;
	public boolean isDragging = false;
	private ChatMessage selectedMessage = null;
	private int pendingMessageId = 0;
	private UncoverView uncoverView = null;
	private float overlayAlpha = 0.0F;
	private Map<Integer, ChatMessage> messagesById = new HashMap<>();
	private int stateCounter = 0;
	private ChatMessage pendingSaveMessage = null;
	private MenuPopupHelper activeMenu = null;

	@SuppressLint("RestrictedApi")
	public void showMessageMenu(View anchor, final ChatMessage chat) {

		MenuBuilder alertMenu = new MenuBuilder(this);
		new MenuInflater(this).inflate(R.menu.user_message, alertMenu);

		MenuItem itemDelete = alertMenu.findItem(R.id.menuUserMessageDelete);
		MenuItem itemSave = alertMenu.findItem(R.id.menuUserMessageSave);
		MenuItem itemManage = alertMenu.findItem(R.id.menuUserMessageManage);

		// update menu icons
		Drawable delIcon = itemDelete.getIcon();
		Drawable saveIcon = itemSave.getIcon();
		Drawable manageIcon = itemManage.getIcon();
		int resBlack = AppStorage.getColorRes(this, R.color.blackToWhite);
		DrawableCompat.setTint(delIcon, resBlack);
		DrawableCompat.setTint(saveIcon, resBlack);
		DrawableCompat.setTint(manageIcon, resBlack);

		itemSave.setVisible(false);
		itemManage.setVisible(false);
		// Manage and Save start hidden and are shown only for direction 2 while the view limit is
		// not reached.
		if (chat.direction == 2){
			// view limit not reached yet, or no view limit set
			if (chat.viewsAllowed > chat.getViewCount() || chat.viewsAllowed == 0) {
				itemManage.setVisible(true);
				// A zero time limit titles the item by views; any other value titles it by time.
				if (chat.timeAllowed == 0){
					itemManage.setTitle(AppStorage.getStringRes(this, R.string.text_manage_views));
				}
				else {
					itemManage.setTitle(AppStorage.getStringRes(this, R.string.text_manage_time));
				}
				//save message if not yet saved
				if (chat.hasMedia && !chat.isSaved){
					itemSave.setVisible(true);
				}
			}
		}
		if (chat.direction == 2){
			itemDelete.setTitle(AppStorage.getStringRes(this, R.string.destruct));
			final Resources res = BridaNor.getInstance().getResources();
			// set bomb drawable
			Drawable bombIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_bomb, null).mutate();

			// update bomb icon
			int tintColor = AppStorage.getColorRes(this, R.color.blackToWhite);
			bombIcon.setTint(tintColor);
			itemDelete.setIcon(bombIcon);
		} else {
			itemDelete.setTitle(AppStorage.getStringRes(this, R.string.text_delete));
			itemDelete.setIcon(R.drawable.ic_delete);
		}
		itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				showDeleteMessageDialog(chat);
				// Returning false leaves the click unconsumed, so the menu's default handling
				// still runs.
				return false;
			}
		});
		itemManage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				openMessageDetails(chat);
				return false;
			}
		});
		itemSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				downloadMedia(chat);
				return false;
			}
		});

		//show popup
		if (messageMenu != null) {
			try {
				messageMenu.dismiss();
			} catch (Exception e) {
			}
		}

		messageMenu = new MenuPopupHelper(this, alertMenu, anchor);
		messageMenu.setForceShowIcon(true);
		if (chat.direction == 2) {
			messageMenu.setGravity(Gravity.RIGHT);
		} else {
			messageMenu.setGravity(Gravity.LEFT);
		}
		messageMenu.show();

		if (uncoverView != null) {
			closeUncoverView();
		}
	}



	public void onModeSelected(int mode) {
		// Mode 1 means sending. Menu items are rebuilt only when that differs from isSending2.
		boolean nowSending = (mode == 1);
		if (nowSending != isSending2) {
			refreshMenuItems(nowSending);
		}

	}
	public void onOverlayDismissed() {
		hideOverlay();
	}

	public void showKeyboard() {
		AppStorage.showKeyboard(this);
	}

	public void scrollToLatest() {
		try {
			// An empty adapter would give position -1. Example: 10 items scrolls to position 9.
			if (layoutManager != null && conversation != null && conversation.getItemCount() > 0) {
				layoutManager.scrollToPosition(conversation.getItemCount() -1  );
			}
		} catch (Exception e) {
		}
	}

	public void openCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("sourceType", 1);
		startActivityForResult(intent, 15);
	}

	public void startUncover(int messageId, String text, ChatMessage chat) {
		// Expired or destroyed messages never open the uncover view, and the pending state is left
		// untouched.
		if (chat.isExpired()){
			return ;
		}
		if (chat.isDestroyed()){
			return ;
		}

		//remember callback value
		pendingMessageId = messageId;
		selectedMessage = chat;

		//open uncover
		openFourFingerText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Checked whatever the result code is. The pending pair is always cleared afterwards so a
		// later result cannot act on a stale message. Example: viewsAllowed 3 with 3 views removes
		// it; viewsAllowed 0 is never removed here.
		if (requestCode == 764){
			if (selectedMessage != null && pendingMessageId > 0){
				if (selectedMessage.getViewCount() >= selectedMessage.viewsAllowed && selectedMessage.viewsAllowed > 0) {
					//this message is marked for auto delete due to expire rule

					removeExpiredMessage(pendingMessageId,false);
				}
			}

			selectedMessage = null;
			pendingMessageId = 0;
		}
		if (resultCode == RESULT_OK && requestCode == friendsRequestCode) {

			Bundle bundle = data.getExtras();
			String idsStr = bundle.getString("userIds", "");
			String friendsStr = bundle.getString("uidToDetails", "");
			if (!idsStr.isEmpty()) {
				try {
					JSONArray friendsArr = new JSONArray(idsStr);
					JSONObject friendsObj;
					if (!friendsStr.isEmpty()) {
						friendsObj = new JSONObject(friendsStr);
					} else {
						friendsObj = new JSONObject();
					}
					//find old and new list
					ArrayList<Integer> newIds = AppStorage.toIntegerList(friendsArr);
					ArrayList<Integer> oldIds = AppStorage.toIntegerList(userIds);
					// Old ids minus new ids gives the removed ones. Example: old [1,2,3], new
					// [2,4] gives diff [1]; 2 and 4 are then added from the new list.
					ArrayList<Integer> diffIds = new ArrayList<Integer>(oldIds);
					//keep only the ids that were removed
					diffIds.removeAll(newIds);
					for (int n = 0; n < friendsArr.length(); n++) {
						int userId = friendsArr.getInt(n);
							// A cached contact is used first; otherwise one is built from
							// uidToDetails and cached. Ids found in neither are skipped.
							if (contactsById != null && contactsById.containsKey(userId)) {
								DatContact contact = contactsById.get(userId);
								contactsCompletionView.addObject(contact);
							} else if (friendsObj.has( ""+userId)) {
								JSONObject item = friendsObj.getJSONObject( ""+userId);
								DatContact contact = new DatContact(item);
								if (contactsById == null) {
									contactsById = new HashMap<>();
								}
								contactsById.put(userId, contact);
								contactsCompletionView.addObject(contact);
							}
					}
					//remove removed objects
					for (int n = 0; n < diffIds.size(); n++) {
						int userId = diffIds.get(n);
							// Only contacts present in contactsById can be removed from the view.
							if (contactsById != null && contactsById.containsKey(userId)) {
								DatContact contact = contactsById.get(userId);
								contactsCompletionView.removeObject(contact);
							}
					}
				} catch (Exception ignored) {
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 15) {
			// Every compose field is reset before reading, so an extra missing from this capture
			// cannot carry over a value from the previous one.
			hasCustomKey = false;
			editedMedia = null;
			cover = null;
			hiddenText = "";
			numViews = 0;
			numTime = 0;
			expireMode = 0;
			lockMode = 0;
			isRegularImage = false;
			isVideo = false;
			hasHiddenFlag = false;
			isVideoBlurred = false;
			hasSavedCover = false;
			hasSavedSecret = false;
			cameraRollSaved = false;

			cameraState = 1;
			Bundle bundle = data.getExtras();
			// Each extra is read in its own try, so one failing key does not skip the rest.
			try {
				cover = bundle.get("cover");
			} catch (Exception ignore){

			}
			try {
				editedMedia = bundle.get("secret");
			} catch (Exception ignore){

			}
			try {
				// Bundle.getString without a default yields null when the key is absent.
				hiddenText = bundle.getString("hiddenText");
			} catch (Exception ignore){

			}
			try {
				numViews = bundle.getInt("numViews", 0);
			} catch (Exception ignore){

			}
			try {
				numTime = bundle.getInt("numTime", 0);
			} catch (Exception ignore){

			}
			try {
				expireMode = bundle.getInt("expireMode", 0);
			} catch (Exception ignore){

			}
			try {
				lockMode = bundle.getInt("lockMode", 0);
			} catch (Exception ignore){

			}
			try {
				isRegularImage = bundle.getBoolean("regularImage", false);
			} catch (Exception ignore){

			}
			try {
				isVideo = bundle.getBoolean("isVideo", false);
			} catch (Exception ignore){

			}
			try {
				isVideoBlurred = bundle.getBoolean("isVideoBlurred", false);
			} catch (Exception ignore){

			}
			try {
				hasSavedCover = bundle.getBoolean("hasSavedCover", false);
			} catch (Exception ignore){

			}
			try {
				hasSavedSecret = bundle.getBoolean("hasSavedSecret", false);
			} catch (Exception ignore){

			}
			try {
				cameraRollSaved = bundle.getBoolean("hasSavedCamraflage", false);
			} catch (Exception ignore){

			}
			// a regular image is sent as its own cover
			if (isRegularImage) {
				// Only when secret media exists; otherwise the cover received from the bundle is
				// kept.
				if (editedMedia != null) {
					cover = editedMedia;
				}
			}
			// Order matters: the send click reads the fields set above, so it must come after they
			// are filled and the preview is shown.
			resetComposeState();
			showCameraflagePreview();
			sendButton.callOnClick();

		} else  if (resultCode == RESULT_OK && requestCode == messageActionRequest) {
			// Action 1 deletes. Actions 2 and 3 update the limits, and any extra that is absent
			// keeps the message's current value through the defaults.
			int action = data.getExtras().getInt("action", 0);
			int messageId = data.getExtras().getInt("messageId", 0);
			if (action == 1) {
				deleteMessage(messageId);
			} else if (action == 2 || action == 3) {
				// A message no longer in the adapter is ignored.
				ChatMessage chat = conversation.findMessageById(messageId);
				if (chat != null) {
					chat.textMode = data.getExtras().getInt("textMode", chat.textMode);
					chat.uncoverMode = data.getExtras().getInt("uncoverMode", chat.uncoverMode);
					chat.timeAllowed = data.getExtras().getInt("timeAllowed", chat.timeAllowed);
					chat.viewsAllowed = data.getExtras().getInt("viewsAllowed", chat.viewsAllowed);
                    chat.refreshDisplay();
                }
			}
		} else  if (resultCode == RESULT_OK && requestCode == groupDetailsRequestCode) {
			int action = data.getExtras().getInt("action", 0);
			String dateStr = data.getExtras().getString("groupUserInfo");
			if (action==0 && dateStr != "groupUserInfo"){
				try {
					// Empty info leaves groupUserInfo, the profile strip and the call button
					// unchanged.
					if (dateStr.length() > 0) {
						groupUserInfo = new JSONObject(dateStr);
						updateProfileStrip();
						updateVideoCallButton();
					}
				} catch (Exception ignore){

				}
			}
			// The title is refreshed for every OK result from group details, whatever the action.
			updateGroupTitle();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the top-most visible layer in this fixed order. The activity finishes only
		// when none is visible.
		if (destructionLayout != null && destructionLayout.getVisibility() == View.VISIBLE) {

			removeDestructionView();
		} else  if (contentGroup != null && contentGroup.getVisibility() == View.VISIBLE) {
			toggleOptionsPanel();
		} else if (uncoverView != null && uncoverView.getVisibility() == View.VISIBLE) {
			closeUncoverOverlay();
			flushAdapter();
		} else if (cameraView != null && cameraView.getVisibility() == View.VISIBLE) {
			flushAdapter();
			clearPendingMessage();
		} else if (attachmentDialog != null && attachmentDialog.getVisibility() == View.VISIBLE) {
			flushAdapter();
			clearPendingMessage();
		} else if (activeItemLayout != null && activeItemLayout.getVisibility() == View.VISIBLE) {
            hideActiveItem(true);
            flushAdapter();
            clearPendingMessage();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras come first so groupId, userId and userIds are set before the fetch decisions
		// below.
		loadIntentExtras();
		// Each setup step has its own try, so one failure does not stop the later ones; the
		// affected fields may stay null.
		try {
			setContentView(R.layout.activity_message);
			setupToolbar();
		} catch (Exception e2) {
		}
		try {
			loadFriends();
		} catch (Exception e3) {
		}
		try {
			initViews();
		} catch (Exception e4) {
		}

		try {
			setupSendButton();
		} catch (Exception e4) {
		}
		try {
			addInputWatcher();
		} catch (Exception e5) {
		}
		try {
			privateKey = CryptoUtils.loadPrivateKey();
			accountStore = BridaNor.getCacheDatabase();

		} catch (Exception e5) {
		}
		try {
			composeContainer = (RelativeLayout) findViewById(R.id.messageUserComposeContainer);
			messageContainer = (RelativeLayout) findViewById(R.id.messageUserMessageContainer);
			videoUploadContainer = (RelativeLayout) findViewById(R.id.messageUserVideoUploadContainer);
			sliderHolder = (RelativeLayout) findViewById(R.id.messageUserSliderViewHolder);
			progressBar = (ProgressBar) findViewById(R.id.messageUserSendProgress);
			composeEmptyLayout = (RelativeLayout) findViewById(R.id.messageUserComposeEmpty);
			toDetailsText = (TextView) findViewById(R.id.messageUserToDetails);
			messageList = (RecyclerView) findViewById(R.id.messageUserMessages);
			loadMoreSpinner = (ProgressBar) findViewById(R.id.messageUserProgress);
			layoutManager = new LinearLayoutManager(this);
			messageList.setLayoutManager(this.layoutManager);

			messageIds = new JSONArray();
			// Bottom padding with clipToPadding off lets the last message scroll clear of the edge
			// while items still draw into the padding.
			int bottomPadding = (int) BridaNor.dpToPx(20.0F);
			messageList.setPadding(0, 0, 0, bottomPadding);
			messageList.setClipToPadding(false);

			typingView = (RelativeLayout) findViewById(R.id.messageUserTypingView);
			typingAvatarContainer = (LinearLayout) findViewById(R.id.messageUserTypingAvatarView);
			typingDot1View = findViewById(R.id.messageUserTypingDot1View);
			typingDot2View = findViewById(R.id.messageUserTypingDot2View);
			typingDot3View = findViewById(R.id.messageUserTypingDot3View);
		} catch (Exception lErr) {
		}
		if (this.userIds == null) {
			this.userIds = new JSONArray();
		}

		// A known groupId fetches messages directly. Otherwise the group id is requested from the
		// user ids, and members are loaded only for more than one user.
		if (this.groupId > 0) {
			this.fetchMessages(false);
		} else if (this.userId > 0 || (this.userIds != null && this.userIds.length() > 0)) {
			this.requestGroupId();
			if (this.userIds != null && this.userIds.length() > 1) {
				this.loadGroupMembers();
			}
		}
		this.loadDefaults();
		this.startUpdates();
		this.restoreViewState();
		this.messageList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean b) {

			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
				try {
					handleMultiTouchLink(event);
				}catch (Exception e ) {}

				boolean used = false;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (conversation != null) {
							conversation.onTouchDown(event.getX(), event.getY());
						}
						// ACTION_MASK strips the pointer index bits, so secondary-pointer variants
						// still compare against the plain action constants.
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						if (conversation == null) {
							break;
						}

						//clear long click detector
						conversation.cancelLongPress();

						// A tap is tried only when no message is being dragged. A handled tap
						// returns true, so the RecyclerView takes the rest of the gesture.
						if (currentMessage == null) {
							int messagePos = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
							ChatMessage chat = conversation.getMessageAt(messagePos);
							if (chat != null) {
								boolean isEvent = conversation.handleTap(event.getX(), event.getY(), chat);
								if (isEvent) {
									return true;
								}
							}
						}
						//end an active drag
						if (isDragging && currentMessage != null) {
							//hide swipe reaction
							ChatMessage chat = messagesById.get(dragMessageId);
							if (chat != null) {
								if (!chat.wasSwiped) {
									boolean isEvent = conversation.handleTap(event.getX(), event.getY(), chat);
									if (isEvent){
										currentMessage = null;
										dragMessageId = 0;
										isDragging = false;
										return true;
									}
								}
								chat.wasSwiped = false;
							}
							conversation.resetSwipe(dragMessageId);
							currentMessage = null;
							dragMessageId = 0;
							isDragging = false;
						}
						break;
				}
				// Only the early returns above intercept; otherwise the gesture is left to the
				// item views.
				return used;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
			}
		});
        startScreenshotWatch(this);
        if (camraflageActive) {
			showHintOverlay();
        }

        friendStatusView = findViewById(R.id.messageUserFriendContainer);

        updateComposeState();
        setupUserInfo();
        updateSendButton();
	}

	@Override
	protected void onDestroy() {
		// Socket updates are stopped and unsubscribed before disconnect, and super.onDestroy runs
		// last after all timers and tasks are cancelled.
		cancelTypingTimer();
		cancelRefreshTimer();
		cancelStatusTimer();
		stopMediaPlayback();
		cancelPollingTask();
		cancelReadReceiptTask();
		clearPendingUploads();
		clearSendQueue();
		unregisterReceivers();
		releaseKeyboardListener();
		if (socketClient != null) {
			stopSocketUpdates();
			unsubscribeSocket();
			socketClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The uncover and camera views get the same cleanup here as on back press.
		stopSocketUpdates();
		saveDraft();
		stopMediaPlayback();
		if (groupId > 0) {
			stopGroupPolling(false, false);
		}
		if (uncoverView != null && uncoverView.getVisibility() == View.VISIBLE) {
			closeUncoverOverlay();
			flushAdapter();
		}
		if (cameraView != null && cameraView.getVisibility() == View.VISIBLE) {
			flushAdapter();
			clearPendingMessage();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// pendingSaveMessage is cleared whether or not permission was granted.
		if (requestCode == 378) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadMedia(pendingSaveMessage);
			} else {
				Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_save_photo_permission), Toast.LENGTH_SHORT)
						.show();
			}
			pendingSaveMessage = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScreenshotWatch(this);
		refreshConnectionState();
		// Overlay alpha is reset to full on every resume.
		overlayAlpha = 1.0F;
		applyOverlayAlpha(1.0F, true);
		if (groupId > 0) {
			startGroupPolling(false);
		}
		markMessagesRead();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// While the app is not unlocked, expired conversations are pruned and the lock screen is
		// shown unless isVerified. inForeground is set either way before super.onStart.
		if (!BridaNor.isUnlocked()) {
			this.pruneExpiredConversations();
			BridaNor.inForeground = true;
			if (!MessageActivity.isVerified) {

				super.showLockScreen();
			}
		}
		BridaNor.inForeground = true;
		super.onStart();
	}

	@Override
	@SuppressLint("RestrictedApi")
	public void onConnectionLost() {
		// Going offline disables the action buttons, dismisses every open menu, closes the uncover
		// view, hides the message container and shows the offline overlay. isOffline records the
		// state.
		super.onConnectionLost();
		if (loadButton != null) {
			loadButton.setEnabled(false);
		}
		if (callButton != null) {
			callButton.setEnabled(false);
		}
		if (groupMessageButton != null) {
			groupMessageButton.setEnabled(false);
		}


		if (messageMenu != null && messageMenu.isShowing()) {
			messageMenu.dismiss();
		}
		if (activeMenu != null && activeMenu.isShowing()) {
			activeMenu.dismiss();
		}
		dismissMenuPopup();
		View offlineOverlay = findViewById(R.id.messageUserOfflineOverlay);
		if (offlineOverlay != null) {
			offlineOverlay.setVisibility(View.VISIBLE);
		}
		try {
			hideKeyboard();
		} catch (Exception ignored) {}
		try {
			if (uncoverView != null) {
				closeUncoverView();
			}
		} catch (Exception ignored) {}
		isOffline = true;
		if (cameraView != null) {
			cameraView.setInternetStatus(0);
		}
		if (attachmentDialog != null) {
			attachmentDialog.setInternetStatus(0);
		}
		if (messageContainer != null) {
			messageContainer.setVisibility(View.GONE);
		}
	}

}
