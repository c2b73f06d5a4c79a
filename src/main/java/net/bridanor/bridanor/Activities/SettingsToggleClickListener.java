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

    SettingsToggleClickListener(SettingsActivity.DeviceAdapter adapter2, SettingsActivity.DeviceInfo deviceInfo2, View view, RelativeLayout relativeLayout, View view2, RelativeLayout relativeLayout2) {
        this.adapter = adapter2;
        this.deviceInfo = deviceInfo2;
        this.toggleView = view;
        this.expandedLayout = relativeLayout;
        this.hintView = view2;
        this.collapsedLayout = relativeLayout2;
    }

    @Override
    public void onClick(View view) {
        this.adapter.settingsActivity.confirmDeleteDevice(this.deviceInfo, new SettingsToggleCallback(this));
    }
}
