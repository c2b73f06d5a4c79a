/*
 * Lets the signed-in user create a new page or edit one they own, on one screen whose mode comes
 * from the "pageId" intent extra: 0 shows the create form, and a positive id loads that page for
 * editing. Page details are read first from CacheStore and then from the "pageInfo" API call.
 * applyPageInfo copies them into fields, and onPageLoaded pushes those fields to the views, or
 * closes the screen when the user is not the owner. Edits to the title, description, switches,
 * tags or images set the dirty flag and call updateCreateButtonState, which drives the single
 * create/save button. That button either creates the page through PageHelper or posts
 * "pageSettings", while picked images are sent on a background thread as one multipart upload
 * whose returned ids are broadcast and handed to an open PageActivity. Moderators live in a list
 * shown by a grid adapter and are also changed by a local broadcast receiver registered when the
 * moderator picker opens.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.xiaofeng.flowlayoutmanager.Alignment;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PageAdminActivity extends BaseActivity {
    /**
     * Zero means create mode. It is read from the intent in onCreate and replaced with the
     * server's id when CreatePageCallback succeeds, so every later request that sends "pageId",
     * including the image upload, targets the newly created page.
     */
    private int pageId = 0;

    private Button backButton;
    private ScrollView scrollView;
    private LinearLayout scrollContentView;
    private RelativeLayout createHolder;
    private Button createPageButton;
    private ProgressBar createProgressBar;
    private TextView tagTextView;
    private EditText tagEdit;
    private Button inviteButton;
    private RelativeLayout allUsersButton;
    private RelativeLayout suspendedUsersButton;
    private RelativeLayout bannedUsersButton;
    private RelativeLayout cancelButton;
    private TextView cancelIcon;
    private TextView cancelText;
    private View deletePageHolder;
    private Button deletePageButton;
    private RelativeLayout loadingScreen;

    private LinearLayout membersView;
    private RelativeLayout readOnlyReplyHolder;
    /**
     * Backing list for ModeratorAdapter. The adapter shows one extra trailing "add" tile, so an
     * adapter position equal to this list's size is not a moderator.
     */
    public ArrayList<PageModerator> moderators = new ArrayList<PageModerator>();

    private RecyclerView tagRecyclerView;
    private FlowLayoutManager tagLayoutManager;
    private TagAdapter tagAdapter;

    private RecyclerView moderatorsRecyclerView;
    private RelativeLayout moderatorsHolder;
    private GridLayoutManager moderatorsLayoutManager;
    private ModeratorAdapter moderatorAdapter;
    private ImageView bannerImage;
    private CardView avatarCardView;
    private ImageView avatarImage;
    private View avatarBorderBackground;
    /**
     * Filled in onActivityResult with a crossed pairing: a banner pick (target 1) is stored in
     * avatarUri and shown in bannerImage, and an avatar pick is stored in bannerUri and shown in
     * avatarImage. AvatarBannerUploader follows the same pairing, so each picture still ends up in
     * the form part matching where it was shown.
     */
    private Uri avatarUri = null;
    private Uri bannerUri = null;

    /**
     * Computed once in setupModeratorsView from the screen width; it is also passed to
     * GridSpacingDecoration so spacing and layout agree on the span count.
     */
    private int moderatorColumns = 0;

    private RelativeLayout sharingView;
    private TextView sharingTitleView;
    private Button sharingButton;
    private TextView sharingDescriptionView;
    private TextView moderatorsTitleView;

    private RelativeLayout editAvatarButton;
    private TextView editAvatarIcon;
    private TextView editAvatarText;
    private RelativeLayout editBannerButton;
    private TextView editBannerIcon;
    private TextView editBannerText;
    private TextView titleView;

    private EditText titleEdit;
    private EditText descriptionEdit;
    /**
     * True while updateHeader writes server values into the title and description views, so their
     * afterTextChanged handlers skip refreshing the button.
     */
    private boolean updatingTitle;

    private String currentUsername = "";
    private TextView creatorView;
    private TextView memberCountView;
    private TextView allUsersCountView;
    private TextView suspendedCountView;
    private TextView bannedCountView;

    // settings
    private Switch searchSwitch;
    private Switch approvalSwitch;
    private Switch inviteSwitch;
    private Switch usernameSwitch;
    private Switch hideMembersSwitch;
    private Switch readOnlySwitch;
    private Switch readOnlyReplySwitch;
    private Switch modsPinSwitch;

    /**
     * Defaults used in create mode. For an existing page, applyPageInfo overwrites them from the
     * "settings" object, and setupSettingsSwitches copies them into the switches.
     */
    private boolean searchable = true;
    private boolean approval = false;
    private boolean inviteEnabled = true;
    private boolean usernameDisplayed = true;
    private boolean readOnly = false;
    private boolean readOnlyReply = false;
    private boolean hideMembers = false;
    private boolean modsPin = true;
    private ArrayList<String> tags = new ArrayList<String>();
    private LinearLayout additionalSettingsView;

    private int memberCount = 0;
    /**
     * Compared with AccountManager.getUserId() in onPageLoaded; it stays 0 until page info
     * arrives.
     */
    public int pageOwnerUid = 0;

    /**
     * Set by a new image pick. The upload thread's final UI step clears them again after a
     * successful response.
     */
    private boolean bannerChanged = false;
    private boolean avatarChanged = false;

    /**
     * Zero means no image is known yet; loadBannerImage and loadAvatarImage return early in that
     * case.
     */
    private int bannerPhotoId = 0;
    private int avatarPhotoId = 0;
    /**
     * Height of the scroll view measured shortly after creation. setupScrollListener uses it as
     * the baseline to tell when the view has been squeezed.
     */
    private int scrollHeight = 0;
    private String title = "";
    private String description = "";
    /**
     * Marks unsaved edits. It enables the save button in edit mode and changes the colour chosen
     * by setCreateButtonColor; it is cleared when a save succeeds or a new page is shown.
     */
    private boolean dirty = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set while setupSettingsSwitches calls setChecked, so restoring stored values does not count
     * as a user edit.
     */
    private boolean suppressListeners = false;
    /**
     * Kept across the permission prompt, so onRequestPermissionsResult can call pickImage again
     * with the same target.
     */
    private int pendingPickTarget = 0; // 1=banner, 2=avatar
    /**
     * Null whenever no receiver is registered; unregisterModeratorReceiver relies on this to avoid
     * unregistering twice.
     */
    private BroadcastReceiver moderatorReceiver;
    /**
     * Matched in onActivityResult to pick out the gallery chooser's result.
     */
    private static int imagePickRequestCode = 34567;

    /**
     * Unregisters any earlier receiver first, so at most one is live even if the add-moderator
     * tile is tapped repeatedly.
     */
    private void registerModeratorReceiver() {
        unregisterModeratorReceiver();
        moderatorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("net.bridanor.page.moderator".equals(intent.getAction())) {
                    // Missing extras default to 0. Action 0 or a non-positive uid matches neither
                    // branch, so the broadcast is ignored.
                    int action = intent.getIntExtra("action", 0);
                    int uid = intent.getIntExtra("uid", 0);

                    // add
                    if (action == 1 && uid > 0) {
                        // The moderator is built from the intent extras before the duplicate scan
                        // below, which returns without adding when the uid is already in the list.
                        PageModerator mod = new PageModerator();
                        mod.id = uid;
                        mod.username = intent.getStringExtra("username");
                        mod.name = intent.getStringExtra("name");
                        mod.profileImage = intent.getIntExtra("profileImageId", 0);
                        mod.profileBgColor = intent.getStringExtra("profileBGColor");
                        mod.profileColor = intent.getStringExtra("profileColor");
                        mod.modInvited = true;
                        for (int mi = 0; mi < moderators.size(); mi++) {
                            if (moderators.get(mi).id == uid)
                                return;
                        }
                        moderators.add(mod);
                        // The new moderator goes in at the old size, which is where the add tile
                        // sat, so the tile moves one position to the end.
                        moderatorAdapter.notifyItemInserted(moderators.size() - 1);
                    }
                    // delete
                    else if (action == -1 && uid > 0) {
                        for (int mi = 0; mi < moderators.size(); mi++) {
                            if (moderators.get(mi).id == uid) {
                                // Only the first entry with this uid is removed, and the adapter
                                // is told the exact index so it can animate the removal.
                                moderators.remove(mi);
                                moderatorAdapter.notifyItemRemoved(mi);
                                return;
                            }
                        }
                    }
                }
            }
        };
        // Listens only for the page-moderator action, through the app's helper for receivers that
        // are not exported.
        AppStorage.registerNotExportedReceiver(this, moderatorReceiver,
                new IntentFilter("net.bridanor.page.moderator"));
    }

    /**
     * Builds the moderator grid. The column count is derived from the screen width and then shared
     * by the layout manager and the spacing decoration.
     */
    private void setupModeratorsView()
    {
        moderatorsHolder = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminModerators);
        moderatorsTitleView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminModeratorsTextView);
        moderatorsTitleView.setTypeface(BridaNor.getBarlowMedium());

        moderatorsRecyclerView = (RecyclerView)findViewById(net.bridanor.bridanor.R.id.pageAdminModeratorsRecyclerView);

        // set default value
        float marginDp = 10;
        float columnDp = 60;
        // The usable width is the screen width less 24dp. Adding one 10dp margin lets the last
        // column go without trailing space. For a 360dp screen: (336 + 10) / 60 = 5.77, floored to
        // 5 columns.
        float viewportDp = BridaNor.getScreenWidthDp() - 24;

        // get amount of columns that will fit in the horizontal space
        moderatorColumns = (int)Math.floor((viewportDp + marginDp) / columnDp);

        moderatorsLayoutManager = new GridLayoutManager(this, moderatorColumns);
        moderatorsRecyclerView.setLayoutManager(moderatorsLayoutManager);

        moderatorAdapter = new ModeratorAdapter(this);

        moderatorsRecyclerView.setAdapter(moderatorAdapter);

        // add in spacing
        moderatorsRecyclerView.addItemDecoration(new GridSpacingDecoration(moderatorColumns, 5, 12, false));

        // In create mode the grid stays hidden until showCreatedPageState reveals it after the
        // page exists.
        if (pageId > 0) {
            moderatorsHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the current username followed by one icon-font glyph, and in edit mode copies the
     * loaded title and description into their views.
     */
    private void updateHeader() {
        currentUsername = AccountManager.getUsername();

        String displayString = currentUsername + "\uf365";
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(displayString);

        // The username part, from 0 to its length, is set to 11sp.
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(11, true),
                0,
                currentUsername.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        // The single glyph right after the username is set to 10sp. Its span ends at length + 1,
        // which is the end of displayString.
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(10, true),
                currentUsername.length(),
                currentUsername.length() + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        // The same one-character range gets the icon typeface, so the glyph renders as an icon
        // rather than as text.
        ssBuilder.setSpan(
                new CustomTypefaceSpan("", BridaNor.getIconFont()),
                currentUsername.length(),
                currentUsername.length() + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        creatorView.setText(ssBuilder);

        // Only an existing page has server text to show. The updatingTitle guard stops the
        // description watcher from refreshing the button, although its onTextChanged still sets
        // dirty.
        if (pageId > 0) {
            updatingTitle = true;
            titleView.setText(title);
            descriptionEdit.setText(description);
            updatingTitle = false;
        }
    }

    /**
     * Wires the sharing section, whose button opens PageSharingActivity for the current pageId.
     */
    private void setupSharingView()
    {
        sharingView = (RelativeLayout) findViewById(net.bridanor.bridanor.R.id.pageAdminSharingView);
        sharingTitleView = (TextView) findViewById(net.bridanor.bridanor.R.id.pageAdminSharingTitleView);
        sharingButton = (Button) findViewById(net.bridanor.bridanor.R.id.pageAdminSharingButton);
        sharingDescriptionView = (TextView) findViewById(net.bridanor.bridanor.R.id.pageAdminSharingDescriptionTextView);

        sharingTitleView.setTypeface(BridaNor.getBarlowMedium());
        sharingDescriptionView.setTypeface(BridaNor.getBarlowRegular());
        sharingButton.setTypeface(BridaNor.getBarlowRegular());

        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSharing();
            }
        });
    }

    /**
     * Called from onCreate with the defaults and again from onPageLoaded with server values.
     * Calling setOnCheckedChangeListener again replaces the earlier listeners rather than stacking
     * them.
     */
    private void setupSettingsSwitches() {
        searchSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminSearchSwitch);
        approvalSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminApprovalSwitch);
        inviteSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminInviteSwitch);
        usernameSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminUsernameSwitch);
        readOnlySwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminReadOnlySwitch);
        readOnlyReplySwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminReadOnlyReplySwitch);
        hideMembersSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminHideMembersSwitch);
        modsPinSwitch = (Switch) findViewById(net.bridanor.bridanor.R.id.pageAdminModsPinSwitch);

        // Guard on while the stored values are applied, so the listeners below do not mark the
        // page dirty during setup.
        suppressListeners = true;

        searchSwitch.setChecked(searchable);
        approvalSwitch.setChecked(approval);
        inviteSwitch.setChecked(inviteEnabled);
        usernameSwitch.setChecked(usernameDisplayed);
        hideMembersSwitch.setChecked(hideMembers);
        readOnlySwitch.setChecked(readOnly);
        readOnlyReplySwitch.setChecked(readOnlyReply);
        modsPinSwitch.setChecked(modsPin);

        // Hides the read-only reply row unless the read-only switch is on.
        updateReadOnlyReplyVisibility();

        searchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        approvalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        inviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        usernameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        hideMembersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        // Besides marking the page dirty, this switch shows or hides the reply row, because the
        // reply option only counts when read-only is on.
        readOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
                updateReadOnlyReplyVisibility();
            }
        });
        readOnlyReplySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });
        modsPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (suppressListeners) return;
                dirty = true;
                updateCreateButtonState();
            }
        });

        // Lowered again, so from here on only user toggles mark the page dirty.
        suppressListeners = false;
    }

    /**
     * Wires the tag input and the flow list of tag chips. New tags are appended to tags and shown
     * through TagAdapter.
     */
    private void setupTagsView()
    {
        Button newTagButton = (Button)findViewById(net.bridanor.bridanor.R.id.pageAdminNewTagButton);
        newTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tagText = tagEdit.getText().toString().trim();
                // Tags shorter than 3 characters after trimming are ignored, so "ab" is dropped
                // while "abc" is accepted.
                if (tagText.length() < 3)
                    return;
                // An exact, case-sensitive duplicate is dropped silently; "Art" and "art" are both
                // kept.
                if (tags.contains(tagText))
                    return;
                tags.add(tagText);
                tagAdapter.notifyItemInserted(tags.size() - 1);
                dirty = true;
                tagEdit.setText("");
                updateCreateButtonState();
            }
        });

        tagRecyclerView = (RecyclerView)findViewById(net.bridanor.bridanor.R.id.pageAdminTagRecyclerView);
        // The flow layout wraps chips onto new rows, left-aligned, and measures its own height so
        // the list grows with its content.
        tagLayoutManager = new FlowLayoutManager();
        tagLayoutManager.setAutoMeasureEnabled(true);
        tagLayoutManager.setAlignment(Alignment.LEFT);
        tagRecyclerView.setLayoutManager(tagLayoutManager);

        tagAdapter = new TagAdapter(this);
        tagRecyclerView.setAdapter(tagAdapter);
    }

    /**
     * Returns the page id to the caller, so it can open or refresh the page that was just created.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("pageId", pageId);

        setResult(RESULT_OK, result );
        finish();
    }


    /**
     * Switches the screen from the create form to the admin view of the page that was just
     * created, fading create-only controls out and page controls in.
     */
    private void showCreatedPageState() {
        // Passing true removes the touch block that createPage set while the request was in
        // flight.
        setInputLocked(true);
        memberCount = 1;

        // load newly created page
        title = titleEdit.getText().toString().trim();
        currentUsername = AccountManager.getUsername();
        dirty = false;
        loadPageInfo();

        updateMemberCountText();

        updateHeader();

        createProgressBar.setVisibility(View.GONE);
        bannerImage.setBackground(null);
        editAvatarButton.setBackground(null);
        inviteButton.setEnabled(true);
        // The invite button, disabled and blank in create mode, now gets its icon glyph and the
        // blue background.
        inviteButton.setText("\uf309");
        Drawable bgDrawable = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), net.bridanor.bridanor.R.drawable.background_blue_2, null);
        inviteButton.setBackground(bgDrawable);
        titleView.setVisibility(View.VISIBLE);
        avatarCardView.setVisibility(View.VISIBLE);
        avatarBorderBackground.setVisibility(View.VISIBLE);
        moderatorsHolder.setVisibility(View.VISIBLE);
        membersView.setVisibility(View.VISIBLE);
        deletePageHolder.setVisibility(View.VISIBLE);
        sharingView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.VISIBLE);

        // fade in the page controls and fade out the create controls
        Animation fadeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                float interpolatedTimeInv = 1 - interpolatedTime;

                moderatorsHolder.setAlpha(interpolatedTime);
                cancelButton.setAlpha(interpolatedTimeInv);
                titleView.setAlpha(interpolatedTime);
                titleEdit.setAlpha(interpolatedTimeInv);
                backButton.setAlpha(interpolatedTime);
            }
        };

        // Starting alphas are set to 0 before the animation starts, so the fading-in views do not
        // flash at full opacity on the first frame.
        moderatorsHolder.setAlpha(0.0f);
        titleView.setAlpha(0.0f);
        backButton.setAlpha(0.0f);

        fadeAnimation.setDuration(250); // in ms
        // fillAfter keeps the final frame applied. The end listener then fixes the alphas and
        // takes titleEdit and cancelButton out of the layout.
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                moderatorsHolder.setAlpha(1.0f);
                cancelButton.setAlpha(0);
                titleView.setAlpha(1.0f);
                titleEdit.setAlpha(0.0f);
                backButton.setAlpha(1.0f);

                titleEdit.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        moderatorsHolder.startAnimation(fadeAnimation);
        createPageButton.setText("View Page");
        createPageButton.setEnabled(true);
        // Tag 0 tells onSaveClicked that the next tap should finish with a result rather than save
        // settings.
        createPageButton.setTag(0);
        setCreateButtonColor(Color.argb(255, 66, 149, 247));
    }

    /**
     * The method argument picks the list to open: the click handlers in onCreate pass 0 for all
     * members, 1 for suspended and 2 for banned.
     */
    private void openMembers(int method)
    {
        Intent i = new Intent(getApplicationContext(), PageMembersActivity.class);
        i.putExtra("pageId", pageId);
        i.putExtra("method", method);
        startActivity(i);
    }

    private void openSharing()
    {
        Intent i = new Intent(getApplicationContext(), PageSharingActivity.class);
        i.putExtra("pageId", pageId);
        startActivity(i);
    }

    /**
     * True lets touches through again. False sets FLAG_NOT_TOUCHABLE, so the whole window ignores
     * touches while a create or save request runs.
     */
    private void setInputLocked(boolean unlocked) {
        if (unlocked) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        }
    }

    /**
     * Safe to call when nothing is registered, because of the null check; it is used both before
     * each new registration and in onDestroy.
     */
    private void unregisterModeratorReceiver() {
        if (moderatorReceiver != null) {
            unregisterReceiver(moderatorReceiver);
            moderatorReceiver = null;
        }
    }

    /**
     * Runs only after a successful network load, not after a cache hit, so the loading screen
     * stays up until the server has answered.
     */
    private void onPageLoaded() {
        loadingScreen.setVisibility(View.GONE);

        // A page owned by someone else closes the screen immediately. pageOwnerUid is still 0 if
        // the reply had no owner field.
        if (pageId > 0 && pageOwnerUid != AccountManager.getUserId()) {
            finish();
            return;
        }

        updateHeader();
        updateMemberCountText();
        setupSettingsSwitches();
        loadBannerImage();
        loadAvatarImage();
    }

    /**
     * mutate() gives this button its own copy of the drawable, so changing its colour does not
     * recolour other views that share the same resource.
     */
    private void setCreateButtonColor(int color) {
        GradientDrawable bgDrawable = (GradientDrawable)createPageButton.getBackground().mutate();
        if (dirty) {
            bgDrawable.setColor(color);
        } else {
            int activeColor = AppStorage.isDarkMode(this)
                    ? Color.parseColor("#707070")
                    : color;
            bgDrawable.setColor(activeColor);
        }
        createPageButton.setBackground(bgDrawable);
    }

    /**
     * Create mode needs both images and a trimmed title of at least 5 characters. For example,
     * "Abcd" keeps the button grey and disabled even with both pictures chosen. Edit mode marks
     * the button with tag 1, labels it "save changes" and enables it only while dirty.
     */
    private void updateCreateButtonState() {
        int activeColor = Color.argb(255, 66, 149, 247);
        int inactiveColor = Color.argb(255, 186, 194, 200);

        if (pageId == 0) {
            boolean canCreate = bannerUri != null
                    && avatarUri != null
                    && titleEdit.getText().toString().trim().length() >= 5;
            if (canCreate) {
                createPageButton.setEnabled(true);
                setCreateButtonColor(activeColor);
            } else {
                createPageButton.setEnabled(false);
                setCreateButtonColor(inactiveColor);
            }
        } else {
            createPageButton.setTag(1);
            createPageButton.setText(AppStorage.getStringRes(this, R.string.text_save_changes));
            createPageButton.setEnabled(dirty);
            setCreateButtonColor(dirty ? activeColor : inactiveColor);
        }
    }

    /**
     * The null check lets this run even when the reply row is not in the layout.
     */
    private void updateReadOnlyReplyVisibility() {
        if (readOnlyReplyHolder != null) {
            readOnlyReplyHolder.setVisibility(readOnlySwitch.isChecked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Repeats the button's create rule as a guard, then sends the form through
     * PageHelper.createPage; CreatePageCallback handles the reply.
     */
    private void createPage() {
        String newTitle = titleEdit.getText().toString().trim();
        if (newTitle.length() < 5) return;
        if (avatarUri == null || bannerUri == null) return;

        // Blocks touches until CreatePageCallback restores them, so the form cannot change while
        // the request is in flight.
        setInputLocked(false);

        createPageButton.setEnabled(false);
        createPageButton.setText("");
        createProgressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap();
        params.put("name", newTitle);
        params.put("description", descriptionEdit.getText().toString().trim());
        params.put("searchable", searchSwitch.isChecked() ? "1" : "0");
        params.put("approval", approvalSwitch.isChecked() ? "1" : "0");
        params.put("invite_enabled", inviteSwitch.isChecked() ? "1" : "0");
        params.put("username_displayed", usernameSwitch.isChecked() ? "1" : "0");
        params.put("hide_members", hideMembersSwitch.isChecked() ? "1" : "0");
        // Read-only is sent as a number rather than a flag; see getReadOnlyMode.
        params.put("readonly", "" + getReadOnlyMode());
        params.put("mods_pin", modsPinSwitch.isChecked() ? "1" : "0");

        // tags
        JSONArray tagArray = new JSONArray(tags);
        params.put("tags", tagArray.toString());

        PageHelper.createPage(params, new CreatePageCallback(this), new WeakReference<>(this));
    }

    // load page info
    private void loadPageInfo() {
        if (pageId == 0) return;

        // The cache is keyed per page, for example "pageInfo.42" for page 42.
        final String cacheKey = "pageInfo." + pageId;
        final String cached = CacheStore.loadCache(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            try {
                // A cached value that fails to parse is ignored, and the screen waits for the
                // network copy instead.
                applyPageInfo(new JSONObject(cached));
            } catch (Exception ignored) {}
        }

        Map<String, Object> params = new HashMap();
        params.put("pageId", "" + pageId);

        ApiClient.request("pageInfo", params, new PageInfoCallback(this, cacheKey));
    }

    /**
     * A missing extra leaves pageId at 0, which puts the screen in create mode.
     */
    private void readPageIdFromIntent() {
        try {
            pageId = getIntent().getIntExtra("pageId", 0);
        } catch (Exception e) {}
    }

    /**
     * Copies only the keys that are present, so a partial reply leaves the other fields unchanged.
     * A failure in a top-level read skips the rest of this method, counts included.
     */
    private void applyPageInfo(JSONObject pageInfo) {
        try {
            if (pageInfo.has("pageOwnerUid")) {
                if (pageInfo.get("pageOwnerUid") != null) pageOwnerUid = pageInfo.getInt("pageOwnerUid");
            }
            if (pageInfo.has("memberCount")) {
                if (pageInfo.get("memberCount") != null) memberCount = pageInfo.getInt("memberCount");
            }
            if (pageInfo.has("title")) {
                if (pageInfo.get("title") != null) title = pageInfo.getString("title");
            }
            if (pageInfo.has("description")) {
                if (pageInfo.get("description") != null) description = pageInfo.getString("description");
            }
            if (pageInfo.has("bannerPhotoId")) {
                if (pageInfo.get("bannerPhotoId") != null) bannerPhotoId = pageInfo.getInt("bannerPhotoId");
            }
            if (pageInfo.has("avatarPhotoId")) {
                if (pageInfo.get("avatarPhotoId") != null) avatarPhotoId = pageInfo.getInt("avatarPhotoId");
            }

            // Each setting is read in its own try, so one bad or missing value does not stop the
            // others.
            if (pageInfo.has("settings")) {
                JSONObject settings = pageInfo.getJSONObject("settings");
                try { searchable = ApiClient.toBoolean(settings.get("searchable")); } catch (Exception e) { }
                try { approval = ApiClient.toBoolean(settings.get("approval")); } catch (Exception e) { }
                try { inviteEnabled = ApiClient.toBoolean(settings.get("invite_enabled")); } catch (Exception e) { }
                try { usernameDisplayed = ApiClient.toBoolean(settings.get("username_displayed")); } catch (Exception e) { }
                try { hideMembers = ApiClient.toBoolean(settings.get("hide_members")); } catch (Exception e) { }
                // One "readonly" number feeds two flags: 0 turns both off, 1 sets only readOnly,
                // and 3 (or any value above 1) also sets readOnlyReply.
                try { readOnly = settings.getInt("readonly") > 0; } catch (Exception e) { }
                try { readOnlyReply = settings.getInt("readonly") > 1; } catch (Exception e) { }
                try { modsPin = ApiClient.toBoolean(settings.get("mods_pin")); } catch (Exception e) { }
            }

            if (pageInfo.has("tags")) {
                try {
                    JSONArray tagArray = pageInfo.getJSONArray("tags");
                    // The tag list is cleared only when the reply carries a "tags" array, so local
                    // tags survive a reply without that key.
                    tags.clear();
                    for (int tag_i = 0; tag_i < tagArray.length(); tag_i++) {
                        tags.add(tagArray.getString(tag_i));
                    }
                    tagAdapter.notifyDataSetChanged();
                } catch (Exception e) { }
            }

            if (pageInfo.has("mods")) {
                try {
                    JSONArray modArray = pageInfo.getJSONArray("mods");
                    // The moderator list is rebuilt from scratch from the reply, replacing any
                    // entries added locally through the broadcast receiver.
                    moderators.clear();
                    for (int mod_i = 0; mod_i < modArray.length(); mod_i++) {
                        PageModerator mod = new PageModerator(modArray.getJSONObject(mod_i));
                        moderators.add(mod);
                    }
                    moderatorAdapter.notifyDataSetChanged();
                } catch (Exception e) { }
            }

            // The total member count, the suspended count and the banned count are formatted by
            // PageHelper; a missing count shows as 0.
            allUsersCountView.setText(PageHelper.formatCount(memberCount));
            int susCount = 0;
            int banCount = 0;
            if (pageInfo.has("suspendedCount")) {
                if (pageInfo.get("suspendedCount") != null) susCount = pageInfo.getInt("suspendedCount");
            }
            if (pageInfo.has("bannedCount")) {
                if (pageInfo.get("bannedCount") != null) banCount = pageInfo.getInt("bannedCount");
            }
            suspendedCountView.setText(PageHelper.formatCount(susCount));
            bannedCountView.setText(PageHelper.formatCount(banCount));
        } catch (Exception e) { }
    }

    /**
     * One button serves three roles: create when pageId is 0, finish when its tag is 0 after
     * creation, and otherwise save settings if anything changed.
     */
    private void onSaveClicked() {

        if (pageId == 0) {
            createPage();
            return;
        }

        // if it's already created and we just want to go back
        if (createPageButton.getTag() != null) {
            if ((Integer)createPageButton.getTag() == 0) {
                finishWithResult();
                return;
            }
        }

        if (!dirty) return;

        // The button is blanked and disabled, touches are blocked and the spinner is shown until
        // SaveSettingsCallback restores them.
        createPageButton.setText("");
        createPageButton.setEnabled(false);
        setInputLocked(false);
        createProgressBar.setVisibility(View.VISIBLE);

        // send param data
        Map<String, Object> params = new HashMap();
        params.put("pageId", "" + pageId);
        params.put("description", descriptionEdit.getText().toString().trim());
        params.put("searchable", searchSwitch.isChecked() ? "1" : "0");
        params.put("approval", approvalSwitch.isChecked() ? "1" : "0");
        params.put("invite_enabled", inviteSwitch.isChecked() ? "1" : "0");
        params.put("username_displayed", usernameSwitch.isChecked() ? "1" : "0");
        params.put("hide_members", hideMembersSwitch.isChecked() ? "1" : "0");
        params.put("readonly", "" + getReadOnlyMode());
        params.put("mods_pin", modsPinSwitch.isChecked() ? "1" : "0");

        // putJsonArray returns the map, and the returned map is the one sent below.
        params = ApiClient.putJsonArray(params, "tags", tags);

        // upload images if they've changed
        if (bannerChanged || avatarChanged) {
            uploadImages(bannerChanged, avatarChanged);
        }

        ApiClient.request("pageSettings", params, new SaveSettingsCallback(this));
    }

    /**
     * The avatar comes from a thumbnail URL built with the "m" size argument; create mode or a
     * missing photo id leaves the view as it is.
     */
    private void loadAvatarImage() {
        if (pageId == 0) return;
        if (avatarPhotoId == 0) return;

        String url = PageHelper.buildPageThumbnailUrl(pageId, avatarPhotoId, "m");

        Glide.with(this)
                .load(url)
                .into(avatarImage);
    }

    /**
     * The banner URL is built by PageHelper.getCommentImageUrl from the page id and the banner
     * photo id.
     */
    private void loadBannerImage() {
        if (pageId == 0) return;
        if (bannerPhotoId == 0) return;

        String url = PageHelper.getCommentImageUrl(pageId, bannerPhotoId);

        Glide.with(this)
                .load(url)
                .into(bannerImage);
    }

    /**
     * Asks for confirmation before deleting. Cancel simply closes the dialog.
     */
    private void confirmDeletePage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_delete_page));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_page_delete_confirm)));

        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_i, int i) {
            }
        });

        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_delete_page), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_i, int i) {
                // delete page

                Map<String, Object> params = new HashMap();
                params.put("pageId", "" + pageId);
                // No callback is passed, and the screen closes right away without waiting for the
                // server's reply.
                ApiClient.request("deletePage", params, null);
                finish();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Folds the two switches into one number: both on gives 3, read-only alone gives 1, and
     * read-only off gives 0 whatever the reply switch shows.
     */
    private int getReadOnlyMode() {
        if (readOnlySwitch.isChecked()) {
            if (readOnlyReplySwitch.isChecked()) return 3;
            else return 1;
        } else return 0;
    }

    /**
     * Hides the create/save bar when the scroll view gets shorter than its first measured height,
     * for example when a soft keyboard resizes the window, and shows it again with matching bottom
     * padding when it grows back.
     */
    private void setupScrollListener()
    {
        // The 10ms delay lets the first layout pass finish before the baseline height is read. The
        // runnable reads layoutListener when it runs, by which time the assignment below has
        // happened.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollHeight = scrollView.getHeight();
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }, 10);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newScrollHeight = scrollView.getHeight();
                // When the view has shrunk, the bar is hidden and the bottom padding removed, so
                // the content can use the whole height.
                if (newScrollHeight < scrollHeight) {
                    createHolder.setVisibility(View.GONE);
                    scrollContentView.setPadding(0, 0, 0, 0);
                }
                // At or above the baseline, the bar is shown and the content is padded by the
                // bar's height, so the last rows are not hidden behind it.
                if (newScrollHeight >= scrollHeight) {
                    createHolder.setVisibility(View.VISIBLE);
                    scrollContentView.setPadding(0, 0, 0, createHolder.getHeight());
                }
            }
        };
    }

    /**
     * Builds two lines, the formatted count at 22sp and then the word "member" or "members": 1
     * gives "member", while 0 or 5 give "members".
     */
    private void updateMemberCountText() {
        String text = PageHelper.formatCount(memberCount);
        String text2 = "\nmember" + (memberCount == 1 ? "" : "s");
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text + text2);

        // first line
        ssBuilder.setSpan(
                new AbsoluteSizeSpan(22, true),
                0,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        memberCountView.setText(ssBuilder);

        // In create mode the count is shown in grey.
        if (pageId == 0) {
            int color = Color.argb(255, 185, 194, 200);
            memberCountView.setTextColor(color);
        }
    }

    /**
     * Asks for the gallery permission that matches the OS level (READ_MEDIA_IMAGES from Android
     * 13, READ_EXTERNAL_STORAGE before) and returns; once it is granted,
     * onRequestPermissionsResult calls this again with the saved target.
     */
    public void pickImage(int type) {
        pendingPickTarget = type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.READ_MEDIA_IMAGES },
                        463);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                        463);
                return;
            }
        }

        // Opens a chooser for an image pick; the chosen URI comes back in onActivityResult under
        // imagePickRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        startActivityForResult(Intent.createChooser(intent,
                AppStorage.getStringRes(this, R.string.text_select_picture)), imagePickRequestCode);
    }

    /**
     * Arguments are passed in banner, avatar order to match the uploader's constructor, where the
     * first flag becomes bannerUpload.
     */
    public void uploadImages(boolean uploadBanner, boolean uploadAvatar) {
        AvatarBannerUploader aU = new AvatarBannerUploader(this, uploadBanner, uploadAvatar);
        aU.start();
    }

    /**
     * The bounds check also rejects -1, the position reported for a holder no longer in the
     * adapter. The moderator is removed on screen first, and the removal is then sent to
     * "managePageModerators" with action -1 and no reply handling.
     */
    public void removeModerator(int position) {
        if (moderators.size() > position && position >= 0) {
            try {
                PageModerator mod = moderators.get(position);
                moderators.remove(position);
                moderatorAdapter.notifyItemRemoved(position);

                Map<String, Object> params = new HashMap();
                params.put("pageId", "" + pageId);
                params.put("action", -1);
                params.put("modUserId", mod.id + "");
                ApiClient.send("managePageModerators", params);
            } catch (Exception e) {}
        }
    }

    /**
     * Same bounds check as removeModerator. Removing a tag only changes local state and marks the
     * page dirty; it is sent with the next save.
     */
    public void removeTag(int position) {
        if (tags.size() > position && position >= 0) {
            try {
                tags.remove(position);
                tagAdapter.notifyItemRemoved(position);
                dirty = true;
                updateCreateButtonState();
            } catch (Exception e) {}
        }
    }

    /**
     * One moderator entry, built either from the "mods" array in page info or from the receiver's
     * intent extras.
     */
    public class PageModerator {
        public int id = 0;
        public String username = "";
        public String name = "";
        public String profileBgColor;
        public String profileColor;
        public int profileImage = 0;
        public boolean modInvited = false;

        public PageModerator()
        {

        }

        /**
         * Each key is read in its own try, so a missing key keeps its default. The background
         * colour comes from "profileBGColor", and modInvited is true only when "modInvited" is
         * exactly 1.
         */
        public PageModerator(JSONObject jsonObject) {
            try { id = jsonObject.getInt("id"); } catch (Exception e) { }
            try { username = jsonObject.getString("username"); } catch (Exception e) { }
            try { name = jsonObject.getString("name"); } catch (Exception e) { }
            try { profileImage = jsonObject.getInt("profileImage"); } catch (Exception e) { }
            try { profileColor = jsonObject.getString("profileColor"); } catch (Exception e) { }
            try { profileBgColor = jsonObject.getString("profileBGColor"); } catch (Exception e) { }
            try { modInvited = jsonObject.getInt("modInvited") == 1; } catch (Exception e) { }
        }
    }

    /**
     * Holds one tag chip's label and its delete glyph, which gets the icon font in TagAdapter.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder {
        protected TextView tagView;
        protected Button deleteButton;

        public TagViewHolder(View view) {
            super(view);
            tagView = (TextView) view.findViewById(net.bridanor.bridanor.R.id.tagTextView);
            deleteButton = (Button)  view.findViewById(net.bridanor.bridanor.R.id.tagDeleteButton);
        }
    }

    /**
     * Shared by both moderator layouts, the regular entry and the add tile. Lookups for views the
     * inflated layout lacks return null.
     */
    public class ModeratorViewHolder extends RecyclerView.ViewHolder {
        protected ImageView avatarView;
        protected Button deleteButton;
        protected TextView nameView;
        protected TextView plusView;

        public ModeratorViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.pageModAvatar);
            deleteButton = (Button) view.findViewById(R.id.pageModDelete);
            nameView = (TextView) view.findViewById(R.id.pageModName);
            plusView = (TextView) view.findViewById(R.id.pageModPlus);
        }
    }

    /**
     * A static class with a weak reference, so a pending request does not keep a closed activity
     * alive; a collected activity makes the reply a no-op.
     */
    private static class PageInfoCallback implements ApiClient.ApiCallback {
        private WeakReference<PageAdminActivity> activityRef;
        private String cacheKey;

        public PageInfoCallback(PageAdminActivity activity, String cacheKey) {
            this.activityRef = new WeakReference<PageAdminActivity>(activity);
            this.cacheKey = cacheKey;
        }

        @Override
        public void onSuccess(Object result) {
            PageAdminActivity activity = activityRef.get();
            if (activity == null) return;

            // Only a JSONObject reply whose "result" is true is used. Its "details" object is
            // cached under the per-page key, applied, and then ends the loading state.
            if (result.getClass() == JSONObject.class) {
                try {
                    JSONObject jsonObject = (JSONObject) result;
                    if (jsonObject.has("result") && ApiClient.toBoolean(jsonObject.get("result"))) {
                        JSONObject info = jsonObject.getJSONObject("details");
                        // cache
                        CacheStore.saveCache(cacheKey, info.toString());
                        activity.applyPageInfo(info);
                        activity.onPageLoaded();
                    }
                } catch (Exception e) { }
            }
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Handles the create reply. Success stores the new id, starts both image uploads and switches
     * to the created-page view; failure restores the form and shows the server's message.
     */
    public class CreatePageCallback implements PageHelper.PageCallback {
        private WeakReference<PageAdminActivity> activityRef;

        public CreatePageCallback(PageAdminActivity activity) {
            this.activityRef = new WeakReference<PageAdminActivity>(activity);
        }

        @Override
        public void onResult(Object result) {
            PageAdminActivity activity = activityRef.get();
            if (activity == null) return;

            if (result.getClass() == JSONObject.class) {
                try {
                    JSONObject jsonObject = (JSONObject) result;
                    if (ApiClient.toBoolean(jsonObject.get("result"))) {
                        // pageId must be set before uploadImages, because the upload thread reads
                        // it for the form data and the broadcasts.
                        activity.pageId = jsonObject.getInt("pageId");
                        PageAdminActivity.this.uploadImages(true, true);
                        activity.showCreatedPageState();
                    } else {
                        PageAdminActivity.this.createPageButton.setText(AppStorage.getStringRes(PageAdminActivity.this.getBaseContext(), R.string.text_create_page));
                        PageAdminActivity.this.createPageButton.setEnabled(true);
                        PageAdminActivity.this.createProgressBar.setVisibility(View.GONE);
                        activity.setInputLocked(true);
                        String defaultMessage = AppStorage.getStringRes(PageAdminActivity.this.getBaseContext(), R.string.error_message_page_create);
                        Toast.makeText(activity,
                                jsonObject.has("errorMessage") && jsonObject.getString("errorMessage").length() > 0
                                        ? jsonObject.getString("errorMessage") : defaultMessage,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) { }
            }
        }

        /**
         * On a transport error, only the form controls are restored; no message is shown.
         */
        @Override
        public void onError(int code) {
            if (activityRef.get() == null) return;

            PageAdminActivity.this.setInputLocked(true);
            PageAdminActivity.this.createPageButton.setText(AppStorage.getStringRes(PageAdminActivity.this.getBaseContext(), R.string.text_create_page));
            PageAdminActivity.this.createPageButton.setEnabled(true);
            PageAdminActivity.this.createProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the "pageSettings" reply. A success clears dirty, so updateCreateButtonState greys
     * out the button again.
     */
    private class SaveSettingsCallback implements ApiClient.ApiCallback {
        private WeakReference<PageAdminActivity> activityRef;

        public SaveSettingsCallback(PageAdminActivity activity) {
            this.activityRef = new WeakReference<PageAdminActivity>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            PageAdminActivity activity = activityRef.get();
            if (activity == null) return;

            activity.dirty = false;
            activity.setInputLocked(true);
            activity.createProgressBar.setVisibility(View.GONE);
            activity.updateCreateButtonState();
        }

        /**
         * On error dirty stays true and the button is re-enabled with its save label, so the same
         * changes can be sent again.
         */
        @Override
        public void onError(VolleyError error) {
            final PageAdminActivity activity = activityRef.get();
            if (activity == null) return;

            activity.createPageButton.setText(AppStorage.getStringRes(PageAdminActivity.this.getBaseContext(), R.string.text_save_changes));
            activity.createPageButton.setEnabled(true);
            activity.setInputLocked(true);
            activity.createProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tags list. Each chip removes its own tag when tapped.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagViewHolder> {
        private Context context;

        public TagAdapter(Context c) {
            context = c;
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            holder.tagView.setText(tags.get(position));
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false);
            final TagViewHolder holder = new TagViewHolder(view);
            holder.tagView.setTypeface(BridaNor.getBarlowMedium());
            holder.deleteButton.setTypeface(BridaNor.getIconFont());

            // The whole chip, not only the delete glyph, removes the tag. The adapter position is
            // read at tap time, so it is still right after earlier removals.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeTag(holder.getAdapterPosition());
                }
            });

            return holder;
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

    }

    /**
     * Splits the horizontal gap so that every column gets roughly the same share of space. Rows
     * after the first get a top gap.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int horizontalSpacing;
        private int verticalSpacing;
        private boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int horizontalSpacingDp, int verticalSpacingDp, boolean includeEdge) {
            this.spanCount = spanCount;
            this.horizontalSpacing = (int)BridaNor.dpToPx(horizontalSpacingDp);
            this.verticalSpacing = (int)BridaNor.dpToPx(verticalSpacingDp);
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // With 4 columns and a 10px gap, columns 0 to 3 get left/right offsets of 0/8, 2/5,
            // 5/3 and 7/0, computed with integer division.
            int column = position % spanCount; // item column

            if (!includeEdge) {
                outRect.left = column * horizontalSpacing / spanCount;
                outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;

                // Items in the first row get no top offset, so the grid starts flush with its top.
                if (position >= spanCount) {
                    outRect.top = verticalSpacing; // item top
                }
            }
        }
    }

    /**
     * Lists moderators plus one trailing add tile. getItemViewType returns 1 for that last
     * position and 0 for real entries.
     */
    public class ModeratorAdapter extends RecyclerView.Adapter<ModeratorViewHolder> {
        private Context context;

        private ModeratorAdapter(Context c) {
            context = c;
        }

        @Override
        public void onBindViewHolder(ModeratorViewHolder holder, int position) {

            // The add tile's position equals the list size, so the guard skips binding for it.
            if (position < moderators.size()) {
                PageModerator mod = moderators.get(position);

                holder.nameView.setText(mod.name.length() > 0 ? mod.name : mod.username);

                // remove all images
                holder.avatarView.setImageDrawable(null);
                holder.avatarView.setBackground(null);

                // add avatar image
                if (mod.profileImage > 0) {
                    Glide.with(context)
                            .load(
                                    AccountManager.buildProfileImageUrl(
                                            mod.id,
                                            mod.profileImage))
                            .into(holder.avatarView);
                } else {
                    // add background color and color-text for initials
                    holder.avatarView.setBackground(AppStorage.createAvatarDrawable(mod.profileBgColor, mod.profileColor));
                }
            }
        }

        @Override
        public ModeratorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 1 is the add tile. Tapping it opens the picker instead of deleting an
            // entry.
            if (viewType == 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_page_moderator_addnew, parent, false);
                final ModeratorViewHolder holder = new ModeratorViewHolder(view);
                holder.nameView.setTypeface(BridaNor.getBarlowRegular());

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // open screen to find moderators

                        openAddModerator();
                    }
                });

                return holder;

            } else {

                View view = LayoutInflater.from(context).inflate(R.layout.item_page_moderator, parent, false);
                final ModeratorViewHolder holder = new ModeratorViewHolder(view);
                holder.deleteButton.setTypeface(BridaNor.getIconFont());
                holder.nameView.setTypeface(BridaNor.getBarlowRegular());

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeModerator(holder.getAdapterPosition());
                    }
                });

                return holder;
            }
        }

        @Override
        public int getItemCount() {
            return moderators.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == moderators.size() ? 1 : 0;
        }
    }

    /**
     * The receiver is registered before the picker starts, so moderator changes broadcast while it
     * is open update this list.
     */
    public void openAddModerator() {
        registerModeratorReceiver();

        Intent i = new Intent(getApplicationContext(), PageMembersActivity.class);
        i.putExtra("pageId", pageId);
        i.putExtra("addingModerators", true);
        startActivity(i);
    }

    /**
     * Runs on its own thread because Glide's submit().get() and OkHttp's execute() both block. It
     * reads the picked images, shrinks large ones, posts them in one multipart request and then
     * applies the returned ids.
     */
    private static class AvatarBannerUploader extends Thread {
        private WeakReference<PageAdminActivity> activityRef;
        private boolean avatarUpload = false;
        private boolean bannerUpload = false;

        public AvatarBannerUploader(PageAdminActivity a, boolean b, boolean av) {
            activityRef = new WeakReference<PageAdminActivity>(a);
            avatarUpload = av;
            bannerUpload = b;
        }

        @Override
        public void run() {
            ContentResolver cR = activityRef.get().getContentResolver();
            byte [] avatarData = null;
            int aLen = 0;
            // bannerUpload comes from bannerChanged, set by an avatar pick stored in bannerUri.
            // Its bytes are kept in avatarData and sent as the "avatar" part.
            if (bannerUpload) {
                try (InputStream iS = cR.openInputStream(activityRef.get().bannerUri)) {
                    // Images above 3 MiB (3,145,728 bytes) by the stream's available() count are
                    // decoded through Glide, downscaled to fit within 1000×1000 and kept out of
                    // Glide's caches; smaller ones are sent byte for byte.
                    if (iS.available() > (1024*1024*3)) {
                        RequestOptions options = new RequestOptions()
                                .override(1000, 1000)
                                .downsample(DownsampleStrategy.AT_MOST)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Bitmap bitmap = Glide.with(activityRef.get())
                                .asBitmap()
                                .load(activityRef.get().bannerUri)
                                .apply(options)
                                .submit().get();

                        Bitmap.CompressFormat compressFormat;
                        int quality;

                        // Images without an alpha channel are re-encoded as JPEG at quality 85;
                        // images with alpha go to PNG, which keeps transparency and ignores the
                        // quality value.
                        if (!bitmap.hasAlpha()) {
                            compressFormat = Bitmap.CompressFormat.JPEG;
                            quality = 85;
                        } else {
                            compressFormat = Bitmap.CompressFormat.PNG;
                            quality = 100;
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(compressFormat, quality, stream);
                        // The bitmap is recycled once its bytes are in the stream, freeing the
                        // large decoded buffer before the upload.
                        bitmap.recycle();

                        avatarData = stream.toByteArray();
                    } else {
                        avatarData = ApiClient.readBytes(iS);
                    }
                    aLen = avatarData.length;
                } catch (Exception e) { }
            }
            byte [] bannerData = null;
            int bLen = 0;

            // avatarUpload comes from avatarChanged, set by a banner pick stored in avatarUri. It
            // follows the same size test with a 1500×1500 limit, and its bytes go to bannerData,
            // sent as the "banner" part.
            if (avatarUpload) {
                try (InputStream iS = cR.openInputStream(activityRef.get().avatarUri)) {
                    if (iS.available() > (1024*1024*3)) {
                        RequestOptions options = new RequestOptions()
                                .override(1500, 1500)
                                .downsample(DownsampleStrategy.AT_MOST)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE);
                        Bitmap bitmap = Glide.with(activityRef.get())
                                .asBitmap()
                                .load(activityRef.get().avatarUri)
                                .apply(options)
                                .submit().get();

                        Bitmap.CompressFormat compressFormat;
                        int quality;

                        if (!bitmap.hasAlpha()) {
                            compressFormat = Bitmap.CompressFormat.JPEG;
                            quality = 85;
                        } else {
                            compressFormat = Bitmap.CompressFormat.PNG;
                            quality = 100;
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(compressFormat, quality, stream);
                        bitmap.recycle();
                        bannerData = stream.toByteArray();
                    } else {
                        bannerData = ApiClient.readBytes(iS);
                    }
                    bLen = bannerData.length;
                } catch (Exception e) { }
            }

            OkHttpClient client = BridaNor.getPrimaryClient();

            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // The client's default request parameters plus pageId are added as plain form fields,
            // each converted with toString().
            Map<String, Object> params = ApiClient.getDefaultParams(null);
            params.put("pageId", activityRef.get().pageId);
            Iterator<String> iTor = params.keySet().iterator();
            while (iTor.hasNext()) {
                String k = iTor.next();
                builder.addFormDataPart(k, params.get(k).toString());
            }


            // A part is added only when bytes were read; a failed read leaves the array null and
            // that image is left out.
            if (avatarData != null) {
                if (avatarData.length > 0) {
                    ContentStreamSource avatarRequest = new ContentStreamSource(
                            avatarData,
                            "image/*",
                            new ContentStreamSource.ProgressListener() {
                                @Override
                                public void onProgress(long bytesWritten) {
                                    // upload progress is not tracked
                                }
                    });
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; " +
                                            "name=\"avatar\"; " +
                                            "filename=\"avatar.jpg\""),
                            avatarRequest);
                }
            }

            if (bannerData != null) {
                if (bannerData.length > 0) {
                    ContentStreamSource bannerRequest = new ContentStreamSource(
                            bannerData,
                            "image/*",
                            new ContentStreamSource.ProgressListener() {
                                @Override
                                public void onProgress(long bytesWritten) {
                                    // upload progress is not tracked
                                }
                    });
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; " +
                                    "name=\"banner\"; " +
                                    "filename=\"banner.jpg\""),
                            bannerRequest);
                }
            }

            String subUrl = "pageImages";
            MultipartBody requestBody = builder.build();

            // Both images go to one upload endpoint in a single POST.
            String address = new StringBuilder().append("https://page.messenger.example/upload/").append(subUrl).toString();

            Request request = new Request.Builder()
                    .url(address)
                    .addHeader("User-Agent",
                            "messenger-android")
                    .post(requestBody)
                    .build();

            try {
                // A blocking call on this thread. A network error or a reply that is not JSON
                // lands in the empty catch, and nothing on screen changes.
                String resultString = client.newCall(request).execute().body().string();

                JSONObject resultObject = new JSONObject(resultString);
                PageAdminActivity activityReferenced = activityRef.get();
                if (activityReferenced != null) {

                    int newAvatarId = 0;
                    int newBannerId = 0;

                    // Ids missing from the reply stay 0, and the blocks below skip that image.
                    if (resultObject.has("avatarId"))
                        newAvatarId = resultObject.getInt("avatarId");

                    if (resultObject.has("bannerId"))
                        newBannerId = resultObject.getInt("bannerId");


                    // update the page activity while we're at it (if it's open)
                    PageActivity pA = null;
                    // Looks for an open PageActivity showing the same page, so its header can be
                    // refreshed with the new image as well.
                    for (Activity startedActivity : BridaNor.startedActivities) {
                        if (startedActivity.getClass().equals(PageActivity.class)) {
                            if (((PageActivity) startedActivity).pageId == activityReferenced.pageId) {
                                pA = (PageActivity) startedActivity;
                                break;
                            }
                        }
                    }

                    if (newBannerId > 0) {
                        activityReferenced.bannerPhotoId = newBannerId;
                        if (pA != null) {
                            final PageActivity pageCopy = pA;
                            final int bp = newBannerId;
                            // The PageActivity update is posted to the UI thread, because it
                            // touches views and this code runs on the upload thread.
                            activityReferenced.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageCopy.bannerPhotoId = bp;
                                    pageCopy.loadBannerImage();
                                }
                            });
                        }
                        // Broadcasts type "1" with the new banner id, so other screens showing
                        // this page can update.
                        Intent broadcastIntent = new Intent("net.bridanor.page.image");
                        broadcastIntent.putExtra("type", "1");
                        broadcastIntent.putExtra("pageId", activityReferenced.pageId);
                        broadcastIntent.putExtra("imageId", newBannerId);
                        activityReferenced.sendBroadcast(broadcastIntent);
                    }

                    if (newAvatarId > 0) {
                        activityReferenced.avatarPhotoId = newAvatarId;
                        if (pA != null) {
                            final  PageActivity pageCopy2 = pA;
                            final int ap = newAvatarId;
                            activityReferenced.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageCopy2.avatarPhotoId = ap;
                                    pageCopy2.loadAvatarImage();
                                }
                            });
                        }
                        // Type "2" carries the new avatar id.
                        Intent broadcastIntent = new Intent("net.bridanor.page.image");
                        broadcastIntent.putExtra("type", "2");
                        broadcastIntent.putExtra("pageId", activityReferenced.pageId);
                        broadcastIntent.putExtra("imageId", newAvatarId);
                        activityReferenced.sendBroadcast(broadcastIntent);
                    }

                    // On the UI thread, the change flags are cleared and page info is reloaded, so
                    // the screen picks up the server's new photo ids.
                    final PageAdminActivity reloadTarget = activityReferenced;
                    reloadTarget.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadTarget.bannerChanged = false;
                            reloadTarget.avatarChanged = false;
                            reloadTarget.loadPageInfo();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles only a successful gallery pick. A cancelled pick or a null URI changes nothing.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == imagePickRequestCode) {
                Uri selectedMediaUri = data != null ? data.getData() : null;
                if (null != selectedMediaUri) {
                    // grant access...
                    grantUriPermission(getPackageName(), selectedMediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Target 1 puts the picture in the banner slot (avatarUri, shown in
                    // bannerImage); any other target uses the avatar slot (bannerUri, shown in
                    // avatarImage).
                    if (pendingPickTarget == 1) {
                        // use as banner
                        avatarUri = selectedMediaUri;
                        avatarChanged = true;
                        Glide.with(this).load(avatarUri).into(bannerImage);

                        // Once a picture is behind them, the edit and cancel labels switch to the
                        // white-grey colour list with a black shadow 1px down.
                        editBannerIcon.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
                        editBannerText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
                        cancelIcon.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
                        cancelText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));

                        // add shadow
                        float shadowRadius = 0.8f;
                        float shadowDx = 0;
                        float shadowDy = 1f;
                        int shadowColor = Color.BLACK;

                        cancelIcon.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        cancelText.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        editBannerIcon.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        editBannerText.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                    } else {
                        // use as avatar
                        bannerUri = selectedMediaUri;
                        bannerChanged = true;
                        // The avatar border is shown once an avatar picture is in place.
                        Glide.with(this).load(bannerUri).into(avatarImage);

                        avatarBorderBackground.setVisibility(View.VISIBLE);

                        editAvatarIcon.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
                        editAvatarText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));

                        // add shadow
                        float shadowRadius = 0.8f;
                        float shadowDx = 0;
                        float shadowDy = 1f;
                        int shadowColor = Color.BLACK;

                        editAvatarIcon.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        editAvatarText.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        editAvatarIcon.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                        editAvatarText.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                    }
                    // Any accepted pick counts as an edit, and in create mode it may complete the
                    // image pair the button needs.
                    dirty = true;
                    updateCreateButtonState();
                }
            }
        }
    }

    /**
     * Finds and styles the views and wires their handlers, then sets up either create mode or edit
     * mode from pageId. Both modes end by filling the header, the member count and the switches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(net.bridanor.bridanor.R.layout.activity_pageadmin);
        } catch (Exception e) { }

        // pageId is read before any view setup, because the invite button, the moderator grid and
        // the edit-mode block below all branch on it.
        readPageIdFromIntent();


        // find views

        scrollView = (ScrollView)findViewById(net.bridanor.bridanor.R.id.pageAdminScrollView);
        createHolder = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminCreateHolder);
        createPageButton = (Button)findViewById(net.bridanor.bridanor.R.id.pageAdminCreatePageButton);
        createProgressBar = (ProgressBar)findViewById(net.bridanor.bridanor.R.id.pageAdminCreatePageProgressBar);
        createPageButton.setTypeface(BridaNor.getBarlowRegular());
        scrollContentView = (LinearLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminScrollContentView);
        createPageButton.setEnabled(false);
        setupScrollListener();

        // Tag 0 until updateCreateButtonState sets 1 in edit mode.
        createPageButton.setTag(0);

        loadingScreen = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminLoadingScreen);

        backButton = (Button)findViewById(net.bridanor.bridanor.R.id.pageAdminBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backButton.setTypeface(BridaNor.getIconFont());

        bannerImage = (ImageView)findViewById(net.bridanor.bridanor.R.id.pageAdminBannerImage);

        avatarCardView = (CardView)findViewById(net.bridanor.bridanor.R.id.pageAdminAvatarCardView);
        avatarImage = (ImageView)findViewById(net.bridanor.bridanor.R.id.pageAdminAvatarImageView);

        avatarBorderBackground = findViewById(net.bridanor.bridanor.R.id.pageAdminAvatarBorderBackground);

        cancelButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cancelIcon = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminCancelButtonIcon);
        cancelIcon.setTypeface(BridaNor.getIconFont());
        cancelText = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminCancelButtonText);
        cancelText.setTypeface(BridaNor.getBarlowRegular());

        editAvatarButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminEditAvatarButton);
        editAvatarIcon = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminEditAvatarIcon);
        editAvatarText = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminEditAvatarText);
        editAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(2);
            }
        });
        editAvatarIcon.setTypeface(BridaNor.getIconFont());
        editAvatarText.setTypeface(BridaNor.getBarlowRegular());

        editBannerButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminEditBannerButton);
        editBannerIcon = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminEditBannerIcon);
        editBannerText = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminEditBannerText);
        editBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(1);
            }
        });
        editBannerIcon.setTypeface(BridaNor.getIconFont());
        editBannerText.setTypeface(BridaNor.getBarlowRegular());

        titleEdit = (EditText)findViewById(net.bridanor.bridanor.R.id.pageAdminTitleEditText);
        titleView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminTitleTextView);
        titleView.setTypeface(BridaNor.getBarlowRegular());
        titleEdit.setTypeface(BridaNor.getBarlowRegular());
        // The last character of the hint is drawn as a 14sp icon glyph and the rest in the regular
        // typeface. The hint must have at least one character, or the span indices turn negative.
        String hint = titleEdit.getHint().toString();
        SpannableStringBuilder ssHint = new SpannableStringBuilder(hint);
        ssHint.setSpan(
                new CustomTypefaceSpan("", BridaNor.getBarlowRegular()),
                0,
                hint.length() - 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ssHint.setSpan(
                new AbsoluteSizeSpan(14, true),
                hint.length() - 1,
                hint.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );

        ssHint.setSpan(
                new CustomTypefaceSpan("", BridaNor.getIconFont()),
                hint.length() - 1,
                hint.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleEdit.setHint(ssHint);
        // Title edits refresh the button without setting dirty, because the title is only sent
        // when the page is created.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingTitle) return;
                updateCreateButtonState();
            }
        });

        descriptionEdit = (EditText)findViewById(net.bridanor.bridanor.R.id.pageAdminDescription);
        descriptionEdit.setTypeface(BridaNor.getBarlowRegular());
        // Description edits set dirty in onTextChanged, which has no updatingTitle guard. Only the
        // button refresh in afterTextChanged is skipped during programmatic updates.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dirty = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingTitle) return;
                updateCreateButtonState();
            }
        });

        tagTextView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminTagTextView);
        tagTextView.setTypeface(BridaNor.getBarlowRegular());
        tagEdit = (EditText)findViewById(net.bridanor.bridanor.R.id.pageAdminTagEditText);
        tagEdit.setTypeface(BridaNor.getBarlowRegular());

        inviteButton = (Button)findViewById(net.bridanor.bridanor.R.id.pageAdminInviteButton);
        inviteButton.setTypeface(BridaNor.getIconFont());
        // Invites friends from the members list in its invite mode.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), PageMembersActivity.class);
                i.putExtra("pageId", pageId);
                i.putExtra("invitingUsers", true);
                startActivity(i);
            }
        });

        // In create mode, inviting has no page to target, so the button is blanked, disabled and
        // tinted grey until showCreatedPageState turns it on.
        if (pageId == 0) {
            inviteButton.setEnabled(false);
            inviteButton.setText("");
            GradientDrawable bgDrawable = (GradientDrawable) inviteButton.getBackground().mutate();
            bgDrawable.setColor(Color.argb(255, 185, 194, 200));
            inviteButton.setBackground(bgDrawable);
        }

        memberCountView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMemberTextView);

        deletePageHolder = findViewById(net.bridanor.bridanor.R.id.pageAdminDeletePageHolder);
        deletePageButton = (Button)findViewById(net.bridanor.bridanor.R.id.pageAdminDeletePageButton);
        deletePageButton.setTypeface(BridaNor.getBarlowRegular());
        deletePageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeletePage();
            }
        });

        membersView = (LinearLayout)findViewById(net.bridanor.bridanor.R.id.pageAdmimMembers);
        allUsersButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersAllUsers);
        suspendedUsersButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersSuspendedUsers);
        bannedUsersButton = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersBannedUsers);
        allUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMembers(0);
            }
        });
        suspendedUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMembers(1);
            }
        });
        bannedUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMembers(2);
            }
        });
        TextView allUsersArrowView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersAllUsersArrow);
        TextView susUsersArrowView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersSuspendedUsersArrow);
        TextView banUsersArrowView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersBannedUsersArrow);
        allUsersArrowView.setTypeface(BridaNor.getIconFont());
        susUsersArrowView.setTypeface(BridaNor.getIconFont());
        banUsersArrowView.setTypeface(BridaNor.getIconFont());
        TextView tV0 = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersAllUsersTextView);
        TextView tV1 = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersSuspendedUsersTextView);
        TextView tV2 = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersBannedUsersTextView);
        tV0.setTypeface(BridaNor.getBarlowRegular());
        tV1.setTypeface(BridaNor.getBarlowRegular());
        tV2.setTypeface(BridaNor.getBarlowRegular());
        allUsersCountView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersAllUsersCount);
        suspendedCountView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersSuspendedUsersCount);
        bannedCountView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminMembersBannedUsersCount);
        creatorView = (TextView)findViewById(net.bridanor.bridanor.R.id.pageAdminCreatorTextView);

        // set additional settings texts to proper font
        additionalSettingsView = (LinearLayout) findViewById(net.bridanor.bridanor.R.id.pageAdminAdditionalSettingsView);

        // Inside each child row, text views whose class is exactly TextView or AppCompatTextView
        // get the medium typeface if they come first and the regular one otherwise. Children that
        // are not ViewGroups fail the cast and are skipped by the catch.
        for (int i = 0; i < additionalSettingsView.getChildCount(); i++) {
            try {
                ViewGroup linLayout = (ViewGroup) additionalSettingsView.getChildAt(i);
                for (int i2 = 0; i2 < linLayout.getChildCount(); i2++) {
                    View innerView_i = linLayout.getChildAt(i2);
                    if (innerView_i.getClass().equals(TextView.class) || innerView_i.getClass().equals(AppCompatTextView.class)) {
                        ((TextView) innerView_i).setTypeface(i2 == 0 ? BridaNor.getBarlowMedium() : BridaNor.getBarlowRegular());
                    }
                }
            } catch (Exception e) { }
        }

        readOnlyReplyHolder = (RelativeLayout)findViewById(net.bridanor.bridanor.R.id.pageAdminReadOnlyReplyHolderView);

        setupModeratorsView();
        setupTagsView();
        setupSharingView();

        createPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        // Edit mode shows the admin layout at once behind the loading screen and starts the cache
        // and network load. The image loads here return early until photo ids are known, and
        // onPageLoaded repeats them.
        if (pageId > 0) {
            createPageButton.setText(AppStorage.getStringRes(this, R.string.text_save_changes));
            loadingScreen.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            editAvatarIcon.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
            editAvatarText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
            editBannerIcon.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
            editBannerText.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
            editAvatarIcon.setShadowLayer(0.8f, 0, 1f, Color.BLACK);
            editAvatarText.setShadowLayer(0.8f, 0, 1f, Color.BLACK);
            editBannerIcon.setShadowLayer(0.8f, 0, 1f, Color.BLACK);
            editBannerText.setShadowLayer(0.8f, 0, 1f, Color.BLACK);
            titleEdit.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            bannerImage.setBackground(null);
            editAvatarButton.setBackground(null);
            avatarCardView.setVisibility(View.VISIBLE);
            avatarBorderBackground.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            membersView.setVisibility(View.VISIBLE);
            deletePageHolder.setVisibility(View.VISIBLE);
            sharingView.setVisibility(View.VISIBLE);
            loadPageInfo();
            loadBannerImage();
            loadAvatarImage();
        }
        // In create mode these show the defaults; in edit mode they run again from onPageLoaded
        // once data arrives.
        updateHeader();
        updateMemberCountText();
        setupSettingsSwitches();
    }

    /**
     * Drops the moderator receiver and the scroll layout listener, which would otherwise outlive
     * the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterModeratorReceiver();
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Request code 463 matches the one in pickImage. A grant retries the pick with the saved
     * target, and a denial shows a short error toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 463) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(pendingPickTarget);
            } else {
                try {
                    Toast.makeText(this,
                            AppStorage.getStringRes(this, R.string.error_message_photo_permission),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {}
            }
        }
    }
}
