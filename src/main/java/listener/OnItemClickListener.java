package listener;

import android.view.View;

/**
 * Told which row of a picker list was clicked; position is the index in the list's items.
 */
public interface OnItemClickListener {
    void onItemClick(View v, int position);
}
