/*
 * Video player view that plays an encrypted message video from a decrypted local file. loadVideo
 * checks for a decrypted copy, or decrypts an encrypted source file when there is one. Otherwise
 * it downloads the bytes, or waits for a download that another task is running. Native RNCryptor
 * decryption is used when its library loads, with AES256JNCryptor as the fallback. The decrypted
 * file is then opened by an ExoPlayer progressive source in createPlayer. Paths default to files
 * named by messageIndex in a per-group folder unless sourcePath or targetPath is set.
 */
package net.bridanor.bridanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.PageActivity;

import org.cryptonode.jncryptor.AES256JNCryptor;

import tgio.rncryptor.RNCryptorNative;

public class DownloadingVideoView extends BaseMediaView {

    /**
     * sourcePath overrides the encrypted file location and targetPath the decrypted file location.
     * When null, both are built from messageIndex inside getMessageDir.
     */
    public String sourcePath = null;
    public String targetPath = null;

    /**
     * In block mode, decryption works in chunks of blockSize bytes and passes that size to the
     * block methods.
     */
    public boolean blockMode = false;
    public int blockSize = 96000;

    /**
     * Progress of a download running elsewhere. startDownload polls these until each one that is
     * set reaches 1.
     */
    public MessageActivity.DownloadTask downloadProgress;
    public Thread waitThread;

    public PageActivity.MediaItem pageDownloadProgress;

    /**
     * Registered for the message's progress broadcast while waiting in startDownload, and
     * unregistered in release.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    };

    public DownloadingVideoView(Context context) {

        super(context);
    }

    private void decryptFile(File encryptedFile) {

        // Without the native library, the whole encrypted file is read into memory and handed to
        // writeDecryptedBytes, which then takes the Java decryptor path.
        if (!CryptoUtils.loadNativeLibrary()) {

            // Decrypt to output stream

            try {

                FileInputStream fis = new FileInputStream(encryptedFile);

                byte[] result = ApiClient.readBytes(fis);

                writeDecryptedBytes(result);

                return;

            } catch (Exception ex) {

                ;
            }

            return;
        }

        File fullPath;

        if (targetPath != null) {

            fullPath = new File(targetPath);
        } else {

            // Target decrypted path

            File targetDirectory = getMessageDir(true);

            final String fileName = MessageActivity.buildHighDefFileName(messageIndex, false);

            fullPath = new File(targetDirectory, fileName);
        }

        try {

            // An existing output file is replaced with an empty one, so the length check below
            // reflects only this decryption.
            if (fullPath.exists()) {

                fullPath.delete();
                fullPath.createNewFile();
            }
        } catch (Exception ex) {
        }

        try {

            RNCryptorNative decryptor = new RNCryptorNative();

            if (blockMode) {

                decryptor.decryptFileWithBlock(encryptedFile.getAbsolutePath(), label, blockSize, fullPath.getAbsolutePath());
            } else {

                decryptor.decryptFileNoBase64(encryptedFile.getAbsolutePath(), label, fullPath.getAbsolutePath());

                // Nothing written, retry with block decryption

                if (fullPath.length() == 0) {

                    decryptor.decryptFileWithBlock(encryptedFile.getAbsolutePath(), label, blockSize, fullPath.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
        }
    }

    private void writeDecryptedBytes(byte[] encryptedBytes) {

        // Starts empty, so a failed decryption still writes a zero-length file. hasLocalCopy
        // treats such a file as missing, and createPlayer closes on it in mediaWithoutHold mode.
        byte[] decryptedBytes = new byte[0];

        try {

            if (CryptoUtils.loadNativeLibrary()) {

                RNCryptorNative decryptor = new RNCryptorNative();

                if (blockMode) {

                    decryptedBytes = decryptor.decryptBytesWithBlock(encryptedBytes, label, blockSize, null);
                } else {

                    decryptedBytes = decryptor.decrypt(encryptedBytes, label);
                }
            } else {

                AES256JNCryptor backupDecryptor = new AES256JNCryptor();

                // The fallback takes the same label as a password in char form.
                decryptedBytes = backupDecryptor.decryptData(encryptedBytes, label.toCharArray());
            }
        } catch (Exception ex) {

            // Failed to decrypt
        }

        File fullPath;

        if (targetPath != null) {

            fullPath = new File(targetPath);
        } else {

            // Target decrypted path

            File targetDirectory = getMessageDir(true);

            final String fileName = MessageActivity.buildHighDefFileName(messageIndex, false);

            fullPath = new File(targetDirectory, fileName);
        }

        try {

            if (fullPath.exists()) {

                fullPath.delete();
                fullPath.createNewFile();
            }

            try (OutputStream output = new FileOutputStream(fullPath)) {
                output.write(decryptedBytes);
            }
        } catch (Exception ex) {
        }
    }

    private void startDownload() {

        // A non-null waitThread means another task is already downloading this video. Instead of a
        // second request, a thread polls every 100 ms until neither progress object is below 1. It
        // then clears waitThread and reruns loadVideo on the main thread, which checks
        // hasLocalCopy again.
        if (waitThread != null) {

            // Wait for thread to complete

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, new IntentFilter("video.progress." + messageIndex));

            new Thread(new Runnable() {
                public void run() {

                    while ((downloadProgress != null && downloadProgress.progress < 1)
                            || (pageDownloadProgress != null && pageDownloadProgress.progress < 1)) {

                        try {

                            Thread.sleep(100);

                        } catch (Exception ex) {

                            // An interrupt ends the wait early, and loadVideo still runs.
                            break;
                        }

                    }

                    waitThread = null;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {

                            loadVideo();
                        }
                    });
                }
            }).start();

            return;
        }

        RequestQueue requestQueue = ApiClient.getRequestQueue();

        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 26 * 1024 * 1024);

        String url = ChatMessage.buildCamouflageUrl(messageIndex);

        final Map<String, Object> headers = ApiClient.buildHeaders(null);

        // Method 1 is Volley's POST. On success the bytes are decrypted and written before the
        // player is started, so the player finds the file.
        ByteRequest byteRequest = new ByteRequest(1, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                writeDecryptedBytes(response);

                initPlayer();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed download closes the view only in mediaWithoutHold mode. Otherwise the
                // view is left as it is.
                if (BridaNor.mediaWithoutHold) {

                    onCloseClicked();
                }
            }
        }, null) {
            @Override
            public Map<String, String> getHeaders() {

                // The header map is built once when the download starts, then prepared on each
                // call Volley makes to getHeaders.
                return ApiClient.prepareHeaders(headers);
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };

        byteRequest.setShouldCache(true);
        // release uses this tag to cancel a download still in flight.
        byteRequest.setTag("VideoViewDownload");

        requestQueue.add(byteRequest);
    }

    private File getMessageDir(boolean create) {

        // One folder per group id under the app's files directory. create is the only thing that
        // decides whether missing folders are made.
        File targetDirectory = new File(context.getFilesDir() + "/message-" + getGroupId());

        if (!targetDirectory.exists() && create) {

            targetDirectory.mkdirs();
        }

        return targetDirectory;
    }

    @Override
    protected void createPlayer() {

        super.createPlayer();

        // Load the decrypted video file

        File fullPath;

        // Uses the same default path that the decrypt and write methods write to, so playback
        // reads their output.
        if (targetPath == null) {

            File targetDirectory = getMessageDir(true);

            final String fileName = MessageActivity.buildHighDefFileName(messageIndex, false);

            fullPath = new File(targetDirectory, fileName);
        } else {

            fullPath = new File(targetPath);
        }

        loadThumbnail(fullPath);

        Uri fullPathUri = Uri.parse(fullPath.getAbsolutePath());

        DataSpec dataSpec = new DataSpec(fullPathUri);
        final FileDataSource fileDataSource = new FileDataSource();
        // Opens and closes the file once. Any failure here is ignored and surfaces later when the
        // player reads.
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (Exception e) {
        }

        DataSource.Factory dataSourceFactory =
                new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        // Every call returns the same FileDataSource instance.
                        return fileDataSource;
                    }
                };

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory,
                        extractorsFactory).createMediaSource(MediaItem.fromUri(fullPathUri));

        // Prepare the player with the source.
        this.player.prepare(videoSource);

        // The stored offset is used once and then cleared, so a later createPlayer starts from
        // zero unless updateResumeOffset sets it again.
        this.player.seekTo(resumeOffset);

        resumeOffset = 0;

        if (BridaNor.mediaWithoutHold) {

            long size = fullPath.length();

            // In mediaWithoutHold mode an empty decrypted file closes the view instead of playing
            // it.
            if (size == 0) {

                onCloseClicked();
            }
        }
    }

    @Override
    public void release() {

        super.release();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);

        ApiClient.getRequestQueue().cancelAll("VideoViewDownload");
    }

    public boolean hasLocalCopy() {

        // Check for existing decrypted file

        File sourcePathFile;

        if (sourcePath != null) {

            sourcePathFile = new File(sourcePath);
        } else {

            File cameraDirectory = getMessageDir(true);
            final String tempFileName = MessageActivity.buildFileName(messageIndex, false);
            sourcePathFile = new File(cameraDirectory, tempFileName);
        }

        File targetPathFile;

        if (targetPath != null) {

            targetPathFile = new File(targetPath);
        } else {

            // Target decrypted path

            File tempDirectory = getMessageDir(true);

            final String fullFileName = MessageActivity.buildHighDefFileName(messageIndex, false);

            // Use decrypted file if it exists

            targetPathFile = new File(tempDirectory, fullFileName);
        }

        // A non-empty decrypted file wins. Otherwise a non-empty encrypted source is decrypted
        // here, and true is returned even if that decryption failed.
        if (targetPathFile.exists() && targetPathFile.length() > 0) {

            return true;
        } else if (sourcePathFile.exists() && sourcePathFile.length() > 0) {

            try {

                decryptFile(sourcePathFile);

            } catch (Exception ex) {

                // Failed to decrypt file
            }

            return true;
        } else {

            return false;
        }
    }

    public void loadVideo() {

        // The resume offset is updated before playback starts, because createPlayer consumes it.
        updateResumeOffset();

        refreshPlaysLeftState();

        if (BaseMediaView.useLegacyRotation) {

            enableOrientationListener();
        }

        // Without a local copy, playback starts only after the download or wait ends. The
        // visibility changes below apply at once either way.
        if (!hasLocalCopy()) {

            startDownload();
        } else {

            initPlayer();
        }

        if (isLive) {

            avatarBlur.setVisibility(View.VISIBLE);
            progressBlurPortrait.setVisibility(View.VISIBLE);
        } else {

            avatarBlur.setVisibility(View.GONE);
            progressBlurPortrait.setVisibility(View.GONE);
            progressBlurLandscape.setVisibility(View.GONE);
        }

        // When the hint was hidden, the close button appears only in mediaWithoutHold mode, and
        // the flag is reset so this runs once per hide.
        if (hintHidden) {

            if (BridaNor.mediaWithoutHold) {

                closeButton.setVisibility(View.VISIBLE);
            } else {

                closeButton.setVisibility(View.GONE);
            }

            hintHidden = false;
        }
    }
}
