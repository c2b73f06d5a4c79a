/*
 * Collects one piece of media and its send settings, then packs them into an intent. The photo and
 * video buttons launch the platform camera into fixed cache files, and the import and cover
 * buttons launch content pickers. onActivityResult records each outcome in capturedMedia,
 * coverMedia, savedMedia and mediaBytes, then starts delayed worker threads that refresh the
 * preview. sendMedia reads those fields and the inputs, then either returns the intent or forwards
 * it to the friends picker. A "finishCamera" broadcast closes the screen unless it asks for edit
 * mode.
 */
package net.bridanor.bridanor.Activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;

import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Takes a photo or a video through the platform camera (MediaStore.ACTION_IMAGE_CAPTURE /
 * ACTION_VIDEO_CAPTURE) or imports one from the gallery, previews it and returns it to the caller
 * (request 15) in the extras MessageActivity reads: "secret" (the media), "cover" (a camouflage
 * image picked with the cover button, else the media itself or, for a video, its first frame
 * blurred), "regularImage", "isVideo", "isVideoBlurred", "hiddenText", "numViews" / "numTime" with
 * "expireMode" (0 views, 1 seconds), "lockMode" and the hasSaved* flags (nothing is saved here).
 * Extras in: sourceType (0 main screen / reveal, 1 chat), importAsset (an image that becomes the
 * cover of the new media). From the main screen, Send opens the friends picker (displayType 1) with
 * these extras instead; this screen then stays until the conversation sends them (finishCamera).
 */
public class CameraActivity extends BaseActivity {

    /**
     * Longest video in seconds for users without pro (AppStorage.getMaxVideoSeconds).
     */
    public static int captureMode = 10;

    /**
     * True when the last photo came back as bytes (no output file), so previews use mediaBytes.
     */
    public static boolean cameraReady = false;

    /**
     * Codes of the activities this screen starts; onActivityResult tells their results apart by
     * them, and the permission request has its own code.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_VIDEO = 2;
    private static final int REQUEST_IMPORT = 3;
    private static final int REQUEST_CAMERA_PERMISSION = 4;
    private static final int REQUEST_COVER = 5;

    ImageView imagePreview;
    RelativeLayout overlayLayout;
    FrameLayout fullPlayerHolder;
    PlayerView playerView;
    SimpleExoPlayer exoPlayer;
    Button importButton;
    TextView hintLabel;
    private Button sendButton;
    private EditText hiddenTextInput;
    private EditText limitInput;
    private Button expireButton;
    private CheckBox lockCheck;
    /**
     * 0 counts views and 1 counts seconds. The expire button flips it, and sendMedia stores the
     * limit under the matching key.
     */
    private int expireMode = 0;

    /**
     * True while the current media is a video: set by showVideo, cleared by a photo or an image
     * import.
     */
    boolean isVideo = false;
    private int sourceType = 0;
    /**
     * The capture asked for while camera permission was missing, replayed once permission is
     * granted; 0 means none.
     */
    private int pendingRequest = 0;

    private BroadcastReceiver finishReceiver;

    /**
     * The video being played, as a File or a Uri; videoFrame reads the cover frame from it.
     */
    Object savedMedia;
    /**
     * A cover picked with the cover button or passed as importAsset. When it is set, it is sent as
     * the "cover" extra.
     */
    Object coverMedia;
    /**
     * The File or Uri of the last photo, video or import. The send button shows only while it is
     * set.
     */
    Object capturedMedia;
    /**
     * The bitmap a camera returned in place of a file; it is sent only while cameraReady is true.
     */
    Object mediaBytes;
    Object importedImage;
    String currentPath = "";

    DelayedThread coverResetTask;
    DelayedThread photoPreviewTask;
    DelayedThread drawableResetTask;
    DelayedThread importPreviewTask;

    /**
     * Waits its delay on its own thread, then calls onDelayElapsed there. An interrupt cancels it.
     */
    public abstract class DelayedThread extends Thread {
        /**
         * Milliseconds to sleep before onDelayElapsed runs.
         */
        private final long delay;

        public DelayedThread(long delay) {
            this.delay = delay;
        }

        @Override
        public void run() {
            // onDelayElapsed runs on this worker thread, not the main thread, so any view change
            // made in it has to be handed to the UI thread.
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the thread without calling onDelayElapsed.
                return;
            }
            onDelayElapsed();
        }

        public abstract void onDelayElapsed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Defaults to 0. In sendMedia it decides whether the result goes back to the caller or on
        // to the friends picker.
        sourceType = getIntent().getIntExtra("sourceType", 0);

        overlayLayout = findViewById(R.id.cameraOverlayLayout);
        imagePreview = findViewById(R.id.cameraImagePreview);
        fullPlayerHolder = findViewById(R.id.cameraFullPlayerHolder);
        playerView = findViewById(R.id.cameraPlayerView);
        hintLabel = findViewById(R.id.cameraHintLabel);
        importButton = findViewById(R.id.cameraImportButton);
        // The tag records what was imported last: 0 an image, 1 a video. onActivityResult sets it.
        importButton.setTag(0);
        sendButton = findViewById(R.id.cameraSendButton);
        hiddenTextInput = findViewById(R.id.cameraHiddenText);
        limitInput = findViewById(R.id.cameraLimitInput);
        expireButton = findViewById(R.id.cameraExpireButton);
        lockCheck = findViewById(R.id.cameraLockCheck);

        findViewById(R.id.cameraCoverButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover pick accepts any image the content picker offers and comes back under
                // REQUEST_COVER.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_COVER);
            }
        });
        expireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between views (0) and seconds (1) and relabels the button to
                // match.
                expireMode = expireMode == 0 ? 1 : 0;
                expireButton.setText(expireMode == 0 ? R.string.screens_camera_views : R.string.screens_camera_seconds);
            }
        });

        findViewById(R.id.cameraPhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture(REQUEST_PHOTO);
            }
        });
        findViewById(R.id.cameraVideoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture(REQUEST_VIDEO);
            }
        });
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(intent, REQUEST_IMPORT);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMedia();
            }
        });
        findViewById(R.id.cameraCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No intent is attached, so the caller gets RESULT_CANCELED with null data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The conversation's Edit button keeps this screen for editing the media.
                if (!intent.getBooleanExtra("editMode", false)) {
                    finish();
                }
            }
        };
        // Registered for "finishCamera" here and unregistered in onDestroy, so it keeps listening
        // while the friends picker is on top.
        AppStorage.registerNotExportedReceiver(this, finishReceiver, new IntentFilter("finishCamera"));

        // An imported asset (RevealActivity) is shown first and becomes the cover.
        String importAsset = getIntent().getStringExtra("importAsset");
        if (importAsset != null && importAsset.length() > 0) {
            coverMedia = Uri.parse(importAsset);
            coverResetTask = new ImageResetTask(this, 0);
            coverResetTask.start();
        }
        updateControlsVisibility();

        // The camera opens by itself only on a first start with no imported cover. After
        // recreation (a saved state) or with an importAsset, the user chooses.
        if (savedInstanceState == null && coverMedia == null) {
            startCapture(REQUEST_PHOTO);
        }
    }

    private File getCaptureFile(boolean video) {
        // Each kind reuses one file in the cache directory, so a new capture replaces the previous
        // one.
        return new File(getCacheDir() + (video ? "/camera.mp4" : "/camera.jpg"));
    }

    private void startCapture(int request) {
        // Without camera permission, the request is remembered and permission is asked for.
        // onRequestPermissionsResult starts the request again when permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingRequest = request;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        boolean video = request == REQUEST_VIDEO;
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        if (video) {
            // Videos are capped through the camera's own duration limit at
            // AppStorage.getMaxVideoSeconds() seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, AppStorage.getMaxVideoSeconds());
        }
        try {
            File file = getCaptureFile(video);
            // The old file is removed and an empty one is created, so after capture a non-zero
            // length shows the camera wrote to it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // The camera app writes through a FileProvider uri, and the grant flags below let it
            // read and write that uri.
            Uri uri = FileProvider.getUriForFile(this, "net.bridanor.bridanor.fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        try {
            // This also runs when preparing the file failed; the intent then carries no
            // EXTRA_OUTPUT, and onActivityResult falls back to "data" or the returned uri.
            startActivityForResult(intent, request);
        } catch (Exception e) {
            // When no app can handle the intent, the hint label says the camera is unavailable.
            hintLabel.setText(R.string.screens_camera_unavailable);
            hintLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingRequest > 0) {
            startCapture(pendingRequest);
        }
        // Cleared whatever the answer, so a denial drops the request and a later grant does not
        // replay it.
        pendingRequest = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing, and the refresh at the end is skipped as
        // well.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            File file = getCaptureFile(false);
            // A camera that ignores EXTRA_OUTPUT returns a thumbnail bitmap in "data" instead.
            cameraReady = !(file.length() > 0) && data != null && data.getExtras() != null && data.getExtras().get("data") != null;
            // Example: a file of length 0 plus a Bitmap in "data" gives cameraReady true and
            // mediaBytes set to that bitmap. A written file gives false and null. capturedMedia
            // stays the file either way.
            mediaBytes = cameraReady ? data.getExtras().get("data") : null;
            capturedMedia = file;
            isVideo = false;
            stopVideo();
            photoPreviewTask = new TextFallbackTask(this, 100, 0);
            photoPreviewTask.start();
        } else if (requestCode == REQUEST_VIDEO) {
            File file = getCaptureFile(true);
            // The written file is preferred. A camera that left the file empty but returned a uri
            // gives that uri. With neither, the empty file is kept.
            capturedMedia = file.length() > 0 || data == null || data.getData() == null ? file : data.getData();
            showVideo(capturedMedia);
        } else if (requestCode == REQUEST_IMPORT && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The content resolver's MIME type decides between image and video; an unknown (null)
            // type is handled as an image.
            String type = getContentResolver().getType(uri);
            capturedMedia = uri;
            cameraReady = false;
            // currentPath holds only the uri's last path segment; a uri whose path ends in "/31"
            // gives "31".
            currentPath = uri.getLastPathSegment();
            if (type != null && type.startsWith("video")) {
                importButton.setTag(1);
                showVideo(uri);
            } else {
                importButton.setTag(0);
                importedImage = uri;
                isVideo = false;
                stopVideo();
            }
            // After DrawableResetTask, whose overlay reset would hide the path text.
            importPreviewTask = new TextFallbackTask(this, 200, 1);
            importPreviewTask.start();
        } else if (requestCode == REQUEST_COVER && data != null && data.getData() != null) {
            // A cover picked here overrides the media as the cover. sendMedia then sends
            // regularImage false and, for a video, isVideoBlurred false.
            coverMedia = data.getData();
            coverResetTask = new ImageResetTask(this, 0);
            coverResetTask.start();
        }
        // Runs after every successful result, whichever request it answered.
        new RefreshTask(this, 100).start();
    }

    private void showVideo(Object media) {
        // isVideo and savedMedia are the fields that sendMedia and videoFrame read for this video.
        isVideo = true;
        savedMedia = media;
        // Any earlier player is released first, so at most one ExoPlayer exists at a time.
        stopVideo();
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // REPEAT_MODE_ALL keeps the preview looping until the player is released.
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        // A File becomes a file: uri; any other media is cast to Uri.
        Uri uri = media instanceof File ? Uri.fromFile((File) media) : (Uri) media;
        exoPlayer.setMediaItem(MediaItem.fromUri(uri));
        exoPlayer.prepare();
        playerView.setPlayer(exoPlayer);
        // The player view waits in the overlay until DrawableResetRunnable moves it back.
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        overlayLayout.addView(playerView);
        playerView.setVisibility(View.INVISIBLE);
        drawableResetTask = new DrawableResetTask(this, 100);
        drawableResetTask.start();
    }

    private void stopVideo() {
        if (exoPlayer != null) {
            // Playback stops before release. The field is cleared, so a second call leaves the
            // player alone and only hides the view.
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.release();
            exoPlayer = null;
        }
        // The view is hidden with GONE even when no player existed.
        playerView.setVisibility(View.GONE);
    }

    void showOverlay() {
        hintLabel.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.VISIBLE);
    }

    void loadImage(Object media, ImageView view) {
        // A null media loads nothing, and the view keeps what it shows.
        if (media == null) {
            return;
        }
        // Every capture goes to the same file, so a file is keyed by its time as well as its path.
        Glide.with(this).load(media).signature(new ObjectKey(media instanceof File ? String.valueOf(((File) media).lastModified()) : "")).into(view);
    }

    void updateControlsVisibility() {
        // Send is offered only once some media has been captured or imported.
        sendButton.setVisibility(capturedMedia != null ? View.VISIBLE : View.GONE);
    }

    private void sendMedia() {
        // Send without media does nothing.
        if (capturedMedia == null) {
            return;
        }
        // A camera thumbnail (cameraReady) is sent in place of the empty capture file; videos
        // always send capturedMedia.
        Object secret = cameraReady && !isVideo ? mediaBytes : capturedMedia;
        // putMedia writes only File, Uri and byte[], so a bitmap is first compressed to JPEG bytes
        // at quality 90.
        if (secret instanceof android.graphics.Bitmap) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ((android.graphics.Bitmap) secret).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            secret = out.toByteArray();
        }
        Intent result = new Intent();
        putMedia(result, "secret", secret);
        // A video without a cover is covered by its own first frame, shown blurred.
        putMedia(result, "cover", coverMedia != null ? coverMedia : isVideo ? videoFrame() : secret);
        // Without an imported cover a photo is a regular image, sent as its own cover.
        result.putExtra("regularImage", coverMedia == null && !isVideo);
        result.putExtra("isVideo", isVideo);
        // Blurred only when the video's own frame is the cover, that is, when no cover was picked.
        result.putExtra("isVideoBlurred", isVideo && coverMedia == null);
        result.putExtra("hiddenText", hiddenTextInput.getText().toString());
        // A blank or non-numeric limit counts as 0.
        int limit = 0;
        try {
            limit = Integer.parseInt(limitInput.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        result.putExtra("expireMode", expireMode);
        // Example: mode 1 with "30" typed gives numTime 30; mode 0 with the same text gives
        // numViews 30.
        result.putExtra(expireMode == 0 ? "numViews" : "numTime", limit);
        result.putExtra("lockMode", lockCheck.isChecked() ? 1 : 0);
        result.putExtra("hasSavedCover", false);
        result.putExtra("hasSavedSecret", false);
        result.putExtra("hasSavedCamraflage", false);
        result.putExtra("sourceType", sourceType);
        // From the main screen, the same intent gets the friends picker's class and displayType 1,
        // and this screen stays open. Only other sources get a result and finish.
        if (sourceType == 0) {
            startActivity(result.setClass(this, FriendsActivity.class).putExtra("displayType", 1));
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The video's first frame as a JPEG file in the cache directory, or null when it can't be read.
     */
    private File videoFrame() {
        // The retriever is released in the finally block whatever happens.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A camera file is read by path; an imported or returned video is read as a content
            // uri through this context.
            if (savedMedia instanceof File) {
                retriever.setDataSource(((File) savedMedia).getAbsolutePath());
            } else {
                retriever.setDataSource(this, (Uri) savedMedia);
            }
            Bitmap frame = retriever.getFrameAtTime(0);
            // One fixed cache name, so each call overwrites the previous frame.
            File file = new File(getCacheDir() + "/camera-cover.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        } catch (Exception e) {
            // Any failure, a missing frame included, returns null, and putMedia then adds no
            // "cover" extra.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void putMedia(Intent intent, String key, Object media) {
        // Only File, Uri and byte[] are written; null or any other type adds nothing under the
        // key.
        if (media instanceof File) {
            intent.putExtra(key, (File) media);
        } else if (media instanceof Uri) {
            intent.putExtra(key, (Uri) media);
        } else if (media instanceof byte[]) {
            intent.putExtra(key, (byte[]) media);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, and the player is released before the superclass
        // call.
        unregisterReceiver(finishReceiver);
        stopVideo();
        super.onDestroy();
    }
}
