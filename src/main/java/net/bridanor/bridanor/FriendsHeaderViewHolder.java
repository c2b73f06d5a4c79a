/*
 * Caches a section header's text and toggle button and switches their visibility; the toggle is
 * shown only when the section has a subset to expand or collapse.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FriendsHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView headerText;
    public Button toggleButton;

    public FriendsHeaderViewHolder(View v) {
        super(v);
        headerText = v.findViewById(R.id.friendsHeaderText);
        toggleButton = v.findViewById(R.id.friendsHeaderToggle);
    }

    public void hideHeader() {
        headerText.setVisibility(View.GONE);
        toggleButton.setVisibility(View.GONE);
    }

    public void hideToggle() {
        toggleButton.setVisibility(View.GONE);
    }

    /**
     * Shows the text and sets the toggle to match hasSubset, so a recycled header never keeps a
     * toggle from an earlier section.
     */
    public void showHeader(boolean hasSubset) {
        headerText.setVisibility(View.VISIBLE);
        if (hasSubset) {
            showToggle();
        } else {
            hideToggle();
        }
    }

    public void showToggle() {
        toggleButton.setVisibility(View.VISIBLE);
    }
}
