/*
 * Drives a profile editor whose main panel fades to one of four sub-panels (username, bio, avatar
 * color, avatar image), each a SectionHolder with optional enter, leave and save actions. Save
 * runs the open section's save action only while sectionState is 1; Cancel and Back run its leave
 * action and fade back to main. Bio and color saves go through ApiClient callbacks held by weak
 * reference, while photos are loaded, cropped with Glide and uploaded with OkHttp on worker
 * threads. profileData is the shared state every avatar view is drawn from; successful saves
 * update it and AccountManager, then refresh avatars here and in any started MainActivity.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.signature.ObjectKey;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.ChangeUsernameView;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageAlbumAdapter;
import net.bridanor.bridanor.ImageGridAdapter;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * sectionState and currentSectionKey are written only inside switchSection, so every move between
 * main and a section has to go through it.
 */
public class EditProfileActivity extends BaseActivity {
    //region Fields and Properties
    private static int storagePermissionRequestCode = 346;
    /**
     * Request code sent with the camera intent; onActivityResult previews the captured photo only
     * when this code comes back with RESULT_OK.
     */
    static int captureRequestCode = 82;

    /**
     * Filled once by initSections with the keys "username", "color", "bio", "image" and "main";
     * switchSection returns without doing anything for any other key.
     */
    private Map<String, SectionHolder> sections = new HashMap<>();
    private ChangeUsernameView changeUsernameView;
    private RelativeLayout mainUsernameView, mainBioView;
    private ImageView avatarImageView, colorAvatarView, imageAvatarView;
    /**
     * Filled in initColorSection; list index equals grid position, which the color grid click
     * handler relies on.
     */
    private ArrayList<MainActivity.AvatarColors> colorPairs;
    private CardView avatarCardView;
    private Button cancelButton, saveButton, changePhotoButton, invertColorsButton;
    private EditText bioEditText;

    /**
     * Key of the open section while sectionState is 1. It keeps its old value after returning to
     * main: the enter branch of switchSection overwrites it, and the return branch reads it to
     * find the view to fade out.
     */
    private String currentSectionKey = "";
    private Bitmap previewBitmap;
    /**
     * Profile map from AccountManager. Every avatar view reads profileImage, profileColor and
     * profileBGColor from it, and profileImage is cast straight to int, so it must hold an
     * Integer.
     */
    private Map<String, Object> profileData;
    /**
     * Working color pair of the color section: loaded from profileData on entering, swapped by the
     * invert button, set by grid taps and sent by saveProfileColor.
     */
    private String profileColor = "", profileBgColor = "";
    private boolean hasCustomImage = false;
    private int avatarSize = 512;

    /**0 = main*/
    private int sectionState = 0;
    /**
     * Disabled while a color save is in flight and re-enabled by both ProfileResetCallback
     * outcomes.
     */
    private GridView colorOptionsGrid;
    /**
     * Recomputed from the screen width in initColorSection before the adapter is built; the
     * adapter sizes each square cell with it.
     */
    private int colorCellSize = 85;

    //region Views
    private RelativeLayout avatarMenuView,
            colorOptionView, imageOptionView, resetOptionView,
            usernameView, colorView, bioView, imageView, mainView, noAccessView, linkView;
    private TextView colorOptionIcon, imageOptionIcon, resetOptionIcon,
            colorOptionText, imageOptionText, resetOptionText,
            mainUsernameTitle, mainUsernameText, mainBioTitle, mainBioText,
            usernamePencilIcon, bioPencilIcon, aboutYouText,
            linkTitleText, linkSubtitleText, linkText, optionsHeaderText;
    private ProgressBar saveProgressBar, linkProgressBar;
    private Button cameraButton, refreshLinkButton, copyLinkButton;
    private TextSwitcher titleSwitcher;
    //endregion
    //region Image Picker
    ListView albumListView;
    private GridView imagesGridView;
    /**
     * Written by AlbumLoader on a worker thread, then read on the UI thread by AlbumLoadedRunnable
     * and the album click handler; null until the first load completes. Package-visible so those
     * two classes can reach it.
     */
    ArrayList<ImageAlbum> albums = null;
    /**
     * Album whose images fill the grid; set by the album click before the grid is revealed, so
     * grid clicks can index into it.
     */
    private ImageAlbum selectedAlbum;
    ImageAlbumAdapter albumAdapter;
    /**
     * Path of the photo currently previewed; cropAndUploadAvatar reloads the file from this path
     * rather than using the preview's decoded tiles.
     */
    private String previewPath;
    private SubsamplingScaleImageView photoPreviewView;
    private View photoProgressHolder;
    /**
     * Shown by loadAlbums and hidden only by AlbumLoadedRunnable.
     */
    RelativeLayout imageLoadingView;
    //endregion
    //endregion

    //region Helper
    private class SectionHolder {
        /**
         * Any of these may be null: switchSection, handleBackNavigation and the Save click each
         * check before invoking. A non-null onSave is also what makes switchSection show the Save
         * button for the section.
         */
        public SectionAction onEnter, onLeave, onSave;
        public String title = "";
        /**
         * Panel faded in over mainView when the section opens and faded out when returning to
         * main.
         */
        public RelativeLayout view;
    }

    /**
     * Argument-less callback stored in SectionHolder for entering, leaving or saving a section.
     */
    public interface SectionAction {
        void invoke();
    }
    //endregion

    public void clearFocusAndHideKeyboard(){
        // linkText is assigned in initProfileLinkSection, which onCreate calls after the other
        // initializers, so this must not run before that point.
        linkText.clearFocus();
        AppStorage.hideKeyboard(this);
    }
    /**
     * Asks a camera app to write a full-size photo into the cache file returned by
     * getAvatarTempFile; onActivityResult then picks up the same file by matching
     * captureRequestCode.
     */
    public void launchCamera(){
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.quickCapture", true);
        try{
            File avatarFile = getAvatarTempFile();
            // Deleting and recreating leaves an empty file at the fixed path before its content
            // URI is built.
            if (avatarFile.exists()){
                avatarFile.delete();
            }
            avatarFile.createNewFile();
            // FileProvider turns the cache file into a content URI the camera app can write to;
            // the authority string has to match a provider configured for the app, or
            // getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "net.bridanor.bridanor.fileprovider", avatarFile));
            // Any failure here, from file creation to a missing camera app, lands in the empty
            // catch, so the tap has no visible effect.
            startActivityForResult(intent, captureRequestCode);
        } catch (Exception e){}
    }

    /**
     * Builds the thumbnail grid for one album, sizing each square thumbnail so the grid's columns
     * fill the screen width minus a 25 dp margin.
     */
    public void showAlbumImages(ImageAlbum album){
        float spanCount = imagesGridView.getNumColumns();
        float padding = 25.0f;
        ImageGridAdapter imageGridAdapter = new ImageGridAdapter(this, album.getImages(false));
        // spanCount and padding are floats, so the division is in floating point before the floor:
        // with a 1080-pixel screen, dpToPx(25) giving 66 and 4 columns, (1080 - 66) / 4 = 253.5
        // floors to 253.
        int thumbSize = (int) Math.floor((BridaNor.getScreenWidth() - BridaNor.dpToPx(padding)) / spanCount);
        imageGridAdapter.setThumbnailSize(thumbSize);
        imagesGridView.setAdapter(imageGridAdapter);
    }

    //region Overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a finished capture is handled; a cancelled camera leaves the empty temp file
        // created by launchCamera untouched.
        if (requestCode == captureRequestCode && resultCode == RESULT_OK) {
            File avatarFile = getAvatarTempFile();
            // The capture is copied into the public pictures folder first, then the cache path
            // itself is previewed and becomes previewPath for the crop.
            saveImageToGallery(avatarFile);
            showPhotoPreview(avatarFile.getAbsolutePath());
        }
    }
    @Override
    public void onBackPressed() {
        // While the save progress bar is visible a crop or save is running, so Back is ignored
        // until hideSaveProgress or a callback hides it.
        if (saveProgressBar.getVisibility() == View.VISIBLE) return;

        // Handle image view back behavior
        if (imageView.getVisibility() == View.VISIBLE && imagesGridView.getVisibility() == View.VISIBLE ){
            // Inside the image section with the grid showing, Back first closes an open photo
            // preview, and a second Back slides the grid away to reveal the album list again.
            if (photoPreviewView.getVisibility() == View.VISIBLE){
                hidePhotoPreview();
            } else {
                AppStorage.slidePanels(imagesGridView, albumListView);
                animateAlbumTitle(AppStorage.getStringRes(this, R.string.text_albums));
            }
            return;
        }
        // Any other case leaves the open section, or finishes the activity from the main panel.
        handleBackNavigation();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {setContentView(R.layout.activity_editprofile);} catch (Exception e) {}
        // Loaded before any view setup because refreshAvatarViews at the end of onCreate, and the
        // avatar menu, read it.
        profileData = AccountManager.getProfile();

        //region Views
        //region User/bio
        mainUsernameView = (RelativeLayout) findViewById(R.id.editProfileMainUsernameView);
        mainBioView = (RelativeLayout) findViewById(R.id.editProfileMainBioView);
        mainUsernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSection("username");
            }
        });
        mainBioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSection("bio");
            }
        });

        //region Section RelativeLayout Views
        mainView = (RelativeLayout) findViewById(R.id.editProfileMainView);
        bioView = (RelativeLayout) findViewById(R.id.editProfileBioView);
        imageView = (RelativeLayout) findViewById(R.id.editProfileImageView);
        colorView = (RelativeLayout) findViewById(R.id.editProfileColorView);
        usernameView = (RelativeLayout) findViewById(R.id.editProfileUsernameView);
        //endregion
        //region Change Username View
        changeUsernameView = (ChangeUsernameView) findViewById(R.id.editProfileUsernameChangeUsernameView);
        // The username panel reports completion through this listener; onUsernameChanged refreshes
        // the name and link and returns to main.
        changeUsernameView.activity = this;
        changeUsernameView.listener = new ChangeUsernameView.DoneListener() {
            @Override
            public void onDone() {
                onUsernameChanged();
            }
        };
        //endregion
        //region Toolbar
        cancelButton = (Button) findViewById(R.id.editProfileCancel);
        titleSwitcher = (TextSwitcher) findViewById(R.id.editProfileTitle);
        saveButton = (Button) findViewById(R.id.editProfileSave);
        saveProgressBar = (ProgressBar) findViewById(R.id.editProfileSaveProgressBar);
        cancelButton.setTypeface(BridaNor.getBarlowRegular());
        // A TextSwitcher alternates between its child TextViews, so each child gets the font or
        // titles would change typeface on every switch.
        for (int i = 0; i < titleSwitcher.getChildCount(); i++) {
            TextView tv = (TextView) titleSwitcher.getChildAt(i);
            tv.setTypeface(BridaNor.getBarlowMedium());
        }
        saveButton.setTypeface(BridaNor.getBarlowRegular());
        //endregion
        //region Avatar section
        avatarCardView = (CardView) findViewById(R.id.editProfileAvatarCardView);
        avatarImageView = (ImageView) findViewById(R.id.editProfileAvatarImageView);
        changePhotoButton = (Button) findViewById(R.id.editProfileChangePhoto);
        changePhotoButton.setTypeface(BridaNor.getBarlowRegular());
        // The card's parent container also opens the avatar menu, so taps around the card count as
        // well.
        ViewGroup parent = (ViewGroup) avatarCardView.getParent();
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarMenu();
            }
        });
        avatarCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarMenu();
            }
        });
        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarMenu();
            }
        });

        //endregion
        //region View Main components
        mainUsernameTitle = (TextView) findViewById(R.id.editProfileMainUsernameTitle);
        mainUsernameTitle.setTypeface(BridaNor.getBarlowMedium());
        mainUsernameText = (TextView) findViewById(R.id.editProfileMainUsernameText);
        mainUsernameText.setTypeface(BridaNor.getBarlowRegular());
        mainUsernameText.setText(AccountManager.getUsername());
        mainBioTitle = (TextView) findViewById(R.id.editProfileMainBioTitle);
        mainBioTitle.setTypeface(BridaNor.getBarlowMedium());
        mainBioText = (TextView) findViewById(R.id.editProfileMainBioText);
        mainBioText.setTypeface(BridaNor.getBarlowRegular());
        // Lets a long bio scroll inside the TextView; loadBioText scrolls it back to the top after
        // each reload.
        mainBioText.setMovementMethod(new ScrollingMovementMethod());
        mainBioText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSection("bio");
            }
        });

        //endregion
        //region Toolbar events

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackNavigation();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save acts only inside a section; the main section has no onSave and username has
                // none either.
                if (sectionState == 1){
                    EditProfileActivity.SectionHolder section = sections.get(currentSectionKey);
                    if (section != null && section.onSave != null){
                        section.onSave.invoke();
                    }
                }
            }
        });
        //endregion
        //region Label icons
        usernamePencilIcon = (TextView) findViewById(R.id.editProfileMainUsernamePencil);
        bioPencilIcon = (TextView) findViewById(R.id.editProfileMainBioPencil);
        usernamePencilIcon.setTypeface(BridaNor.getIconFont());
        bioPencilIcon.setTypeface(BridaNor.getIconFont());
        //endregion
        //endregion

        //region Bio View Sections

        bioEditText = (EditText) findViewById(R.id.editProfileBioBioEditText);
        // loadBioText writes to both mainBioText and bioEditText, so it must run after both are
        // found.
        loadBioText();

        avatarCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarMenu();
            }
        });
        changePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarMenu();
            }
        });
        bioEditText.setTypeface(BridaNor.getBarlowRegular());
        // Programmatic setText in loadBioText and resetBioText also fires this watcher;
        // switchSection disables Save again when a section opens, so Save stays off until the user
        // edits.
        bioEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(true);
            }
        });

        // The color and image initializers create colorAvatarView and imageAvatarView, which
        // refreshAvatarViews needs at the end of onCreate.
        initColorSection();
        initImageSection();
        aboutYouText = (TextView) findViewById(R.id.editProfileBioAboutYou);
        aboutYouText.setTypeface(BridaNor.getBarlowItalic());
        //endregion
        //endregion

        //region Initialization
        initSections();
        initAvatarMenu();
        initProfileLinkSection();
        //endregion

        //region Final stuff to get initialized
        refreshAvatarViews(false);
        //endregion
    }
    //endregion

    //region Username Section
    public void onUsernameChanged(){
        // Re-reads the username from AccountManager, which the username panel has updated, and
        // rebuilds the profile link from it.
        mainUsernameText.setText(AccountManager.getUsername());
        updateProfileLinkText();
        // Leaves the username section through the same path as Cancel, so its onLeave runs and the
        // panel fades back to main.
        handleBackNavigation();
    }
    //endregion

    //region Profile Link
    public void initProfileLinkSection(){
        // Finds and styles the profile link panel, wires refresh and copy, and shows the current
        // link.
        linkView =  (RelativeLayout)findViewById(R.id.editProfileProfileURLView);
        linkTitleText =  (TextView)findViewById(R.id.editProfileProfileLinkTitle);
        linkSubtitleText =  (TextView)findViewById(R.id.editProfileProfileLinkSubtitle);
        linkText =  (TextView)findViewById(R.id.editProfileProfileLinkLink);
        refreshLinkButton =  (Button)findViewById(R.id.editProfileProfileLinkRefresh);
        copyLinkButton =  (Button)findViewById(R.id.editProfileProfileLinkCopy);

        linkTitleText.setTypeface(BridaNor.getBarlowRegular());
        linkSubtitleText.setTypeface(BridaNor.getBarlowRegular());
        linkText.setTypeface(BridaNor.getBarlowLight());
        refreshLinkButton.setTypeface(BridaNor.getIconFont());
        copyLinkButton.setTypeface(BridaNor.getIconFont());
        linkProgressBar = (ProgressBar) findViewById(R.id.editProfileProfileLinkProgressBar);

        String subtitle = linkSubtitleText.getText().toString();
        // The subtitle text must contain this character: indexOf returns -1 otherwise, and setSpan
        // rejects a negative start.
        int startIdx = subtitle.indexOf("\uf230");
        SpannableStringBuilder str = new SpannableStringBuilder(subtitle);
        // Only that one character is drawn with the icon font; the rest of the subtitle keeps the
        // TextView's own typeface.
        str.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), startIdx, startIdx+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        linkSubtitleText.setText(str);
        refreshLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshProfileLink();
            }
        });
        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyProfileLink();
            }
        });
        // Shows the link built from the stored username and profile code as soon as the panel is
        // set up.
        updateProfileLinkText();
    }

    /**
     * Copies the displayed link and briefly shows linkView as a confirmation banner.
     */
    private void copyProfileLink() {
        clearFocusAndHideKeyboard();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Copies whatever linkText currently shows, which updateProfileLinkText builds from the
        // stored username and code.
        ClipData clip = ClipData.newPlainText("Profile URL", linkText.getText());
        clipboard.setPrimaryClip(clip);

        AlphaAnimation animIn = new AlphaAnimation(0, 1);
        animIn.setDuration(250);
        linkView.setVisibility(View.VISIBLE);
        linkView.startAnimation(animIn);

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(animIn.getDuration());
        // The fade-out waits 250 + 5000 = 5250 ms before running for 250 ms; its end listener then
        // hides the banner.
        anim.setStartOffset(animIn.getDuration() + 5000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) { linkView.setVisibility(View.INVISIBLE);}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        linkView.startAnimation(anim);
    }

    /**
     * Requests a new profile code from the server; the link stays disabled with a spinner until
     * ProfileLinkCallback answers.
     */
    private void refreshProfileLink(){
        clearFocusAndHideKeyboard();
        linkText.setEnabled(false);
        linkProgressBar.setVisibility(View.VISIBLE);

        // The request carries no parameters beyond what ApiClient adds itself.
        ApiClient.request("refreshUserCode", null, new ProfileLinkCallback(this));
    }

    /**
     * Holds the activity weakly so a pending request does not keep a finished activity reachable;
     * both callbacks return early once it has been collected.
     */
    private class ProfileLinkCallback implements ApiClient.ApiCallback {
        private WeakReference<EditProfileActivity> activityRef;

        public ProfileLinkCallback(EditProfileActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {
            EditProfileActivity activity = activityRef.get();
            if (activity == null) return;

            activity.linkText.setEnabled(true);
            linkProgressBar.setVisibility(View.GONE);

            try {
                JSONObject d = (JSONObject)result;
                // A new code is stored only when the response has a code and a result that
                // ApiClient reads as true; any other reply, or a parse or cast failure, keeps the
                // old code.
                if (d.has("result") && d.has("code") && ApiClient.toBoolean(d.get("result"))){
                    AccountManager.saveProfileCode(d.getString("code"));
                }
            } catch (Exception e) {
                // Ignored
            }
            // Runs on every success, so the shown link is rebuilt even when the code did not
            // change.
            activity.updateProfileLinkText();
        }

        /**
         * On a network error the link is re-enabled and the spinner hidden; the stored code is
         * kept.
         */
        @Override
        public void onError(VolleyError error) {
            EditProfileActivity activity = activityRef.get();
            if (activity == null) return;

            activity.linkText.setEnabled(true);
            linkProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the link as a fixed prefix followed by the username, a slash and the profile code; a
     * null value from AccountManager would be concatenated as the text "null".
     */
    private void updateProfileLinkText() {
        String username = AccountManager.getUsername();
        String code = AccountManager.getProfileCode();
        String url = "https://links.example/u/" + username + "/" + code;
        linkText.setText(url);
    }
    //endregion

    //region Image section
    private void initImageSection(){
        //region Image Picker
        photoProgressHolder = findViewById(R.id.editProfileAvatarProgressHolder);
        photoPreviewView = (SubsamplingScaleImageView) findViewById(R.id.editProfileAvatarPhotoImageView);
        imageAvatarView = (ImageView) findViewById(R.id.editProfileImageImageView);
        // The zoomable preview is where the user frames the avatar; cropAndUploadAvatar reads its
        // scale and center to decide what to cut out.
        photoPreviewView.setZoomEnabled(true);
        photoPreviewView.setMinScale((float) 0.1);
        photoPreviewView.setMaxScale(8);

        // With center-crop as minimum scale type the photo covers the view even at its smallest
        // zoom, so the square read from the view's width has image under it.
        photoPreviewView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        // Get album list and image grid
        albumListView = (ListView) findViewById(R.id.editProfileImageAlbumListView);
        imagesGridView = (GridView) findViewById(R.id.editProfileImageImagesGridView);
        imageLoadingView = (RelativeLayout) findViewById(R.id.editProfileImageLoadingView);

        // 6 columns on a tablet resource, 4 otherwise; showAlbumImages divides the screen width by
        // this count for thumbnail size.
        imagesGridView.setNumColumns(BridaNor.getInstance().getApplicationContext().getResources().getBoolean(R.bool.isTablet)? 6 : 4);

        imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                // Each entry of selectedAlbum.images is cast to a path string and opened in the
                // zoomable preview.
                showPhotoPreview((String) selectedAlbum.images.get(position));
            }
        });

        albumListView.setItemsCanFocus(true);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                // Position indexes albums, the same list AlbumLoadedRunnable handed to the list
                // adapter.
                selectedAlbum = albums.get(position);
                showAlbumImages(selectedAlbum);

                // Slides the album list away to reveal the grid, and cross-fades the header to the
                // album's name.
                AppStorage.slideReveal(albumListView, imagesGridView);
                animateAlbumTitle(selectedAlbum.name);
            }
        });

        noAccessView = (RelativeLayout) findViewById(R.id.editProfileImageNoAccess);
        Button grantAccessButton = (Button) findViewById(R.id.editProfileImageRequestAccess);
        // Shown when storage access is denied; the button asks again, and a grant reloads albums
        // in onRequestPermissionsResult.
        grantAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        cameraButton = (Button) findViewById(R.id.editProfileImageCamera);
        cameraButton.setTypeface(BridaNor.getIconFont());

        final EditProfileActivity activity = this;
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission the request is made with code 200, and
                // onRequestPermissionsResult launches the camera once it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 200);
                    return;
                }
                launchCamera();
            }
        });

        optionsHeaderText = (TextView) findViewById(R.id.editProfileImageOptionsHeader);
        optionsHeaderText.setTypeface(BridaNor.getBarlowRegular());
        //endregion
    }

    /**
     * Runs as the image section's onEnter: resets the section to the album list with preview and
     * grid hidden, then asks for storage access and loads albums.
     */
    private void showAlbumPicker() {
        photoPreviewView.setVisibility(View.INVISIBLE);
        optionsHeaderText.setText(AppStorage.getStringRes(this, R.string.text_albums));
        imagesGridView.setVisibility(View.INVISIBLE);
        albumListView.setVisibility(View.VISIBLE);
        photoPreviewView.setEnabled(true);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
        // Puts the album list back at the left edge of its panel before it is shown again.
        params.leftMargin = 0;
        albumListView.setLayoutParams(params);
        albumListView.requestLayout();

        // requestStoragePermission returns at once if access is already granted, and loadAlbums
        // starts either way.
        requestStoragePermission();
        loadAlbums();
        // Save stays disabled until a photo preview reports it is ready.
        saveButton.setEnabled(false);
    }

    /**
     * From API level TIRAMISU on, gallery reading needs READ_MEDIA_IMAGES; older releases use
     * READ_EXTERNAL_STORAGE.
     */
    private void requestStoragePermission(){
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Already granted: nothing to ask, and the caller continues with loading.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) return;

        ActivityCompat.requestPermissions(this, new String[]{permission}, storagePermissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for a single permission, so only grantResults[0] is checked; an empty
        // array, as when the dialog is dismissed, counts as a denial.
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                albumListView.setVisibility(View.VISIBLE);
                noAccessView.setVisibility(View.GONE);
                // The list becomes visible again and albums are queried now that access exists.
                loadAlbums();
            } else {
                noAccessView.setVisibility(View.VISIBLE);
                albumListView.setVisibility(View.GONE);
            }
        }

        // Camera request started by the camera button; a grant launches the camera directly, a
        // denial shows a short message.
        if (requestCode == 200){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                launchCamera();
            } else {
                Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_photo_take_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs as the image section's onLeave: resets the header and visibility to the album list and
     * frees the preview, which also turns Save off.
     */
    private void showAlbumList() {
        optionsHeaderText.setText(AppStorage.getStringRes(this, R.string.text_albums));
        hidePhotoPreview();
        imagesGridView.setVisibility(View.INVISIBLE);
        albumListView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading overlay and starts a new AlbumLoader thread each call; the loader fills
     * albums and posts AlbumLoadedRunnable, which installs the adapter and hides the overlay.
     */
    private void loadAlbums() {
        imageLoadingView.setVisibility(View.VISIBLE);

        AlbumLoader albumLoader = new AlbumLoader(this, this);
        new Thread(albumLoader).start();
    }
    private void showPhotoPreview(String path) {
        // Stored before loading so a later crop reads the same file that is shown.
        previewPath = path;
        System.gc();
        photoPreviewView.setVisibility(View.VISIBLE);
        // The preview stays transparent, with the progress holder shown, until onReady makes it
        // opaque.
        photoPreviewView.setAlpha(0);
        photoPreviewView.setRotation(0);
        photoProgressHolder.setVisibility(View.VISIBLE);
        // Drops any previously decoded image before the new source is set.
        photoPreviewView.recycle();
        photoPreviewView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        photoPreviewView.setImage(ImageSource.uri(path));
        photoPreviewView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                photoPreviewView.setAlpha(1);
                photoProgressHolder.setVisibility(View.GONE);
                // Save is enabled only here, so an upload cannot start before the preview has an
                // image to read scale and center from.
                saveButton.setEnabled(true);
            }

            @Override
            public void onImageLoaded() {
            }

            @Override
            public void onPreviewLoadError(Exception e) {
            }

            @Override
            public void onImageLoadError(Exception e) {
                // On a decode failure the spinner is hidden and the view's memory freed; Save
                // stays as it was.
                Toast.makeText(getBaseContext(), "Error loading Image", Toast.LENGTH_SHORT).show();
                photoProgressHolder.setVisibility(View.GONE);
                clearPhotoMemory();
            }

            @Override
            public void onTileLoadError(Exception e) {
            }

            @Override
            public void onPreviewReleased() {
            }
        });

        // Unload already loaded image
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;

        System.gc();
    }

    /**
     * Releases the preview's decoded image and redraws the view empty.
     */
    private void clearPhotoMemory() {
        photoPreviewView.recycle();
        photoPreviewView.invalidate();
        System.gc();
    }

    /**
     * Without a preview there is nothing to crop, so Save is turned off before the view is hidden
     * and emptied.
     */
    private void hidePhotoPreview() {
        saveButton.setEnabled(false);

        photoPreviewView.setVisibility(View.INVISIBLE);
        clearPhotoMemory();
    }

    /**
     * Runs as the image section's onSave: locks the toolbar and picker, shows the spinner and
     * starts cropping on a worker thread.
     */
    private void startAvatarUpload(){
        saveButton.setVisibility(View.INVISIBLE);
        saveProgressBar.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        imagesGridView.setEnabled(false);
        photoPreviewView.setEnabled(false);

        // Glide's submit().get() blocks and Glide rejects it on the main thread, so the crop runs
        // on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cropAndUploadAvatar();
            }
        }).start();
    }
    private void cropAndUploadAvatar(){
        try {
            // getScale is view pixels per source pixel, so the view's width divided by it is the
            // square's side in source pixels: a 1080-pixel-wide view at scale 0.5 gives 2160.
            float scaledSize = photoPreviewView.getWidth() / photoPreviewView.getScale();

            // scaledSize is the size of the rect of the cropped bitmap before scaling
            // Convert to int
            int cropSize = Math.round(scaledSize);

            // Find center
            PointF center = photoPreviewView.getCenter();

            // Find top left
            float lCenter = scaledSize / 2;
            // The preview's center is in source coordinates: with center (2000, 1500) and side
            // 2160, left = 2000 - 1080 = 920 and top = 1500 - 1080 = 420, giving the square
            // 920..3080 by 420..2580.
            int left = Math.round(center.x - lCenter);
            int top = Math.round(center.y - lCenter);

            // A time-based signature and disabled memory and disk caches make Glide decode the
            // file again for every crop instead of returning a stored result; a failure makes
            // get() throw into the catch below.
            final Bitmap croppedBitmap = Glide.with(this)
                    .asBitmap()
                    .load(previewPath)
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new CropTransformation(left, top, left+cropSize, top+cropSize, photoPreviewView.getRotation()))
                    .submit()
                    .get();


            // The cropped bitmap is shown in all avatar views on the UI thread while the upload
            // proceeds.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPreviewBitmap(croppedBitmap);
                }
            });

            // Compress for upload
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // JPEG at quality 85 is used unless the bitmap reports alpha, in which case PNG keeps
            // transparency and ignores the quality value.
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            int quality = 85;
            if (croppedBitmap.hasAlpha()) {
                fmt = Bitmap.CompressFormat.PNG;
                quality = 100;
            }
            croppedBitmap.compress(fmt, quality, outputStream);
            final byte[] outputData = outputStream.toByteArray();

            // uploadAvatar makes a blocking OkHttp call, so it gets a further worker thread of its
            // own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAvatar(outputData);
                }
            }).start();
        } catch (Exception e) {
            // Any crop or compression failure shows an error and restores the toolbar; the section
            // stays open.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(),
                            AppStorage.getStringRes(getBaseContext(), R.string.error_message_avatar_get),
                            Toast.LENGTH_LONG).show();
                    hideSaveProgress();
                }
            });
        }
    }

    /**
     * Shows the same bitmap in all three avatar views, clearing their color backgrounds first;
     * failures are swallowed.
     */
    private void setPreviewBitmap(Bitmap bmp){
        try {
            avatarImageView.setBackground(null);
            avatarImageView.setImageBitmap(bmp);
            colorAvatarView.setBackground(null);
            colorAvatarView.setImageBitmap(bmp);
            imageAvatarView.setBackground(null);
            imageAvatarView.setImageBitmap(bmp);
            System.gc();
        } catch (Exception e){}
    }

    /**
     * Posts a multipart form built from the default API parameters, an android-data JSON field
     * with action "2" and the image bytes, then updates the stored profile from the JSON reply.
     */
    private void uploadAvatar(byte[] data){
        // Send request
        JSONObject androidData = new JSONObject();
        try {
            // JSONObject.put only throws for invalid values, so this catch has nothing to recover.
            androidData.put("action", "2");
        } catch (Exception e) {}

        OkHttpClient client = BridaNor.getPrimaryClient();
        MultipartBody.Builder builder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        Map<String, Object> params = ApiClient.getDefaultParams(null);
        // Every value from getDefaultParams is sent as its toString() form.
        for (String key : params.keySet()) {
            builder.addFormDataPart(key, params.get(key).toString());
        }

        builder.addFormDataPart("android-data", androidData.toString());
        // The image bytes go in a form part named profileImage through ContentStreamSource, whose
        // progress callback does nothing.
        builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"profileImage\"; filename=\"profileImage.jpg\"")
                , new ContentStreamSource(data, "image/*", new ContentStreamSource.ProgressListener() {
                    @Override
                    public void onProgress(long num) {

                    }
                }));

        try {
            MultipartBody body = builder.build();
            // execute() blocks until the server answers and body().string() reads the whole reply;
            // a non-JSON reply makes the JSONObject constructor throw into the error path.
            String response = client.newCall(new Request.Builder()
                .url(ApiClient.getApiUrl("profileColor"))
                .addHeader("User-Agent", "app-android")
                .post(body)
                .build())
                .execute()
                .body()
                .string();

            JSONObject json = new JSONObject(response);

            Map<String, Object> user = AccountManager.getProfile();
            // Only a success result updates the store: the image number comes from the response (0
            // if absent), and the colors stored so far are kept. Any other result is handled as
            // an error.
            if (json.has("result") && ApiClient.toBoolean(json.get("result"))){
                // Update profileImage value
                int profileImage = 0;
                if (json.has("profileImage")){
                    profileImage = json.getInt("profileImage");
                }

                // Keeps the stored colors, so resetting to a color avatar later returns to the
                // previous pair.
                AccountManager.saveProfileStyleImage(AccountManager.getUsername(), (String)user.get("profileColor"), (String)user.get("profileBGColor"), profileImage);
                profileData.put("profileImage", profileImage);
            } else {
                throw new Exception("Upload failed");
            }

            // hideSaveProgress runs first and re-enables Cancel; callOnClick then calls the cancel
            // listener directly, leaving the image section through handleBackNavigation. The
            // avatar views keep the cropped bitmap set earlier.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSaveProgress();
                    clearPhotoMemory();
                    cancelButton.callOnClick();
                    refreshNavAvatars();
                }
            });
        } catch (Exception e) {
            // On failure the avatar views are redrawn from profileData, replacing the cropped
            // bitmap shown before the upload.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSaveProgress();
                    refreshAvatarViews(false);
                    Toast.makeText(getBaseContext(), "Error uploading Image", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Always the same cache path, which is how launchCamera and onActivityResult agree on the
     * file.
     */
    private File getAvatarTempFile(){
        return new File(getCacheDir() + "/avatar.jpg");
    }

    /**
     * Copies a captured file into a subfolder of the public pictures directory and asks the media
     * scanner to index it; any failure is ignored.
     */
    private void saveImageToGallery(File mediaFile){
        File dir = new File(AppStorage.getPublicPicturesDir().getAbsolutePath() + "/app.example");
        dir.mkdirs();

        String prefix = "image";
        String ext = "jpg";

        String filePath = mediaFile.getAbsolutePath();
        // A path ending in mp4 is saved with a video prefix and extension; the camera capture in
        // this class is the jpg temp file.
        if (filePath.endsWith("mp4")){
            prefix = "video";
            ext = "mp4";
        }

        // Names use whole seconds: a currentTimeMillis of 1234567 gives "image-1234.jpg", so two
        // copies within the same second get the same name.
        File file = new File(dir, prefix + "-" + (System.currentTimeMillis()/1000) + "." + ext);
        try{
            AppStorage.copyFile(mediaFile, file);

            // Scan
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        } catch (Exception e){}
    }
    //endregion

    //region Sections
    private void handleBackNavigation(){
        // From the main panel Back or Cancel closes the activity; inside a section it runs that
        // section's onLeave and fades back to main.
        if (sectionState == 0){
            finish();
        } else {
            if (sections.containsKey(currentSectionKey)) {
                SectionHolder section = sections.get(currentSectionKey);
                if (section.onLeave != null) section.onLeave.invoke();
            }
            // With sectionState at 1, switchSection takes its return branch; passing "main" also
            // sets the toolbar title to the main title.
            switchSection("main");
        }
    }

    private void initSections(){
        // Five sections: main has no actions, username only enter and leave, bio only save and
        // leave, color and image all three.
        SectionHolder username = new SectionHolder();
        SectionHolder color = new SectionHolder();
        SectionHolder image = new SectionHolder();
        SectionHolder main = new SectionHolder();
        SectionHolder bio = new SectionHolder();

        // Opening the image section resets it to the album list and starts an album load.
        image.onEnter = new SectionAction() {
            @Override
            public void invoke() {
                showAlbumPicker();
            }
        };

        image.onLeave = new SectionAction() {
            @Override
            public void invoke() {
                showAlbumList();
            }
        };

        image.onSave = new SectionAction() {
            @Override
            public void invoke() {
                startAvatarUpload();
            }
        };

        // Username has no onSave, so switchSection never shows Save for it; the panel finishes
        // through its own done listener.
        username.onEnter = new SectionAction() {
            @Override
            public void invoke() {
                // Refresh change username box
                resetUsernameView();
            }
        };
        username.onLeave = new SectionAction() {
            @Override
            public void invoke() {
                cancelUsernameEdit();
            }
        };

        // Leaving the color section redraws the color avatar from profileData, dropping any
        // unsaved preview.
        color.onLeave = new SectionAction() {
            @Override
            public void invoke() {
                restoreColorAvatar();
            }
        };

        color.onEnter = new SectionAction() {
            @Override
            public void invoke() {
                refreshAvatarOptions();
            }
        };

        color.onSave = new SectionAction() {
            @Override
            public void invoke() {
                saveProfileColor();
            }
        };

        // Bio has no onEnter; bioEditText already holds the stored bio from loadBioText.
        bio.onSave = new SectionAction() {
            @Override
            public void invoke() {
                saveBio();
            }
        };

        bio.onLeave = new SectionAction() {
            @Override
            public void invoke() {
                resetBioText();
            }
        };

        // Section views and titles are read by switchSection to fade panels and set the toolbar
        // title.
        username.view = usernameView;
        color.view = colorView;
        bio.view = bioView;
        image.view = imageView;
        main.view = mainView;

        username.title = AppStorage.getStringRes(this, R.string.text_edit_username);
        color.title = AppStorage.getStringRes(this, R.string.text_select_color);
        bio.title = AppStorage.getStringRes(this, R.string.text_edit_bio);
        image.title = AppStorage.getStringRes(this, R.string.text_edit_image);
        main.title = AppStorage.getStringRes(this, R.string.nav_menu_edit_profile);

        // These keys are the strings passed to switchSection by the click handlers and navigation.
        sections.put("username", username);
        sections.put("color", color);
        sections.put("bio", bio);
        sections.put("image", image);
        sections.put("main", main);
    }
    /**
     * Locks the toolbar and editor and sends the bio; ProfileSaveCallback unlocks them.
     */
    private void saveBio() {
        AppStorage.hideKeyboard(this);
        bioEditText.clearFocus();

        saveButton.setVisibility(View.INVISIBLE);
        saveProgressBar.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        bioEditText.setEnabled(false);

        Map<String, Object> data = new HashMap<>();
        // Leading and trailing whitespace is removed: "  hi \n" is sent as "hi".
        data.put("bio", bioEditText.getText().toString().trim());
        ApiClient.request("updateBio", data, new ProfileSaveCallback(this));
    }

    /**
     * Locks the toolbar and grid and sends the working color pair with action "1";
     * ProfileResetCallback applies the result.
     */
    private void saveProfileColor() {
        saveButton.setVisibility(View.INVISIBLE);
        saveProgressBar.setVisibility(View.VISIBLE);
        colorOptionsGrid.setEnabled(false);
        cancelButton.setEnabled(false);

        Map<String, Object> data = new HashMap<>();
        data.put("action", "1");
        data.put("profileBGColor", profileBgColor);
        data.put("profileColor", profileColor);
        ApiClient.request("profileColor", data, new ProfileResetCallback(this));
    }

    //region Update Profile Callbacks
    private class ProfileSaveCallback implements ApiClient.ApiCallback {
        /**
         * Weak so a pending request does not keep a finished activity reachable.
         */
        private WeakReference<EditProfileActivity> activityRef;

        public ProfileSaveCallback(EditProfileActivity act){
            activityRef = new WeakReference<>(act);
        }
        /**
         * Restores the toolbar, stores the server's bio when the result is true and profileBio is
         * present, reloads from the store and returns to main.
         */
        @Override
        public void onSuccess(Object result) {
            EditProfileActivity act = activityRef.get();
            if (act == null) return;

            // Restore toolbar
            act.saveButton.setVisibility(View.VISIBLE);
            act.cancelButton.setEnabled(true);
            act.saveProgressBar.setVisibility(View.INVISIBLE);
            act.bioEditText.setEnabled(true);

            try {
                JSONObject res = (JSONObject) result;
                if (ApiClient.toBoolean(res.get("result")) && res.has("profileBio")){
                    AccountManager.saveProfileBio(res.getString("profileBio"));
                }
            } catch (Exception e) {
                // Ignored
            }

            // loadBioText reads the stored bio, so when the server did not confirm a bio both
            // views show the previous one.
            act.loadBioText();
            // Calls switchSection directly rather than handleBackNavigation, so the bio section's
            // onLeave does not run here.
            act.switchSection("main");
        }

        @Override
        public void onError(VolleyError error) {
            // On an error the editor is unlocked with the user's text kept, and the bio section
            // stays open.
            EditProfileActivity act = activityRef.get();
            if (act == null) return;

            // Restore toolbar
            bioEditText.setEnabled(true);
            act.cancelButton.setEnabled(true);
            saveButton.setVisibility(View.VISIBLE);
            saveProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles the reply to a color save: on success the working colors become the stored avatar
     * and any uploaded image number is replaced by 0.
     */
    private class ProfileResetCallback implements ApiClient.ApiCallback {
        private WeakReference<EditProfileActivity> activityRef;

        private ProfileResetCallback(EditProfileActivity act){
            activityRef = new WeakReference<>(act);
        }
        @Override
        public void onSuccess(Object result) {
            EditProfileActivity act = activityRef.get();
            if (act == null) return;

            act.saveButton.setVisibility(View.VISIBLE);
            act.saveProgressBar.setVisibility(View.INVISIBLE);
            act.colorOptionsGrid.setEnabled(true);
            act.hasCustomImage = false;
            act.cancelButton.setEnabled(true);

            // profileImage 0 makes every avatar view draw the color drawable instead of loading a
            // remote image.
            act.profileData.put("profileImage", 0);
            act.profileData.put("profileColor", act.profileColor);
            act.profileData.put("profileBGColor", act.profileBgColor);
            AccountManager.saveProfileStyleImage(AccountManager.getUsername(), act.profileColor, act.profileBgColor, 0);
            act.refreshAvatarViews(true);

            // handleBackNavigation runs the color section's onLeave, which redraws from the
            // profileData updated just above.
            act.handleBackNavigation();
            act.refreshNavAvatars();
        }

        @Override
        public void onError(VolleyError error) {
            // On an error the controls are unlocked and the section stays open; profileData and
            // the store keep their old values.
            EditProfileActivity act = activityRef.get();
            if (act == null) return;

            act.saveButton.setVisibility(View.VISIBLE);
            act.saveProgressBar.setVisibility(View.INVISIBLE);
            act.colorOptionsGrid.setEnabled(true);
            act.cancelButton.setEnabled(true);
        }
    }
    //endregion

    private void showAvatarMenu(){
        // Reset is dimmed and disabled when there is no uploaded image, since profileImage 0
        // already means a color avatar.
        if (((int)profileData.get("profileImage")) == 0) {
            resetOptionView.setEnabled(false);
            resetOptionView.setAlpha(0.3f);
        } else {
            resetOptionView.setEnabled(true);
            resetOptionView.setAlpha(1.0f);
        }

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        avatarMenuView.setVisibility(View.VISIBLE);
        avatarMenuView.setAlpha(1);
        anim.setDuration(200);
        // fillAfter keeps the menu at full opacity after the 200 ms fade-in.
        anim.setFillAfter(true);
        avatarMenuView.startAnimation(anim);
    }
    private void hideAvatarMenu(){
        // Fades the menu out over 200 ms; the end listener hides it and resets alpha so the next
        // showAvatarMenu starts from a visible view.
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        avatarMenuView.setAlpha(1);
        anim.setDuration(200);

        avatarMenuView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                avatarMenuView.setVisibility(View.INVISIBLE);
                avatarMenuView.setAlpha(1);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Initialized Avatar Menu Options
     */
    private void initAvatarMenu(){
        // Avatar Menu
        avatarMenuView = (RelativeLayout)findViewById(R.id.editProfileAvatarMenu);
        // Tapping the dim backdrop outside the options closes the menu.
        avatarMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAvatarMenu();
            }
        });

        // Menu Buttons
        colorOptionView = (RelativeLayout)findViewById(R.id.editProfileAvatarMenuColorOption);
        imageOptionView = (RelativeLayout)findViewById(R.id.editProfileAvatarMenuImageOption);
        resetOptionView = (RelativeLayout)findViewById(R.id.editProfileAvatarMenuResetOption);

        // Each option closes the menu before acting; color and image open their sections, reset
        // changes the avatar immediately.
        colorOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAvatarMenu();
                switchSection("color");
            }
        });

        imageOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAvatarMenu();
                switchSection("image");
            }
        });

        resetOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAvatarMenu();
                resetAvatarToDefault();
            }
        });

        // Menu Options header icons and text
        colorOptionIcon = (TextView)findViewById(R.id.editProfileAvatarMenuColorIcon);
        imageOptionIcon = (TextView)findViewById(R.id.editProfileAvatarMenuImageIcon);
        resetOptionIcon = (TextView)findViewById(R.id.editProfileAvatarMenuResetIcon);

        colorOptionText = (TextView)findViewById(R.id.editProfileAvatarMenuColorText);
        imageOptionText = (TextView)findViewById(R.id.editProfileAvatarMenuImageText);
        resetOptionText = (TextView)findViewById(R.id.editProfileAvatarMenuResetText);

        colorOptionIcon.setTypeface(BridaNor.getIconFont());
        imageOptionIcon.setTypeface(BridaNor.getIconFont());
        resetOptionIcon.setTypeface(BridaNor.getIconFont());

        colorOptionText.setTypeface(BridaNor.getBarlowRegular());
        imageOptionText.setTypeface(BridaNor.getBarlowRegular());
        resetOptionText.setTypeface(BridaNor.getBarlowRegular());

        // Text after the first newline gets 14 dp size and its own color: "Reset\nUse default"
        // styles from index 5, the newline included, to the end. The text must contain a newline,
        // or indexOf returns -1 and setSpan rejects it.
        String text = resetOptionText.getText().toString();
        int startIdx = text.indexOf("\n");
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        str.setSpan(new AbsoluteSizeSpan(14,true), startIdx, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0x65, 0x67, 0x6a)), startIdx, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        resetOptionText.setText(str);
    }

    /**
     * Initializes the avatar colors function
     */
    private void initColorSection(){
        // Color Avatar Image
        colorAvatarView = (ImageView) findViewById(R.id.editProfileColorAvatarImageView);
        // The invert button swaps the two working colors and redraws the preview; it is disabled
        // while an uploaded image is set.
        invertColorsButton = (Button) findViewById(R.id.editProfileColorInvert);
        invertColorsButton.setTypeface(BridaNor.getIconFont());
        invertColorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap colors
                String a = profileBgColor;
                profileBgColor = profileColor;
                profileColor = a;
                // Refresh preview
                updateColorPreview();
                // Enable save button
                saveButton.setEnabled(true);
            }
        });

        // Add Color Options
        colorOptionsGrid = (GridView) findViewById(R.id.editProfileAvatarColorOptions);
        // Change Options size if tablet
        boolean isTablet = BridaNor.getInstance().getApplicationContext().getResources().getBoolean(R.bool.isTablet);
        int numColumns = 4;
        if (isTablet){
            numColumns = 6;
        }
        colorOptionsGrid.setNumColumns(numColumns);
        // Cells are square and share the width after 5 dp per column: with 4 columns, a 1080-pixel
        // screen and dpToPx(20) giving 53, (1080 - 53) / 4 floors to 256.
        colorCellSize = (int)Math.floor((BridaNor.getScreenWidth() - BridaNor.dpToPx(numColumns*5)) / numColumns);

        // 25 options: ten pairs with two colors, then fifteen entries whose second color is an
        // empty string.
        colorPairs = new ArrayList<>();
        colorPairs.add(new MainActivity.AvatarColors("ff6666", "ffffff"));
        colorPairs.add(new MainActivity.AvatarColors("ff6666", "ffcccc"));
        colorPairs.add(new MainActivity.AvatarColors("0066ff", "66ccff"));
        colorPairs.add(new MainActivity.AvatarColors("00cc66", "99ffcc"));
        colorPairs.add(new MainActivity.AvatarColors("ffcc00", "ffff99"));
        colorPairs.add(new MainActivity.AvatarColors("ff6600", "ffcc99"));
        colorPairs.add(new MainActivity.AvatarColors("00ccff", "0099cc"));
        colorPairs.add(new MainActivity.AvatarColors("ff9966", "cc3366"));
        colorPairs.add(new MainActivity.AvatarColors("33ffff", "ff3333"));
        colorPairs.add(new MainActivity.AvatarColors("669999", "ccffff"));

        colorPairs.add(new MainActivity.AvatarColors("8FF5FA", ""));
        colorPairs.add(new MainActivity.AvatarColors("3399CC", ""));
        colorPairs.add(new MainActivity.AvatarColors("004C7F", ""));
        colorPairs.add(new MainActivity.AvatarColors("8FFA8F", ""));
        colorPairs.add(new MainActivity.AvatarColors("33CC33", ""));
        colorPairs.add(new MainActivity.AvatarColors("007F00", ""));
        colorPairs.add(new MainActivity.AvatarColors("FFFA8F", ""));
        colorPairs.add(new MainActivity.AvatarColors("FFCC33", ""));
        colorPairs.add(new MainActivity.AvatarColors("B27F00", ""));
        colorPairs.add(new MainActivity.AvatarColors("FF8FFF", ""));
        colorPairs.add(new MainActivity.AvatarColors("ff33ff", ""));
        colorPairs.add(new MainActivity.AvatarColors("B200B2", ""));
        colorPairs.add(new MainActivity.AvatarColors("FA8F5C", ""));
        colorPairs.add(new MainActivity.AvatarColors("CC3300", ""));
        colorPairs.add(new MainActivity.AvatarColors("7f0000", ""));

        AvatarColorAdapter adapter = new AvatarColorAdapter(this, colorPairs);
        colorOptionsGrid.setAdapter(adapter);

        colorOptionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position gives the index of the selected color pair
                profileBgColor = colorPairs.get(position).color;
                profileColor = colorPairs.get(position).backgroundColor;
                // Refresh preview
                updateColorPreview();
                // Enable save button
                saveButton.setEnabled(true);
            }
        });
    }

    /**
     * Clearing the image drawable removes a loaded photo so the color drawable set as background
     * is what shows.
     */
    private void updateColorPreview(){
        colorAvatarView.setBackground(null);
        colorAvatarView.setImageDrawable(null);
        colorAvatarView.setBackground(AppStorage.createAvatarDrawable(profileBgColor, profileColor));
        colorAvatarView.requestLayout();
    }

    /**
     * Switches from the main menu to the specified view identified by sectionKey
     * @param sectionKey The section key that is returned from initSections map
     */
    private void switchSection(String sectionKey){
        // Keyboard and link focus are cleared before the key is checked, so even an unknown key
        // closes the keyboard.
        clearFocusAndHideKeyboard();
        // The title is set and onEnter runs in both branches, including the return to main, where
        // main has no onEnter.
        if (!sections.containsKey(sectionKey)) return;

        //region Views
        EditProfileActivity.SectionHolder section = sections.get(sectionKey);
        RelativeLayout sectionView = section.view;
        titleSwitcher.setText(section.title);

        if (section.onEnter != null) {
            section.onEnter.invoke();
        }
        //endregion

        if (sectionState == 0) {
            // Entering: the section fades in and keeps alpha 1 through fillAfter, while main fades
            // out and is hidden, with alpha reset, once its animation ends.
            sectionState = 1;
            currentSectionKey = sectionKey;
            sectionView.setVisibility(View.VISIBLE);
            sectionView.setAlpha(1);
            AlphaAnimation animIn = new AlphaAnimation(0, 1);
            animIn.setDuration(200);
            animIn.setFillAfter(true);
            sectionView.startAnimation(animIn);

            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            mainView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainView.setVisibility(View.INVISIBLE);
                    mainView.setAlpha(1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Sections with onSave get a visible but disabled Save, enabled later by an edit, a
            // color pick or a ready photo.
            if (section.onSave != null){
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
            }
            // Cancel reads "Cancel" inside a section and "Done" on the main panel.
            cancelButton.setText(AppStorage.getStringRes(this, R.string.text_Cancel));
        } else {
            // Returning: the view faded out comes from currentSectionKey, not from sectionKey, so
            // the call only changes which title is shown.
            sectionState = 0;
            cancelButton.setText(AppStorage.getStringRes(this, R.string.text_Done));
            saveButton.setVisibility(View.INVISIBLE);

            section = sections.get(currentSectionKey);

            final RelativeLayout finalSectionView = section.view;

            finalSectionView.setVisibility(View.VISIBLE);
            finalSectionView.setAlpha(1);
            // Main is made visible before its fade-in starts, while the section fades out and is
            // hidden when its animation ends.
            mainView.setVisibility(View.VISIBLE);

            AlphaAnimation animIn = new AlphaAnimation(0, 1);
            animIn.setDuration(200);
            animIn.setFillAfter(true);

            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finalSectionView.setVisibility(View.INVISIBLE);
                    mainView.setAlpha(1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            finalSectionView.startAnimation(anim);
            mainView.startAnimation(animIn);
        }
    }
    //endregion

    //region Section Initializers
    public class AvatarColorAdapter extends BaseAdapter {
        /**
         * Draws each AvatarColors entry as a square cell filled by the same avatar drawable used
         * for the preview.
         */
        private Context context;
        private ArrayList<MainActivity.AvatarColors> colors;

        public AvatarColorAdapter(Context context, ArrayList<MainActivity.AvatarColors> colors){
            this.context = context;
            this.colors = colors;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // Reused cells keep their layout params; new ones are sized colorCellSize square with
            // no padding.
            if (convertView == null) {
                imageView = new ImageView(context);

                imageView.setLayoutParams(new AbsListView.LayoutParams(colorCellSize, colorCellSize));
                imageView.setPadding(0,0, 0, 0);
            } else {
                imageView = (ImageView) convertView;
            }

            // Set Colors
            MainActivity.AvatarColors cp = colors.get(position);

            imageView.setBackground(AppStorage.createAvatarDrawable(cp.color, cp.backgroundColor));
            return imageView;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            // Nothing relies on getItem: the grid click handler reads colorPairs by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public class CropTransformation extends BitmapTransformation {
        private int outWidth, outHeight;
        /**
         * These bytes are what updateDiskCacheKey feeds into Glide's cache key.
         */
        private final byte[] transformationId = "com.bumptech.glide.load.resource.bitmap.PositionCrop".getBytes();
        private int cropLeft = 0;
        private int cropTop = 0;
        private int cropRight = 0;
        private int cropBottom = 0;
        private float rotation = 0;

        /**
         * The rectangle is in source-image pixels, as computed in cropAndUploadAvatar, and the
         * rotation is in degrees.
         */
        public CropTransformation(int left, int top, int right, int bottom, float rot){
            this.cropLeft = left;
            this.cropRight = right;
            this.cropTop = top;
            this.cropBottom = bottom;
            this.rotation = rot;
        }
        @Override
        public boolean equals(Object object) {
            return object instanceof CropTransformation;
        }

        @Override
        public int hashCode() {
            return -295977566;
        }
        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(transformationId);
        }

        //region Transform
        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Glide calls this with its requested size; the crop itself decides the output size.
            return cropBitmap(pool, toTransform, outWidth, outHeight);
        }

        protected Bitmap cropBitmap(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            this.outWidth = cropRight-cropLeft;
            this.outHeight = cropBottom-cropTop;
            // The output is always 512 by 512, so the crop square is scaled to that: a 2160-pixel
            // side is drawn at 512 / 2160 of its size.
            this.outWidth = 512;
            this.outHeight = 512;

            // getConfig can return null, in which case ARGB_8888 is used for the pooled output.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;

            Bitmap outBitmap = pool.get(this.outWidth, this.outHeight, config);
            outBitmap.setHasAlpha(false);

            Canvas canvas = new Canvas(outBitmap);

            if (rotation == 0) {
                // Without rotation the crop rectangle is drawn scaled straight into the whole
                // output.
                canvas.drawBitmap(toTransform,
                        new Rect(cropLeft,cropTop,cropRight,cropBottom),
                        new Rect(0,0,this.outWidth,this.outHeight),
                        null);
            } else {
                double dAlpha0 = rotation < 0 ? rotation + 360: rotation;
                double dAlpha = Math.toRadians(dAlpha0);
                double dSin = Math.sin(dAlpha);
                double dCos = Math.cos(dAlpha);
                double dOldWidth = cropRight - cropLeft;
                // Width of the box needed to hold the rotated square: at 45 degrees a 1000-pixel
                // side needs 707.1 + 707.1 = 1414.2, so iDiff = ceil(207.1) = 208 extra pixels on
                // each side.
                double dNewWidth = Math.abs(dCos*dOldWidth) + Math.abs(dSin*dOldWidth);

                // Half of the extra width the rotated crop needs
                int iDiff = (int)Math.ceil((dNewWidth - dOldWidth)/2);
                Math.ceil(iDiff / (dOldWidth / dNewWidth));

                canvas.save();
                // Rotating about the output's center turns the drawing around the middle of the
                // crop; save and restore limit the rotation to this draw.
                canvas.rotate(rotation, canvas.getWidth()/2.0f, canvas.getHeight()/2.0f);

                canvas.drawBitmap(toTransform,
                        new Rect(cropLeft-iDiff, cropTop-iDiff, cropRight+iDiff, cropBottom+iDiff),
                        new Rect(-iDiff, -iDiff, this.outWidth+iDiff, this.outHeight+iDiff),
                        null);

                canvas.restore();
            }

            return outBitmap;
        }
        //endregion
    }
    //endregion

    //region Profile Loading
    private void loadBioText(){
        // The stored bio is read with isEmpty, so it must not be null; an empty bio is shown in
        // italic.
        String bio = AccountManager.getProfileBio();
        mainBioText.setText(bio);
        mainBioText.scrollTo(0,0);
        if (bio.isEmpty()) mainBioText.setTypeface(BridaNor.getBarlowItalic());
        else mainBioText.setTypeface(BridaNor.getBarlowRegular());

        // Also resets the editor to the stored text, which fires the editor's TextWatcher.
        bioEditText.setText(bio);
    }
    private void resetBioText(){
        // The bio section's onLeave: unsaved edits are dropped by reloading the stored bio.
        bioEditText.setText(AccountManager.getProfileBio());
        AppStorage.hideKeyboard(this);
        bioEditText.clearFocus();
    }
    /**
     * Reverses the locks set by startAvatarUpload; used on both the crop and upload outcomes.
     */
    private void hideSaveProgress(){
        saveProgressBar.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);
        photoPreviewView.setEnabled(true);
        imagesGridView.setEnabled(true);
    }

    private void updateAvatarPreview(){
        // profileImage above 0 loads the uploaded image for this user through Glide; 0 draws the
        // color drawable from the stored pair.
        int profileImage = (int)profileData.get("profileImage");
        // Both image and background are cleared so the previous avatar does not stay under the new
        // one.
        avatarImageView.setImageDrawable(null);
        avatarImageView.setBackground(null);

        if (profileImage > 0){
            Glide.with(this)
                    .load(AccountManager.buildProfileImageUrl(AccountManager.getUserId(), profileImage))
                    .into(avatarImageView);
        } else {
            String profileColor = profileData.get("profileColor").toString();
            String profileBgColor  = profileData.get("profileBGColor").toString();
            avatarImageView.setBackground(AppStorage.createAvatarDrawable(profileBgColor, profileColor));
        }
    }
    private void updateColorAvatarView(){
        int profileImage = (int)profileData.get("profileImage");
        colorAvatarView.setImageDrawable(null);
        colorAvatarView.setBackground(null);

        if (profileImage > 0){
            Glide.with(this)
                    .load(AccountManager.buildProfileImageUrl(AccountManager.getUserId(), profileImage))
                    .into(colorAvatarView);
        } else {
            String profileColor = profileData.get("profileColor").toString();
            String profileBgColor  = profileData.get("profileBGColor").toString();
            colorAvatarView.setBackground(AppStorage.createAvatarDrawable(profileBgColor, profileColor));
        }
    }
    private void updateImageAvatarView(){
        int profileImage = (int)profileData.get("profileImage");
        imageAvatarView.setImageDrawable(null);
        imageAvatarView.setBackground(null);

        if (profileImage > 0){
            Glide.with(this)
                    .load(AccountManager.buildProfileImageUrl(AccountManager.getUserId(), profileImage))
                    .into(imageAvatarView);
        } else {
            String profileColor = profileData.get("profileColor").toString();
            String profileBgColor  = profileData.get("profileBGColor").toString();
            imageAvatarView.setBackground(AppStorage.createAvatarDrawable(profileBgColor, profileColor));
        }
    }

    /**
     * Redraws the header, color-section and image-section avatars from profileData.
     */
    private void refreshAvatarViews(boolean toast){
        updateAvatarPreview();
        updateColorAvatarView();
        updateImageAvatarView();
    }
    private void refreshNavAvatars(){
        // Exact class match: only MainActivity instances update their nav-menu and toolbar
        // avatars.
        for (Activity a : BridaNor.startedActivities){
            if (a.getClass().equals(MainActivity.class)){
                MainActivity mainAct = (MainActivity)a;
                mainAct.setProfileImageDefault(R.id.navMenuProfileImage);
                mainAct.setProfileImageDefault(R.id.bridaNorToolbarLeftImage);
            }
        }
    }
    private void animateAlbumTitle(final String title) {
        // Cancels a title animation still running so the new one starts from the current state.
        optionsHeaderText.clearAnimation();

        // Fades the header text out over 200 ms, swaps the title at the repeat, then the reverse
        // pass fades it back; at interpolatedTime 0.5 alpha is (int) 127.5 = 127.
        Animation colorAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int color = Color.argb(((int) (255.f * (1 - interpolatedTime))), 80, 79, 85);
                // In dark mode the color is white on every frame, so only the title swap is
                // visible.
                if (AppStorage.isDarkMode(getBaseContext())) {
                    color = Color.WHITE;
                }
                optionsHeaderText.setTextColor(color);
            }
        };
        colorAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                optionsHeaderText.setText(title);
            }
        });
        colorAnim.setDuration(200);
        colorAnim.setRepeatCount(1);
        colorAnim.setRepeatMode(Animation.REVERSE);
        optionsHeaderText.startAnimation(colorAnim);
    }

    /**
     * Sends the stored color pair with action "1" through ApiClient.send and updates profileData
     * and the store at once, without waiting for or checking the server's answer.
     */
    private void resetAvatarToDefault() {
        profileColor = (String)profileData.get("profileColor");
        profileBgColor  = (String)profileData.get("profileBGColor");
        Map<String,Object> data = new HashMap<>();
        data.put("action", "1");
        data.put("profileBGColor", profileBgColor);
        data.put("profileColor", profileColor);
        // Setting profileImage to 0 locally is what makes the refresh below draw color avatars.
        profileData.put("profileImage", 0);
        AccountManager.saveProfileStyleImage(AccountManager.getUsername(), profileColor, profileBgColor, 0);
        ApiClient.send("profileColor", data);
        refreshAvatarViews(true);
        refreshNavAvatars();
    }
    /**
     * The username section's onEnter resets the change-username panel each time it opens.
     */
    private void resetUsernameView(){
        changeUsernameView.resetView();
    }

    /**
     * The color section's onLeave: redraws from profileData, discarding unsaved color picks.
     */
    private void restoreColorAvatar(){
        updateColorAvatarView();
    }

    private void refreshAvatarOptions(){
        // The color section's onEnter: loads the working pair from profileData, and with an
        // uploaded image (profileImage above 0) disables inverting.
        int profileImage = (int)profileData.get("profileImage");
        profileBgColor  = (String)profileData.get("profileBGColor");
        profileColor = (String)profileData.get("profileColor");
        if (profileImage > 0){
            hasCustomImage = true;
            invertColorsButton.setEnabled(false);
        } else {
            hasCustomImage = false;
            invertColorsButton.setEnabled(true);
        }
        saveButton.setEnabled(false);
    }
    /**
     * The username section's onLeave only hides the keyboard and clears focus inside the panel.
     */
    private void cancelUsernameEdit(){
        changeUsernameView.hideKeyboardAndClearFocus();
    }
    //endregion
}
