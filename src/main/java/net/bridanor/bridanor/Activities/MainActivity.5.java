package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.R;

import base.BaseActivity;
import app.call.CallParcel;
import listeners.MainCallbacks;
import app.discover.PageSelectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements PageSelectListener, MainCallbacks {

    private int avatarCellSize;
    private  ArrayList<ImageAlbum> albums;
    private ArrayList<AvatarColors> avatarColorOptions;
    public boolean dialogShowing;
    private ImageAlbum accountHelper;
    private GridView avatarColorGrid;
    private ListView albumListView;
    private GridView albumImageGrid;
    private TextView albumTitle;
    private CardView avatarCard;
    private Timer refreshTimer;
    private Timer pollTimer;
    /**
     * Request code used when starting the camera capture activity.
     */
    static int avatarRequestCode = 82;
    private SubsamplingScaleImageView avatarImage;
    private View imageHolder;
    private int selectedColorIndex;
    private boolean isColorInverted;
    private Button colorPanel;
    private Button cameraButton;
    private View avatarOverlay;
    private Bitmap currentBitmap;
    private String avatarPath;
    private Button avatarPickButton;
    private Button avatarRemoveButton;
    private TextView photoOptionTitle;
    private View avatarLabelView;
    private TabLayout tabLayout;
    private View defaultView;
    private View cropView;
    private TextView cameraIcon;
    private View avatarCircle;
    private View gridOverlay;
    private TextView headerText;
    private Button notificationBell;
    private TextView bellBadgeCount;
    private TextView errorText;
    private AppCompatTextView notificationBadge;
    private RelativeLayout rootLayout;
    private PageInfoView pageInfoView;
    private LinearLayout headerContainer;
    private TabLayout.Tab myPagesTab;
    private TaskHandler taskHandler;
    private boolean contactsSelected;
    int currentTab;
    int discoverBadgeCount;
    private int notificationCount = 0;
    private CallParcel pendingCall = null;
    private Boolean avatarSelected;
    private int lastAvatarIndex;
    private List<Friend> friendList2;
    private List<Friend> friends;
    private List<Friend> messageList;
    private class SearchPeopleViewHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView nameText;
        protected Button actionButton;
        protected ProgressBar progressBar;

        public SearchPeopleViewHolder(View itemView) {
            super(itemView);
            avatarCard = (CardView) itemView.findViewById(R.id.searchPeopleAvatarCard);
            avatarImage = (ImageView)itemView.findViewById(R.id.searchPeopleAvatarImageView);
            nameText = (TextView)itemView.findViewById(R.id.searchPeopleTextView);
            actionButton = (Button)itemView.findViewById(R.id.searchPeopleButton);
            progressBar = (ProgressBar)itemView.findViewById(R.id.searchPeopleProgressBar);
        }
    }

    public static class AvatarColors {
        /**
         * Arguments are background first, then foreground; foreground goes into color. An empty
         * foreground falls back to white ("ffffff"), so color is never empty.
         */
        public AvatarColors(String background, String foreground) {
            this.color = foreground;
            this.backgroundColor = background;
            if (foreground.length() == 0) {
                this.color = "ffffff";
            }
        }

        public String color = "";
        public String backgroundColor = "";
    }

    public class ColorGridAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<AvatarColors> colors;

        public ColorGridAdapter(Context context, ArrayList<AvatarColors> colors) {
            this.context = context;
            this.colors = colors;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(avatarCellSize, avatarCellSize));
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (ImageView) convertView;
            }
            MainActivity.AvatarColors avatarColors = colors.get(position);
            imageView.setBackground(AppStorage.avatarBackground(avatarColors.color, avatarColors.backgroundColor));
            return imageView;
        }
    }

    private void loadPersonAvatar(SearchPeopleViewHolder holder, final Friend p) {
        String pid = friendKey(p);
        String hid = (holder.avatarCard.getTag() != null) ? (String) holder.avatarCard.getTag() : "";
        // The card's tag identifies the person whose avatar the holder already shows. A match
        // means the holder was rebound to the same person and nothing is reloaded.
        if (pid.equals(hid)) {
            return;
        }
        // The previous image is cleared first so a reused holder never shows another person's
        // photo while the new one loads.
        holder.avatarImage.setImageDrawable(null);
        holder.avatarImage.setBackground(p.getAvatarBackground());
        try {
            // With no profile image only the coloured background shows. A failed load also leaves
            // just the background.
            if (p.profileImage > 0) {
                RequestBuilder rm = (RequestBuilder) Glide.with(getBaseContext()).f()
                        .load(AccountManager.avatarUrl(p.uid, p.profileImage)).f();
                rm.into(holder.avatarImage);
            }
        }
        catch (Exception e) {
        }
    }


    private void setFriendTabCount(int count) {
        TextView tv = (TextView) tabLayout.getTabAt(0).d().findViewById(R.id.tabNotificationCount);
        if (count > 0) {
            tv.setVisibility(View.VISIBLE);
            // Counts of 10000 and above use the compact PageHelper format. Zero or negative hides
            // the badge.
            tv.setText(count >= 10000 ? PageHelper.formatCount(count) : String.valueOf(count));
        }
        else {
            tv.setVisibility(View.GONE);
        }
    }

    private void flashAlbumTitle(final String newTitle) {
        // Cancels a flash still running, so quick album switches do not leave two animations
        // fighting over the text colour.
        albumTitle.clearAnimation();
        // Alpha falls from 255 to 0 over one 200ms pass (t = 0 gives 255, t = 1 gives 0). The
        // reverse repeat then brings it back, so the whole flash takes 400ms.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int color = ((int)(255f * (float)(1.0f - interpolatedTime)));
                albumTitle.setTextColor(Color.argb(color, 255, 255, 255));
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // The title is swapped at the repeat, when the text is fully transparent, so the
                // change happens while it is invisible.
                albumTitle.setText(newTitle);
            }
        });
        a.setDuration(200);
        a.setRepeatCount(1);
        a.setRepeatMode(Animation.REVERSE);
        albumTitle.startAnimation(a);
    }

    private void setNotificationTabCount(int count) {
        TextView tv = (TextView) myPagesTab.d().findViewById(R.id.tabNotificationCount);
        if (count > 0) {
            tv.setVisibility(View.VISIBLE);
            // Same rule as the friends tab: compact format from 10000, hidden at zero or below.
            String ce = count >= 10000 ? PageHelper.formatCount(count) : String.valueOf(count);
            tv.setText(ce);
        }
        else {
            tv.setVisibility(View.GONE);
        }
    }

    private void loadFriendsCache() {
        String feedCache = CacheStore.get("friends");
        if (feedCache != null && feedCache.length() > 0) {
            try {
                JSONObject obj = new JSONObject(feedCache);
                // The lists are created only when missing, so loadFriendData always has lists to
                // work with. A missing or empty cache leaves them untouched, and a parse error is
                // ignored.
                if (friendList2 == null) {
                    friendList2 = new ArrayList<>();
                }
                if (friends == null) {
                    friends = new ArrayList<>();
                }
                if (messageList == null) {
                    messageList = new ArrayList<>();
                }
                loadFriendData(obj);
            } catch (Exception e) {
            }
        }
    }

    private void setFriendRequestCount(int count) {
        // Only exactly zero hides the count. Negative values are shown as text.
        if (count == 0) {
            errorText.setVisibility(View.GONE);
        }
        else {
            errorText.setText(count + "");
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void setTabTextColor(int tabIndex, int color) {
        View v = tabLayout.getTabAt(tabIndex).d();
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setTextColor(color);
    }

    private void loadCachedPages() {
        String pagesCache = CacheStore.get("pages");
        if (pagesCache != null && pagesCache.length() > 0) {
            try {
                JSONArray obj = new JSONArray(pagesCache);
                loadConversationIds(obj);
            } catch (Exception e) {
            }
        }
    }

    private void onTabPositionChanged(int position) {
        // The contact search filter is cleared only when contacts are selected and the user moves
        // to tab 0 or 1.
        if (contactsSelected && position < 2) {
            clearSearchFilter();
        }
    }

    private void loadAlbumImage(String path) {
        avatarPath = path;
        System.gc();
        avatarOverlay.setVisibility(View.VISIBLE);
        avatarImage.v0();
        avatarImage.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        avatarImage.setImage(ImageSource.n(path));
        avatarImage.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void a(Exception e) {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {

            }

            // Callback e hides the progress overlay once the image is ready. Callback f reports
            // the error and returns the editor to its default view.
            @Override
            public void e() {
                avatarOverlay.setVisibility(View.GONE);
            }

            @Override
            public void f(Exception e) {
                Toast.makeText(getBaseContext(), "Error loading Image", Toast.LENGTH_SHORT).show();
                avatarOverlay.setVisibility(View.GONE);
                resetAvatarView();
            }

            @Override
            public void d(Exception e) {

            }
        });
        // The previous bitmap is released only after the new image source is set. The field is
        // then nulled so it is not recycled twice.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        System.gc();
    }

    private void setProfileAvatar(Bitmap bm) {
        try {
            ImageView profileImage = (ImageView) findViewById(R.id.navMenuProfileImage);
            CardView cv = (CardView)profileImage.getParent();

            profileImage.setImageBitmap(bm);
            // Half of the 48dp size as the radius turns the card into a circle around the profile
            // image.
            cv.setRadius(BridaNor.dpToPx(48) / 2.0f);
            RoundedBitmapDrawable corner = RoundedBitmapDrawableFactory.create(BridaNor.getInstance().getResources(), bm);
            corner.e(true);
            avatarCircle.setBackground(corner);
            System.gc();
        }
        catch (Exception e) {
        }
    }

    private void handleIncomingIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("notification", false)) {
                    // we are coming from notification
                    HashMap<String, Object> notification = (HashMap<String, Object>) intent.getExtras().get("remoteData");
                    if (notification != null) {
                        BridaNor.handleNotification(notification, BridaNor.getNotificationType(notification));
                    }
                }
            }
            // Call extras are checked on their own, even when the notification branch ran.
            // pendingCall is replaced on every intent with extras, and becomes null if no
            // callParcel is present.
            if (intent.getExtras() != null) {
                    pendingCall = (CallParcel) intent.getParcelableExtra("callParcel");
                    boolean isMissedCall = intent.getBooleanExtra("isFromMissedCallNotification", false);
                    if(isMissedCall) {
                        showMissedCallDialog();
                    }
            }
        } catch (Exception ex) {
            // Ignored error
        }
    }

    private void setupAvatarColorPicker() {
        // Tablets get 6 columns, other devices 4.
        boolean isTablet = BridaNor.getAppContext().getApplicationContext().getResources().getBoolean(R.bool.isTablet);
        int columns = 4;
        if (isTablet) {
            columns = 6;
        }
        avatarColorGrid = (GridView)findViewById(R.id.navMenuEditAvatarColorOptions);
        final MainActivity activity = this;
        avatarColorGrid.setNumColumns(columns);
        // Cell size splits the screen width into equal square swatches after reserving 5dp per
        // column for spacing. For example, 4 columns on a 1080px-wide screen where 20dp is 60px
        // gives (1080 - 60) / 4 = 255px per cell.
        avatarCellSize = (int)Math.floor((BridaNor.getScreenWidth() - (BridaNor.dpToPx(5 * columns))) / (columns));


        // The grid position of a swatch is its index in this list, and saveProfileColors reads it
        // back by that index. Reordering or inserting entries changes which colours an already
        // stored selectedColorIndex refers to.
        avatarColorOptions = new ArrayList<MainActivity.AvatarColors>();

        avatarColorOptions.add(new AvatarColors("ff6666", "ffffff"));
        avatarColorOptions.add(new AvatarColors("ff6666", "ffcccc"));
        avatarColorOptions.add(new AvatarColors("0066ff", "66ccff"));
        avatarColorOptions.add(new AvatarColors("00cc66", "99ffcc"));
        avatarColorOptions.add(new AvatarColors("ffcc00", "ffff99"));
        avatarColorOptions.add(new AvatarColors("ff6600", "ffcc99"));
        avatarColorOptions.add(new AvatarColors("00ccff", "0099cc"));
        avatarColorOptions.add(new AvatarColors("ff9966", "cc3366"));
        avatarColorOptions.add(new AvatarColors("33ffff", "ff3333"));
        avatarColorOptions.add(new AvatarColors("669999", "ccffff"));
        // From here on the foreground is left empty, so the AvatarColors constructor fills in
        // white text.
        avatarColorOptions.add(new AvatarColors("8FF5FA","")); //LIGHT BLUE
        avatarColorOptions.add(new AvatarColors("3399CC","")); //blue
        avatarColorOptions.add(new AvatarColors("004C7F","")); //DARK BLUE
        avatarColorOptions.add(new AvatarColors("8FFA8F","")); // light green
        avatarColorOptions.add(new AvatarColors("33CC33","")); //green
        avatarColorOptions.add(new AvatarColors("007F00","")); // dark green
        avatarColorOptions.add(new AvatarColors("FFFA8F","")); //light yellow
        avatarColorOptions.add(new AvatarColors("FFCC33","")); //yellow
        avatarColorOptions.add(new AvatarColors("B27F00","")); //dark yellow
        avatarColorOptions.add(new AvatarColors("FF8FFF","")); //light pink
        avatarColorOptions.add(new AvatarColors("ff33ff","")); //pink
        avatarColorOptions.add(new AvatarColors("B200B2","")); //dark pink
        avatarColorOptions.add(new AvatarColors("FA8F5C","")); //salmon
        avatarColorOptions.add(new AvatarColors("CC3300","")); //red
        avatarColorOptions.add(new AvatarColors("7f0000","")); //dark red



        ColorGridAdapter adapter = new ColorGridAdapter(this, avatarColorOptions);
        avatarColorGrid.setAdapter(adapter);

        avatarColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                isColorInverted = false;
                selectedColorIndex = position;
                activity.updateAvatarBackground();
                // Colours are only saved immediately while no photo avatar is selected. A new
                // swatch always starts uninverted.
                if(!avatarSelected)
                    saveProfileColors();
            }

        });

        cameraButton = (Button)findViewById(R.id.navMenuEditAvatarActionCamera);
        colorPanel = (Button)findViewById(R.id.navMenuEditAvatarActionInvert);
        cameraButton.setTypeface(BridaNor.getButtonTypeface());
        colorPanel.setTypeface(BridaNor.getButtonTypeface());
        colorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isColorInverted = !isColorInverted;
                activity.updateAvatarBackground();
                if(!avatarSelected)
                    saveProfileColors();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without camera permission this only asks for it with request code 200. Capture
                // runs only when the permission is already granted.
                if (ContextCompat.checkSelfPermission((Activity)activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions((Activity)activity,
                            new String[]{Manifest.permission.CAMERA},
                            200);
                }
                else {
                    activity.launchCameraCapture();
                }
            }
        });
    }

    private void updateNotificationCount(int updatedCount) {

        // An unchanged count returns early and skips the UI updates.
        if (updatedCount == this.notificationCount) {
            return;
        }

        this.notificationCount = updatedCount;

        if (this.notificationBadge != null) {
            // The main badge caps at "999+" from 1000 up, while the bell badge shows the full
            // number. INVISIBLE rather than GONE keeps their layout space at zero.
            String content = "" + (this.notificationCount < 1000 ? this.notificationCount : "999+");
            this.notificationBadge.setText(content);
            this.notificationBadge.setVisibility(this.notificationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.bellBadgeCount != null) {
            this.bellBadgeCount.setText((this.notificationCount) + "");
            this.bellBadgeCount.setVisibility(this.notificationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.notificationBell != null) {
            this.notificationBell.setTextColor(ResourcesCompat.getColor(getResources(),
                    this.notificationCount > 0 ? R.color.notification_bell_active : R.color.notification_bell_inactive, null));
        }
    }

    private void loadCachedMessages() {
        String messagesCached = CacheStore.get("messages");
        // A missing or empty cache is a no-op, and a parse error is ignored.
        if (messagesCached != null && !messagesCached.isEmpty()) {
            try {
                JSONArray obj = new JSONArray(messagesCached);
                loadFriends(obj);
            } catch (Exception e) {
            }
        }
    }

    private void setupAvatarPhotoEditor() {
        avatarPickButton = (Button)findViewById(R.id.navMenuEditAvatarPhotoOptionSave);
        avatarRemoveButton = (Button)findViewById(R.id.navMenuEditAvatarPhotoOptionCancel);
        photoOptionTitle = (TextView)findViewById(R.id.navMenuEditAvatarPhotoOptionTitle);
        cropView = (View)findViewById(R.id.navMenuEditAvatarPhotoOptionHolder);
        defaultView = (View)findViewById(R.id.navMenuEditAvatarOptionHolder);
        gridOverlay = (View)findViewById(R.id.navMenuEditAvatarGridOverlay);
        avatarCard = (CardView)findViewById(R.id.navMenuEditAvatarPhotoView);
        avatarImage = (SubsamplingScaleImageView)findViewById(R.id.navMenuEditAvatarPhotoImageView);
        avatarOverlay = (View)findViewById(R.id.navMenuEditAvatarProgressHolder);
        // The crop card's corner radius is half of avatarCircle's height, so avatarCircle must
        // already be set when this runs.
        avatarCard.setRadius(avatarCircle.getLayoutParams().height / 2.0f);
        avatarImage.setZoomEnabled(true);
        // Zoom is allowed down to 0.1 scale, with center-crop as the minimum scale type.
        avatarImage.setMinScale(0.1f);
        avatarImage.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        avatarPickButton.setTypeface(BridaNor.getButtonTypeface());
        avatarRemoveButton.setTypeface(BridaNor.getButtonTypeface());
        photoOptionTitle.setTypeface(BridaNor.getTitleTypeface());

        avatarRemoveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetAvatarView();
            }
        });
        avatarPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAvatarUpload();
            }
        });

        imageHolder = (View)findViewById(R.id.navMenuEditAvatarImageHolder);

        albumListView = (ListView)findViewById(R.id.navMenuEditAvatarAlbumOptions);
        albumListView.setItemsCanFocus(true);

        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The chosen album is kept so that taps in the image grid resolve positions
                // against this album's imagePaths.
                accountHelper = albums.get(position);
                showMediaGrid(accountHelper);
                AppStorage.switchViews(albumListView, albumImageGrid);
                flashAlbumTitle(accountHelper.name);
            }
        });

        albumImageGrid = (GridView)findViewById(R.id.navMenuEditAvatarAlbumImageOptions);
        boolean isTablet = BridaNor.getAppContext().getApplicationContext().getResources().getBoolean(R.bool.isTablet);
        int columns = 4;
        if (isTablet) {
            columns = 6;
        }
        albumImageGrid.setNumColumns(columns);
        albumImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Switches from the default options to crop mode before loading, so the progress
                // overlay appears over the crop card.
                cropView.setVisibility(View.VISIBLE);
                defaultView.setVisibility(View.INVISIBLE);
                cameraButton.setVisibility(View.GONE);
                avatarLabelView.setVisibility(View.GONE);
                gridOverlay.setVisibility(View.VISIBLE);
                imageHolder.setAlpha(0.5f);
                avatarCard.setVisibility(View.VISIBLE);
                loadAlbumImage((String) accountHelper.imagePaths.get(position));
            }
        });

        albumTitle = (TextView)findViewById(R.id.navMenuEditAvatarImageOptionsHeader);
    }

    private void saveProfileColors() {
        String color = "";
        String backgroundColor = "";
        // A negative index means no swatch was picked in this session. In that case the colours
        // come from the stored user info, whose profileColor and profileBGColor entries must both
        // be present.
        if (selectedColorIndex >= 0) {
            AvatarColors a = avatarColorOptions.get(selectedColorIndex);
            // With a swatch, inversion simply swaps its foreground and background.
            color = !isColorInverted ? a.color : a.backgroundColor;
            backgroundColor = !isColorInverted ? a.backgroundColor : a.color;
        }
        else {
            // No swatch picked: take the colours stored on the profile
            Map<?, ?> map = AccountManager.getUserInfo();
            String profileColor = map.get("profileColor").toString();
            backgroundColor = map.get("profileBGColor").toString();
            color = !isColorInverted ? backgroundColor : profileColor;
            if (!isColorInverted) {
                backgroundColor = profileColor;
            }
        }

        // The local account colours and the nav menu avatar are updated before the server is told,
        // so the UI changes even if the send fails.
        AccountManager.setProfileColors(
                AccountManager.getUsername(), backgroundColor, color);

        setProfileImageDefault(R.id.navMenuProfileImage);

        Map<String, Object> options = new HashMap<String, Object>(0);
        options.put("action", "1");
        options.put("profileBGColor", backgroundColor);
        options.put("profileColor", color);
        ApiClient.send("profileColor", options);

        // Clears the photo-avatar flag, so later swatch or invert taps keep saving colours.
        this.avatarSelected = false;
    }

    public void openPageByAlias(String alias, String code) {
        // The blank screen is opened before the asynchronous alias lookup. The code is also stored
        // on the callback for use when the response arrives.
        openBlank();
        Map<String, Object> options = new HashMap<String, Object>(0);
        options.put("pageAlias", alias);
        options.put("pageCode", code);
        PageLookupCallback pageLookupCallback = new PageLookupCallback(this);
        pageLookupCallback.pageCode = code;
        ApiClient.request("pageAlias", options, pageLookupCallback);
    }


    public void openPageActivity(int pageId, int messageId) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("pageId", pageId);
        intent.putExtra("messageId", messageId);
        startActivity(intent);

    }


    /**
     * Any existing refresh timer is stopped first so only one poll loop runs. The first request
     * fires immediately, then every 10 seconds on the Timer's background thread, not the UI
     * thread.
     */
    public void startPolling() {
        stopRefreshTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                requestMessages();
            }
        };
        refreshTimer = new Timer();

        // scheduling the task at interval
        refreshTimer.scheduleAtFixedRate(task, 0, 10000);
    }

    public void setMessageCount(int count) {
        if (count == 0) {
            headerText.setVisibility(View.GONE);
        }
        else {
            headerText.setText(count + "");
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        // we are coming from deeplink
        try {

            if (intent.getData() != null) {
                Uri data = intent.getData();
                if ((data.getScheme().equals("bridaNor")) && (data.getHost().equals("page"))) {
                    List<String> parts = intent.getData().getPathSegments();
                    int linkPageId = 0;
                    if (parts != null && parts.size() > 0) {
                        // A non-numeric first segment throws and is swallowed. An id of zero or
                        // less is ignored.
                        linkPageId = Integer.parseInt(parts.get(0));
                    }
                    if (linkPageId > 0) {
                        refreshGroup(linkPageId);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    public void launchCameraCapture() {
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("android.intent.extra.quickCapture",true);
        // Nothing happens when no app can handle the capture intent.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = getAvatarFile();
            try {
                // Starts from a fresh empty file so the camera writes into a clean target.
                if (photoFile.exists()) {
                    photoFile.delete();
                }
                photoFile.createNewFile();
                // This authority has to match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "net.bridanor.bridanor.fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            catch (Exception ex) {
            }
            // If preparing the file failed, the camera is still launched but without EXTRA_OUTPUT.
            startActivityForResult(cameraIntent, avatarRequestCode);
        }
    }

    /**
     * Unlike startPolling, the first fetch waits a full minute, then repeats every 60 seconds on
     * the timer thread.
     */
    public void startSessionTimer() {
        stopPollTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                fetchPages();
            }
        };
        pollTimer = new Timer();

        // scheduling the task at interval
        pollTimer.scheduleAtFixedRate(task, 60000, 60000);
    }

    public void updateUsernameLabel() {
        TextView label = (TextView) findViewById(R.id.navMenuUsername);
        if (label != null) {
            label.setText(AccountManager.getUsername());
        }
    }

    @Override
    public void onPageSelected(PageInfo pageInfo) {
        pageInfoView.showPage(pageInfo);
    }

    public void openPageByIdOrAlias(String pageIdOrAlias, String pageCode) {
        // A numeric id is only opened directly when the page is already known locally. Anything
        // else, including unknown numeric ids, goes through the alias lookup.
        if (isInteger(pageIdOrAlias)) {
            int pageId = Integer.parseInt(pageIdOrAlias);
            if (PageHelper.getPage(pageId) != null) {
                refreshGroup(pageId);
                return;
            }
        }
        openPageByAlias(pageIdOrAlias, pageCode);
    }

}
