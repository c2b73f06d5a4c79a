/*
 * Shows featured pages as an endless horizontal carousel of cards sized to 90 percent of the
 * screen width. getItemCount reports Integer.MAX_VALUE and every position is wrapped into the page
 * list with a modulo, so the positions cycle through the same pages. Binding loads the cover and
 * avatar with Glide, fills owner, member count, title and description, and for a page whose
 * restricted flag is set runs a progress bar on a CountDownTimer kept in the holder. A tap passes
 * the wrapped page to the PageSelectListener, which the constructor takes from the MainActivity it
 * receives.
 */
package app.discover;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.Activities.MainActivity;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.FeaturedViewHolder> {

    private MainActivity activity;
    private PageSelectListener listener;
    /**
     * The constructor stores the caller's list itself, and setPages mutates this same object.
     */
    private ArrayList<PageInfo> pages;
    private int currentPosition;
    /**
     * Taken from the parent in onCreateViewHolder, which runs before a new holder is bound; every
     * Glide load uses it.
     */
    private Context context;

    public FeaturedAdapter(ArrayList<PageInfo> pages, MainActivity activity) {
        this.pages = pages;
        this.activity = activity;
        listener = activity;

    }

    @NonNull
    @Override
    public FeaturedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item_social_network_discover_featured_community, parent, false);
        FeaturedViewHolder holder = new FeaturedViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturedViewHolder holder, int position) {
        if (pages == null || pages.size() == 0)
            return;
        // Wraps the adapter position into the list: with 5 pages, position 12 binds page 2.
        currentPosition = position % pages.size();

        FrameLayout itemContainer = holder.container;
        PageInfo page = pages.get(currentPosition);

        ImageView coverImageView = holder.coverView;
        Glide.with(context).load(PageHelper.getCommentImageUrl(page.id, page.coverId)).into(coverImageView);
        ImageView avatarImageView = holder.avatarView;
        Glide.with(context).load(PageHelper.buildPageThumbnailUrl(page.id, page.avatarId, "s")).into(avatarImageView);
        TextView pageOwnerTextView = holder.ownerView;
        // The leading character is drawn with the icon font set on the next line.
        pageOwnerTextView.setText("\uf365 " + page.owner);
        pageOwnerTextView.setTypeface(BridaNor.getIconFont());
        // INVISIBLE rather than GONE keeps the owner's space in the card when there is no owner.
        if (page.owner.isEmpty()) {
            pageOwnerTextView.setVisibility(View.INVISIBLE);
        } else {
            pageOwnerTextView.setVisibility(View.VISIBLE);
        }
        TextView memberCountTextView = holder.memberCountView;
        memberCountTextView.setText("\uf333 " + PageHelper.formatCount(page.memberCount));
        memberCountTextView.setTypeface(BridaNor.getIconFont());

        TextView titleTextView = holder.titleView;
        titleTextView.setText(page.title);

        TextView descriptionTextView = holder.descriptionView;
        descriptionTextView.setText(page.description);

        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                // NO_POSITION means the holder no longer has an adapter position, so the tap is
                // ignored.
                if (pages == null || pages.size() == 0 || holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                // The modulo by getItemCount leaves the position as it is; getRealPosition then
                // wraps it, so position 7 with 5 pages selects page 2.
                int position = holder.getAdapterPosition() % getItemCount();
                listener.onPageSelected(pages.get(getRealPosition(position)));
            }
        });

        final ProgressBar progressBar = holder.progressBar;
        if (page.restricted) {
            progressBar.setVisibility(View.VISIBLE);
            // Cancelling first keeps a rebound or recycled holder from running two timers on one
            // bar.
            if (holder.countDownTimer != null)
                holder.countDownTimer.cancel();
            // Runs 240 * 20 = 4800 ms with a tick every 250 ms; progress is ticks * 100 / 19, so
            // the bar reaches 100 at the 19th tick.
            holder.countDownTimer = new CountDownTimer(240 * 20, 250) {
                int ticks = 0;

                public void onTick(long millisUntilFinished) {
                    ticks++;
                    progressBar.setProgress(ticks * 100 / 19);
                }

                // Resets the bar so the next restricted bind starts from empty.
                public void onFinish() {
                    holder.countDownTimer.cancel();
                    progressBar.setProgress(0);
                }
            }.start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }


    }

    // Effectively endless list; positions are wrapped with getRealPosition
    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Clears and refills the list given to the constructor, so anyone holding that list sees the
     * new pages too and must take any snapshot of the old contents before calling.
     */
    public void setPages(ArrayList<PageInfo> newPages) {
        pages.clear();
        pages.addAll(newPages);
    }

    /**
     * With no pages the position comes back unchanged; otherwise it is wrapped, so 13 with 4 pages
     * gives 1.
     */
    public int getRealPosition(int position) {
        return pages == null || pages.size() == 0 ? position : position % pages.size();
    }

    public class FeaturedViewHolder extends RecyclerView.ViewHolder {
        public CardView container;
        public ImageView avatarView;
        public ImageView coverView;
        public TextView ownerView;
        public TextView memberCountView;
        public TextView titleView;
        public TextView descriptionView;
        public ProgressBar progressBar;
        public CountDownTimer countDownTimer;


        /**
         * Fixes each card's width at 90 percent of the display width read through the enclosing
         * adapter's activity, so a 1080 px wide screen gives 972 px cards.
         */
        public FeaturedViewHolder(@NonNull View itemView) {
            super(itemView);
            container = (CardView) itemView.findViewById(R.id.mainContainerCardView);
            avatarView = (ImageView) itemView.findViewById(R.id.featuredCommunityAvatarImageView);
            coverView = (ImageView) itemView.findViewById(R.id.featuredCommunityCoverImageView);
            ownerView = (TextView) itemView.findViewById(R.id.featuredPageOwnerTextView);
            memberCountView = (TextView) itemView.findViewById(R.id.featuredMemberCountTextView);
            titleView = (TextView) itemView.findViewById(R.id.featuredCommunityTitleTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.featuredCommunityDescriptionTextView);
            progressBar = itemView.findViewById(R.id.featuredProgressBar);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int deviceWidth = displaymetrics.widthPixels;
            itemView.setLayoutParams(new RecyclerView.LayoutParams((int) (deviceWidth * .90), RecyclerView.LayoutParams.MATCH_PARENT));

        }
    }
}
