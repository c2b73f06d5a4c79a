/*
 * Worker-thread task that queries image buckets into the activity's albums field, then posts
 * AlbumLoadedRunnable to the UI thread; any exception is swallowed, so a failed query never hides
 * the loading overlay.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;

import net.bridanor.bridanor.AppStorage;

class AlbumLoader implements Runnable {
    final EditProfileActivity activity;
    final Context context;

    AlbumLoader(EditProfileActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            activity.albums = AppStorage.queryBucketsScoped(false);
            activity.runOnUiThread(new AlbumLoadedRunnable(this));
        } catch (Exception e) {}
    }
}
