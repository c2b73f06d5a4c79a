/*
 * Shows a cover image whose file may end with a trailer holding encrypted settings, a hidden image
 * and hidden text, and reveals them while the user holds a finger on the image. onCreate loads the
 * cover into the ImageView and then parses the file. An unprotected file is decoded at once. A
 * password-protected one waits for the unlock button, whose handler finishes decoding in the same
 * way. Both paths read local view counts from SharedPreferences, ask the server for its counts,
 * and then either hand off to FourFingerActivity or wire up the owner's toolbar buttons and the
 * touch listener. Each accepted press by a non-owner adds a view, which is stored locally under an
 * owner:file key and reported to the server once both ids are known.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import com.android.volley.VolleyError;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.UncoverView;

import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import net.bridanor.bridanor.ui.BaseActivity;

public class RevealActivity extends BaseActivity
{
    /**
     * Local file path taken from the imageUrl intent extra, null if the extra is absent; it is
     * also passed unchanged to CameraActivity and FourFingerActivity.
     */
    private String coverImageUrl = "";
    private File coverFile = null;
    /**
     * Zero until read from the file's settings; recordView neither saves nor reports while either
     * id is zero.
     */
    private int ownerId = 0;
    private int fileId = 0;
    /**
     * Views counted so far, seeded from SharedPreferences and raised to the server's figure when
     * that is larger.
     */
    private int timesViewed = 0;
    private int firstViewCount = 0;
    /**
     * View limit read from the settings; the touch handler treats zero or less as no limit.
     */
    private int viewsAllowed = 0;
    /**
     * Read from the settings and only forwarded to FourFingerActivity here.
     */
    private int timeAllowed = 0;
    /**
     * When 1 and the viewer is not the owner, the reveal is handed to FourFingerActivity instead
     * of this screen.
     */
    private int uncover = 0;
    /**
     * Start and length of the encrypted hidden image inside fileBytes, set by loadFileData and
     * reused by unlockWithPassword.
     */
    private int payloadOffset;
    private int payloadLength;
    private ImageView imageView;
    private ProgressBar progressBar;
    private Button rightButton;
    private Button extraButton;
    private TextView titleView;
    private View passwordPrompt;
    private EditText passwordField;
    private Button unlockButton;
    /**
     * Encrypted blobs from a password-type trailer, kept until the user enters the password.
     */
    private byte[] userPwData = null;
    private byte[] msgData = null;
    private byte[] fileBytes = null;
    /**
     * Decrypted hidden image; null or empty means there is none.
     */
    private byte[] hiddenImageBytes = null;
    private String hiddenText = "";
    private UncoverView uncoverView;

    /**
     * Posts the viewer's total count for owner:file to the server. The callback holds the activity
     * weakly, and when the server's count exceeds finalViewCount it stores that count under the
     * same key and passes it to the listener.
     */
    public static void sendViewedReport(Activity activity, final int ownerId, final int fileId, final int finalViewCount, final ViewsUpdateListener viewsUpdateListener)
    {
        // For owner 12 and file 345 this gives 12:345, the same suffix the SharedPreferences count
        // keys use.
        final String resultKey = ownerId + ":" + fileId;

        Map params = new HashMap();
        params.put("ownerId", ownerId);
        params.put("fileId", fileId);
        params.put("viewed", finalViewCount + "");

        ApiClient.request("camraflageViewed", params, new ViewCountSaveCallback(activity, finalViewCount, viewsUpdateListener, resultKey));
    }

    /**
     * Decrypts the password-protected settings with the entered password and then repeats the
     * unprotected decoding from loadFileData, reading only the long key names. A wrong password
     * returns silently and leaves the prompt shown.
     */
    private void unlockWithPassword(String password)
    {
        // The padded form is tried first and the raw text second, so a blob encrypted with either
        // form opens.
        String passwordPadded = CryptoUtils.padPassword(password);
        hideKeyboard();
        byte[] syncBlob = new RNCryptorNative().decrypt(userPwData, passwordPadded);

        if(syncBlob == null || syncBlob.length == 0)
        {
            syncBlob = new RNCryptorNative().decrypt(userPwData, password);

            if(syncBlob == null || syncBlob.length == 0)
                return;
        }

        // The decrypted settings are a form-encoded string whose pw entry is the key for both the
        // hidden image and the hidden message.
        JSONObject fileData = CryptoUtils.parseFormString(new String(syncBlob));
        int payloadLength = this.payloadLength;
        // Copies the payload span found by loadFileData; with length zero this is an empty array.
        byte[] dcbData = new byte[payloadLength];
        System.arraycopy(fileBytes, payloadOffset, dcbData, 0, payloadLength);

        // If pw is missing or unreadable, the exception is ignored and this stays empty.
        String internalPw = "";

        try
        {
            internalPw = fileData.getString("pw");
        }
        catch(Exception ignore) { }

        // A zero-length payload means the file has no hidden image.
        if(payloadLength == 0)
            hiddenImageBytes = null;
        else
        {
            byte[] decryptedImgData = new RNCryptorNative().decrypt(dcbData, internalPw);

            hiddenImageBytes = decryptedImgData;
        }

        if(msgData != null)
        {
            byte[] decryptedTextData = new RNCryptorNative().decrypt(msgData, internalPw);
            String textData = new String(decryptedTextData);
            // Empty decrypted text leaves hiddenText as it was.
            if(textData.length() > 0)
                hiddenText = textData;
        }

        // Each setting is optional; a missing or non-integer value keeps the field's current
        // value.
        if(fileData.has("ownerId"))
        {
            try{this.ownerId = fileData.getInt("ownerId");}catch (Exception ignore){}
        }
        if(fileData.has("id"))
        {
            try{this.fileId = fileData.getInt("id");}catch (Exception ignore){}
        }
        if(fileData.has("uncover"))
        {
            try{this.uncover = fileData.getInt("uncover");}catch (Exception ignore){}
        }
        if(fileData.has("views"))
        {
            try{this.viewsAllowed = fileData.getInt("views");}catch (Exception ignore){}
        }
        if(fileData.has("time"))
        {
            try{this.timeAllowed = fileData.getInt("time");}catch (Exception ignore){}
        }

        // Local counts are read only after ownerId and fileId are set, because together they form
        // the preference key.
        this.timesViewed = getViewCount();
        this.firstViewCount = getFirstViewCount();

        passwordPrompt.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        // The server reply arrives later and may raise timesViewed.
        fetchViewCounts();

        hideKeyboard();

        onRevealLoaded();

        // Non-owners of an uncover file get FourFingerActivity, which also finishes this screen;
        // everyone else gets the toolbar and the touch listener.
        if(this.uncover == 1 && ownerId != AccountManager.getUserId())
            launchFourFingerActivity();
        else
        {
            // The Handler is bound to the main thread here, so setup runs there about 10 ms later,
            // after the prompt has been hidden.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setupToolbarButtons();
                    setupTouchListener();
                }
            };
            handler.postDelayed(runnable, 10);
        }
    }

    private int getFirstViewCount()
    {
        return getFirstViewCountFor(ownerId, fileId);
    }

    /**
     * Reads the stored first-view count for owner:file from the app preferences, or 0 if none is
     * stored; saveViewCounts writes this key only for positive counts.
     */
    public static int getFirstViewCountFor(final int ownerId, final int fileId)
    {
        Context context = BridaNor.getContext();
        int r = 0;

        final String resultKey = ownerId + ":" + fileId;

        SharedPreferences prefs = BridaNor.getPreferences(context);

        r = prefs.getInt("dc-reveal-first-"+resultKey, 0);

        return r;
    }


    /**
     * Asks the server for this file's current counts, sending both ids as strings.
     */
    private void fetchViewCounts()
    {
        Map params = new HashMap();
        params.put("fileId", fileId + "");
        params.put("ownerId", ownerId + "");

        ApiClient.request("camraflageViews", params, new ViewCountFetchCallback(this));
    }


    /**
     * Holds the activity weakly so a pending request does not keep a closed screen alive; the
     * reply is dropped once the activity is gone.
     */
    private static class ViewCountFetchCallback implements ApiClient.ApiCallback
    {
        private WeakReference<RevealActivity> activityRef;

        private ViewCountFetchCallback(RevealActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onSuccess(Object response)
        {
            RevealActivity activity = activityRef.get();
            if(activity == null)
                return;

            try
            {
                JSONObject results = (JSONObject)response;

                int viewCount = 0;

                if(results.has("views"))
                    viewCount = results.getInt("views");

                // Keeps the larger of the local and server counts. For example, local 3 and server
                // 2 stays 3, so a view recorded locally but not yet on the server is not lost.
                activity.timesViewed = Math.max(activity.timesViewed, viewCount);

                // When the server sends a first count, it replaces the local one outright.
                if(results.has("first"))
                    activity.firstViewCount = results.getInt("first");
            }
            catch (Exception ignore) {}


        }

        /**
         * Errors are ignored and the local counts stay in place.
         */
        @Override
        public void onError(VolleyError error)
        {

        }
    }

    private int getViewCount()
    {
        return getViewCountFor(ownerId, fileId);
    }

    /**
     * Reads the total views stored under dc-reveal-owner:file, or 0 if none is stored.
     */
    private int getViewCountFor(final int ownerId, final int fileId)
    {
        Context context = this;
        int r = 0;

        final String resultKey = ownerId + ":" + fileId;

        SharedPreferences prefs = BridaNor.getPreferences(context);

        r = prefs.getInt("dc-reveal-"+resultKey, 0);

        return r;
    }

    private void onRevealLoaded()
    {

    }

    /**
     * Called on each accepted touch-down to count one view.
     */
    private void onRevealTapped()
    {
       recordView(ownerId, fileId);
    }

    /**
     * An owner viewing their own file is not counted. For anyone else the count rises by one in
     * memory. When both ids are known, it is also saved and reported, and the listener adopts any
     * higher total the server returns.
     */
    private void recordView(final int ownerId, final int fileId)
    {
        if(ownerId == AccountManager.getUserId())
            return;

        this.timesViewed += 1;

        if(ownerId != 0 && fileId != 0)
        {
            // The stored first count is written back unchanged, since saveViewCounts skips it
            // unless it is positive.
            final int startViews = getFirstViewCount();

            saveViewCounts(ownerId, fileId, timesViewed, startViews);


            sendViewedReport(this, ownerId, fileId, this.timesViewed, new ViewsUpdateListener() {
                @Override
                public void onViewsUpdated(int views) {
                    timesViewed = views;
                }
            });
        }
    }

    /**
     * Applies the server's reply to a viewed report. When result is true and views exceed
     * startViews (the count that was sent), the listener receives the new number and it is stored
     * under dc-reveal-prefKey.
     */
    private static class ViewCountSaveCallback implements ApiClient.ApiCallback
    {
        private WeakReference<Activity> activityRef;
        private WeakReference<ViewsUpdateListener> callbackRef;
        /**
         * Strong reference to the listener. It keeps the object in callbackRef reachable while
         * this callback lives, because recordView passes an anonymous listener that nothing else
         * holds.
         */
        private ViewsUpdateListener callbackHolder;
        private int startViews = 0;
        private String prefKey = null;

        @Override
        public void onSuccess(Object response)
        {
            Activity activity = activityRef.get();
            // The reply is dropped once the activity has been collected.
            if(activity == null)
                return;

            try
            {
                JSONObject results = (JSONObject)response;

                boolean result = results.getBoolean("result");

                if(result)
                {
                    int views = results.getInt("views");

                    // Sending 4 while the server holds 6 updates the listener and preferences to
                    // 6; a reply of 4 or less changes nothing.
                    if(views > startViews)
                    {
                        ViewsUpdateListener callback = callbackRef.get();
                        if(callback != null)
                        {
                            callback.onViewsUpdated(views);
                        }

                        SharedPreferences prefs = BridaNor.getPreferences(BridaNor.getContext());
                        SharedPreferences.Editor edit = prefs.edit();

                        edit.putInt("dc-reveal-" + prefKey, views);

                        // commit writes synchronously on the calling thread.
                        edit.commit();
                    }
                }

            }catch (Exception ignore){}
        }

        /**
         * Errors are ignored and the locally saved count stands.
         */
        @Override
        public void onError(VolleyError error)
        {

        }

        private ViewCountSaveCallback(Activity origin, int startViews, ViewsUpdateListener callback, String prefKey)
        {
            this.activityRef = new WeakReference<>(origin);
            this.callbackRef = new WeakReference<>(callback);
            this.callbackHolder = callback;
            this.startViews = startViews;
            this.prefKey = prefKey;
        }
    }

    /**
     * Receives the server's view total when it is higher than the one reported.
     */
    interface ViewsUpdateListener
    {
        void onViewsUpdated(int newViewCount);
    }

    /**
     * Loads coverFile into imageView with Glide, sizing GIF sources to the image's own dimensions.
     * When the drawable is ready, the uncover overlay is positioned over the displayed image, and
     * positioned again 100 ms later.
     */
    private void loadCoverImage()
    {
        boolean resize = AppStorage.isGifSource(coverFile);
        int[] dims = null;
        // dims is read only when resize is true, which matches the override below.
        if(resize)
           dims = AppStorage.getImageDimensions(coverFile);

        RequestOptions options = new RequestOptions();

        Glide.with(this).load(coverFile).listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                // Returning false lets Glide handle the failure in its usual way.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                updateCoverLocation();


                imageView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateCoverLocation();
                    }
                },  100);

                // Returning false lets Glide put the drawable into imageView itself.
                return false;
            }
        }).apply(resize ? options.override(dims[0], dims[1]) : options).into(imageView);
    }

    /**
     * Passes the decrypted content and view settings to FourFingerActivity and closes this screen.
     * The hidden image travels as a file path in the app files directory, named ownerId-fileId.jpg
     * (for example 12-345.jpg), and replaces any earlier copy.
     */
    private void launchFourFingerActivity()
    {
        Intent intent = new Intent(this, FourFingerActivity.class);

        boolean hasHiddenImage = hiddenImageBytes != null && hiddenImageBytes.length != 0;
        boolean hasHiddenText = hiddenText != null && !hiddenText.isEmpty();

        if(hasHiddenImage)
        {
            File extractedImageFile = new File(getFilesDir()+"/"+ownerId+"-"+fileId+".jpg");

            if(extractedImageFile.exists())
                extractedImageFile.delete();

            try (FileOutputStream fos = new FileOutputStream(extractedImageFile))
            {
                fos.write(hiddenImageBytes);
            }
            catch (Exception e)
            {
                // If writing fails, the partial file is removed and the image is reported as
                // absent.
                extractedImageFile.delete();
                hasHiddenImage = false;
            }

            if(hasHiddenImage)
                intent.putExtra("uHiddenImage", extractedImageFile.toString());
        }

        intent.putExtra("hasImage", hasHiddenImage);
        intent.putExtra("hasText", hasHiddenText);
        intent.putExtra("hiddenText", hiddenText);
        // The cover path is sent under the coverImageBitmap key.
        intent.putExtra("coverImageBitmap", coverImageUrl);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("fileId", fileId);
        intent.putExtra("timesViewed", timesViewed);
        intent.putExtra("viewsAllowed", viewsAllowed);
        intent.putExtra("timeAllowed", timeAllowed);

        // finish follows at once so this screen does not stay beneath FourFingerActivity, and the
        // fade transition covers the switch.
        startActivityForResult(intent, 764);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the whole cover file and, when it has a trailer, locates the settings blob and the
     * payload that follows it. Password-type files stop after showing the prompt. Files whose
     * settings hold pw are decrypted here. Any bound or parse failure returns early and leaves
     * only the cover shown.
     */
    private void loadFileData()
    {
        // A read failure is swallowed and leaves fileBytes null.
        try
        {
            try (FileInputStream fis = new FileInputStream(coverFile))
            {
                this.fileBytes = ApiClient.readBytes(fis);
            }
        }
        catch (Exception e)
        {

        }


        if(CryptoUtils.hasTrailer(fileBytes))
        {
            int trailerLength = CryptoUtils.readTrailerLength(fileBytes);
            // Rejects any trailerLength that would put trailerOffset before the start of the file.
            if(trailerLength < 0 || trailerLength > fileBytes.length - 6)
                return;
            // For a 1000-byte file with trailerLength 100, trailerOffset is 1000 - 106 = 894.
            int trailerOffset = fileBytes.length - (6 + trailerLength);
            int syncBlobLength = CryptoUtils.readIntAt(fileBytes, trailerOffset);
            // Keeps payloadLength at zero or more. In the example, syncBlobLength may be at most
            // 1000 - 6 - 894 = 100, which gives payloadOffset 994 and payloadLength 0; a value of
            // 50 gives offset 944 and length 50.
            if(syncBlobLength < 0 || syncBlobLength > fileBytes.length - 6 - trailerOffset)
                return;

            payloadOffset = trailerOffset + syncBlobLength;
            this.payloadLength = fileBytes.length - (payloadOffset + 6);

            byte[] syncBlob = CryptoUtils.sliceBytes(fileBytes, trailerOffset, syncBlobLength);
            Map<String, Object> tblister = CryptoUtils.parseSyncBlob(syncBlob);
            // Decoding stops if the settings blob cannot be parsed.
            if(tblister == null)
                return;

            // Password files keep only the encrypted blobs and show the prompt; payloadOffset and
            // payloadLength stay set for unlockWithPassword.
            if(syncBlob != null && tblister.containsKey("type") && tblister.get("type").equals("password"))
            {
                this.userPwData = (byte[])tblister.get("userPwData");
                if(tblister.containsKey("msgData"))
                    this.msgData = (byte[])tblister.get("msgData");

                passwordPrompt.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                return;
            }

            byte[] dcbData = new byte[payloadLength];
            System.arraycopy( fileBytes, payloadOffset, dcbData, 0, payloadLength );

            // Only settings with a pw entry are decoded further.
            if(tblister.containsKey("pw"))
            {
                if(payloadLength == 0)
                    hiddenImageBytes = null;
                else
                {
                    byte[] decryptedImgData = new RNCryptorNative().decrypt(dcbData, tblister.get("pw").toString());

                    hiddenImageBytes = decryptedImgData;
                }

                if(tblister.containsKey("ymsg"))
                    hiddenText = (String)tblister.get("ymsg");

                // The short keys o, i, u, v and t take precedence over the long names ownerId, id,
                // uncover, views and time.
                if(tblister.containsKey("data"))
                {
                    JSONObject tData = (JSONObject)tblister.get("data");
                    if(tData.has("o"))
                    {
                        try{this.ownerId = tData.getInt("o");}catch (Exception ignore){}
                    }
                    else if(tData.has("ownerId"))
                    {
                        try{this.ownerId = tData.getInt("ownerId");}catch (Exception ignore){}
                    }

                    if(tData.has("i"))
                    {
                        try{this.fileId = tData.getInt("i");}catch (Exception ignore){}
                    }
                    else if(tData.has("id"))
                    {
                        try{this.fileId = tData.getInt("id");}catch (Exception ignore){}
                    }

                    if(tData.has("u"))
                    {
                        try{this.uncover = tData.getInt("u");}catch (Exception ignore){}
                    }
                    else if(tData.has("uncover"))
                    {
                        try{this.uncover = tData.getInt("uncover");}catch (Exception ignore){}
                    }

                    if(tData.has("v"))
                    {
                        try{this.viewsAllowed = tData.getInt("v");}catch (Exception ignore){}
                    }
                    else if(tData.has("views"))
                    {
                        try{this.viewsAllowed = tData.getInt("views");}catch (Exception ignore){}
                    }

                    if(tData.has("t"))
                    {
                        try{this.timeAllowed = tData.getInt("t");}catch (Exception ignore){}
                    }
                    else if(tData.has("time"))
                    {
                        try{this.timeAllowed = tData.getInt("time");}catch (Exception ignore){}
                    }
                }

                this.timesViewed = getViewCount();
                this.firstViewCount = getFirstViewCount();

                fetchViewCounts();

                // Unlike unlockWithPassword, this path sets up the toolbar and touch listener
                // right away and may still hand off to FourFingerActivity afterwards.
                setupToolbarButtons();

                setupTouchListener();

                onRevealLoaded();

                if(this.uncover == 1 && ownerId != AccountManager.getUserId())
                    launchFourFingerActivity();
            }
        }
    }

    /**
     * Adds a small ProgressBar beside the toolbar button and hides the extra button. The bar is
     * sized like rightButton and placed to its left with an 8 dp right margin. Layout params are
     * set after addView because the view has none before it is added; the casts need the parent to
     * be a RelativeLayout.
     */
    private void showSpinner()
    {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);

        ViewGroup vg = (ViewGroup) rightButton.getParent();
        vg.addView(progressBar);

        extraButton.setVisibility(View.INVISIBLE);

        progressBar.getLayoutParams().width = rightButton.getLayoutParams().width;
        progressBar.getLayoutParams().height = rightButton.getLayoutParams().height;
        ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(8f);
        ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, rightButton.getId());
    }

    /**
     * Converts the image's drawn area into overlay coordinates: screen position plus the bounds
     * offset, minus the status bar height on y. For example, location (0, 200), offset (10, 40)
     * and a status bar of 24 give (10, 216). The size is bounds[2] by bounds[3].
     */
    private void updateCoverLocation()
    {
        int[] loco = new int[2];
        int[] imageBounds = AppStorage.getDisplayedImageBounds(imageView);
        imageView.getLocationOnScreen(loco);
        int stat = AppStorage.getStatusBarHeight();
        loco[0] = loco[0] + imageBounds[0];
        loco[1] = loco[1] + imageBounds[1] - stat;

        uncoverView.setCoverLocation(loco);
        uncoverView.setCoverSize(imageBounds[2], imageBounds[3]);
    }

    /**
     * Stores totalViews under dc-reveal-owner:file and, only when it is positive, firstCount under
     * dc-reveal-first-owner:file.
     */
    public static void saveViewCounts(final int ownerId, final int fileId, final int totalViews, final int firstCount)
    {
        Context context = BridaNor.getContext();

        final String resultKey = ownerId + ":" + fileId;

        SharedPreferences prefs = BridaNor.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("dc-reveal-"+resultKey, totalViews);

        if(firstCount > 0)
            edit.putInt("dc-reveal-first-"+resultKey, firstCount);

        edit.commit();
    }

    /**
     * Configures the overlay and then reveals while the image is pressed. Touch-down checks the
     * limit, shows the overlay and counts a view; touch-up closes it.
     */
    private void setupTouchListener()
    {
        setupUncoverView();

        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // The first switch lets through only DOWN, UP and CANCEL. CANCEL then matches no
                // case in the second switch, so it leaves the overlay as it is.
                final int actionMasked = motionEvent.getAction() & MotionEvent.ACTION_MASK;

                switch(actionMasked)
                {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        return false;
                }

                switch(actionMasked)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // A non-owner at the limit gets a toast and the listener is removed, so
                        // later presses do nothing. With viewsAllowed 3, a timesViewed of 3 blocks
                        // here while 2 proceeds.
                        if(ownerId != AccountManager.getUserId() && viewsAllowed > 0 && timesViewed >= viewsAllowed)
                        {
                            Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(), R.string.message_views_limit), Toast.LENGTH_SHORT).show();
                            imageView.setOnTouchListener(null);

                            return false;
                        }

                        // With viewsAllowed 3 and timesViewed 2, this press is the last one, so
                        // the overlay is told before it is shown; onRevealTapped then raises the
                        // count to 3.
                        if(viewsAllowed > 0 && timesViewed+1 == viewsAllowed)
                            uncoverView.setIsLastView(true);
                        uncoverView.show();
                        onRevealTapped();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        uncoverView.close();
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Only the owner gets toolbar buttons. One opens CameraActivity with the cover path. When a
     * hidden image exists, a second button, styled like the first and placed to its left, shows a
     * spinner when tapped. For non-owners rightButton stays null, so the online and offline
     * handlers skip it.
     */
    private void setupToolbarButtons()
    {
        if(ownerId != AccountManager.getUserId())
            return;

        Activity activity = this;

        Button rightButton = (Button) findViewById(R.id.bridaNorToolbarRightButton);
        rightButton.setTypeface(BridaNor.getIconFont());
        rightButton.setText("\uF206");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
        this.rightButton = rightButton;
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CameraActivity.class);
                intent.putExtra("sourceType", 0);
                intent.putExtra("importAsset", coverImageUrl);
                startActivityForResult(intent, 15);
            }
        });

        if(hiddenImageBytes != null && hiddenImageBytes.length > 0)
        {
            Button extraButton = new Button(this);
            ViewGroup vg = (ViewGroup) rightButton.getParent();
            vg.addView(extraButton);

            extraButton.setTypeface(BridaNor.getIconFont());
            extraButton.setText("\uF0C7");
            extraButton.setBackground(rightButton.getBackground());

            extraButton.getLayoutParams().width = rightButton.getLayoutParams().width;
            extraButton.getLayoutParams().height = rightButton.getLayoutParams().height;

            // getTextSize returns pixels, hence COMPLEX_UNIT_PX.
            extraButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightButton.getTextSize());
            extraButton.setGravity(rightButton.getGravity());
            extraButton.setTextColor(rightButton.getTextColors());
            ((ViewGroup.MarginLayoutParams) extraButton.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(8f);
            ((RelativeLayout.LayoutParams) extraButton.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, rightButton.getId());

            this.extraButton = extraButton;
            extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSpinner();
                }
            });
        }
    }

    /**
     * Looks up the password prompt views and wires the unlock button to pass the trimmed field
     * text to unlockWithPassword. It must run before loadFileData, which toggles these views.
     */
    private void initViews()
    {
        titleView = (TextView)findViewById(R.id.revealTitle);

        passwordPrompt = findViewById(R.id.revealPasswordPrompt);

        TextView passwordLockText = (TextView) findViewById(R.id.revealPasswordLock);
        passwordLockText.setTypeface(BridaNor.getIconFont());

        passwordField = (EditText)findViewById(R.id.revealPassword);

        unlockButton = (Button)findViewById(R.id.revealUnlock);
        unlockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                unlockWithPassword(passwordField.getText().toString().trim());
            }
        });
    }

    /**
     * Positions the overlay and gives it the cover, the hidden text and the hidden image. The
     * last-view flag is reset so that only the touch handler sets it.
     */
    private void setupUncoverView()
    {
        updateCoverLocation();

        boolean hasHiddenImage = hiddenImageBytes != null && hiddenImageBytes.length != 0;
        boolean hasHiddenText = hiddenText != null && !hiddenText.isEmpty();
        uncoverView.setAndLoadCoverImage( coverFile );

        if(hasHiddenText)
            uncoverView.setHiddenText(hiddenText);

        uncoverView.setHasImage(hasHiddenImage);
        if(hasHiddenImage)
            uncoverView.setHiddenImageBytes(hiddenImageBytes);
        uncoverView.setIsLastView(false);
    }

    /**
     * Closes the soft keyboard if one is taking input, using the focused view's window token or,
     * with nothing focused, that of a new detached View; failures are ignored.
     */
    public void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if(!inputManager.isAcceptingText())
            return;

        try
        {
            if(getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            else
                inputManager.hideSoftInputFromWindow(new View(this).getWindowToken(), 0);
        }
        catch (Exception ignore)
        {

        }
    }

    public void setToolbarLogoFont()
    {
        TextView logoTextView = (TextView) findViewById(R.id.bridaNorToolbarLogo);
        logoTextView.setTypeface(BridaNor.getIconFont());
    }

    /**
     * imageView and uncoverView are looked up before loadFileData because that method may set up
     * the touch listener and overlay at once. Failures while loading or parsing are swallowed so
     * the screen still opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reveal);

        initViews();

        this.imageView = findViewById(R.id.revealImageView);
        uncoverView = findViewById(R.id.revealUncoverView);



        coverImageUrl = getIntent().getStringExtra("imageUrl");

        if(coverImageUrl != null)
        {
            try
            {
                this.coverFile = new File(coverImageUrl);
            }
            catch (Exception ignore) { }
        }

        try
        {
            loadCoverImage();
        }
        catch ( Exception ignore ) { }

        try
        {
            loadFileData();
        }
        catch ( Exception ignore ) { }


        setToolbarLogoFont();
    }

    @Override
    public void onOfflineMode()
    {
        // Disables the camera button while offline; the button is null for non-owners.
        super.onOfflineMode();
        if(rightButton != null)
            rightButton.setEnabled(false);
    }

    @Override
    public void onOnlineMode()
    {
        super.onOnlineMode();
        if(rightButton != null)
            rightButton.setEnabled(true);
    }
}
