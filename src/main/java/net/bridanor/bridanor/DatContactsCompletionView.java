package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Token field whose chips are DatContact objects.
 */
public class DatContactsCompletionView extends TokenCompleteTextView<DatContact> {
    public DatContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(DatContact datContact) {
        try {
            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the parent for layout params but not attached; any failure yields
            // null.
            TextView view = (TextView)l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
            view.setText(datContact.getDisplayName());
            return view;
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected DatContact defaultObject(String text) {
        return new DatContact("", text, -1);
    }
}
