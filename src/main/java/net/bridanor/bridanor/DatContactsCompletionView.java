/*
 * A token input for DatContact values: each token is drawn as an inflated contact_token TextView
 * showing the contact's display name, and defaultObject turns free text into a new DatContact.
 * Callers can watch, read and replace the untokenized text after the tokens, and can set a
 * coloured prefix.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

public class DatContactsCompletionView extends TokenCompleteTextView<DatContact> {
    public DatContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(DatContact datContact) {
        // Returns null when inflation or the cast fails, since the exception is swallowed.
        try {
            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView view = (TextView)l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
            view.setText(datContact.getDisplayName());
            return view;
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    protected DatContact defaultObject(String text) {
        // Free text becomes a contact with an empty first field, the text as the second and -1 as
        // the third.
        return new DatContact("", text, -1);
    }

    /**
     * Told the text typed after the tokens each time it changes.
     */
    public interface TextCallback {
        void onTextChanged(String text);
    }

    /**
     * Each call adds another watcher, so earlier callbacks keep firing; every edit reports only
     * the text after the tokens.
     */
    public void setCallbackListener(final TextCallback callback) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                callback.onTextChanged(getCurrentCompletiontext());
            }
        });
    }

    public String getCurrentCompletiontext() {
        return currentCompletionText();
    }

    public void setPrefix(CharSequence prefix, int color) {
        SpannableString text = new SpannableString(prefix);
        // The colour span covers the whole prefix.
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        setPrefix(text);
    }

    /**
     * Puts text back after the tokens as typed text that is not a token.
     */
    public void setCompletionText(String text) {
        Editable editable = getText();
        int end = editable.length();
        // Replaces the last currentCompletionText().length() characters: with 12 characters in the
        // field and completion "jo", positions 10 to 12 become the new text.
        editable.replace(end - currentCompletionText().length(), end, text);
    }
}
