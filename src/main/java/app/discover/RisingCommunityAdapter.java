/*
 * Shows rising pages as cards 90% of the screen wide, each with a thumbnail, a title and a member
 * line, and sends taps to the MainActivity as its PageSelectListener. Each bind starts a repeating
 * timer on the card's view. Every 3 seconds it flips the member line between the total member
 * count and the week's member change, sliding the new text in. The holder remembers its current
 * timer, so a rebind cancels the old chain and stale runs stop themselves.
 */
package app.discover;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

public class RisingCommunityAdapter extends RecyclerView.Adapter<RisingCommunityAdapter.RisingCommunityViewHolder> {
    private ArrayList<PageInfo> items;
    private Context context;
    private MainActivity activity;
    /**
     * Set from the activity in the constructor, so MainActivity must implement PageSelectListener.
     */
    private PageSelectListener listener;

    public class RisingCommunityViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView memberIcon;
        public TextView memberCount;
        /**
         * The timer currently allowed to run for this holder; each bind replaces it, and each run
         * compares itself against it.
         */
        public Runnable memberSwapRunnable;

        public RisingCommunityViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.risingCommunityImageView);
            title = itemView.findViewById(R.id.risingTitleTextView);
            memberIcon = itemView.findViewById(R.id.risingMemberIconTextView);
            memberCount = itemView.findViewById(R.id.risingMemberCountTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onPageSelected(items.get(getAdapterPosition()));
                }
            });

            // Get the display metrics
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int desiredWidth = (int) (screenWidth * .9); // 90% of the screen width

            // Set the desired width of the item
            itemView.setLayoutParams(new RecyclerView.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public RisingCommunityAdapter(ArrayList<PageInfo> items, MainActivity activity) {
        this.items = items;
        this.activity = activity;
        listener = activity;
    }

    @Override
    public RisingCommunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item_discover_rising_community, parent, false);
        RisingCommunityViewHolder viewHolder = new RisingCommunityViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RisingCommunityViewHolder viewHolder, int position) {
        PageInfo page = items.get(position);

        ImageView targetImageView = viewHolder.image;
        Context targetContext = context;
        final TextView memberIcon = viewHolder.memberIcon;
        final TextView memberCount = viewHolder.memberCount;

        String thumbnailUrl = PageHelper.buildPageThumbnailUrl(page.id, page.avatarId, "s");
        Glide.with(targetContext).load(thumbnailUrl).into(targetImageView);

        viewHolder.title.setText(page.title);

        // Each bind starts in the count state, whatever state a recycled holder's views were left
        // in.
        memberIcon.setText("\uf333");
        memberIcon.setTypeface(BridaNor.getIconFont());

        // Pluralised by appending "s" unless the count is exactly 1. A count of 3 gives "3 ", the
        // member string and "s"; a count of 1 gives "1 " and the member string.
        final String countText = page.memberCount + " " + AppStorage.getStringRes(context, R.string.text_member) + (page.memberCount == 1 ? "" : "s");
        memberCount.setText(countText);

        // Alternates every 3 seconds between the member count and this week's new members
        final View itemView = viewHolder.itemView;
        // Captures this bind's page and views, so each run shows data for the page bound at that
        // time.
        final Runnable r = new Runnable() {
            public void run() {
                // A run queued before detach survives removeCallbacks; only this bind's chain goes on.
                if (viewHolder.memberSwapRunnable != this)
                    return;

                // The glyph on screen decides the next state: the change glyph switches back to
                // the count, and anything else switches to the change.
                if ("\uf363".equals(memberIcon.getText().toString())) {

                    memberIcon.setText("\uf333");
                    memberIcon.setTypeface(BridaNor.getIconFont());
                    memberIcon.setTextColor(AppStorage.getColorRes(context, R.color.bottom_bar_unselected));
                    memberCount.setText(countText);
                    // Only the count state follows dark mode; the change state always uses the
                    // rising color.
                    if (AppStorage.isDarkMode(context)) {
                        memberCount.setTextColor(AppStorage.getColorRes(context, R.color.white));
                        memberIcon.setTextColor(AppStorage.getColorRes(context, R.color.white));
                    } else {
                        memberCount.setTextColor(AppStorage.getColorRes(context, R.color.bottom_bar_unselected));
                        memberIcon.setTextColor(AppStorage.getColorRes(context, R.color.bottom_bar_unselected));
                    }
                    // Clears any vertical offset left on the count text before the slide-up
                    // starts.
                    memberCount.animate().translationY(0);
                } else {
                    memberIcon.setText("\uf363");
                    memberIcon.setTypeface(BridaNor.getIconFont());
                    memberIcon.setTextColor(AppStorage.getColorRes(context, R.color.rising_new_member_color));
                    memberCount.setText(" +" + page.memberCountChange + " " + AppStorage.getStringRes(context, R.string.message_social_network_rising_new_this_week));
                    memberCount.setTextColor(AppStorage.getColorRes(context, R.color.rising_new_member_color));
                    memberCount.animate().translationY(0);
                }


                // load the animation
                Animation animSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                // start the animation
                memberIcon.startAnimation(animSlideUp);
                // The same Animation object drives both views, so icon and text slide in together.
                memberCount.startAnimation(animSlideUp);

                // Reposts itself, so the swap repeats every 3000 ms until a rebind replaces it.
                itemView.postDelayed(this, 3000);
            }
        };

        // Cancels any chain still queued from this holder's previous bind; on a holder's first
        // bind the field is still null.
        itemView.removeCallbacks(viewHolder.memberSwapRunnable);
        viewHolder.memberSwapRunnable = r;
        // The first swap happens 3 seconds after binding, not immediately.
        itemView.postDelayed(r, 3000);
    }

    public void setItems(ArrayList<PageInfo> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
