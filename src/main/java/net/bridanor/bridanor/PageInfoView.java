/*
 * Shows a page's details in an overlay card and lets the user join the page or open it.
 * showPageInfo fills the card from a PageInfo the caller already holds and, when asked, calls the
 * pageInfo API, whose callback merges the server details into that same PageInfo and refreshes the
 * header, tags, images and join button. The join button opens the page for members or sends a
 * joinPage request, whose callback shows the outcome, hides the overlay on success and has the
 * hosting activity refresh. Both callbacks hold the view, and the join callback also the activity,
 * through weak references.
 */
package net.bridanor.bridanor;

import com.android.volley.VolleyError;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xiaofeng.flowlayoutmanager.Alignment;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.NotificationActivity;

import org.json.JSONObject;

public class PageInfoView extends RelativeLayout {

    private Context context;
    private AttributeSet attrs;
    private LayoutInflater inflater;

    /**
     * Set to this view itself, so hiding and showing the overlay toggles this layout's own
     * visibility.
     */
    private View overlayView;
    private View backdropView;
    private TextView tagsTextView;
    private Button joinButton;
    private ProgressBar joinProgress;
    private View cardView;
    /**
     * Shown while a pageInfo request is running and hidden by its callback on success or error.
     */
    private View loadingView;

    private TextView approvalTextView;

    private RecyclerView tagsRecyclerView;
    private PageTagAdapter tagsAdapter;
    private FlowLayoutManager tagsLayoutManager;

    private TextView tagsHeaderView;

    /**
     * Backing list for PageTagAdapter, rebuilt by updateTags from currentPage.tagsJson.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private ImageView coverImageView;
    private ImageView avatarImageView;

    private TextView ownerTextView;
    private TextView memberCountTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    public RelativeLayout approvalLayout;

    /**
     * showPageInfo sets this and selectedPage to the same object; the load callback changes it in
     * place, so the caller's PageInfo picks up the server details.
     */
    private PageInfo currentPage;
    /**
     * A join that completes at once marks this as a member, which changes the button the next time
     * the page is shown.
     */
    private PageInfo selectedPage;

    /**
     * Passed to NotificationActivity.markRead after a successful join; showPageInfo resets it to
     * 0, so any other value must be set after that call.
     */
    public int notificationIndex = 0;

    public PageInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        inflateLayout();
    }

    /**
     * The overlay starts GONE, and page_info is inflated before bindViews, which looks up the
     * inflated children.
     */
    private void inflateLayout() {
        inflater = LayoutInflater.from(context);
        try {
            this.overlayView = this;
            this.setVisibility(GONE);
            inflater.inflate(R.layout.page_info, this, true);
            bindViews();

            backdropView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
        }
    }

    public class PageTagHolder extends RecyclerView.ViewHolder {
        protected TextView tagTextView;

        public PageTagHolder(View itemView) {
            super(itemView);
            tagTextView = itemView.findViewById(R.id.pageInfoTagItemTextView);
        }
    }

    /**
     * Reads the outer tags list directly rather than a copy, so notifyDataSetChanged after
     * updateTags is enough to refresh it.
     */
    public class PageTagAdapter extends RecyclerView.Adapter<PageTagHolder> {
        private Context c;

        public PageTagAdapter(Context c) {
            this.c = c;
        }

        @Override
        public void onBindViewHolder(PageTagHolder holder, int position) {

            String tagText = tags.get(position);
            holder.tagTextView.setText(tagText);
        }

        @Override
        public PageTagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(c).inflate(R.layout.item_pageinfo_tag, parent, false);
            PageTagHolder holder = new PageTagHolder(row);

            // The font is applied once per created row rather than on each bind.
            holder.tagTextView.setTypeface(BridaNor.getBarlowRegular());

            return holder;
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }

    /**
     * Takes the page id from currentPage, or else from the id that showPageInfo stored as the
     * button tag. For non-members the button is disabled and blanked with a spinner until
     * JoinGroupCallback restores it or hides the overlay, so repeated taps cannot send duplicate
     * requests.
     */
    private void joinGroup() {
        int pageId = 0;

        if (currentPage != null) {
            pageId = currentPage.id;
        } else if (joinButton.getTag() != null) {
            pageId = (int) joinButton.getTag();
        }

        // Members open the page directly instead of sending a join request.
        if (currentPage.isMember) {
            BridaNor.openPage(pageId, 0);
            setVisibility(GONE);
            return;
        }


        joinButton.setEnabled(false);
        joinButton.setText("");
        joinProgress.setVisibility(View.VISIBLE);

        // The request carries the resolved page id and the code from currentPage.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageId", pageId);
        params.put("pageCode", currentPage.code);

        Activity activity = AppStorage.findActivity(context);
        ApiClient.request("joinPage", params, new JoinGroupCallback(activity, this));

    }

    /**
     * If the activity is gone when the response arrives, onSuccess and onError show nothing and
     * leave the button untouched.
     */
    private static class JoinGroupCallback implements ApiClient.ApiCallback {
        private WeakReference<Activity> activityRef = null;
        private WeakReference<PageInfoView> pageInfoRef = null;

        public JoinGroupCallback(Activity activity, PageInfoView pageInfoView) {
            activityRef = new WeakReference<>(activity);
            pageInfoRef = new WeakReference<>(pageInfoView);
        }

        @Override
        public void onSuccess(Object result) {

            // An "error" field means failure with that code; otherwise "result" decides success
            // and "status", 0 when absent, tells a completed join from a pending one. A null or
            // non-JSON result leaves isSuccess false and error 0, which gives the generic failure
            // message.
            int status = 0;
            int error = 0;
            boolean isSuccess = false;

            try {

                if (result != null && result instanceof JSONObject) {
                    JSONObject connResult = (JSONObject) result;

                    if (connResult.has("error")) {
                        error = connResult.getInt("error");
                    } else {
                        isSuccess = ApiClient.toBoolean(connResult.get("result"));
                        if (connResult.has("status")) {
                            status = connResult.getInt("status");
                        }
                    }
                }

            } catch (Exception e) {
            }

            Activity activity = activityRef.get();
            PageInfoView pageInfoView = pageInfoRef.get();

            if (activity != null) {

                String str;

                // For example, {"result":true,"status":1} shows the joined message and marks the
                // page as a member, while {"result":true} shows the request message. Both hide the
                // overlay, then a MainActivity reloads its pages or a NotificationActivity marks
                // the notification at notificationIndex read.
                if (isSuccess == true) {
                    str = AppStorage.getStringRes(activity, R.string.message_joined_group);

                    // A status of 0 means the join is pending approval.
                    if (status == 0) {
                        str = AppStorage.getStringRes(activity, R.string.message_group_join_request);
                    } else {
                        if (pageInfoView.selectedPage != null) {
                            pageInfoView.selectedPage.isMember = true;
                        }
                    }

                    Toast.makeText(activity, str, Toast.LENGTH_LONG).show();

                    if (pageInfoView != null) {
                        pageInfoView.hideInfo();
                    }

                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).fetchPages();
                    } else if (activity instanceof NotificationActivity && pageInfoView != null) {
                        ((NotificationActivity) activity).markRead(pageInfoView.notificationIndex);
                    }
                } else {
                    // Error code 2 swaps in the already-member message; any other code keeps the
                    // generic one. The spinner is hidden and the button re-enabled so the user can
                    // retry.
                    str = AppStorage.getStringRes(activity, R.string.message_group_unable_join);

                    if (error == 2) {
                        str = AppStorage.getStringRes(activity, R.string.message_group_already_member);
                    }

                    Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                    pageInfoView.joinProgress.setVisibility(View.GONE);
                    pageInfoView.joinButton.setText("Join Group");
                    pageInfoView.joinButton.setEnabled(true);
                }

            }
        }

        /**
         * Network or HTTP failure: shows the join error and restores the button to its enabled
         * "Join Group" state.
         */
        @Override
        public void onError(VolleyError err) {
            Activity activity = activityRef.get();
            if (activity != null) {
                Toast.makeText(activity, AppStorage.getStringRes(activity, R.string.error_message_join_group), Toast.LENGTH_LONG).show();

                PageInfoView pageInfoView = pageInfoRef.get();
                if (pageInfoView != null) {
                    pageInfoView.joinProgress.setVisibility(View.GONE);
                    pageInfoView.joinButton.setText("Join Group");
                    pageInfoView.joinButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Applies a pageInfo response to the page on display; the loading view is hidden on success
     * and error as long as the view still exists.
     */
    private static class PageInfoLoadCallback implements ApiClient.ApiCallback {

        private WeakReference<PageInfoView> viewRef = null;

        public PageInfoLoadCallback(PageInfoView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onSuccess(Object result) {

            boolean isSuccess = false;

            PageInfoView _this = viewRef.get();
            if (_this == null) return;

            _this.loadingView.setVisibility(View.GONE);

            if (result != null && result instanceof JSONObject) {
                JSONObject data = (JSONObject) result;

                try {
                    isSuccess = ApiClient.toBoolean(data.get("result"));
                    if (isSuccess == true) {

                        JSONObject details = data.getJSONObject("details");
                        int thisPageId = details.getInt("pageId");
                        // A page opened with id 0 adopts the server's id, so the check below
                        // passes. When currentPage already has a non-zero id, a response for any
                        // other page id is ignored.
                        if (_this.currentPage.id == 0 && thisPageId > 0) {
                            _this.currentPage.id = thisPageId;
                        }

                        if (thisPageId == _this.currentPage.id) {

                            // populate overwrites these ids, so the old values are kept for the
                            // image comparison below.
                            int avatarId = _this.currentPage.avatarId;
                            int coverId = _this.currentPage.coverId;

                            _this.currentPage.populate(details);
                            _this.updateHeader();

                            _this.descriptionTextView.setText(_this.currentPage.description);
                            _this.titleTextView.setText(_this.currentPage.title);
                            _this.updateTags();

                            // Reload images only when the server reports different ones.
                            if (avatarId != _this.currentPage.avatarId) {
                                Glide.with(_this).load(PageHelper.buildPageThumbnailUrl(_this.currentPage.id, _this.currentPage.avatarId, "m")).into(_this.avatarImageView);
                            }

                            if (coverId != _this.currentPage.coverId) {
                                Glide.with(_this).load(PageHelper.getCommentImageUrl(_this.currentPage.id, _this.currentPage.coverId)).into(_this.coverImageView);
                            }

                            // The joinable flag is kept in currentPage.notifications and, for
                            // non-members, decides below whether the join button is enabled;
                            // without the key the earlier value stays.
                            if (details.has("joinable")) {
                                _this.currentPage.notifications = ApiClient.toBoolean(details.get("joinable"));
                            }

                            if (details.has("inviteInfo")) {
                                ApiClient.toBoolean(details.get("inviteInfo"));
                            }

                            if (details.has("userBanned")) {
                                ApiClient.toBoolean(details.get("userBanned"));
                            }

                            if (details.has("requestInfo")) {
                                ApiClient.toBoolean(details.get("requestInfo"));
                            }

                            // The button was hidden during the fetch; members now get an enabled
                            // view-group button, others a join button enabled only when the page
                            // is joinable.
                            _this.joinButton.setVisibility(View.VISIBLE);
                            if (_this.currentPage.isMember) {
                                _this.joinButton.setText(AppStorage.getStringRes(_this.getContext(), R.string.text_view_group));
                                _this.joinButton.setEnabled(true);
                            } else {
                                _this.joinButton.setText(AppStorage.getStringRes(_this.getContext(), R.string.text_join_group));
                                _this.joinButton.setEnabled(_this.currentPage.notifications);
                            }

                            // The approval notice shows only when approval is required and the
                            // user is not a member; without an approval key the visibility set by
                            // showPageInfo stays.
                            if (details.has("settings")) {
                                JSONObject settings = details.getJSONObject("settings");
                                if (settings.has("approval")) {
                                    _this.currentPage.approval = ApiClient.toBoolean(settings.get("approval"));
                                    _this.approvalTextView.setVisibility(_this.currentPage.approval && !_this.currentPage.isMember ? View.VISIBLE : View.GONE);
                                }
                            }


                        }

                    }

                } catch (Exception e) {
                }

            }

        }

        @Override
        public void onError(VolleyError err) {
            PageInfoView _this = viewRef.get();
            if (_this == null) return;

            _this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the id as a string plus the alias, the page code and getInfo=1; the callback adopts
     * the server's id when currentPage.id is 0.
     */
    private void loadPageInfo() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageId", "" + currentPage.id);
        params.put("pageAlias", currentPage.name);
        params.put("getInfo", "1");
        params.put("pageCode", currentPage.code);

        loadingView.setVisibility(View.VISIBLE);
        ApiClient.request("pageInfo", params, new PageInfoLoadCallback(this));
    }

    /**
     * Uses the raw member count, while showPageInfo formats it with PageHelper.formatCount. An
     * empty owner hides the owner line with INVISIBLE rather than GONE, so it keeps its space in
     * the layout.
     */
    private void updateHeader() {
        memberCountTextView.setText("\uf333 " + currentPage.memberCount);
        memberCountTextView.setTypeface(BridaNor.getIconFont());
        ownerTextView.setText("\uf365 " + currentPage.owner);

        if (currentPage.owner.isEmpty()) {
            ownerTextView.setVisibility(INVISIBLE);
        } else {
            ownerTextView.setVisibility(VISIBLE);
        }

        ownerTextView.setTypeface(BridaNor.getIconFont());
    }

    /**
     * Must run after inflation. A tap on the backdrop hides the overlay, and the join button leads
     * to joinGroup.
     */
    private void bindViews() {
        backdropView = findViewById(R.id.pageInfoView);
        backdropView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfo();
            }
        });

        cardView = findViewById(R.id.pageInfoViewContainerCardView);
        loadingView = findViewById(R.id.pageInfoLoadingView);
        // Narrow screens get a card slightly smaller than the screen width.
        if (BridaNor.getScreenWidthDp() <= 320.0f) {
            cardView.getLayoutParams().width = (int) BridaNor.dpToPx(BridaNor.getScreenWidthDp() - 20.0f);
        }

        tagsTextView = findViewById(R.id.pageInfoTags);
        tagsRecyclerView = findViewById(R.id.pageInfoTagsRecyclerView);
        joinButton = findViewById(R.id.pageInfoJoinButton);
        joinProgress = findViewById(R.id.pageInfoJoinButtonProgress);
        approvalTextView = findViewById(R.id.pageInfoApprovalTextView);
        tagsHeaderView = findViewById(R.id.pageInfoTags);
        coverImageView = findViewById(R.id.infoCoverImageView);
        avatarImageView = findViewById(R.id.infoAvatarImageView);

        ownerTextView = findViewById(R.id.infoPageOwnerTextView);
        memberCountTextView = findViewById(R.id.infoMemberCountTextView);
        titleTextView = findViewById(R.id.infoTitleTextView);
        descriptionTextView = findViewById(R.id.infoDescriptionTextView);
        approvalLayout = findViewById(R.id.approvalLinearLayout);

        tagsAdapter = new PageTagAdapter(context);

        // The flow layout wraps tags onto left-aligned lines, and auto-measure sizes the list to
        // its content.
        tagsLayoutManager = new FlowLayoutManager();
        tagsLayoutManager.setAutoMeasureEnabled(true);
        tagsLayoutManager.setAlignment(Alignment.LEFT);
        tagsRecyclerView.setLayoutManager(tagsLayoutManager);
        tagsRecyclerView.setAdapter(tagsAdapter);

        joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGroup();
            }
        });
    }

    /**
     * If tagsJson is null or a read fails, the exception is caught and the list keeps whatever was
     * added before it. The tags header shows only when at least one tag exists.
     */
    private void updateTags() {
        tags.clear();
        try {
            for (int i = 0; i < currentPage.tagsJson.length(); i++) {
                tags.add(currentPage.tagsJson.getString(i));
            }
        } catch (Exception e) {
        }

        tagsTextView.setVisibility(tags.size() > 0 ? View.VISIBLE : GONE);
        tagsAdapter.notifyDataSetChanged();
    }

    /**
     * Only hides the overlay; currentPage and any running request remain, so a late load response
     * still updates the hidden views.
     */
    public void hideInfo() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Shows the given data without a network request.
     */
    public void showPage(PageInfo pageInfo) {
        this.showPageInfo(pageInfo, false);
    }

    /**
     * pageInfo must be non-null, since its fields are read directly. With shouldFetch the join
     * button is hidden and the description blanked until PageInfoLoadCallback fills them;
     * otherwise the loading view is hidden and the header drawn at once.
     */
    public void showPageInfo(PageInfo pageInfo, boolean shouldFetch) {

        this.notificationIndex = 0;
        this.selectedPage = pageInfo;
        coverImageView.setImageDrawable(null);
        joinButton.setEnabled(true);

        joinButton.setText(AppStorage.getStringRes(context, R.string.text_join_group));
        if (selectedPage != null && selectedPage.isMember) {
            joinButton.setText(AppStorage.getStringRes(context, R.string.text_view_group));
        }

        overlayView.setVisibility(View.VISIBLE);
        joinProgress.setVisibility(View.GONE);
        descriptionTextView.setText(pageInfo.description);
        this.currentPage = pageInfo;

        // Uses approval alone here; after a fetch the callback hides it for members.
        approvalTextView.setVisibility(pageInfo.approval ? View.VISIBLE : GONE);

        updateTags();
        titleTextView.setText(pageInfo.title);

        if (shouldFetch) {
            joinButton.setVisibility(View.INVISIBLE);
            descriptionTextView.setText("");
            loadPageInfo();
        } else {
            loadingView.setVisibility(View.GONE);

            updateHeader();
        }

        // Fallback id for joinGroup when currentPage is not set.
        joinButton.setTag(pageInfo.id);

        Glide.with(context).load(PageHelper.getCommentImageUrl(pageInfo.id, pageInfo.coverId)).into(coverImageView);
        // Clips the cover image to the view's outline, so it follows the shape of the view's
        // background.
        coverImageView.setClipToOutline(true);

        Glide.with(context).load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "s")).into(avatarImageView);

        ownerTextView.setText("\uf365 " + pageInfo.owner);

        if (pageInfo.owner.isEmpty()) {
            ownerTextView.setVisibility(INVISIBLE);
        } else {
            ownerTextView.setVisibility(VISIBLE);
        }

        ownerTextView.setTypeface(BridaNor.getIconFont());

        memberCountTextView.setText("\uf333 " + PageHelper.formatCount(pageInfo.memberCount));
        memberCountTextView.setTypeface(BridaNor.getIconFont());

        titleTextView.setText(pageInfo.title);
        // Without a fetch the description is set again; with one it stays blank until the response
        // fills it.
        if (!shouldFetch) {
            descriptionTextView.setText(pageInfo.description);
        }
    }



}
