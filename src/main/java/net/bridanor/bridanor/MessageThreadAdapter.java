/*
 * Binds a list of MessageThread objects to inflated inbox rows, setting the title, relative age,
 * unread count, mute label and avatar on each bind. The avatar is redrawn only when the key stored
 * in the view's tag differs from the key built from the thread's avatar fields. Every row action
 * goes to the MainActivity given through setActivity, and that activity must be set before any
 * tap, because the listeners call it without a null check. The items list is public and is edited
 * in place by removeItemById.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import net.bridanor.bridanor.Activities.MainActivity;

import java.util.ArrayList;

/**
 * Inbox rows: one MessageThread each, with the swipe actions mute, delete, destruct and nuke
 * handed to the hosting MainActivity.
 */
public class MessageThreadAdapter extends RecyclerView.Adapter<MessageThreadViewHolder> {

    /**
     * Replaced wholesale by setItems with a full refresh, or shortened in place by removeItemById;
     * a null list counts as zero rows.
     */
    public ArrayList<MessageThread> items;
    private final Context context;
    private RecyclerView recyclerView;
    /**
     * May still be null while binding, in which case the title falls back to the thread's own
     * display title.
     */
    private MainActivity activity;

    public MessageThreadAdapter(Context context, ArrayList<MessageThread> items) {
        this.context = context;
        this.items = items;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<MessageThread> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first thread whose gid matches and reports that single position so the row
     * animates out; an unknown gid changes nothing.
     */
    public void removeItemById(int gid) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).gid == gid) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the thread's gid, widened to long.
        return items.get(position).gid;
    }

    @Override
    public MessageThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_thread, parent, false);
        return new MessageThreadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageThreadViewHolder holder, int position) {
        final MessageThread thread = items.get(position);
        // The group name from the activity wins, and getDisplayTitle is used when it is null or
        // empty or when no activity is set.
        String groupName = activity != null ? activity.getGroupName(thread.gid) : "";
        holder.usernameLabel.setText(groupName == null || groupName.length() == 0 ? thread.getDisplayTitle() : groupName);
        // The difference is passed as seconds, so for example 7300 gives "2 hours ago" through
        // longDuration's largest whole unit.
        holder.dateLabel.setText(DurationFormat.longDuration((int) (thread.nowStamp - thread.timeStamp)) + " ago");
        // Zero or negative unread counts show an empty label rather than "0".
        holder.statusLabel.setText(thread.currentUnreadMessages > 0 ? "" + thread.currentUnreadMessages : "");
        holder.muteButton.setText(thread.isMuted ? "Unmute" : "Mute");

        String key = buildCacheKey(thread);
        // A recycled view that already shows this exact key keeps its current image, so scrolling
        // back to an unchanged thread does not reload or flicker.
        if (!key.equals(holder.avatarImage.getTag())) {
            holder.avatarImage.setTag(key);
            // Cancels any Glide load still pending for this view, so an image requested for an
            // earlier thread cannot land here after reuse.
            Glide.with(context).clear(holder.avatarImage);
            if (thread.isGroup) {
                // Exactly two members gives the two-layer avatar with a 9dp inset; any other
                // member count gives the three-layer one with a 12dp inset.
                holder.avatarImage.setBackground(thread.groupMembers == 2
                        ? buildDoubleAvatar(thread, context, 9) : buildTripleAvatar(thread, context, 12));
            } else {
                holder.avatarImage.setBackground(AppStorage.createAvatarDrawable(thread.profileBGColor, thread.profileColor));
                // A positive profileImage loads the remote picture, circle-cropped, over the
                // colour background; otherwise only the colour avatar shows.
                if (thread.profileImage > 0) {
                    Glide.with(context).load(AccountManager.buildProfileImageUrl(thread.userId, thread.profileImage))
                            .circleCrop().into(holder.avatarImage);
                }
            }
        }

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openConversation(thread);
            }
        });
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the content tap, this passes the adapter position read at click time, not
                // the thread captured at bind time.
                activity.openConversation(holder.getAdapterPosition());
            }
        });
        holder.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                // An already muted thread goes straight to muteGroup; an unmuted one opens the
                // mute dialog first.
                if (thread.isMuted) {
                    activity.muteGroup(thread);
                } else {
                    activity.showMuteDialog(thread);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                // The row leaves the list before the activity is told, with true; destruct below
                // passes false and leaves the row in place.
                removeItemById(thread.gid);
                activity.deleteOrDestructThread(thread.gid, true);
            }
        });
        holder.destructButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                activity.deleteOrDestructThread(thread.gid, false);
            }
        });
        holder.nukeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close();
                activity.showNukeConversationDialog(thread);
            }
        });
    }

    /** Changes whenever a field the avatar is drawn from changes. */
    public static String buildCacheKey(MessageThread thread) {
        if (thread.isGroup) {
            // The "g" prefix keeps group keys apart from user keys, e.g. gid 5 with 3 members
            // gives "g5:3:" followed by both colour arrays.
            return "g" + thread.gid + ":" + thread.groupMembers + ":" + thread.gProfileColor + ":" + thread.gProfileBGColor;
        }
        return thread.userId + ":" + thread.profileImage + ":" + thread.profileBGColor + ":" + thread.profileColor;
    }

    public static LayerDrawable buildDoubleAvatar(MessageThread thread, Context context, int insetDp) {
        // Both helpers only fix the layer count at 2 or 3 and forward the inset to
        // buildGroupAvatar.
        return buildGroupAvatar(thread, 2, insetDp);
    }

    public static LayerDrawable buildTripleAvatar(MessageThread thread, Context context, int insetDp) {
        return buildGroupAvatar(thread, 3, insetDp);
    }

    /**
     * One colour avatar per member, each pushed insetDp towards its own corner, so they overlap
     * diagonally (two) or as a triangle (three).
     */
    private static LayerDrawable buildGroupAvatar(MessageThread thread, int count, int insetDp) {
        Drawable[] layers = new Drawable[count];
        for (int i = 0; i < count; i++) {
            layers[i] = AppStorage.createAvatarDrawable(memberValue(thread.gProfileBGColor, i), memberValue(thread.gProfileColor, i));
        }
        LayerDrawable drawable = new LayerDrawable(layers);
        // Converts the dp inset to pixels once; every layer shift below uses this single value or
        // half of it.
        int inset = (int) BridaNor.dpToPx(insetDp);
        if (count == 2) {
            // Layer 0 is shrunk from the right and bottom so it sits top-left, and layer 1 from
            // the left and top so it sits bottom-right.
            drawable.setLayerInset(0, 0, 0, inset, inset);
            drawable.setLayerInset(1, inset, inset, 0, 0);
        } else {
            // Layer 0 loses half the inset on each side and the full inset at the bottom, so it is
            // centred at the top; layers 1 and 2 sit bottom-left and bottom-right.
            drawable.setLayerInset(0, inset / 2, 0, inset / 2, inset);
            drawable.setLayerInset(1, 0, inset, inset, 0);
            drawable.setLayerInset(2, inset, inset, 0, 0);
        }
        return drawable;
    }

    private static String memberValue(org.json.JSONArray values, int index) {
        if (values == null || values.length() == 0) {
            return "ffffff";
        }
        // Colours repeat when there are fewer than members: with two entries, index 2 reads entry
        // 0. A null or empty array, or a missing entry, gives white.
        return values.optString(index % values.length(), "ffffff");
    }
}
