/*
 * Expands a collapsed text message when its button is tapped. It shows the text, or an empty box
 * as wide as the button once the allowed views are used up. It then hides the button, posts a
 * scroll to the row and reports the new view count to the activity.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.view.ViewGroup;

class ExpandClickListener implements View.OnClickListener {

    final MessageAdapter adapter;
    final ChatMessage message;
    final MessageViewHolder holder;

    ExpandClickListener(MessageAdapter ma, ChatMessage mess, MessageViewHolder hold) {

        this.adapter = ma;
        this.message = mess;
        this.holder = hold;
    }

    @Override
    public void onClick(View v) {

        message.unreadFlag = true;

        // A viewsAllowed of 0 or less skips this check, so the text is shown; with 3 allowed and 3
        // already viewed, the text is blanked instead.
        if (message.viewsAllowed > 0 && message.viewsAllowed <= message.getTimesViewed()) {
            holder.messageText.setText("");

            ViewGroup.LayoutParams params = holder.messageText.getLayoutParams();
            params.width = holder.interactionButton.getWidth();
        } else {
            holder.messageText.setText(message.getPlainText());
        }

        holder.messageText.setVisibility(View.VISIBLE);

        holder.interactionButton.setVisibility(View.GONE);
        holder.bubbleLayout.requestLayout();

        // The scroll is posted after requestLayout so it is queued behind the bubble's layout
        // change.
        holder.bubbleLayout.post(new ExpandPostRunnable(this));

        message.incrementViews();

        adapter.activity.sendMessageViewed(message.messageId, message.getTimesViewed(), message);
    }
}
