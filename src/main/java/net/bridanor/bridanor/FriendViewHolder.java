/*
 * Caches the avatar, name and the options, message and call buttons of one friend row, so a
 * RecyclerView adapter can bind them without repeated view lookups.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FriendViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatar;
    public TextView displayName;
    public Button optionMenuButton;
    public Button sendMessageButton;
    public Button callButton;

    public FriendViewHolder(View v) {
        super(v);
        avatar = v.findViewById(R.id.friendAvatar);
        displayName = v.findViewById(R.id.friendDisplayName);
        optionMenuButton = v.findViewById(R.id.friendOptionMenu);
        sendMessageButton = v.findViewById(R.id.friendSendMessage);
        callButton = v.findViewById(R.id.friendCall);
    }
}
