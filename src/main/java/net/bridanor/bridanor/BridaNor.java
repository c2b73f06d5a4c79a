/*
 * Process-wide hub that the rest of the app calls through static members: it records activity
 * lifecycle events in shared lists and fields, and uses them to pick which screen gets in-app
 * banners, taps and refreshes. Network callbacks, a device-idle receiver and resume/stop timing
 * all feed refreshConnectionState, which switches online at once but lets deferIfBusy hold back a
 * switch to offline; setOnlineMode then updates the screens on the main thread. Push payloads go
 * through showNotification to an animated banner and to refreshActivities, and a tap goes to
 * openNotification, which unwinds the back stack to the right screen. Play Billing purchases go
 * through purchaseListener and processPurchase to the server and back into account state, while
 * remote config flags, fonts, caches, HTTP clients and page-upload progress sit in static fields
 * that are mostly filled lazily. onCreate must run first, because it sets the instance behind
 * getContext and creates the activity lists.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import appinit.AppInitializer;


import app.call.CallParcel;

import codec.StringCodec;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.Activities.FriendsActivity;
import net.bridanor.bridanor.Activities.FriendsNewFragment;
import net.bridanor.bridanor.Activities.LockActivity;
import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.NotificationActivity;
import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageNewMessageActivity;
import net.bridanor.bridanor.Activities.PagesActivity;
import net.bridanor.bridanor.Activities.SettingsActivity;
import net.bridanor.bridanor.Activities.SplashActivity;
import net.bridanor.bridanor.call.VideoCallActivity;

import com.android.volley.VolleyError;
import network.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

import overlay.CallOverlayView;

import prefs.DevicePreferences;

import tgio.rncryptor.RNCryptorNative;

import net.bridanor.bridanor.ui.BaseActivity;

import okhttp3.OkHttpClient;

/**
 * Registered as the Application, so one instance exists per process; nearly all state is static
 * and is reached as BridaNor.x from activities, listeners and background threads.
 */
public class BridaNor extends MultiDexApplication {
    public static int primaryCount = 0;
    public static int secondaryCount = 0;
    public static boolean primaryFlag = false;
    public static boolean secondaryFlag = false;
    /**
     * Created on first use by getCryptor and reused after that.
     */
    public static RNCryptorNative cryptor;
    /**
     * True while a banner from showNotification is on screen; it is written through the
     * synchronized setter and cleared on dismissal, at the end of the slide-up, on any failure,
     * and whenever a video call screen is tracked.
     */
    public static boolean notificationShowing = false;

    /**
     * Last created, started or resumed activity other than VideoCallActivity; notification taps
     * use it as the context for launching screens and for the class checks.
     */
    private static Activity visibleActivity;
    /**
     * Last tracked activity of any class, video calls included; showNotification draws its banner
     * here and restartIfVideoCall checks it.
     */
    private static Activity latestActivity;
    /**
     * Activities that are resumed right now: added in onActivityResumed, removed on pause, stop
     * and destroy. When it empties in onActivityStopped, the app counts as backgrounded.
     */
    public static ArrayList<Activity> resumedActivities;
    /**
     * Filled on creation rather than on start and cleared only on destroy, so it holds every live
     * activity except VideoCallActivity; the open* methods walk it from newest to oldest.
     */
    public static ArrayList<Activity> startedActivities;
    /**
     * Every created and not yet destroyed activity; setOnlineMode walks it when
     * ApiClient.updateAllActivities is set.
     */
    public static ArrayList<Activity> allActivities;
    /**
     * Changed only by incrementActivityCount and decrementActivityCount; isSuppressed treats any
     * non-zero value as busy.
     */
    private static int activeCount = 0;
    /**
     * One-shot override: the next isSuppressed call consumes it and returns true.
     */
    public static boolean suppressNextCheck = false;
    /**
     * SystemClock.elapsedRealtime of the moment activeCount last fell to zero, or -1 while the
     * count is any other value.
     */
    public static long idleSince = -1;
    public static CallOverlayView overlayView = null;
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * These four flags are read from remote config keys by fetchRemoteConfigFlags; until a value
     * is read they keep the Java defaults of false and 0.
     */
    public static boolean linkPreviewCompleteWithUi;
    public static boolean linkPreviewPartial;
    public static long linkPreviewTimeout;
    public static boolean mediaWithoutHold;
    /**
     * Current connectivity mode as applied to the UI; only setOnlineMode writes it.
     */
    public static boolean onlineMode = true;
    /**
     * Copy of onlineMode taken when the last resumed activity stopped; deferIfBusy uses it with
     * lastStopTime.
     */
    public static boolean onlineBeforeStop = true;
    /**
     * Wall-clock milliseconds of the moment the app last went to the background; 0 until that
     * first happens.
     */
    public static long lastStopTime = 0;
    public static long lastResumeTime = 0;
    /**
     * Wall-clock times of the last change into and out of device idle mode, set by the receiver
     * from registerIdleReceiver; they are written only on a change of state.
     */
    public static long idleStartTime = 0;
    public static long idleEndTime = 0;
    public static String pushToken;
    public static boolean inBackground = false;
    private static BridaNor instance;
    /**
     * Controls startPingTimer: 1 stops pinging, values above 1 start a 3-second ping loop.
     * refreshConnectionState resets it to 0 when the network is up.
     */
    public static int pingType;
    private static Connection connection;
    private static Timer pingTimer;
    private static SharedPreferences preferences;
    private static BroadcastReceiver idleReceiver = null;
    private static OkHttpClient primaryClient;
    public static boolean deviceIdle = false;
    private static  OkHttpClient secondaryClient = null;
    /**
     * Every delay here is in milliseconds. idleDelay, longDelay and downloadEventDelay are the
     * retry delays deferIfBusy schedules, and reconnectDelay postpones the recheck after a network
     * is lost.
     */
    private static long idleDelay = 2500;
    private static Typeface lineIcons;
    private static long downloadEventDelay = 2500;
    private static Typeface barlowLight;
    private static long longDelay = 3500;
    private static Typeface barlowLightItalic;
    private static long reconnectDelay = 1200;
    /**
     * The four SKU detail fields are filled asynchronously by querySkuDetails and stay null until
     * their query returns; ensureSkuDetails queries again while any of them is null.
     */
    public static SkuDetails monthlySku;
    private static Typeface barlowItalic;
    public static SkuDetails yearlySku;
    private static Typeface barlowRegular;
    public static SkuDetails lifetimeSku;
    private static Typeface barlowMedium;
    public static SkuDetails anonymousPostSku;
    private static Typeface obviouslyNarrow;
    private static Typeface obviouslyNarrowMedium;
    private static Typeface obviouslyNarrowSemiBold;
    private static Typeface obviouslyCondensedBold;
    private static Typeface obviouslyCondensedSemiBold;
    private static Typeface glyphFont;
    private static CacheDatabase cacheDatabase;
    /**
     * volatile so that the double-checked locking in getResultCache and getVideoCache publishes a
     * fully built object to other threads.
     */
    private static volatile ResultCacheDatabase resultCache;
    private static volatile VideoCacheDatabase videoCache;
    /**
     * At most one sound player is kept; playSound releases the old one before it makes another.
     * currentSound is the raw resource name last started.
     */
    private static MediaPlayer player;
    private static String currentSound;
    private static boolean forceOffline = false;

    /**
     * Named strings handed between screens; cacheValue and takeCachedValue decide overwrite and
     * removal.
     */
    public static Map<String, CachedValue> cachedValues = new HashMap<>();

    /**
     * Billing calls this for purchases the client reports; response code 0 is OK, and every
     * purchase in the list goes through processPurchase. Any other result and any exception are
     * dropped.
     */
    private static PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            try {
                if (result.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : purchases) {
                        BridaNor.processPurchase(purchase);
                    }
                } else {
                    result.getResponseCode();
                }
            } catch(Exception ign) {}
        }
    };

    /**
     * Receives the acknowledgement results from processPurchase and acknowledgeAnonymousPurchase
     * and does nothing with them.
     */
    private static AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
        }
    };

    /**
     * Built by initBillingClient; getBillingClient is the lazy accessor, while the acknowledge
     * calls use this field directly.
     */
    public static BillingClient purchaseClient = null;
    private static int retryCount = 0;

    /**
     * Progress of the one page post being uploaded, or null when none is active; startPagePost
     * replaces it and finishPagePost clears it.
     */
    public static PagePostUpload uploadStatus = null;

    /* Get device serial number */
    private static String getSerialNumber() {
        // Build.SERIAL is read through reflection, so a missing field or denied access is caught
        // here and the code falls back to the stored value. Any usable value, meaning non-null and
        // not "unknown" in any letter case, is persisted first so later runs can reuse it.
        try {
            String serialNumber = (String) Build.class.getField("SERIAL").get(null);

            if (serialNumber != null && !serialNumber.equalsIgnoreCase("unknown")) {
                BridaNor.saveSerial(serialNumber);

                return serialNumber;
            }
        } catch (Exception ignoredException) {
        }

        // A serial saved on an earlier run wins over the constant below.
        String storedUUID = BridaNor.getStoredSerial();

        if (storedUUID != null) {
            return storedUUID;
        }

        // Last resort when no serial was ever readable: a constant string passed through
        // StringCodec.decode.
        return StringCodec.decode("dDNWc0NJVUFGUmNtTFRLdA==");
    }

    /* Drop the minimum fetch interval and reload the flags. */
    public static void fetchRemoteConfig() {
        // A minimum fetch interval of 0 lifts the one-hour throttle set in initRemoteConfig. The
        // settings task is not awaited, so the fetch started in fetchRemoteConfigFlags can begin
        // before the new interval applies.
        try {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build();

            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);

            BridaNor.fetchRemoteConfigFlags();
        } catch(Exception ignore) {}
    }

    /**
     * Call this when the account changes: both caches were built with the user id current at the
     * time, and nulling them makes the next getResultCache or getVideoCache build fresh ones for
     * the new user. Each cache is stopped before it is closed.
     */
    public static void releaseManagers() {
        if (resultCache != null) {
            resultCache.stop();
            resultCache.close();

            resultCache = null;
        }

        if (videoCache != null) {
            videoCache.stop();
            videoCache.close();

            videoCache = null;
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the same class to the front of
     * its task instead of stacking a new copy; the open* paths use it to move a screen above a
     * video call.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        activity.startActivity(intent);
    }

    /**
     * Order matters: the overlay is destroyed, then detached from whatever parent holds it, then
     * dropped. If destroy throws, the exception is swallowed and overlayView stays set.
     */
    public static void removeOverlay() {
        try {
            if (overlayView != null) {
                overlayView.destroy();

                ViewParent parentView = overlayView.getParent();

                if (parentView != null) {
                    ((ViewGroup) parentView).removeView(overlayView);
                }

                overlayView = null;
            }
        } catch(Exception ignored) {}
    }

    /* Save serial number to prefs */
    private static void saveSerial(String serialNumber) {
        // Written to the private "datserial" file under the "serialnumber" key that
        // getStoredSerial reads; apply() commits in the background, and failures are ignored.
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("datserial", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("serialnumber", serialNumber);
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Only registered from API 23, where PowerManager reports doze mode; on older devices
     * deviceIdle stays false. The receiver is kept in idleReceiver and registered on the
     * application context.
     */
    private static void registerIdleReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            idleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm.isDeviceIdleMode()) {
                        // the device is now in idle mode
                        if (!deviceIdle) {
                            // The start time is stamped only on the change into idle, so repeated
                            // idle broadcasts keep the first timestamp.
                            idleStartTime = System.currentTimeMillis();
                        }

                        deviceIdle = true;
                    } else {
                        if (deviceIdle) {
                            // Likewise the end time is stamped only when leaving idle; deferIfBusy
                            // measures its 3500 ms grace window from this value.
                            idleEndTime = System.currentTimeMillis();
                        }

                        deviceIdle = false;
                    }
                }
            };

            getContext().registerReceiver(idleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }
    }

    /**
     * Uses the system display metrics, not the activity window, so the value is the full screen
     * height in pixels.
     */
    public static float getScreenHeight() {
        return (float) Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Scales by densityDpi / 160 and rounds to a whole pixel. For example at 420 dpi the factor is
     * 2.625, so 46 dp becomes 120.75, which rounds to 121.
     */
    public static float dpToPx(float dp) {
        return Math.round(dp * ( Resources.getSystem().getDisplayMetrics().densityDpi / 160f ));
    }

    /**
     * Converts the full screen width with pxToDp, for example 1080 px at 420 dpi gives 411.43,
     * which rounds to 411.
     */
    public static float getScreenWidthDp() {
        return pxToDp(Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    /**
     * The flags are first copied from the values already active (defaults or an earlier
     * activation), so they hold something right away. They are read again only if fetchAndActivate
     * succeeds. If remoteConfig is still null because setup failed, the first read throws, the
     * catch absorbs it, and the flags keep false and 0.
     */
    public static  void fetchRemoteConfigFlags() {
        try {
            linkPreviewPartial = remoteConfig.getBoolean("android_link_preview_partial_without_ui");
            linkPreviewCompleteWithUi = remoteConfig.getBoolean("android_link_preview_complete_with_ui");
            linkPreviewTimeout = remoteConfig.getLong("android_link_preview_fetch_link_metadata_timeout");
            mediaWithoutHold = remoteConfig.getBoolean("android_media_without_hold");

            // The listener is tied to visibleActivity, so the Task API drops it when that activity
            // stops; a fetch that finishes after that does not refresh the flags until the next
            // call.
            remoteConfig.fetchAndActivate().addOnCompleteListener(visibleActivity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> runnable) {
                    if (runnable.isSuccessful()) {
                        linkPreviewPartial = remoteConfig.getBoolean("android_link_preview_partial_without_ui");
                        linkPreviewCompleteWithUi = remoteConfig.getBoolean("android_link_preview_complete_with_ui");
                        linkPreviewTimeout = remoteConfig.getLong("android_link_preview_fetch_link_metadata_timeout");
                        mediaWithoutHold = remoteConfig.getBoolean("android_media_without_hold");
                    }
                }
            });
        } catch(Exception e) {

        }
    }

    /**
     * Full screen width in pixels from the system metrics, as a float.
     */
    public static float getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Null until onCreate runs; getContext falls back to AppContextHolder in that case.
     */
    public static BridaNor getInstance() {
        return instance;
    }

    /**
     * Runs on create, start and resume. Entering or leaving a VideoCallActivity clears
     * notificationShowing, and a video call is recorded only as latestActivity, so taps and
     * refreshes keep targeting the screen beneath the call.
     */
    private void trackActivity(Activity activity) {
        try {
            if ((latestActivity != null && latestActivity.getClass().equals(VideoCallActivity.class)) || (activity != null && activity.getClass().equals(VideoCallActivity.class))) {
                BridaNor.setNotificationShowing(false);
            }
        } catch(Exception ignored) {
            BridaNor.setNotificationShowing(false);
        }

        if (!activity.getClass().equals(VideoCallActivity.class)) {
            visibleActivity = activity;
        }

        latestActivity = activity;
    }

    /**
     * This getter and the three like it cache their Typeface after the first asset load; they call
     * getContext() without a null check, unlike getIconFont.
     */
    public static Typeface getBarlowItalic() {
        if (barlowItalic == null) {
            barlowItalic = Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Italic.ttf");
        }

        return barlowItalic;
    }

    public static void setConnection(Connection c) {
        connection = c;
    }

    public static Typeface getBarlowLight() {
        if (barlowLight == null) {
            barlowLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Light.ttf");
        }

        return barlowLight;
    }

    /**
     * Synchronized on the class, like showNotification, so a flag change waits while another
     * thread holds that lock.
     */
    synchronized public static void setNotificationShowing(boolean showing) {
        notificationShowing = showing;
    }

    public static Typeface getBarlowLightItalic() {
        if (barlowLightItalic == null) {
            barlowLightItalic = Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-LightItalic.ttf");
        }

        return barlowLightItalic;
    }

    /**
     * Both setters only store the flag; isForceOffline is the reader.
     */
    public static void enableForceOffline() {
        BridaNor.forceOffline = true;
    }

    public static Typeface getBarlowMedium() {
        if (barlowMedium == null) {
            barlowMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Medium.ttf");
        }

        return barlowMedium;
    }

    public static void setForceOffline(boolean offline) {
        BridaNor.forceOffline = offline;
    }

    public static Typeface getBarlowRegular() {
        if (barlowRegular == null) {
            barlowRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Regular.ttf");
        }

        return barlowRegular;
    }

    /**
     * Uses the user id, username and device id that AccountManager has at the time; a failure only
     * skips analytics. onCreate reaches this through initRemoteConfig after the instance is set,
     * so getInstance() is non-null.
     */
    public static void setAnalyticsUser() {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(BridaNor.getInstance());

            analytics.setUserId(String.valueOf(AccountManager.getUserId()));
            analytics.setUserProperty("username", AccountManager.getUsername());
            analytics.setUserProperty("deviceId", AccountManager.getDeviceId() + "");
        } catch(Exception ignored) {

        }
    }

    /**
     * Builds the client on first use. If building fails the field stays null, and callers get null
     * back.
     */
    public static BillingClient getBillingClient() {
        if (purchaseClient == null) {
            BridaNor.initBillingClient();
        }

        return purchaseClient;
    }

    /**
     * The client reports every purchase update to purchaseListener. enablePendingPurchases lets
     * pending purchases reach the app, and processPurchase acts only on those in the purchased
     * state.
     */
    public static void initBillingClient() {
        try {
            if (purchaseClient == null) {
                purchaseClient = BillingClient.newBuilder(BridaNor.getContext())
                        .setListener(purchaseListener)
                        .enablePendingPurchases()
                        .build();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing unless the client is already connected; checkProStatus connects first. Two
     * async queries run, one for one-time products and one for subscriptions. Each callback checks
     * only that the list is non-empty, not the response code, and assigns fields by SKU name
     * ignoring case; SKUs missing from a reply keep their earlier value.
     */
    public static void querySkuDetails() {
        try {
            BillingClient billingClient = BridaNor.getBillingClient();

            // 2: the billing client is connected
            if (BridaNor.getBillingClient().getConnectionState() == 2) {
                // One-time products: the lifetime upgrade and the anonymous post purchase.
                List<String> skuList = new ArrayList<>();
                skuList.add("pro.lifetime");
                skuList.add("post.score.anonymous");

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                params.setSkusList(skuList).setType("inapp");

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for(int i = 0; i < skuDetailsList.size(); i++) {
                                SkuDetails details = skuDetailsList.get(i);

                                if (details.getSku().equalsIgnoreCase("pro.lifetime")) {
                                    lifetimeSku = details;
                                } else if (details.getSku().equalsIgnoreCase("post.score.anonymous")) {
                                    anonymousPostSku = details;
                                }
                            }
                        }
                    }
                });

                // Subscriptions go in a separate query because the type is set per request, and
                // "subs" differs from "inapp".
                List<String> skuListSubs = new ArrayList<>();

                skuListSubs.add("pro.monthly");
                skuListSubs.add("pro.yearly");

                SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
                paramsSubs.setSkusList(skuListSubs).setType("subs");

                billingClient.querySkuDetailsAsync(paramsSubs.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for(int i = 0; i < skuDetailsList.size(); i++) {
                                SkuDetails details = skuDetailsList.get(i);

                                if (details.getSku().equalsIgnoreCase("pro.monthly")) {
                                    monthlySku = details;
                                } else if (details.getSku().equalsIgnoreCase("pro.yearly")) {
                                    yearlySku = details;
                                }
                            }
                        }
                    }
                });
            }
        } catch(Exception ignored) {

        }
    }

    /**
     * On API 24 and up, the callback follows the system default network. A new network updates
     * ApiClient and rechecks at once. A lost network waits reconnectDelay (1200 ms) before the
     * recheck, and a delay of 0 would recheck immediately. Older devices hear only Wi-Fi state
     * broadcasts and re-read the state from ApiClient.
     */
    public static void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // These callbacks run on the ConnectivityManager's thread; setOnlineMode moves
                    // its work to the main thread.
                    ApiClient.setNetworkAvailable(true);

                    BridaNor.refreshConnectionState();

                    super.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    ApiClient.setNetworkAvailable(false);

                    if (reconnectDelay > 0) {
                        BridaNor.refreshAfterDelay(reconnectDelay);
                    } else {
                        BridaNor.refreshConnectionState();
                    }

                    super.onLost(network);
                }
            });
        } else {
            getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        ApiClient.refreshNetworkState();

                        BridaNor.refreshConnectionState();
                    } catch(Exception ignored) {

                    }
                }
            }, new IntentFilter("android.net.wifi.STATE_CHANGE"));
        }
    }

    /**
     * The glyph font is loaded once from assets and reused.
     */
    public static Typeface getGlyphFont() {
        if (glyphFont == null) {
            glyphFont = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/zwodrei.ttf");
        }

        return glyphFont;
    }

    /**
     * With pingType 1 any running timer is stopped. Above 1, a single Timer pings at once and then
     * every 3000 ms, and calls made while a timer exists add nothing. 0 or below does nothing.
     * pingServer runs on the Timer's own thread.
     */
    public static void startPingTimer() {
        if (pingType == 1) {
            stopPingTimer();
        } else if (pingType > 1) {
            if (pingTimer == null) {
                pingTimer = new Timer();

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        pingServer();
                    }
                };

                pingTimer.scheduleAtFixedRate(timerTask, 0, 3000);
            }
        }
    }

    /**
     * Prefers the Application's context; before onCreate sets the instance it asks
     * AppContextHolder, passing the null instance.
     */
    public static Context getContext() {
        BridaNor current = BridaNor.getInstance();

        if (current != null) {
            return BridaNor.getInstance().getApplicationContext();
        }

        return AppContextHolder.getInstance(current).getContext();
    }

    /**
     * Setup order: analytics identity, then remote config with a one-hour minimum fetch interval
     * and in-app defaults from R.xml.remote_config, then a first fetchAndActivate. If
     * FirebaseRemoteConfig throws, remoteConfig stays null and only the later steps run.
     */
    private void initRemoteConfig() {
        BridaNor.setAnalyticsUser();

        try {
            // Throws when Firebase has no configuration (e.g. a host without google services).
            BridaNor.remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();

            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config);
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
        } catch(Exception ignored) {}

        // Runs even when the setup above failed; fetchRemoteConfigFlags absorbs the null config,
        // and the topic subscription is attempted anyway.
        BridaNor.fetchRemoteConfigFlags();
        BridaNor.subscribeRemoteConfigTopic();
    }

    public static Activity getVisibleActivity() {
        return BridaNor.visibleActivity;
    }

    /**
     * Says whether a switch to offline should wait; restartOnDelay also schedules a recheck. The
     * checks go in order: asleep or backgrounded (no recheck), device idle (recheck in 2500 ms),
     * left idle less than 3500 ms ago (recheck in 3500 ms), or resumed less than 2500 ms after
     * stopping while online. Example: idle ended at T and now is T+1000, so 1000 < 3500 and a
     * recheck is set 3500 ms out. Each retry uses the full delay, not what remains of the window.
     */
    public static boolean deferIfBusy(boolean restartOnDelay) {
        if (BridaNor.isDeviceAsleep(BridaNor.getContext()) || BridaNor.inBackground) {
            return true;
        }

        if (BridaNor.deviceIdle) {
            if (restartOnDelay) {
                BridaNor.refreshAfterDelay(idleDelay);
            }

            return true;
        }

        if (!BridaNor.deviceIdle && BridaNor.idleEndTime > 0 && BridaNor.idleEndTime + longDelay > System.currentTimeMillis()) {
            if (restartOnDelay) {
                BridaNor.refreshAfterDelay(longDelay);
            }

            return true;
        }

        // Backgrounding returns true earlier, so this window only matters once the app has resumed
        // again within 2500 ms of its last stop.
        if (BridaNor.onlineBeforeStop && BridaNor.lastStopTime > 0 && BridaNor.lastStopTime + downloadEventDelay > System.currentTimeMillis()) {
            // Activity stopped recently
            if (restartOnDelay) {
                BridaNor.refreshAfterDelay(downloadEventDelay);
            }

            return true;
        }

        return false;
    }

    public static Activity getLatestActivity() {
        return BridaNor.latestActivity;
    }

    /**
     * Builds an in-app banner from a push data map on top of latestActivity. A dry run skips every
     * view step but still runs the command-to-type mapping and refreshActivities. It returns true
     * only for dry runs and for hand-offs to the UI thread; a banner actually shown, a missing
     * activity and any failure all return false. The command mapping must match
     * parseNotificationType, which openNotification callers rely on.
     */
    synchronized public static boolean showNotification(Map<String, String> data, boolean dryRun) {
        final Activity activity = BridaNor.getLatestActivity();

        if (activity == null) {
            return false;
        }

        try {
            // Off the main thread the whole call is re-posted to the activity's UI thread, and
            // true comes back at once; the result of the real run is never reported.
            if (!Looper.getMainLooper().equals(Looper.myLooper())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BridaNor.showNotification(data, dryRun);
                    }
                });

                return true;
            }

            if (!dryRun) {
                BridaNor.setNotificationShowing(true);
            }

            // The banner goes into the first child of the content view; when that child is a
            // DrawerLayout, its first child (the main content) is used, so the banner overlays the
            // page and not the drawer.
            final ViewGroup container = (ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            final ViewGroup contentOverlay = container.getClass().equals(DrawerLayout.class)
                    ? (ViewGroup) container.getChildAt(0) : container;

            RelativeLayout layout = null;

            if (!dryRun) {
                // Inflated with contentOverlay as the parent for layout params but not attached
                // yet; addView attaches it after all the text is set.
                layout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.item_notification, contentOverlay, false);
            }

            CardView imageView = null;
            ImageView image = null;
            TextView title = null;
            TextView message = null;

            if (!dryRun) {
                imageView = layout.findViewById(R.id.notificationImageCardView);
                image = layout.findViewById(R.id.notificationImage);
                title = layout.findViewById(R.id.notificationIcon);
                message = layout.findViewById(R.id.notificationMessage);
            }

            // Defaults used when the command is missing or unknown: a plain new message with id 0.
            BridaNor.NotificationType type = BridaNor.NotificationType.NewMessage;
            String typeName = "";
            int notificationId = 0;
            int toColor = 0;
            String displayIcon = "";

            if (data.containsKey("command")) {
                typeName = data.get("command");
            }

            // Start with the icon text shown and the image card hidden; the page and new-message
            // branches swap them.
            if (!dryRun) {
                imageView.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
            }

            switch (typeName) {
                // The page id parsed here is later matched against PageActivity.pageId. A
                // non-numeric pageId throws NumberFormatException, which the outer catch turns
                // into no banner and a cleared flag.
                case "page":
                    type = BridaNor.NotificationType.PageNotificationPage;
                    notificationId = 0;

                    if (data.containsKey("pageId")) {
                        notificationId = Integer.parseInt(data.get("pageId"));
                    }

                    if (!dryRun) {
                        imageView.setVisibility(View.VISIBLE);
                        title.setVisibility(View.INVISIBLE);

                        Glide.with(activity).load(data.get("image")).into(image);
                    }

                    // load=1 turns the banner into one that opens the notifications list instead
                    // of the page.
                    if (data.containsKey("load") && data.get("load").equals("1")) {
                        type = BridaNor.NotificationType.PageNotificationNotification;
                    }

                    break;
                case "friends":
                    String subCommand = "";

                    if (data.containsKey("subcommand")) {
                        subCommand = data.get("subcommand");
                    }

                    // Only "requested" (any letter case) means a request; any other subcommand, or
                    // none, counts as accepted.
                    if (subCommand.equalsIgnoreCase("requested")) {
                        type = BridaNor.NotificationType.FriendRequest;
                    } else {
                        type = BridaNor.NotificationType.FriendAccepted;
                    }

                    break;
                case "newdevice":
                    type = BridaNor.NotificationType.NewDevice;
                    break;
                case "screenshot":
                    type = BridaNor.NotificationType.Screenshot;
                    break;
                case "test-message":
                    type = BridaNor.NotificationType.NewTestMessage;
                    break;
                case "message":
                    // For chats the id is the group id, which refreshActivities compares with
                    // MessageActivity.getGroupId().
                    if (data.containsKey("gid")) {
                        notificationId = Integer.parseInt(data.get("gid"));
                    }

                    break;
                default:
                    break;
            }

            if (!dryRun) {
                // Sets the tint and icon glyph per type; the glyph is drawn with getIconFont, and
                // page and chat banners share one tint.
                switch (type) {
                    case FriendRequest:
                        toColor = Color.argb(255, 51, 153, 255);
                        displayIcon = "\uF185";
                        break;
                    case FriendAccepted:
                        toColor = Color.argb(255, 51, 204, 102);
                        displayIcon = "\uF00C";
                        break;
                    case Screenshot:
                        toColor = Color.argb(255, 255, 204, 0);
                        displayIcon = "\uF071";
                        break;
                    case NewDevice:
                        toColor = Color.argb(255, 47, 154, 255);
                        displayIcon = "\uF183";
                        break;
                    case PageNotificationPage:
                    case PageNotificationNotification:
                        toColor = Color.argb(255, 255, 51, 102);
                        displayIcon = "\uF296";
                        break;
                    case NewTestMessage:
                    case NewMessage:
                        toColor = Color.argb(255, 255, 51, 102);
                        displayIcon = "\uF114";
                        break;
                }

                title.setTypeface(getIconFont());
                title.setText(displayIcon);
                title.setTextColor(toColor);
            }

            String username = "";

            // displayText is the name shown in the banner, and its length sets how far the
            // highlight spans below reach.
            if (data.containsKey("displayText")) {
                username = data.get("displayText");
            }

            String text;

            if (!dryRun) {
                switch (type) {
                    case FriendRequest:
                        text = "";

                        if (data.containsKey("username")) {
                            text = data.get("username");
                        }

                        // The highlight covers the last displayText.length() characters, so it
                        // lines up with the name only when displayText matches the username value.
                        // If displayText is longer than the whole text, setSpan throws and the
                        // outer catch drops the banner.
                        text = AppStorage.getStringRes(activity, R.string.message_friend_request_from) + text;

                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(51, 153, 255));

                        SpannableStringBuilder str = new SpannableStringBuilder(text);
                        str.setSpan(fcs, text.length() - username.length(), text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        message.setText(str);
                        break;
                    case FriendAccepted:
                        text = "";

                        if (data.containsKey("username")) {
                            text = data.get("username");
                        }

                        // Here the name comes first, so the highlight runs from 0 over
                        // displayText's length.
                        text = text + " " + AppStorage.getStringRes(activity, R.string.message_accepted_request);

                        fcs = new ForegroundColorSpan(Color.rgb(51, 204, 102));

                        str = new SpannableStringBuilder(text);
                        str.setSpan(fcs, 0, username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        message.setText(str);
                        break;
                    case Screenshot:
                        text = username + AppStorage.getStringRes(activity, R.string.message_attempted_screenshot);

                        fcs = new ForegroundColorSpan(Color.rgb(51, 204, 102));

                        str = new SpannableStringBuilder(text);
                        str.setSpan(fcs, 0, username.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        message.setText(str);
                        break;
                    case NewDevice:
                        message.setText(AppStorage.getStringRes(activity, R.string.message_new_device_added));
                        break;
                    case NewTestMessage:
                        message.setText(AppStorage.getStringRes(activity, R.string.message_new_test));
                        break;
                    case NewMessage:
                        // Chat banners show the sender's avatar instead of the glyph. A radius of
                        // half of 46 dp (60.5 px at 420 dpi) rounds the card's corners into a
                        // circle.
                        title.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setRadius(dpToPx(46) / 2);

                        BridaNor.loadProfileImage(imageView, image, data);

                        message.setText(AppStorage.getStringRes(activity, R.string.message_new_from) + username);
                        break;
                    case PageNotificationPage:
                    case PageNotificationNotification:
                        text = "";
                        String pageTitle = "";
                        String username2 = "";

                        int postType = 0;

                        if (data.containsKey("postType")) {
                            postType = Integer.parseInt(data.get("postType"));
                        }

                        if (data.containsKey("pageTitle")) {
                            pageTitle = data.get("pageTitle");
                        }

                        if (data.containsKey("postUsername")) {
                            username2 = data.get("postUsername");
                        }

                        // Post types 21, 22 and 23 each build two lines: the page title, bold at
                        // 14 dp (the true flag means dip units), a newline, then the action line
                        // at 12 dp. Any other post type shows the raw "text" value.
                        switch (postType) {
                            case 21:
                                SpannableStringBuilder spannableString2 = new SpannableStringBuilder(pageTitle);
                                spannableString2.setSpan(new AbsoluteSizeSpan(14,true), 0, pageTitle.length(), 0);
                                spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 0, pageTitle.length(), 0);

                                text = username2 + " posted a new message";
                                SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
                                spannableString.setSpan(new AbsoluteSizeSpan(12,true), 0, text.length(), 0);

                                spannableString2.append("\n").append(spannableString);

                                message.setText(spannableString2);
                                break;
                            case 22:
                                spannableString2 = new SpannableStringBuilder(pageTitle);
                                spannableString2.setSpan(new AbsoluteSizeSpan(14,true), 0, pageTitle.length(), 0);
                                spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 0, pageTitle.length(), 0);

                                text = username2 + " replied to a post";
                                spannableString = new SpannableStringBuilder(text);
                                spannableString.setSpan(new AbsoluteSizeSpan(12,true), 0, text.length(), 0);

                                spannableString2.append("\n").append(spannableString);

                                message.setText(spannableString2);
                                break;
                            case 23:
                                spannableString2 = new SpannableStringBuilder(pageTitle);
                                spannableString2.setSpan(new AbsoluteSizeSpan(14,true), 0, pageTitle.length(), 0);
                                spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 0, pageTitle.length(), 0);

                                text = username2 + " tagged you in a post";
                                spannableString = new SpannableStringBuilder(text);
                                spannableString.setSpan(new AbsoluteSizeSpan(12,true), 0, text.length(), 0);

                                spannableString2.append("\n").append(spannableString);

                                message.setText(spannableString2);
                                break;
                            default:
                                message.setText(data.get("text"));
                        }
                        break;
                }
            }

            /* Update status at runtime for UI */
            BridaNor.refreshActivities(type, notificationId);

            if (dryRun) {
                return true;
            }

            // Attached only now, after every text and image is set, so it appears fully filled.
            contentOverlay.addView(layout);

            // The slide runs from the top margin the layout was inflated with to 22 dp. For
            // example, an inflated margin of -150 px at 420 dpi gives a target of 58 px and a
            // delta of 208 px.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();

            int currentMargin = layoutParams.topMargin;
            int newMargin = (int) BridaNor.dpToPx(22);

            final int delta = newMargin - currentMargin;
            final int oldMargin = currentMargin;
            final int desiredMargin = newMargin;
            final RelativeLayout itemLayout = layout;

            // The tag holds the margin slideUp starts from as a string; the swipe handlers
            // overwrite it with the current margin so a retract started mid-slide begins where the
            // banner is.
            layout.setTag(newMargin + "");

            // Moves the banner by changing topMargin on each frame and requesting layout, rather
            // than by translating the view.
            final Animation slideDown = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int marginHeight = Math.round(oldMargin + (delta * interpolatedTime));

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemLayout.getLayoutParams();

                    layoutParams.topMargin = marginHeight;

                    itemLayout.requestLayout();
                }
            };

            slideDown.setDuration(500);

            layout.startAnimation(slideDown);

            // Runs the margin back from the tag value to the original as time goes from 0 to 1.
            // With a tag of 58 and an original of -150, the midpoint gives -150 + 208 × 0.5 = -46.
            final Animation slideUp = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int endHeight = desiredMargin;

                    if (itemLayout.getTag() != null) {
                        try {
                            endHeight = Integer.parseInt(itemLayout.getTag().toString());
                        } catch(Exception ignored) {}
                    }

                    int startHeight = oldMargin;
                    int diff = endHeight - startHeight;

                    int marginHeight = Math.round(startHeight + (diff * (1.0f - interpolatedTime)));

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)itemLayout.getLayoutParams();

                    layoutParams.topMargin = marginHeight;

                    itemLayout.requestLayout();
                }
            };

            final NotificationType typeFinal = type;

            // When the retract ends, removal is posted to the container's queue, so the view
            // leaves after the current animation callback instead of during it.
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    BridaNor.setNotificationShowing(false);

                    contentOverlay.post(new Runnable() {
                        @Override
                        public void run() {
                            contentOverlay.removeView(itemLayout);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            // The 2500 ms start offset keeps the banner in place for about 2.5 s after it slides
            // in, so a banner that is left alone lasts roughly 3.5 s.
            slideUp.setDuration(500);
            slideUp.setStartOffset(2500);

            // After sliding in, the retract starts unless a swipe or tap already started it, in
            // which case only the flag is cleared.
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!slideUp.hasStarted()) {
                        itemLayout.startAnimation(slideUp);
                    } else {
                        BridaNor.setNotificationShowing(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            // All three swipe directions dismiss the same way. Cancelling slideDown while it runs
            // fires its end listener, which attaches slideUp if it has not started, and the zero
            // offset makes it retract at once. If any step throws, the view is removed directly.
            layout.setOnTouchListener(new GestureTouchListener(getContext()) {
                @Override
                public void onSwipeRight() {
                    BridaNor.setNotificationShowing(false);

                    try {
                        itemLayout.setTag(((ViewGroup.MarginLayoutParams)itemLayout.getLayoutParams()).topMargin + "");
                    } catch (Exception ignored) {
                    }

                    try {
                        slideUp.setStartOffset(0);
                        slideDown.cancel();
                        slideUp.start();
                    } catch (Exception e) {
                        contentOverlay.removeView(itemLayout);
                    }
                }

                @Override
                public void onSwipeLeft() {
                    BridaNor.setNotificationShowing(false);

                    try {
                        itemLayout.setTag(((ViewGroup.MarginLayoutParams)itemLayout.getLayoutParams()).topMargin + "");
                    } catch (Exception ignored) {
                    }

                    try {
                        slideUp.setStartOffset(0);
                        slideDown.cancel();
                        slideUp.start();
                    } catch (Exception e) {
                        contentOverlay.removeView(itemLayout);
                    }
                }

                @Override
                public void onSwipeUp() {
                    BridaNor.setNotificationShowing(false);

                    try {
                        itemLayout.setTag(((ViewGroup.MarginLayoutParams)itemLayout.getLayoutParams()).topMargin + "");
                    } catch (Exception ignored) {
                    }

                    try {
                        slideUp.setStartOffset(0);
                        slideDown.cancel();
                        slideUp.start();
                    } catch (Exception e) {
                        contentOverlay.removeView(itemLayout);
                    }
                }

                // A tap opens the target first, then retracts the banner at once whether or not
                // the retract had already begun.
                @Override
                public void onSingleTap() {
                    super.onSingleTap();

                    BridaNor.openNotification(data, typeFinal);

                    try {
                        if (!slideUp.hasStarted()) {
                            // If animation hasn't started
                            slideUp.setStartOffset(0);

                            itemLayout.startAnimation(slideUp);
                        } else {
                            slideUp.setStartOffset(0);
                        }
                    } catch (Exception ignored) {
                    }

                    BridaNor.setNotificationShowing(false);
                }
            });
        } catch(Exception ignored) {
            // Any failure, such as a bad number in the payload or a missing view, leaves no banner
            // and clears the flag so later notifications are not held back.
            BridaNor.setNotificationShowing(false);
        }

        return false;
    }

    /**
     * The only font getter that checks the context: it returns null instead of throwing when no
     * context exists, so callers such as setTypeface may get null.
     */
    public static Typeface getIconFont() {
        if (lineIcons == null) {
            if (BridaNor.getContext() == null) {
                return null;
            }

            lineIcons = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/bridanor.ttf");
        }

        return lineIcons;
    }

    /**
     * Unlike dpToPx this uses the context's metrics, so the user's font scale applies, and the
     * cast truncates. Example: 14 sp at density 2.625 with scale 1.0 is 36.75, giving 36.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * One shared cache built on first use with the application context; unlike the result and
     * video caches it takes no user id.
     */
    public static CacheDatabase getCacheDatabase() {
        if (cacheDatabase == null) {
            cacheDatabase = new CacheDatabase(BridaNor.getContext());
        }

        return cacheDatabase;
    }

    /**
     * Makes sure the SKU details are loaded. If the client is already connected (state 2) it goes
     * straight to ensureSkuDetails; otherwise it connects first and continues only when setup
     * returns OK (0). A disconnect is ignored, and nothing reconnects.
     */
    public static void checkProStatus() {
        BillingClient billingClient = null;

        try {
            billingClient = BridaNor.getBillingClient();

            // 2: the billing client is already connected
            if (billingClient.getConnectionState() == 2) {
                BridaNor.ensureSkuDetails();
            } else {
                // Connect first, then query the SKU details
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        if (result.getResponseCode() == 0) {
                            BridaNor.ensureSkuDetails();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        } catch(Exception ignored) {}
    }

    /**
     * Double-checked creation under the class lock, keyed to the user id at first use;
     * releaseManagers closes it so the next call builds one for whoever is logged in.
     */
    public static ResultCacheDatabase getResultCache() {
        if (resultCache == null) {
            synchronized (BridaNor.class) {
                if (resultCache == null) {
                    resultCache = new ResultCacheDatabase(getContext(), AccountManager.getUserId());
                }
            }
        }

        return resultCache;
    }

    /**
     * Replaces any earlier upload state with a fresh one at zero progress, then asks every started
     * BaseActivity to show its progress view.
     */
    public static void startPagePost(int pageId, int pageMessageId) {
        uploadStatus = new BridaNor.PagePostUpload();

        uploadStatus.pageId = pageId;
        uploadStatus.pageMessageId = pageMessageId;
        uploadStatus.progress = 0.0f;

        for(Activity activity : BridaNor.startedActivities) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).showUploadProgress();
            }
        }
    }

    /**
     * Both getters build an OkHttpClient through ApiClient.createClient(null) on first use and
     * then keep it; the two clients are separate instances.
     */
    public static OkHttpClient getPrimaryClient() {
        if (primaryClient == null) {
            primaryClient = ApiClient.createClient(null);
        }

        return primaryClient;
    }

    /**
     * Needs an active upload, since uploadStatus is read without a null check. It stops every
     * registered upload thread, sends the cancel request with no callback, then runs
     * finishPagePost to clear the state and the progress views.
     */
    public static void cancelPagePost() {
        for (PageNewMessageActivity.MediaUploadThread thread : uploadStatus.cancelables) {
            thread.cancelUploads();
        }

        Map params = new HashMap<>();

        params.put("pageId", uploadStatus.pageId);
        params.put("pageMessageId", uploadStatus.pageMessageId);

        ApiClient.request("cancelPagePost", params, null);

        BridaNor.finishPagePost();
    }

    public static OkHttpClient getSecondaryClient() {
        if (secondaryClient == null) {
            secondaryClient = ApiClient.createClient(null);
        }

        return secondaryClient;
    }

    /* Subscribe to remote config notifications */
    private static void subscribeRemoteConfigTopic() {
        // Subscribes to the topic that remote config push messages use; failures are ignored.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("Push_RemoteConfig_Android");
        } catch (Exception ignored) {

        }
    }

    /**
     * Id 0 gets the tall 180 dp banner and any other id 60 dp; at 420 dpi that is 473 px against
     * 158 px.
     */
    public static float getNotificationHeight(int notificationId) {
        if (notificationId == 0) {
            return BridaNor.dpToPx(180);
        }

        return BridaNor.dpToPx(60);
    }

    /**
     * One RNCryptorNative is created on first use and shared.
     */
    public static RNCryptorNative getCryptor() {
        if (cryptor == null) {
            cryptor = new RNCryptorNative();
        }

        return cryptor;
    }

    /**
     * Returns "" for a null or empty name or for one that is not stored. An entry marked
     * removeAfterRead is removed before its text is returned, so a second call gets "".
     */
    public static String takeCachedValue(String name) {
        String result = "";

        if (name != null && name.length() > 0 && cachedValues.containsKey(name)) {
            CachedValue value = cachedValues.get(name);

            if (value.removeAfterRead) {
                cachedValues.remove(name);
            }

            result = value.text;
        }

        return result;
    }

    /**
     * One-shot entries always overwrite; a persistent entry is stored only when the name is free.
     * After storing "a" persistently, a persistent "b" is ignored, while a one-shot "c" replaces
     * it and is gone after one read.
     */
    public static void cacheValue(String name, CachedValue cachedValue) {
        if (cachedValue.removeAfterRead || !cachedValues.containsKey(name)) {
            cachedValues.put(name, cachedValue);
        }
    }

    /**
     * Same command-to-type mapping as showNotification, without parsing ids or touching views; the
     * default label sits on "message", so unknown commands come back as NewMessage.
     */
    public static BridaNor.NotificationType parseNotificationType(Map<String, String> data) {
        String typeName = "";
        BridaNor.NotificationType type = BridaNor.NotificationType.NewMessage;

        if (data.containsKey("command")) {
            typeName = data.get("command");
        }

        switch (typeName) {
            default:
            case "message":
                type = BridaNor.NotificationType.NewMessage;
                break;
            case "test-message":
                type = BridaNor.NotificationType.NewTestMessage;
                break;
            case "friends":
                String subCommand = "";

                if (data.containsKey("subcommand")) {
                    subCommand = data.get("subcommand");
                }

                if (subCommand.equalsIgnoreCase("requested")) {
                    type = BridaNor.NotificationType.FriendRequest;
                } else {
                    type = BridaNor.NotificationType.FriendAccepted;
                }

                break;
            case "newdevice":
                type = BridaNor.NotificationType.NewDevice;
                break;
            case "screenshot":
                type = BridaNor.NotificationType.Screenshot;
                break;
            case "page":
                type = BridaNor.NotificationType.PageNotificationPage;

                if (data.containsKey("load") && data.get("load").equals("1")) {
                    type = BridaNor.NotificationType.PageNotificationNotification;
                }

                break;
        }

        return type;
    }

    /**
     * The four getters below follow the same lazy pattern, each caching its Typeface in its own
     * field after the first asset read, and each needs getContext() to be non-null.
     */
    public static Typeface getObviouslyCondensedBold() {
        if (obviouslyCondensedBold == null) {
            obviouslyCondensedBold = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/Obviously-Condensed-Bold.otf");
        }

        return obviouslyCondensedBold;
    }

    public static Typeface getObviouslyCondensedSemiBold() {
        if (obviouslyCondensedSemiBold == null) {
            obviouslyCondensedSemiBold = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/Obviously-Consensed-SemiBold.otf");
        }

        return obviouslyCondensedSemiBold;
    }

    public static Typeface getObviouslyNarrow() {
        if (obviouslyNarrow == null) {
            obviouslyNarrow = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/Obviously-Narrow.otf");
        }

        return obviouslyNarrow;
    }

    public static Typeface getObviouslyNarrowMedium() {
        if (obviouslyNarrowMedium == null) {
            obviouslyNarrowMedium = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/Obviously-Narrow-Medium.otf");
        }

        return obviouslyNarrowMedium;
    }

    public static Typeface getObviouslyNarrowSemiBold() {
        if (obviouslyNarrowSemiBold == null) {
            obviouslyNarrowSemiBold = Typeface.createFromAsset(BridaNor.getContext().getAssets(), "fonts/Obviously-Narrow-SemiBold.otf");
        }

        return obviouslyNarrowSemiBold;
    }

    public static Connection getConnection() {
        return BridaNor.connection;
    }

    /* Get stored serial number */
    private static String getStoredSerial() {
        // Get serial number saved in prefs
        try {
            // Reads the value saveSerial wrote; an empty string counts as nothing stored, and so
            // does any exception, both giving null.
            SharedPreferences prefs = BridaNor.getContext().getSharedPreferences("datserial", MODE_PRIVATE);
            String storedDeviceId = prefs.getString("serialnumber", "");

            if (!storedDeviceId.equalsIgnoreCase("")) {
                return storedDeviceId;
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * The first call builds one DevicePreferences from the context it is given and the device
     * serial. Later calls return that object and ignore their context. If building throws, null
     * comes back, and the next call tries again.
     */
    public static SharedPreferences getPreferences(Context context) {
        try { // just in case
            if (preferences == null) {
                preferences = new DevicePreferences(context, BridaNor.getSerialNumber());
            }

            return preferences;
        } catch(Exception ignored) {

        }

        return null;
    }

    public static boolean isForceOffline() {
        return forceOffline;
    }

    /**
     * Same double-checked, per-user pattern as getResultCache.
     */
    public static VideoCacheDatabase getVideoCache() {
        // Released together with the result cache in releaseManagers.
        if (videoCache == null) {
            synchronized (BridaNor.class) {
                if (videoCache == null) {
                    videoCache = new VideoCacheDatabase(getContext(), AccountManager.getUserId());
                }
            }
        }

        return videoCache;
    }

    /**
     * Asks the visible screen to reload what a notification changed. Matches are on exact classes,
     * so subclasses are skipped, and chats and pages reload only when their id equals
     * notificationId. The NotificationActivity and MainActivity checks above the switch run for
     * every type, so for chat and friend types MainActivity fetches its unread count twice.
     */
    private static void refreshActivities(BridaNor.NotificationType type, int notificationId) {
        if (BridaNor.visibleActivity.getClass().equals(NotificationActivity.class)) {
            ((NotificationActivity) BridaNor.visibleActivity).startRefresh();
        }

        if (BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
            ((MainActivity) BridaNor.visibleActivity).fetchUnreadCount();
        }

        switch (type) {
            case NewMessage:
                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                    MainActivity activity = (MainActivity) BridaNor.visibleActivity;

                    activity.requestMessages();
                    activity.fetchUnreadCount();
                }

                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(MessageActivity.class)) {
                    MessageActivity activity = (MessageActivity) BridaNor.visibleActivity;

                    if (activity.getGroupId() == notificationId) {
                        activity.fetchMessages(true);
                    }
                }

                break;
            case PageNotificationNotification:
            case PageNotificationPage:
                if (BridaNor.visibleActivity != null) {
                    if (BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                        MainActivity activity = (MainActivity) visibleActivity;

                        activity.fetchPages();
                    }

                    if (BridaNor.visibleActivity.getClass().equals(PagesActivity.class)) {
                        PagesActivity activity = (PagesActivity) visibleActivity;

                        activity.fetchPages();
                    }

                    if (BridaNor.visibleActivity.getClass().equals(PageActivity.class)) {
                        PageActivity activity = (PageActivity) visibleActivity;

                        if (activity.pageId == notificationId) {
                            activity.refreshAll();
                        }
                    }
                }
                break;
            case FriendRequest:
            case FriendAccepted:
                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                    MainActivity activity = (MainActivity) visibleActivity;

                    activity.requestMessages();
                    activity.fetchUnreadCount();

                    // The friends tab fragment is cast straight to FriendsNewFragment whenever it
                    // exists.
                    Fragment fragment = activity.getFriendsFragment();

                    if (fragment != null) {
                        FriendsNewFragment friendsFragment = (FriendsNewFragment) fragment;

                        friendsFragment.refreshFriends();
                    }
                }

                if (BridaNor.visibleActivity != null && visibleActivity.getClass().equals(MessageActivity.class)) {
                    MessageActivity activity = (MessageActivity) BridaNor.visibleActivity;

                    activity.loadFriendStatus();
                }
                break;
            case Screenshot:
                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                    MainActivity activity = (MainActivity) BridaNor.visibleActivity;

                    activity.requestMessages();
                    activity.fetchUnreadCount();

                    activity.checkScreenshots();
                }
                break;
            case NewDevice:
                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(SettingsActivity.class)) {
                    SettingsActivity activity = (SettingsActivity) BridaNor.visibleActivity;

                    activity.refreshDevices();
                }
                break;
        }
    }

    /**
     * Acts only on purchases in the purchased state (1) that are not acknowledged yet; pending and
     * already acknowledged ones are skipped. The first SKU decides the route: the anonymous post
     * goes to its own handler, and anything else is reported to the server and acknowledged right
     * after the request is queued, without waiting for the reply.
     */
    private static void processPurchase(Purchase purchase) {
        try {
            // 1: purchased
            if (purchase.getPurchaseState() == 1) {
                // Acknowledge purchase if not done
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    List<String> products = purchase.getSkus();
                    String productId = products.get(0);

                    if (productId.equalsIgnoreCase("post.score.anonymous")) {
                        BridaNor.acknowledgeAnonymousPurchase(purchase, acknowledgePurchaseParams);

                        return;
                    }

                    Map params = new HashMap<>();

                    try {
                        // Filled inside one try: if a getter throws, for example when no account
                        // identifiers are attached, the remaining keys are left out but the
                        // request is still sent.
                        params.put("productSku", productId);
                        params.put("orderId", purchase.getOrderId());
                        params.put("packageName", purchase.getPackageName());
                        params.put("state", purchase.getPurchaseState() + "");
                        params.put("payload", purchase.getDeveloperPayload());
                        params.put("token", purchase.getPurchaseToken());
                        params.put("autoRenewing", purchase.isAutoRenewing() ? "1" : "0");
                        params.put("data", purchase.getAccountIdentifiers().getObfuscatedAccountId() + ":" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        params.put("signature", purchase.getSignature());
                    } catch(Exception ignored) {}

                    ApiClient.request("pro-android", params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            if (response != null && response.getClass() == JSONObject.class) {
                                try {
                                    JSONObject result = ((JSONObject)response);

                                    boolean pro = false;
                                    int proLevel = 0;
                                    int videosAvailable = 0;
                                    int videosMax = 0;

                                    if (result.has("pro")) {
                                        pro = ApiClient.toBoolean(result.get("pro"));
                                    }

                                    if (result.has("level")) {
                                        proLevel = result.getInt("level");
                                    }

                                    if (result.has("videosAllowed")) {
                                        videosMax = result.getInt("videosAllowed");
                                    }

                                    if (result.has("videosUsed")) {
                                        videosAvailable = result.getInt("videosUsed");
                                    }

                                    // Keys missing from the reply keep their defaults, so such a
                                    // reply resets the account to non-pro, level 0 and zero videos
                                    // before the pro callback runs.
                                    AccountManager.setPro(pro);
                                    AccountManager.setVideosUsed(videosAvailable);
                                    AccountManager.setVideosMax(videosMax);
                                    AccountManager.setProLevel(proLevel);

                                    /* Trigger the pro callback */
                                    new ProView.ProActiveCallback().call();
                                } catch (Exception e) { }
                            }
                        }

                        @Override
                        public void onError(VolleyError apiError) {
                        }
                    });

                    BridaNor.purchaseClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }
            }
        } catch(Exception ignored) {}
    }

    /**
     * Reaching exactly zero stamps idleSince with elapsedRealtime; any other result, including a
     * move from 2 to 1 or below zero, sets it back to -1.
     */
    public static void decrementActivityCount() {
        BridaNor.activeCount--;

        if (BridaNor.activeCount == 0) {
            BridaNor.idleSince = SystemClock.elapsedRealtime();
        } else {
            BridaNor.idleSince = -1;
        }
    }

    /**
     * Does not touch idleSince; the next decrement rewrites it either way.
     */
    public static void incrementActivityCount() {
        BridaNor.activeCount++;
    }

    /**
     * On API 23 and up the device counts as asleep when in doze or not interactive; on API 20–22
     * only interactivity counts, and older versions use screen-on.
     */
    public static boolean isDeviceAsleep(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean deviceActive = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The device is in active use if the device is not in idle mode and is interactive.
            deviceActive = !powerManager.isDeviceIdleMode() && powerManager.isInteractive();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            deviceActive = powerManager.isInteractive();
        } else {
            //noinspection deprecation
            deviceActive = powerManager.isScreenOn();
        }

        return !deviceActive;
    }

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so the field is nulled to let
     * startPingTimer build a new one.
     */
    public static void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.purge();
            pingTimer.cancel();

            pingTimer = null;
        }
    }

    /**
     * Called on creation, so startedActivities holds created activities; video calls are left out
     * of it so stack unwinding never finishes them.
     */
    private void addActivity(Activity activity) {
        if (!activity.getClass().equals(VideoCallActivity.class)) {
            BridaNor.startedActivities.add(activity);
        }

        BridaNor.allActivities.add(activity);
    }

    /**
     * Runs when a banner is tapped, on the main thread. Each type either starts a screen from
     * visibleActivity or walks startedActivities from newest to oldest, finishing screens until it
     * reaches the target. Test messages and screenshots have no case and do nothing.
     */
    public static void openNotification(Map<String, String> data, NotificationType type) {
        Intent intent;
        int notificationId;

        switch (type) {
            // Ids that are missing or not numeric stay 0; each group of fields has its own try so
            // one bad value does not wipe out the others.
            case PageNotificationPage:
                notificationId = 0;

                try {
                    if (data.containsKey("pageId")) {
                        notificationId = Integer.parseInt(data.get("pageId"));
                    }
                } catch (Exception e) { }

                int tier = 0;
                int loadMessage = 0;
                int loadComment = 0;
                int messageId = 0;
                int commentId = 0;
                int parentMessageId = 0;

                try {
                    loadMessage = Integer.parseInt(data.get("loadMessage"));

                    if (loadMessage == 1) {
                        // Get messageId
                        messageId = Integer.parseInt(data.get("messageId"));
                    }
                } catch(Exception ignore) {}

                try {
                    if (data.containsKey("tier")) {
                        tier = Integer.parseInt(data.get("tier"));
                    }

                    if (data.containsKey("replyMessageId")) {
                        commentId = Integer.parseInt(data.get("replyMessageId"));
                    }

                    if (data.containsKey("parentMessageId")) {
                        parentMessageId = Integer.parseInt(data.get("parentMessageId"));
                    }
                } catch(Exception ignore) {}

                try {
                    loadComment = Integer.parseInt(data.get("loadComment"));
                } catch(Exception ignore) {}

                // Tier 1 keeps the reply id, tier 2 uses the parent id
                if (loadMessage != 1 || loadComment != 1) {
                    // A comment id is kept only when both loadMessage and loadComment are 1. For
                    // example, with replyMessageId 50 and parentMessageId 40, tier 1 keeps 50,
                    // tier 2 gives 40 and tier 3 gives 0; with loadComment 0 the result is always
                    // 0.
                    commentId = 0;
                } else if (tier == 2) {
                    commentId = parentMessageId;
                } else if (tier != 1) {
                    commentId = 0;
                }

                BridaNor.openPageWithComment(notificationId, messageId, commentId);
                break;
            case PageNotificationNotification:
                try {
                    intent = new Intent(BridaNor.visibleActivity, NotificationActivity.class);
                    BridaNor.visibleActivity.startActivity(intent);
                } catch(Exception ignored) {}
                break;
            // If the main screen is visible the chat opens over it. Otherwise the stack is
            // unwound: reaching MainActivity opens the chat, while a MessageActivity for the same
            // group refreshes and stops the walk. Example: stack [Main, Pages, Message(5)] with
            // gid 7 finishes Message(5) and Pages, then opens chat 7.
            case NewMessage:
                if (BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                    try {
                        intent = new Intent(BridaNor.visibleActivity, MessageActivity.class);
                        intent.putExtra("groupId", Integer.parseInt(data.get("gid")));

                        if (data.containsKey("isGroup")) {
                            intent.putExtra("isGroup", Integer.parseInt(data.get("isGroup")) == 1);
                        }

                        if (data.containsKey("groupMembersCount")) {
                            intent.putExtra("groupMembersCount", Integer.parseInt(data.get("groupMembersCount")));
                        }

                        if (data.containsKey("displayText")) {
                            intent.putExtra("userName", data.get("displayText"));
                        }

                        if (data.containsKey("username")) {
                            intent.putExtra("userUsername", data.get("username"));
                        }

                        BridaNor.visibleActivity.startActivity(intent);
                    } catch(Exception ignored) {}

                    return;
                }

                for (int i = BridaNor.startedActivities.size() - 1; i >= 0; i--) {
                    Activity activity = BridaNor.startedActivities.get(i);

                    if (activity.getClass().equals(MainActivity.class)) {
                        try {
                            intent = new Intent(BridaNor.visibleActivity, MessageActivity.class);
                            intent.putExtra("groupId", Integer.parseInt(data.get("gid")));

                            if (data.containsKey("isGroup")) {
                                intent.putExtra("isGroup", Integer.parseInt(data.get("isGroup")) == 1);
                            }

                            if (data.containsKey("groupMembersCount")) {
                                intent.putExtra("groupMembersCount", Integer.parseInt(data.get("groupMembersCount")));
                            }

                            if (data.containsKey("displayText")) {
                                intent.putExtra("userName", data.get("displayText"));
                            }

                            if (data.containsKey("username")) {
                                intent.putExtra("userUsername", data.get("username"));
                            }

                            BridaNor.visibleActivity.startActivity(intent);
                        } catch (Exception ignored) {
                        }

                        break;
                    }

                    if (activity.getClass().equals(MessageActivity.class)) {
                        MessageActivity messageActivity = (MessageActivity) activity;

                        // This parse is outside any try, so a missing or non-numeric gid throws
                        // out of openNotification.
                        if (messageActivity.getGroupId() == Integer.parseInt(data.get("gid"))) {
                            messageActivity.fetchMessages(true);

                            BridaNor.restartIfVideoCall(messageActivity);

                            break;
                        } else {
                            activity.finish();
                        }
                    } else if (!activity.getClass().equals(VideoCallActivity.class)) {
                        activity.finish();
                    }
                }
                break;
            // Same unwinding for friend events: MainActivity switches to its friends tab only when
            // that fragment is added, and a FriendsActivity on the way refreshes and ends the
            // walk.
            case FriendRequest:
            case FriendAccepted:
                if (BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
                    try {
                        MainActivity activity = (MainActivity) BridaNor.visibleActivity;
                        Fragment fragment = activity.getFriendsFragment();

                        if (fragment != null && fragment.isAdded()) {
                            activity.showFriendsTab();
                        }
                    } catch (Exception ignored) {
                    }

                    return;
                }

                for (int i = BridaNor.startedActivities.size() - 1; i >= 0; i--) {
                    Activity activity = BridaNor.startedActivities.get(i);

                    if (activity.getClass().equals(MainActivity.class)) {
                        try {
                            MainActivity mainActivity = (MainActivity) activity;
                            Fragment fragment = mainActivity.getFriendsFragment();

                            if (fragment != null && fragment.isAdded()) {
                                mainActivity.showFriendsTab();
                            }
                        } catch (Exception ignored) {
                        }

                        break;
                    }

                    if (activity.getClass().equals(FriendsActivity.class)) {
                        FriendsActivity friendsActivity = (FriendsActivity) activity;

                        friendsActivity.refreshFriends();

                        BridaNor.restartIfVideoCall(friendsActivity);

                        break;
                    } else if (!activity.getClass().equals(VideoCallActivity.class)) {
                        activity.finish();
                    }
                }
                break;
            // Opens settings with "setting" set to "device", which SettingsActivity reads.
            case NewDevice:
                try {
                    intent = new Intent(BridaNor.visibleActivity, SettingsActivity.class);
                    intent.putExtra("setting", "device");

                    BridaNor.visibleActivity.startActivity(intent);
                } catch(Exception ignored) {}
                break;
        }
    }

    /**
     * Updates one screen's connectivity UI. The offline title's first character is drawn in the
     * icon font, and this view is looked up on visibleActivity, not on the activity argument. Then
     * the public no-argument method named by name is invoked on the activity, and the matching
     * BaseActivity callback runs, with offline skipped while the device is idle. Empty title text
     * makes setSpan throw, and the catch also skips the reflective call.
     */
    private static void updateOfflineUi(Activity activity, boolean isOnline, String name) {
        try {
            TextView titleTextView = BridaNor.visibleActivity.findViewById(R.id.bridaNorOfflineTitle);

            if (titleTextView != null && !isOnline) {
                // Draw the leading character with the icon font
                String originalText = titleTextView.getText().toString();
                SpannableStringBuilder builder = new SpannableStringBuilder(originalText);

                builder.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                titleTextView.setText(builder);
            }

            BridaNor.invokeActivityMethod(activity, name);
        } catch(Exception ignored) { }

        try {
            BaseActivity baseActivity = (BaseActivity) activity;

            if (BridaNor.onlineMode) {
                baseActivity.onOnlineMode();
            } else if (!BridaNor.deviceIdle) {
                baseActivity.onOfflineMode();
            }
        } catch(Exception ignored) {}
    }

    /**
     * A page with no comment to focus.
     */
    public static void openPage(int pageId, int messageId) {
        BridaNor.openPageWithComment(pageId, messageId, 0);
    }

    /**
     * When a video call is in front, the given screen is brought above it with restartActivity.
     */
    public static void restartIfVideoCall(Activity activity) {
        if (BridaNor.latestActivity.getClass().equals(VideoCallActivity.class)) {
            BridaNor.restartActivity(activity);
        }
    }

    /**
     * From the main screen a PageActivity is simply started. Otherwise the stack is unwound newest
     * first: MainActivity starts the page, other PageActivity screens are finished, and a
     * PageActivity already showing this page is reused. On reuse the message and comment focus is
     * chosen by which calls succeed, and an id of 0 means nothing to focus.
     */
    public static void openPageWithComment(int pageId, int messageId, int commentId) {
        if (!BridaNor.visibleActivity.getClass().equals(MainActivity.class)) {
            for (int i = BridaNor.startedActivities.size() - 1; i >= 0; i--) {
                Activity activity = BridaNor.startedActivities.get(i);

                if (activity.getClass().equals(MainActivity.class)) {
                    try {
                        Intent intent = new Intent(activity, PageActivity.class);

                        intent.putExtra("pageId", pageId);
                        intent.putExtra("messageId", messageId);
                        intent.putExtra("commentId", commentId);

                        activity.startActivity(intent);
                    } catch(Exception ignored) {}

                    break;
                }

                if (activity.getClass().equals(PageActivity.class)) {
                    PageActivity pageActivity = (PageActivity) activity;

                    if (pageActivity.pageId == pageId) {
                        pageActivity.reloadIfLoaded();

                        BridaNor.restartIfVideoCall(pageActivity);

                        /* Check if message currently being shown */
                        if (messageId > 0 && pageActivity.refreshMessageIfShown(messageId, true, commentId)) {
                            // The message was refreshed in place, so only the comment focus is
                            // left; syncSelectedMessages runs when closeMatchingMessage reports no
                            // match.
                            if (commentId > 0) {
                                if (!pageActivity.closeMatchingMessage(messageId, commentId)) {
                                    pageActivity.syncSelectedMessages(messageId, commentId);
                                }
                            }
                        } else {
                            // The message was not on screen: the top message is hidden, then the
                            // comment or the message itself is shown.
                            pageActivity.hideTopMessage();

                            if (messageId > 0) {
                                if (commentId > 0) {
                                    pageActivity.syncSelectedMessages(messageId, commentId);
                                } else {
                                    pageActivity.showMessage(messageId);
                                }
                            }
                        }

                        break;
                    } else {
                        activity.finish();
                    }
                } else if (!activity.getClass().equals(VideoCallActivity.class)) {
                    activity.finish();
                }
            }

            return;
        }

        try {
            Intent intent = new Intent(BridaNor.visibleActivity, PageActivity.class);

            intent.putExtra("pageId", pageId);
            intent.putExtra("messageId", messageId);
            intent.putExtra("commentId", commentId);

            BridaNor.visibleActivity.startActivity(intent);
        } catch(Exception ignored) {}
    }

    /**
     * The non-forced form: nothing happens unless the mode actually changes.
     */
    public static void setOnline(boolean isOnline, String name) {
        BridaNor.setOnlineMode(isOnline, name, false);
    }

    /**
     * The server confirms the anonymous post order by order id and purchase token. A true "result"
     * reopens the score view only when a PageActivity is visible and its view is already visible.
     * The purchase is acknowledged right after the request is queued.
     */
    private static void acknowledgeAnonymousPurchase(Purchase purchase, AcknowledgePurchaseParams acknowledgePurchaseParams) {
        if (purchase != null && acknowledgePurchaseParams != null) {
            // Custom handler if user bought anonymous post sku
            Map params = new HashMap<>();

            try {
                params.put("orderId", purchase.getOrderId());
                params.put("purchaseToken", purchase.getPurchaseToken());
            } catch(Exception ignored) {

            }

            ApiClient.request("purchaseAnonymous", params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    if (response != null && response.getClass() == JSONObject.class) {
                        try {
                            JSONObject result = ((JSONObject)response);
                            boolean success = result.getBoolean("result");

                            if (success) {
                                if (BridaNor.visibleActivity != null && BridaNor.visibleActivity.getClass().equals(PageActivity.class)) {
                                    PageActivity activity = (PageActivity) BridaNor.visibleActivity;

                                    if (activity.postScoreView != null && activity.postScoreView.getVisibility() == View.VISIBLE) {
                                        activity.postScoreView.show();
                                    }
                                }
                            }
                        } catch(Exception ignored) {}
                    }
                }

                @Override
                public void onError(VolleyError apiError) {

                }
            });

            BridaNor.purchaseClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        }
    }

    /**
     * Acts only on a change of mode or when forcePing is set; onActivityResumed uses forcePing to
     * reapply offline UI to a new screen. Calls from other threads are re-posted to the main
     * looper. A switch to offline can still be vetoed by deferIfBusy(false), which schedules
     * nothing, so the mode stays online until a later recheck.
     */
    public static void setOnlineMode(boolean isOnline, String name, boolean forcePing) {
        if (BridaNor.onlineMode != isOnline || forcePing) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BridaNor.setOnlineMode(isOnline, name, forcePing);
                    }
                });

                return;
            }

            if (!isOnline) {
                if (BridaNor.deferIfBusy(false)) {
                    return;
                }
            }

            BridaNor.onlineMode = isOnline;

            // By default only the latest activity is updated; ApiClient.updateAllActivities widens
            // this to every live activity.
            if (ApiClient.updateAllActivities == false) {
                BridaNor.updateOfflineUi(BridaNor.getLatestActivity(), isOnline, name);
            } else {
                for (Activity activity : BridaNor.allActivities) {
                    BridaNor.updateOfflineUi(activity, isOnline, name);
                }
            }
        }
    }

    /**
     * Needs an active upload. The page id is read before the state is cleared, so PageActivity
     * screens for that page can refresh after every started BaseActivity hides its progress view.
     */
    public static void finishPagePost() {
        int pageId = uploadStatus.pageId;

        uploadStatus = null;

        for(Activity activity : BridaNor.startedActivities) {
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;

                baseActivity.hideUploadProgress();

                if (baseActivity instanceof PageActivity) {
                    PageActivity pageActivity = (PageActivity) baseActivity;

                    if (pageActivity.pageId == pageId) {
                        pageActivity.refreshAll();
                    }
                }
            }
        }
    }

    /**
     * Both logging hooks accept their arguments and discard them, so calls such as the one in
     * pingServer have no effect.
     */
    public static void logDebug(String text) {}

    public static void logDebugPair(String name, String data) {}

    /**
     * getMethod finds only public methods, inherited ones included, with no parameters; a missing
     * method or an exception thrown inside it is swallowed.
     */
    public static void invokeActivityMethod(Activity activity, String methodName) {
        try {
            Method method = activity.getClass().getMethod(methodName);

            if (method != null) {
                method.invoke(activity);
            }
        } catch(Exception e) { }
    }

    /**
     * Progress is total uploaded bytes over total bytes across every file's cover and hidden
     * parts. Example: files of 2+6 MB and 1+1 MB with 2+2 and 1+0 uploaded give 5 of 10 MB, so 0.5
     * and a bar at 50. Needs an active upload; only screens that have both the upload view and the
     * bar are updated.
     */
    public static void updateUploadProgress() {
        long totalBytes = 0;
        long uploadedBytes = 0;

        for(BridaNor.UploadStatus status : BridaNor.uploadStatus.uploadStatuses.values()) {
            totalBytes += status.coverSize + status.hiddenSize;
            uploadedBytes += status.uploadedCoverSize + status.uploadedHiddenSize;
        }

        float progress = (float) uploadedBytes / totalBytes;

        uploadStatus.progress = progress;

        for(Activity activity : startedActivities) {
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;

                if (baseActivity.uploadView != null && baseActivity.uploadProgressBar != null) {
                    baseActivity.uploadProgressBar.setProgress(Math.round(progress * 100));
                }
            }
        }
    }

    /**
     * The one-shot flag is consumed and wins first; after that, any non-zero activeCount counts as
     * suppressed.
     */
    public static boolean isSuppressed() {
        if (BridaNor.suppressNextCheck) {
            BridaNor.suppressNextCheck = false;

            return true;
        }

        return BridaNor.activeCount == 0 ? false : true;
    }

    /**
     * Runs on the ping Timer's thread; it sends the current pingType through ApiClient.send, with
     * no callback.
     */
    private static void pingServer() {
        BridaNor.logDebug("pingServer!");

        Map params = new HashMap<>();
        params.put("type", BridaNor.pingType + "");

        ApiClient.send("pingServer", params);
    }

    /**
     * True for exactly one fixed user id; onActivityCreated uses it to leave FLAG_SECURE off for
     * that account.
     */
    private boolean isSpecialUser() {
        return AccountManager.getUserId() == 21;
    }

    /**
     * The inverse of dpToPx, also rounded: 1080 px at 420 dpi is 411.43, giving 411.
     */
    public static float pxToDp(float px) {
        return Math.round(px / ( Resources.getSystem().getDisplayMetrics().densityDpi / 160f ));
    }

    /**
     * Rechecks connectivity and applies it, but only in the foreground and while the device is
     * awake. Being online applies at once and resets pingType to 0. Going offline passes through
     * deferIfBusy(true), which may schedule a recheck and return. Example: the network drops 1 s
     * after leaving doze, the recheck comes 3500 ms later, and by then the idle window has passed,
     * so offline applies.
     */
    public static void refreshConnectionState() {
        if (BridaNor.isDeviceAsleep(BridaNor.getContext()) || BridaNor.inBackground) {
            return;
        }

        String name;
        boolean isOnline = ApiClient.isConnected();

        if (isOnline) {
            name = "onlineMode";
            ApiClient.handleOnline();

            BridaNor.pingType = 0;
        } else {
            name = "offlineMode";

            if (BridaNor.deferIfBusy(true)) {
                // Busy: a delayed refresh has been scheduled
                return;
            }
        }

        BridaNor.setOnline(isOnline, name);
    }

    /**
     * A request for the sound already playing is ignored; a different sound stops the old one, and
     * a finished player is just released. The raw resource is found by name, and an unknown name
     * (id 0) plays nothing. currentSound is set at once, while the player is built on a new
     * thread.
     */
    public static void playSound(String resName) {
        try {
            if (BridaNor.player != null) {
                if (BridaNor.player.isPlaying()) {
                    if (resName.equalsIgnoreCase(BridaNor.currentSound)) {
                        return;
                    } else {
                        BridaNor.player.stop();
                        BridaNor.player.release();

                        BridaNor.player = null;
                    }
                } else {
                    BridaNor.player.release();

                    BridaNor.player = null;
                }
            }

            int id = BridaNor.getContext().getResources().getIdentifier(resName, "raw", getContext().getPackageName());

            if (id > 0) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            AudioManager audioManager = (AudioManager) BridaNor.getContext().getSystemService(Context.AUDIO_SERVICE);

                            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                            // A logarithmic curve of the ring volume. With a maximum of 7, level 3
                            // gives 1 - ln 4 / ln 7 ≈ 0.29, level 0 gives 0 and level 6 gives 1.
                            float logVolume = (float) (1 - (Math.log(maxVolume - currentVolume) / Math.log(maxVolume)));

                            // Played as a ringtone on the ring stream, so the ringer volume and
                            // settings apply.
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .setLegacyStreamType(AudioManager.STREAM_RING)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .build();

                            // MediaPlayer.create returns null on failure; the next call then
                            // throws, and the catch leaves the field null.
                            int sessionId = audioManager.generateAudioSessionId();

                            BridaNor.player = MediaPlayer.create(BridaNor.getContext(), id, audioAttributes, sessionId);

                            BridaNor.player.setLooping(false);
                            BridaNor.player.setVolume(logVolume, logVolume);
                            BridaNor.player.start();
                        } catch(Exception ignored) {}
                    }
                };

                thread.start();

                BridaNor.currentSound = resName;
            }
        } catch(Exception ignored) {}
    }

    /**
     * Queries only while at least one of the four SKUs is missing; querySkuDetails then asks for
     * all four again.
     */
    public static void ensureSkuDetails() {
        try {
            if (BridaNor.monthlySku == null || BridaNor.yearlySku == null || BridaNor.lifetimeSku == null || BridaNor.anonymousPostSku == null) {
                BridaNor.querySkuDetails();
            }
        } catch(Exception ignored) {}
    }

    /**
     * profileInfo is a JSON array, and only its last entry's values survive the loop. A positive
     * imageId loads the profile image URL through Glide; otherwise a colored avatar drawable is
     * used and the card's elevation is removed. A missing key in any entry throws and leaves the
     * image untouched.
     */
    public static void loadProfileImage(CardView imageView, ImageView image, Map<String, String> data) {
        if (image != null && data.containsKey("profileInfo")) {
            try {
                String profileInfo = data.get("profileInfo");
                JSONArray json = new JSONArray(profileInfo);
                int imageId = 0;
                int userId = 0;
                String textColor = "";
                String bgColor = "";

                for(int i = 0; i < json.length(); i++) {
                    JSONObject entry = json.getJSONObject(i);

                    userId = entry.getInt("uid");
                    imageId = entry.getInt("imageId");
                    textColor = entry.getString("color");
                    bgColor = entry.getString("bgColor");
                }

                if (imageId > 0) {
                    Glide.with(BridaNor.getContext()).load(AccountManager.buildProfileImageUrl(userId, imageId)).into(image);
                } else {
                    if (imageView != null) {
                        imageView.setElevation(0);
                    }

                    image.setImageDrawable(AppStorage.createAvatarDrawable(bgColor, textColor));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * An existing overlay is reused and gets the new call parcel; otherwise one is built on the
     * application context and shown. Construction failures are ignored.
     */
    public static void showOverlay(CallParcel callParcel) {
        if (BridaNor.overlayView != null) {
            BridaNor.overlayView.callParcel = callParcel;
            BridaNor.overlayView.show();
        } else {
            try {
                overlayView = new CallOverlayView(getContext());
                overlayView.callParcel = callParcel;
                overlayView.show();
            } catch(Exception ignored) {}
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the recheck runs on that thread and
     * the caller must have a Looper.
     */
    public static void refreshAfterDelay(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BridaNor.refreshConnectionState();
            }
        }, delay);
    }

    /**
     * Order matters: the instance is set first so getContext works for billing and the
     * initializers. The activity lists are created before the lifecycle callbacks are registered,
     * so the first activity finds them ready. Network and idle monitoring start last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        BridaNor.instance = this;

        initBillingClient();

        try {
            AppInitializer.initialize(this);
        } catch(Exception ignored) {}

        initRemoteConfig();

        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    try {
                        task.isSuccessful();

                        BridaNor.pushToken = task.getResult().getToken();
                    } catch(Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}

        BridaNor.resumedActivities = new ArrayList<>();
        BridaNor.startedActivities = new ArrayList<>();
        BridaNor.allActivities = new ArrayList<>();

        BridaNor.instance.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Every screen except login and splash gets FLAG_SECURE, which blocks screenshots and
            // display on non-secure outputs, unless the special user is logged in.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                BridaNor.this.trackActivity(activity);
                BridaNor.this.addActivity(activity);

                try {
                    if (!(activity instanceof LoginActivity) && !(activity instanceof SplashActivity) && !BridaNor.this.isSpecialUser()) {
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    }
                } catch(Exception ignored) {}
            }

            // Removed from all three lists, so no later walk can reach a destroyed activity.
            @Override
            public void onActivityDestroyed(Activity activity) {
                BridaNor.resumedActivities.remove(activity);
                BridaNor.startedActivities.remove(activity);
                BridaNor.allActivities.remove(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                BridaNor.resumedActivities.remove(activity);
            }

            // Any resume marks the app foreground. When offline, the offline UI is forced onto the
            // new screen and pinging restarts; when online, network state is re-read and the mode
            // rechecked.
            @Override
            public void onActivityResumed(Activity activity) {
                BridaNor.inBackground = false;
                BridaNor.lastResumeTime = System.currentTimeMillis();

                BridaNor.this.trackActivity(activity);

                BridaNor.resumedActivities.add(activity);

                if (!BridaNor.onlineMode) {
                    BridaNor.setOnlineMode(false, "offlineMode", true);
                    BridaNor.startPingTimer();
                } else {
                    ApiClient.refreshNetworkState();

                    BridaNor.refreshConnectionState();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                BridaNor.this.trackActivity(activity);
            }

            // Pause has already taken the activity out of resumedActivities, so the list is empty
            // only when the last visible screen stops. Moving from screen A to B resumes B before
            // A stops, so that does not count as backgrounding.
            @Override
            public void onActivityStopped(Activity activity) {
                BridaNor.resumedActivities.remove(activity);

                // Check if any activities are running
                if (BridaNor.resumedActivities.size() == 0) {
                    // Going to the background stops pings and records the pause time for
                    // LockActivity. It also saves the online mode and the time, which deferIfBusy
                    // checks after the next resume.
                    BridaNor.stopPingTimer();

                    LockActivity.recordPausedTime();
                    BridaNor.onlineBeforeStop = BridaNor.onlineMode;
                    BridaNor.lastStopTime = System.currentTimeMillis();
                    BridaNor.inBackground = true;
                }
            }
        });

        BridaNor.registerNetworkCallback(); // Monitor network
        BridaNor.registerIdleReceiver(); // Monitor device idle state
    }

    /**
     * Upload state for one page post; uploadStatuses holds per-file byte counts that
     * updateUploadProgress sums, and cancelables holds the threads cancelPagePost stops.
     */
    public static class PagePostUpload {
        public int pageId = 0;
        public int pageMessageId = 0;
        public long totalBytes = 0;
        public long uploadedBytes = 0;
        public float progress = 0;
        public Map<String, UploadStatus> uploadStatuses = new HashMap<>();
        public ArrayList<PageNewMessageActivity.MediaUploadThread> cancelables = new ArrayList<>();
    }

    /**
     * Byte counts for one uploaded item, split into a cover part and a hidden part;
     * updateUploadProgress adds both parts to its totals.
     */
    public static class UploadStatus {
        public long coverSize = 0;
        public long uploadedCoverSize = 0;
        public long hiddenSize = 0;
        public long uploadedHiddenSize = 0;

        @Override
        public String toString() {
            return "UploadStatus(coverSize:" + coverSize + ";uploadCoverSize:" + uploadedCoverSize + ";hiddenSize:" + hiddenSize + ";uploadHiddenSize:" + uploadedHiddenSize + ");";
        }
    }

    /**
     * The set of types that showNotification, parseNotificationType, refreshActivities and
     * openNotification switch on; a new value must be handled in each of them.
     */
    public enum NotificationType
    {
        NewMessage,
        FriendRequest,
        FriendAccepted,
        Screenshot,
        NewDevice,
        PageNotificationPage,
        PageNotificationNotification,
        NewTestMessage
    }

    /**
     * One stored string; removeAfterRead makes takeCachedValue drop it on the first read and lets
     * cacheValue overwrite an existing entry with it.
     */
    public static class CachedValue {
        public String text = "";
        public boolean removeAfterRead = false;

        public CachedValue(String text, boolean removeAfterRead) {
            this.text = text;
            this.removeAfterRead = removeAfterRead;
        }
    }
}
