/*
 * Runs after a device rename completes and shows the device's new name in the row's TextView.
 */
package net.bridanor.bridanor.Activities;

class SettingsTextCallback implements SettingsActivity.DoneCallback {
    final SettingsTextClickListener listener;

    SettingsTextCallback(SettingsTextClickListener onClickListener) {
        this.listener = onClickListener;
    }

    @Override
    public void onComplete() {
        listener.textView.setText(listener.deviceInfo.name);
    }
}
