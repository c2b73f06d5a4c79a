package net.bridanor.bridanor.Activities;

import android.view.View;
import android.widget.TextView;

class SettingsTextClickListener implements View.OnClickListener {
    final SettingsActivity.DeviceAdapter adapter;
    final SettingsActivity.DeviceInfo deviceInfo;
    final TextView textView;

    SettingsTextClickListener(SettingsActivity.DeviceAdapter adapter2, SettingsActivity.DeviceInfo deviceInfo2, TextView textView2) {
        this.adapter = adapter2;
        this.deviceInfo = deviceInfo2;
        this.textView = textView2;
    }

    @Override
    public void onClick(View view) {
        this.adapter.settingsActivity.showRenameDeviceDialog(this.deviceInfo, new SettingsTextCallback(this));
    }
}
