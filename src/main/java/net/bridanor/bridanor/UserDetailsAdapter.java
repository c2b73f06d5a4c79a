/*
 * Lists group members in rows. Each row shows an avatar, the name with a reputation span, a status
 * line and a menu button. The avatar is a remote image loaded by Glide when profileImage is
 * positive, and a generated drawable otherwise. The menu opens a dialog whose choices depend on
 * the block, friend and request state. Picking a choice sends an ApiClient request, and its
 * success or its error calls the registered UserActionListener through a weak reference.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//Create the ArrayAdapter
public class UserDetailsAdapter extends ArrayAdapter<GroupUserDetails> {
    private Context context;

    public interface UserActionListener {
        public void onActionCompleted();
    }

    /**
     * Holds the listener weakly, so a pending request does not keep it alive. Success and error
     * both call onActionCompleted, so the listener cannot tell them apart, and nothing happens
     * once the listener is gone or was null.
     */
    private static class WeakUserActionCallback implements ApiClient.ApiCallback {
        private WeakReference<UserActionListener> listenerRef;

        private WeakUserActionCallback(UserActionListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onSuccess(Object result) {
            UserActionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onActionCompleted();
            }
        }

        @Override
        public void onError(VolleyError error) {
            UserActionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onActionCompleted();
            }
        }
    }

    /**
     * Read when each request is built, so replacing it later does not redirect callbacks of
     * requests already sent.
     */
    private UserActionListener userActionListener = null;

    public void setUserActionListener(UserActionListener listener) {
        this.userActionListener = listener;
    }

    public UserDetailsAdapter(Context c, ArrayList<GroupUserDetails> userDetails) {
        super(c, 0, userDetails);
        context = c;
    }

    private void blockUser(int uid, boolean remove) {
        Map<String, String> params = new HashMap<>();
        // The uid is sent as a decimal string; "remove" is added only for unblocking and is left
        // out when blocking.
        params.put("uid", "" + uid);
        if (remove) {
            params.put("remove", "1");
        }
        ApiClient.request("blockUser", params, new WeakUserActionCallback(userActionListener));
    }

    private void setFriend(int uid, boolean add) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + uid);
        ApiClient.request(add ? "addFriend" : "removeFriend", params, new WeakUserActionCallback(userActionListener));
    }

    private void showUserMenu(GroupUserDetails user) {
        final int uid = user.getUid();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);

        builder.setTitle(user.getName());

        // items and actions are parallel arrays: the index of the tapped item selects the code in
        // actions. The codes are 1 for add friend, 2 for remove friend, 3 for accept request, 6
        // for block and 7 for unblock.
        CharSequence items[] = new CharSequence[2];
        int actions[] = new int[2];

        boolean canBlock = false;
        // Blocking takes precedence over friendship, and friendship over request state. A
        // requestStatus other than 0 or 2, for example 1, leaves only the block choice: items
        // becomes [block] and actions becomes [6].
        if (user.blockStatus == 1) {
            items = new CharSequence[1];
            actions = new int[1];
            items[0] = AppStorage.getStringRes(context, R.string.text_unblock_user);
            actions[0] = 7;
        }
        else if (user.friendStatus == 1) {
            items[0] = AppStorage.getStringRes(context, R.string.text_remove_friend);
            actions[0] = 2;
            items[1] = AppStorage.getStringRes(context, R.string.text_block_user);
            actions[1] = 6;
        } else {
            if (user.requestStatus == 0) {
                items[0] = AppStorage.getStringRes(context, R.string.text_add_friend);
                actions[0] = 1;
                canBlock = true;
            }

            if (user.requestStatus == 2) {
                items[0] = AppStorage.getStringRes(context, R.string.text_accept_friend);
                actions[0] = 3;
                canBlock = true;
            }

            if (canBlock) {
                items[1] = AppStorage.getStringRes(context, R.string.text_block_user);
                actions[1] = 6;
            } else {
                items = new CharSequence[1];
                actions = new int[1];
                items[0] = AppStorage.getStringRes(context, R.string.text_block_user);
                actions[0] = 6;
            }
        }

        // actions is reassigned above, so it is not effectively final; this final copy lets the
        // anonymous listener capture it.
        final int actions2[] = actions;

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int action = actions2[which];
                switch(action) {
                    case 1:
                        setFriend(uid, true);
                        break;
                    case 2:
                        setFriend(uid, false);
                        break;
                    case 3:
                        // Accepting a request sends the same addFriend call as adding a friend.
                        setFriend(uid, true);
                        break;
                    case 6:
                        blockUser(uid, false);
                        break;
                    case 7:
                        blockUser(uid, true);
                        break;
                }
            }
        });

        // The listener does nothing; the dialog closes on its own when one of its buttons is
        // tapped.
        builder.setNegativeButton(AppStorage.getStringRes(context, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing.
            }
        });

        builder.show();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final GroupUserDetails item = getItem(position);

        // Rows are recycled, so every branch below sets visibility, background, typeface and name
        // color again. Otherwise state from the item shown earlier would remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_groupuserdetails, parent, false);
        }

        final ImageView avatarView = convertView.findViewById(R.id.userDetailsAvatar);
        final TextView nameView = convertView.findViewById(R.id.userDetailsName);
        final TextView statusView = convertView.findViewById(R.id.userDetailsStatus);
        final Button menuButton = convertView.findViewById(R.id.userDetailsMenu);

        if (item.isAdding) {
            menuButton.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.parseColor("#D6EBFF"));
        }
        else {
            menuButton.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(AppStorage.isDarkMode(context) ? Color.parseColor("#2c2c2c") : Color.WHITE);
        }

        if (item.profileImage > 0) {
            // The avatar stays hidden until Glide delivers the bitmap. On a failed load it stays
            // invisible. Returning false from both callbacks lets Glide go on to update the target
            // itself.
            avatarView.setVisibility(View.INVISIBLE);
            String avatarUrl = AccountManager.buildProfileImageUrl(item.getUid(), item.profileImage);

            RequestBuilder requestBuilder = ((RequestBuilder) Glide.with(context).asBitmap().load(avatarUrl).centerCrop())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            avatarView.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    });

            requestBuilder.into(avatarView);
        }
        else {
            // Clearing cancels any load still pending on a recycled view, so a late bitmap for an
            // earlier item cannot replace the generated drawable.
            Glide.with(context).clear(avatarView);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setBackground(AppStorage.createAvatarDrawable(item.profileBGColor, item.profileColor));
        }

        statusView.setText("");
        statusView.setTypeface(null, Typeface.NORMAL);
        nameView.setTextColor(AppStorage.isDarkMode(context) ? Color.WHITE : Color.BLACK);

        // Blocked outranks a sent request, a sent request outranks a received one, and both
        // outrank friendship. When none applies, the status text stays empty.
        if (item.blockStatus == 1) {
            statusView.setText(AppStorage.getStringRes(context, R.string.text_blocked));
            statusView.setTypeface(null, Typeface.ITALIC);
            statusView.setTextColor(Color.LTGRAY);
            nameView.setTextColor(Color.LTGRAY);
        } else if (item.requestStatus == 1) {
            statusView.setText(AppStorage.getStringRes(context, R.string.message_friend_request_sent_text_only));
            statusView.setTypeface(null, Typeface.ITALIC);
            statusView.setTextColor(Color.parseColor("#33CC66"));
        } else if (item.requestStatus == 2) {
            statusView.setText(AppStorage.getStringRes(context, R.string.message_friend_request_received));
            statusView.setTypeface(null, Typeface.ITALIC);
            statusView.setTextColor(Color.parseColor("#3399CC"));
        } else if (item.friendStatus == 1) {
            statusView.setText(AppStorage.getStringRes(context, R.string.text_friends_small));
            statusView.setTextColor(Color.GRAY);
        }

        // Comes after the status colors, so rows being added keep the blue name even when the user
        // is also blocked.
        if (item.isAdding) {
            nameView.setTextColor(Color.argb(255, 51, 153, 255));
        }

        nameView.setText(AppStorage.buildIconSpan(item.getName(), item.reputation, 10));

        // A new listener is attached on every bind and captures the current item, so a recycled
        // row opens the menu for the user it now shows.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu(item);
            }
        });

        return convertView;
    }
}
