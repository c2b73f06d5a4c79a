/*
 * Shows one user's profile as an overlay card with avatar, banner, name, stats, bio and buttons
 * for friending, calling, blocking and messaging. A show method (showPage, showUserProfile,
 * showUserWithProfile or showProfileByUsername) resets the card and fills it from whatever data
 * the caller has. It then sends a "profileDetails" request, and ProfileDetailsCallback passes the
 * reply to bindProfileJson, which fills the counters, bio and relationship flags and refreshes the
 * buttons. Image and banner lookups check pageDetails, then relationshipDetails, then profileInfo.
 * Friend and block actions go through ApiClient, update the shared flags and then call
 * updateButtons.
 */
package net.bridanor.bridanor;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.call.CallConstants;
import app.call.CallNotifier;
import app.call.CallParcel;
import app.call.CallUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.EditProfileActivity;
import net.bridanor.bridanor.Activities.FriendsActivity;
import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.PageActivity;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The host sets public fields such as pageId, pageActivity, hostActivity and closeAfterMessage
 * before calling a show method, because the show methods and click handlers read them directly.
 */
public class PageProfileView extends RelativeLayout {



    // Views
    public ImageView avatarView;
    public ImageView bannerView;

    public TextView usernameView;
    public TextView usernameStatsView;
    public TextView messageUsernameView;
    public TextView dateView;
    public TextView commentsView;
    public TextView bioView;
    public TextView memberSinceView;
    public TextView commentsTextView;
    public TextView commentsScoreView;

    public TextView upArrowView;
    public TextView downArrowView;
    public TextView upCountView;
    public TextView downCountView;
    public TextView urlTextView;

    public Button blockButton;
    public Button closeButton;
    public Button addFriendButton;
    public Button callFriendButton;
    public Button sendButton;

    public RelativeLayout urlView;
    private RelativeLayout containerView;
    public RelativeLayout statsView;
    public RelativeLayout messageHolder;

    private RelativeLayout commentsArrowHolder;
    private RelativeLayout topView;


    private ImageView fullAvatarView;
    private SubsamplingScaleImageView fullAvatarScaleView;

    // Variables
    public int userId = 0;
    /**
     * Sent with every profileDetails request. When it is 0, each show method hides statsView.
     */
    public int pageId = 0;
    /**
     * Filled only from the server's "groupId" in bindProfileJson, and passed to MessageActivity by
     * openMessage.
     */
    public int groupId = 0;
    /**
     * Set by the show methods; bindProfileJson compares it with the server value to decide whether
     * the name labels need redrawing.
     */
    public int reputation = 0;
    public String username;
    /**
     * Taken from the server's "name" field and sent as the "userName" extra when opening a
     * message.
     */
    public String userDisplayName;

    /**
     * Written by canVideoCall each time it runs. onCallFriendClicked does nothing while it is
     * null, so calling works only after updateButtons has checked a friend.
     */
    private CallParcel callInfo;

    /**
     * When true, openMessage fades the card out after starting the message screen.
     */
    public boolean closeAfterMessage = false;
    /**
     * The friend flags are written by setFriendStatus, bindProfileJson and FriendActionCallback,
     * and read by updateButtons; requestReceived is stored but updateButtons does not consult it.
     */
    public boolean alreadyFriend = false;
    public boolean requestSent = false;
    public boolean requestReceived = false;
    /**
     * areBlocked comes only from the server, while youBlocked is also flipped locally by the block
     * dialog; either one hides the add-friend and call buttons.
     */
    private boolean areBlocked = false;
    private boolean youBlocked = false;
    /**
     * Server-provided permission to show the message row; the unblock handler checks it again
     * before bringing the row back.
     */
    private boolean showMessage = false;
    /**
     * False when the caller supplied no image or colour data; bindProfileJson then builds
     * profileInfo from the reply and redraws the images, then sets it true so this happens once
     * per show.
     */
    private boolean hasProfileInfo = true;

    private LayoutInflater inflater;
    private AttributeSet attributes;
    private Context context;

    /**
     * Attached only in bindProfileJson so changes driven by the reply animate; each show method
     * detaches it so its reset applies instantly.
     */
    private LayoutTransition layoutTransition = new LayoutTransition();
    /**
     * Last profileDetails reply; copyProfileUrl reads its "uc" and "invisible" keys.
     */
    private JSONObject profileJson = new JSONObject();
    /**
     * Remote config flag refreshed by updateImages; when true, the held avatar loads into the
     * zoomable view instead of the preloaded plain view.
     */
    private boolean enhancedImages = false;

    public Handler handler = new Handler();
    /**
     * Posted by showAvatarDelayed and removed by hideAvatar, so the same instance must be used for
     * both calls.
     */
    public Runnable showAvatarRunnable = new Runnable() {
        @Override
        public void run() {
            showAvatar();
        }
    };


    /**
     * Each show method leaves at most one of pageDetails, relationshipDetails and profileInfo
     * non-null; the image and colour lookups check them in that order.
     */
    private PageActivity.PageMessage pageDetails;
    private Friend relationshipDetails;
    /**
     * Needed for openEditProfile, which does nothing without it, and for recording friend request
     * results in friendRequestTypes.
     */
    public PageActivity pageActivity;
    /**
     * When this is a FriendsActivity, its list is refreshed after block, unblock and friend
     * actions that take the hostActivity branch.
     */
    public Activity hostActivity;

    /**
     * Request code sent with the call permission request in onCallFriendClicked.
     */
    public static int PERMISSION_REQUEST_CODE = 350;

    // Members
    private class ProfileInfo {
        public int userId = 0;
        public int profileImage = 0;
        public String profileBgColor = "";
        public String profileColor = "";
    }

    private ProfileInfo profileInfo;

    /**
     * Runs 200 ms after the finger goes down on the avatar. Without enhanced images,
     * fullAvatarView was already loaded by updateImages and is only revealed. With them, the image
     * is fetched again and routed by type. If there is no image URL, the zoomable view is shown
     * empty.
     */
    private void showAvatar() {
        if(!enhancedImages){
            fullAvatarView.setVisibility(View.VISIBLE);
            return;
        }
        fullAvatarScaleView.setVisibility(View.VISIBLE);
        String avatarUrl = getProfileUrl();
        if(avatarUrl != null) {
            // Both listener methods return false, so Glide carries on with its normal handling and
            // the custom target below still receives the result.
            Glide.with(this).load(avatarUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException failure, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable loadedDrawable, Transition<? super Drawable> transition) {
                    // Animated GIFs play in the plain image view, other images go to the zoomable view
                    if(loadedDrawable.getClass().equals(GifDrawable.class)){
                        GifDrawable gifDrawable = (GifDrawable) loadedDrawable;
                        fullAvatarScaleView.setVisibility(View.GONE);
                        fullAvatarView.setVisibility(View.VISIBLE);
                        fullAvatarView.setImageDrawable(gifDrawable);
                        // The GIF is set on the view by hand rather than through Glide's view
                        // target, so it is started here to make it play.
                        gifDrawable.start();
                    } else {
                        fullAvatarScaleView.setVisibility(View.VISIBLE);
                        fullAvatarView.setVisibility(View.GONE);
                        try {
                            // AppStorage.toImageSource converts the drawable for the zoomable
                            // view. On a null result or an exception, that view keeps the state
                            // updateImages left after recycling it.
                            ImageSource source = AppStorage.toImageSource(loadedDrawable);
                            if(source != null){
                                fullAvatarScaleView.setImage(source);
                            }
                        } catch (Exception e){}

                    }
                }

                @Override
                public void onLoadCleared(Drawable drawable) {

                }
            });
        }
    }
    // Constructors

    public PageProfileView(Context context, AttributeSet attrs)
    {
        // The context is kept because dialogs, toasts, Glide loads and string lookups all use it;
        // initViews must run here, before any show method touches the views.
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        attributes = attrs;
        initViews();

    }

    /**
     * Has the side effect of storing callInfo. The result is true only when a call parcel exists
     * for userId, the "android_video_calling" remote flag is on, and the parcel reports callable.
     */
    private boolean canVideoCall(){
        callInfo = CallUtils.findFriendCallParcel(userId);
        if(callInfo == null){
            return false;
        }
        return  FirebaseRemoteConfig.getInstance().getBoolean("android_video_calling") && callInfo.isCallable();
    }

    /**
     * On the viewer's own profile this button carries a different icon and copies the profile
     * address. Otherwise it sends addFriend, and FriendActionCallback updates the flags from the
     * reply.
     */
    private void onAddFriendClicked(){

        if(userId == AccountManager.getUserId()){
            copyProfileUrl();
        } else {
            Map request = new HashMap<String,String>();
            request.put("uid", "" + userId);
            ApiClient.request("addFriend", request, new FriendActionCallback(this));
        }
    }

    /**
     * Returns the first usable colour, trying the background colour before the foreground one
     * within each source and moving to the next source only when both fail. A value is usable when
     * it is non-null, longer than two characters and not white after stripping '#'. For example,
     * "#FFFFFF" is skipped, while "3a7bd5" becomes "#3a7bd5"; gray is the fallback.
     */
    private int getBannerColor(){
        if(pageDetails != null){
            if(pageDetails.profileBGColor != null && pageDetails.profileBGColor.length() > 2 && !pageDetails.profileBGColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + pageDetails.profileBGColor.replace("#",""));
            }
            if(pageDetails.profileColor != null && pageDetails.profileColor.length() > 2 && !pageDetails.profileColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + pageDetails.profileColor.replace("#",""));
            }
        }

        if(relationshipDetails != null){
            if(relationshipDetails.profileBGColor != null && relationshipDetails.profileBGColor.length() > 2 && !relationshipDetails.profileBGColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + relationshipDetails.profileBGColor.replace("#",""));
            }
            if(relationshipDetails.profileColor != null && relationshipDetails.profileColor.length() > 2 && !relationshipDetails.profileColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + relationshipDetails.profileColor.replace("#",""));
            }

        }

        if(profileInfo != null){
            if(profileInfo.profileBgColor != null && profileInfo.profileBgColor.length() > 2 && !profileInfo.profileBgColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + profileInfo.profileBgColor.replace("#",""));
            }
            if(profileInfo.profileColor != null && profileInfo.profileColor.length() > 2 && !profileInfo.profileColor.replace("#","").equalsIgnoreCase("ffffff")){
                return Color.parseColor("#" + profileInfo.profileColor.replace("#",""));
            }
        }
        return Color.GRAY;
    }

    /**
     * A source whose profileImage is 0 or below falls through to the next source; null means no
     * source has an image, and callers then skip loading.
     */
    private String getProfileUrl(){
        if(pageDetails != null){
            if(pageDetails.profileImage > 0){
                return AccountManager.buildProfileImageUrl(pageDetails.userId, pageDetails.profileImage);
            }
        }
        if(relationshipDetails != null){
            if(relationshipDetails.profileImage > 0){
                return AccountManager.buildProfileImageUrl(relationshipDetails.uid, relationshipDetails.profileImage);
            }

        }

        if(profileInfo != null){
            if(profileInfo.profileImage > 0){
                return AccountManager.buildProfileImageUrl(profileInfo.userId, profileInfo.profileImage);
            }
        }
        return null;
    }

    /**
     * Does nothing on the viewer's own profile or when canVideoCall found no parcel. Without call
     * permissions it asks for them on the visible activity and returns, so the user taps again
     * once they are granted. Otherwise it builds a Friend from the parcel's fields and hands it to
     * CallNotifier.
     */
    private void onCallFriendClicked(){
        if(userId == AccountManager.getUserId()){
            return;
        }

        if(callInfo == null){
            return;
        }
        if(!CallUtils.hasPermissions(context,CallConstants.callPermissions)){
            ActivityCompat.requestPermissions(BridaNor.getVisibleActivity(), CallConstants.callPermissions, PERMISSION_REQUEST_CODE);
            return;
        }
        Friend friend = new Friend();
        friend.setUsername(callInfo.getUserName());
        friend.setName(callInfo.getDisplayName());
        friend.profileImage = callInfo.getProfileImage();
        friend.profileColor = callInfo.getProfileColor();
        friend.profileBGColor = callInfo.getProfileBGColor();
        friend.callable = callInfo.isCallable();
        CallNotifier.handleIncomingVideoCall(getContext(),userId,friend);
    }

    /**
     * The URL banner fades in over 250 ms, stays, and fades out, then becomes invisible when that
     * animation ends. The copied text is a fixed base address plus the signed-in account's
     * username, which fits because this path runs only on the viewer's own profile.
     */
    private void copyProfileUrl(){
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(250);
        urlView.setVisibility(View.VISIBLE);
        urlView.startAnimation(fadeIn);


        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f );
        fadeOut.setDuration(fadeIn.getDuration());
        // The offset is 250 + 5000 = 5250 ms, so the fade-out starts after the fade-in time plus
        // five seconds and finishes about 5500 ms after the call.
        fadeOut.setStartOffset(fadeIn.getDuration() + 5000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                urlView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        String accountId = AccountManager.getUsername();
        String clipboardMessage = "https://links.example/u/" + accountId;



        if(profileJson != null) {
            // The two keys are read in separate try blocks, so a failure on one leaves the other
            // parsed. The suffix is added only when "invisible" equals 1 and "uc" is non-empty;
            // for example, invisible 1 with uc "ab12" appends "/ab12".
            if(profileJson.has("uc") && profileJson.has("invisible")){
                int invisible = 0;
                String uc = "";
                try{
                    invisible = profileJson.getInt("invisible");
                } catch (Exception e){}
                try{
                    uc = profileJson.getString("uc");
                }catch (Exception e){}
                if(invisible == 1 && uc.length() > 0){
                    clipboardMessage += "/" + uc;
                }
            }
        }


        // Get clipboard manager
        ClipboardManager receivedClipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);


        // Create a clipboard object
        ClipData receivedClipData = ClipData.newPlainText("Profile URL", clipboardMessage);
        receivedClipboardManager.setPrimaryClip(receivedClipData);

        urlView.startAnimation(fadeOut);
    }

    /**
     * Checks run in a fixed order. Own profile shows only the add button. A userId of 0 leaves the
     * buttons as the show method set them. Otherwise the block button shows, and either block flag
     * hides add and call. A friend gets an invisible add button that still keeps its space, plus a
     * call button if canVideoCall passes. A sent request shows a disabled add button, and any
     * other case shows an enabled one. The message row is never touched here.
     */
    private void updateButtons(){

        if(userId == AccountManager.getUserId()){
            addFriendButton.setVisibility(View.VISIBLE);
            return;
        }
        if(userId == 0){
            return;
        }

        blockButton.setVisibility(View.VISIBLE);

        if(areBlocked){
            addFriendButton.setVisibility(View.GONE);
            callFriendButton.setVisibility(View.GONE);

            return;
        }
        if(youBlocked){
            addFriendButton.setVisibility(View.GONE);
            callFriendButton.setVisibility(View.GONE);

            return;
        }
        if(alreadyFriend){

            addFriendButton.setVisibility(INVISIBLE);
            callFriendButton.setVisibility(canVideoCall() ? VISIBLE : GONE);

        } else {
            if(requestSent) {


                addFriendButton.setVisibility(View.VISIBLE);
                callFriendButton.setVisibility(View.GONE);
                addFriendButton.setEnabled(false);
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
                addFriendButton.setEnabled(true);
                callFriendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removing the pending runnable means a tap released within 200 ms never reveals the full
     * avatar.
     */
    private void hideAvatar(){
        handler.removeCallbacks(showAvatarRunnable);
        fullAvatarView.setVisibility(INVISIBLE);
        fullAvatarScaleView.setVisibility(INVISIBLE);
    }

    /**
     * Preloads the plain full-size view so showAvatar can simply reveal it when enhanced images
     * are off.
     */
    private void loadFullAvatar(){
        String avatarUrl = getProfileUrl();
        if(avatarUrl != null) {
            Glide.with(context).load(avatarUrl).into(fullAvatarView);
        }
    }
    /**
     * The confirm dialog names the user from pageDetails, then relationshipDetails, and otherwise
     * uses the label text. On the viewer's own profile this button opens the profile editor
     * instead. The dialog it shows depends on youBlocked: block or unblock.
     */
    private void onBlockClicked(){
        String name = usernameView.getText().toString();
        if (pageDetails != null) {
            name = pageDetails.username;
        } else if(relationshipDetails != null){
            name = relationshipDetails.getUsername();
        }

        if(userId == AccountManager.getUserId()) {
            openEditProfile();
            return;
        }
        else if(!youBlocked){
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                builder.setTitle(AppStorage.getStringRes(context, R.string.text_block_user));

            builder.setMessage(AppStorage.createColoredText(context,AppStorage.getStringRes(context, R.string.message_block_confirm) + name + "?"));
                builder.setPositiveButton(AppStorage.getStringRes(context, R.string.text_block), new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map params = new HashMap<String,String>();
                        params.put("uid",userId+"");
                        // ApiClient.send passes no callback, so youBlocked and the buttons change
                        // at once whatever the server answers.
                        ApiClient.send("blockUser", params);
                        youBlocked = true;
                        messageHolder.setVisibility(View.GONE);
                        updateButtons();
                        if(hostActivity != null && hostActivity instanceof FriendsActivity){
                            FriendsActivity activity = (FriendsActivity) hostActivity;
                            activity.refreshFriends();
                        }

                    }
                });
                builder.setNegativeButton(AppStorage.getStringRes(context, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                builder.setCancelable(true);

                builder.show();

        } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(AppStorage.getStringRes(context, R.string.text_unblock_user));
                builder.setMessage(AppStorage.getStringRes(context, R.string.message_unblock_confirm) + name + "?");
                builder.setPositiveButton(AppStorage.getStringRes(context, R.string.text_unblock), new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map params = new HashMap<String,String>();
                        params.put("uid",userId+"");
                        // The same endpoint as blocking, with "remove" set to "1" to undo it.
                        params.put("remove","1");
                        ApiClient.send("blockUser", params);
                        youBlocked = false;
                        updateButtons();
                        // The message row comes back only if the other side has not blocked this
                        // user and the last reply allowed messaging.
                        if(!areBlocked){
                            if(showMessage) {
                                messageHolder.setVisibility(View.VISIBLE);
                            }
                        }
                        if(hostActivity != null && hostActivity instanceof FriendsActivity){
                            FriendsActivity activity = (FriendsActivity) hostActivity;
                            activity.refreshFriends();
                        }
                    }
                });
                builder.setNegativeButton(AppStorage.getStringRes(context, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                builder.setCancelable(true);
                builder.show();

        }
    }

    /**
     * Removing first means repeated touch-downs keep a single pending show; the 200 ms delay
     * separates a press-and-hold from a tap.
     */
    private void showAvatarDelayed(){
        handler.removeCallbacks(showAvatarRunnable);
        handler.postDelayed(showAvatarRunnable,200);

    }

    /**
     * When the first non-null source has an image, the same URL loads into both avatar and banner.
     * When it has none, the avatar gets a drawable built from the colours and the banner gets
     * getBannerColor. The enhanced-images flag is re-read on every call. The zoomable view is
     * recycled so the previous user's image does not stay in it.
     */
    private void updateImages(){
        if(pageDetails != null){
            if(pageDetails.profileImage > 0){
                Glide.with(context).load(AccountManager.buildProfileImageUrl(pageDetails.userId,pageDetails.profileImage)).into(avatarView);
                Glide.with(context).load(AccountManager.buildProfileImageUrl(pageDetails.userId,pageDetails.profileImage)).into(bannerView);
            } else {
                avatarView.setBackground(AppStorage.createAvatarDrawableWithBackground(pageDetails.profileBGColor,pageDetails.profileColor,pageDetails.profileColor));
                bannerView.setBackgroundColor(getBannerColor());
            }
        } else if(relationshipDetails != null){
            if(relationshipDetails.profileImage > 0){
                Glide.with(context).load(AccountManager.buildProfileImageUrl(relationshipDetails.uid,relationshipDetails.profileImage)).into(avatarView);
                Glide.with(context).load(AccountManager.buildProfileImageUrl(relationshipDetails.uid,relationshipDetails.profileImage)).into(bannerView);
            } else {
                avatarView.setBackground(AppStorage.createAvatarDrawableWithBackground(relationshipDetails.profileBGColor,relationshipDetails.profileColor,relationshipDetails.profileColor));
                bannerView.setBackgroundColor(getBannerColor());
            }
        } else if(profileInfo != null){
            if(profileInfo.profileImage > 0){
                Glide.with(context).load(AccountManager.buildProfileImageUrl(profileInfo.userId,profileInfo.profileImage)).into(avatarView);
                Glide.with(context).load(AccountManager.buildProfileImageUrl(profileInfo.userId,profileInfo.profileImage)).into(bannerView);
            } else {
                avatarView.setBackground(AppStorage.createAvatarDrawableWithBackground(profileInfo.profileBgColor,profileInfo.profileColor,profileInfo.profileColor));
                bannerView.setBackgroundColor(getBannerColor());
            }
        } else {
            avatarView.setBackground(AppStorage.createAvatarDrawableWithBackground("","",""));
            bannerView.setBackgroundColor(getBannerColor());

        }
        enhancedImages = FirebaseRemoteConfig.getInstance().getBoolean("android_page_enhanced_images");

        if(!enhancedImages){
            loadFullAvatar();
        }
        fullAvatarScaleView.recycle();
        fullAvatarScaleView.invalidate();

    }


    /**
     * Starts the editor for a result on pageActivity with request code 457, so the result is
     * delivered to PageActivity; nothing happens without pageActivity.
     */
    private void openEditProfile(){
        if(pageActivity == null){
            return;
        }
        Intent intent = new Intent(context, EditProfileActivity.class);
        pageActivity.startActivityForResult(intent, 457);
        pageActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out_down);
    }
    /**
     * The order matters. State and labels are reset and the request is sent, then the card is
     * shown, stale images are cleared, and only then are images and buttons recomputed and the
     * fade-in started. The reply arrives later through bindProfileJson.
     */
    public void showPage(int pageUserId, PageActivity.PageMessage pageMessage){
        userId = pageUserId;
        pageDetails = pageMessage;
        // Detaching the transition keeps these reset steps from animating; bindProfileJson
        // reattaches it.
        containerView.setLayoutTransition(null);

        hasProfileInfo = true;
        relationshipDetails = null;
        profileInfo = null;
        if(pageId == 0) {
            statsView.setVisibility(View.GONE);
        }

        if(pageUserId == AccountManager.getUserId()){
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.VISIBLE);
            // The block and add buttons use icon-font glyphs, with one pair for the viewer's own
            // profile and another pair for other users.
            blockButton.setText("\uf269");
            addFriendButton.setText("\uf332");
            messageHolder.setVisibility(GONE);
        } else {
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf295");
            addFriendButton.setText("\uf309");

            // alreadyFriend is not reset here; it holds whatever setFriendStatus or the last
            // bindProfileJson stored.
            if (alreadyFriend){
                messageHolder.setVisibility(VISIBLE);
            } else {
                messageHolder.setVisibility(GONE);
            }
        }

        // The stats start fully transparent and empty, and bindProfileJson sets them to opaque
        // with a fade once the reply has filled them.
        dateView.setAlpha(0.0f);
        dateView.setText("");

        commentsView.setAlpha(0.0f);
        commentsView.setText("");

        commentsArrowHolder.setAlpha(0.0f);

        usernameView.setText(pageMessage.username);
        usernameStatsView.setText(pageMessage.username + AppStorage.getStringRes(context,R.string.text_username_stats_page));
        messageUsernameView.setText(AppStorage.getStringRes(context, R.string.text_message) + " " + pageMessage.username);
        bioView.setText("");

        username = pageMessage.username;
        reputation = pageMessage.reputation;

        // The reply goes through ProfileDetailsCallback to bindProfileJson, which discards it if
        // its id no longer matches userId, so a late reply for a previously shown user is ignored.
        Map request = new HashMap<String,String>();
        request.put("pageId",  pageId + "");
        request.put("profileUserId", "" + userId);
        ApiClient.request("profileDetails",request, new ProfileDetailsCallback(this));

        // Show
        setVisibility(View.VISIBLE);
        bringToFront();

        // The old images are cleared before updateImages so the previous profile's picture does
        // not show while Glide loads the new one.
        bannerView.setImageDrawable(null);
        bannerView.setBackgroundColor(Color.WHITE);

        avatarView.setImageDrawable(null);
        avatarView.setBackground(null);


        updateImages();
        updateButtons();

        // Show animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(250);
        // fillAfter keeps the card at full opacity once the animation ends.
        fadeIn.setFillAfter(true);
        startAnimation(fadeIn);



    }

    /**
     * Works like showPage, but takes its name, reputation and image data from a Friend, whose uid
     * is used for image URLs.
     */
    public void showUserProfile(int pageUserId, Friend relationshipDetailsObj){
        userId = pageUserId;
        containerView.setLayoutTransition(null);

        relationshipDetails = relationshipDetailsObj;
        hasProfileInfo = true;
        profileInfo = null;
        pageDetails = null;
        if(pageId == 0) {
            statsView.setVisibility(View.GONE);
        }

        if(pageUserId == AccountManager.getUserId()){
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf269");
            addFriendButton.setText("\uf332");
            messageHolder.setVisibility(GONE);
        } else {
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf295");
            addFriendButton.setText("\uf309");


            if (alreadyFriend){
                messageHolder.setVisibility(VISIBLE);
            } else {
                messageHolder.setVisibility(GONE);
            }
        }


        dateView.setAlpha(0.0f);
        dateView.setText("");

        commentsView.setAlpha(0.0f);
        commentsView.setText("");

        commentsArrowHolder.setAlpha(0.0f);

        usernameView.setText(relationshipDetailsObj.getUsername());
        usernameStatsView.setText(relationshipDetailsObj.getUsername() + AppStorage.getStringRes(context,R.string.text_username_stats_page));
        messageUsernameView.setText(AppStorage.getStringRes(context, R.string.text_message) + " " + relationshipDetailsObj.getUsername());
        bioView.setText("");

        username = relationshipDetailsObj.getUsername();
        reputation = relationshipDetailsObj.reputation;

        Map request = new HashMap<String,String>();
        request.put("pageId",  pageId + "");
        request.put("profileUserId", "" + userId);
        ApiClient.request("profileDetails",request, new ProfileDetailsCallback(this));

        // Show
        setVisibility(View.VISIBLE);
        bringToFront();

        bannerView.setImageDrawable(null);
        bannerView.setBackgroundColor(Color.WHITE);

        avatarView.setImageDrawable(null);
        avatarView.setBackground(null);


        updateImages();
        updateButtons();

        // Show animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        startAnimation(fadeIn);

    }
    /**
     * With no image data, hasProfileInfo stays false and the avatar and banner are drawn from the
     * server reply.
     */
    public void showUser(int pageUserId, String name){
        showUserWithProfile(pageUserId,name,false,0,"","");
    }
    /**
     * When addProfileInfo is true, a ProfileInfo is built from the arguments and the reply will
     * not rebuild it. Reputation starts at 0, so any nonzero reputation in the reply makes
     * bindProfileJson redraw the name labels.
     */
    public void showUserWithProfile(int pageUserId, String name, boolean addProfileInfo, int profileImage, String profileColor, String profileBGColor){
        userId = pageUserId;
        containerView.setLayoutTransition(null);
        if(pageId == 0) {
            statsView.setVisibility(View.GONE);
        }

        hasProfileInfo = false;
        profileInfo = null;
        relationshipDetails = null;
        pageDetails = null;

        if(pageUserId == AccountManager.getUserId()){
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf269");
            addFriendButton.setText("\uf332");
            messageHolder.setVisibility(GONE);
        } else {
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf295");
            addFriendButton.setText("\uf309");

            if (alreadyFriend){
                messageHolder.setVisibility(VISIBLE);
            } else {
                messageHolder.setVisibility(GONE);
            }
        }

        if(addProfileInfo){
            hasProfileInfo = true;
            profileInfo = new ProfileInfo();
            profileInfo.userId = pageUserId;
            profileInfo.profileImage = profileImage;
            profileInfo.profileBgColor = profileBGColor;
            profileInfo.profileColor = profileColor;
        }


        dateView.setAlpha(0.0f);
        dateView.setText("");

        commentsView.setAlpha(0.0f);
        commentsView.setText("");

        commentsArrowHolder.setAlpha(0.0f);

        username = name;
        reputation = 0;

        usernameView.setText(name);
        usernameStatsView.setText(name + AppStorage.getStringRes(context,R.string.text_username_stats_page));
        messageUsernameView.setText(AppStorage.getStringRes(context, R.string.text_message) + " " + name);
        bioView.setText("");

        Map request = new HashMap<String,String>();
        request.put("pageId",  pageId + "");
        request.put("profileUserId", "" + userId);
        ApiClient.request("profileDetails",request, new ProfileDetailsCallback(this));


        // Show
        setVisibility(View.VISIBLE);
        bringToFront();

        bannerView.setImageDrawable(null);
        bannerView.setBackgroundColor(Color.WHITE);

        avatarView.setImageDrawable(null);
        avatarView.setBackground(null);

        updateImages();
        updateButtons();

        // Show animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        startAnimation(fadeIn);
        bringToFront();

    }
    /**
     * Used when only a username and code are known. userId and the friend and block flags are
     * cleared, and the request is keyed by "profileUsername" plus "code". For other users the add
     * and block buttons stay invisible because updateButtons returns early while userId is 0;
     * bindProfileJson later sets userId from the reply.
     */
    public void showProfileByUsername(String name, String code){
        userId = 0;
        areBlocked = false;
        requestReceived = false;
        requestSent = false;
        containerView.setLayoutTransition(null);

        if(pageId == 0) {
            statsView.setVisibility(View.GONE);
        }
        hasProfileInfo = false;
        profileInfo = null;
        alreadyFriend = false;
        relationshipDetails = null;
        pageDetails = null;

        // Own profile is detected by a case-insensitive username match, since the id is not known
        // yet.
        if(name.equalsIgnoreCase(AccountManager.getUsername())) {
            addFriendButton.setVisibility(View.VISIBLE);
            callFriendButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.VISIBLE);
            blockButton.setText("\uf269");
            addFriendButton.setText("\uf332");
            messageHolder.setVisibility(GONE);
        } else {
            addFriendButton.setVisibility(INVISIBLE);
            callFriendButton.setVisibility(View.GONE);
            blockButton.setVisibility(INVISIBLE);
            blockButton.setText("\uf295");
            addFriendButton.setText("\uf309");

            // alreadyFriend was set to false just above, so for another user this always hides the
            // message row until the reply decides.
            if (alreadyFriend){
                messageHolder.setVisibility(VISIBLE);
            } else {
                messageHolder.setVisibility(GONE);
            }
        }

        dateView.setAlpha(0.0f);
        dateView.setText("");

        commentsView.setAlpha(0.0f);
        commentsView.setText("");

        commentsArrowHolder.setAlpha(0.0f);

        usernameView.setText(name);
        usernameStatsView.setText(name + AppStorage.getStringRes(context,R.string.text_username_stats_page));
        messageUsernameView.setText(AppStorage.getStringRes(context, R.string.text_message) + " " + name);

        bioView.setText("");

        username = name;
        reputation = 0;
        Map request = new HashMap<String,String>();

        request.put("code", code);
        request.put("pageId", pageId + "");
        request.put("profileUsername", name);

        ApiClient.request("profileDetails",request, new ProfileDetailsCallback(this));

        // Show
        setVisibility(View.VISIBLE);
        bringToFront();

        bannerView.setImageDrawable(null);
        bannerView.setBackgroundColor(Color.WHITE);

        avatarView.setImageDrawable(null);
        avatarView.setBackground(null);

        updateImages();
        updateButtons();

        // Show animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        startAnimation(fadeIn);


    }
    /**
     * Refreshes a card already on screen from local account data, such as after editing. It sends
     * no request and keeps the current image sources, so updateImages redraws from them.
     */
    public void showMyProfile(){

        bioView.setText(AccountManager.getProfileBio());
        username = AccountManager.getUsername();
        updateNameViews();

        bannerView.setImageDrawable(null);
        bannerView.setBackgroundColor(Color.WHITE);

        avatarView.setImageDrawable(null);
        avatarView.setBackground(null);
        updateImages();

    }

    /**
     * Returns early when the page or relationship source has a profileImage of 0. Down schedules
     * the delayed reveal, and up or cancel hides it, so the full avatar shows only while held;
     * other actions are ignored.
     */
    public void onAvatarTouch(int action){
        if(pageDetails != null && pageDetails.profileImage == 0){
            return;
        }
        if(relationshipDetails != null && relationshipDetails.profileImage == 0){
            return;
        }
        if(action == MotionEvent.ACTION_DOWN){
            showAvatarDelayed();
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
            hideAvatar();
        }

    }

    /**
     * After the 250 ms fade, the view is set to GONE and its alpha reset to 1, so the next show
     * starts from a clean state.
     */
    public void hideProfile(){
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f );
        fadeOut.setDuration(250);
        fadeOut.setFillAfter(false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(fadeOut);

    }

    /**
     * Inflates the layout, looks up the views and attaches their listeners.
     */
    public void initViews()
    {
        try {
            // attachToRoot is true, so the layout becomes this view's children and the returned
            // view is this view itself.
            View view = inflater.inflate(R.layout.item_page_profile, this, true);

            statsView = view.findViewById(R.id.pageProfileStats);

            // On screens narrower than 340 dp the stats panel stretches to the full width.
            if (BridaNor.getScreenWidthDp() < 340) {
                statsView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            messageUsernameView = view.findViewById(R.id.pageProfileMessageUsername);
            messageUsernameView.setTypeface(BridaNor.getBarlowRegular());
            messageHolder = view.findViewById(R.id.pageProfileMessageHolder);
            containerView = view.findViewById(R.id.pageProfileContainer);

            dateView = view.findViewById(R.id.pageProfileDate);
            dateView.setTypeface(BridaNor.getBarlowLight());

            commentsView = view.findViewById(R.id.pageProfileComments);
            commentsView.setTypeface(BridaNor.getBarlowLight());

            upCountView = view.findViewById(R.id.pageProfileUpCount);
            upCountView.setTypeface(BridaNor.getBarlowLight());

            downCountView = view.findViewById(R.id.pageProfileDownCount);
            downCountView.setTypeface(BridaNor.getBarlowLight());

            closeButton = view.findViewById(R.id.pageProfileCloseButton);
            blockButton = view.findViewById(R.id.pageProfileBlockButton);
            addFriendButton = view.findViewById(R.id.pageProfileAddFriendButton);
            sendButton = view.findViewById(R.id.pageProfileSend);
            callFriendButton = view.findViewById(R.id.pageProfileCallFriendButton);

            usernameView = view.findViewById(R.id.pageProfileUsername);
            usernameView.setTypeface(BridaNor.getBarlowRegular());

            bioView = view.findViewById(R.id.pageProfileBio);
            bioView.setTypeface(BridaNor.getBarlowRegular());

            closeButton.setTypeface(BridaNor.getIconFont());
            blockButton.setTypeface(BridaNor.getIconFont());
            addFriendButton.setTypeface(BridaNor.getIconFont());
            sendButton.setTypeface(BridaNor.getIconFont());
            callFriendButton.setTypeface(BridaNor.getIconFont());

            usernameStatsView = view.findViewById(R.id.pageProfileUsernameStats);
            usernameStatsView.setTypeface(BridaNor.getBarlowLight());

            memberSinceView = view.findViewById(R.id.pageProfileUMemberSince);
            memberSinceView.setTypeface(BridaNor.getBarlowLight());

            commentsTextView = view.findViewById(R.id.pageProfileCommentsText);
            commentsTextView.setTypeface(BridaNor.getBarlowLight());

            commentsScoreView = view.findViewById(R.id.pageProfileCommentsScoreText);
            commentsScoreView.setTypeface(BridaNor.getBarlowLight());

            upArrowView = view.findViewById(R.id.pageProfileUpArrow);
            downArrowView = view.findViewById(R.id.pageProfileDownArrow);
            upArrowView.setTypeface(BridaNor.getIconFont());
            downArrowView.setTypeface(BridaNor.getIconFont());

            avatarView = view.findViewById(R.id.pageProfileAvatarImageView);
            bannerView = view.findViewById(R.id.pageProfileBannerView);

            commentsArrowHolder = view.findViewById(R.id.pageProfileCommentsArrowHolder);

            fullAvatarView = view.findViewById(R.id.pageProfileFullAvatarImageView);


            fullAvatarScaleView = view.findViewById(R.id.pageProfileFullAvatarScaleImageView);
            // Lets the held avatar zoom between 1x and 4x.
            fullAvatarScaleView.setMaxScale(4);
            fullAvatarScaleView.setMinScale(1);

            topView = view.findViewById(R.id.pageProfileTop);
            urlView = view.findViewById(R.id.pageProfileURLView);
            urlTextView = view.findViewById(R.id.pageProfileURLTextView);
            urlTextView.setTypeface(BridaNor.getBarlowRegular());
            String textString = urlTextView.getText().toString();


            Spannable spanText = new SpannableStringBuilder(textString);
            // Relies on the layout text containing a newline. Everything from the first newline to
            // the end is drawn at 12/14, about 0.86 of the normal size.
            spanText.setSpan(new RelativeSizeSpan((float) 12 / 14), textString.indexOf("\n"), textString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            urlTextView.setText(spanText);

        } catch (Exception errorExc){}

        // The listeners are attached after the try block and rely on the lookups above having
        // succeeded.
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessage();
            }
        });

        messageUsernameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessage();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProfile();
            }
        });

        // A tap on the top area closes the card, the same as the close button.
        topView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProfile();
            }
        });


        addFriendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddFriendClicked();
            }
        });

        callFriendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallFriendClicked();
            }
        });

        blockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlockClicked();
            }
        });

        avatarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                onAvatarTouch(action);
                // Returning true consumes the gesture, which is needed for this view to receive
                // the ACTION_UP or ACTION_CANCEL that hides the avatar.
                return true;
            }
        });

    }

    /**
     * Codes: 1 means friend, 2 means request received and 3 means request sent; any other value
     * leaves all three false. These match the codes FriendActionCallback stores in
     * friendRequestTypes. The buttons are not refreshed, so call this before a show method.
     */
    public void setFriendStatus(int type){
        alreadyFriend = false;
        requestReceived = false;
        requestSent = false;
        switch(type){
            case 1:{
                // Already friends
                alreadyFriend = true;
                break;
            }
            case 2:{
                // Received Friend Request
                requestReceived = true;
                break;

            }
            case 3:{
                // Sent Friend Request
                requestSent = true;
                break;
            }
        }
    }

    /**
     * groupId and userDisplayName are only filled by bindProfileJson, so they hold whatever the
     * last bind stored.
     */
    public void openMessage(){
        Intent intent = new Intent(context, MessageActivity.class);
        try {
            intent.putExtra("groupId", groupId);
            intent.putExtra("userId", userId);
            intent.putExtra("isGroup", false);
            intent.putExtra("userName", userDisplayName);
            intent.putExtra("userUsername", username);
        } catch (Exception errorExc1){}

        context.startActivity(intent);
        if(closeAfterMessage){
            hideProfile();
        }
    }

    /**
     * Redraws all three name labels from the username field.
     */
    public void updateNameViews(){
        usernameView.setText(username);
        usernameStatsView.setText(username + AppStorage.getStringRes(context,R.string.text_username_stats_page));
        messageUsernameView.setText(AppStorage.getStringRes(context, R.string.text_message) + " " + username);
    }

    /**
     * Resets the flags, then parses the reply. Optional keys are guarded by has(), but bio,
     * groupId, name and the five flags are read directly. A missing one throws and ends parsing,
     * leaving the flags read so far and the defaults for the rest. Everything after the try still
     * runs; the two early returns skip the whole method.
     */
    public void bindProfileJson(JSONObject dataFromServer){
        // The layout transition is reattached so the visibility changes below animate.
        containerView.setLayoutTransition(layoutTransition);

        alreadyFriend = false;
        requestSent = false;
        requestReceived = false;
        showMessage = false;

        profileJson = dataFromServer;

        // Values keep these defaults when parsing stops on a malformed response
        boolean pageMember = true;
        double timestamp = 0;
        int likes = 0;
        int dislikes = 0;
        int messages = 0;
        String bio = "";

        try {


            // A profile opened by username takes its id from the reply; a missing or zero id
            // abandons the bind.
            if(userId == 0){
                if(!dataFromServer.has("id") || dataFromServer.getInt("id") == 0){
                    return;
                }
                userId = dataFromServer.getInt("id");
            } else if (dataFromServer.getInt("id") != userId){
                return; // Wrong user
            }

            if(dataFromServer.has("joinTimestamp")) {
                timestamp = dataFromServer.getDouble("joinTimestamp");
            }

            if(dataFromServer.has("likes")) {
                likes = dataFromServer.getInt("likes");
            }

            if(dataFromServer.has("dislikes")) {
                dislikes = dataFromServer.getInt("dislikes");
            }

            if(dataFromServer.has("messages")) {
                messages = dataFromServer.getInt("messages");
            }


            if(dataFromServer.has("pageMember")) {
                pageMember = ApiClient.toBoolean(dataFromServer.get("pageMember"));
            }

            if(dataFromServer.has("showMessage")) {
                showMessage = ApiClient.toBoolean(dataFromServer.get("showMessage"));
            }

            bio = dataFromServer.getString("bio");
            groupId = dataFromServer.getInt("groupId");

            userDisplayName = dataFromServer.getString("name");

            alreadyFriend = ApiClient.toBoolean(dataFromServer.get("alreadyFriend"));

            requestSent = ApiClient.toBoolean(dataFromServer.get("requestSent"));
            requestReceived = ApiClient.toBoolean(dataFromServer.get("requestReceived"));
            youBlocked = ApiClient.toBoolean(dataFromServer.get("youBlocked"));
            areBlocked = ApiClient.toBoolean(dataFromServer.get("areBlocked"));

            // Redraws the names when the server's username or reputation differs. For example,
            // showUser starts at reputation 0, so a server value of 12 triggers the refresh. Both
            // keys are then read directly.
            if((dataFromServer.has("username") && !username.equalsIgnoreCase(dataFromServer.getString("username")))
                || (dataFromServer.has("reputation") && reputation != dataFromServer.getInt("reputation"))
            ) {
                username = dataFromServer.getString("username");
                reputation = dataFromServer.getInt("reputation");
                updateNameViews();
            }
            // Builds profileInfo only when the show method supplied no image data, then redraws
            // the images from it.
            if(!hasProfileInfo){
                profileInfo = new ProfileInfo();

                profileInfo.userId = userId;
                profileInfo.profileBgColor = dataFromServer.has("profileBGColor") ? dataFromServer.getString("profileBGColor") : "";
                profileInfo.profileImage = dataFromServer.has("profileImage") ? dataFromServer.getInt("profileImage") : 0;
                profileInfo.profileColor = dataFromServer.has("profileColor") ? dataFromServer.getString("profileColor") : "";
                hasProfileInfo = true;
                updateImages();
            }
        } catch (Exception jsonExc){}

        updateButtons();

        // One animation object is shared by the three stat views so they fade in together.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f );
        fadeIn.setDuration(200);
        fadeIn.setFillAfter(true);


        // The server sends seconds, so the value is multiplied by 1000 to get milliseconds. The
        // format is month/day/two-digit year in the default time zone.
        Date date = new Date((long)(1000 * timestamp));
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
        String dateText = sdf.format(date);


        // A zero timestamp shows nothing, or the not-member text when the reply marked the user as
        // outside the page.
        if(timestamp == 0){
            dateView.setText("");
            if(!pageMember){
                dateView.setText(AppStorage.getStringRes(context, R.string.text_not_member));
            }
        } else {
            dateView.setText(dateText);
        }


        dateView.setAlpha(1.0f);
        dateView.startAnimation(fadeIn);

        commentsView.setText(PageHelper.formatCount(messages));
        commentsView.setAlpha(1.0f);
        commentsView.startAnimation(fadeIn);


        upCountView.setText(PageHelper.formatCount(likes));
        downCountView.setText(PageHelper.formatCount(dislikes));

        commentsArrowHolder.setAlpha(1.0f);
        commentsArrowHolder.startAnimation(fadeIn);


        bioView.setText(bio);

        // The message row follows the server flag alone and overrides what the show method chose.
        messageHolder.setVisibility( showMessage ? View.VISIBLE : View.GONE);
    }
    /**
     * The view is read through a weak reference; if it has been collected, the result is dropped.
     */
    private class FriendActionCallback implements ApiClient.ApiCallback {

        public WeakReference<PageProfileView> viewRef;

        public FriendActionCallback(PageProfileView parentRef){
            viewRef = new WeakReference<>(parentRef);
        }
        @Override
        public void onSuccess(Object parsedResult){
            PageProfileView view = viewRef.get();
            if(view == null){
                return;
            }
            try {
                JSONObject dataFromServer = (JSONObject) parsedResult;
                boolean result = ApiClient.toBoolean( dataFromServer.get("result"));

                if (result){

                    // The reply is applied only when its friendId still matches the card, so
                    // switching profiles in the meantime discards it.
                    if (view.userId == dataFromServer.getInt("friendId")){

                        int type = dataFromServer.getInt("type");

                        // Type 1 means the request was accepted and the users are now friends,
                        // recorded as 1; type 2 means a request was sent, recorded as 3, the same
                        // codes setFriendStatus reads. Any other type only refreshes the buttons.
                        if (type == 1){
                            Toast.makeText(context, AppStorage.getStringRes(context, R.string.message_accepted_friend_request), Toast.LENGTH_SHORT).show();
                            view.alreadyFriend = true;
                            if(view.pageActivity != null){
                                view.pageActivity.friendRequestTypes.put(view.userId, 1);
                            } else if(view.hostActivity != null && view.hostActivity instanceof FriendsActivity){
                                FriendsActivity activity = (FriendsActivity) view.hostActivity;
                                activity.refreshFriends();
                            }
                        } else if (type == 2){

                            Toast.makeText(context, AppStorage.getStringRes(context, R.string.message_sent_friend_request), Toast.LENGTH_SHORT).show();
                            view.requestSent = true;
                            if(view.pageActivity != null){
                                view.pageActivity.friendRequestTypes.put(view.userId, 3);
                            } else if(view.hostActivity != null && view.hostActivity instanceof FriendsActivity){
                                FriendsActivity activity = (FriendsActivity) view.hostActivity;
                                activity.refreshFriends();
                            }

                        }

                        view.updateButtons();


                    }

                } else {
                    // A false result shows an error toast and leaves the flags unchanged.
                    Toast.makeText(context, AppStorage.getStringRes(context, R.string.error_message_adding_friend), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception jsonExc){}
        }

        /**
         * Network errors are ignored, leaving the buttons as they were.
         */
        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Forwards a successful reply to bindProfileJson; a reply that is not a JSONObject fails the
     * cast and is caught, so nothing is bound.
     */
    private class ProfileDetailsCallback implements ApiClient.ApiCallback {
        private WeakReference<PageProfileView> viewRef;


        public ProfileDetailsCallback(PageProfileView parentRef){
            viewRef = new WeakReference<>(parentRef);
        }
        @Override
        public void onSuccess(Object parsedResult) {
            PageProfileView view = viewRef.get();
            if(view == null){
                return;
            }
            try {
                JSONObject dataFromServer = (JSONObject) parsedResult;
                view.bindProfileJson(dataFromServer);

            } catch (Exception jsonExc){}
        }

        @Override
        public void onError(VolleyError error) {

        }
    }
}
