/*
 * Broadcast receiver that asks BridaNor to refresh its connection state on every broadcast it
 * receives, ignoring any exception thrown.
 */
package net.bridanor.bridanor.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.bridanor.bridanor.BridaNor;

public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            BridaNor.refreshConnectionState();
        } catch (Exception e) {
        }
    }
}
