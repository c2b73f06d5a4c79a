/*
 * Filters and draws DatContact rows for a token-autocomplete field, hiding contacts that are
 * already selected or excluded. Selections are keyed by the uid as a string; markSelected and
 * deselect change them, and keepObject consults them on every filter pass. getView draws an
 * optional compose row at position 0 for a contact with a negative uid, and puts a friends-only
 * header on the first ordinary row. It finds that row through composeShown, which getView itself
 * sets.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatContactAdapter extends FilteredArrayAdapter<DatContact> {
    /**
     * Keys are uid strings such as "42"; markSelected stores Boolean true as the value.
     */
    public Map<String, Object> selections = new HashMap<>();
    /**
     * Holds uids to hide from suggestions; setExcludedIds may replace it with null, which
     * keepObject tolerates.
     */
    private ArrayList<Integer> excludedIds = new ArrayList<>();
    public boolean composeShown = false;

    public DatContactAdapter(Context context, int resource, DatContact[] objects) {
        super(context, resource, objects);
    }

    /**
     * Returns false if the uid is already marked true and true after marking it; e.g.
     * markSelected(7) twice gives true, then false.
     */
    public boolean markSelected(int uid) {
        // you can't mark it selected twice
        if(selections.containsKey("" + uid)) {
            if((Boolean) selections.get("" + uid) == true) { return false; }
        }
        selections.put("" + uid, true);
        return true;
    }

    @Override
    protected boolean keepObject(DatContact obj, String text) {
        // Matching is a case-insensitive prefix test on display name or username; e.g. text "Jo"
        // keeps display name "john" but not "ajo".
        text = text.toLowerCase();
        // Any entry for the uid hides the contact, whatever its value.
        if(selections.get("" + obj.getUid()) != null) {
            return false;
        }
        if(excludedIds != null && excludedIds.contains(obj.getUid())) {
            return false;
        }
        boolean result = false;
        if(obj.getDisplayName() != null && obj.getDisplayName().toLowerCase().startsWith(text)) {
            result = true;
        }
        if(obj.getUsername() != null && obj.getUsername().toLowerCase().startsWith(text)) {
            result = true;
        }
        return result;
    }

    /**
     * Counts every key in selections.
     */
    public int getSelectionCount() {
        return selections.size();
    }

    public void deselect(int uid) {
        try {
            selections.remove("" + uid);
        } catch(Exception e2) {

        }
    }

    public void setExcludedIds(ArrayList<Integer> excludeList) {
        excludedIds = excludeList;
    }

    public String[] getSelectedKeys() {
        Set<String> keyset = selections.keySet();
        return keyset.toArray(new String[keyset.size()]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView  = LayoutInflater.from(getContext()).inflate(R.layout.item_datcontact, parent, false);
        }

        TextView datContactFriends = (TextView) convertView.findViewById(R.id.datContactFriends);
        TextView datContactName = (TextView) convertView.findViewById(R.id.datContactName);
        TextView datContactUsername = (TextView) convertView.findViewById(R.id.datContactUsername);
        TextView datContactSelect = (TextView) convertView.findViewById(R.id.datContactSelect);
        datContactSelect.setTypeface(BridaNor.getIconFont());

        datContactName.setTypeface(BridaNor.getGlyphFont());
        datContactUsername.setTypeface(BridaNor.getGlyphFont());


        // favoritesCount is the position of the first ordinary row: 1 once a compose row has been
        // drawn, otherwise 0.
        int favoritesCount = 1;
        if(!composeShown) { favoritesCount = 0; }

        DatContact user = getItem(position);

        // A negative uid in the first slot marks the typed-text entry, which gets a compose label
        // and returns early with the username hidden.
        if(position == 0 && user.getUid() < 0) {
            // this is new message compose
            composeShown = true;
            convertView.setBackgroundColor(Color.parseColor("#ccffff"));
            convertView.setBackgroundResource(R.drawable.datcontact_typed_background);
            datContactFriends.setText(AppStorage.getStringRes(this.getContext(), R.string.message_select_user_compose));
            datContactFriends.setTextColor(Color.parseColor("#0066cc"));
            datContactFriends.setVisibility(View.VISIBLE);
            datContactUsername.setVisibility(View.GONE);
            datContactName.setText(user.getDisplayName());
            datContactName.setTextColor(Color.parseColor("#0066cc"));
            return convertView;
        } else if(position == 0) {
            composeShown = false;
            favoritesCount = 0;
        }


        // Both calls run, and the drawable set second replaces the plain color.
        convertView.setBackgroundColor(Color.parseColor("#e6ffff"));
        convertView.setBackgroundResource(R.drawable.datcontact_friend_background);

        datContactUsername.setVisibility(View.VISIBLE);
        datContactName.setVisibility(View.VISIBLE);
        datContactName.setTextColor(Color.parseColor("#2fcdff"));

        // The header shows only on the first ordinary row; later rows hide it explicitly because
        // convertView may be a recycled row that showed it.
        if(position == favoritesCount) {

            datContactFriends.setVisibility(View.VISIBLE);
            datContactFriends.setTextColor(Color.parseColor("#2fcdff"));
            datContactFriends.setText(AppStorage.getStringRes(this.getContext(), R.string.text_friends_only));

        } else if(position > favoritesCount) {
            datContactFriends.setVisibility(View.GONE);
        }

        datContactUsername.setText(user.getUsername());
        datContactName.setText(user.getDisplayName());

        return convertView;

    }

}
