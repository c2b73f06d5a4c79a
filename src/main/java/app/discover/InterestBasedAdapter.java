/*
 * Fills a list of page cards, each sized to 90% of the screen width, showing a thumbnail, a title
 * and a row of tag chips. Tapping a card passes its PageInfo to the PageSelectListener. The
 * MainActivity given to the constructor supplies screen metrics while holders are created. The
 * Context taken from the parent view is used when binding.
 */
package app.discover;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

public class InterestBasedAdapter extends RecyclerView.Adapter<InterestBasedAdapter.InterestViewHolder> {


    private ArrayList<PageInfo> items;
    private final PageSelectListener listener;

    private Context context;
    /**
     * Must be non-null before the first view holder is built, because each holder reads the
     * window's display metrics through it.
     */
    private MainActivity activity;


    public class InterestViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView image;
        public TextView title;
        public LinearLayout tagsLayout;


        public InterestViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.interestBasedMainContainerRelativeLayout);
            image = itemView.findViewById(R.id.interestBasedImageView);
            title = itemView.findViewById(R.id.interestBasedTitleTextView);
            tagsLayout = itemView.findViewById(R.id.interestBasedTagLinearLayout);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A holder whose item has just been removed reports NO_POSITION (-1); this
                    // check keeps items.get from being called with it.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onPageSelected(items.get(position));
                    }
                }
            });

            // Get the display metrics
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // Example: on a 1080-pixel-wide screen the card is 972 pixels wide; the cast drops any
            // fraction.
            int desiredWidth = (int) (screenWidth * .9); // 90% of the screen width

            // Set the desired width of the item
            itemView.setLayoutParams(new RecyclerView.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));


        }


    }

    public InterestBasedAdapter(ArrayList<PageInfo> items, PageSelectListener listener, MainActivity activity) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public InterestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item_discover_interest_based, parent, false);
        InterestViewHolder viewHolder = new InterestViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(InterestViewHolder viewHolder, int position) {
        PageInfo page = items.get(position);


        ImageView targetImageView = viewHolder.image;
        Context targetContext = context;

        // Load the image using Glide
        Glide.with(targetContext).load(PageHelper.getPageThumbnailUrl(page.id, page.avatarId)).into(targetImageView);

        viewHolder.title.setText(page.title);

        LinearLayout linearLayout = viewHolder.tagsLayout;
        // Holders are recycled, so the chips of the previously bound page are removed before this
        // page's tags are added; without this they would pile up.
        linearLayout.removeAllViews();
        int desiredTextViewCount = items.get(position).tags.length;

        // Add new TextViews to the LinearLayout
        TextView[] newTextViews = new TextView[desiredTextViewCount];
        // One chip per tag, in array order; an empty tags array leaves the row empty.
        for (int i = 0; i < desiredTextViewCount; i++) {
            TextView newTextView = new TextView(context);

            newTextView.setTextColor(AppStorage.getColorRes(context, R.color.bottom_bar_text));
            newTextView.setBackground(context.getDrawable(R.drawable.textview_eliptical_tags));
            newTextView.setText(items.get(position).tags[i]);

            // Converts five density-independent pixels to device pixels: at density 3.0 this gives
            // 15 pixels on the left and right.
            int padding = (int) (5 * context.getResources().getDisplayMetrics().density);

            newTextView.setPadding(padding, 0, padding, 0);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The 8 is in raw pixels, not scaled by density, and sets only the gap after each
            // chip.
            params.setMargins(0,0,8,0);
            newTextView.setLayoutParams(params);
            newTextView.setSingleLine(true);

            linearLayout.addView(newTextView);

            newTextViews[i] = newTextView;
        }

    }


    public void setItems(ArrayList<PageInfo> items) {
        // Clears and refills the list shared with the constructor's caller in place; nothing is
        // notified here.
        this.items.clear();
        this.items.addAll(items);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


}
