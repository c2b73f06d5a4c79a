/*
 * Shows a group's members as a tappable list inside an overlay that fades in and out. The
 * constructor inflates the layout and wires the list, adapter and container click. showGroup
 * stores a MessageThread, makes the view visible, refreshes the header and fades it in. The
 * adapter reads each row's name, image id, user id and colors by position from parallel arrays on
 * that MessageThread, sized by its groupMembers count. Tapping the container or a row fades the
 * overlay out, and a row tap also asks a MainActivity host to open that member's profile.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import net.bridanor.bridanor.Activities.MainActivity;

public class GroupDialogView extends RelativeLayout {

    private LayoutInflater inflater;
    private Context context;
    private AttributeSet attrs;

    /**
     * Header title; when null or empty, updateTitle falls back to a localized group string. It is
     * read only by updateTitle, so a change shows on the next showGroup.
     */
    public String groupName = "";

    private TextView titleView;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Group being shown; null until showGroup is first called, and while null the list has no rows
     * and the header uses a fixed member count.
     */
    private MessageThread groupData;
    private RelativeLayout containerView;

    /**
     * Set by the caller; a member tap opens a profile only when this is a MainActivity, otherwise
     * the tap just dismisses the overlay.
     */
    public Activity hostActivity;

    public GroupDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.attrs = attrs;
        initViews();
    }

    /**
     * Builds a two-part header: the title in normal style, then the member count shrunk to 75% and
     * tinted grey. For example, title "Team" with 5 members gives "Team 5 Members", with both
     * spans running from index 4 to 14, which is the whole suffix including its leading space.
     */
    private void updateTitle() {
        String title = "";
        if (this.groupName != null && this.groupName.length() > 0) {
            title = this.groupName;
        } else {
            title = AppStorage.getStringRes(context, R.string.text_messaging_group);
        }

        // Used before any group is set, so the header always carries a count.
        String usersStr = " 2 Members";
        if (groupData != null) {
            usersStr = " " + groupData.groupMembers + " Members";
        }

        titleView.setTypeface(BridaNor.getBarlowRegular());
        SpannableStringBuilder headerText = new SpannableStringBuilder(title + usersStr);
        // SPAN_EXCLUSIVE_INCLUSIVE means text appended at the end takes the smaller grey style,
        // while text inserted before the suffix does not.
        headerText.setSpan(new RelativeSizeSpan(0.75f), title.length(), (title.length() + usersStr.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        headerText.setSpan(new ForegroundColorSpan(Color.argb(255, 186, 194, 200)), title.length(), (title.length() + usersStr.length()), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        titleView.setText(headerText);

    }

    /**
     * Animates alpha from 1 to 0 over 250 ms and sets GONE only in onAnimationEnd; setting GONE at
     * once would cut the animation off. No data is cleared, so showGroup can show the view again.
     */
    public void fadeOut() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(250);
        this.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Inflates item_group_dialog into this layout with attachToRoot true, so the returned view is
     * this, then looks up the list, title and container and attaches a divider, a vertical
     * LinearLayoutManager and the member adapter. The constructor runs it once; the list stays
     * empty until showGroup supplies groupData.
     */
    public void initViews() {

        try {
            View view = inflater.inflate(R.layout.item_group_dialog, this, true);

            recyclerView = view.findViewById(R.id.grpupDialogViewRecycerView);
            titleView = view.findViewById(R.id.groupDialogViewTitleView);
            containerView = view.findViewById(R.id.groupDialogView);
        } catch (Exception e) {

        }

        DividerDecoration dividerItemDecoration = new DividerDecoration(recyclerView.getContext(), R.drawable.recycler_divider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        this.layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads groupData at bind time, so this one instance serves every group shown
        // later.
        membersAdapter = new GroupDialogMembersAdapter();
        recyclerView.setAdapter(membersAdapter);

        // Tapping outside the member list dismisses the dialog.
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOut();
            }
        });

        updateTitle();
    }

    /**
     * Visibility is set first so the fade-in can be seen, then the header is redrawn and
     * notifyDataSetChanged rebinds rows against the new arrays, and a 250 ms alpha 0 to 1
     * animation mirrors fadeOut.
     */
    public void showGroup(MessageThread group) {
        this.groupData = group;
        this.setVisibility(View.VISIBLE);
        updateTitle();
        membersAdapter.notifyDataSetChanged();

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        this.startAnimation(anim);
    }

    /**
     * Caches the row container, avatar and name views of item_group_dialog_user so binding skips
     * repeated lookups.
     */
    private class GroupDialogMemberHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout userContainer;
        protected ImageView avatarView;
        protected TextView usernameView;

        public GroupDialogMemberHolder(View view) {
            super(view);

            this.userContainer = view.findViewById(R.id.dialogUserView);
            this.avatarView = view.findViewById(R.id.dialogUserAvatarImageView);
            this.usernameView = view.findViewById(R.id.dialogUserUsername);
        }
    }

    private class GroupDialogMembersAdapter extends RecyclerView.Adapter<GroupDialogMemberHolder> {

        @Override
        public void onBindViewHolder(GroupDialogMemberHolder holder, int position) {
            
            // Each field is read in its own try, so a missing or short array blanks only that
            // field: the name and colors become empty strings, the image id and user id 0.
            String username = "";
            try {
                username = groupData.gUsername.getString(position);
            } catch (Exception e) {}
            int profileImage = 0;
            try {
                profileImage = groupData.gProfileImage.getInt(position);
            } catch (Exception e) {}
            int userId = 0;
            try {
                userId = groupData.groupUids.getInt(position);
            } catch (Exception e) {}

            String color = "";
            String color2 = "";

            try {
                color = groupData.gProfileColor.getString(position);
            } catch (Exception e) {
            }
            try {
                color2 = groupData.gProfileBGColor.getString(position);
            } catch (Exception e) {
            }


            holder.usernameView.setText(username);

            // Holders are recycled, so the pending Glide request and old drawables are cleared
            // first; otherwise a slow load for an earlier member could land in this row.
            Glide.with(context).clear(holder.avatarView);
            holder.avatarView.setBackground(null);
            holder.avatarView.setImageDrawable(null);
            // A positive image id loads the stored picture by user id and image id; 0, which
            // includes the fallback when reading fails, draws a generated avatar from color2 and
            // color.
            if (profileImage > 0) {
                Glide.with(context).load(AccountManager.buildProfileImageUrl(userId, profileImage)).into(holder.avatarView);
            } else {
                holder.avatarView.setImageDrawable(AppStorage.createAvatarDrawable(color2, color));
            }
        }

        @Override
        public GroupDialogMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_dialog_user, parent, false);
            final GroupDialogMemberHolder holder = new GroupDialogMemberHolder(view);
            // The listener is set once per holder and reads the position at tap time through
            // getAdapterPosition, so it stays right after the holder is rebound to another row.
            holder.userContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    final int position = holder.getAdapterPosition();

                    // Repeats the reads and fallbacks of onBindViewHolder, so the opened profile
                    // matches the row shown.
                    String username = "";
                    try {
                        username = groupData.gUsername.getString(position);
                    } catch (Exception e) {}
                    int profileImage = 0;
                    try {
                        profileImage = groupData.gProfileImage.getInt(position);
                    } catch (Exception e) {}
                    int userId = 0;
                    try {
                        userId = groupData.groupUids.getInt(position);
                    } catch (Exception e) {}

                    String color = "";
                    String color2 = "";
                    try {
                        color = groupData.gProfileColor.getString(position);
                    } catch (Exception e) {
                    }
                    try {
                        color2 = groupData.gProfileBGColor.getString(position);
                    } catch (Exception e) {
                    }

                    // Dismissal starts before the profile opens, and happens even when the host is
                    // not a MainActivity.
                    fadeOut();
                    if (hostActivity != null && hostActivity instanceof MainActivity) {
                        ((MainActivity) hostActivity).showPageProfileById(userId, username, profileImage, color, color2);
                    }
                }

            });

            return holder;
        }

        @Override
        public int getItemCount() {
            return groupData != null ? groupData.groupMembers : 0;
        }
    }
    /**
     * Created in initViews, which the constructor runs, so it exists before showGroup uses it.
     */
    private GroupDialogMembersAdapter membersAdapter;
}
