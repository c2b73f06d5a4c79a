/*
 * Overlay that asks before opening an external link. showUrl stores the URL, displays it and
 * resets the skip box; the open button and the URL text both launch the link through the visible
 * activity, but only the open button can persist the skip setting. Cancel or a tap on the backdrop
 * just hides the view. Child views are bound once, during construction.
 */
package net.bridanor.bridanor.linkPreview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

public class LinkLeavingView extends RelativeLayout {

    private Context context;

    private LayoutInflater inflater;
    private String url;
    private View rootView;
    private Button cancelButton;
    private TextView urlTextView;
    private TextView checkTextView;
    private CheckBox skipCheckBox;
    private Button openButton;

    private AttributeSet attributes;

    public LinkLeavingView(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.url = "";
        this.context = context;
        this.attributes = attributes;

        inflateView();
    }

    /**
     * An exception during inflation or binding is swallowed, which leaves the later child fields
     * null.
     */
    private void inflateView() {
        inflater = LayoutInflater.from(context);

        try {
            inflater.inflate(R.layout.item_link_leaving, this, true);
            bindViews();
        }
        catch (Exception e) {

        }
    }

    /**
     * openSetting is true only from the open button, so a tap on the URL text never stores the
     * skip preference. The view hides before launching, so it is gone even when launching fails.
     */
    private void openUrl(boolean openSetting) {
        // Open URL
        Intent intent;
        String i_url;

        if (openSetting && skipCheckBox.isChecked()) {
            AccountManager.saveSetting("skipURLWarning", Boolean.TRUE);
        }

        hide();

        try {
            i_url = url;

            if (!i_url.toLowerCase().startsWith("http://") && !i_url.toLowerCase().startsWith("https://")) {
                i_url = "https://" + url;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(i_url).normalizeScheme());

            // Any exception from getting the activity or starting it is swallowed, so a link that
            // cannot be opened just closes the overlay.
            BridaNor.getVisibleActivity().startActivity(intent);
        }
        catch (Exception e) {
            // Unable to open link
        }
    }

    private void bindViews() {
        // Bind buttons and stuff

        cancelButton = findViewById(R.id.urlPreviewCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView = findViewById(R.id.urlPreviewRoot);
        // Tapping the backdrop dismisses the same way as cancel.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        openButton = findViewById(R.id.urlPreviewOpen);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(true);
            }
        });

        urlTextView = findViewById(R.id.urlPreviewUrlTextView);
        urlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(false);
            }
        });

        skipCheckBox = findViewById(R.id.urlPreviewCheckBox);

        checkTextView = findViewById(R.id.urlPreviewCheckTextView);
        // The label toggles the checkbox, so tapping the text counts as tapping the box.
        checkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipCheckBox.setChecked(!skipCheckBox.isChecked());
            }
        });
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Each show clears the skip box so an earlier choice does not carry over.
     */
    public void showUrl(String url) {
        this.url = url;

        urlTextView.setText(url);
        setVisibility(View.VISIBLE);

        skipCheckBox.setChecked(false);
    }
}
