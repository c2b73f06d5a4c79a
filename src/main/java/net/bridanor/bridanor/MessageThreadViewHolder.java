/*
 * Caches the views of one conversation row for a RecyclerView: the labels, the avatar, the swipe
 * layout and four action buttons. Each lookup happens once, when the holder is created, so binding
 * code can reuse the views when the row is recycled. The lookups are not checked for null, so a
 * layout that lacks an id leaves that field null.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

public class MessageThreadViewHolder extends RecyclerView.ViewHolder {
    protected TextView statusLabel;
    protected TextView usernameLabel;
    protected TextView arrowLabel;
    protected TextView dateLabel;
    protected Button muteButton;
    protected Button deleteButton;
    protected Button destructButton;
    protected Button nukeButton;
    protected ImageView avatarImage;
    protected View contentView;
    protected SwipeLayout swipeLayout;
    /**
     * Every field is looked up from the passed row view; a cast fails at construction if an id
     * names a view of another type.
     */
    public MessageThreadViewHolder(View view) {
        super(view);
        statusLabel = (TextView) view.findViewById(R.id.messageThreadStatusLabel);
        usernameLabel = (TextView) view.findViewById(R.id.messageThreadUsername);
        arrowLabel = (TextView) view.findViewById(R.id.messageThreadArrow);
        dateLabel = (TextView) view.findViewById(R.id.messageThreadDate);
        avatarImage = (ImageView) view.findViewById(R.id.messageThreadAvatar);
        muteButton = (Button) view.findViewById(R.id.messageThreadMute);
        deleteButton = (Button) view.findViewById(R.id.messageThreadDelete);
        destructButton = (Button) view.findViewById(R.id.messageThreadDestruct);
        nukeButton = (Button) view.findViewById(R.id.messageThreadNuke);
        contentView = view.findViewById(R.id.messageThreadContent);
        swipeLayout = (SwipeLayout) view.findViewById(R.id.mesageThreadSwipe);

    }


}
