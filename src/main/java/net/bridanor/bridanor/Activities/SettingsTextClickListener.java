/*
 * On click, opens the rename dialog for a device row and passes a callback that writes the new
 * name back into this listener's TextView.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;
import android.widget.TextView;

class SettingsTextClickListener implements View.OnClickListener {
    final SettingsActivity.DeviceAdapter adapter;
    final SettingsActivity.DeviceInfo deviceInfo;
    final TextView textView;

    SettingsTextClickListener(SettingsActivity.DeviceAdapter adapter, SettingsActivity.DeviceInfo deviceInfo, TextView textView) {
        this.adapter = adapter;
        this.deviceInfo = deviceInfo;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        // The callback wraps this listener to reach deviceInfo and textView.
        this.adapter.settingsActivity.showRenameDeviceDialog(this.deviceInfo, new SettingsTextCallback(this));
    }
}
