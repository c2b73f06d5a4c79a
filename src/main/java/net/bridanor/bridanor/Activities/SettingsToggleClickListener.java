/*
 * Handles a tap on a device row's toggle by asking SettingsActivity to confirm deletion; when that
 * completes, a SettingsToggleCallback uses the views held here to hide the row.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;
import android.widget.RelativeLayout;

class SettingsToggleClickListener implements View.OnClickListener {
    final SettingsActivity.DeviceAdapter adapter;
    final SettingsActivity.DeviceInfo deviceInfo;
    final RelativeLayout expandedLayout;
    final View hintView;
    final RelativeLayout collapsedLayout;
    final View toggleView;

    /**
     * Keeps the row's views so the callback can hide them after deletion is confirmed.
     */
    SettingsToggleClickListener(SettingsActivity.DeviceAdapter adapter, SettingsActivity.DeviceInfo deviceInfo, View toggleView, RelativeLayout expandedLayout, View hintView, RelativeLayout collapsedLayout) {
        this.adapter = adapter;
        this.deviceInfo = deviceInfo;
        this.toggleView = toggleView;
        this.expandedLayout = expandedLayout;
        this.hintView = hintView;
        this.collapsedLayout = collapsedLayout;
    }

    @Override
    public void onClick(View view) {
        this.adapter.settingsActivity.confirmDeleteDevice(this.deviceInfo, new SettingsToggleCallback(this));
    }
}
