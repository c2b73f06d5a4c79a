/*
 * Each row shows a group's name prefixed with its item count, an image taken from its first item
 * and a radio button mirroring the group's selected flag. Holders report row clicks to a callback
 * built in onCreateViewHolder. That callback forwards to the external listener, then, if the
 * tapped group is not yet selected, marks it, unmarks the group at the remembered index and
 * refreshes both rows. The remembered index starts at 0.
 */
package app.picker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.bridanor.bridanor.R;

import listener.OnItemClickListener;
import media.ImageLoaderProvider;
import media.ItemGroup;
import media.ListItem;

/**
 * Radio list of item groups. Selecting a group clears the one last marked as
 * selected.
 */
class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.RadioHolder> {

    private LayoutInflater       inflater;
    private OnItemClickListener  itemClickListener;
    private ColorStateList       tintList;
    private List<ItemGroup>      items;
    /**
     * Index this adapter last marked as selected; starting at 0 means the first group is the one
     * cleared on the first change.
     */
    private int                  selected = 0;

    public SingleChoiceAdapter(Context context, List<ItemGroup> items, ColorStateList tintList) {
        this.inflater = LayoutInflater.from(context);
        this.tintList = tintList;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull RadioHolder holder, int position) {

        // Reads the holder's current adapter position rather than the position argument.
        int index = holder.getAdapterPosition();
        holder.bind(items.get(index));
    }

    @NonNull
    @Override
    public RadioHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new RadioHolder(
                inflater.inflate(R.layout.picker_group_item, parent, false),
                tintList,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(View v, int position) {

                        // Runs before the selection check below, so a listener that changes the
                        // groups' flags decides whether that update happens.
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(v, position);
                        }

                        ItemGroup group = items.get(position);
                        if (!group.isSelected()) {

                            // Reflect into model
                            group.setSelected(true);
                            items.get(selected).setSelected(false);

                            // Both the old and the new row are refreshed so each radio button
                            // rebinds from the updated flags.
                            notifyItemChanged(selected);
                            notifyItemChanged(position);

                            // Mark new selection
                            selected = position;

                        }
                    }
                }
        );
    }

    public void setItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return items == null ? 0: items.size();
    }

    static class RadioHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView                icon        ;
        private TextView                 title       ;
        private AppCompatRadioButton      radio       ;
        private OnItemClickListener      listener    ;

        private RadioHolder(View itemView, ColorStateList tintList, OnItemClickListener listener) {
            super(itemView);

            this.listener = listener;
            icon = itemView.findViewById(R.id.groupImage);
            title = itemView.findViewById(R.id.groupTitle);
            radio = itemView.findViewById(R.id.groupRadio);

            itemView.setOnClickListener(this);
            // The tint is applied once per holder at creation, not on each bind.
            radio.setSupportButtonTintList(tintList);
        }

        public void bind(ItemGroup group) {

            List<ListItem> list = group.getItems();
            // E.g. a group named Camera holding 12 items shows "(12) Camera".
            title.setText("(" + list.size() + ") " + group.getName());
            radio.setChecked(group.isSelected());
            // list.get(0) throws on a group with no items.
            ImageLoaderProvider.getInstance().getImageLoader().loadImage(icon, list.get(0));
        }

        @Override
        public void onClick(View v) {

            // Clicks while the row has no adapter position, such as during removal, are dropped.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
