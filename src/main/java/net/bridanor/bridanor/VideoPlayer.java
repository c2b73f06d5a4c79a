/*
 * Plays an encrypted video that belongs either to a chat message or to a live page. The video's
 * header ("moov") bytes come from a local cache or from a getVideoDetails request, whose response
 * is decrypted with RNCryptorNative. Those bytes, with the block size and sizes, go into a
 * MediaStreamCache and a CacheDataSource that feed an ExoPlayer progressive source. bind must run
 * first: it sets videoInfo and the player, then loadVideo either opens at once or waits for the
 * request. Stream mapping state is copied to and from mediaItem.mediaInfo so it can be restored on
 * a later bind.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.PageActivity;

import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class VideoPlayer extends BaseMediaView {
    public VideoPlayDetails videoState;
    public File cacheFile = null;
    private VideoDetails videoInfo = null;
    public MoovListener moovListener = null;

    /**
     * Shared stream state: configureMediaSource fills it, prepare starts it, openPlayer reads it
     * and release stops it.
     */
    private MediaStreamCache mediaParams = new MediaStreamCache();
    /**
     * Set by prepare so that prepareAndOpen does not configure and start the stream a second time.
     */
    private boolean prepared = false;
    /**
     * Stays null until openPlayer runs; applyMoov only updates it when it exists.
     */
    private CacheDataSource dataSource = null;

    public VideoPlayer(Context context) {
        super(context);
    }

    public interface MoovListener {
        void onMoovLoaded(VideoDetails details);
    }

    /**
     * Requires videoInfo to be non-null. Empty header bytes are ignored. Otherwise they are passed
     * to the stream cache and to any data source that is already open, so playback that started
     * before the response can use them.
     */
    private void applyMoov() {
        byte[] moov = videoInfo.moovData;

        if (moov==null || moov.length==0) {
            return;
        }

        if (mediaParams != null) {
            mediaParams.setPending(moov);
        }

        if (dataSource != null) {
            dataSource.data = videoInfo.moovData;
        }
    }

    private boolean isLocalFile() {
        // Returns false, so loadVideo always takes the streaming path.
        return false;
    }

    private void reset() {

    }

    /**
     * "p" marks a live page and "m" a message, so both kinds can share a messageIndex. A message with
     * messageIndex 42 gives "m.42.moov".
     */
    private String getCacheName() {
        return (isLive ? "p" : "m") + "."  + messageIndex + ".moov";
    }

    /**
     * Same as the cache name without the ".moov" suffix; it keys the stream, so message 42 gives
     * "m.42".
     */
    private String getUseName() {
        return (isLive ? "p" : "m") + "." + messageIndex;
    }

    private void loadVideo() {
        if (isLocalFile()) {
            openFromFile();
            return;
        }

        // With known details, a cached header is loaded and the stream is started before
        // getVideoDetails, which then opens at once if the header is now present.
        if (videoInfo != null) {
            loadCachedMoov();
            prepare();
        }

        getVideoDetails();
    }

    private void loadCachedMoov() {
        if (videoInfo==null) {
            return;
        }

        if (videoInfo.moovData!=null && videoInfo.moovData.length>0) {
            //already loaded
            return;
        }

        // The cache is keyed by getCacheName, so a message and a live page with the same index do
        // not collide.
        byte[] rawMoov = BridaNor.getVideoCache().readCache(getCacheName());

        if (rawMoov==null || rawMoov.length==0) {
            return;
        }

        videoInfo.moovData = rawMoov;
        MoovListener listener = moovListener;
        if (listener!=null) {
            listener.onMoovLoaded(videoInfo);
        }
    }

    /**
     * Reverses the copy at the end of configureMediaSource: the stream's mapped file, access
     * handle, ranges and buffer are saved into mediaItem.mediaInfo, which is created if absent, so
     * the next bind can resume with them.
     */
    private void persistState() {
        if (mediaParams==null) {
            return;
        }
        if (mediaItem!=null) {
            if (mediaItem.mediaInfo==null) {
                mediaItem.mediaInfo = new VideoPlayDetails();
            }
            videoState = mediaItem.mediaInfo;
        }
        if (videoState!=null) {
            videoState.file = mediaParams.mappedFile;
            videoState.randomFile = mediaParams.mappedAccess;
            videoState.range = mediaParams.availableRanges;
            videoState.buffer = mediaParams.mappedBuffer;
        }
    }

    private void configureMediaSource(){
        mediaParams.streamKey = getUseName();
        if (videoInfo!=null) {
            mediaParams.blockSize = videoInfo.blockSize;
            mediaParams.pendingOffset = videoInfo.moovPosition;
            mediaParams.totalLength = videoInfo.videoSize;
            if (videoInfo.moovData != null) {
                mediaParams.pendingBytes = videoInfo.moovData;
            }
        }
        // Live pages use label as the password and a page directory; messages use the message
        // item's decryption key, so mediaItem must be non-null in that branch.
        if (isLive) {
            mediaParams.url = PageHelper.buildPageImageUrl(position, messageIndex, displayIndex, "v");
            mediaParams.password = label;
            mediaParams.cacheDirName = PageActivity.getPageDir(true, position).toString();
        } else {
            mediaParams.url = ChatMessage.buildVideoThumbnailUrl(messageIndex);
            mediaParams.password = mediaItem.getDecryptionKey();
            mediaParams.cacheDirName = "message-" + getGroupId();
        }

        // Restores the mapping state that persistState saved, if any.
        if (mediaItem != null && mediaItem.mediaInfo != null) {
            videoState = mediaItem.mediaInfo;
        }
        if (videoState != null) {
            mediaParams.availableRanges = videoState.range;
            mediaParams.mappedBuffer = videoState.buffer;
            mediaParams.mappedFile = videoState.file;
            mediaParams.mappedAccess = videoState.randomFile;
        }
    }

    public void prepare() {
        // The flag is set before configuring, so even a failure in start prevents prepareAndOpen
        // from trying again.
        prepared = true;
        configureMediaSource();
        mediaParams.start(cacheFile);
    }

    public void openPlayer() {
        // The data source receives the header bytes and their offset, along with the total length
        // and the stream cache.
        dataSource = new CacheDataSource();
        dataSource.cachedLength = mediaParams.totalLength;
        dataSource.dataOffset = mediaParams.pendingOffset;
        dataSource.data = mediaParams.pendingBytes;
        dataSource.cache = mediaParams;

        Uri originalUri = Uri.parse(mediaParams.getFile().getAbsolutePath());
        DataSpec dataSpec = new DataSpec(originalUri);
        try {
            dataSource.open(dataSpec);
        } catch (Exception innerEx) { }

        // The factory always returns this same instance, so every read that ExoPlayer makes goes
        // through the one configured source.
        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return dataSource;
            }
        };

        MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(dataSource.getUri()));
        player.prepare(audioSource);

        // Playback resumes at resumeOffset, which is then cleared, so a later open starts from 0
        // unless it is set again.
        lastPosition = resumeOffset;
        player.seekTo(lastPosition);
        resumeOffset = 0L;
    }

    public void openFromFile() {
        Uri originalUri = Uri.parse(String.valueOf(cacheFile));
        DataSpec dataSpec = new DataSpec(originalUri);

        FileDataSource fileSource = new FileDataSource();

        // The file is opened and closed once here, and any failure is ignored; the player still
        // prepares from the same Uri.
        try {
            fileSource.open(dataSpec);
            fileSource.close();
        } catch (Exception innerEx) { }

        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileSource;
            }
        };

        MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(originalUri));
        player.prepare(audioSource);

        lastPosition = resumeOffset;
        player.seekTo(lastPosition);
        resumeOffset = 0L;
    }

    public void prepareAndOpen() {
        if (!prepared) {
            prepare();
        }
        openPlayer();
    }

    /**
     * videoInfo must be set before loadVideo, which branches on it. The close button is restored
     * only once per hidden hint, and only when BridaNor.mediaWithoutHold is set.
     */
    public void bind(VideoDetails info) {
        videoInfo = info;
        reset();
        updateResumeOffset();
        refreshPlaysLeftState();

        if (useLegacyRotation) {
            enableOrientationListener();
        }

        initPlayer();

        if (isLive) {
            avatarBlur.setVisibility(View.VISIBLE);
            progressBlurPortrait.setVisibility(View.VISIBLE);
        } else {
            avatarBlur.setVisibility(View.GONE);
            progressBlurPortrait.setVisibility(View.GONE);
            progressBlurLandscape.setVisibility(View.GONE);
        }

        if (hintHidden) {
            if (BridaNor.mediaWithoutHold) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
            hintHidden = false;
        }

        loadVideo();
    }

    @Override
    public void release() {
        super.release();
        if (mediaParams!= null) {
            mediaParams.stop();
        }
    }

    /**
     * The ordinal is sent as the request "type", so Message is 0 and Page is 1; reordering these
     * changes what the server receives.
     */
    enum MediaType {
        Message,
        Page
    }

    /**
     * Handles the getVideoDetails response. The player is held weakly and the handler returns
     * early if it has been collected.
     */
    private class MoovCallback implements ApiClient.ApiCallback {
        private WeakReference<VideoPlayer> owner;
        private boolean resumeAfterLoad = false;

        public MoovCallback(VideoPlayer player, boolean resumeAfterLoad) {
            owner = new WeakReference<VideoPlayer>(player);
            this.resumeAfterLoad = resumeAfterLoad;
        }

        @Override
        public void onSuccess(Object response) {
            JSONObject data = (JSONObject)response;
            VideoPlayer player = owner.get();
            if (player==null) {
                return;
            }

            if (player.videoInfo==null) {
                player.videoInfo = new VideoDetails();
            }

            // Any parse or decrypt failure skips the rest of this block. The second block still
            // runs, so a waiting player is opened even without a header.
            try {
                player.videoInfo.blockSize = data.getInt("block");
                player.videoInfo.moovPosition = data.getInt("moovPosition");
                player.videoInfo.videoSize = data.getInt("videoSize");
                String key;
                // The key choice matches configureMediaSource: label for live pages and the
                // message's decryption key for messages.
                if (player.isLive) {
                    key = player.label;
                }else{
                    key = player.mediaItem.getDecryptionKey();
                }
                String encryptedData = data.getString("moov");
                RNCryptorNative decryptor = new RNCryptorNative();
                byte[] decryptedData = decryptor.decrypt(encryptedData,key);
                player.videoInfo.moovData = decryptedData;
                // Only non-empty decrypted bytes are cached, so a failed decrypt does not
                // overwrite a good cached header.
                if (player.videoInfo.moovData!=null && player.videoInfo.moovData.length > 0) {
                    BridaNor.getVideoCache().writeCache(getCacheName(), player.videoInfo.moovData);
                }
                MoovListener moovListener = player.moovListener;
                if (moovListener!=null) {
                    moovListener.onMoovLoaded(videoInfo);
                }
                player.applyMoov();
            } catch (Exception e) {  }

            try {
                if (resumeAfterLoad) {
                    player.prepareAndOpen();
                }
            } catch (Exception ex) {}
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    public void getVideoDetails() {
        boolean notLoaded;

        if (videoInfo==null) {
            notLoaded = true;
        } else {
            notLoaded = videoInfo.moovData==null || videoInfo.moovData.length == 0;
        }

        // A header that is already loaded needs no request, so playback opens at once.
        if (!notLoaded) {
            prepareAndOpen();
            return;
        }

        boolean largeFile;
        // Missing details or a header beyond offset 3000 means playback waits for the response;
        // for example, moovPosition 1200 opens now, and the callback then only applies the header.
        if (videoInfo==null || videoInfo.moovPosition > 3000) {
            largeFile = true;
        } else {
            largeFile = false;
        }

        // small headers can start playing before the details arrive
        if (!largeFile) {
            prepareAndOpen();
        }

        Map params = new HashMap();
        String method = "";

        if (!isLive) {
            method = "getVideoDetails";
            // The message type is sent as an Integer, while the page type below is sent as the
            // String "1".
            params.put("type", MediaType.Message.ordinal());
            if (mediaItem != null) {
                params.put("messageId", mediaItem.messageId);
            }
        } else {
            method = "getVideoDetails";
            params.put("type", "" + MediaType.Page.ordinal());
            params.put("messageId", messageIndex);
            params.put("mediaId", displayIndex);
        }

        // largeFile becomes resumeAfterLoad, so only callers that did not open above are opened by
        // the callback.
        ApiClient.request(method, params, new MoovCallback(this, largeFile));
    }

    public void saveState(){
        persistState();
    }
}
