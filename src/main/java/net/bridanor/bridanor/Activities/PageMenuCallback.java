/*
 * Runs when AsyncLayoutInflater finishes: it passes the inflated view and the clicked row's
 * mediaView to AppStorage.attachView, then has that row's adapter bind the stored message into the
 * same holder.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import net.bridanor.bridanor.AppStorage;

class PageMenuCallback implements AsyncLayoutInflater.OnInflateFinishedListener {
    final PageMenuClickListener listener;

    PageMenuCallback(PageMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInflateFinished(View v, int id, ViewGroup parent) {
        AppStorage.attachView(listener.holder.mediaView, v);
        listener.adapter.bindMedia(listener.holder, listener.message);
    }
}
