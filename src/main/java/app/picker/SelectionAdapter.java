/*
 * Feeds a RecyclerView with an optional header row followed by list items, each drawn in one of
 * two row layouts with check boxes shown or hidden. When the header is present every adapter
 * position is one more than its item index, and every click handler subtracts the same offset so
 * listeners receive item indices. Row kinds are 1 for the header, 2 for a plain item and 3 for an
 * item whose own type is 2; onCreateViewHolder inflates by kind and onBindViewHolder fills item
 * rows from the list. Holders copy the listeners when they are created.
 */
package app.picker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.bridanor.bridanor.R;

import listener.OnItemCheckListener;
import listener.OnItemClickListener;
import media.ImageLoaderProvider;
import media.ListItem;
import app.statusbar.TextFormatter;

public class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, position 0 is the header row and item i sits at position i + 1.
     */
    private final boolean              hasHeader;
    /**
     * Only the value 1 shows check boxes; any other value hides them.
     */
    private final int                  checkMode;
    private final ColorStateList       tintList;
    private       OnItemClickListener  headerClickListener;
    private       OnItemClickListener  itemClickListener;
    private       OnItemCheckListener  checkListener;
    private final LayoutInflater       inflater;
    /**
     * getItemCount treats null as empty, but getItemViewType and binding read the list directly.
     */
    private       List<ListItem>       items;

    public SelectionAdapter(Context ctx, boolean hasHeader, int checkMode, ColorStateList tintList) {
        this.inflater = LayoutInflater.from(ctx);
        this.hasHeader = hasHeader;
        this.checkMode = checkMode;
        this.tintList = tintList;
    }

    /**
     * HeaderHolder keeps the listener it was built with, so this reaches only header rows created
     * afterwards.
     */
    public void setHeaderClickListener(OnItemClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    /**
     * Keeps the caller's list itself; no change notification is issued here.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
    }

    /**
     * Item holders copy this at creation, so rows already created keep the earlier listener.
     */
    public void setCheckListener(OnItemCheckListener l) {
        this.checkListener = l;
    }

    /**
     * Like the check listener, this is copied into each item holder when it is created.
     */
    public void setItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    @Override
    public int getItemCount() {
        // The header counts as one row; e.g. a header with 5 items gives 6, and no header with a
        // null list gives 0.
        int size = hasHeader ? 1 : 0;
        if (items != null) {
            size += items.size();
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            // Without a header, position 0 is always shown as a plain item (2), whatever the
            // item's own type.
            return hasHeader ? 1 : 2;
        } else {
            // Removes the header offset; e.g. with a header, position 3 reads item 2, and an item
            // type of 2 selects the detail row kind 3.
            int index = hasHeader ? position - 1 : position;
            return items.get(index).getType() == 2 ? 3 : 2;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The row kind is recomputed from the position rather than taken from the holder.
        int type = getItemViewType(position);
        switch (type) {

            case 1:

                // Header rows have nothing to bind; their click listener was set at creation.
                break;

            case 2:
            case 3:
            {
                ItemHolder vh = (ItemHolder) holder;

                int index = hasHeader ? 1 : 0;
                // The item index comes from the holder's current adapter position minus the header
                // offset.
                index = holder.getAdapterPosition() - index;

                vh.bind(items.get(index));

                break;
            }

            default:
                // Reached only if getItemViewType returned a kind other than 1, 2 or 3.
                throw new AssertionError("This should not be the case.");

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {

        switch (type) {

            case 1:

                return new HeaderHolder(inflater.inflate(R.layout.picker_header, parent, false), headerClickListener);

            case 2: {

                // Plain item row: image, check box and overlay, with no detail text.
                CheckableHolder holder = new CheckableHolder(
                        inflater.inflate(R.layout.picker_item, parent, false),
                        hasHeader,
                        itemClickListener,
                        checkListener
                );

                // Check mode 1 shows the check boxes.
                if (checkMode == 1) {
                    // The same tint colors both the box and its text.
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setSupportButtonTintList(tintList);
                    holder.checkBox.setTextColor(tintList);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                return holder;
            }

            case 3: {

                // Detail row, which adds a formatted detail text to the plain row's views.
                CheckHolder holder = new CheckHolder(
                        inflater.inflate(R.layout.picker_detail_item, parent, false),
                        hasHeader,
                        itemClickListener,
                        checkListener
                );

                if (checkMode == 1) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setSupportButtonTintList(tintList);
                    holder.checkBox.setTextColor(tintList);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                return holder;
            }

            default:
                throw new AssertionError("This should not be the case.");

        }
    }

    /**
     * Shared base for both item rows, so onBindViewHolder binds either through one cast.
     */
    private static abstract class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ListItem item);
    }

    /**
     * Uses a listener separate from item rows, so its fixed position 0 does not clash with item
     * index 0.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final OnItemClickListener listener;

        HeaderHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only clicks on the row itself are reported; with a null listener the header ignores
            // taps.
            if (listener != null && v == itemView) {
                listener.onItemClick(v, 0);
            }
        }

    }

    /**
     * One handler serves the row, the check box and the overlay, telling them apart by view
     * identity.
     */
    private static class CheckableHolder extends ItemHolder implements View.OnClickListener {

        private final OnItemClickListener  itemClickListener;
        private final OnItemCheckListener  checkListener;
        private               ImageView            icon;
        private final boolean hasHeader;
        private               AppCompatCheckBox    checkBox;
        private               FrameLayout          container       ;


        CheckableHolder(View itemView,
                        boolean hasHeader,
                        OnItemClickListener itemClickListener,
                        OnItemCheckListener checkListener) {

            super(itemView);

            this.hasHeader = hasHeader;
            this.itemClickListener = itemClickListener;
            this.checkListener = checkListener;

            icon = itemView.findViewById(R.id.itemImage);
            checkBox = itemView.findViewById(R.id.itemCheckBox);
            container = itemView.findViewById(R.id.itemOverlay);

            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            container.setOnClickListener(this);
        }

        @Override
        public void bind(ListItem item) {

            // Checked state and overlay are reset from the item on every bind, since recycled rows
            // still show the previous item's state.
            checkBox.setChecked(item.isChecked());
            ImageLoaderProvider.getInstance().getImageLoader().loadImage(icon, item);
            container.setVisibility(
                    (item.isOverlayVisible()) ? View.VISIBLE : View.GONE
            );
        }

        @Override
        public void onClick(View v) {
            // Drops clicks that arrive while the row has no adapter position, such as during
            // removal, so no stale or negative index reaches listeners.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (v == itemView) {
                int index = hasHeader ? 1 : 0;
                // Subtracts the header offset; e.g. with a header, a tap at position 4 reports
                // item 3.
                itemClickListener.onItemClick(v, getAdapterPosition() - index);
            } else if (v == checkBox) {

                int index = hasHeader ? 1 : 0;
                // The check box reports through the check listener instead, passing the box
                // itself.
                checkListener.onItemCheck(checkBox, getAdapterPosition() - index);
            } else if (v == container) {

                int index = hasHeader ? 1 : 0;
                // An overlay tap is reported to the item listener just like a tap on the row.
                itemClickListener.onItemClick(v, getAdapterPosition() - index);
            }
        }
    }

    /**
     * Routes clicks like CheckableHolder and adds a detail title; here an overlay tap is dropped
     * when no item listener is set.
     */
    private static class CheckHolder extends ItemHolder implements View.OnClickListener {

        private final OnItemClickListener  itemClickListener;
        private final OnItemCheckListener  checkListener;
        private       ImageView            icon            ;
        private final boolean hasHeader;
        private       AppCompatCheckBox    checkBox        ;
        private       TextView             title           ;
        private       FrameLayout          container       ;

        CheckHolder(View itemView,
                    boolean hasHeader,
                    OnItemClickListener itemClickListener,
                    OnItemCheckListener checkListener) {

            super(itemView);

            this.hasHeader = hasHeader;
            this.itemClickListener = itemClickListener;
            this.checkListener = checkListener;

            icon = itemView.findViewById(R.id.itemImage);
            checkBox = itemView.findViewById(R.id.itemCheckBox);
            title = itemView.findViewById(R.id.itemDetail);
            container = itemView.findViewById(R.id.itemOverlay);


            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            container.setOnClickListener(this);

        }

        @Override
        public void bind(ListItem item) {
            ImageLoaderProvider.getInstance().getImageLoader().loadImage(icon, item);
            checkBox.setChecked(item.isChecked());
            // The item's detail goes through TextFormatter before display.
            title.setText(TextFormatter.format(item.getDetail()));
            container.setVisibility(item.isOverlayVisible() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (v == itemView) {
                int index = hasHeader ? 1 : 0;
                itemClickListener.onItemClick(v, getAdapterPosition() - index);
            } else if (v == checkBox) {

                int index = hasHeader ? 1 : 0;
                checkListener.onItemCheck(checkBox, getAdapterPosition() - index);
            } else if (v == container) {

                // Only the overlay path checks for a missing item listener; the row and check box
                // paths call their listeners directly.
                if (itemClickListener != null) {
                    int index = hasHeader ? 1 : 0;
                    itemClickListener.onItemClick(v, getAdapterPosition() - index);
                }
            }
        }
    }

}
