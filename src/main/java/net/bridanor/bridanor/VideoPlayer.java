package net.bridanor.bridanor;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.PageActivity;

import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

/**
 * Plays a message or page video through a stream cache. The decrypted moov header comes from the
 * local sync cache or from the server.
 */
public class VideoPlayer extends BaseMediaActivity {
    public VideoPlayDetails videoState;
    public File cacheFile = null;
    private VideoDetails videoInfo = null;
    public MoovListener moovListener = null;

    private MediaStreamCache mediaParams = new MediaStreamCache();
    private boolean prepared = false;
    private CacheDataSource dataSource = null;

    public VideoPlayer(Context context) {
        super(context);
    }

    public interface MoovListener {
        void onMoovLoaded(VideoDetails details);
    }

    /**
     * Requires videoInfo to be non-null. Does nothing until non-empty header bytes exist, then
     * hands them to the stream cache and any open data source.
     */
    private void applyMoov() {
        byte[] moov = videoInfo.moovData;

        if (moov==null || moov.length==0) {
            return;
        }

        if (mediaParams != null) {
            mediaParams.setMoovData(moov);
        }

        if (dataSource != null) {
            dataSource.data = videoInfo.moovData;
        }
    }

    private boolean isLocalFile() {
        return false;
    }

    private void reset() {

    }

    /**
     * "p" marks a live page and "m" a message, so both kinds can share an itemId. A message with
     * itemId 42 gives "m.42.moov".
     */
    private String getCacheName() {
        return (isLive ? "p" : "m") + "."  + itemId + ".moov";
    }

    private String getUseName() {
        return (isLive ? "p" : "m") + "." + itemId;
    }

    /**
     * With known details, the cached header is loaded and the source prepared first.
     * getVideoDetails then opens at once if a header is present, or requests it otherwise.
     */
    private void loadVideo() {
        if (isLocalFile()) {
            openFromFile();
            return;
        }

        if (videoInfo != null) {
            loadCachedMoov();
            prepare();
        }

        getVideoDetails();
    }

    /**
     * Reads the sync cache only when the header is missing. moovListener is notified only when
     * bytes were found.
     */
    private void loadCachedMoov() {
        if (videoInfo==null) {
            return;
        }

        if (videoInfo.moovData!=null && videoInfo.moovData.length>0) {
            //already loaded
            return;
        }

        byte[] rawMoov = BridaNor.getSyncManager().readCache(getCacheName());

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
     * Copies stream state into the media item's play details, creating them if absent. A later
     * configureMediaSource then resumes with the same file, range and buffer.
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
            videoState.file = mediaParams.file;
            videoState.randomFile = mediaParams.randomFile;
            videoState.range = mediaParams.range;
            videoState.buffer = mediaParams.buffer;
        }
    }

    /**
     * Message videos need a non-null mediaItem, because its decryption key is read here. Live
     * pages use label as the key and the page directory as the cache key.
     */
    private void configureMediaSource(){
        mediaParams.fileName = getUseName();
        if (videoInfo!=null) {
            mediaParams.blockSize = videoInfo.blockSize;
            mediaParams.moovPosition = videoInfo.moovPosition;
            mediaParams.videoSize = videoInfo.videoSize;
            if (videoInfo.moovData != null) {
                mediaParams.moovData = videoInfo.moovData;
            }
        }
        if (isLive) {
            mediaParams.thumbnailUrl = PageHelper.buildPageImageUrl(position, itemId, displayIndex, "v");
            mediaParams.key = label;
            mediaParams.cacheKey = PageActivity.getPageDir(true, position).toString();
        } else {
            mediaParams.thumbnailUrl = ChatMessage.buildVideoThumbnailUrl(itemId);
            mediaParams.key = mediaItem.getDecryptionKey();
            mediaParams.cacheKey = "message-" + getGroupId();
        }

        // Play state saved on the media item takes precedence over the videoState field.
        if (mediaItem != null && mediaItem.mediaInfo != null) {
            videoState = mediaItem.mediaInfo;
        }
        if (videoState != null) {
            mediaParams.range = videoState.range;
            mediaParams.buffer = videoState.buffer;
            mediaParams.file = videoState.file;
            mediaParams.randomFile = videoState.randomFile;
        }
    }

    /**
     * Marks the player prepared, so prepareAndOpen does not configure twice.
     */
    public void prepare() {
        prepared = true;
        configureMediaSource();
        mediaParams.setCacheFile(cacheFile);
    }

    /**
     * Needs mediaParams configured by prepare, since the file path, header and sizes come from it.
     * Errors while opening the source are swallowed.
     */
    public void openPlayer() {
        dataSource = new CacheDataSource();
        dataSource.cachedLength = mediaParams.videoSize;
        dataSource.dataOffset = mediaParams.moovPosition;
        dataSource.data = mediaParams.moovData;
        dataSource.cache = mediaParams;

        Uri originalUri = Uri.parse(mediaParams.getFile().getAbsolutePath());
        n6.e_2 dataSpec = new n6.e_2(originalUri);
        try {
            dataSource.c(dataSpec);
        } catch (Exception innerEx) { }

        n6.d_2.a_2 dataSourceFactory = new n6.d_2.a_2() {
            @Override
            public n6.d_2 a() {
                return dataSource;
            }
        };

        a6.f_2 audioSource = new a6.f_2(dataSource.b(), dataSourceFactory, new m5.c_2(), null, null);
        player.e0(audioSource);

        // resumeOffset is used once and then cleared, so a later open starts from 0.
        lastPosition = resumeOffset;
        player.seekTo(lastPosition);
        resumeOffset = 0L;
    }

    public void openFromFile() {
        Uri originalUri = Uri.parse(String.valueOf(cacheFile));
        n6.e_2 dataSpec = new n6.e_2(originalUri);

        n6.g_2 fileSource = new n6.g_2();

        try {
            fileSource.c(dataSpec);
        } catch (Exception innerEx) { }

        n6.d_2.a_2 dataSourceFactory = new n6.d_2.a_2() {
            @Override
            public n6.d_2 a() {
                return fileSource;
            }
        };

        a6.f_2 audioSource = new a6.f_2(fileSource.b(), dataSourceFactory, new m5.c_2(), null, null);
        player.e0(audioSource);

        lastPosition = resumeOffset;
        player.seekTo(lastPosition);
        resumeOffset = 0L;
    }

    /**
     * Configures only on the first call, then opens.
     */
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

    /**
     * Clears the stream cache after the base release.
     */
    @Override
    public void release() {
        super.release();
        if (mediaParams!= null) {
            mediaParams.clear();
        }
    }

    enum MediaType {
        Message,
        Page
    }

    /**
     * Holds the player weakly, so a late response cannot keep it alive. If the player was
     * collected, the response is ignored.
     */
    private class MoovCallback implements ApiClient.ApiCallback {
        private WeakReference<VideoPlayer> owner;
        private boolean resumeAfterLoad = false;

        public MoovCallback(VideoPlayer player, boolean resumeAfterLoad) {
            owner = new WeakReference<VideoPlayer>(player);
            this.resumeAfterLoad = resumeAfterLoad;
        }

        @Override
        public void onResponse(Object response) {
            JSONObject data = (JSONObject)response;
            VideoPlayer player = owner.get();
            if (player==null) {
                return;
            }

            if (player.videoInfo==null) {
                player.videoInfo = new VideoDetails();
            }

            // A missing key or failed decryption skips the rest of this block and leaves the
            // header unset. The open below still runs.
            try {
                player.videoInfo.blockSize = data.getInt("block");
                player.videoInfo.moovPosition = data.getInt("moovPosition");
                player.videoInfo.videoSize = data.getInt("videoSize");
                String key;
                if (player.isLive) {
                    key = player.label;
                }else{
                    key = player.mediaItem.getDecryptionKey();
                }
                String encryptedData = data.getString("moov");
                RNCryptorNative decryptor = new RNCryptorNative();
                // The header is encrypted with the video's key: label for live pages, the message
                // key otherwise.
                byte[] decryptedData = decryptor.decrypt(encryptedData,key);
                player.videoInfo.moovData = decryptedData;
                // Only non-empty headers are cached, so an empty result is fetched again next
                // time.
                if (player.videoInfo.moovData!=null && player.videoInfo.moovData.length > 0) {
                    BridaNor.getSyncManager().writeCache(getCacheName(), player.videoInfo.moovData);
                }
                MoovListener moovListener = player.moovListener;
                if (moovListener!=null) {
                    moovListener.onMoovLoaded(videoInfo);
                }
                player.applyMoov();
            } catch (Exception e) {  }

            // resumeAfterLoad is true only for headers that were not opened before the request.
            try {
                if (resumeAfterLoad) {
                    player.prepareAndOpen();
                }
            } catch (Exception ex) {}
        }

        @Override
        public void onError(i1.t_2 error) {

        }
    }

    /**
     * Opens at once when the header is already loaded. Otherwise it requests details; known
     * details with a small header start playing first, and the response fills in the header.
     */
    public void getVideoDetails() {
        boolean notLoaded;

        if (videoInfo==null) {
            notLoaded = true;
        } else {
            notLoaded = videoInfo.moovData==null || videoInfo.moovData.length == 0;
        }

        if (!notLoaded) {
            prepareAndOpen();
            return;
        }

        boolean largeFile;
        // moovPosition 2500 opens now. 4000, or no details yet, waits for the response.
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
            params.put("type", MediaType.Message.ordinal());
            if (mediaItem != null) {
                params.put("messageId", mediaItem.messageId);
            }
        } else {
            method = "getVideoDetails";
            // The page type is sent as a string ("1"), while the message type goes as an int.
            params.put("type", "" + MediaType.Page.ordinal());
            params.put("messageId", itemId);
            params.put("mediaId", displayIndex);
        }

        ApiClient.sendRequest(method, params, new MoovCallback(this, largeFile));
    }

    public void saveState(){
        persistState();
    }
}
