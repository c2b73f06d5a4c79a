/*
 * Tells DiffUtil how two page lists relate: items count as the same page when their ids match with
 * ==, and as unchanged when equals holds. No change payload is added beyond the base class
 * default.
 */
package app.discover;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import net.bridanor.bridanor.PageInfo;

public class PageDiffCallback extends DiffUtil.Callback {

    private ArrayList<PageInfo> oldList;
    private ArrayList<PageInfo> newList;

    /**
     * Takes the new list first and the old list second; swapping the arguments would invert the
     * computed insertions and removals.
     */
    public PageDiffCallback(ArrayList<PageInfo> newList, ArrayList<PageInfo> oldList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldList.get(oldItemPosition).id == newList.get(newItemPosition).id) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldList.get(oldItemPosition).equals(newList.get(newItemPosition)))
            return true;

        return false;
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
