package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gd.b0_2;

import i1.t_2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheDatabase;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.MessageViewHolder;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.a_2;

/**
 * Conversation screen for direct and group chats.
 */
public class MessageActivity extends a_2 {

  static boolean isVideoTempEnabled = true;
  TextView blockUserText;
  private ArrayAdapter<DatContact> contactAdapter;
  private Button addFriendButton;
  private Button blockUserButton;
  private Button friendsButton;
  private RecyclerView messageList;
  private ae.b_2 socketClient;
  private View offlineOverlay;
  private LinearLayoutManager layoutManager;
  private Button lockButton;
  private String contactName;
  private Button viewsButton;
  private String contactUsername;
  private Button expireButton;
  private RelativeLayout rootLayout;
  private ProgressBar loadMoreSpinner;
  private CacheDatabase accountStore;
  private JSONObject usersInfo;
  private RelativeLayout addFriendLayout;
  private RelativeLayout blockUserLayout;
  TextView addFriendText;
  private Boolean composeEmpty = Boolean.FALSE;
  private int groupId = 0;
  private int userId = 0;
  private JSONArray userIds = new JSONArray();
  private JSONArray messageIds = new JSONArray();
  private boolean isLoading = false;
  private boolean isVideo = false;
  private boolean isVideoBlurred = false;
  private Object audioData = null;
  private boolean hasHiddenFlag = false;
  private int lastViews = 0;
  private int lastTime = 0;
  private int expireMode = 0;
  private int lockMode = 0;
  private boolean isFromCamraflage = false;
  private ClickableSpan clickSpan = null;
  private boolean isGroup = false;
  private int groupMembersCount = 0;
  private long relayTime = 0L; // Time of the last getGroupId request; only the matching response is applied.
  private int blockStatus = 0;
  private int contactStatus = 0;
  private int panelState = 0;
  private Map<Integer, DownloadTask> pendingDownloads = new HashMap<>();
  private ChatMessage activeChat = null;
  private Map<Integer, Boolean> pendingOpen = new HashMap<>();
  private i_2 activeMenu = null;
  private MenuItem pinMenuItem = null;
  private MenuItem attachMenuItem = null;
  private Button loadButton = null;
  private FileInputStream audioStream = null;
  private int pendingMessageId = 0;
  private int numViews = 0;
  private int numTime = 0;
  private int defaultViews = 0;
  private int defaultTime = 0;
  private int defaultExpireMode = 0;
  private int defaultLockMode = 0;

  private static class GroupIdCallback implements ApiClient.ApiCallback {
    private GroupIdCallback(MessageActivity v) {
      // Held weakly so a pending request does not keep a closed screen alive; if the activity is
      // gone the reply is dropped.
      activityRef = new WeakReference<>(v);
    }

    @Override
    public void onSuccess(Object result) {
      MessageActivity view = activityRef.get();
      if (view == null) return;

      // Only JSONObject replies are handled; any other type, a false "result" or a missing key
      // leaves the screen unchanged.
      if (result.getClass() == JSONObject.class) {
        try {
          JSONObject retObj = (JSONObject) result;
          if (retObj.getBoolean("result")) {
            JSONObject details = retObj.getJSONObject("details");
            long relayTime = retObj.getLong("timeRelay");
            // requestGroupId overwrites relayTime on each call, so a reply echoing an older
            // timeRelay is ignored.
            if (relayTime == view.relayTime) {
              view.switchGroup(details.getInt("gid"));
              view.fetchMessages(false);
              view.updateState(false);
            }
          }
        } catch (Exception ignored) {}
      }
    }

    @Override
    public void onFailure(t_2 error) {
    }

    private WeakReference<MessageActivity> activityRef;
  }

  private void handleMultiTouchLink(MotionEvent sender) {
    // MotionEvent.getRawX(int) and getRawY(int) with a pointer index exist only from API 29, so
    // older devices skip multi-touch link handling.
    if (Build.VERSION.SDK_INT < 29) {
      return;
    }

    // Only the second and later fingers are handled here.
    if (sender.getPointerCount() >= 2 && (sender.getActionMasked() == MotionEvent.ACTION_POINTER_UP || sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) { //Ensure touch end is intercepted.
      if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { //A new second-finger press starts a fresh click.
        clickSpan = null;
      }

      if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_UP && clickSpan == null) { //Only dispatch click for registered click events.
        return;
      }

      final int secondaryIndex = sender.getActionIndex();
      final float xTap = sender.getRawX(secondaryIndex);
      final float yTap = sender.getRawY(secondaryIndex);
      final int[] recyclerCoord = new int[2];

      messageList.getLocationInWindow(recyclerCoord);

      // findChildViewUnder expects coordinates relative to the list, so the tap's y is shifted by
      // the list's window position.
      View messageTarget = messageList.findChildViewUnder(xTap, yTap - recyclerCoord[1]);

      if (messageTarget == null) {
        return;
      }

      MessageViewHolder holder = (MessageViewHolder) messageList.U(messageTarget);
      TextView messageObj = messageTarget.findViewById(R.id.userMessageMessageView);

      if (messageObj == null) {
        return;
      }

      final int[] messageCoord = new int[2];

      messageObj.getLocationInWindow(messageCoord);

      final float xStart = messageCoord[0];
      final float xEnd = messageCoord[0] + messageObj.getWidth();
      final float yStart = messageCoord[1];
      final float yEnd = messageCoord[1] + messageObj.getHeight();

      // Edges count as inside, so a tap exactly on the border still selects the message.
      boolean isEventTarget = xStart <= xTap && xEnd >= xTap && yStart <= yTap && yEnd >= yTap;

      if (!isEventTarget) { //Ensure event is within bounds of the target message.
        return;
      }

      try { //Split touch event into click or "do nothing".
        final float xRelTap = xTap - xStart;
        final float yRelTap = yTap - yStart;

        // Text that is not a SpannableString throws here and the touch is ignored by the catch
        // below.
        final SpannableString spans = (SpannableString) messageObj.getText();
        final ClickableSpan[] clickSpans = spans.getSpans(0, messageObj.getText().length(), ClickableSpan.class); //Get all available links.
        final ClickableSpan[] clickTargets = spans.getSpans(0, messageObj.getText().length(), URLSpan.class); //Use URLSpan as the addressable link type.

        if (clickTargets.length == 0) {
          return;
        }

        final int totalLines = messageObj.getLineCount(); //Get the number of lines for the spannable to ensure that multi-line events are properly managed.

        for (int eIndex = 0; eIndex < clickTargets.length; eIndex++) {
          final ClickableSpan cClickTarget = clickTargets[eIndex];
          final Layout spanLayout = messageObj.getLayout();
          final int objStart = spans.getSpanStart(cClickTarget);
          final int objEnd = spans.getSpanEnd(cClickTarget);
          final int objLineStart = spanLayout.getLineForOffset(objStart);
          final int objLineEnd = spanLayout.getLineForOffset(objEnd);
          final int objLineCt = (objLineEnd - objLineStart) + 1;
          final boolean isMultiline = objLineEnd > objLineStart;
          double objXStart = spanLayout.getPrimaryHorizontal(objStart);
          double objXEnd = spanLayout.getPrimaryHorizontal(objEnd);
          Rect objStartBound = new Rect();
          Rect objEndBound = new Rect();

          messageObj.getLineBounds(objLineStart, objStartBound);
          messageObj.getLineBounds(objLineEnd, objEndBound);

          boolean isSpanSquare = false, isSpanBound = false;

          if (totalLines == 1) {
            // With one line of text only the horizontal range matters, so both checks share one
            // result.
            isSpanSquare = isSpanBound = xRelTap >= objXStart && objXEnd >= xRelTap;
          } else {
            // The tap must lie between the top of the span's first line and the bottom of its last
            // line.
            isSpanBound = yRelTap >= objStartBound.top && objEndBound.bottom >= yRelTap;

            if (!isMultiline) {
              isSpanSquare = xRelTap >= objXStart && objXEnd >= xRelTap;
            } else { //Calculate the total rectangular region of a multiline segment.
              for (int rIndex = 0; rIndex < objLineCt; rIndex++) {
                Rect spanSelection = new Rect();
                messageObj.getLineBounds(objLineStart + rIndex, spanSelection);

                if (rIndex == 0) {
                  // Only the first line starts at the span's start position; later lines keep
                  // their own left bound.
                  spanSelection.left = (int) Math.ceil(objXStart);
                }

                // Every line, including the first, is cut off at the x where the span ends on its
                // last line.
                spanSelection.right = (int) Math.ceil(objXEnd);

                // Rect.contains excludes the right and bottom edges, and the tap is truncated to
                // whole pixels.
                if (spanSelection.contains((int) xRelTap, (int) yRelTap)) {
                  isSpanSquare = true;
                }
              }
            }
          }

          // The first matching span wins; with overlapping links, later spans are not checked.
          if ((isSpanSquare && isSpanBound)) { //Tap is within the link bounds: remember it on press, click it on release.
            if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
              clickSpan = cClickTarget;
            } else if (cClickTarget == clickSpan) {
              cClickTarget.onClick(messageList);
            }

            return;
          }
        }
      } catch (Exception ex) {

      }
    }
  }

  private void loadIntentExtras() {
    try {
      // Missing extras fall back to 0, null or false.
      groupId = getIntent().getIntExtra("groupId", 0);
      userId = getIntent().getIntExtra("userId", 0);
      contactName = getIntent().getStringExtra("userName");
      contactUsername = getIntent().getStringExtra("userUsername");
      isGroup = getIntent().getBooleanExtra("isGroup", false);
      composeEmpty = getIntent().getBooleanExtra("systemMessage", false);
      groupMembersCount = getIntent().getIntExtra("groupMembersCount", 0);

      String userIdString = getIntent().getStringExtra("userIds");

      if (userIdString != null && userIdString.length() > 0) {
        // A malformed string throws and skips the rest of the block, leaving isFromCamraflage
        // false.
        userIds = new JSONArray(userIdString);
      }

      if (userIds != null && userIds.length() > 1) {
        // More than one recipient always makes this a group, whatever the isGroup extra says.
        isGroup = true;
      }

      isFromCamraflage = getIntent().getBooleanExtra("isFromCamraflage", false);
    } catch (Exception ex) {

    }
  }

  private void prepareVideoUpload(float seekTimeVar) {
    try {
      if (isVideoTempEnabled) {
        File fileObj2 = File.createTempFile("movie", ".mp4", getFilesDir());
        // The original file is deleted and replaced only when the copy reports success; otherwise
        // the upload uses the original.
        boolean isWritten = fd.a_2.a((File) audioData, fileObj2);

        if (isWritten) {
          ((File) audioData).delete();
          audioData = (Object) fileObj2;
        }
      }
    } catch (Exception ex) {

    }

    final float seekTime = seekTimeVar;

    // Upload setup and the toast run on the UI thread; the upload proceeds even if the copy above
    // failed.
    runOnUiThread(new Runnable() {
      public void run() {
        hasHiddenFlag = true;
        Map<String, Object> submitData = new HashMap<>();

        Toast.makeText(getApplicationContext(), AppStorage.getStringRes(getBaseContext(), R.string.text_messaging_uploading_video), Toast.LENGTH_SHORT).show();

        submitData.put("isVideo", isVideo);
        submitData.put("videoBlurred", isVideoBlurred);
        submitData.put("videoDuration", seekTime);

        createThread(submitData);
        resetCamraflageState();

        try {
          // A null or already closed stream is ignored.
          audioStream.close();
        } catch (Exception ex) {

        }
      }
    });
  }

  private void showInvalidUserError() {
    final TextView v = findViewById(R.id.messageUserToDetails);
    v.setText(AppStorage.getStringRes(this, R.string.error_message_invalid_user));
    v.setTextColor(0xFFFF0000);
    v.setVisibility(View.VISIBLE);
    // Tag 1 marks the invalid-user message; the recipient-max message uses 0.
    v.setTag(1);
  }

  private int getLockMode() {
    // No tag means lock mode 0.
    return (lockButton.getTag() != null) ? (int) lockButton.getTag() : 0;
  }

  private Handler createUpdateHandler() {
    return new Handler(Looper.getMainLooper()) { //Bound to the main looper so messages are handled on the UI thread.
      @Override
      public void handleMessage(Message msg) {
        // The message contents are ignored; pendingMessageId is read when the message is handled,
        // not when it was sent.
        int viewCount = getViewCount(pendingMessageId);
        broadcastViewDetails(viewCount);
      }
    };
  }

  private void hideUserDetailsPanel() {
    if (offlineOverlay.getVisibility() == View.VISIBLE) {
      offlineOverlay.setVisibility(View.GONE);
      loadButton.setEnabled(true);

      // With no recipients, the group flags and toolbar stay as they were.
      if (userIds.length() > 0) {
        isGroup = userIds.length() > 1;
        groupMembersCount = userIds.length();

        if (isGroupChat()) {
          setupGroupToolbar();
        } else {
          setupToolbarNickname();
        }
      }
    }

    // The details line is hidden even when the overlay was already gone.
    findViewById(R.id.messageUserToDetails).setVisibility(View.GONE);
  }

  private void requestGroupId() {
    relayTime = System.currentTimeMillis();
    ApiClient.getRequestQueue().c("getGroupId");

    Map gidParams = new HashMap<>();
    // Values are sent as strings.
    gidParams.put("recipientId", "" + userId);
    gidParams.put("timeRelay", "" + relayTime);
    ApiClient.sendRequest(
      "getGroupId",
      ApiClient.putArray(gidParams, "recipientIds", userIds),
      new GroupIdCallback(this)
    );
  }

  private void downloadMedia(ChatMessage currentView) {
    // From API 29 no read-storage permission is checked; below that it must be granted first.
    if (Build.VERSION.SDK_INT >= 29 || (y.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
      if (currentView.isVideo) {
        startMediaTransfer(currentView);
      } else {
        activeChat = null;
        new SaveImageThread(currentView.messageId, currentView, this).start();
      }
    } else { //Platform-specific request that targets Android v9 or below.
      // The message is kept while the permission request is outstanding.
      activeChat = currentView;
      x.a_2.o(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 378);
    }
  }

  private void showRecipientMaxError() {
    final TextView v = findViewById(R.id.messageUserToDetails);
    v.setText(AppStorage.getStringRes(this, R.string.error_message_recipient_max));
    v.setTextColor(0xFFFFFFFF);
    v.setVisibility(View.VISIBLE);
    v.setTag(0);

    friendsButton.setVisibility(View.INVISIBLE);
  }

  private void applyUsersInfo(JSONObject cResult, int gid) {
    try {
      // Recipient data is replaced only when none is loaded yet or the group changed.
      if (usersInfo == null || usersInfo.length() == 0 || groupId != gid) {
        // A non-object "usersInfo" is treated as empty, which makes the chat a direct one.
        usersInfo = (cResult.get("usersInfo").getClass().equals(JSONObject.class)) ? cResult.getJSONObject("usersInfo") : new JSONObject();

        // More than one entry makes a group whose ids are the usersInfo keys.
        if (usersInfo.length() > 1) { //Group-specific properties
          groupMembersCount = usersInfo.length();
          isGroup = true;
          userIds = usersInfo.names();
        } else {
          isGroup = false;
          userIds = new JSONArray();
          userIds = new JSONArray(((DatContactAdapter) contactAdapter).getSelectedKeys());
          groupMembersCount = userIds.length();
        }
      }

      updateProfileStrip();
      updateVideoCallButton();
    } catch (Exception ex) {

    }
  }

  private void updateMenuMode(final int mMode) {
    applyMenuMode(mMode, false);
  }

  private File saveMedia(Object fileData, boolean isVideo) {
    final File saveLocation;
    final boolean isGif = AppStorage.isGifSource(fileData);

    saveLocation = createMediaFile(isVideo, isGif);

    // A File is copied and the source file is returned; a byte array is written out and the new
    // file is returned. Any failure returns null.
    if (!(fileData instanceof byte[])) {
      File fileObj = (File) fileData;

      try {
        AppStorage.copyFile(fileObj, saveLocation);

        // The media scanner is told only about a non-empty copy.
        if (saveLocation.exists() && saveLocation.length() > 0) {
          this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveLocation)));
        }

        return fileObj;
      } catch (Exception ex) {

      }
    } else {
      try {
        final byte[] dataObj = (byte[]) fileData;
        final FileOutputStream outStream = new FileOutputStream(saveLocation, false);

        outStream.write(dataObj);
        outStream.close();

        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveLocation)));

        return saveLocation;
      } catch (Exception ex) {

      }
    }

    return null;
  }

  private void showLoading() {
    if (loadMoreSpinner == null) {
      loadMoreSpinner = (ProgressBar) findViewById(R.id.messageUserProgress);
    }

    if (loadMoreSpinner != null) {
      loadMoreSpinner.setVisibility(View.VISIBLE);
    }
  }

  private void refreshState() {
    if (isGroupChat() && groupId > 0) {
      updateGroupTitle();
    }

    updateVideoCallButton();
  }

  @SuppressLint("RestrictedApi")
  private void applyMenuMode(final int mMode, boolean forceChange) {
    // Repeating the current mode is a no-op.
    if (mMode == blockStatus) {
      return;
    }

    // Mode 0 is applied only when forced, so updateMenuMode can never reset it.
    if (mMode == 0 && !forceChange) {
      return;
    }

    blockStatus = mMode;

    if (activeMenu != null && activeMenu.d() && pinMenuItem != null) {
      try {
        setupBlockMenuItem(pinMenuItem);
      } catch (Exception ex2) {

      }
    }

    if (blockUserLayout == null || blockUserText == null || blockUserButton == null) {
      return;
    }

    try {
      setupBlockRow(blockUserLayout, blockUserText, blockUserButton);
    } catch (Exception ex) {

    }
  }

  private void saveMediaDefault(Object fileData) {
    saveMedia(fileData, false);
  }

  private void saveSendSettings() {
    saveSendSettingsFor(true);
  }

  @SuppressLint("RestrictedApi")
  private void updateLayoutState(int sMode, int lMode) {
    // Returns early only when both values are unchanged.
    if (sMode == contactStatus && lMode == panelState) {
      return;
    }

    if (sMode >= 1) {
      contactStatus = sMode;
    } else if (sMode == -1) {
      // -1 never overrides status 2; for example status 2 with sMode -1 stays 2.
      if (contactStatus != 2) {
        contactStatus = -1;
      }
    } else {
      // 0 and anything below -1 reset the status to 0.
      contactStatus = 0;
    }

    // Zero or negative lMode keeps the previous panel state.
    if (lMode > 0) {
      panelState = lMode;
    }

    if (contactStatus == -1) {
      isGroupChat();
    } else if (contactStatus >= 1) {
      hideOverlay2();
      enableCompose();
    }

    updateVideoCallButton();

    if (activeMenu != null && activeMenu.d() && attachMenuItem != null) {
      setupFriendMenuItem(attachMenuItem);
    }

    if (addFriendLayout != null && addFriendText != null && addFriendButton != null) {
      setupFriendRow(addFriendLayout, addFriendText, addFriendButton);
    }
  }

  public static String getHighDefFileName(int messageId) {
    return buildHighDefFileName(messageId, true);
  }

  private void writeStreamToFile(String fileName, InputStream streamData) {
    final File parentFolder = getMessageDirectory();
    final File streamFile = new File(parentFolder, fileName);
    final File tempFile = new File(parentFolder, fileName + ".tmp"); //Data goes to a temp file first and is renamed once complete.

    // An existing non-empty file is kept and the stream is not read.
    if (streamFile.exists() && streamFile.length() > 0) { //Only initialize the stream if requested file was not found.
      return;
    }

    if (!streamFile.exists()) {
      if (tempFile.exists()) { //Fresh attempt to download file if temp file exists.
        tempFile.delete();
      }

      try {
        tempFile.createNewFile();
        streamFile.createNewFile();
      } catch (Exception ex) {

      }
    }

    try { //Copy stream to local storage.
      final OutputStream streamDestination = new FileOutputStream(tempFile);
      int bytesRead;
      byte[] buffer = new byte[1024];

      // read returns -1 at the end of the stream, which ends the loop.
      while ((bytesRead = streamData.read(buffer)) > 0) {
        streamDestination.write(buffer, 0, bytesRead);
      }

      streamDestination.close();
      // Only a finished copy is renamed onto the final name, so a partial download never appears
      // under it.
      tempFile.renameTo(streamFile);

      // An empty result is removed so a later call tries again.
      if (streamFile.length() == 0) {
        streamFile.delete();
      }
    } catch (Exception ex) {

    }
  }

  private void saveSendSettingsFor(boolean cVisible) {
    boolean cUseLast = (boolean) SessionPrefs.getSettings().get("useLastSent");
    // Any non-zero tag is stored as 2; for example tag 1 becomes 2.
    int newLockMode = (lockButton.getTag() == null || (int) lockButton.getTag() == 0) ? 0 : 2;
    int newExpireMode = (expireButton.getTag() == null || (int) expireButton.getTag() == 0) ? 0 : 2;

    if (cUseLast) {
      if (cVisible) {
        SessionPrefs.saveSetting("defaultLockMode", newLockMode);
        SessionPrefs.saveSetting("defaultExpireMode", newExpireMode);

        if (newExpireMode == 0) {
          SessionPrefs.saveSetting("defaultViews", numViews);
        } else {
          SessionPrefs.saveSetting("defaultTime", numTime);
        }
      } else {
        SessionPrefs.saveSetting("defaultLockMode", lockMode);

        // Expiry settings are saved only when the last message was locked.
        if (lockMode > 0) {
          SessionPrefs.saveSetting("defaultExpireMode", expireMode);

          if (expireMode == 0) {
            SessionPrefs.saveSetting("defaultViews", lastViews);
          } else {
            SessionPrefs.saveSetting("defaultTime", lastTime);
          }
        }

        restoreViewState();
      }
    }

    if (cVisible) {
      defaultExpireMode = (expireButton.getTag() != null) ? (int) expireButton.getTag() : 0;
      // A missing lock tag gives 2 here, whereas newLockMode treats it as 0.
      defaultLockMode = (lockButton.getTag() != null && (int) lockButton.getTag() == 0) ? 0 : 2;

      // Views tag 1 means the view count is the limit; otherwise the time limit is.
      if (viewsButton.getTag() != null && (int) viewsButton.getTag() == 1) {
        defaultViews = numViews;
      } else {
        defaultTime = numTime;
      }
    } else {
      defaultLockMode = lockMode;

      if (defaultLockMode > 0) {
        defaultExpireMode = expireMode;

        if (defaultExpireMode == 0) {
          defaultViews = lastViews;
        } else {
          defaultTime = lastTime;
        }
      }

      restoreViewState();
    }

    refreshSendOptions();
  }

  public static String buildHighDefFileName(int messageId, boolean includeExtension) {
    // For example 42 with the extension gives "42-h_d.jpg".
    return "" + messageId + "-h_d" + (includeExtension ? ".jpg" : "");
  }

  private void createMessageTables(String createMediaTable) {
    // Nothing is stored until a group id is known.
    if (groupId == 0) {
      return;
    }

    accountStore = BridaNor.getMediaStore();

    try {
      String[] sqlArray = accountStore.getNicknameUpsertSql(groupId, SessionPrefs.getUserId(), createMediaTable);

      // The two statements run in order on the same database.
      accountStore.getWritableDatabase().execSQL(sqlArray[0]);
      accountStore.getWritableDatabase().execSQL(sqlArray[1]);
    } catch (Exception ex) {

    }
  }

  private void showStoragePermissionError() {
    // Toasts must be shown on the main thread; other threads repost this call there.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_storage_permission), Toast.LENGTH_SHORT).show();
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showStoragePermissionError();
        }
      });
    }
  }

  private void ensureConnected() {
    // Without a client a new connection is made instead of reconnecting.
    if (socketClient == null) {
      connect();

      return;
    }

    try {
      if (socketClient.L() || socketClient.M()) {
        connect();
      } else {
        socketClient.Y();
      }
    } catch (Exception ex) {

    }
  }

  private void saveDownloadedMedia(b0_2 cPart2, int mID, DownloadTask cTask) {
    try {
      InputStream imageStream = cPart2.a().a();
      // Streams are closed only when writing succeeds.
      writeStreamToFile(buildFileName(mID, false), imageStream);
      imageStream.close();
      cPart2.close();

      if (cTask.message != null) {
        final ChatMessage activeImage = cTask.message;

        runOnUiThread(new Runnable() { //View state changes run on the UI thread.
          @Override
          public void run() {
            activeImage.progressWeight = 1.0F;
            activeImage.isActive = false;
            activeImage.isFinished = true;
            activeImage.resetViewState(MessageActivity.this);
          }
        });

        if (pendingOpen != null && pendingOpen.containsKey(mID) && pendingOpen.get(mID)) { //Open the media if it was requested while downloading.
          startMediaTransfer(cTask.message);
        }
      }

      // The download entry is removed only on success; a failure leaves it in place.
      pendingDownloads.remove(mID);
    } catch (Exception ex) {

    }
  }

  public static String getMediaFileName(int messageId) {
    return buildFileName(messageId, true);
  }

  private void startMediaTransfer(ChatMessage currentView) {
    // Messages of type 1 are not opened.
    if (currentView.messageType == 1) {
      return;
    }

    activeChat = null; //Clear the message waiting for the storage permission.

    // A saved file is opened at once and any pending open request is cleared.
    if (hasSavedImage(currentView.messageId)) {
      pendingOpen.remove(currentView.messageId);

      new SaveVideoThread(currentView, this).start();
    } else { //Mark the media to be opened once its download finishes.
      pendingOpen.put(currentView.messageId, true);

      if (currentView.isActive) { //A download is already running.
        return;
      }

      startWorkerThread(currentView.messageId);

      // The image hint is swapped for the loading indicator while the download runs.
      currentView.isInitialized = true;
      currentView.viewHolder.getImageHint().setVisibility(View.GONE);
      currentView.viewHolder.getVideoLoadingHolder().setVisibility(View.VISIBLE);
    }
  }

}
