/*
 * Backs an auto-scrolling carousel of page thumbnails; tapping one reports its page to the
 * PageSelectListener. The adapter keeps the AutoScrollRecyclerView it serves, taken both on attach
 * and when creating rows. Its view holders use it to stop auto-scroll on a long press and to
 * restart scrolling when that press is released or after a tap. Positions are reduced modulo the
 * list size before indexing.
 */
package app.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.socialNetwork.AutoScrollRecyclerView;

public class DiscoveryAdapter extends RecyclerView.Adapter<DiscoveryAdapter.DiscoveryViewHolder> {


    private ArrayList<PageInfo> items;
    private final PageSelectListener listener;

    private Context context;
    private MainActivity activity;

    /**
     * Written on every bind with the wrapped index of the row just bound.
     */
    private int position;
    private AutoScrollRecyclerView carousel;


    public class DiscoveryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView image;
        /**
         * Per-row flag, set by a long press and cleared on the next touch-up, so only a release
         * that ends a long press restarts scrolling.
         */
        private boolean longPressed = false;


        public DiscoveryViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.discoveryImageView);
            CardView imageCardView = itemView.findViewById(R.id.discoveryImageCardView);


            image.setOnClickListener(this);

            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressed = true;
                    if (carousel != null) {
                        carousel.stopAutoScroll();
                    }
                    return true;
                }
            });

            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (longPressed) {
                            // Resume scrolling once a long press is released
                            carousel.startAutoScroll();
                            longPressed = false;
                        }
                    }
                    // Returning false leaves the event unconsumed, so click and long-click
                    // detection still receive it.
                    return false;
                }
            });


        }


        @Override
        public void onClick(View v) {
            try {
                // wrapIndex returns NO_POSITION (-1) unchanged, so items.get throws for a row that
                // is no longer in the adapter. That exception, like any other here, is caught and
                // the tap does nothing.
                listener.onPageSelected(items.get(wrapIndex(getAdapterPosition())));
                carousel.startAutoScroll();
            } catch(Exception ex) {

            }

        }
    }

    public DiscoveryAdapter(ArrayList<PageInfo> items, PageSelectListener listener, MainActivity activity) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
    }

    // Maps an adapter position back into the range of the item list
    public int wrapIndex(int position) {
        // Example: with 5 items, position 12 becomes 2 and position 3 stays 3. A negative
        // position, or any position when the list is empty, is returned as is.
        int size = getItemCount();
        if (size == 0) {
            return position;
        }else if(position>=size){
            position = position % size;
        }
        return position;
    }

    @Override
    public void onBindViewHolder(DiscoveryViewHolder viewHolder, int position) {

        if (items == null || items.size() == 0) {
            return;
        }

        // The empty check above keeps this modulo from dividing by zero.
        final int index = position%items.size();
        this.position = index;
        final PageInfo pageInfo = items.get(index);
        ImageView targetImageView = viewHolder.image;
        // Set in onCreateViewHolder, which RecyclerView runs for a holder before binding it.
        Context targetContext = context;


        // Load the image using Glide
        Glide.with(targetContext).load(PageHelper.getPageThumbnailUrl(pageInfo.id, pageInfo.avatarId)).into(targetImageView);
    }

    @Override
    public DiscoveryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // The parent must be an AutoScrollRecyclerView, or this cast throws ClassCastException.
        carousel = (AutoScrollRecyclerView)parent;

        View view = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item_discover_discovery, parent, false);
        DiscoveryViewHolder viewHolder = new DiscoveryViewHolder(view);
        return viewHolder;
    }


    public void setItems(ArrayList<PageInfo> items) {
        // Replaces the contents of the list passed to the constructor in place, so the caller's
        // list changes too; no change notification is sent here.
        this.items.clear();
        this.items.addAll(items);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        carousel = (AutoScrollRecyclerView)recyclerView;
    }


}
