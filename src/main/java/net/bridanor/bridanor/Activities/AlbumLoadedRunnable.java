/*
 * Runs on the UI thread once AlbumLoader has filled the activity's albums list: wraps that list in
 * an ImageAlbumAdapter with an opaque text color, attaches it to the album list and hides the
 * loading overlay.
 */
package net.bridanor.bridanor.Activities;

import android.graphics.Color;
import android.view.View;

import net.bridanor.bridanor.ImageAlbumAdapter;

class AlbumLoadedRunnable implements Runnable {
    final AlbumLoader loader;

    AlbumLoadedRunnable(AlbumLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.albumAdapter = new ImageAlbumAdapter(loader.context, loader.activity.albums);
        loader.activity.albumAdapter.setTextColor(Color.argb(0xFF, 80, 79, 85));
        loader.activity.albumListView.setAdapter(loader.activity.albumAdapter);
        loader.activity.imageLoadingView.setVisibility(View.INVISIBLE);
    }
}
