/*
 * Caches the avatar, name and delete button of one sent friend-request row for a RecyclerView
 * adapter.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FriendRequestViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatar;
    public TextView displayName;
    public Button deleteButton;

    public FriendRequestViewHolder(View v) {
        super(v);
        avatar = v.findViewById(R.id.friendRequestAvatar);
        displayName = v.findViewById(R.id.friendRequestDisplayName);
        deleteButton = v.findViewById(R.id.friendRequestDelete);
    }
}
