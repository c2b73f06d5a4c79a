package net.bridanor.bridanor.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import net.bridanor.bridanor.Activities.LockActivity;
import net.bridanor.bridanor.BridaNor;

/**
 * Base of the app's screens: the page-post upload bar, the offline/online hooks BridaNor calls,
 * the lock screen and lifecycle hooks for subclasses.
 */
public class BaseActivity extends AppCompatActivity {

    public View uploadView;
    public ProgressBar uploadProgressBar;

    @Override
    protected void onStart() {
        super.onStart();
        onStartActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BridaNor.uploadStatus != null) {
            showUploadProgress();
            uploadProgressBar.setProgress(Math.round(BridaNor.uploadStatus.progress * 100));
        } else {
            hideUploadProgress();
        }
        onResumeActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onInterrupted();
    }

    /**
     * A thin bar over the top of the content, filled by BridaNor.updateUploadProgress.
     */
    public void showUploadProgress() {
        if (uploadView == null) {
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            uploadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            uploadProgressBar.setMax(100);
            uploadView = uploadProgressBar;
            content.addView(uploadView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(BridaNor.dpToPx(4)), Gravity.TOP));
        }
        uploadView.setVisibility(View.VISIBLE);
        uploadView.bringToFront();
    }

    public void hideUploadProgress() {
        if (uploadView != null) {
            uploadView.setVisibility(View.GONE);
            uploadProgressBar.setProgress(0);
        }
    }

    /** Called by BridaNor when the connection is lost; subclasses disable their controls. */
    public void onOfflineMode() {
    }

    /** Called by BridaNor when the connection is back; subclasses re-enable their controls. */
    public void onOnlineMode() {
    }

    /** Opens the passcode screen; REORDER_TO_FRONT keeps it to one instance. */
    public void showLockScreen() {
        Intent intent = new Intent(this, LockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /** End of onStart. */
    public void onStartActivity() {
    }

    /** End of onResume. */
    public void onResumeActivity() {
    }

    /** The screen is left or covered (onPause). */
    public void onInterrupted() {
    }
}
