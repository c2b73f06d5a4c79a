package net.bridanor.bridanor.Activities;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import network.ApiError;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.MediaStreamCache;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.TimeSlider;

import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import socket.SocketConnection;

public class MessageActivity extends BaseActivity {
    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private boolean isSending2 = false;
    private boolean isVideo = false;
    private boolean hasHiddenImage = false;
    private Object editedMedia = null;
    private Object cover = null;
    private String hiddenText = "";
    private int numTime = 0;
    private boolean hasSavedCover = false;
    private boolean hasSavedSecret = false;
    private boolean cameraRollSaved = false;
    private boolean isClosed = false;
    private int contactCount = 0;
    private boolean isClosing = false;
    private ChatMessage currentChat = null;
    private int blockStatus = 0;
    private int contactStatus = 0;

    private SocketConnection socketClient;
    private Handler handler = new Handler();
    private Runnable pendingTask;
    private int lastErrorCode = 0;
    private int panelState = 0;

    private Button viewsButton;
    private Button expireButton;
    private View headerView;
    private View attachView;
    private SeekBar composeSeekBar;
    private ViewGroup contentGroup;
    private DatContactsCompletionView contactsView2;
    private ArrayAdapter<DatContact> contactAdapter;
    private View anchorView;
    private View anchorView2;
    private View friendStatusView;
    private ArrayList<Integer> timeSliderValues = TimeSlider.buildBaseDurations();
    private int pendingMessageId = 0;
    private RelativeLayout rootLayout;
    private RelativeLayout headerLayout;
    private PrivateKey privateKey;
    private byte[] coverBytes = null;
    private boolean coverIsFile = false;
    private LinearLayoutManager layoutManager;
    private File coverFile = null;
    private String aesPassword = "";
    private int defaultViews2 = 0;
    private int defaultTime2 = 0;

    /**
     * Static, so the limit is shared by every instance of this screen.
     */
    private static int maxContactCount = 6;
    private static boolean isAutoScroll = true;

    private void showScreenshotToast() {
        String message = getLockMode() == 0 ? AppStorage.getStringRes(this, R.string.message_screenshot_protection_off) : AppStorage.getStringRes(this, R.string.message_screenshot_protection_on);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each save path runs at most once per flag (hasSavedSecret, cameraRollSaved, hasSavedCover).
     * A denied permission returns at once and skips every later save too.
     */
    private void saveMedia() {
        Map<String, Object> settings = AccountManager.getSettings();
        boolean canSaveExternal = true;

        // From API 29 on no storage permission check is made. Below it, any nonzero result from
        // the check counts as denied.
        if (Build.VERSION.SDK_INT < 29 &&
                y.a_2.a(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            canSaveExternal = false;
        }

        // A video is saved when either the camera roll or the secret setting is on. The method
        // returns so that none of the image paths run for a video.
        if (isVideo) {
            if (!hasSavedSecret && (settings.containsKey("saveCameraRoll") && (Boolean) settings.get("saveCameraRoll") || settings.containsKey("saveSecret") && (Boolean) settings.get("saveSecret"))) {
                if (!canSaveExternal) {
                    showStoragePermissionError();
                    return;
                }
                saveMediaDefault(editedMedia);
            }
            return;
        }

        if (!cameraRollSaved && settings.containsKey("saveCameraRoll") && (Boolean) settings.get("saveCameraRoll")) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            JSONObject params = new JSONObject();
            try {
                params.put("userMessage", hiddenText);
                params.put("hasGenericPassword", false);
                params.put("aesPassword", aesPassword);
                // The cover goes as a file or as raw bytes depending on coverIsFile, with the
                // edited media passed as cover. Failures while building or sending are ignored.
                Object payload = coverIsFile ? coverFile : coverBytes;
                sendImageMessage(params, 1, cover, payload);
            } catch (Exception e) {}
        }

        // Only a cover held as a File or byte[] can be saved.
        if (!hasSavedCover && settings.containsKey("saveCover") && (Boolean) settings.get("saveCover") && (cover instanceof File || cover instanceof byte[])) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            saveMediaDefault(cover);
        }

        // The secret image is saved only when there is no hidden image.
        if (!hasHiddenImage && !hasSavedSecret && settings.containsKey("saveSecret") && (Boolean) settings.get("saveSecret") && (editedMedia instanceof File || editedMedia instanceof byte[])) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            saveMediaDefault(editedMedia);
        }
    }

    /**
     * For id 42 this gives "42-h_e", or "42-h_e.jpg" when forShare is set.
     */
    public static String buildFileName(int id, boolean forShare) {
        return id + "-h_e" + (forShare ? ".jpg" : "");
    }

    /**
     * isClosing makes the report and finish run only once. finish is posted to the UI thread so
     * this can be called from any thread.
     */
    private void closeMessage() {
        if (!isClosing) {
            isClosing = true;
            int messageId = currentChat != null ? currentChat.messageId : 0;
            AppStorage.reportScreenshot(groupId, 0, groupId, messageId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * The tag "message" and the groupId must match the pair the notification was posted with, or
     * cancel does nothing.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (groupId > 0) {
            try {
                notificationManager.cancel("message", groupId);
            } catch (Exception e) {}
        }
    }

    /**
     * Must stay in step with setupFriendRow. The same contactStatus and panelState values map to
     * the same titles and actions.
     */
    private void setupFriendMenuItem(MenuItem friendMenuItem) {
        if (contactStatus == 1) {
            friendMenuItem.setEnabled(false);
            friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_add_friend));
        } else {
            if (panelState == 1) {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_remove_request));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    // Returning false lets the menu's normal item handling run as well.
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        addFriendAndRefresh();
                        return false;
                    }
                });
            } else if (panelState == 2) {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_accept_friend));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        verifyAndSync();
                        return false;
                    }
                });
            } else {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_add_friend));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        checkSendResult();
                        return false;
                    }
                });
            }
            friendMenuItem.setEnabled(true);
        }
        Drawable icon = friendMenuItem.getIcon();
        // The icon is tinted light grey in dark mode and dark grey otherwise.
        c0.a_2.n(icon, AppStorage.isDarkMode(this) ? Color.parseColor("#DBDBDB") : Color.DKGRAY);
    }

    /**
     * No request is made until a groupId exists.
     */
    private void muteForTime(int hours) {
        if (groupId == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + getGroupId());
        params.put("type", "0");
        params.put("time", "" + hours);
        // muteForTime always marks the result as muted. The hour count goes as a decimal string,
        // for example 8 becomes "8".
        ApiClient.request("muteMessage", params, new MuteCallback(this, true));
    }

    private void resetSession() {
        MediaStreamCache.clear(this);
        BridaNor.getInstance().resetState();
    }

    /**
     * Mirrors setupFriendMenuItem for the popup row. Each action also dismisses the popup.
     */
    private void setupFriendRow(RelativeLayout friendRow, TextView friendText, Button friendIcon) {
        if (contactStatus == 1) {
            friendRow.setClickable(false);
            friendRow.setBackgroundColor(AppStorage.getColorRes(this, R.color.message_menu_selectable));
            friendText.setText(AppStorage.getStringRes(this, R.string.text_add_friend));
        } else {
            if (panelState == 1) {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_remove_request));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFriendAndRefresh();
                        dismissMenuPopup();
                    }
                });
            } else if (panelState == 2) {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_accept_friend));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyAndSync();
                        dismissMenuPopup();
                    }
                });
            } else {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_add_friend));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkSendResult();
                        dismissMenuPopup();
                    }
                });
            }
            friendRow.setClickable(true);
        }
    }

    /**
     * A uid of -1 is a search row, a uid above 0 is a real contact, and any other uid changes no
     * selection. Synchronized so two selections cannot interleave their updates to the count, the
     * ids and the group.
     */
    private synchronized void onContactSelected(DatContact contact) {
        if (contact.getUid() == -1) {
            stopCountdownPlaceholder();
            searchUser(contact);
            return;
        }
        boolean keepOpen = true;
        if (contact.getUid() > 0) {
            // keepOpen is cleared here because requestGroupId already runs below. Without this the
            // else branch further down would request a second time.
            keepOpen = false;
            ((DatContactAdapter) contactAdapter).markSelected(contact.getUid());
            contactCount = ((DatContactAdapter) contactAdapter).getSelectionCount();
            handleTextChange(contactsView2.getCurrentCompletiontext());
            contactsView2.clearFocus();
            userId = contact.getUid();
            try {
                String[] selected = ((DatContactAdapter) contactAdapter).getSelectedKeys();
                userIds = new JSONArray(selected);
            } catch (Exception ignored) {
            }

            // One recipient reuses that contact's group. Two or more start from group 0 and wait
            // for a new id from requestGroupId.
            if (userIds.length() < 2) {
                switchGroup(contact.getGroupId());
            } else {
                switchGroup(0);
            }
            requestGroupId();
        }

        // The error is shown after the contact is already marked, so the selection count can sit
        // at or above the maximum.
        if (contactCount >= maxContactCount) {
            showRecipientMaxError();
        }

        // History is fetched only for a known group with at most one recipient. Otherwise the
        // countdown placeholder is stopped.
        if (groupId != 0 && contactCount <= 1) {
            fetchMessages(false);
        } else {
            stopCountdownPlaceholder();
            if (keepOpen) {
                requestGroupId();
            }
        }
        contactsView2.invalidate();
        contactsView2.requestLayout();
    }

    /**
     * Writes firstPart, then key, then rest, then a trailer, into one file. Returns null on any
     * exception, so callers must check for null before using the result.
     */
    private File writeEncryptedFile(Object firstPart, byte[] key, Object rest, String filename, boolean isSavingExternal) {
        try {
            File output;
            if (isSavingExternal) {
                File pictureDir = AppStorage.getPublicPicturesDir();
                File dir = new File(pictureDir.getAbsolutePath() + "/bridanor.net");
                dir.mkdirs();
                output = new File(dir, filename);
            } else {
                output = new File(getFilesDir() + "/" + filename);
            }

            OutputStream stream = null;
            // A File first part replaces any existing output through copyFile. The stream then
            // opens in append mode so the key lands after the copied bytes.
            if (firstPart instanceof File) {
                copyFile((File) firstPart, output, true);
                stream = new FileOutputStream(output, true);
            } else if (firstPart instanceof byte[]) {
                // A byte[] first part opens the output without append, which truncates any earlier
                // file of the same name.
                stream = new FileOutputStream(output);
                stream.write((byte[]) firstPart);
            }

            if (key != null && key.length > 0) {
                stream.write(key);
            }

            int restLength = 0;
            if (rest instanceof File) {
                // The stream is closed before copyFile appends through its own channel, so the key
                // bytes are on disk ahead of the copied rest. It is then reopened in append mode
                // for the trailer.
                stream.close();
                copyFile((File) rest, output, false);
                restLength = (int) ((File) rest).length();
                stream = new FileOutputStream(output, true);
            } else if (rest instanceof byte[]) {
                int n = rest == null ? 0 : ((byte[]) rest).length;
                if (n > 0) {
                    stream.write((byte[]) rest);
                    restLength = n;
                } else {
                    restLength = 0;
                }
            }

            // Trailer: "yy" marker followed by the length of the appended data
            int totalLength = restLength + (key != null ? key.length : 0);
            stream.write("yy".getBytes(StandardCharsets.UTF_8));
            stream.write(ByteBuffer.allocate(4).putInt(totalLength).array());
            stream.close();

            if (isSavingExternal) {
                // Only the public pictures copy is announced to the media scanner. The copy in the
                // private files dir stays out of the gallery.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(output)));
            }

            return output;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void setupBlockMenuItem(MenuItem blockMenuItem) {
        if (blockStatus != 1) {
            blockMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_block_user));
            blockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showBlockDialog(true);
                    return false;
                }
            });
        } else {
            blockMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_unblock_user));
            blockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    blockUser(true);
                    return false;
                }
            });
        }
    }

    private void connect() {
        connectSocket(false);
    }

    private void broadcastCurrentDetails() {
        broadcastViewDetails(currentChat.getTimesViewed());
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.j(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_upgrade_pro_video_month)));
        builder.s(AppStorage.getStringRes(this, R.string.text_error));
        builder.d(false);
        builder.k(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.v();
    }

    /**
     * With truncate set, the target is deleted and recreated empty. Otherwise the target is opened
     * for append and its channel moved to the end before the transfer.
     */
    private static void copyFile(File in, File out, boolean truncate) {
        try {
            if (truncate) {
                if (out.exists()) {
                    out.delete();
                }
                out.createNewFile();
            }

            FileChannel inChannel = new FileInputStream(in).getChannel();
            FileChannel outChannel = new FileOutputStream(out, !truncate).getChannel();
            if (!truncate) {
                outChannel.position(outChannel.size());
            }
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
        } catch (Exception ignored) {
        }
    }

    private void setupBlockRow(RelativeLayout blockRow, TextView blockText, Button blockIcon) {
        if (blockStatus != 1) {
            blockText.setText(AppStorage.getStringRes(this, R.string.text_block_user));
            blockRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBlockDialog(true);
                    dismissMenuPopup();
                }
            });
        } else {
            blockText.setText(AppStorage.getStringRes(this, R.string.text_unblock_user));
            blockRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockUser(true);
                    dismissMenuPopup();
                }
            });
        }
    }

    /**
     * No socket is opened while the static isAutoScroll is false or after the screen has closed.
     */
    private void connectSocket(boolean force) {
        if (!isAutoScroll || isClosed) return;

        boolean isNewSdk = Build.VERSION.SDK_INT >= 24;
        // Below API 24 the socket is used only if the remote config flag allows websockets on old
        // phones.
        if (!isNewSdk) {
            if (!com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("android_websocket_old_phones")) return;
        }

        // Any earlier delayed retry is removed first, so at most one is ever queued.
        cancelPendingTask();
        // After more than 5 errors, the reconnect waits 1000 ms. The retry passes force=true so it
        // skips this delay branch instead of deferring forever.
        if (!isClosed && lastErrorCode > 5 && !force) {
            if (handler == null) {
                handler = new Handler();
            }

            // The same Runnable is reused across retries so cancelPendingTask can remove it.
            if (pendingTask == null) {
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        connectSocket(true);
                    }
                };
            }
            handler.postDelayed(pendingTask, 1000);
            return;
        }

        // The old client is closed before a new one opens, so only one socket is ever live.
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }

        openSocket();
    }

    /**
     * Requires currentChat to be non-null. The keys must match those in putMessageExtras.
     */
    private void broadcastViewDetails(int timesViewed) {
        Intent intent = new Intent("net.bridanor.message.details");
        intent.putExtra("messageId", pendingMessageId);
        intent.putExtra("timesViewed", timesViewed);
        intent.putExtra("viewsAllowed", currentChat.viewsAllowed);
        intent.putExtra("timeAllowed", currentChat.timeAllowed);
        intent.putExtra("firstViewedElapsed", currentChat.getTimeOffset());
        sendBroadcast(intent);
    }

    /**
     * The file name carries a millisecond timestamp. If a non-empty file already has that name, a
     * random 0 to 99 is appended to the timestamp with no separator. An existing empty file is
     * reused.
     */
    private File createMediaFile(boolean isVideo, boolean isGif) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String extension = isGif ? "gif" : "jpg";
        String baseName = "image";
        String namePrefix = "image-";
        String suffix = isGif ? ".gif" : ".jpg";

        if (isVideo) {
            baseName = "video";
            extension = "mp4";
            namePrefix = "video-";
            suffix = ".mp4";
        }

        File mediaDir = AppStorage.getPublicPicturesDir();
        File recipientDir = new File(mediaDir.getAbsolutePath() + "/bridanor.net");
        if (!recipientDir.exists()) {
            recipientDir.mkdirs();
        }

        File result = new File(recipientDir, namePrefix + timestamp + suffix);
        if (result.exists() && result.length() > 0) {
            result = new File(recipientDir, baseName + "-" + timestamp + ((int) (Math.random() * 100)) + "." + extension);
        }
        return result;
    }

    /**
     * isSending2 is read as the muted state here and in setupMuteRow. The two must agree.
     */
    private void setupMuteMenuItem(MenuItem muteMenuItem) {
        if (isSending2) {
            muteMenuItem.setIcon(R.drawable.ic_muted);
            muteMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_unmute_notifications));
            muteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    muteGroup();
                    return false;
                }
            });
        } else {
            muteMenuItem.setIcon(R.drawable.ic_unmuted);
            muteMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_mute_notifications));
            muteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showMuteDialog();
                    return false;
                }
            });
        }

        Drawable icon = muteMenuItem.getIcon();
        c0.a_2.n(icon, AppStorage.isDarkMode(this) ? Color.parseColor("#DBDBDB") : Color.argb(255, 0, 154, 255));
    }

    private void setupMuteRow(RelativeLayout muteRow, TextView muteText, Button muteIcon) {
        if (isSending2) {
            muteIcon.setText("\uF346");
            muteText.setText(AppStorage.getStringRes(this, R.string.text_unmute_notifications));
            muteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    muteGroup();
                    dismissMenuPopup();
                }
            });
        } else {
            muteIcon.setText("\uF345");
            muteText.setText(AppStorage.getStringRes(this, R.string.text_mute_notifications));
            muteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMuteDialog();
                    dismissMenuPopup();
                }
            });
        }
    }

    /**
     * Always the same path, so each new video overwrites the previous file.
     */
    private File getVideoFile() {
        return new File(getFilesDir() + "/video.enc");
    }

    /**
     * Only a non-empty file counts as saved, so a zero-length leftover reads as absent.
     */
    private boolean hasSavedImage(int groupId) {
        File groupDir = ensureMessageDirectory(true);
        File imageFile = new File(groupDir, buildFileName(groupId, false));
        return imageFile.exists() && imageFile.length() > 0;
    }

    /**
     * Mode 0 selects views with a range of 0 to 50. Any other mode selects time. The tag 1 marks
     * the active toggle button.
     */
    private void setSliderMode(int mode) {
        if (mode == 0) {
            viewsButton.setTag(1);
            // The backgrounds must be GradientDrawable shapes or these casts throw.
            expireButton.setTag(0);
            ((GradientDrawable) viewsButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected)
            );
            ((GradientDrawable) expireButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.unselected_toggle_bg)
            );
            composeSeekBar.setMax(50);
            composeSeekBar.setProgress(defaultViews2);
        } else {
            expireButton.setTag(1);
            viewsButton.setTag(0);
            // Progress is the list index plus one, so 0 stays free. A defaultTime2 missing from
            // the list gives indexOf -1 and progress 0. For example, the third entry shows as 3.
            composeSeekBar.setMax(timeSliderValues.size());
            composeSeekBar.setProgress(timeSliderValues.indexOf(defaultTime2) + 1);
            ((GradientDrawable) expireButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected)
            );
            ((GradientDrawable) viewsButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.unselected_toggle_bg)
            );
        }
        // The label receives the raw progress value unchanged.
        int labelIndex = 0;
        updateCountLabel(labelIndex + composeSeekBar.getProgress(), mode);
    }

    /**
     * Removes the whole message directory, not a single file, and only for a positive groupId.
     */
    private void deleteTempFile() {
        if (groupId > 0) {
            File messageDir = ensureMessageDirectory(false);
            AppStorage.deleteRecursively(messageDir);
        }
    }

    private void hideOverlay2() {
        if (friendStatusView != null) {
            friendStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * These extras match broadcastViewDetails except timesViewed, which is the larger of the
     * chat's count and resolveColor(pendingMessageId). Requires currentChat to be non-null.
     */
    private void putMessageExtras(Intent intent) {
        int resolvedColor = resolveColor(pendingMessageId);
        intent.putExtra("messageId", pendingMessageId);
        intent.putExtra("timesViewed", Math.max(currentChat.getTimesViewed(), resolvedColor));
        intent.putExtra("viewsAllowed", currentChat.viewsAllowed);
        intent.putExtra("timeAllowed", currentChat.timeAllowed);
        intent.putExtra("firstViewedElapsed", currentChat.getTimeOffset());
        intent.putExtra("messageHandler", new Messenger(createUpdateHandler()));
    }

    /**
     * Hiding is instant. Showing fades three views in, 250 ms each, with starts staggered at 0,
     * 100 and 200 ms, so the last ends at 450 ms.
     */
    private void toggleOptionsPanel() {
        if (contentGroup.getVisibility() == View.VISIBLE) {
            contentGroup.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
            return;
        }

        adjustAvatarMargin();
        contentGroup.setVisibility(View.VISIBLE);
        attachView.setVisibility(View.VISIBLE);
        AlphaAnimation anim;

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(0L);
        headerView.startAnimation(anim);

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(100L);
        anchorView.startAnimation(anim);

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(200L);
        anchorView2.startAnimation(anim);
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished screen alive. The
     * result is dropped if the activity is gone.
     */
    private static class MuteCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageActivity> activityRef;
        private boolean muted;

        private MuteCallback(MessageActivity activity, boolean isMuted) {
            this.activityRef = new WeakReference<MessageActivity>(activity);
            this.muted = isMuted;
        }

        @Override
        public void onSuccess(Object response) {
            MessageActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.refreshMenuItems(this.muted);
            }
        }

        @Override
        public void onFailure(ApiError error) {
        }
    }
}
