/*
 * Renders a tappable link preview card inside a RelativeLayout. Callers pass data through
 * setPreviewData or setImagePreviewData, which store fields and call applyPreview. inflateLayout
 * then picks the vertical layout for type 0 or the horizontal one for types 1 and 2, and either
 * reuses the current child or inflates a new one asynchronously. bindView looks up the child
 * views, applies the animation alpha, width, card background, title and domain, and starts a Glide
 * image load from either a direct URL or a page image URL with extra request headers. Card taps go
 * to clickListener.
 */
package net.bridanor.bridanor.linkPreview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import java.net.URL;
import java.util.Map;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.R;

import org.json.JSONObject;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class LinkPreviewView extends RelativeLayout {
    private Context context;
    private AttributeSet attributes;

    /**
     * Receives card taps through handleClick; when it is null, taps do nothing.
     */
    public PreviewClickListener clickListener;

    public interface PreviewClickListener{
        void onPreviewClicked();
    }

    /**
     * Preview type the current child was bound for, or -1 when no child is bound or an inflation
     * is in flight; inflateLayout compares it with previewType to decide whether the child can be
     * reused.
     */
    private int cachedViewType = -1;
    /**
     * Read from attribute index 0: -1 makes bindView set the card alpha to 0, any other non-zero
     * value sets it to 1, and 0 leaves the alpha untouched.
     */
    private int animationMode = 0;
    private boolean fullWidth = false;

    /**
     * 0 selects the vertical layout and 1 or 2 the horizontal one; 2 also hides the thumbnail.
     */
    public int previewType = 0;
    public String url = "";
    public String title = "";
    public String description = "";

    private ConstraintLayout rootLayout;
    private CardView cardView;
    private ImageView thumbnailImageView;
    private TextView titleTextView;
    private TextView domainTextView;

    /** When set, the card background is reset to white in light mode on the next bind */
    private boolean cardBackgroundPending;
    /**
     * pageId, limit and offset go to PageHelper.buildPageImageUrl when bindView loads the page
     * image; pageId also forms the request ID header.
     */
    private int pageId;
    private int limit;
    private int offset;

    /**
     * Set by setImagePreviewData and cleared only by the next bindView, which then loads imageUrl
     * instead of the page image; setPreviewData does not clear it.
     */
    private boolean imageOnlyPending = false;
    private String imageUrl = "";

    public LinkPreviewView(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.context = context;
        this.attributes = attributes;
        getAttr();
    }

    /**
     * Records the type this child now shows so the next inflateLayout can reuse it, then fills the
     * child from the current fields, all of which are read at bind time.
     */
    private void bindView(View view) {
        cachedViewType = previewType;

        thumbnailImageView = view.findViewById(R.id.linkPreviewImageView);
        titleTextView = view.findViewById(R.id.linkPreviewTitleTextView);
        domainTextView = view.findViewById(R.id.linkPreviewDomainTextView);
        cardView = view.findViewById(R.id.linkPreviewCardView);

        thumbnailImageView.setVisibility(previewType == 2 ? GONE : VISIBLE);
        // Clears the previous image so a reused child does not keep the old thumbnail while the
        // new load runs.
        thumbnailImageView.setImageDrawable(null);
        thumbnailImageView.setBackground(null);

        rootLayout = view.findViewById(R.id.linkPreviewRootView);

        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });

        // Animation logic (any non-zero mode)
        if (animationMode != 0) {
            // Failures while editing constraints are swallowed, leaving the card alpha as it was.
            try {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);

                float alpha = (animationMode == -1) ? 0f : 1f;
                constraintSet.setAlpha(R.id.linkPreviewCardView, alpha);

                constraintSet.applyTo(rootLayout);
            } catch (Exception ignored) {
            }
        }

        // Fullwidth logic
        if(this.fullWidth) {
            rootLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            rootLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The flag is consumed only in light mode; in dark mode it stays set and takes effect on a
        // later light-mode bind.
        if(!AppStorage.isDarkMode(view.getContext()) && cardBackgroundPending) {// if not dark mode, override card background with white
            cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardBackgroundPending = false;
        }

        titleTextView.setText(title);
        domainTextView.setText(getDomain());

        /**
         * Image-only preview: load the given image URL directly
         */
        if(imageOnlyPending) {
            if(view.getContext() != null) {
                try {
                    Glide.with(view.getContext()).load(imageUrl).into(thumbnailImageView);
                } catch (Exception ignored) {
                }
            }
            // Clearing the flag lets a later bind from setPreviewData reach the page image load;
            // the early return skips building the headers.
            imageOnlyPending = false;
            return;
        }

        // Load Image
        Map<String, Object> headerMap = ApiClient.buildHeaders(null);
        // The shared API headers are serialized into one JSON string; if that fails, the header is
        // sent empty.
        String header = "";
        try {
            JSONObject jsonObject = new JSONObject(headerMap);
            header = jsonObject.toString();
        } catch (Exception ignored) {}

        // Both values travel with the image request through GlideUrl; for pageId 42 the request ID
        // is "page.42".
        LazyHeaders glideHeaders = new LazyHeaders.Builder()
                .addHeader("BridaNor-Request-ID", "page."+pageId)
                .addHeader("BridaNor-Header", header)
                .build();
        // This local shadows the imageUrl field, which only the image-only path uses.
        String imageUrl = PageHelper.buildPageImageUrl(pageId, limit, offset, "l");
        GlideUrl glideUrl = new GlideUrl(imageUrl, glideHeaders);
        if(view.getContext() == null) return;
        try {
            // Both listener callbacks return false, so Glide still delivers the loaded image or
            // the failure to the target as usual.
            Glide
                    .with(view.getContext())
                    .load(glideUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object o, Target<Drawable> target, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            return false;
                        }
                    })
                    .into(thumbnailImageView);
        } catch (Exception ignored) {}
    }

    /**
     * Chooses the layout for previewType, then either rebinds the existing child or replaces it
     * through asynchronous inflation; any exception is swallowed.
     */
    private void inflateLayout() {
        int layoutId = R.layout.item_linkpreview_vertical; // default type 0
        try {
            if (previewType == 1 || previewType == 2) {
                layoutId = R.layout.item_linkpreview_horizontal;
            }

            // Reuse the current child when its layout matches the preview type
            if (cachedViewType != -1
                    && (cachedViewType != 0 || previewType == 0)
                    && (cachedViewType <= 0 || previewType != 0)
            ) {
                // Reuse happens when the cached and new types are both 0 or both non-zero; for
                // example, cached 1 and new 2 rebinds the horizontal child, while cached 0 and new
                // 1 inflates.
                View view = getChildAt(0);
                bindView(view);
            } else {
                removeAllViews();
                // With no bound type recorded, further calls also inflate instead of reusing a
                // child until an inflation finishes and bindView records the type.
                cachedViewType = -1;

                new AsyncLayoutInflater(context)
                        .inflate(layoutId, LinkPreviewView.this, new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(View inflatedView, int resId, ViewGroup parent) {
                                // previewType may have changed while inflating; a result whose
                                // layout no longer matches is dropped, and the inflation started
                                // by the newer call binds instead.
                                int expectedId = (previewType == 1 || previewType == 2)
                                        ? R.layout.item_linkpreview_horizontal
                                        : R.layout.item_linkpreview_vertical;
                                if (resId != expectedId) return;
                                // Clears any child attached by an earlier inflation that finished
                                // first, leaving a single child.
                                removeAllViews();
                                addView(inflatedView);
                                bindView(inflatedView);
                            }
                        });
            }
        } catch (Exception ignored) { }
    }

    /**
     * Stores the fields bindView reads, then lays out; callers must set any extra fields before
     * calling it.
     */
    private void applyPreview(int previewType, String url, String title) {
        this.previewType = previewType;
        this.url = url;
        this.title = title;

        inflateLayout();
    }

    /**
     * Shows a preview whose image is loaded from the page image URL
     */
    public void setPreviewData (int previewType, String url, String title, int pageId, int limit, int offset, boolean cardBackgroundPending) {
        // These must be set before applyPreview, because a reused child is bound synchronously and
        // reads them at once.
        this.pageId = pageId;
        this.limit = limit;
        this.offset = offset;
        this.cardBackgroundPending = cardBackgroundPending;

        applyPreview(previewType, url, title);
    }

    /**
     * Shows a preview whose image is loaded directly from imageUrl
     */
    public void setImagePreviewData(int previewType, String url, String title, String imageUrl) {
        // The flag makes the coming bind load imageUrl directly and skip the page image headers.
        this.imageOnlyPending = true;
        this.imageUrl = imageUrl;

        applyPreview(previewType, url, title);
    }

    /**
     * Reads the custom attributes once at construction; animationMode stays 0 unless index 0 is
     * present, and fullWidth defaults to false.
     */
    private void getAttr(){
        // index 0: animation mode, index 1: full width
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.LinkPreviewView, 0, 0);
        if(a.hasValue(0)){
            this.animationMode = a.getInt(0, 0);
        }
        this.fullWidth = a.getBoolean(1, false);
        // recycle returns the TypedArray for reuse, so it must not be read afterwards.
        a.recycle();
    }

    public void handleClick() {
        if(clickListener != null) {
            clickListener.onPreviewClicked();
        }
    }

    public static String extractDomain(String url, boolean stripWww) {
        try {
            String host = new URL(url).getHost();

            if (stripWww && host.toLowerCase().startsWith("www.")) {
                return host.substring(4);
            }

            return host;
        } catch (Exception e) {
            return url;
        }
    }

    public String getDomain() {
        return extractDomain(url, true);
    }



}
