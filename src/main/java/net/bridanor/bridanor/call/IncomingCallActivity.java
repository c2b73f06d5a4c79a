/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen, filling in the
 * caller's name and avatar from the launching intent's extras or its CallParcel. onCreate binds
 * views, reads the intent, renders, sets lock-screen window behaviour, listens for a local
 * broadcast that finishes the screen, and wires the accept and decline buttons. Accepting passes
 * permission and busy-line checks before CallNotifier is told; declining sends a broadcast scoped
 * to this app's package. The shared CallConstants.callPermissionsGranted flag is checked on pause,
 * on resume, on each button tap and on every timer tick, and the screen finishes whenever it is
 * false. New intents and setCall replace the shown call only when its id changes.
 */
package net.bridanor.bridanor.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.mmin18.widget.RealtimeBlurView;
import com.skyfishjy.library.RippleBackground;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.call.CallConstants;
import app.call.CallNotifier;
import app.call.CallParcel;
import app.call.CallUtils;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity {

  /**
   * Closes the screen on any broadcast matching the filter in registerCallReceiver; the intent's
   * contents are ignored.
   */
  private class CallEndReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  }

  private LocalBroadcastManager broadcastManager;

  private TextView nameTextView;
  private ImageView receiverImageView;
  private ImageView avatarFullImageView;
  private RealtimeBlurView avatarBlurView;
  private RippleBackground rippleBackground;
  private CallEndReceiver callEndReceiver = new CallEndReceiver();
  /**
   * Stays 0 when no call id has been read; onNewIntent and setCall compare against it to decide
   * whether to re-render.
   */
  private int callId = 0;
  /**
   * Null when the intent carries no "callParcel"; when set, its values override the plain extras
   * for name, id and avatar.
   */
  private CallParcel callInfo;
  /**
   * At most one timer lives at a time: startTimer cancels the previous one, and stopTimer clears
   * the field.
   */
  private Timer timer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_incoming_call);

    // find view
    bindViews();

    // read intent
    readIntent();

    // Must follow bindViews and readIntent, since it writes into the bound views and prefers the
    // callInfo read from the intent.
    updateDisplayName();

    // window show when locked
    configureWindowForLock();

    // register incoming broadcast
    registerCallReceiver();

    // button click listener
    setupButtons();
  }

  /**
   * Loads the avatar first, then picks the name from the "displayName" extra, unless a CallParcel
   * is present, in which case both the name and callId come from the parcel. Exceptions from
   * setText are swallowed.
   */
  private void updateDisplayName() {
    loadAvatar();

    String displayName = getIntent().getStringExtra("displayName");

    if (callInfo != null) {
      callId = callInfo.getCallId();
      displayName = callInfo.getDisplayName();
    }

    try {
      nameTextView.setText(displayName);
    } catch (Exception e) {
    }
  }

  private void configureWindowForLock() {
    // API 27 added setShowWhenLocked and setTurnScreenOn; older releases need the equivalent
    // window flags instead.
    if (Build.VERSION.SDK_INT < 27) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
  }

  /**
   * Cancelling first, under the same lock as stopTimer, keeps repeated onResume calls from leaving
   * two timers running; the 0 delay makes the first check run at once, then every 3000 ms.
   */
  private synchronized void startTimer() {
    stopTimer();
    timer = new Timer();
    timer.scheduleAtFixedRate(new FinishTimerTask(this), 0, 3000);
  }

  // Periodically closes the screen once the call is no longer active
  private static class FinishTimerTask extends TimerTask {
    /**
     * Runs on the Timer's background thread and finishes the activity only when the shared
     * permission flag is false; the weak reference lets a destroyed activity be collected even
     * while the task is still scheduled.
     */
    @Override
    public void run() {
      if (!CallConstants.callPermissionsGranted) {
        try {
          IncomingCallActivity activity = activityRef.get();
          if (activity != null) {
            activity.finish();
          }
        } catch (Exception e) {
        }
      }
    }

    private WeakReference<IncomingCallActivity> activityRef;

    private FinishTimerTask(IncomingCallActivity activity) {
      activityRef = new WeakReference<IncomingCallActivity>(activity);
    }
  }

  private void bindViews() {
    nameTextView = (TextView) findViewById(R.id.receiverNameTextView);
    receiverImageView = (ImageView) findViewById(R.id.receiverImageView);
    avatarFullImageView =
        (ImageView) findViewById(R.id.videoIncomingCallAvatarFullImageView);
    avatarBlurView = (RealtimeBlurView) findViewById(R.id.videoIncomingCallAvatarFullBlurView);
    rippleBackground = (RippleBackground) findViewById(R.id.profileImageRippleBackground);
  }

  /**
   * Stopping first means each avatar reload restarts the animation from a stopped state.
   */
  private void startRipple() {
    stopRipple();
    if (rippleBackground != null) {
      rippleBackground.startRippleAnimation();
    }
  }

  private void stopRipple() {
    if (rippleBackground != null) {
      rippleBackground.stopRippleAnimation();
    }
  }

  /**
   * The broadcast carries the current callId and callInfo, so it is reached only after they are
   * read, from the accept button or after a granted permission request.
   */
  private void acceptCall() {
    CallNotifier.sendCallAcceptBroadcast(this, callId, callInfo);
  }

  private void readIntent() {
    readCallFromIntent(getIntent());
  }

  /**
   * A null intent keeps the previous values, while missing extras reset callId to 0 and callInfo
   * to null.
   */
  private void readCallFromIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    callId = intent.getIntExtra("callId", 0);
    callInfo = intent.getParcelableExtra("callParcel");
  }

  private synchronized void stopTimer() {
    if (timer != null) {
      timer.cancel();
    }
    timer = null;
  }

  /**
   * Values come in three layers: defaults of 0 and empty strings, then the "profileInfo" JSON
   * extra, then the CallParcel if present. A missing or malformed JSON string throws inside the
   * try and leaves the defaults in place.
   */
  private void loadAvatar() {
    String profileInfo = getIntent().getStringExtra("profileInfo");
    int profileImage = 0;
    String profileColor = "";
    String profileBGColor = "";

    try {
      JSONObject profileInfoObject = new JSONObject(profileInfo);

      if (profileInfoObject.has("imageId")) {
        profileImage = profileInfoObject.getInt("imageId");
      }

      if (profileInfoObject.has("color")) {
        profileColor = profileInfoObject.getString("color");
      }

      if (profileInfoObject.has("bgColor")) {
        profileBGColor = profileInfoObject.getString("bgColor");
      }
    } catch (Exception e) {
    }

    int receiverUid = getIntent().getExtras().getInt("uid", 0);
    if (callInfo != null) {
      receiverUid = callInfo.getReceiverUid();
      profileImage = callInfo.getProfileImage();
      profileColor = callInfo.getProfileColor();
      profileBGColor = callInfo.getProfileBGColor();
    }

    // A photo is fetched only when both numbers are positive, e.g. uid 42 with imageId 3; a uid of
    // 0 or an image id of 0 falls through to the colour avatar with the blur overlay hidden.
    if (receiverUid > 0 && profileImage > 0) {
      String url = AccountManager.buildProfileImageUrl(receiverUid, profileImage);

      // If buildProfileImageUrl returns null, both image views keep their current content, yet the
      // blur overlay is still made visible.
      if (url != null) {
        Glide.with(this).load(url).into(receiverImageView);
      }

      if (url != null) {
        Glide.with(this).load(url).into(avatarFullImageView);
      }

      avatarBlurView.setVisibility(View.VISIBLE);
    } else {

      // profileColor is hex without '#', e.g. "3366cc" becomes "#3366cc"; empty falls back to
      // "99cbff", as in CallParcel.getProfileColor.
      String colorHex = "#" + (profileColor.isEmpty() ? "99cbff" : profileColor);

      receiverImageView.setImageDrawable(
          AppStorage.createAvatarDrawable(profileBGColor, profileColor));

      avatarFullImageView.setBackgroundColor(Color.parseColor(colorHex));

      avatarBlurView.setVisibility(View.GONE);
    }

    startRipple();
  }

  /**
   * Exceptions are swallowed so that onDestroy continues to stop the ripple and timer even if
   * unregistering throws.
   */
  private void unregisterCallReceiver() {
    if (broadcastManager != null) {
      try {
        broadcastManager.unregisterReceiver(callEndReceiver);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Registered in onCreate and removed in onDestroy, so the screen listens for the end broadcast
   * for its whole lifetime.
   */
  private void registerCallReceiver() {
    broadcastManager = LocalBroadcastManager.getInstance(this);

    IntentFilter ifilter = new IntentFilter();
    ifilter.addAction("bridanor.incomingCallBroadCast");
    broadcastManager.registerReceiver(callEndReceiver, ifilter);
  }

  /**
   * The timer keeps firing while the activity is paused and is cancelled only here.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterCallReceiver();
    stopRipple();
    stopTimer();
  }

  private void setupButtons() {
    Button acceptButton = (Button) findViewById(R.id.acceptButton);
    acceptButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Without call permissions the prompt is simply dismissed.
        if (CallConstants.callPermissionsGranted == false) {
          finish();
          return;
        }

        String[] callPermissions = CallConstants.callPermissions;
        // When runtime permissions are missing, the result arrives in onRequestPermissionsResult,
        // which accepts the call only if every permission was granted.
        if (!CallUtils.hasPermissions(getBaseContext(), callPermissions)) {
          ActivityCompat.requestPermissions(getActivity(), callPermissions, CallConstants.permissionRequestCode);
          return;
        }

        // If the phone is already on another call, the accept is refused with a toast asking the
        // user to end that call.
        if (!CallUtils.isPhoneInCall(getBaseContext())) {
          acceptCall();
        } else {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(getBaseContext(),
                  AppStorage.getStringRes(getBaseContext(), R.string.message_end_another_call),
                  Toast.LENGTH_LONG).show();
            }
          });
        }
      }

    });

    Button declineButton = (Button) findViewById(R.id.declineButton);
    declineButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (CallConstants.callPermissionsGranted == false) {
          finish();
          return;
        }

        // The decline goes out as a normal broadcast limited to this app's package by setPackage,
        // carrying the call id, parcel and response type; the activity itself does not finish
        // here.
        Intent chatIntent = new Intent("bridanor.incomingCallBroadCast.Response");
        chatIntent.putExtra("callId", callId);
        chatIntent.putExtra("callParcel", callInfo);
        chatIntent.putExtra("responseType", "ReceiverCallDecline");
        chatIntent.setPackage(getPackageName());
        sendBroadcast(chatIntent);
      }

    });
  }

  /**
   * Safe to call off the UI thread because the re-render is posted there. A repeated id does
   * nothing, and updateDisplayName then takes callId from the parcel when one is given.
   */
  public void setCall(int callId, CallParcel callParcel) {
    if (this.callId != callId) {
      this.callId = callId;
      this.callInfo = callParcel;

      runOnUiThread(new Runnable() {
        public void run() {
          updateDisplayName();
        }
      });
    }
  }

  /**
   * Intents without extras are ignored, so the current call keeps showing. setIntent is needed
   * because loadAvatar and updateDisplayName read getIntent(). The screen re-renders only when the
   * id changes, e.g. 5 to 7 but not 5 to 5.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // set intent data
    int prevCallId = callId;
    if (intent != null) {
      Bundle extras = intent.getExtras();

      if (extras != null && extras.size() > 0) {
        setIntent(intent);
        readCallFromIntent(intent);

        if (prevCallId != callId) {
          updateDisplayName();
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Checked again on pause, so losing the shared permission flag dismisses the screen as it
    // leaves the foreground.
    if (CallConstants.callPermissionsGranted == false) {
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty grantResults array, as when the request is interrupted, is ignored; a single denial
    // opens the permission settings instead of accepting.
    if (requestCode == CallConstants.permissionRequestCode && grantResults.length > 0) {
      boolean permissionsAccepted = true;

      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          permissionsAccepted = false;
          break;
        }
      }

      if (!permissionsAccepted) {
        CallUtils.openPermissionSettings(getActivity());
      } else {
        acceptCall();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Each resume restarts the periodic finish check.
    if (CallConstants.callPermissionsGranted == false) {
      finish();
    } else {
      startTimer();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Lets the anonymous listeners pass the activity, since their own this is the listener.
   */
  private IncomingCallActivity getActivity() {
    return this;
  }
}
