/*
 * Binds a chat list to a RecyclerView in which adapter position 0 is a header whose progress bar
 * drives lazy loading, and every later position p shows items.get(p - 1). Text messages are
 * decrypted off the UI thread by a TextDecryptThread or a TextDecryptTask. Either one writes the
 * plain text back only if the holder is still bound to the same message id, then measures it and
 * caches width and height in the message_heights table, so later binds can pre-size the text view.
 * Camouflaged messages load their picture from a per-group file cache or through MediaLoadThread,
 * which downloads, decrypts and saves it; Glide then shows it, blurred in some cases, and the
 * image gets hold, tap or swipe listeners. messageIndex maps message id to list index and has to
 * be refreshed after every change to items.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import okhttp3.Request;
import okhttp3.Response;
import org.cryptonode.jncryptor.AES256JNCryptor;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import net.bridanor.bridanor.Activities.MessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, shared with the caller and changed in place by addItems, prependItems,
     * removeItem and clearItems. Adapter position p always maps to index p - 1 because of the
     * header row.
     */
    private List<ChatMessage> items;
    /**
     * Maps the message id, as a string key, to its index in items. removeItem, addItems and
     * prependItems each refresh it, and clearItems replaces it, so that getItemById and removeItem
     * never read a stale index.
     */
    private JSONObject messageIndex;
    private Context context;
    /**
     * Set through setActivity, and it must be set before the first bind, because binding, header
     * updates and most listeners dereference it without a null check.
     */
    MessageActivity activity;
    public LayoutInflater inflater;
    RecyclerView recyclerView;
    /**
     * Pending hold-to-open timer for textMode 2 messages. ACTION_DOWN creates it, and
     * cancelTouchTimer cancels it and sets it to null.
     */
    public Timer timer;
    /**
     * Read once from remote config when the class loads. It only makes text selectable on the
     * user's own messages, messageType 2.
     */
    private static Boolean textSelectionEnabled = FirebaseRemoteConfig.getInstance().getBoolean("android_text_selection");
    /**
     * Single adapter-wide slot shared by hold timers, playback starts and hold-to-read delays.
     * Each new start interrupts whatever was there, so only one delayed action is pending at a
     * time.
     */
    Thread thread;
    /**
     * Settings map, loaded on the first isLargerFont call and reused after that.
     */
    private Map<String, Object> preferences = null;
    /**
     * Start of the current touch gesture. ACTION_DOWN or setTouchPosition record it, and
     * handleSwipe compares against it.
     */
    public float touchY = 0;
    public float touchX = 0;
    public long touchTime = 0;
    /**
     * Y position of the last ACTION_DOWN in a hold-to-read listener. A vertical move of more than
     * 10 px from it cancels the pending uncover.
     */
    float pressY = 0;
    /**
     * Length in milliseconds of every flip, bubble and hint animation step in this adapter.
     */
    private static long animDuration = 200;

    /**
     * Decrypts one message's text on a thread of its own and writes it into the text view.
     * Message, view, holder and activity are held weakly so a recycled view or a closed activity
     * can be collected. The id is copied into messageId so the rebind check still works after the
     * message itself is gone.
     */
    private static class TextDecryptThread extends Thread
    {
        private WeakReference<ChatMessage> messageRef;
        private WeakReference<TextView> textRef;
        private WeakReference<MessageViewHolder> holderRef;
        private WeakReference<Activity> activityRef;
        private String text;
        private int height = 0;
        private int width = 0;
        public int messageId = 0;

        public TextDecryptThread(ChatMessage message, TextView textView, MessageViewHolder holder, int width, int height, Activity activity)
        {
            // The thread name carries the message id.
            this.setName("net.bridanor.decrypt."+message.messageId);
            this.messageId = message.messageId;
            this.height = height;
            this.width = width;
            this.messageRef = new WeakReference<>(message);
            this.holderRef = new WeakReference<>(holder);
            this.textRef = new WeakReference<>(textView);
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Posts one UI-thread block that sets the text, resets the view to wrap-content, measures
         * it, stores whichever cached dimension changed and hands off to adjustHeight for a second
         * check after layout. It bails out quietly whenever a weak reference is gone or the holder
         * now shows another message.
         */
        private void measureAndSet()
        {
            if (this.isInterrupted()) return;
            try {
                TextView textView = textRef.get();
                ChatMessage message = messageRef.get();

                // A camouflaged message shows an image instead of text, so there is nothing to
                // write.
                if (message == null || message.isCamouflaged) return;
                // skip when the holder has been rebound to another message
                if (holderRef != null && holderRef.get() != null && holderRef.get().boundMessageId != messageId)
                {
                    return;
                }
                if (textView != null) {
                    Activity activity = activityRef.get();
                    if (activity == null) return;

                    // The view is changed inside a UI-thread block because measureAndSet runs on
                    // the decrypt thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            textView.setText(text);
                            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            textView.invalidate();
                            textView.requestLayout();
                            textView.setVisibility(View.GONE);
                            textView.setVisibility(View.VISIBLE);

                            // An extra 24 dp of margin is used for received messages (messageType
                            // 1) when computing the width limit.
                            int[] dimensions = measureText(textView, message.messageType == 1 ? 24 : 0);
                            if (width == dimensions[0]) {
                                if (height == dimensions[1]) {
                                    //size matches
                                }
                            }

                            // Writes only what changed compared with the cached size passed in.
                            // For a cached 300x60 and a measured 320x60, only the width 320 is
                            // saved. For a measured 320x80 both values are saved.
                            if (width != dimensions[0]) {
                                if (height != dimensions[1]) {
                                    //save size
                                    saveHeightWidth(message.messageId, dimensions[1], dimensions[0]);
                                } else {
                                    //save width
                                    saveWidth(message.messageId, dimensions[0]);
                                }

                            } else if (height != dimensions[1]) {
                                //save height
                                MessageAdapter.saveHeight(message.messageId, dimensions[1]);
                            }
                            // The measured size is a prediction; adjustHeight compares it with the
                            // real size after the next layout.
                            adjustHeight(message.messageId, textView, dimensions[0], dimensions[1]);
                        }
                    });
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * Decryption by getPlainText happens here, on the worker. The thread then takes itself out
         * of the activity's thread registry before touching the view. message.thread is cleared at
         * the end in every case that gets past the null check, so the next bind can start a fresh
         * thread.
         */
        public void run()
        {
            ChatMessage message = messageRef.get();

            if (message == null) return;
            text = message.getPlainText();

            Activity activity = this.activityRef.get();
            // onViewRecycled interrupts this thread, and an interrupted thread never writes into
            // the view.
            if (activity != null && !this.isInterrupted())
            {
                ((MessageActivity)activity).removeThread(messageId);
                this.measureAndSet();
            }
            message.thread = null;
        }

    }

    /**
     * Bundles the arguments of one decrypt request, because the AsyncTask takes a single varargs
     * parameter type.
     */
    private static class TextDecryptParams
    {
        ChatMessage item;
        TextView view;
        MessageViewHolder holder;
        int width = 0;
        int height = 0;

        TextDecryptParams(ChatMessage item, TextView view, MessageViewHolder holder, int width, int height)
        {
            this.item = item;
            this.view = view;
            this.holder = holder;
            this.height = height;
            this.width = width;
        }
    }

    /**
     * Does the same work as TextDecryptThread on the AsyncTask thread pool. Decryption happens in
     * doInBackground, and the view update happens in onPostExecute on the UI thread.
     */
    private class TextDecryptTask extends AsyncTask<TextDecryptParams, Void, Void>
    {
        private WeakReference<ChatMessage> itemRef;
        private WeakReference<MessageViewHolder> holderRef;
        private WeakReference<TextView> textRef;
        private String text;
        private int width = 0;
        private int height = 0;


        /**
         * Only params[0] is used. If anything here throws, textRef stays null, and onPostExecute
         * then ends inside its own catch without touching the view.
         */
        @Override
        protected Void doInBackground(TextDecryptParams... params)
        {
            try {
                TextDecryptParams o = params[0];

                this.textRef = new WeakReference<>(o.view);
                this.itemRef = new WeakReference<>(o.item);
                this.text = o.item.getPlainText();
                this.holderRef = new WeakReference<>(o.holder);
                this.height = o.height;
                this.width = o.width;
            }
            catch (Exception ignored) {}
            return null;
        }

        /**
         * Runs on the UI thread. It repeats the checks of TextDecryptThread (gone, camouflaged,
         * rebound), then sets the text, measures it, saves the changed dimensions and schedules
         * adjustHeight.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try {
                TextView textView = this.textRef.get();
                ChatMessage message = itemRef.get();

                if (message == null || message.isCamouflaged || textView == null) return;
                MessageViewHolder holder = holderRef.get();
                // A holder that has been rebound to another message id keeps its new content; this
                // result is dropped.
                if (holder != null && holder.boundMessageId != message.messageId) return;

                textView.setText(text);
                textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.requestLayout();

                int[] dimensions = measureText(textView, message.messageType == 1 ? 24 : 0);

                // Same rule as in TextDecryptThread: only the dimensions that differ from the
                // cached ones are stored.
                if (width == dimensions[0]) {
                    if (height == dimensions[1]) {
                        //size matches
                    }
                }

                if (width != dimensions[0]) {
                    if (height != dimensions[1]) {
                        //save size
                        saveHeightWidth(message.messageId, dimensions[1], dimensions[0]);
                    } else {
                        //save width
                        saveWidth(message.messageId, dimensions[0]);
                    }

                } else if (height != dimensions[1]) {
                    //save height
                    saveHeight(message.messageId, dimensions[1]);
                }

                adjustHeight(message.messageId, textView, dimensions[0], dimensions[1]);

            }
            catch (Exception ignored) {}
        }
    }

    /**
     * The list is not copied, so later changes made through this adapter are visible to the
     * caller. The index is built at once, so getItemById works before the first bind.
     */
    public MessageAdapter(Context context, List<ChatMessage> items) {
        this.items = items;
        messageIndex = new JSONObject();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rebuildIndex();
    }

    /**
     * Runs each time the header row is bound. While the activity is busy it shows the spinner and
     * restarts lazy loading and the fetch timer; otherwise it hides the spinner and stops the
     * lazy-load timer.
     */
    private void updateHeader(HeaderViewHolder holder)
    {
        if (this.activity.isBusy())
        {
            holder.progressBar.setVisibility(View.VISIBLE);
            this.activity.loadMessagesLazy();
            this.activity.startFetchTimer();
        }
        else
        {
            holder.progressBar.setVisibility(View.GONE);
            this.activity.cancelLazyLoadTimer();
        }
    }

    /**
     * Starts a flashing loader over the image, then shows the cached decrypted file if there is
     * one, or else starts a MediaLoadThread to download it. The thread is stored in
     * item.messageCallback so that onViewRecycled can cancel it and the load callbacks can tell a
     * stale load from a live one.
     */
    private void loadMedia(ChatMessage item, MessageViewHolder holder)
    {
        holder.imageViewLoader.setVisibility(View.VISIBLE);

        FlashTimer timer = this.createFlashTimer(holder.imageViewLoader);

        File dir = new File(context.getFilesDir() + "/message-" + activity.getGroupId());
        try {

            if (!dir.exists()) dir.mkdirs();
            else if (!dir.isFile()) {
                dir.delete();
                dir.mkdirs();
            }
        }
        catch (Exception ignored) {}

        File file = this.getMediaFile(item);
        // Only a non-empty file counts as cached; a zero-length file is downloaded again.
        if (file.exists() && file.length() > 0)
        {
            showImage(item, holder, file, timer);
            return;
        }

        MediaLoadThread thread = new MediaLoadThread(item, holder, file, timer);
        thread.start();
        // The thread is started before it is stored on the item.
        item.messageCallback = thread;
    }

    /**
     * Loads the image file into the holder through Glide, rounding the top, bottom-left and
     * bottom-right corners with 18 dp radii. The listener returns false from both callbacks, so
     * Glide still applies its own result or error to the view after onImageLoaded or onLoadFailed
     * has run.
     */
    private void showImage(ChatMessage item, MessageViewHolder holder, File file, Timer timer)
    {
        if (this.context == null) return;

        int tCorner = (int)BridaNor.dpToPx(18), bCornerLeft = (int)BridaNor.dpToPx(18), bCornerRight = (int)BridaNor.dpToPx(18);

        if (item.messageType == 2)
        {
            bCornerRight = (int)BridaNor.dpToPx(18);
            bCornerLeft = (int)BridaNor.dpToPx(18);
        }

        RequestListener loadListener = new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException error, Object model, Target target, boolean isFirstResource) {
                MessageAdapter.this.onLoadFailed(item, holder, timer);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                onImageLoaded(item, holder, file, timer);
                return false;
            }
        };

        // The blurred variant is used for an unread message with missing data that has a time or
        // view limit, and for a blurred video received from someone else. For example, with
        // unreadFlag false and viewsAllowed 1, the picture stays blurred until it is opened.
        if ((item.isMissingData() && !item.unreadFlag && (item.timeAllowed > 0 || item.viewsAllowed > 0)) || (item.isVideo && item.isVideoBlurred && item.messageType == 1))
        {
            // Only the blurred request loads as a Bitmap. BlurTransformation(50, 2) blurs with
            // radius 50 after downsampling by 2.
            RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(this.context)
                    .asBitmap()
                    .load(file)
                    .transform(
                            new RoundedCornersTransformation(tCorner, 0, RoundedCornersTransformation.CornerType.TOP),
                            new RoundedCornersTransformation(bCornerLeft, 0, RoundedCornersTransformation.CornerType.BOTTOM_LEFT),
                            new RoundedCornersTransformation(bCornerRight, 0, RoundedCornersTransformation.CornerType.BOTTOM_RIGHT),
                            new BlurTransformation(50, 2));

            requestBuilder.listener(loadListener).into(holder.imageView);
        }
        else {
            RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(this.context)
                    .load(file)
                    .transform(
                            new RoundedCornersTransformation(tCorner, 0, RoundedCornersTransformation.CornerType.TOP),
                            new RoundedCornersTransformation(bCornerLeft, 0, RoundedCornersTransformation.CornerType.BOTTOM_LEFT),
                            new RoundedCornersTransformation(bCornerRight, 0, RoundedCornersTransformation.CornerType.BOTTOM_RIGHT));
            requestBuilder.listener(loadListener).into(holder.imageView);
        }
    }

    /**
     * Sets up the video controls of a message. While the download progress weight is below 1.0 and
     * the video is not finished, the progress bar is shown. Otherwise the bar is hidden and a hold
     * or hold-tap hint appears, depending on mediaWithoutHold. A pending resume with time left
     * hides both hints, shows the progress view and sets the countdown to formatDuration(0f),
     * which is "0:00".
     */
    private void bindAudio(ChatMessage message, MessageViewHolder holder)
    {
        if (message.isVideo) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.audioLayout.getLayoutParams();
            // The layout weight of the progress bar is the fraction downloaded, so 0.4 fills 40%
            // of the row if the rest of the row's weight is 0.6.
            params.weight = message.progressWeight;
            holder.audioLayout.setLayoutParams(params);

            if (message.progressWeight != 1.0f && !message.isFinished) {
                holder.audioLayout.setVisibility(View.VISIBLE);
                if (message.isInitialized) {
                    holder.videoLoadingHolder.setVisibility(View.VISIBLE);
                    // Once the video is initialized, its flashing preload timer is stopped.
                    if (message.timer != null) this.cancelItemTimer(message);
                }
                if (message.videoType == 0) holder.videoLoadingText.setText(AppStorage.getStringRes(this.context, R.string.loading));
                else holder.videoLoadingText.setText("");
            } else {
                holder.videoLoadingHolder.setVisibility(View.VISIBLE);
                if (BridaNor.mediaWithoutHold)
                    holder.videoLoadingText.setText(AppStorage.getStringRes(this.context, R.string.text_hold_tap_to_play));
                else
                    holder.videoLoadingText.setText(AppStorage.getStringRes(this.context, R.string.text_hold_to_play));
                holder.audioLayout.setVisibility(View.GONE);
            }

            // The duration is at least 1 second, so a duration of 0 is shown as "0:01".
            holder.videoResumeDuration.setText(formatTime(Math.max(1, message.videoDuration), false));
            holder.videoPlayPreloadText.setText("\uf198");

            VideoResumeSettings resumeSettings = message.pendingTimer;
            if (resumeSettings != null && resumeSettings.hasTimeLeft()) {
                holder.videoProgressView.setVisibility(View.VISIBLE);
                holder.imageViewHint.setVisibility(View.GONE);
                holder.videoLoadingHolder.setVisibility(View.GONE);
                holder.countdownLabel.setText(formatDuration(0f));
            }
        }
    }

    /**
     * Can be called from any thread. The shared thread is interrupted first, so no delayed
     * playback starts after the overlay has been closed on the UI thread.
     */
    final void cancelPlayback()
    {
        if (this.thread != null)
        {
            this.thread.interrupt();
            this.thread = null;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.closeUncoverOverlay();
            }
        });
    }

    /**
     * Runs on a MediaLoadThread and blocks on the network. It fetches the encrypted image for the
     * item, decrypts it with the item's key, writes it to imageFile and posts showImage to the UI
     * thread. Any exception on the way ends in onLoadFailed, which shows the unable-to-load image.
     */
    private void downloadMessage(ChatMessage item, MessageViewHolder holder, File imageFile, Timer timer)
    {
        Map<String, Object> headers = ApiClient.buildHeaders(null);
        JSONObject jsonHeaders;

        String headerJson = "";

        try {
            jsonHeaders = new JSONObject(headers);
            // The request headers go to the server as one JSON string in a custom header. If
            // serialization fails, an empty string is sent.
            headerJson = jsonHeaders.toString();
        }
        catch (Exception ignored) {}

        try {

            Response response = BridaNor.getPrimaryClient().newCall(new Request.Builder()
                    .url(MessageAdapter.imageUrl(item))
                    .addHeader("BridaNor-Header", headerJson)
                    .addHeader("User-Agent", "bridanor-android")
                    .build()
            ).execute();

            // The cache header defaults to "1" when absent. A value of "0", in any case, sends the
            // raw body stream to showFallback, which displays it directly without decrypting or
            // saving it.
            String useCacheHeader = response.header("BridaNor-Cache", "1");
            InputStream inputStream = response.body().byteStream();

            if (useCacheHeader.equalsIgnoreCase("0")) {
                showFallback(item, holder, timer, inputStream);
                return;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // read bytes from stream, and store them in buffer
            final int bufferSize = 16384;
            // The whole body is buffered in memory in 16 KB reads, because both decryptors take a
            // complete byte array.
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            try {
                while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                    output.write(buffer, 0, len);
                }
            } finally {
                // Closing the response in finally releases the connection even when a read throws.
                response.close();
            }
            output.flush();

            byte[] data = output.toByteArray();
            byte[] plainData;

            // The native RNCryptor library is used when it loads. Otherwise the pure-Java
            // JNCryptor decrypts the same data with the same key.
            if (CryptoUtils.loadNativeLibrary()) {
                RNCryptorNative rncryptor = new RNCryptorNative();
                plainData = rncryptor.decrypt(data, item.getDecryptionKey());
            } else {
                AES256JNCryptor cryptor = new AES256JNCryptor();
                plainData = cryptor.decryptData(data, item.getDecryptionKey().toCharArray());
            }

            // Any old file is deleted and recreated before writing, so a leftover file cannot
            // survive next to the new content.
            if (imageFile.isFile() && imageFile.exists()) imageFile.delete();
            imageFile.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(imageFile);
            try {
                fileOutput.write(plainData);
            } finally {
                fileOutput.close();
            }

            // Glide's into() has to be called on the main thread, so the image is shown from a
            // posted block.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null)
                            showImage(item, holder, imageFile, timer);
                    }
                    catch (Exception ignored) {}
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.onLoadFailed(item, holder, timer);
        }
    }

    /**
     * Saves the bitmap that the image view currently shows as a JPEG at quality 85 in the group's
     * media directory and returns the file. The file name equals getMediaFile's, so an existing
     * non-empty media file is returned as is. The view must hold a BitmapDrawable, because the
     * cast sits outside the try. Write errors are swallowed and the file is still returned,
     * possibly empty.
     */
    final File cacheViewImage(ImageView imageView, ChatMessage item)
    {
        File dir = new File(context.getFilesDir() + "/message-" + activity.getGroupId());

        if (!dir.exists()) dir.mkdirs();

        File file = new File(dir, "" + item.messageId + "-c.jpg");
        if (file.exists() && file.length() > 0) return file;

        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

        try {
            file.createNewFile();
            OutputStream fileOutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (Exception ignored) {}

        return file;
    }

    /**
     * Stores a text height for a message id: it tries an INSERT first, and if that throws, an
     * UPDATE of the row with this mid. Errors in the UPDATE are ignored. Heights below 1, such as
     * the -1 of an unknown size, are never stored.
     */
    private static void saveHeight(int messageId, int height)
    {
        if (height < 1) return;
        CacheDatabase mediaStore = BridaNor.getCacheDatabase();
        boolean failed = false;
        try {
            mediaStore.getWritableDatabase().execSQL("INSERT INTO message_heights (`mid`,`height`) VALUES ('" + messageId + "','" + height + "')");
        } catch (Exception e) {
            failed = true;
        }

        if (failed)
        {
            try {
                mediaStore.getWritableDatabase().execSQL("UPDATE message_heights SET `height` = '"+height+"' where mid = '"+messageId+"'");
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Same INSERT-then-UPDATE pattern as saveHeight, for both values. Only the height is
     * range-checked, so a width of 0 would be stored.
     */
    private static void saveHeightWidth(int messageId, int height, int width)
    {
        if (height < 1) return;
        CacheDatabase mediaStore = BridaNor.getCacheDatabase();
        boolean failed = false;
        try {
            mediaStore.getWritableDatabase().execSQL("INSERT INTO message_heights (`mid`,`height`,`width`) VALUES ('" + messageId + "','" + height + "','"+width+"')");
        } catch (Exception e) {
            failed = true;
        }

        if (failed)
        {
            try {
                mediaStore.getWritableDatabase().execSQL("UPDATE message_heights SET `height` = '"+height+"', `width` = '"+width+"' WHERE mid = '"+messageId+"'");
            }
            catch (Exception ignored) {}
        }

    }

    /**
     * Same INSERT-then-UPDATE pattern, for the width alone; widths below 1 are skipped.
     */
    private static void saveWidth(int messageId, int width)
    {
        if (width < 1) return;
        CacheDatabase mediaStore = BridaNor.getCacheDatabase();
        boolean failed = false;
        try {
            mediaStore.getWritableDatabase().execSQL("INSERT INTO message_heights (`mid`,`width`) VALUES ('" + messageId + "','" + width + "')");
        } catch (Exception e) {
            failed = true;
        }

        if (failed)
        {
            try {
                mediaStore.getWritableDatabase().execSQL("UPDATE message_heights SET `width` = '"+width+"' WHERE mid = '"+messageId+"'");
            }
            catch (Exception ignored) {}
        }

    }

    /**
     * Fades in the hold-to-view hint over the bottom of a visible image, keeps it for 5 seconds
     * and fades it out again. The full cycle is 300 ms in, 5000 ms held and 300 ms out, and the
     * hint ends up GONE.
     */
    private void showHoldToView(ChatMessage item, MessageViewHolder holder)
    {
        if (holder.imageView.getVisibility() != View.VISIBLE) return;
        final MessageViewHolder finalHolder = holder;

        holder.imageViewHint.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.imageViewHint.getLayoutParams();

        // Top margin = image height minus (hint height + 5). For a 400 px image and a 40 px hint,
        // the hint sits 355 px from the top, 18 px from the left and 14 px from the right.
        params.setMargins(6 * 3, holder.imageView.getLayoutParams().height - (holder.imageViewHint.getLayoutParams().height + 5), 14, 0);

        if (BridaNor.mediaWithoutHold)
            holder.imageViewHint.setText(AppStorage.getStringRes(this.context, R.string.text_touch_hold_tap_view));
        else
            holder.imageViewHint.setText(AppStorage.getStringRes(this.context, R.string.text_touch_hold_view));

        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);

        final AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        // The start offset counts from the moment fadeIn's end listener starts fadeOut, so it
        // works as the hold time.
        fadeOut.setStartOffset(5000);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (finalHolder != null && finalHolder.imageViewHint != null)
                {
                    try {
                        finalHolder.imageViewHint.setVisibility(View.GONE);
                    }
                    catch (Exception ignored) {}
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                finalHolder.imageViewHint.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        holder.imageViewHint.startAnimation(fadeIn);
    }

    /**
     * Puts the video length at the bottom-left of the image (24 px in) without rounding, so 75.4
     * seconds shows "1:15".
     */
    private void showDuration(ChatMessage item, MessageViewHolder holder)
    {
        holder.imageViewHint.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.imageViewHint.getLayoutParams();
        params.setMargins(24, holder.imageView.getLayoutParams().height - holder.imageViewHint.getLayoutParams().height, 0, 0);

        holder.imageViewHint.setText(formatTime(Math.max(1, item.videoDuration), false));
    }

    /**
     * Replaces the shared thread with a TouchTimerTask that has a 200 ms delay; an earlier pending
     * one is interrupted.
     */
    private void startHoldTimer(ChatMessage item, View v)
    {
        if (this.thread != null) this.thread.interrupt();

        this.thread = new Thread(new TouchTimerTask(this, 200, v, item));
        this.thread.start();
    }

    /**
     * Runs on the UI thread, posted by OpenMessageTask. It marks the message as open, shows its
     * decrypted text, reports one more view to the activity and makes this message the selected
     * one. While it stays selected, hold listeners of other messages swallow their touches.
     */
    private void openMessage(ChatMessage item, MessageViewHolder holder)
    {
        item.unreadFlag = true;

        holder.messageText.setText(item.getPlainText());
        holder.messageText.setVisibility(View.VISIBLE);
        holder.interactionButton.setVisibility(View.GONE);
        holder.bubbleLayout.requestLayout();

        // scroll the opened message into view
        holder.bubbleLayout.post(new Runnable() {
            @Override
            public void run() {
                if (holder != null && recyclerView != null)
                {
                    try {
                        recyclerView.scrollToPosition(holder.getLayoutPosition());
                    }
                    catch (Exception ignored) {}
                }
            }
        });

        item.incrementViews();
        this.activity.sendMessageViewed(item.messageId, item.getTimesViewed(), item);

        activity.dragMessageId = item.messageId;
        activity.selectedMessage = item;
    }

    /**
     * Reverses animateBubble. The video button holder grows from 60x60 dp to the image size while
     * its corner radius goes from 30 dp down to 18 dp; halfway, 18 + 12 × 0.5 gives 24 dp. The
     * preload glyph fades out and back in, and at the turning point its content changes. The hint
     * fades away, and a hidden loading holder fades in after one animation step.
     */
    final void animateFlip(MessageViewHolder holder, ChatMessage item)
    {
        final RelativeLayout relativeLayout = holder.videoButtonHolder;
        final MessageViewHolder finalHolder = holder;
        final ChatMessage finalItem = item;

        // mutate() gives this view its own copy of the drawable, so changing the corner radius
        // does not affect other views that share the same background resource.
        final GradientDrawable background = (GradientDrawable) relativeLayout.getBackground().mutate();
        holder.videoSmallPreload.setVisibility(View.GONE);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(animDuration);

        final ResizeAnimation resizeAnim = new ResizeAnimation(relativeLayout, BridaNor.dpToPx(60), BridaNor.dpToPx(60), holder.imageView.getLayoutParams().width, holder.imageView.getLayoutParams().height);

        Animation cornerAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float cornerDp = 18.0f;
                float newCorner = cornerDp + (12.0f * (1f - interpolatedTime));
                background.setCornerRadius(BridaNor.dpToPx(newCorner));
            }
        };

        animationSet.addAnimation(resizeAnim);
        animationSet.addAnimation(cornerAnim);
        relativeLayout.startAnimation(animationSet);

        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setDuration(animDuration);
        // A repeat count of 1 with REVERSE plays out and back; onAnimationRepeat fires once, when
        // the glyph is invisible.
        animation1.setRepeatCount(1);
        animation1.setRepeatMode(Animation.REVERSE);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (finalItem.timer != null) cancelItemTimer(finalItem);

                // An active video gets a flashing preload timer; any other video shows the static
                // glyph.
                if (finalItem.isActive)
                {
                    finalHolder.videoPlayPreloadText.setText("");
                    finalItem.timer = createFlashTimer(finalHolder.videoPlayPreloadText);
                }
                else finalHolder.videoPlayPreloadText.setText("\uf198");
            }
        });

        holder.videoPlayPreloadText.startAnimation(animation1);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    finalHolder.imageViewHint.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finalHolder.imageViewHint.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            }
        );

        fadeOut.setDuration(animDuration);

        finalHolder.imageViewHint.startAnimation(fadeOut);

        if (holder.videoLoadingHolder.getVisibility() == View.GONE) {
             final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    finalHolder.videoLoadingHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            // The offset starts the fade-in only after the flip has finished.
            animation.setStartOffset(animDuration);
            animation.setDuration(animDuration);
            holder.videoLoadingHolder.startAnimation(animation);
        }
    }

    /**
     * Called from Glide's success callback. It stops the loader, drops the result if the load
     * thread was interrupted or the image is hidden, then lays out the video overlay or the hold
     * hint and attaches the touch handling that fits uncoverMode, media type and the
     * mediaWithoutHold setting.
     */
    private void onImageLoaded(ChatMessage item, MessageViewHolder holder, File file, Timer timer)
    {
        timer.cancel();
        timer.purge();
        holder.imageViewLoader.setVisibility(View.GONE);

        // onViewRecycled interrupts messageCallback, so an interrupted flag means this holder may
        // already show another message.
        if (item.messageCallback != null && item.messageCallback.isInterrupted())
        {
            return;
        }

        if (holder.imageView.getVisibility() != View.VISIBLE) return;

        if (item.isVideo) {

            if (item.isActive)
            {
                if (!item.isInitialized)
                {
                    holder.videoSmallPreload.setVisibility(View.VISIBLE);
                    item.timer = createFlashTimer(holder.videoSmallPreload);
                }
                else holder.videoSmallPreload.setVisibility(View.GONE);
            }

            //hold bubble
            holder.videoButtonHolder.setVisibility(View.VISIBLE);

            // On images at least 121 dp tall the loading holder is 34 dp. On shorter images it is
            // ((height - 60) / 2 - 1) dp, capped at 30, plus 4: a 100 dp image gives 19 + 4 = 23
            // dp, and a 120 dp image gives 29 + 4 = 33 dp.
            if (BridaNor.pxToDp(holder.imageView.getLayoutParams().height) >= 121)
                holder.videoLoadingHolder.getLayoutParams().height = (int)BridaNor.dpToPx(34);
            else
            {
                int height = (int) ((BridaNor.pxToDp(holder.imageView.getLayoutParams().height) - 60) / 2) - 1;
                height = Math.min(height, 30) + 4;

                holder.videoLoadingHolder.getLayoutParams().height = (int) BridaNor.dpToPx(height);
            }

            this.showDuration(item, holder);
        }
        else
            this.showHoldToView(item, holder);

        // uncoverMode 1 uses the delayed listeners, but only on received messages, because
        // messageType 2 is excluded.
        if (item.uncoverMode == 1 && item.messageType != 2)
        {
            if (BridaNor.mediaWithoutHold)
            {
                holder.imageView.setOnClickListener(new DelayedClickListener(this, holder, item));
            }
            else
            {
                holder.imageView.setOnClickListener(null);
                holder.imageView.setOnTouchListener(new DelayedTouchListener(this, holder, item));
            }
        }
        else
        {
            // A video starts playback on a tap or a long press when mediaWithoutHold is set;
            // otherwise a long-press/swipe touch listener handles it.
            if (item.isVideo)
            {
                if (BridaNor.mediaWithoutHold)
                {
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPlayback(item, v, holder);
                        }
                    });

                    holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            startPlayback(item, v, holder);
                            return true;
                        }
                    });
                }
                else
                {
                    holder.imageView.setOnClickListener(null);
                    holder.imageView.setOnTouchListener(createSwipeListener(item, holder));
                }
            }
            else
            {
                // Images with missing data and no time or view limit get the expand wording
                // instead of the view wording.
                if (item.isMissingData() && item.timeAllowed == 0 && item.viewsAllowed == 0)
                {
                    if (BridaNor.mediaWithoutHold)
                        holder.imageViewHint.setText(AppStorage.getStringRes(this.context, R.string.text_touch_hold_tap_expand));
                    else
                        holder.imageViewHint.setText(AppStorage.getStringRes(this.context, R.string.text_touch_hold_expand));
                }

                // For images, a tap or a long press starts the 200 ms hold timer when
                // mediaWithoutHold is set; otherwise TouchHoldListener handles the touches.
                if (BridaNor.mediaWithoutHold)
                {
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startHoldTimer(item, v);
                        }
                    });

                    holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            startHoldTimer(item, v);
                            return true;
                        }
                    });
                }
                else
                {
                    holder.imageView.setOnClickListener(null);
                    holder.imageView.setOnTouchListener(new TouchHoldListener(this, item));
                }
            }
        }
    }

    /**
     * Refuses to play when the view limit is used up, unless tickCountdown(false) returns true.
     * With viewsAllowed 2 and countViews(0) already 2, playback stops here unless the countdown
     * allows it. Offline type-1 videos open the viewer at once; all others go through a
     * SendTimerTask on the shared thread.
     */
    private void startPlayback(ChatMessage item, View v, MessageViewHolder holder)
    {
        if (((item.viewsAllowed > 0 && item.countViews(0) >= item.viewsAllowed) || item.isOutOfViews()) && !item.tickCountdown(false)) return;

        // Only one message is marked as in the viewer: the previous currentChat is unmarked before
        // this one takes its place.
        if (BridaNor.mediaWithoutHold)
        {
            if (this.activity.currentChat != null) this.activity.currentChat.isInViewer = false;
            item.isInViewer = true;
            this.activity.currentChat = item;
        }

        if (thread != null) thread.interrupt();

        if (item.videoType == 1 && MessageActivity.isOfflineMode)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the list's parents from intercepting the ongoing touch while the
                    // viewer opens.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    activity.showMessageView(item, item.messageId, item.getDecryptionKey());
                }
            });

            item.isInViewer = true;
            activity.currentChat = item;

            return;
        }
        else
        {
            thread = new Thread(new SendTimerTask(this, 1, item, holder, v));
            thread.start();
        }

    }

    /**
     * A failed Glide load has no stream to show, so the fallback shows the unable-to-load image.
     */
    private void onLoadFailed(ChatMessage item, MessageViewHolder holder, Timer timer)
    {
        this.showFallback(item, holder, timer, null);
    }

    /**
     * Stops the loader timer, returns if the load thread was interrupted, marks the item as
     * paused, then, on the UI thread, either draws the raw stream through Glide without caching it
     * or shows the unable-to-load image. A null stream makes available() throw; bytesAvailable
     * stays -1, and the null check picks the error image.
     */
    private void showFallback(ChatMessage item, MessageViewHolder holder, Timer timer, InputStream inputStream)
    {
        timer.cancel();
        timer.purge();

        if (item.messageCallback != null && item.messageCallback.isInterrupted())
        {
            return;
        }

        item.isPaused = true;

        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    holder.imageViewLoader.setVisibility(View.GONE);

                    int bytesAvailable = -1;
                    try {
                        bytesAvailable = inputStream.available();
                    }
                    catch (Exception ignored) {}

                    try {
                        if (inputStream == null || bytesAvailable == 0)
                        {
                            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The error image follows the dark or light theme. The one used when
                            // the Glide call throws does not depend on the theme.
                            holder.imageView.setImageResource(AppStorage.isDarkMode(context) ? R.drawable.unabletoload_dark : R.drawable.unabletoload_light);
                        }
                        else
                        {
                            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            try {
                                // With memory and disk cache turned off, the undecrypted server
                                // stream is shown but not kept by Glide.
                                com.bumptech.glide.Glide.with(context).load(inputStream).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
                            }
                            catch (Exception ignored)
                            {
                                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.imageView.setImageResource(R.drawable.unabletoload);
                            }
                        }
                    }

                    catch (Exception ignored) {}
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Rounds up: 7.3 seconds gives "0:08".
     */
    public static String formatDuration(float seconds)
    {
        return formatTime(seconds, true);
    }

    /**
     * Values that stay under 10 seconds after rounding give "0:0N": 7.3 gives "0:08" when rounding
     * and "0:07" when not. For
     * 75.4 the result is "1:16" when rounding and "1:15" when not.
     */
    public static String formatTime(float seconds, boolean round)
    {
        if ((round ? Math.ceil(seconds) : seconds) < 10f) return "0:0" + (round ? (int)Math.ceil(seconds) : (int)Math.floor(seconds));
        // The under-10 check uses the rounded value, so 9.5 with rounding skips it and goes on
        // here: 0 minutes and ceil(9.5) = 10 give "0:10". Without rounding, 42.2 gives 0 minutes
        // and 42 seconds, "0:42".
        int minutes = (int) Math.floor(seconds / 60f);
        int seconds1 = (int) (round ? Math.ceil(seconds - (minutes * 60f)) : Math.floor(seconds - (minutes * 60f)));
        return "" + minutes + ":" + (seconds1 < 10 ? "0" : "") + seconds1;
    }

    /**
     * Counts the gesture as a horizontal swipe when the finger moved more than 150 px sideways, at
     * most 75 px vertically and within 200 ms of touchTime. Then it opens the message menu on the
     * bubble. Down at (100, 500) and up at (300, 540) after 150 ms is a swipe. The method returns
     * true for a swipe even if opening the menu failed.
     */
    public boolean handleSwipe(float x, float y, ChatMessage item)
    {
        long now = System.currentTimeMillis();

        if (Math.abs(x - this.touchX) > 150f && now - this.touchTime < 200 && Math.abs(y - this.touchY) <= 75f)
        {
            try {
                if (this.activity != null && item != null && item.viewHolder != null) this.activity.showMessageMenu(item.viewHolder.bubbleLayout, item);
            } catch (Exception ignored) {}
            return true;
        }
        else return false;
    }

    /**
     * Settings are fetched once and cached in preferences.
     */
    private boolean isLargerFont()
    {
        if (preferences == null) preferences = AccountManager.getSettings();
        return (Boolean) preferences.get("largerFont");
    }

    /**
     * Posts a check that runs after the view has been laid out. It compares the real size with the
     * measured one and stores what differs. Measured 300x60 but laid out at 300x80: the width
     * matches, so only the height 80 is saved. If both differ, both are saved; if both match,
     * nothing is saved.
     */
    private static void adjustHeight(int messageId, TextView textView, int width, int height)
    {
        final int fMessageId = messageId;
        final TextView view = textView;

        textView.post(new Runnable() {
            @Override
            public void run() {
                int measuredHeight = view.getHeight();
                int measuredWidth = view.getWidth();

                if (measuredWidth == width || measuredHeight == height)
                {
                    if (measuredHeight != height)
                    {
                        saveHeight(fMessageId, measuredHeight);
                    }
                    else if (measuredWidth != width)
                    {
                        saveWidth(fMessageId, measuredWidth);
                    }

                }
                else if (measuredWidth != width && measuredHeight != height) saveHeightWidth(fMessageId, measuredHeight, measuredWidth);
            }
        });
    }

    /**
     * Returns false as soon as any id of the new batch is already in items. An empty current list
     * or an empty batch counts as no overlap.
     */
    private boolean hasNoOverlap(List<ChatMessage> newPortion)
    {
        Set<Object> oldMessages = new HashSet<>();

        for (int i = 0; i < this.items.size(); i++) oldMessages.add(items.get(i).getMessageId());
        if (oldMessages.size() == 0) return true;
        if (newPortion.size() == 0) return true;

        for (int i = 0; i <newPortion.size(); i++)
        {
            if (oldMessages.contains(newPortion.get(i).getMessageId())) return false;
        }

        return true;
    }

    /**
     * The remote file uses the same "<id>-c.jpg" name as the local cache file.
     */
    public static String cameraUrl(int messageId)
    {
        return "https://" + ApiClient.getServerHost() + "/messages/camraflage/" + messageId + "-c.jpg";
    }

    private static String imageUrl(ChatMessage item)
    {
        return cameraUrl(item.messageId);
    }

    private HeaderViewHolder createHeaderHolder(ViewGroup parent) {
        View headerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_usermessage_header_layout, parent, false);
        return new HeaderViewHolder(headerView);
    }

    /**
     * Measures the text at most as wide as the screen minus (82 + pmarg) dp, with unlimited
     * height. It returns {width, height} in px. On a 1080 px screen at density 3 with pmarg 24,
     * the limit is 1080 - 318 = 762 px.
     */
    public static int[] measureText(TextView textView, int pmarg)
    {
        int[] result = new int[]{-1, -1};
        textView.measure(View.MeasureSpec.makeMeasureSpec((int) (BridaNor.getScreenWidth() - BridaNor.dpToPx(82 + pmarg)), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        result[0] = textView.getMeasuredWidth();
        result[1] = textView.getMeasuredHeight();
        return result;
    }

    /**
     * Returns the cached {width, height} of a message. Each value is -1 when there is no row or
     * the query fails. Only the first row is read; the loop always breaks after one pass.
     */
    private int[] loadSize(int messageId)
    {
        int height = -1;
        int width = -1;
        try {
            CacheDatabase mediaStore = BridaNor.getCacheDatabase();
            Cursor cursor = mediaStore.getReadableDatabase().rawQuery(mediaStore.getMessageHeightQuery(messageId), null);
            while (cursor.getCount() > 0 && cursor.moveToFirst()) {
                height = cursor.getInt(cursor.getColumnIndex("height"));
                width = cursor.getInt(cursor.getColumnIndex("width"));
                break;
            }
            cursor.close();
        } catch (Exception ignored) {}

        return new int[]{width, height};
    }

    /**
     * messageIndex holds list indexes, not adapter positions, so the value goes straight into
     * items.get. An unknown id gives null.
     */
    public ChatMessage getItemById(int messageId)
    {
        int itemPosition = -1;
        try {
            itemPosition = messageIndex.getInt(""+messageId);
        }
        catch (Exception ignored) {}

        if (itemPosition == -1) return null;

        return items.get(itemPosition);
    }

    /**
     * Relinks an attached holder to its message and shows the text or the interaction button again
     * according to the message's read state. Camouflaged messages hide both. The header row maps
     * to index -1 and returns before any cast.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        try {

            int position = holder.getAdapterPosition();
            if (position == -1) return;

            int itemPosition = toItemPosition(position);
            if (itemPosition == -1) return;

            ChatMessage item = items.get(itemPosition);

            if (item.isVideo) this.bindAudio(item, (MessageViewHolder) holder);

            item.viewHolder = (MessageViewHolder) holder;
            item.initialized = true;
            if (!item.isCamouflaged) {
                ((MessageViewHolder) holder).interactionButton.setVisibility(item.unreadFlag ? View.GONE : View.VISIBLE);
                ((MessageViewHolder) holder).messageText.setVisibility(item.unreadFlag ? View.VISIBLE : View.GONE);
            } else {
                ((MessageViewHolder) holder).interactionButton.setVisibility(View.GONE);
                ((MessageViewHolder) holder).messageText.setVisibility(View.GONE);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Closes an opened message by id. The holder is touched only if it is still bound to this id.
     * The selection is cleared, and a message whose view limit is used up is removed from the
     * activity.
     */
    public void stopPlaying(int messageId)
    {
        ChatMessage item = this.activity.getMessage(messageId);

        if (item == null)
        {
            return;
        }

        try {
            item.unreadFlag = false;
            int position = this.items.indexOf(item);
            if (position >= 0)
            {
                MessageViewHolder holder = this.activity.getViewHolder(position);
                if (holder != null && holder.boundMessageId == messageId)
                {
                    holder.interactionButton.setVisibility(View.VISIBLE);
                    holder.messageText.setVisibility(View.GONE);
                }
            }

            this.activity.selectedMessage = null;
            this.activity.dragMessageId = 0;

            if (item.viewsAllowed > 0 && item.getTimesViewed() >= item.viewsAllowed && this.activity != null) this.activity.removeMessage(item.messageId, false, false);

        }
        catch (Exception ignored) {}

    }

    /**
     * Unlinks the message from this holder only if the message still points at it, since a newer
     * holder may already have taken the message over.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);

        try {
            int index = holder.getAdapterPosition();
            int itemPosition = toItemPosition(index);
            if (index == -1 || itemPosition == -1) return;

            MessageViewHolder messageHolder = (MessageViewHolder) holder;

            ChatMessage item = items.get(itemPosition);
            if (item != null) {
                if (item.viewHolder == messageHolder) {
                    item.viewHolder = null;
                    item.initialized = false;
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Same as stopPlaying, but for the given holder and without checking whether it is still bound
     * to the item.
     */
    public void resetItem(ChatMessage item, MessageViewHolder holder)
    {
        try {
            item.unreadFlag = false;
            holder.interactionButton.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.GONE);

            this.activity.selectedMessage = null;
            this.activity.dragMessageId = 0;
            if (item.viewsAllowed > 0 && item.getTimesViewed() >= item.viewsAllowed && this.activity != null) this.activity.removeMessage(item.messageId, false, false);
        }
        catch (Exception ignored) {}
    }

    /**
     * Stops everything still working for the recycled holder: the text is cleared, the decrypt
     * thread is interrupted and unregistered, the media load's timer and thread are stopped, and
     * the image and loader are hidden. A position that is no longer known, -1, maps to -2 and
     * skips the cleanup.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
        if (holder instanceof MessageViewHolder)
        {
            MessageViewHolder mHolder = (MessageViewHolder)holder;
            try {
                int position = mHolder.getAdapterPosition();
                int itemPosition = toItemPosition(position);
                if (this.items == null || itemPosition < 0 || itemPosition > this.items.size()) return;

                ChatMessage item = this.items.get(itemPosition);
                mHolder.messageText.setText("");

                try {

                    if (item.thread != null) {
                        this.activity.removeThread(item.messageId);

                        item.thread.interrupt();
                        item.thread = null;
                    }
                }
                catch (Exception ignored) {}

                try {
                    if (item.messageCallback != null) {
                        item.messageCallback.cancelTimer();
                        item.messageCallback.interrupt();
                        item.messageCallback = null;
                    }
                }
                catch (Exception ignored) {}

                mHolder.imageView.setVisibility(View.GONE);
                mHolder.imageViewLoader.setVisibility(View.GONE);

                // Clearing the Glide request keeps an image load that is still running from
                // landing in the reused holder.
                if (item.isCamouflaged) Glide.with(context).clear(mHolder.imageView);

            }
            catch (Exception ignored) {}


        }
    }

    /**
     * Converts with the context's density: 80 dp at density 2.75 gives 220 px.
     */
    public float dpToPx(float dp) {
        Resources r = context.getResources();
        float px = dp * r.getDisplayMetrics().density;
        return px;
    }

    public void rebuildIndex()
    {
        this.updateIndexFrom(0);
    }

    /**
     * Rewrites the entries from the given list index to the end. put replaces an existing key, and
     * entries before the index stay as they were. Ids that left the list have to be removed
     * separately, as removeItem does.
     */
    public void updateIndexFrom(int index)
    {
        for (int i = index; i < this.items.size(); i++) {
            try {
                ChatMessage message = this.items.get(i);
                messageIndex.put("" + message.messageId, i);
            }
            catch (Exception ignored) {}
        }
    }

    public void stopThread()
    {
        if (this.thread != null) {
            this.thread.interrupt();
            this.thread = null;
        }
    }

    /**
     * The adapter position is the list index + 1 because of the header. Removing the message at
     * index 3 notifies position 4, and the entries for the messages after it are rewritten to
     * their shifted indexes.
     */
    public void removeItem(int messageId)
    {
        int position = -1;
        try {
            position = messageIndex.getInt("" + messageId);
        }
        catch (Exception ignored) {}

        if (position == -1) return;

        this.items.remove(position);
        this.notifyItemRemoved(position+1);

        messageIndex.remove("" + messageId);
        this.updateIndexFrom(position);
    }

    /**
     * Hold-to-open for textMode 2. Touches are swallowed while another message is selected.
     * ACTION_DOWN records where the gesture started and schedules OpenMessageTask after 200 ms.
     * ACTION_UP cancels a pending open: a message not yet opened is checked for a swipe, and an
     * opened one is closed again through resetItem.
     */
    public View.OnTouchListener createHoldTouchListener(ChatMessage item, MessageViewHolder holder)
    {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activity.selectedMessage != null && activity.selectedMessage != item) return true;

                // The raw ACTION_MOVE value is tested before the masked switch, so moves never
                // reach it and are not consumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE) return false;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_CANCEL:
                        // A cancel, for example when a parent takes over the gesture, keeps this
                        // message selected and marks the activity as dragging.
                        activity.isDragging = true;
                        activity.selectedMessage = item;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        self().touchX = event.getX();
                        self().touchY = event.getY();
                        self().touchTime = System.currentTimeMillis();
                        activity.isDragging = false;
                        cancelTouchTimer();

                        self().timer = new Timer();
                        self().timer.schedule(new OpenMessageTask(activity, self(), item, holder), 200);
                        break;
                    case MotionEvent.ACTION_UP:
                        float sx = event.getX();
                        self().cancelTouchTimer();

                        if (!item.unreadFlag) return self().handleSwipe(sx, event.getY(), item);

                        self().resetItem(item, holder);
                        break;
                }
                return false;
            }
        };
    }

    public View.OnClickListener createTapClickListener(ChatMessage item, MessageViewHolder holder)
    {
        return new ExpandClickListener(this, item, holder);
    }

    /**
     * Hold-to-read for textMode 1. ACTION_DOWN starts a 200 ms DelayedAction that opens the
     * uncover view. Releasing or cancelling before then interrupts it, so a short tap does
     * nothing. A vertical move of more than 10 px also cancels it and consumes the event.
     */
    public View.OnTouchListener createHoldToReadListener(ChatMessage item, MessageViewHolder holder)
    {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (thread != null) {
                            thread.interrupt();
                            thread = null;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (thread != null) {
                            thread.interrupt();
                        }

                        pressY = event.getY();
                        thread = new Thread(new DelayedAction(200) {
                            @Override
                            public void onDelayed() {
                                // onDelayed runs on the delay thread, and it clears the shared
                                // slot before starting the uncover.
                                thread = null;
                                activity.startUncover(item.messageId, item.getPlainText(), item);
                            }
                        });

                        thread.start();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        float deltaY = Math.abs(event.getY() - pressY);
                        if (deltaY > 10.0f && thread != null) {
                            thread.interrupt();
                            thread = null;

                            return true;
                        }
                        break;
                }

                return false;
            }
        };
    }

    public void setActivity(MessageActivity activity) {
        this.activity = activity;
    }

    /**
     * Lets other code start a gesture for handleSwipe from outside the hold listener.
     */
    public void setTouchPosition(float x, float y)
    {
        this.touchX = x;
        this.touchY = y;
        this.touchTime = System.currentTimeMillis();
    }

    /**
     * Appends a batch at the end, unless any of its ids is already present, in which case the
     * whole batch is dropped. With 20 items and a batch of 10, the index gets entries 20..29 and
     * the adapter inserts positions 21..30.
     */
    public void addItems(List<ChatMessage> newPortion)
    {
        int oldSize = this.items.size();
        if (!this.hasNoOverlap(newPortion))
        {
            return;
        }
        this.items.addAll(newPortion);
        this.updateIndexFrom(oldSize);
        this.notifyItemRangeInserted(oldSize+1, newPortion.size());
    }

    /**
     * Prepending shifts every index, so the index is rebuilt from the start. The inserted range
     * begins at position 1, after the header. No overlap check is made here.
     */
    public void prependItems(List<ChatMessage> newPortion)
    {
        this.items.addAll(0, newPortion);
        this.rebuildIndex();
        notifyItemRangeInserted(1, newPortion.size());
    }

    /**
     * Shrinks the video button holder from the image size to a 60x60 dp square, grows its corner
     * radius from 18 dp to 30 dp and fades the hint in. A holder that is already 60 dp wide is
     * left alone. clearAnimation stops a flip that is still running before the shrink starts.
     */
    public void animateBubble(MessageViewHolder holder)
    {
        if (holder == null) return;

        try {
            RelativeLayout relativeLayout = holder.videoButtonHolder;
            if (relativeLayout == null || relativeLayout.getWidth() == BridaNor.dpToPx(60)) return;

            final GradientDrawable background = (GradientDrawable) relativeLayout.getBackground();

            relativeLayout.clearAnimation();

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.setInterpolator(new LinearInterpolator());
            animationSet.setDuration(animDuration);

            final AlphaAnimation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        holder.imageViewHint.setAlpha(0f);
                        holder.imageViewHint.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.imageViewHint.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
            );

            fadeAnim.setDuration(animDuration);
            holder.imageViewHint.startAnimation(fadeAnim);
            //resize going from original to 60dp x 60dp

            ResizeAnimation resizeAnim = new ResizeAnimation(relativeLayout, holder.imageView.getLayoutParams().width, holder.imageView.getLayoutParams().height, BridaNor.dpToPx(60), BridaNor.dpToPx(60));
            //Animate corner from 18dp to 30dp
            Animation cornerAnim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    float cornerDp = 18.0f;
                    float newCorner = cornerDp + (12.0f * interpolatedTime);
                    background.setCornerRadius(BridaNor.dpToPx(newCorner));
                }
            };

            animationSet.addAnimation(resizeAnim);
            animationSet.addAnimation(cornerAnim);

            relativeLayout.startAnimation(animationSet);
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows the first glyph in the icon font and starts a timer that fires every 100 ms, after an
     * initial 100 ms. Each tick goes through FlashHandler, which is created with the calling
     * thread's Looper, so this must be called on a thread that has one, normally the UI thread.
     * The caller owns the returned timer and has to cancel it.
     */
    public FlashTimer createFlashTimer(TextView textView)
    {
        textView.setTypeface(BridaNor.getIconFont());
        FlashHandler handler = null;

        textView.setText("\uf353");

        FlashTimer timer = new FlashTimer();
        timer.cancelled = false;
        handler = new FlashHandler(textView);

        timer.scheduleAtFixedRate(new FlashTimerTask(handler, timer), 100, 100);
        return timer;
    }

    /**
     * One row more than there are messages, for the header; a null list still yields the header
     * alone.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() + 1 : 1; // +1 for the header
    }

    /**
     * The header's id is 0; every other row's id is its message id.
     */
    @Override
    public long getItemId(int position) {
       if (position == 0) return 0;
       int itemPosition = toItemPosition(position);
       return items.get(itemPosition).messageId;
    }

    public void cancelTouchTimer()
    {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Type 1 marks the header, and onCreateViewHolder builds a header holder only for type 1. All
     * other rows use the default type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 1;//item header
        else return super.getItemViewType(position);
    }

    /**
     * Cancels and purges the item's timer, but leaves the reference on the item.
     */
    public void cancelItemTimer(ChatMessage item)
    {
        if (item.timer != null) {
            item.timer.cancel();
            item.timer.purge();
        }
    }

    /**
     * Gives the bubble and the image the same background: sender drawables for messageType 2,
     * receiver drawables otherwise. type 0 to 3 select the plain, top, middle and bottom variants.
     * The tag records the role as type + 10 × messageType, so type 2 with messageType 1 gives 12.
     * Other type values leave the backgrounds as they were.
     */
    public void setBubbleBackground(MessageViewHolder holder, int type, int messageType)
    {
        Integer tag = holder.bubbleLayout.getTag() != null ? (Integer)holder.bubbleLayout.getTag() : -1;

        int fixedRole = type + (10 * messageType);
        if (tag + (10 * messageType) == fixedRole && type >= 0) return;

        holder.bubbleLayout.setTag(fixedRole);
        if (messageType == 2) {

            switch (type) {
                case 0:
                    holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender, null));
                    holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender, null));
                    break;
                case 1:
                    holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_top, null));
                    holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_top, null));
                    break;
                case 2:
                    holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_middle, null));
                    holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_middle, null));
                    break;
                case 3:
                    holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_bottom, null));
                    holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(),R.drawable.bubble_sender_bottom, null));
                    break;
            }
        }
        else
            {
                switch (type) {
                    case 0:
                        holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver, null));
                        holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver, null));
                        break;
                    case 1:
                        holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_top, null));
                        holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_top, null));
                        break;
                    case 2:
                        holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_middle, null));
                        holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_middle, null));
                        break;
                    case 3:
                        holder.bubbleLayout.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_bottom, null));
                        holder.imageView.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.bubble_receiver_bottom, null));
                        break;
                }
            }
    }

    public View.OnTouchListener createSwipeListener(ChatMessage item, MessageViewHolder holder) {
        return new LongPressTouchListener(this, item, holder);
    }

    /**
     * An already empty list is left alone, with no notification. Otherwise the index is replaced
     * along with the cleared list.
     */
    public void clearItems() {
        if (items.size() > 0) {
            items.clear();
            this.notifyDataSetChanged();
            messageIndex = new JSONObject();
        }
    }

    /**
     * One media directory per group, under the app's private files directory.
     */
    public File getMediaDir()
    {
        return new File(context.getFilesDir() + "/message-" + activity.getGroupId());
    }

    public File getMediaFile(ChatMessage item)
    {
        return new File(this.getMediaDir(), "" + item.messageId + "-c.jpg");
    }

    /**
     * Message ids currently in the index, as strings. names() returns null for an empty index, so
     * an empty array is returned instead.
     */
    public JSONArray getKeys()
    {
        JSONArray array = messageIndex.names();
        return array == null ? new JSONArray() : array;
    }

    /**
     * The view is kept for scrolling in openMessage and for the width limit of images at bind
     * time.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Camouflaged messages get 2, which picks the middle bubble drawable in setBubbleBackground;
     * text messages get 0, the plain one.
     */
    public int getViewType(int position)
    {
        ChatMessage item = this.items.get(this.toItemPosition(position));

        if (item.isCamouflaged) return 2;
        return 0;
    }

    /**
     * Binds the header, or fully resets and refills a message holder: side-dependent layout, read
     * state, an image or interaction listeners, details, avatar and finally the text. The text
     * comes from the already decrypted message, from the activity's pending payload, or from a
     * background decrypt that is pre-sized with the cached dimensions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof HeaderViewHolder) {
            this.updateHeader((HeaderViewHolder) holder);
        } else if (holder instanceof MessageViewHolder)
        {
            int position1 = toItemPosition(position);
            ChatMessage item = this.items.get(position1);

            ((MessageViewHolder) holder).videoLoadingHolder.setVisibility(View.GONE);
            ((MessageViewHolder) holder).videoButtonHolder.setVisibility(View.GONE);
            // boundMessageId is set early in the bind. A decrypt worker from an earlier bind of
            // this holder then sees a different id and drops its result.
            item.initialized = true;
            item.viewHolder = ((MessageViewHolder) holder);
            ((MessageViewHolder) holder).boundMessageId = item.messageId;

            ((MessageViewHolder) holder).detailsLayout.removeView(((MessageViewHolder) holder).dateView);
            ((MessageViewHolder) holder).detailsLayout.removeView(((MessageViewHolder) holder).viewsView);

            ((MessageViewHolder) holder).imageView.setImageDrawable(null);
            ((MessageViewHolder) holder).imageView.setImageResource(0);
            ((MessageViewHolder) holder).imageViewHint.setVisibility(View.GONE);

            ((MessageViewHolder) holder).messageText.setText(" ");
            // Cancelled messages get a different username colour in light mode; in dark mode it is
            // white either way.
            if (item.isCancelled()) ((MessageViewHolder) holder).usernameView.setTextColor(AppStorage.isDarkMode(context) ? Color.WHITE : Color.rgb(51, 153, 255));
            else ((MessageViewHolder) holder).usernameView.setTextColor(AppStorage.isDarkMode(context) ? Color.WHITE : Color.rgb(80, 79, 85));
            if (item.reputation > 0) ((MessageViewHolder) holder).usernameView.setText(AppStorage.buildIconSpan(item.getDisplayName(), item.reputation, 10));
            else ((MessageViewHolder) holder).usernameView.setText(item.getDisplayName());

            // The cached {width, height} pre-size the text view while decryption is running, and
            // later tell whether new measurements need saving.
            int[] dimensions = this.loadSize(item.messageId);

            ((MessageViewHolder) holder).bubbleLayout.setTag(-1);
            // The tag is reset to -1 first, so the background is applied on every bind.
            this.setBubbleBackground((MessageViewHolder) holder, this.getViewType(position), item.messageType);

            // The user's own messages are right-aligned, with no avatar or name, and always count
            // as open.
            if (item.messageType == 2) {
                ((MessageViewHolder) holder).detailsLayout.setGravity(Gravity.RIGHT);
                ((MessageViewHolder) holder).detailsLayout.addView(((MessageViewHolder) holder).viewsView);
                ((MessageViewHolder) holder).detailsLayout.addView(((MessageViewHolder) holder).dateView);
                ((MessageViewHolder) holder).profileImage.setVisibility(View.GONE);
                ((MessageViewHolder) holder).usernameView.setVisibility(View.GONE);

                ((ViewGroup.MarginLayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(2);
                ((ViewGroup.MarginLayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).leftMargin = (int) BridaNor.dpToPx(64);
                ((LinearLayout.LayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).gravity = Gravity.RIGHT;

                item.unreadFlag = true;
                ((MessageViewHolder) holder).messageText.setTextColor(Color.WHITE);
            }
            else
            {
                ((MessageViewHolder) holder).detailsLayout.setGravity(Gravity.LEFT);
                ((MessageViewHolder) holder).detailsLayout.addView(((MessageViewHolder) holder).dateView);
                ((MessageViewHolder) holder).detailsLayout.addView(((MessageViewHolder) holder).viewsView);
                ((MessageViewHolder) holder).profileImage.setVisibility(View.VISIBLE);
                ((MessageViewHolder) holder).usernameView.setVisibility(View.VISIBLE);

                ((LinearLayout.LayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).gravity = Gravity.LEFT;
                ((ViewGroup.MarginLayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(64);
                ((ViewGroup.MarginLayoutParams) ((MessageViewHolder) holder).bubbleLayout.getLayoutParams()).leftMargin = (int) BridaNor.dpToPx(24);
                ((MessageViewHolder) holder).messageText.setTextColor(AppStorage.isDarkMode(context) ? Color.WHITE : Color.BLACK);

                // A received text with textMode 0 and no time or view limit is opened and reported
                // as viewed on its first bind; unreadFlag keeps later binds from counting it
                // again.
                if (!item.isCamouflaged && item.textMode == 0 && item.viewsAllowed == 0 && item.timeAllowed == 0 && !item.unreadFlag)
                {
                    item.unreadFlag = true;
                    item.incrementViews();
                    this.activity.sendMessageViewed(item.messageId, item.getTimesViewed(), item);
                }
            }

            ((MessageViewHolder) holder).messageText.setTextIsSelectable(item.messageType == 2 && textSelectionEnabled);

            // unreadFlag true means the text is shown; false means the interaction button is shown
            // in its place.
            if (!item.unreadFlag)
            {
                ((MessageViewHolder) holder).interactionButton.setVisibility(View.VISIBLE);
                ((MessageViewHolder) holder).messageText.setVisibility(View.GONE);
            }
            else
            {
                ((MessageViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                ((MessageViewHolder) holder).interactionButton.setVisibility(View.GONE);
            }

            ((MessageViewHolder) holder).videoProgressView.setVisibility(View.GONE);

            // Camouflaged messages are images. They keep their natural size when narrower than the
            // recycler view minus 80 dp; otherwise they are scaled to that width. The bubble and
            // the loader then take the image's size.
            if (item.isCamouflaged)
            {
                ((MessageViewHolder) holder).messageText.setVisibility(View.GONE);
                ((MessageViewHolder) holder).interactionButton.setVisibility(View.GONE);
                ((MessageViewHolder) holder).imageView.setVisibility(View.VISIBLE);

                ((MessageViewHolder) holder).imageView.setBackground(null);
                ((MessageViewHolder) holder).imageView.setImageDrawable(null);
                ((MessageViewHolder) holder).bubbleLayout.setMinimumHeight(0);

                // recyclerView must already be attached here. At 1080 px and density 3, the limit
                // is 1080 - 240 = 840 px, so a 1200 px wide image is shown 840 px wide with the
                // height from scaleHeight(840).
                int maxWidth = recyclerView.getWidth() - (int)this.dpToPx(80);

                if (item.width < maxWidth)
                {
                    ((MessageViewHolder) holder).imageView.getLayoutParams().height = item.height;
                    ((MessageViewHolder) holder).imageView.getLayoutParams().width = item.width;
                }
                else
                {
                    int newHeight = item.scaleHeight(maxWidth);
                    ((MessageViewHolder) holder).imageView.getLayoutParams().height = newHeight;
                    ((MessageViewHolder) holder).imageView.getLayoutParams().width = maxWidth;
                }

                ((MessageViewHolder) holder).bubbleLayout.getLayoutParams().height = ((MessageViewHolder) holder).imageView.getLayoutParams().height;
                ((MessageViewHolder) holder).bubbleLayout.getLayoutParams().width = ((MessageViewHolder) holder).imageView.getLayoutParams().width;

                ((MessageViewHolder) holder).imageViewLoader.getLayoutParams().height = ((MessageViewHolder) holder).imageView.getLayoutParams().height;
                ((MessageViewHolder) holder).imageViewLoader.getLayoutParams().width = ((MessageViewHolder) holder).imageView.getLayoutParams().width;

                this.loadMedia(item, (MessageViewHolder) holder);
            }
            else
            {
                ((MessageViewHolder) holder).bubbleLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((MessageViewHolder) holder).bubbleLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((MessageViewHolder) holder).imageView.setVisibility(View.GONE);

                // Received texts get their interaction by textMode: 2 is hold-to-open, 1 is
                // hold-to-read through the uncover view, and any other value is a tap.
                if (item.messageType != 2)
                {
                    if (item.textMode == 2)
                    {
                        ((MessageViewHolder) holder).interactionButton.setText(AppStorage.getStringRes(this.context, R.string.text_hold_to_read));
                        ((MessageViewHolder) holder).interactionButton.setOnClickListener(null);
                        ((MessageViewHolder) holder).interactionButton.setOnTouchListener(createHoldTouchListener(item, (MessageViewHolder) holder));
                    }
                    else if (item.textMode == 1)
                    {
                        ((MessageViewHolder) holder).interactionButton.setText(AppStorage.getStringRes(this.context, R.string.text_hold_to_read));
                        ((MessageViewHolder) holder).interactionButton.setOnClickListener(null);
                        ((MessageViewHolder) holder).interactionButton.setOnTouchListener(createHoldToReadListener(item, (MessageViewHolder) holder));

                    }
                    else {
                        ((MessageViewHolder) holder).interactionButton.setText(AppStorage.getStringRes(this.context, R.string.text_tap_to_read));
                        ((MessageViewHolder) holder).interactionButton.setOnClickListener(createTapClickListener(item, (MessageViewHolder) holder));
                        ((MessageViewHolder) holder).interactionButton.setOnTouchListener(null);
                    }
                }
            }

            ((MessageViewHolder) holder).dateView.setText(DurationFormat.longDuration((int) item.getElapsedTime()) + " ago");
            ((MessageViewHolder) holder).viewsView.setText(item.buildDisplayText());

            // Only received messages get an avatar: an icon bitmap for cancelled ones, a
            // circle-cropped profile image when one exists, and a generated avatar background
            // otherwise.
            if (item.messageType == 1)
            {
                if (item.isCancelled())
                {
                    int color = Color.WHITE;
                    if (!AppStorage.isDarkMode(this.context)) color = ContextCompat.getColor(this.context, R.color.black);

                    Bitmap icon = AppStorage.textToBitmap("\uf348", BridaNor.dpToPx(12), color, BridaNor.getIconFont());
                    ((MessageViewHolder) holder).profileImage.setImageBitmap(icon);
                }
                else
                {
                    if (item.profileImage > 0)
                    {
                        ImageView imageView = ((MessageViewHolder) holder).profileImage;
                        com.bumptech.glide.Glide.with(this.context).asBitmap().load(AccountManager.buildProfileImageUrl(item.userId, item.profileImage)).apply(new RequestOptions().circleCrop()).into(imageView);
                    }
                    else
                    {
                        ((MessageViewHolder) holder).profileImage.setBackground(AppStorage.createAvatarDrawable(item.profileBackgroundColor, item.profileColor));
                    }
                }
            }

            // A pending payload carries the plain text of one message. That message is filled from
            // it instead of being decrypted, and the payload is cleared after the first use.
            int selectedMessageId = 0;
            if (this.activity.pendingPayload != null)
            {
                try {
                    selectedMessageId = this.activity.pendingPayload.getInt("messageId");
                }
                catch (Exception ignored) {}
            }

            boolean hasPassed = false;
            // Already decrypted text is set straight away and measured below.
            if (item.isDecrypted)
            {
                ((MessageViewHolder) holder).messageText.setText(item.getPlainText());
                ((MessageViewHolder) holder).messageText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((MessageViewHolder) holder).messageText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((MessageViewHolder) holder).messageText.setVisibility(View.GONE);
                ((MessageViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                ((MessageViewHolder) holder).messageText.requestLayout();
                ((MessageViewHolder) holder).bubbleLayout.requestLayout();
                hasPassed = true;
            }
            else if (selectedMessageId != item.messageId)
            {
                // Decryption runs only when the text is going to be visible. The view is pre-sized
                // only when both cached dimensions are known, that is, above 0.
                if (item.unreadFlag)
                {
                    if (dimensions[1] > 0) {
                        if (dimensions[0] > 0) {
                            ((MessageViewHolder) holder).messageText.getLayoutParams().height = dimensions[1];
                            ((MessageViewHolder) holder).messageText.getLayoutParams().width = dimensions[0];
                        }
                    }

                    // A new worker starts only when no live one is attached to this message. While
                    // one is still running, decryption goes through the thread-pool task instead.
                    // That task also checks boundMessageId before writing into the view.
                    if (item.thread == null || item.thread.isInterrupted()) {
                        TextDecryptThread thread = new TextDecryptThread(item, ((MessageViewHolder) holder).messageText, (MessageViewHolder) holder, dimensions[0], dimensions[1], this.activity);
                        item.thread = thread;
                        // The activity keeps the thread by message id, so it can be found and
                        // removed; the thread removes itself once it finishes decrypting.
                        this.activity.putThread(item.messageId, thread);

                        thread.start();
                    } else {
                        TextDecryptParams params = new TextDecryptParams(item, ((MessageViewHolder) holder).messageText, (MessageViewHolder) holder, dimensions[0], dimensions[1]);
                        TextDecryptTask task = new TextDecryptTask();
                        try {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } catch (Exception ignored) {
                        }
                    }

                }
            }
            else
            {
                ((MessageViewHolder) holder).messageText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((MessageViewHolder) holder).messageText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                String text = "";
                try {
                    text = this.activity.pendingPayload.getString("text");
                }
                catch (Exception ignored) {}
                ((MessageViewHolder) holder).messageText.setText(text);
                ((MessageViewHolder) holder).bubbleLayout.requestLayout();
                ((MessageViewHolder) holder).messageText.requestLayout();
                this.activity.pendingPayload = null;
                hasPassed = true;
            }

            // For text set here on the UI thread, the size is measured right away. Both values are
            // saved if either differs from the cache, and adjustHeight checks again after layout.
            if (hasPassed)
            {
                int[] measured = measureText(((MessageViewHolder) holder).messageText, item.messageType == 1 ? 24 : 0);

                if (item.messageType == 2 && textSelectionEnabled) ((MessageViewHolder) holder).messageText.setText(item.getPlainText());

                if ((measured[1] != dimensions[1] || measured[0] != dimensions[0]))  MessageAdapter.saveHeightWidth(item.messageId, measured[1], measured[0]);

                adjustHeight(item.messageId, ((MessageViewHolder) holder).messageText, measured[0], measured[1]);
            }

            if (item.isVideo)
            {
                // Every bind of a video message asks the activity to auto-download it.
                this.activity.autoDownloadMessage(item.messageId);
            }
        }
    }

    /**
     * Builds a header holder for type 1 and a message holder for every other type. Message holders
     * get the icon font on the preload glyph, outline clipping on the loading holder, and 20 dip
     * text when the larger-font setting is on.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder holder;
        if (viewType == 1)//header
        {
            return createHeaderHolder(parent);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_usermessage, parent, false);
            holder = new MessageViewHolder(view);
            ((MessageViewHolder) holder).videoPlayPreloadText.setTypeface(BridaNor.getIconFont());
        }

        ((MessageViewHolder) holder).videoLoadingHolder.setClipToOutline(true);

        if (this.isLargerFont()) ((MessageViewHolder) holder).messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);

        return holder;
    }

    /**
     * Sleeps for delay milliseconds on the thread that runs it, then calls onDelayed. An interrupt
     * during the sleep skips the callback; an interrupt after the sleep does not stop it.
     */
    class DelayedAction implements Runnable
    {
        private long delay = 250; // Delay in milliseconds

        public DelayedAction(long delay) {
            this.delay = delay;
        }

        public void run()
        {
            try {
                Thread.sleep(this.delay);
                this.onDelayed();
            } catch (InterruptedException ignored) {}
        }

        public void onDelayed() {
            // overridden by the callers
        }
    }

    /**
     * Maps an adapter position to its message. The header, position 0, and any out-of-range
     * position give null.
     */
    public ChatMessage getItem(int position) {
       position = this.toItemPosition(position);
       return this.items != null && this.items.size() > position && position >= 0 ? this.items.get(position) : null;
    }

    public List<ChatMessage> getItems()
    {
        return this.items;
    }

    private MessageAdapter self()
    {
        return this;
    }

    /**
     * Position 0, the header, maps to -1; callers treat -1 as "no message".
     */
    public int toItemPosition(int position)
    {
        return position - 1;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;

        public HeaderViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Fires on the Timer's thread and forwards to openMessage on the UI thread. Weak references
     * keep a pending timer from holding the activity or views alive, and the open is skipped if
     * any of them is gone.
     */
    private static class OpenMessageTask extends TimerTask
    {
        private WeakReference<MessageActivity> activityRef;
        private WeakReference<MessageAdapter> adapterRef;
        private WeakReference<MessageViewHolder> holderRef;
        private WeakReference<ChatMessage> itemRef;

        public void run() {
            Activity activity = activityRef.get();
            if (activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity1 = activityRef.get();
                    if (activity1 == null) return;

                    MessageAdapter adapter = adapterRef.get();
                    ChatMessage item = itemRef.get();
                    MessageViewHolder holder = holderRef.get();

                    if (adapter == null || item == null || holder == null) return;
                    adapter.openMessage(item, holder);
                }
            });
        }

        private OpenMessageTask(MessageActivity activity, MessageAdapter adapter, ChatMessage item, MessageViewHolder holder)
        {
            activityRef = new WeakReference<>(activity);
            adapterRef = new WeakReference<>(adapter);
            holderRef = new WeakReference<>(holder);
            itemRef = new WeakReference<>(item);
        }
    }

    /**
     * Each message advances the text view to the next of ten glyph strings in a fixed order, then
     * to an empty string, then back to the first. Any other text is left unchanged, which stops
     * the cycle.
     */
    private static class FlashHandler extends Handler {

        private WeakReference<TextView> textRef;

        public FlashHandler(TextView textView) {
            textRef = new WeakReference<>(textView);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                TextView textView = textRef.get();

                if (textView == null) return;

                String text = textView.getText().toString();

                if (text.equalsIgnoreCase("\uf353")) textView.setText("\uf354");
                else if (text.equalsIgnoreCase("\uf354")) textView.setText("\uf355");
                else if (text.equalsIgnoreCase("\uf355")) textView.setText("\uf356");
                else if (text.equalsIgnoreCase("\uf356")) textView.setText("\uf357");
                else if (text.equalsIgnoreCase("\uf357")) textView.setText("\uf358");
                else if (text.equalsIgnoreCase("\uf358")) textView.setText("\uf359");
                else if (text.equalsIgnoreCase("\uf359")) textView.setText("\uf360");
                else if (text.equalsIgnoreCase("\uf360")) textView.setText("\uf361");
                else if (text.equalsIgnoreCase("\uf361")) textView.setText("\uf362");
                else if (text.equalsIgnoreCase("\uf362")) textView.setText("");
                else if (text.equalsIgnoreCase("")) textView.setText("\uf353");
            }
            catch (Exception ignored) {}

        }
    }

    /**
     * Runs on the timer thread and only posts to FlashHandler, which changes the view on its own
     * thread. If the handler has been collected, the task cancels its own timer; a timer flagged
     * as cancelled skips the tick.
     */
    private static class FlashTimerTask extends TimerTask
    {
        private WeakReference<FlashHandler> handlerRef;
        private WeakReference<FlashTimer> timerRef;

        private FlashTimerTask(FlashHandler handler, FlashTimer timer) {
            handlerRef = new WeakReference<FlashHandler>(handler);
            timerRef = new WeakReference<FlashTimer>(timer);
        }

        @Override
        public void run() {
            FlashHandler handler = handlerRef.get();
            FlashTimer timer = timerRef.get();

            if (timer != null && timer.cancelled) return; // Return prematurely if this is no longer a valid instance

            if (handler != null) handler.obtainMessage().sendToTarget();
            else if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }
    }

    /**
     * A Timer with a flag that FlashTimerTask reads before each tick.
     */
    public class FlashTimer extends Timer
    {
        boolean cancelled = false;
    }

    /**
     * Runs downloadMessage for one item. It is stored in item.messageCallback; onViewRecycled
     * calls cancelTimer and interrupt on it. onImageLoaded and showFallback check isInterrupted,
     * so a load that finishes after recycling does not change the reused holder.
     */
    public class MediaLoadThread extends Thread
    {
        private WeakReference<MessageViewHolder> holderRef;
        private WeakReference<ChatMessage> itemRef;
        // Nothing else holds the file and the timer, so they are held here until the download ends.
        private final File file;
        private final Timer timer;

        public MediaLoadThread(ChatMessage item, MessageViewHolder holder, File file, Timer timer)
        {
            this.itemRef = new WeakReference<>(item);
            this.holderRef = new WeakReference<>(holder);
            this.file = file;
            this.timer = timer;
        }

        /**
         * Stops the loader's flashing timer; any exception from that is ignored.
         */
        public void cancelTimer()
        {
            try {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
            }
            catch (Exception ignored) {}
        }

        public void run()
        {
            ChatMessage item = itemRef.get();
            MessageViewHolder holder = holderRef.get();

            // Stops if the message or its holder has already been collected.
            if (item == null || holder == null) return;

            // The download, decryption and file write all run here, off the UI thread.
            downloadMessage(item, holder, file, timer);
        }

    }

}
