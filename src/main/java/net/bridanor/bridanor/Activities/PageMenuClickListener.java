package net.bridanor.bridanor.Activities;

import android.view.View;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

/**
 * Keeps the row's adapter, position, holder and message so PageMenuCallback can reach the same row
 * when the AsyncLayoutInflater calls back.
 */
class PageMenuClickListener implements View.OnClickListener {
    final PageActivity.MessageAdapter adapter;
    final int position;
    final PageActivity.MessageViewHolder holder;
    final PageActivity.PageMessage message;

    PageMenuClickListener(PageActivity.MessageAdapter adapter, int position, PageActivity.MessageViewHolder holder, PageActivity.PageMessage message) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        new AsyncLayoutInflater(adapter.activity.context).inflate(position, holder.mediaView, new PageMenuCallback(this));
    }
}
