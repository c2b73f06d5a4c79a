/*
 * An Android screen for writing a page post, a comment or a reply, with inline link spans, a link
 * preview and up to five images or videos. Typed links are wrapped in MentionSpan through
 * SpanInsertTask. Each picked media file gets a MediaItem and is prepared on its own thread, where
 * saveMediaFiles copies it and transcodes videos before processUpload attaches the file. Sending
 * goes from sendMessage through sendWithLink (and prepareLinkThumbnail when the link has an image)
 * to postMessage. After the server accepts the post, one MediaUploadThread per file uploads it and
 * finishUpload closes the shared BridaNor.uploadStatus. The ordered mediaIds list and the
 * mediaItems map are shared state and must be changed together.
 */
package net.bridanor.bridanor.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.linkPreview.LinkPreviewPostView;
import net.bridanor.bridanor.ui.BaseActivity;
import net.ypresto.androidtranscoder.MediaTranscoder;

import transcode.TransformerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;

/**
 * Writes a page post (no parentId), a comment (parentId = the post) or a reply (commentId).
 * Extras: pageId, pagePassword, parentId, commentId, messageId and expireTime (editing). Links typed
 * into the text become link spans with a preview; media are prepared (videos transcoded) while the
 * text is written and uploaded after the post is sent, with the progress bar of BaseActivity.
 */
public class PageNewMessageActivity extends BaseActivity {

    public static boolean isMentionEnabled = true;
    public static boolean isLinkEditEnabled = false;

    /**
     * Request code checked in onActivityResult, so results for any other request are ignored.
     */
    private static final int REQUEST_MEDIA = 1;
    /**
     * Checked only when the add button is tapped, against mediaIds, which also counts items that
     * are still being prepared.
     */
    private static final int MAX_MEDIA = 5;

    int pageId = 0;
    /**
     * getStringExtra returns null when the extra is absent, so this can become null after
     * onCreate.
     */
    String pagePassword = "";
    /**
     * A value above zero selects the comment hint and is sent as pageMesageId.
     */
    int parentId = 0;
    int commentId = 0;
    /**
     * A negative value means postMessage falls back to the account setting defaultPageTime.
     */
    int expireTime = -1;

    EditText messageEditText;
    LinkPreviewPostView linkPreviewLoader;
    RecyclerView mediaRecyclerView;
    private MediaAdapter mediaAdapter;
    private Button sendButton;
    private ProgressBar sendProgressBar;

    /**
     * The link the preview refers to. It is sent as the link of the details, copied to the preview
     * view's savedUrl and cleared by replaceMention.
     */
    public String mentionQuery = "";
    /**
     * Sent only when mentionQuery is also non-empty, as checked at the end of sendMessage.
     */
    public LinkMetaTag linkMetaTag;
    public boolean mentionUserPending = false;
    public boolean mentionPagePending = false;
    /**
     * Set when send is tapped while the preview fetch is still running, so sendWithAutoLinkOnly
     * sends only once.
     */
    public boolean sendPending = false;
    /**
     * Guards against a double send. It is set in sendWithLink and cleared only by onSendFailed,
     * because success finishes the activity.
     */
    private boolean sending = false;
    /**
     * Rebuilt on each send attempt, so a failed attempt leaves no stale details.
     */
    private LinkDetails linkDetails;

    /**
     * Keeps the order of the media. This order gives adapter positions, the order of mediaDetails
     * and each upload's mediaIndex.
     */
    ArrayList<String> mediaIds = new ArrayList<>();
    /**
     * Keyed by MediaItem.id. Every removal also removes the id from mediaIds, because the adapter
     * looks items up through the list.
     */
    Map<String, MediaItem> mediaItems = new HashMap<>();
    /**
     * Set to the most recently picked item's id.
     */
    String activeMediaId = "";
    MediaUploadThread uploadFuture;

    /**
     * A link in the text. The visible text is shortened to an icon and the host; the span keeps the
     * whole link, which is what gets sent.
     */
    public static class MentionSpan extends ForegroundColorSpan {
        /**
         * The whole link. getMessageText puts it back in place of the span's visible text.
         */
        public final String link;
        public final boolean withPreview;

        public MentionSpan(String link, boolean withPreview) {
            // A fixed blue colour for every link span.
            super(Color.rgb(0x1E, 0x88, 0xE5));
            this.link = link;
            this.withPreview = withPreview;
        }
    }

    /**
     * What a fetched page says about itself (LinkPreviewPostView fills it).
     */
    public static class LinkMetaTag {
        /**
         * Any of these may be null. sendWithLink sends an empty string in their place.
         */
        public String link;
        public String siteName;
        public String title;
        public String description;
        public String imageUrl;
    }

    /**
     * The link preview sent with a post: its details and an optional thumbnail.
     */
    public static class LinkDetails {
        public JSONObject details;
        /**
         * JPEG bytes at quality 85 made by prepareLinkThumbnail, or null when the image could not
         * be loaded.
         */
        public byte[] thumbnailData;
        public File thumbnailFile;
    }

    /**
     * One picked image or video. file stays null until preparation ends, and sendMessage refuses
     * to send while any file is null. duration is in seconds, and width and height come from the
     * image bounds or the video metadata.
     */
    public static class MediaItem {
        public String id;
        public Uri uri;
        public boolean isVideo;
        public File file;
        public float duration;
        public int width;
        public int height;
        /**
         * Starts true, so a new row shows its spinner until setMediaLoading clears it.
         */
        public boolean loading = true;
        public MediaUploadThread uploadFuture;
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ProgressBar progressView;
        public Button removeButton;

        public MediaViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pageNewMessageMediaImageView);
            progressView = itemView.findViewById(R.id.pageNewMessageMediaProgressView);
            removeButton = itemView.findViewById(R.id.pageNewMessageMediaRemoveButton);
        }
    }

    /**
     * Uploads one prepared media file of a sent post. Its progress feeds
     * BridaNor.uploadStatus; the last one to finish ends the post, and a failed one drops it.
     */
    public static class MediaUploadThread extends Thread {
        private final int pageId;
        private final int pageMessageId;
        private final int index;
        private final MediaItem item;
        /**
         * Volatile because cancelUploads writes it from another thread while run reads it.
         */
        private volatile boolean cancelled = false;
        /**
         * Volatile so that cancelUploads sees the call assigned on the upload thread.
         */
        private volatile Call call;

        MediaUploadThread(int pageId, int pageMessageId, int index, MediaItem item) {
            this.pageId = pageId;
            this.pageMessageId = pageMessageId;
            this.index = index;
            this.item = item;
        }

        /**
         * The flag is set first, so run skips both its final status update and finishUpload.
         * Cancelling the call aborts a request that is already running, and interrupt covers a
         * thread that is not yet inside a call.
         */
        public void cancelUploads() {
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
            interrupt();
        }

        @Override
        public void run() {
            // Looked up once by item id. It is null when no post upload is registered, and
            // progress updates are then skipped.
            final BridaNor.UploadStatus status = BridaNor.uploadStatus != null ? BridaNor.uploadStatus.uploadStatuses.get(item.id) : null;
            boolean uploaded = false;
            try {
                MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
                Map<String, Object> params = ApiClient.getDefaultParams(null);
                // The default API parameters go first, followed by the ids of this upload.
                for (String key : params.keySet()) {
                    body.addFormDataPart(key, "" + params.get(key));
                }
                body.addFormDataPart("pageId", "" + pageId);
                body.addFormDataPart("pageMessageId", "" + pageMessageId);
                // The item's position in postMessage's uploads list, which matches its entry in
                // mediaDetails.
                body.addFormDataPart("mediaIndex", "" + index);
                body.addFormDataPart("mediaType", item.isVideo ? "1" : "0");
                body.addPart(Headers.of("Content-Disposition", "form-data; name=\"media\"; filename=\"" + item.file.getName() + "\""),
                        new ContentStreamSource(item.file, item.isVideo ? "video/mp4" : "image/*", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {
                                // Checked again on each callback because the post may have been
                                // finished or cancelled during the upload.
                                if (status != null && BridaNor.uploadStatus != null) {
                                    status.uploadedCoverSize = uploaded;
                                    BridaNor.updateUploadProgress();
                                }
                            }
                        }));
                // A cancelled thread returns before sending and does not reach finishUpload.
                if (cancelled) {
                    return;
                }
                call = BridaNor.getPrimaryClient().newCall(new Request.Builder()
                        .url(ApiClient.getApiUrlForHost("uploadPageMedia", ApiClient.getUploadHost(item.isVideo)))
                        .post(body.build())
                        .build());
                // Blocks this worker thread. A network error, a cancelled call, a missing body or
                // bad JSON all end in the catch and leave uploaded false.
                uploaded = ApiClient.toBoolean(new JSONObject(call.execute().body().string()).opt("result"));
            } catch (Exception ignored) {
            }
            if (!cancelled && status != null && uploaded) {
                // Sets the progress to the full file size, so the bar ends complete even if the
                // last progress callback reported less.
                status.uploadedCoverSize = status.coverSize;
            }
            // Reached after every attempt, successful or not, unless the thread was cancelled
            // before the request.
            finishUpload(this, uploaded);
        }
    }

    /**
     * The post ends when its last upload thread is done, on the main thread. A failed upload
     * cancels the post at once and says that sending failed.
     */
    static synchronized void finishUpload(MediaUploadThread thread, final boolean uploaded) {
        final BridaNor.PagePostUpload upload = BridaNor.uploadStatus;
        if (upload == null || thread.cancelled) {
            return;
        }
        upload.cancelables.remove(thread);
        if (upload.cancelables.isEmpty() || !uploaded) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so it checks that the same post is still
                    // current and that a stale callback does not end a newer post.
                    if (BridaNor.uploadStatus != upload) {
                        return;
                    }
                    if (uploaded) {
                        BridaNor.finishPagePost();
                    } else {
                        // Under finishUpload's lock, as the other uploads leave cancelables in it.
                        synchronized (PageNewMessageActivity.class) {
                            BridaNor.cancelPagePost();
                        }
                        Toast.makeText(BridaNor.getContext(), R.string.screens_send_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {
        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pagenewmessage_media, parent, false));
        }

        @Override
        public void onBindViewHolder(final MediaViewHolder holder, int position) {
            // Rows map to items through mediaIds. A null item shows an empty row without a
            // spinner.
            final MediaItem item = mediaItems.get(mediaIds.get(position));
            holder.progressView.setVisibility(item != null && item.loading ? View.VISIBLE : View.GONE);
            // Only a loading image gets an indeterminate spinner, while a loading video shows a
            // determinate bar.
            holder.progressView.setIndeterminate(item != null && item.loading && !item.isVideo);
            if (item != null && !item.loading) {
                // The prepared file is preferred, with the content URI used when no file exists
                // yet.
                Glide.with(PageNewMessageActivity.this).load(item.file != null ? item.file : item.uri).into(holder.imageView);
            } else {
                // Clearing cancels any earlier Glide load into this recycled view, so an old image
                // cannot appear over the row.
                Glide.with(PageNewMessageActivity.this).clear(holder.imageView);
                holder.imageView.setImageDrawable(null);
            }
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the button is clicked, because earlier removals
                    // shift rows. The range check also filters out the negative position of a
                    // detached holder.
                    int index = holder.getAdapterPosition();
                    if (index >= 0 && index < mediaIds.size()) {
                        // Later preparation results for this id do nothing, because
                        // setMediaLoading, loadMedia and processUpload skip ids they cannot find.
                        mediaItems.remove(mediaIds.remove(index));
                        notifyItemRemoved(index);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mediaIds.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagenewmessage);

        Intent intent = getIntent();
        pageId = intent.getIntExtra("pageId", 0);
        pagePassword = intent.getStringExtra("pagePassword");
        parentId = intent.getIntExtra("parentId", 0);
        commentId = intent.getIntExtra("commentId", 0);
        expireTime = intent.getIntExtra("expireTime", -1);

        messageEditText = findViewById(R.id.pageNewMessageEditText);
        messageEditText.setHint(parentId > 0 ? R.string.screens_page_comment_hint : R.string.screens_page_post_hint);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A link becomes a span once it is followed by a space or a new line.
                if (count == 1 && start > 0 && Character.isWhitespace(s.charAt(start))) {
                    int wordStart = start;
                    while (wordStart > 0 && !Character.isWhitespace(s.charAt(wordStart - 1))) {
                        wordStart--;
                    }
                    String word = s.subSequence(wordStart, start).toString();
                    Editable editable = messageEditText.getText();
                    // Text already covered by a MentionSpan is not wrapped again.
                    if (isUrl(word) && editable.getSpans(wordStart, start, MentionSpan.class).length == 0) {
                        // Posted so that the Editable is not changed while the watcher is still
                        // being notified of the current edit.
                        messageEditText.post(new SpanInsertTask(PageNewMessageActivity.this, word, wordStart, true, editable));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        linkPreviewLoader = findViewById(R.id.pageNewMessageLinkPreview);
        // Gives the preview view this activity to call back into, for example replaceMention and
        // the send methods.
        linkPreviewLoader.activity = this;
        linkPreviewLoader.setVisibility(View.GONE);

        mediaRecyclerView = findViewById(R.id.pageNewMessageMediaRecyclerView);
        mediaRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mediaAdapter = new MediaAdapter();
        mediaRecyclerView.setAdapter(mediaAdapter);

        findViewById(R.id.pageNewMessageAddMediaButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaIds.size() >= MAX_MEDIA) {
                    return;
                }
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to images and
                // videos.
                picker.setType("*/*");
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(picker, REQUEST_MEDIA);
            }
        });
        findViewById(R.id.pageNewMessageCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without setting a result.
                finish();
            }
        });
        sendProgressBar = findViewById(R.id.pageNewMessageSendProgressBar);
        sendButton = findViewById(R.id.pageNewMessageSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        MediaItem item = new MediaItem();
        // A random id that keys the item in both collections, its cache file names and its upload
        // status.
        item.id = UUID.randomUUID().toString();
        item.uri = data.getData();
        String type = getContentResolver().getType(item.uri);
        // The type comes from the content resolver's MIME type. An unknown type counts as an
        // image, and saveMediaFiles then rejects it if its bounds cannot be decoded.
        item.isVideo = type != null && type.startsWith("video");
        mediaIds.add(item.id);
        mediaItems.put(item.id, item);
        activeMediaId = item.id;
        mediaAdapter.notifyItemInserted(mediaIds.size() - 1);
        // Preparation starts on a new thread, so copying and transcoding never block the UI
        // thread.
        new Thread(new MessageSendTask(this, item.id, item)).start();
    }

    public static boolean isUrl(String text) {
        // Requiring a dot keeps dotless words out even if WEB_URL would match them. For example,
        // "example.com" passes.
        return text != null && text.contains(".") && Patterns.WEB_URL.matcher(text).matches();
    }

    public static String getHostFromUrl(String url) {
        try {
            String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
            if (host != null && host.length() > 0) {
                return host.startsWith("www.") ? host.substring(4) : host;
            }
        } catch (Exception ignored) {
        }
        return url;
    }

    /**
     * A link icon followed by the link, all under one MentionSpan.
     */
    SpannableString createLinkSpannable(String link, boolean withPreview) {
        // The arrow character sits in front of the link, and the span covers both, so
        // getMessageText replaces the arrow as well.
        SpannableString spannable = new SpannableString("\u2197" + link);
        // Exclusive at both ends, so text typed right before or after the link is not absorbed
        // into the span.
        spannable.setSpan(new MentionSpan(link, withPreview), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The link edited in the preview panel replaces the span of the earlier one.
     */
    public void replaceMention(String currentUrl, String previousUrl) {
        Editable editable = messageEditText.getText();
        for (MentionSpan span : editable.getSpans(0, editable.length(), MentionSpan.class)) {
            if (previousUrl == null || span.link.equalsIgnoreCase(previousUrl)) {
                int start = editable.getSpanStart(span);
                int end = editable.getSpanEnd(span);
                editable.removeSpan(span);
                editable.replace(start, end, currentUrl);
                mentionQuery = "";
                linkMetaTag = null;
                new SpanInsertTask(this, currentUrl, start, true, editable).run();
                return;
            }
        }
    }

    void setLinkPreviewVisible(boolean visible) {
        // The view's savedUrl is kept in step with mentionQuery even when the preview is hidden.
        linkPreviewLoader.savedUrl = mentionQuery;
        linkPreviewLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables sending; false while a send is under way.
     */
    public void setSendLoading(boolean enabled) {
        // The sending flag overrides the argument, so the button stays disabled during a send. The
        // progress bar follows sending, not the argument.
        sendButton.setEnabled(enabled && !sending);
        sendProgressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing for an id that has already been removed, apart from the lookups.
     */
    void setMediaLoading(String mediaId, boolean loading) {
        MediaItem item = mediaItems.get(mediaId);
        if (item != null) {
            item.loading = loading;
        }
        int index = mediaIds.indexOf(mediaId);
        if (index >= 0) {
            mediaAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Scrolls to the row and rebinds it, so Glide reloads it from the item's file.
     */
    void loadMedia(String mediaId) {
        int index = mediaIds.indexOf(mediaId);
        if (index >= 0) {
            mediaRecyclerView.scrollToPosition(index);
            mediaAdapter.notifyItemChanged(index);
        }
    }

    /**
     * A media that could not be read is dropped again.
     */
    void clearLinkPreviewFor(final String mediaId) {
        // Runs on the UI thread because it changes the adapter's data. The toast is shown even if
        // the item was already removed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = mediaIds.indexOf(mediaId);
                if (index >= 0) {
                    mediaIds.remove(index);
                    mediaItems.remove(mediaId);
                    mediaAdapter.notifyItemRemoved(index);
                }
                Toast.makeText(PageNewMessageActivity.this, R.string.screens_media_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on a worker thread: copies the picked media into the page's cache folder. A video is then
     * transcoded, with UploadListener showing the progress on its row.
     */
    void saveMediaFiles(MediaItem item) throws Exception {
        // A copied image is always named .jpg, whatever its real format, and a video source is
        // named .source.mp4.
        File dir = PageActivity.getPageDir(true, pageId);
        File source = new File(dir, item.id + (item.isVideo ? ".source.mp4" : ".jpg"));
        InputStream in = getContentResolver().openInputStream(item.uri);
        FileOutputStream out = new FileOutputStream(source);
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8 KB blocks until read returns -1.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();

        if (!item.isVideo) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the size, without decoding the pixels. A width of zero or less means the
            // file could not be decoded as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (options.outWidth <= 0) {
                throw new IllegalArgumentException("not an image");
            }
            item.width = options.outWidth;
            item.height = options.outHeight;
            item.file = source;
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        float duration;
        try {
            retriever.setDataSource(source.getAbsolutePath());
            if (!AppStorage.isPlayableMp4(retriever)) {
                throw new IllegalArgumentException("not a playable video");
            }
            // The duration metadata is in milliseconds, so for example 90500 becomes 90.5 seconds.
            // Missing metadata makes the parse throw, and the exception leaves this method.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f;
            item.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            item.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            // Released even when the playability check or the parsing throws.
            retriever.release();
        }

        final File output = new File(dir, item.id + ".mp4");
        // Left open because the transcoder reads from its file descriptor.
        final FileInputStream stream = new FileInputStream(source);
        final UploadListener listener = new UploadListener(this, item.id, stream, output);
        MediaTranscoder.TimeRange range = null;
        float maxDuration = AppStorage.getMaxVideoSeconds();
        // Trims long videos. For example, a 90 s video with a 60 s maximum gets a range of 0 to
        // 60,000,000 (1000000 per second), and its duration becomes 60. The cast to long drops a
        // fractional maximum.
        if (duration > maxDuration) {
            range = new MediaTranscoder.TimeRange(0, 1000000 * ((long) maxDuration));
            duration = maxDuration;
        }
        final float finalDuration = duration;
        MediaTranscoder.getInstance().transcodeVideo(stream.getFD(), output.getAbsolutePath(),
                TransformerFactory.createBitrate(2500000), range, new MediaTranscoder.Listener() {
                    @Override
                    public void onTranscodeStarted() {
                    }

                    @Override
                    public void onTranscodeProgress(double progress) {
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onTranscodeCompleted() {
                        listener.onFinish();
                        listener.onZoom(finalDuration);
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        listener.onReset();
                    }

                    @Override
                    public void onTranscodeFailed(Exception exception) {
                        // The original file is sent when the video cannot be transcoded.
                        listener.onStart();
                        // Passes no stream, so processUpload does not close the transcoder's input
                        // here. The duration may already be trimmed.
                        processUpload(null, listener.mediaId, source, finalDuration);
                    }
                });
    }

    /**
     * Runs off the UI thread once a video is ready: the file becomes the item's upload.
     */
    void processUpload(FileInputStream stream, final String mediaId, File file, float duration) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
        // The item may have been removed during preparation, in which case the result is dropped.
        MediaItem item = mediaItems.get(mediaId);
        if (item != null) {
            item.file = file;
            item.duration = duration;
        }
        // The fields above are set on the calling thread, and the row is refreshed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadMedia(mediaId);
            }
        });
    }

    /**
     * The send button. A link preview still loading is waited for, then the post goes out with it.
     */
    public void sendMessage() {
        if (sending) {
            return;
        }
        // Every item must have its file, so a send during preparation only shows a toast.
        for (MediaItem item : mediaItems.values()) {
            if (item.file == null) {
                Toast.makeText(this, R.string.screens_media_preparing, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Text of only spaces with no media sends nothing.
        if (messageEditText.getText().toString().trim().length() == 0 && mediaIds.isEmpty()) {
            return;
        }
        Thread fetch = linkPreviewLoader.fetchThread;
        if (fetch != null && fetch.isAlive()) {
            // A fetch that just failed calls back here while its thread is ending.
            try {
                // Waits up to 50 ms for the fetch thread to end.
                fetch.join(50);
            } catch (InterruptedException ignored) {
            }
        }
        if (fetch != null && fetch.isAlive()) {
            // Defers the send. The button is disabled until one of the sendWith methods runs.
            sendPending = true;
            mentionUserPending = true;
            setSendLoading(false);
            return;
        }
        // The link is included only when metadata exists and mentionQuery is non-empty.
        sendWithLink(linkMetaTag != null && mentionQuery != null && mentionQuery.length() > 0);
    }

    public void sendWithAutoLinkOnly() {
        if (sendPending) {
            sendPending = false;
            // Sends only while a deferred send is still pending, so a late callback does nothing.
            sendWithLink(true);
        }
    }

    public void sendWithLinkOnly() {
        sendPending = false;
        // Sends right away with the link, whether or not a send was pending.
        sendWithLink(true);
    }

    public void sendWithoutLink() {
        sendPending = false;
        sendWithLink(false);
    }

    private void sendWithLink(boolean withLink) {
        if (sending) {
            return;
        }
        // Set before any asynchronous step, so a second tap during thumbnail loading or posting is
        // ignored.
        sending = true;
        setSendLoading(false);
        linkDetails = null;
        if (withLink && linkMetaTag != null) {
            try {
                linkDetails = new LinkDetails();
                JSONObject details = new JSONObject();
                // The link sent is mentionQuery, not linkMetaTag.link.
                details.put("link", mentionQuery);
                details.put("title", linkMetaTag.title == null ? "" : linkMetaTag.title);
                details.put("description", linkMetaTag.description == null ? "" : linkMetaTag.description);
                details.put("siteName", linkMetaTag.siteName == null ? "" : linkMetaTag.siteName);
                details.put("imageUrl", linkMetaTag.imageUrl == null ? "" : linkMetaTag.imageUrl);
                linkDetails.details = details;
            } catch (Exception ignored) {
            }
            if (linkMetaTag.imageUrl != null && linkMetaTag.imageUrl.length() > 0) {
                // The post goes out from prepareLinkThumbnail once the thumbnail is loaded.
                AppStorage.loadBitmapAsync(this, linkMetaTag.imageUrl, 600, 600);
                return;
            }
        }
        postMessage();
    }

    /**
     * Called with the link's image (or null when it could not be loaded), possibly off the UI thread.
     */
    public void prepareLinkThumbnail(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a bitmap the post still goes out, only without a thumbnail.
                if (bitmap != null && linkDetails != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    linkDetails.thumbnailData = out.toByteArray();
                }
                postMessage();
            }
        });
    }

    /**
     * The text with each link span turned back into its whole link.
     */
    private String getMessageText() {
        // Works on a copy so that the text field keeps its spans and visible text.
        Editable editable = Editable.Factory.getInstance().newEditable(messageEditText.getText());
        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
        for (MentionSpan span : spans) {
            // Positions are read from the copy as it is being edited, so earlier replacements of a
            // different length do not shift later ones. For example, "see ↗example.com" becomes
            // "see example.com".
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            if (start >= 0 && end >= start) {
                editable.replace(start, end, span.link);
            }
        }
        return editable.toString().trim();
    }

    private void postMessage() {
        int timeAllowed = expireTime;
        if (timeAllowed < 0) {
            Object defaultTime = AccountManager.getSettings().get("defaultPageTime");
            // A negative expireTime uses defaultPageTime when it is an Integer, and 0 otherwise.
            timeAllowed = defaultTime instanceof Integer ? (Integer) defaultTime : 0;
        }
        JSONArray mediaDetails = new JSONArray();
        final ArrayList<MediaItem> uploads = new ArrayList<>();
        // Walks mediaIds for order. An item whose JSON fails is left out of both mediaDetails and
        // uploads, so the two stay aligned.
        for (String id : mediaIds) {
            MediaItem item = mediaItems.get(id);
            if (item == null) {
                continue;
            }
            try {
                JSONObject media = new JSONObject();
                media.put("type", item.isVideo ? 1 : 0);
                media.put("width", item.width);
                media.put("height", item.height);
                media.put("duration", item.duration);
                // The file size here matches the coverSize that startUploads later tracks.
                media.put("size", item.file.length());
                mediaDetails.put(media);
                uploads.add(item);
            } catch (Exception ignored) {
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("message", getMessageText());
        params.put("timeAllowed", "" + timeAllowed);
        params.put("pageMesageId", "" + parentId);
        params.put("pageCommentId", "" + commentId);
        params.put("hasMedia", uploads.isEmpty() ? "0" : "1");
        params.put("mediaDetails", mediaDetails.toString());
        params.put("mentionIds", "");
        params.put("mentionPids", "");
        // Zero or less marks the post as infinite. For example, the fallback of 0 gives "1".
        params.put("infinite", timeAllowed <= 0 ? "1" : "0");
        if (linkDetails != null) {
            // The LinkDetails object itself is passed to PageHelper, not a JSON string.
            params.put("linkDetails", linkDetails);
        }

        // A false return means the request was not started, so the failure path runs right away.
        boolean sent = PageHelper.sendPageMessage(pageId, pagePassword, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                boolean ok = false;
                int pageMessageId = 0;
                try {
                    JSONObject json = (JSONObject) result;
                    ok = ApiClient.toBoolean(json.get("result"));
                    // Uses messageId, then pageMessageId, and 0 when both are absent.
                    pageMessageId = json.optInt("messageId", json.optInt("pageMessageId", 0));
                } catch (Exception ignored) {
                }
                if (!ok) {
                    onSendFailed();
                    return;
                }
                if (!uploads.isEmpty()) {
                    // The uploads run on their own threads after this activity finishes.
                    startUploads(pageMessageId, uploads);
                }
                // Returns the page id and the new message id to the caller.
                setResult(RESULT_OK, new Intent().putExtra("pageId", pageId).putExtra("messageId", pageMessageId));
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                onSendFailed();
            }
        });
        if (!sent) {
            onSendFailed();
        }
    }

    private void onSendFailed() {
        // Resets the guard so that the user can send again.
        sending = false;
        setSendLoading(true);
        Toast.makeText(this, R.string.screens_send_failed, Toast.LENGTH_SHORT).show();
    }

    private void startUploads(int pageMessageId, ArrayList<MediaItem> uploads) {
        // Called first so that BridaNor.uploadStatus exists before the statuses are added to it.
        BridaNor.startPagePost(pageId, pageMessageId);
        ArrayList<MediaUploadThread> threads = new ArrayList<>();
        for (int i = 0; i < uploads.size(); i++) {
            MediaItem item = uploads.get(i);
            BridaNor.UploadStatus status = new BridaNor.UploadStatus();
            status.coverSize = item.file.length();
            BridaNor.uploadStatus.uploadStatuses.put(item.id, status);
            MediaUploadThread thread = new MediaUploadThread(pageId, pageMessageId, i, item);
            item.uploadFuture = thread;
            threads.add(thread);
        }
        // Every thread is registered before any starts. Otherwise a fast first upload could find
        // cancelables empty and finish the post too early.
        BridaNor.uploadStatus.cancelables.addAll(threads);
        for (MediaUploadThread thread : threads) {
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (linkPreviewLoader != null && linkPreviewLoader.fetchThread != null) {
            // Stops a link preview fetch that is still running when the screen closes.
            linkPreviewLoader.fetchThread.interrupt();
        }
        super.onDestroy();
    }
}
