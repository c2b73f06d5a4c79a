package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;

import app.call.CallParcel;
import calls.CallSession;
import app.call.CallUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import app.discover.DataListener;
import app.discover.PageSelectListener;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.ResizeAnimation;
import net.bridanor.bridanor.Screenshot;
import net.bridanor.bridanor.ScreenshotAdapter;
import net.bridanor.bridanor.call.VideoCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements DataListener, PageSelectListener {
    private static String messagesSection = "messages";
    private static String peopleSection = "people";
    private static String pageSection = "page";
    private static String pageRemoteSection = "pageRemote";
    private static String peopleRemoteSection = "peopleRemote";
    private int menuState;
    private float avatarScale;
    private String avatarPath;
    private ImageAlbum accountHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Timer refreshTimer;
    private TextView headerText;
    private DrawerLayout drawerLayout;
    private RelativeLayout drawerContent;
    private int drawerWidth;
    private CallSession activeCall = null;
    private MessagesCallback messagesCallback;

    public static class AvatarColors {
        public String color = "";
        public String backgroundColor = "";

        /**
         * The first argument is the background and the second the foreground, which is the reverse
         * of the field order. An empty foreground falls back to "ffffff". An empty background is
         * kept as is. A null color throws.
         */
        public AvatarColors(String b, String c) {
            color = c;
            backgroundColor = b;
            if(color.length() == 0) {
                color = "ffffff";
            }
        }
    }

    private SearchHeaderAdapter pageAdapter;
    private PeopleSection peopleAdapter;
    private MessagesSection messageAdapter;
    public Map<Integer, PageInfo> pagesById;
    private List<Friend> friends;
    private List<Friend> messageList;
    private List<Friend> friendList2;
    private LinearLayoutManager layoutManager;
    private int lastAvatarIndex;
    private ArrayList<Friend> communityItems;
    private String searchQuery;
    private ArrayList<PageInfo> inboxThreads;
    private ArrayList<PageInfo> filteredPages;
    private Friend friendDetails;
    public boolean friendsLoaded;
    private ArrayList<MessageThread> conversations;
    private ArrayList<Integer> filteredMessageIds;
    private ListSectionAdapter feedAdapter;
    public boolean isSearchLoading;
    public boolean dialogShowing;
    private RelativeLayout overlayLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private ListView listView;
    private ScreenshotAdapter contactAdapter;
    private ArrayList<Screenshot> contacts;
    private Button backButton;
    private LinearLayout bottomContainer;
    private LinearLayout contentLayout;
    private LinearLayout footerContainer;
    private MessageThreadAdapter conversationAvatars;
    private ArrayList<MessageThread> friendList;
    private View imageHolder;
    private Button avatarTogglePhotoButton;
    private Button avatarToggleColorButton;
    private GridView avatarColorGrid;
    private Button colorPanel;
    private Button cameraButton;
    private ArrayList<AvatarColors> avatarColorOptions;
    private boolean contactsSelected;
    private boolean friendsEnabled;
    private boolean discoveryTabSelected;
    private AppCompatTextView notificationBadge;
    private JSONObject promoData;
    private View expandContainer;
    private ScrollView scrollView;
    private View avatarCircle;
    private CardView avatarCard;
    int backPressCount;

    /**
     * Expects a JSONArray. On any failure, friendList keeps its previous value.
     */
    private void loadFriends(Object posts) {
        try {
            ArrayList<MessageThread> threads = MessageThread.fromJsonArray((JSONArray) posts);
            conversationAvatars.setItems(threads);

            this.friendList = threads;
        } catch (Exception e) {
        }
    }

    private void fetchFriends() {
        ApiClient.ApiCallback callback = new FriendsCallback(this);
        ApiClient.request("friends", null, callback);
    }

    /**
     * Acts only while the overlay is not visible. The back button is re-enabled only on the path
     * that resets backPressCount.
     */
    private void updateOverlay() {
        if(overlayLayout.getVisibility() != View.VISIBLE) {
            backButton.setEnabled(false);
            if(backPressCount >= 1) {
                backPressCount=0;
                overlayLayout.setVisibility(View.INVISIBLE);
                backButton.setEnabled(true);
            } else if(contactsSelected) {
                overlayLayout.setVisibility(View.GONE);
            } else {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cropAvatar() {
        try {
            // Cut the visible square out of the source image and scale it to the avatar size
            float cropSize = avatarImage.getWidth() / avatarImage.getScale();
            PointF center = avatarImage.getCenter();
            float centerX = center.x;
            float halfSize = cropSize / 2.0F;
            float offsetY = center.y - halfSize;

            // Blocks until the image is decoded, so this method must run off the main thread.
            // startAvatarUpload runs it on a worker. Keying the cache on the file's last-modified
            // time makes a rewritten file load fresh rather than from an earlier cached copy.
            Bitmap b = Glide.with(MainActivity.this).asBitmap().load(avatarPath).signature(new ObjectKey(String.valueOf(new File(avatarPath).lastModified()))).submit().get();

            // Scales the crop to the avatar size. With avatarScale 300 and cropSize 540, the
            // factor is about 0.556 and the result is about 300 x 300. The int casts below drop
            // fractions of a pixel.
            float scaleFactor = avatarScale / cropSize;
            Matrix m = new Matrix();
            m.postScale(scaleFactor, scaleFactor);
            int size = (int) cropSize;
            final Bitmap cropped = Bitmap.createBitmap(b, (int) (centerX - halfSize), (int) offsetY, size, size, m, true);
            if(!b.isRecycled()) {
                b.recycle();
            }

            // This runs on a worker thread, so the view update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProfileAvatar(cropped);
                }
            });

            // JPEG keeps no transparency, so bitmaps with alpha go out as PNG, where the quality
            // value has no effect.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            int quality = 85;
            if(cropped.hasAlpha()) {
                format = Bitmap.CompressFormat.PNG;
                quality = 100;
            }
            cropped.compress(format, quality, bos);
            final byte[] bytes = bos.toByteArray();

            // Sending the bytes on their own thread lets the crop thread end without waiting for
            // the upload.
            new Thread((new Runnable() {
                public void run() {
                    uploadProfileImage(bytes);
                }
            })).start();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(),R.string.error_message_avatar_get), Toast.LENGTH_LONG).show();
                    resetAvatarUi();
                }
            });

        }
    }
    private void resetSearch() {
        isSearchLoading = false;
        String key = peopleRemoteSection;
        feedAdapter.b0(key, 0);
        if (friendDetails != null) {
            feedAdapter.Y(peopleRemoteSection, 0);
        }
        peopleAdapter.y();

        feedAdapter.b0(pageRemoteSection, 0);
        if (inboxThreads.size() > 0) {
            feedAdapter.Z(pageRemoteSection, 0, inboxThreads.size());
        }
        pageAdapter.y();
    }
    /**
     * A link is preferred over a selector. With neither present, nothing happens.
     */
    private void openPromoLink() {
        if(promoData != null) {
            String link = "";
            String selector = "";
            try {
                if(promoData.has("button_link")) {
                    link = promoData.getString("button_link");
                }
                if(promoData.has("button_selector")) {
                    selector = promoData.getString("button_selector");
                }
            } catch(Exception e) {

            }
            if(!link.equals("")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(link));
                startActivity(browserIntent);
            } else if(!selector.equals("")) {
                BridaNor.invokeActivityMethod(MainActivity.this, selector);
            }
        }
    }
    /**
     * menuState is 2 while the width animation runs and 0 once it ends. The drawer is unlocked and
     * given full height only at the end.
     */
    private void animateMenuOpen() {
        Animation resize = new ResizeAnimation(
                drawerContent,
                drawerContent.getWidth(),
                drawerContent.getHeight(),
                drawerWidth,
                drawerContent.getHeight()
        );
        resize.setDuration(250);
        drawerContent.startAnimation(resize);
        resize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuState = 2;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuState = 0;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // This single animation drives the alpha of several views. The nav items fade in while the
        // edit-avatar container fades out by the same amount.
        Animation alphaAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float invertedInterpolatedTime = 1-interpolatedTime;
                findViewById(R.id.navMenuLogout).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuHelp).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuWhiteContainer).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuProfile).setAlpha(interpolatedTime);
                if(notificationCount > 0) {
                    bellBadgeCount.setAlpha(interpolatedTime);
                }
                findViewById(R.id.navMenuEditAvatarContainer).setAlpha(invertedInterpolatedTime);
           }
        };
        alphaAnim.setDuration(200);
        // The fade starts after the 250 ms resize and lasts 200 ms, so the menu is fully shown
        // after about 450 ms.
        alphaAnim.setStartOffset(resize.getDuration());
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.navMenuLogout).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuHelp).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuWhiteContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuProfile).setVisibility(View.VISIBLE);
                if(notificationCount>0) {
                    // The badge is set to zero alpha before it is made visible, so it does not
                    // flash at full opacity before the fade starts.
                    bellBadgeCount.setAlpha(0);
                    bellBadgeCount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.navMenuEditAvatarContainer).setVisibility(View.GONE);
                // Alpha is reset to 1 in both branches, and the badge is hidden again if the count
                // reached zero during the animation.
                if(notificationCount == 0) {
                    bellBadgeCount.setAlpha(1);
                    bellBadgeCount.setVisibility(View.GONE);
                } else {
                    bellBadgeCount.setAlpha(1);
                    bellBadgeCount.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.navMenuWhiteContainer).startAnimation(alphaAnim);
    }
    private void hideSheet() {
        // A resize still running from an earlier call is cancelled, so this one starts from the
        // current height.
        expandContainer.clearAnimation();

        Animation resize = new ResizeAnimation(
                expandContainer,
                expandContainer.getWidth(),
                expandContainer.getHeight(),
                expandContainer.getWidth(),
                0
        );
        resize.setDuration(200);
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(resize.getDuration());
        scrollView.startAnimation(alphaAnim);

        expandContainer.startAnimation(resize);

        resize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container is set to GONE only after its height has reached 0. The scroll
                // view's fade has no fill, so its alpha returns to 1 once the 200 ms are over.
                expandContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }
    /**
     * Paths ending in "mp4" are saved as video-<seconds>.mp4 and anything else as
     * image-<seconds>.jpg. For example, 1234567890123 ms gives "image-1234567890.jpg", so two
     * saves within the same second map to the same path.
     */
    private void saveMediaToGallery(File file) {
        File storageDir = new File(AppStorage.getPublicPicturesDir().getAbsolutePath() +"/bridanor.net");
        storageDir.mkdirs();
        String prefix = "image";
        String suffix = "jpg";
        if(file.getAbsolutePath().endsWith("mp4")) {
            prefix = "video";
            suffix = "mp4";
        }
        File dest = new File(storageDir,prefix+"-"+(System.currentTimeMillis() / 1000L)+"."+suffix);
        try {
            AppStorage.copyFile(file, dest);

            // The scan broadcast makes the copied file appear in gallery apps. Copy failures are
            // ignored.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest));
            sendBroadcast(scanFileIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Type 2 is a friend request and type 1 a screenshot attempt. Any other or unreadable type
     * gives "". If the type reads but the username does not, the text starts with a blank name.
     */
    private String getNotificationText(JSONObject data) {
        int type = 0;
        String username = "";
        try {
            type = data.getInt("type");
            username = data.getString("username");
        } catch(Exception e) {

        }
        if(type == 2) {
            return username + " has sent a friend request.";
        }
        if(type == 1) {
            return username + " attempted a screenshot!";
        }
        return "";
    }

    private int notificationCount = 0;
    private TextView bellBadgeCount;

    private void showHelpDialog() {
        // dialogShowing stays true until the dismiss callback runs. The callback then clears it
        // and continues with continueAfterTour.
        dialogShowing = true;
        new dc.g_2.j_2(MainActivity.this)
                .F(contentLayout)
                .L(Gravity.TOP)
                .G(true)
                .I(Color.WHITE)
                .O(Color.BLACK)
                .K(R.layout.layout_help_social)
                .P(false)
                .N(Color.parseColor(AppStorage.isDarkMode(MainActivity.this)?"#1f1f1f":"#bac2c8"))
                .H(Color.parseColor(AppStorage.isDarkMode(MainActivity.this)?"#2c2c2c":"#FFFFFF"))
                .M(new dc.g_2.k_2() {
                    @Override
                    public void a(dc.g_2 dg) {
                        dialogShowing = false;
                        continueAfterTour();
                    }
                })
                .J()
                .P();
    }
    private void handleNotification(JSONObject data) {
        int type = 0;
        try {
            type = data.getInt("type");
        } catch(Exception ne) {

        }
        // Only friend-request notifications (type 2) refresh the list.
        if(type==2) {
            refreshList();
        }
    }

    /**
     * Entries are appended to any existing contacts, and unreadable entries are skipped. A new
     * adapter is built on every call. The empty view is made visible whatever the count.
     */
    private void populateContacts(JSONArray items) {
        for(int a = 0; a < items.length(); a++) {
            try {
                contacts.add(new Screenshot(items.getJSONObject(a)));
            } catch(Exception e) {

            }
        }
       contactAdapter = new ScreenshotAdapter(MainActivity.this, contacts);
       listView.setAdapter(contactAdapter);

        if(emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    private ListView albumListView;
    private View defaultView;
    private View avatarLabelView;
    private View avatarOverlay;
    private View cropView;
    private Button avatarPickButton;
    private Button avatarRemoveButton;
    private SubsamplingScaleImageView avatarImage;
    private View gridOverlay;
    private int selectedColorIndex;
    private boolean isColorInverted;

    private void resetAvatarUi() {
        avatarPickButton.setEnabled(true);
        avatarRemoveButton.setEnabled(true);
        avatarImage.setEnabled(true);
        avatarOverlay.setVisibility(View.GONE);
    }
    /**
     * Buttons are disabled before the worker starts, so a second crop cannot begin while one is
     * running. They are only enabled again via resetAvatarUi.
     */
    private void startAvatarUpload() {
        disableAvatarButtons();

        new Thread(new Runnable() {
            @Override
            public void run() {
                cropAvatar();
            }
        }).start();
    }
    /**
     * Always the same cache path, so each saved avatar replaces the previous one.
     */
    private File getAvatarFile() {
        return new File(getCacheDir()+"/avatar.jpg");
    }
    /**
     * Fewer than 3 characters empties the results. Lowercasing happens here, so matchesSearch
     * receives a lowercase query.
     */
    private void filterMessages(String query) {
        ArrayList<Integer> oldIds = filteredMessageIds;
        ArrayList<MessageThread> messages = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(MessageThread m : conversationAvatars.items) {
                    if(m.matchesSearch(query.toLowerCase())) {
                        messages.add(m);
                        ids.add(m.gid);
                    }
                }
            } catch(Exception e) {

            }
            conversations=messages;
            filteredMessageIds = ids;
        } else {
            conversations=new ArrayList<MessageThread>();
            filteredMessageIds = new ArrayList<>();
        }
        // The section calls are made only when the result ids change, so an unchanged result list
        // causes no section update.
        if(filteredMessageIds.size()==0 && oldIds.size() > 0){
            feedAdapter.a0(messagesSection, 0, oldIds.size());
        } else if(!oldIds.equals(ids)) {
            feedAdapter.a0(messagesSection, 0, oldIds.size());
            feedAdapter.Z(messagesSection, 0, ids.size());
        }
        messageAdapter.y();
    }

    /**
     * Position 0 shows the colour picker, and any other value shows the photo controls.
     */
    private void selectAvatarTab(int position) {
        if(position==0) {
            avatarToggleColorButton.setBackgroundResource(R.drawable.avatar_seg_colors_selected);
            avatarToggleColorButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.selected_avatar_option, null));
            avatarTogglePhotoButton.setBackgroundResource(R.drawable.avatar_seg_photo_unselected);
            avatarTogglePhotoButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            colorPanel.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            avatarColorGrid.setVisibility(View.VISIBLE);
            imageHolder.setVisibility(View.GONE);
        } else {
            avatarToggleColorButton.setBackgroundResource(R.drawable.avatar_seg_colors_unselected);
            avatarToggleColorButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            avatarTogglePhotoButton.setBackgroundResource(R.drawable.avatar_seg_photo_selected);
            avatarTogglePhotoButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.selected_avatar_option, null));
            colorPanel.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            avatarColorGrid.setVisibility(View.GONE);
            imageHolder.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same rules as filterMessages, but the old and new lists are compared with List.equals
     * instead of by id.
     */
    private void filterPages(String query) {
        ArrayList<PageInfo> oldPages = filteredPages;
        ArrayList<PageInfo> pages = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(PageInfo p : pagesById.values()) {
                    if(p.matchesSearch(query.toLowerCase())) {
                        pages.add(p);
                    }
                }
            } catch(Exception e) {

            }
            filteredPages = pages;
        } else {
            filteredPages = new ArrayList<>();
        }
        if(filteredPages.size()==0 && oldPages.size() > 0){
            feedAdapter.a0(pageSection, 0, oldPages.size());
        } else if(!oldPages.equals(pages)) {
            feedAdapter.a0(pageSection, 0, oldPages.size());
            feedAdapter.Z(pageSection, 0, pages.size());
        }
        pageAdapter.y();
    }
    private void applyTheme(int theme) {
        AppStorage.updateBadgeCount(MainActivity.this, theme);
    }
    private void openBlankActivity() {
        startActivity(new Intent(this, BlankActivity.class));
    }
    public static boolean isInteger(String input) {
        return isIntegerInRadix(input, 10);
    }
    /**
     * Matches from the three lists are appended in order. A friend found in more than one list
     * appears more than once.
     */
    private void filterPeople(String query) {
        ArrayList<Friend> oldPeople = communityItems;
        ArrayList<Friend> people = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(Friend f : friends) {
                    if(f.matchesSearch(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            // Each list is searched in its own try block, so a null list or a failure in one still
            // keeps matches from the others, including those found before the failure.
            try {
                for(Friend f : friendList2) {
                    if(f.matchesSearch(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            try {
                for(Friend f : messageList) {
                    if(f.matchesSearch(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            communityItems = people;
        } else {
            communityItems = new ArrayList<>();
        }
        if(communityItems.size()==0 && oldPeople.size() > 0){
            feedAdapter.a0(peopleSection, 0, oldPeople.size());
        } else if(!oldPeople.equals(people)) {
            feedAdapter.a0(peopleSection, 0, oldPeople.size());
            feedAdapter.Z(peopleSection, 0, people.size());
        }
        peopleAdapter.y();
    }

    /**
     * A negative selectedColorIndex means no preset is chosen and the colours come from the stored
     * profile. If either profile key is missing, toString on the null value throws.
     */
    private void updateAvatarBackground() {
        String bg;
        String color;
        String bgColor;
        if(selectedColorIndex >=0) {
            AvatarColors colors = avatarColorOptions.get(selectedColorIndex);
            if(!isColorInverted) {
                bg = colors.color;
                bgColor = colors.backgroundColor;
            } else {
                bg = colors.backgroundColor;
                bgColor = colors.color;
            }

        } else {
            Map profile = AccountManager.getProfile();
                bgColor = profile.get("profileBGColor").toString();
                color = profile.get("profileColor").toString();
                if(!isColorInverted) {
                    bg = bgColor;
                    bgColor = color;
                } else {
                    bg = color;
                }
        }
        avatarCircle.setBackground(AppStorage.createAvatarDrawable(bg, bgColor));
    }
    /**
     * Does nothing while no call session is held.
     */
    private void startVideoCall(final int userId) {
        if(activeCall == null) {
            return;
        }
        VideoCallActivity callActivity = CallUtils.getActiveCallActivity();
        // Only a live call screen counts. One that is finishing or destroyed falls through and a
        // new screen is started.
        if(callActivity != null && !callActivity.isDestroyed() && !callActivity.isFinishing()) {
            // The call with this user is already running, just bring it up
            if(userId == callActivity.getRemoteUserId()) {
                BridaNor.bringToFront(callActivity);
                return;
            }
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setMessage(AppStorage.formatText(this, AppStorage.getStringRes(this, R.string.message_new_video_call)))
                    .setPositiveButton(AppStorage.getStringRes(this, R.string.text_new_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity current = CallUtils.getActiveCallActivity();
                            if(current != null) {
                                current.finish();
                            }
                            // finish() has already marked the old screen as finishing, so this
                            // second pass skips the dialog and opens the new call.
                            startVideoCall(userId);
                        }
                    })
                    .setNeutralButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
            return;
        }
        Intent intent = new Intent(this, VideoCallActivity.class);
        intent.putExtra("callParcel", CallParcel.create(activeCall.getData()));
        intent.putExtra("callType", 1);
        startActivity(intent);
    }
    /**
     * Accepts one optional leading minus and then any characters Character.digit accepts in the
     * radix. For example, "-12" is true, while "-", "+5" and "" are false. Length is not limited,
     * so a value too large for int or long still passes. A null input throws.
     */
    public static boolean isIntegerInRadix(String input, int radix) {
        if (input.isEmpty()) {
            return false;
        }

        for(int i = 0; i < input.length(); i++) {
            // A leading minus sign is allowed, but not on its own
            if(i == 0 && input.charAt(i) == '-') {
                if(input.length() == 1) {
                    return false;
                } else {
                    continue;
                }
            }

            if(Character.digit(input.charAt(i), radix) < 0) return false;
        }

        return true;
    }
    /**
     * Queries of 3 or more characters start a remote search. Shorter ones only clear the remote
     * results. The previous loading state is captured first because the section calls below depend
     * on it.
     */
    private void applySearch(String query) {
        boolean oldKeyword = isSearchLoading;
        if(query.length() >= 3) {
            isSearchLoading = true;
        } else {
            isSearchLoading = false;
        }
        searchQuery = query;
        if(oldKeyword || friendDetails != null) {
            feedAdapter.b0(peopleRemoteSection,0);
        }
        if(oldKeyword) {
            feedAdapter.b0(pageRemoteSection, 0);
        } else if(!oldKeyword && inboxThreads.size() > 0) {
            feedAdapter.a0(pageRemoteSection, 0, inboxThreads.size() );
        }
        // Remote results from the previous query are dropped before the sections refresh, so stale
        // hits are never shown for the new text.
        friendDetails = null;
        inboxThreads.clear();
        if(isSearchLoading) {
            feedAdapter.Y(peopleRemoteSection, 0);
            feedAdapter.Y(pageRemoteSection, 0);
        }
        peopleAdapter.y();
        pageAdapter.y();
        if(!isSearchLoading) {
            return;
        }

        Map params = new HashMap<>();
        params.put("search", query);
        // Friends mode takes precedence over the discovery tab, and "0" is sent when neither
        // applies.
        String source = "0";
        if(friendsEnabled) {
            source = "1";
        } else if(discoveryTabSelected) {
            source = "2";
        }
        params.put("source", source);
        ApiClient.ApiCallback callback = new SearchCallback(this);
        ApiClient.request("mainSearch", params, callback);
    }
    private boolean isSignedIn() {
        return AccountManager.isHelpScreenSeen();
    }
    private void resetAvatarView() {
        cropView.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        avatarLabelView.setVisibility(View.VISIBLE);
        gridOverlay.setVisibility(View.GONE);
        avatarCard.setVisibility(View.GONE);
        imageHolder.setAlpha(1);
        avatarImage.v0();
        avatarImage.invalidate();
        // This is only a hint to the runtime to reclaim the released image memory now. Collection
        // is not guaranteed.
        System.gc();
    }
}
