package net.bridanor.bridanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.PageActivity;

import tgio.rncryptor.RNCryptorNative;

/**
 * Plays a decrypted local copy of a message video. If neither a decrypted nor an encrypted copy
 * exists, it downloads and decrypts one first.
 */
public class DownloadingVideoView extends BaseMediaActivity {

    public String sourcePath = null;
    public String targetPath = null;

    public boolean blockMode = false;
    /**
     * Used only by the block decryption calls.
     */
    public int blockSize = 96000;

    public MessageActivity.DownloadTask downloadProgress;
    public Thread waitThread;

    public PageActivity.MediaItem pageDownloadProgress;

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    };

    public DownloadingVideoView(Context context) {

        super(context);
    }

    /**
     * Writes to targetPath, or to the group directory's high-definition name when targetPath is
     * null. Without the native library, the whole file is read into memory and decrypted through
     * writeDecryptedBytes instead.
     */
    private void decryptFile(File encryptedFile) {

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

            final String fileName = MessageActivity.buildHighDefFileName(messageId, false);

            fullPath = new File(targetDirectory, fileName);
        }

        try {

            // An existing output is replaced by an empty file, so the zero-length check below only
            // sees bytes written by this decryption.
            if (fullPath.exists()) {

                fullPath.delete();
                fullPath.createNewFile();
            }
        } catch (Exception ex) {
        }

        try {

            RNCryptorNative decryptor = new RNCryptorNative();

            if (blockMode) {

                decryptor.decryptFileWithBlock(encryptedFile.getAbsolutePath(), decryptionKey, blockSize, fullPath.getAbsolutePath());
            } else {

                decryptor.decryptFileNoBase64(encryptedFile.getAbsolutePath(), decryptionKey, fullPath.getAbsolutePath());

                // Nothing written, retry with block decryption

                if (fullPath.length() == 0) {

                    decryptor.decryptFileWithBlock(encryptedFile.getAbsolutePath(), decryptionKey, blockSize, fullPath.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Decrypts encryptedBytes with the native library, or with the fallback decryptor when it is
     * unavailable, then writes the result. If decryption throws, an empty array is written, and
     * hasLocalCopy later treats that zero-length target as absent.
     */
    private void writeDecryptedBytes(byte[] encryptedBytes) {

        byte[] decryptedBytes = new byte[0];

        try {

            if (CryptoUtils.loadNativeLibrary()) {

                RNCryptorNative decryptor = new RNCryptorNative();

                if (blockMode) {

                    decryptedBytes = decryptor.decryptBytesWithBlock(encryptedBytes, decryptionKey, blockSize, null);
                } else {

                    decryptedBytes = decryptor.a(encryptedBytes, decryptionKey);
                }
            } else {

                yd.b_2 backupDecryptor = new yd.b_2();

                // The fallback decryptor takes the key as a char array.
                decryptedBytes = backupDecryptor.a(encryptedBytes, decryptionKey.toCharArray());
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

            final String fileName = MessageActivity.buildHighDefFileName(messageId, false);

            fullPath = new File(targetDirectory, fileName);
        }

        try {

            if (fullPath.exists()) {

                fullPath.delete();
                fullPath.createNewFile();
            }

            OutputStream output = new FileOutputStream(fullPath);
            output.write(decryptedBytes);
            output.close();
        } catch (Exception ex) {
        }
    }

    private void startDownload() {

        // While another download of this message is in progress, this polls both progress trackers
        // every 100 ms until neither is below 1, then reloads instead of starting a second
        // download.
        if (waitThread != null) {

            // Wait for thread to complete

            w0.a_2.b(getContext()).c(progressReceiver, new IntentFilter("video.progress." + messageId));

            new Thread(new Runnable() {
                public void run() {

                    while ((downloadProgress != null && downloadProgress.progress < 1)
                            || (pageDownloadProgress != null && pageDownloadProgress.progress < 1)) {

                        try {

                            Thread.sleep(100);

                        } catch (Exception ex) {

                            // An interrupt ends the wait early and loads anyway.
                            break;
                        }

                    }

                    // Cleared before loadVideo, so that call downloads rather than waiting again
                    // if no local copy exists.
                    waitThread = null;

                    loadVideo();
                }
            }).start();

            return;
        }

        i1.n_2 requestQueue = ApiClient.getRequestQueue();

        j1.e_2 cache = new j1.e_2(context.getCacheDir(), 26 * 1024 * 1024);

        String url = ChatMessage.buildCamouflageUrl(messageId);

        final Map<String, String> headers = ApiClient.buildHeaders(null);

        ByteRequest byteRequest = new ByteRequest(1, url, new i1.o_2.b_2<byte[]>() {
            @Override
            public void a(byte[] response) {

                writeDecryptedBytes(response);

                initPlayer();
            }
        }, new i1.o_2.a_2() {
            @Override
            public void a(i1.t_2 error) {

                // On error the view closes only in mediaWithoutHold mode. Otherwise the error is
                // ignored.
                if (BridaNor.mediaWithoutHold) {

                    onCloseClicked();
                }
            }
        }, null) {
            @Override
            protected Map<String, String> Q() {

                return ApiClient.prepareHeaders(headers);
            }

            @Override
            public i1.m_2.c_2 W() {
                return i1.m_2.c_2.IMMEDIATE;
            }
        };

        byteRequest.o0(true);
        // release() cancels by this same tag, so the two strings must stay equal.
        byteRequest.p0("VideoViewDownload");

        requestQueue.a(byteRequest);
    }

    /**
     * Returns the per-group directory "message-" plus the group id under the app's files
     * directory. It is created only when create is true.
     */
    private File getMessageDir(boolean create) {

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

        // Must resolve the same path that decryption writes to, or the player opens a different
        // file.
        if (targetPath == null) {

            File targetDirectory = getMessageDir(true);

            final String fileName = MessageActivity.buildHighDefFileName(messageId, false);

            fullPath = new File(targetDirectory, fileName);
        } else {

            fullPath = new File(targetPath);
        }

        loadThumbnail(fullPath);

        Uri fullPathUri = Uri.parse(fullPath.getAbsolutePath());

        n6.e_2 dataSpec = new n6.e_2(fullPathUri);
        final n6.g_2 fileDataSource = new n6.g_2();
        try {
            fileDataSource.c(dataSpec);
        } catch (Exception e) {
        }

        n6.d_2.a_2 dataSourceFactory =
                new n6.d_2.a_2() {
                    @Override
                    public n6.d_2 a() {
                        return fileDataSource;
                    }
                };

        m5.c_2 extractorsFactory = new m5.c_2();

        // This is the MediaSource representing the media to be played.
        a6.f_2 videoSource =
                new a6.f_2(fileDataSource.b(),
                        dataSourceFactory,
                        extractorsFactory, null, null);

        // Prepare the player with the source.
        this.player.e0(videoSource);

        // The saved offset is applied once and then zeroed, so a later player creation starts from
        // the beginning.
        this.player.seekTo(resumeOffset);

        resumeOffset = 0;

        if (BridaNor.mediaWithoutHold) {

            // In mediaWithoutHold mode, an empty decrypted file closes the view instead of leaving
            // an empty player.
            long size = fullPath.length();

            if (size == 0) {

                onCloseClicked();
            }
        }
    }

    @Override
    public void release() {

        super.release();

        // Pairs with the receiver registered in startDownload's wait path.
        w0.a_2.b(getContext()).e(progressReceiver);

        ApiClient.getRequestQueue().c("VideoViewDownload");
    }

    /**
     * Also creates the group directory when no explicit paths are set. A non-empty encrypted
     * source counts as a local copy and is decrypted as a side effect.
     */
    public boolean hasLocalCopy() {

        // Check for existing decrypted file

        File sourcePathFile;

        if (sourcePath != null) {

            sourcePathFile = new File(sourcePath);
        } else {

            File cameraDirectory = getMessageDir(true);
            final String tempFileName = MessageActivity.buildFileName(messageId, false);
            sourcePathFile = new File(cameraDirectory, tempFileName);
        }

        File targetPathFile;

        if (targetPath != null) {

            targetPathFile = new File(targetPath);
        } else {

            // Target decrypted path

            File tempDirectory = getMessageDir(true);

            final String fullFileName = MessageActivity.buildHighDefFileName(messageId, false);

            // Use decrypted file if it exists

            targetPathFile = new File(tempDirectory, fullFileName);
        }

        // An existing decrypted file is used first, so the source is not decrypted again on every
        // load.
        if (targetPathFile.exists() && targetPathFile.length() > 0) {

            return true;
        } else if (sourcePathFile.exists() && sourcePathFile.length() > 0) {

            try {

                decryptFile(sourcePathFile);

            } catch (Exception ex) {

                // Failed to decrypt file
            }

            // Returns true once decryption has been attempted, whether or not it produced output.
            return true;
        } else {

            return false;
        }
    }

    public void loadVideo() {

        // The resume offset and plays-left state are refreshed before the player can be created.
        updateResumeOffset();

        refreshPlaysLeftState();

        if (BaseMediaActivity.useLegacyRotation) {

            enableOrientationListener();
        }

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

        // Button visibility is applied only once per hidden hint, after which the flag is reset.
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
