/*
 * Link panel for the new-message screen: the user types a URL, and after a pause it is put into
 * the host activity's message as its mention while a background fetch reads title, description and
 * image from the page's HTML. Text edits feed a repeating 3-second debounce timer whose ticks hop
 * to the UI thread and call fetchPreview and applyLink. LinkPreviewFetcher then writes results
 * into this view (pendingPreview, imageStatus, savedUrl, previousUrl) and into the activity
 * (mentionQuery, linkMetaTag, pending send flags). The public activity field has to be set before
 * use, since the switch and apply paths dereference it without a check.
 */
package net.bridanor.bridanor.linkPreview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import net.bridanor.bridanor.Activities.PageNewMessageActivity;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

public class LinkPreviewPostView extends RelativeLayout {

    /**
     * Host screen; debounce ticks and fetchers read and write its mention state directly.
     */
    public PageNewMessageActivity activity;

    private EditText linkEditText;
    private Switch previewSwitch;
    private RelativeLayout rootLayout;
    private LinkPreviewView previewView;

    private final Context context;

    private AttributeSet attributes;

    private LayoutInflater inflater;

    /**
     * Link last applied from this panel; applyLink replaces it in the message, and while it is
     * null the debounce compares against savedUrl instead.
     */
    private String previousUrl;

    /**
     * show4 reloads this link; the fetcher overwrites it after a successful fetch when link
     * editing is on or a replacement was pending.
     */
    public String savedUrl; // saved url
    public String currentUrl; // current url

    private Timer debounceTimer;
    private TimerTask debounceTask;

    /**
     * Latest fetched metadata, kept even while the switch is off so switching on can apply it
     * later.
     */
    public PageNewMessageActivity.LinkMetaTag pendingPreview;
    public LinkPreviewFetcher fetchThread;
    /**
     * Set by the fetcher to 2 when the page gave no image URL and 0 otherwise, then passed to
     * setImagePreviewData.
     */
    int imageStatus = 0;
    /**
     * Set by a debounce tick after it starts a fetch; the fetcher consumes it and makes the
     * fetched URL the saved, previous and mentioned link.
     */
    private boolean pendingReplace;

    public LinkPreviewPostView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);

        this.context = context;

        this.attributes = attrs;

        initViews();
    }

    private void initViews() {
        try {

            View view = inflater.inflate(R.layout.link_preview, this, true);
            rootLayout = view.findViewById(R.id.linkPreviewRootRelativeLayout);

            RelativeLayout topView = view.findViewById(R.id.linkPreviewTopRelativeLayout);
            // Clearing the field fires afterTextChanged with empty text, which cancels the
            // debounce and starts no new timer.
            topView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePreview();
                    applyLink();

                    clearEditText();
                }
            });

            linkEditText = view.findViewById(R.id.linkPreviewPostLinkEditText);

            linkEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keep track of current URL
                    currentUrl = s.toString();

                    // Every edit cancels the previous timer, so a tick only comes after 3 s
                    // without typing.
                    cancelDebounce();

                    if (currentUrl.length() > 0) {
                        debounceTimer = new Timer();
                        debounceTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Acts only if the text is a URL and the previously
                                            // applied link is still the active mention. A URL
                                            // equal to it, ignoring case, is skipped.
                                            // Before any link was applied from this panel, the
                                            // applied link is the message's one (savedUrl).
                                            String appliedUrl = previousUrl != null ? previousUrl : savedUrl;
                                            // Example: with savedUrl "a.com", previousUrl null and
                                            // mentionQuery "a.com", typing "b.com" makes the next
                                            // tick fetch b.com and replace the mention, provided
                                            // isUrl accepts it; typing "A.COM" does nothing.
                                            if (PageNewMessageActivity.isUrl(currentUrl) && appliedUrl != null && appliedUrl.equalsIgnoreCase(activity.mentionQuery)) {

                                                if (!currentUrl.equalsIgnoreCase(appliedUrl)) {

                                                    fetchPreview(currentUrl, true);
                                                    applyLink();

                                                    pendingReplace = true;
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // First tick after 3 s, then every 3 s until the next edit or
                        // cancelDebounce; a runnable already posted to the UI thread still runs
                        // after cancelling.
                        debounceTimer.schedule(debounceTask, 3000, 3000);
                    }
                }
            });

            previewSwitch = view.findViewById(R.id.linkPreviewSwitch);
            previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // While the message's own link is still the mention, the preview stays visible
                    // whatever the switch says. Otherwise switching on with fetched metadata makes
                    // that link and metadata the message's, replacing the earlier preview;
                    // switching off changes nothing here.
                    if (savedUrl != null && savedUrl.equalsIgnoreCase(activity.mentionQuery)) {
                        previewView.setVisibility(VISIBLE);
                    }
                    else {
                        if (isChecked && pendingPreview != null) {
                            previewView.setVisibility(VISIBLE);

                            activity.mentionQuery = pendingPreview.link;
                            activity.linkMetaTag = pendingPreview;

                            Toast.makeText(context, "Turning on the preview for this link will disable the previous preview.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            previewView = view.findViewById(R.id.linkPreviewView);
        }
        catch (Exception e) {
        }
    }
    private void applyLink() {

        // A null previousUrl counts as different, because equalsIgnoreCase(null) returns false.
        if (PageNewMessageActivity.isUrl(currentUrl) && !currentUrl.equalsIgnoreCase(previousUrl)) {
            if (currentUrl.length() > 0) {
                // Replace here
                activity.replaceMention(currentUrl, previousUrl);
            }
        }
    }

    private void clearEditText() {
        // Clear edit text
        linkEditText.setText("");
    }

    /**
     * setChecked below fires the switch listener whenever the state actually changes.
     */
    private void updateSwitch() {
        if (activity == null) {
            return;
        }
        // turn on the preview if savedUrl matches activity.mentionQuery

        if (savedUrl.equalsIgnoreCase(activity.mentionQuery)) {
            // turn on and show
            previewSwitch.setChecked(true);
            previewView.setVisibility(VISIBLE);
        }
        else {
            // turn off and hide
            previewSwitch.setChecked(false);
            previewView.setVisibility(GONE);
        }
    }

    /**
     * The previous fetcher is interrupted only when its URL differs ignoring case, so a repeated
     * request for the same URL runs alongside the earlier one.
     */
    public void fetchPreview(String url, boolean userInitiated) {
        LinkPreviewFetcher fetcher;

        // fetchThread keeps only the newest fetcher; an earlier one is cancelled.
        if (fetchThread != null && !fetchThread.url.equalsIgnoreCase(url)) {
            fetchThread.cancel();
        }
        fetcher = new LinkPreviewFetcher(url, userInitiated, activity, this);

        fetcher.start();
        fetchThread = fetcher;
    }


    /**
     * Holds the activity and view through weak references, so a slow request does not keep a
     * finished screen alive; it stops early once either has been collected.
     */
    public static class LinkPreviewFetcher extends  Thread {

        // Fetch preview for given url

        private String url;
        private WeakReference<LinkPreviewPostView> _viewRef;
        private WeakReference<PageNewMessageActivity> _activityRef;
        private boolean userInitiated;

        public LinkPreviewFetcher(String url, boolean userInitiated, PageNewMessageActivity activity, LinkPreviewPostView view) {

            this.url = "";
            this.userInitiated = false;

            this.url = url;
            this.userInitiated = userInitiated;

            _activityRef = new WeakReference<>(activity);
            _viewRef = new WeakReference<>(view);
        }

        public void cancel() {
            this.interrupt();
        }

        @Override
        public void run() {
            Document document;
            ArrayList<Element> metaElements;
            ArrayList<Element> titleElements;
            ArrayList<Element> linkElements;
            PageNewMessageActivity a;
            LinkPreviewPostView v;

            final PageNewMessageActivity.LinkMetaTag meta = new PageNewMessageActivity.LinkMetaTag();
            final String fixedUrl;
            final PageNewMessageActivity activity;
            final LinkPreviewPostView view;
            String mentionQuery;
            int timeout;

            if (url.toLowerCase().startsWith("https:") || url.toLowerCase().startsWith("http:")) {
                fixedUrl = url;
            }
            else {
                fixedUrl = "https://" + url;
            }

            meta.link = url;
            meta.siteName = url;

            try {
                timeout = (int)BridaNor.linkPreviewTimeout;

                document = Jsoup.connect(ApiClient.resolveUrl(fixedUrl)).timeout(timeout).get();

                // cancel() only sets the interrupt flag, which is seen once the blocking download
                // returns; a cancelled fetcher then drops its result.
                if (isInterrupted()) {
                    return;
                }

                metaElements = document.getElementsByTag("meta");
                // "name" or "property"

                meta.siteName = document.title();

                HashMap<String, String> properties = new HashMap<>();
                String key;
                String value;
                // Each meta tag with content is keyed by name, else property, else itemprop; for
                // property="og:title" content="X" the map gets og:title → X. A later tag with the
                // same key overwrites an earlier one, and keys are case-sensitive.
                for (Element element : metaElements) {
                    if (element.hasAttr("content")) {
                        if (element.hasAttr("property") || element.hasAttr("itemprop") || element.hasAttr("name")) {
                            if (element.hasAttr("name")) {
                                key = element.attr("name");
                            }
                            else if (element.hasAttr("property")) {
                                key = element.attr("property");
                            }
                            else {
                                key = element.attr("itemprop");
                            }

                            value = element.attr("content");

                            properties.put(key, value);
                        }
                    }
                }

                // Look for meta title tag.
                if (properties.containsKey("og:title")) {
                    meta.title = properties.get("og:title");
                }
                else if (properties.containsKey("twitter:title")) {
                    meta.title = properties.get("twitter:title");
                }
                else {
                    titleElements = document.getElementsByTag("title");
                    if (!titleElements.isEmpty()) {
                        Element element = titleElements.get(0);
                        meta.title = element.text();
                    }
                }

                if (properties.containsKey("og:description")) {
                    meta.description = properties.get("og:description");
                }
                else if (properties.containsKey("description")) {
                    meta.description = properties.get("description");
                }
                else if (properties.containsKey("twitter:description")) {
                        meta.description = properties.get("twitter:description");
                }

                if (properties.containsKey("og:image")) {
                    meta.imageUrl = properties.get("og:image");
                }
                else if (properties.containsKey("image")) {
                    meta.imageUrl = properties.get("image");
                }
                else {

                    // The first link with rel equal to apple-touch-icon, ignoring case, and an
                    // href supplies the image; abs:href resolves it against the page URL. Values
                    // such as apple-touch-icon-precomposed do not match.
                    linkElements = document.getElementsByTag("link");
                    for (Element element : linkElements) {
                        if (element.hasAttr("rel") && element.attr("rel").equalsIgnoreCase("apple-touch-icon")) {
                            if (element.hasAttr("href")) {
                                meta.imageUrl = element.attr("abs:href");
                                break;
                            }
                        }
                    }
                }

                // adjust url

                if (meta.imageUrl != null && meta.imageUrl.toLowerCase().startsWith("//")) {
                    meta.imageUrl =  "http:" + meta.imageUrl;
                }

                a = _activityRef.get();
                if (a == null) {
                    return;
                }
                activity = a;

                // update meta nessessary information
                mentionQuery = activity.mentionQuery;
                if (mentionQuery == null || mentionQuery.length() == 0) {
                    activity.mentionQuery = meta.link;
                }

                if (activity.linkMetaTag == null) {
                    activity.linkMetaTag = meta;
                }

                v = _viewRef.get();
                if (v == null) {
                    return;
                }
                view = v;

                if (meta.imageUrl == null || meta.imageUrl.length() == 0) {
                    view.imageStatus = 2;
                }
                else {
                    view.imageStatus = 0;
                }
                
                // Stored even when the UI update below is skipped, so the switch can apply it
                // later.
                view.pendingPreview = meta;

                // A refresh only follows user-initiated fetches with mentions enabled. A pending
                // replacement first makes the fetched URL savedUrl, previousUrl and the mention,
                // so updateSwitch then turns the preview on.
                if (userInitiated && PageNewMessageActivity.isMentionEnabled) {

                    if (activity.isDestroyed()) {
                        return;
                    }

                    // update UI
                    if (view.pendingReplace) {
                        view.previousUrl = view.savedUrl = url;
                        activity.mentionQuery = url;
                        activity.linkMetaTag = view.pendingPreview;

                        view.pendingReplace = false;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.updateSwitch();
                            view.previewView.setImagePreviewData(view.imageStatus, meta.link, meta.title, meta.imageUrl);
                        }
                    });
                }

                // Runs after every successful fetch, user-initiated or not. With link editing on,
                // the fetched URL and metadata become the message's link before
                // sendWithAutoLinkOnly; each pending mention flag is cleared and its send method
                // called, and both can run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (PageNewMessageActivity.isLinkEditEnabled) {
                            view.savedUrl = url;
                            view.previousUrl = url;

                            activity.mentionQuery = url;
                            activity.linkMetaTag = view.pendingPreview;

                            activity.sendWithAutoLinkOnly();
                        }

                        if (activity.mentionUserPending) {
                            activity.mentionUserPending = false;
                            activity.sendWithLinkOnly();
                        }

                        if (activity.mentionPagePending) {
                            activity.mentionPagePending = false;
                            activity.sendWithoutLink();
                        }
                    }
                });
            }
            catch (Exception e) {
                // An interrupted fetcher ends silently. Otherwise the pending flags are cleared,
                // and on the UI thread setSendLoading(true) is called and, if sendPending was set,
                // it is cleared and sendMessage called.
                if (isInterrupted()) {
                    return;
                }

                final PageNewMessageActivity failedActivity = _activityRef.get();
                if (failedActivity == null) {
                    return;
                }

                failedActivity.mentionUserPending = false;
                failedActivity.mentionPagePending = false;

                // Send message after we fail to load link.
                failedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        failedActivity.setSendLoading(true);

                        if (failedActivity.sendPending) {
                            failedActivity.sendPending = false;
                            failedActivity.sendMessage();
                        }
                    }
                });
            }

        }
    }

    /**
     * Cancelling first stops further ticks from applying a link while the panel is hidden.
     */
    public void hidePreview() {
        cancelDebounce();
        setVisibility(GONE);
    }

    /**
     * previousUrl is set first so this link counts as the applied one; setText also fires
     * afterTextChanged and restarts the debounce, and the fetch starts at once as user-initiated.
     */
    public void setPreviewUrl(String url, boolean updateTextView) {
        try {
            previousUrl = url;

            if (updateTextView) {
                linkEditText.setText(url);
            }

            fetchPreview(url, true);
        }
        catch (Exception e) {
        }
    }

    /**
     * When a saved link exists it is put back into the field and its preview fetched again.
     */
    public void show4() {
        setVisibility(VISIBLE);

        if (savedUrl != null && savedUrl.length() > 0) {
            setPreviewUrl(savedUrl, true);
        }
    }

    /**
     * Timer.cancel drops future ticks but lets one already running finish.
     */
    public void cancelDebounce() {
        if (debounceTimer != null) {
            debounceTimer.cancel();
            debounceTimer = null;
        }
    }
}
