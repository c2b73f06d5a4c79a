package listener;

import android.view.View;

/**
 * Told that the check box of a picker row was toggled; position is the index in the list's items.
 */
public interface OnItemCheckListener {
    void onItemCheck(View v, int position);
}
