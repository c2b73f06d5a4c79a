/*
 * Caches the avatar, name and the delete and accept buttons of one received friend-request row, so
 * the list adapter can bind them without looking them up each time.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FriendReceivedViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatar;
    public TextView displayName;
    public Button deleteButton;
    public Button acceptButton;

    public FriendReceivedViewHolder(View v) {
        super(v);
        avatar = v.findViewById(R.id.friendReceivedAvatar);
        displayName = v.findViewById(R.id.friendReceivedDisplayName);
        deleteButton = v.findViewById(R.id.friendReceivedDelete);
        acceptButton = v.findViewById(R.id.friendReceivedAccept);
    }
}
