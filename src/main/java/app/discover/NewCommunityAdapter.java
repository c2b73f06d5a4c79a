/*
 * Fills a list of page cards, each 90% of the screen width, with a thumbnail and a title. Tapping
 * a card reports its PageInfo to the PageSelectListener. Screen width comes from the MainActivity
 * passed to the constructor, so holder creation depends on it.
 */
package app.discover;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

public class NewCommunityAdapter extends RecyclerView.Adapter<NewCommunityAdapter.NewCommunityViewHolder> {


    private ArrayList<PageInfo> items;
    private final PageSelectListener listener;

    private Context context;
    private MainActivity activity;

    public class NewCommunityViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;


        public NewCommunityViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.newCommunityImageView);
            title = itemView.findViewById(R.id.newCommunityTitleTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Ignores taps on a holder that no longer maps to an item, such as one being
                    // removed.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onPageSelected(items.get(position));
                }
            });

            // Get the display metrics
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Uses the whole display's width rather than the parent's, so cards are 90% of the
            // screen even inside a narrower list; a 720-pixel screen gives 648.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int desiredWidth = (int) (screenWidth * .9); // 90% of the screen width

            // Set the desired width of the item
            itemView.setLayoutParams(new RecyclerView.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));


        }


    }

    public NewCommunityAdapter(ArrayList<PageInfo> items, PageSelectListener listener, MainActivity activity) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public NewCommunityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for onBindViewHolder; RecyclerView creates a holder before binding it, so this is
        // set before the first bind.
        context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item_discover_new_community, parent, false);
        NewCommunityViewHolder viewHolder = new NewCommunityViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NewCommunityViewHolder viewHolder, int position) {
        // Positions come straight from RecyclerView and index the list without wrapping, so they
        // stay below getItemCount.
        PageInfo page = items.get(position);

        ImageView targetImageView = viewHolder.image;
        Context targetContext = context;

        // Load the image using Glide
        Glide.with(targetContext).load(PageHelper.getPageThumbnailUrl(page.id, page.avatarId)).into(targetImageView);

        viewHolder.title.setText(page.title);
    }


    public void setItems(ArrayList<PageInfo> items) {
        // Clears and refills the list shared with the constructor's caller in place. Nothing is
        // notified here, so the visible rows change only once the adapter is notified elsewhere.
        this.items.clear();
        this.items.addAll(items);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


}
