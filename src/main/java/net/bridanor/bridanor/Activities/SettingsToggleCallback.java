/*
 * Once device deletion is confirmed, marks the device hidden and hides its toggle, hint, expanded
 * and collapsed views.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;

class SettingsToggleCallback implements SettingsActivity.DoneCallback {
    final SettingsToggleClickListener listener;

    SettingsToggleCallback(SettingsToggleClickListener onClickListener) {
        this.listener = onClickListener;
    }

    @Override
    public void onComplete() {
        listener.deviceInfo.hidden = true;
        listener.toggleView.setVisibility(View.GONE);
        listener.expandedLayout.setVisibility(View.GONE);
        listener.hintView.setVisibility(View.GONE);
        listener.collapsedLayout.setVisibility(View.GONE);
    }
}
