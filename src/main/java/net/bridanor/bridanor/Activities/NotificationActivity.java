/*
 * Displays notifications from the "getNotifications" API call as a paged RecyclerView list, with
 * buttons on each row that answer page and moderator invites or open the related page, message or
 * comment. NotificationsLoadCallback parses each reply into NotificationItem objects, stores them
 * in notificationsById and puts their ids, in server order, into notificationIds, which alone
 * decides row order and stable ids. Binding chooses text, fonts and buttons from each item's
 * subtype and action. Row actions change action locally and rebind the row, so the adapter's
 * switch decides how the new state looks. Paging runs on hasMore and loadingMore: reaching the
 * bottom asks for mode 1, while refresh asks for mode 0. Network replies go to callbacks that hold
 * the activity weakly and do nothing once it has been collected.
 */
package net.bridanor.bridanor.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DividerDecoration;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class NotificationActivity extends BaseActivity {


    /**
     * Holds one notification parsed from server JSON. The numeric fields are copied once in the
     * constructor; other keys (username, pageName, pageId, pageAvatarId, pageApproval) are read on
     * demand from details through the two field getters.
     */
    public static class NotificationItem {
        public int id = 0;
        public int type = 0;
        public int subtype = 0;
        public int sourceId = 0;
        /**
         * Switched on by bindNotification and changed locally: approveModeratorInvite and markRead
         * set 1, the two decline methods set -1, markRead sets 2 when pageApproval is 1, and
         * invite rows show their answer buttons only while it is 0.
         */
        public int action = 0;
        /**
         * Shown as the request count by subtype 3 rows and overwritten by onMemberCountChanged
         * when the member request screen reports a new count.
         */
        public int groupCount = 0;

        /**
         * openPageComment passes these to PageActivity as messageId and commentId; openMessage
         * passes referenceId alone.
         */
        public int referenceId = 0;
        public int subReferenceId = 0;

        public boolean read = false;

        /**
         * Keeps the whole object so the getters and showPageInfo can reach keys that were never
         * copied into fields.
         */
        public JSONObject details;

        /**
         * Each key is read in its own try, so a missing or non-numeric key leaves only that field
         * at 0 and the rest still parse; for example an object holding only notificationId 42 and
         * notificationType 1 gives id 42, type 1 and every other int 0.
         */
        public NotificationItem(JSONObject notificationDetails)
        {
            try { this.id = notificationDetails.getInt("notificationId"); }catch(Exception ex){}
            try { this.type = notificationDetails.getInt("notificationType"); }catch(Exception ex){}
            try { this.subtype = notificationDetails.getInt("notificationSubtype"); }catch(Exception ex){}

            try { this.sourceId = notificationDetails.getInt("notificationSourceId"); }catch(Exception ex){}
            try { this.action = notificationDetails.getInt("notificationAction"); }catch(Exception ex){}
            try { this.groupCount = notificationDetails.getInt("notificationGroupCount"); }catch(Exception ex){}

            try { this.referenceId = notificationDetails.getInt("notificationReferenceId"); }catch(Exception ex){}
            try { this.subReferenceId = notificationDetails.getInt("notificationSubReferenceId"); }catch(Exception ex){}

            this.details = notificationDetails;
        }

        /**
         * Returns 0 when the key is missing, not numeric, or details is null, so callers cannot
         * tell a real 0 from an absent key; the avatar URL falls back to page and avatar ids of 0
         * this way.
         */
        public int getIntField(String field)
        {
            try { return this.details.getInt(field); }catch(Exception ex){}
            return 0;
        }
        /**
         * Returns "" on any failure, which keeps the title concatenations and span offsets in
         * bindNotification valid: a missing pageName just adds zero characters.
         */
        public String getStringField(String field)
        {
            try { return this.details.getString(field); }catch(Exception ex){}
            return "";
        }

        /**
         * Debug text only; groupCount and subReferenceId are not listed as fields but still show
         * inside the details JSON appended at the end when the server sent them.
         */
        @Override
        public String toString(){
            return "Notification(" +
                "id=" + id +
                ";type:" + type +
                ";subtype:" + subtype +
                ";sourceId:" + sourceId +
                ";action:" + action +
                ";referenceId:" + referenceId +
                ";fullDetails:" + this.details +
            ")";
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so bindNotification can change them on
     * every rebind without repeated findViewById calls.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder{

        protected SwipeLayout swipeLayout;
        protected CardView cardView;

        protected ImageView avatarView;
        protected TextView titleView;

        protected Button leftButton;
        protected Button rightButton;

        /**
         * Gets the icon font in onCreateViewHolder and a fresh delete handler on every bind of a
         * type 1 item; other types have the handler removed.
         */
        protected Button deleteButton;

        protected LinearLayout buttonsView;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.notificationSwipeLayout);
            this.cardView = (CardView) itemView.findViewById(R.id.notificationCardView);

            this.avatarView = (ImageView) itemView.findViewById(R.id.notificationAvatarImageView);

            this.titleView = (TextView) itemView.findViewById(R.id.notificationTitleView);

            this.leftButton = (Button) itemView.findViewById(R.id.notificationLeftButton);
            this.rightButton = (Button) itemView.findViewById(R.id.notificationRightButton);
            this.deleteButton = (Button) itemView.findViewById(R.id.notificationDeleteButton);

            this.buttonsView = (LinearLayout) itemView.findViewById(R.id.notificationButtonsView);
        }

    }

    /**
     * Row order for the adapter: position i shows the item whose id is notificationIds.get(i).
     * Loads replace or extend it, and deletes, clears and member-count updates remove from this
     * list only, leaving the item in notificationsById.
     */
    private ArrayList<Integer> notificationIds = new ArrayList<>();

    /**
     * Every item received by any load, keyed by id; a later load carrying the same id overwrites
     * the entry, so the next bind shows the newer copy.
     */
    private Map<Integer, NotificationItem> notificationsById = new HashMap<>();

    /**
     * Anonymous listeners call this to hand the activity to DeleteNotificationCallback, since a
     * plain this there would be the listener.
     */
    private NotificationActivity getSelf(){return this;}

    private TextView titleView;
    private Button closeButton;
    private Button clearButton;

    /**
     * Its spinner is stopped by NotificationsLoadCallback on both success and error.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;

    private View loadingView;
    /**
     * Footer shown by loadMoreIfNeeded and hidden again by the load callback whether the request
     * succeeds or fails.
     */
    private View loadMoreView;

    /**
     * Panel filled by showPageInfo when View is tapped on a page invite that has not been
     * answered.
     */
    private PageInfoView pageInfoView;

    /**
     * Taken only from replies whose mode is 0 or absent and turned off by an empty load-more
     * reply; it starts false, so no paging happens before the first reply arrives.
     */
    private boolean hasMore = false;
    private boolean loadingMore = false;
    private boolean loaded = false;

    private void loadMoreIfNeeded()
    {
        // Guards against stacking requests while one is in flight. loadingMore is cleared when a
        // load succeeds or fails, and is set again for good once a load-more comes back empty
        // (which also turns hasMore off).
        if(this.hasMore && !this.loadingMore) {
            // Set before the request goes out, so further scroll events at the bottom that arrive
            // while waiting do not send a second mode 1 request.
            this.loadingMore = true;
            this.loadMoreView.setVisibility(View.VISIBLE);
            this.loadMoreView.requestLayout();
            // Mode 1 appends: loadNotifications sends the ids already listed along with firstId
            // and lastId.
            loadNotifications(1);
        }
    }


    /**
     * Asks the server to clear everything, with no parameters, and empties the list only when the
     * reply holds an empty notifications array; a non-empty array, a missing key (JSONException)
     * or a network error leaves the list unchanged, and notificationsById is not cleared.
     */
    private void clearAllNotifications()
    {
        ApiClient.request("clearNotifications", null, new ApiClient.ApiCallback(){

            @Override
            public void onSuccess(Object result) {
                try{
                    if(result!= null && result instanceof JSONObject){
                        JSONObject jsonResult = (JSONObject)result;
                        JSONArray notifications = jsonResult.getJSONArray("notifications");
                        if(notifications != null && notifications.length() == 0) {
                            // A new list is assigned instead of clearing in place, and
                            // notifyDataSetChanged is used because every position vanishes at
                            // once.
                            notificationIds = new ArrayList<>();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException ex) { }
            }

            @Override
            public void onError(VolleyError apiError) {

            }
        });
    }

    /**
     * Sends the accept action and sets action to 1 straight away without reading a server reply,
     * so the rebind shows the subtype 2 accepted text with a View button.
     */
    private void approveModeratorInvite(NotificationItem notification, NotificationViewHolder holder)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("pageId", ""+notification.sourceId);
        parameters.put("notificationId", ""+notification.id);
        parameters.put("action", "1");
        ApiClient.send("managePageModeratorRequest", parameters);

        notification.action = 1;
        // Uses the holder's current adapter position because the row may have moved since it was
        // bound, after inserts or removals above it.
        adapter.notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Passes sourceId as the page, referenceId as messageId and subReferenceId as commentId; the
     * View button of subtypes 22 to 26 calls it.
     */
    private void openPageComment(NotificationItem notification)
    {
        Intent detailIntent = new Intent(this, PageActivity.class);
        detailIntent.putExtra("pageId", notification.sourceId);
        detailIntent.putExtra("messageId", notification.referenceId);
        detailIntent.putExtra("commentId", notification.subReferenceId);
        startActivity(detailIntent);
    }

    /**
     * Like declineModeratorInvite but for a page invite (subtype 1), through its own endpoint and
     * with no action parameter; action -1 makes the rebind show the declined text with both
     * buttons hidden.
     */
    private void declinePageInvite(NotificationItem notification, NotificationViewHolder holder)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("pageId", ""+notification.sourceId);
        parameters.put("notificationId", ""+notification.id);
        ApiClient.send("declinePageInvite", parameters);

        notification.action = -1;
        adapter.notifyItemChanged(holder.getAdapterPosition());
    }

    private void declineModeratorInvite(NotificationItem notification, NotificationViewHolder holder)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("pageId", ""+notification.sourceId);
        parameters.put("notificationId", ""+notification.id);
        parameters.put("action", "-1");
        ApiClient.send("managePageModeratorRequest", parameters);

        notification.action = -1;
        adapter.notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Request code matched in onActivityResult so that only the member request screen's result
     * reaches onMemberCountChanged.
     */
    private static final int REQUEST_MEMBER_REQUESTS =7389;

    /**
     * Starts the member request screen for this page and notification; when it finishes with
     * RESULT_OK, its extras pageId, notificationId and memberCount come back through
     * onActivityResult.
     */
    private void openMemberRequests(NotificationItem notification)
    {
        Intent memberRequestsIntent = new Intent(getApplicationContext(), PageMemberRequestActivity.class);
        memberRequestsIntent.putExtra("pageId",notification.sourceId);
        memberRequestsIntent.putExtra("notificationId",notification.id);
        startActivityForResult(memberRequestsIntent, REQUEST_MEMBER_REQUESTS);
    }

    /**
     * Sends referenceId under both notificationCommentId and messageId; only subtype 21 rows call
     * it.
     */
    private void openMessage(NotificationItem notification)
    {
        Intent detailIntent = new Intent(this, PageActivity.class);
        detailIntent.putExtra("pageId", notification.sourceId);
        detailIntent.putExtra("notificationCommentId", notification.referenceId);
        detailIntent.putExtra("messageId", notification.referenceId);
        startActivity(detailIntent);
    }

    /**
     * Opens the page with no message or comment; the View button of accepted or joined states
     * calls it.
     */
    private void openPage(NotificationItem notification)
    {
        Intent detailIntent = new Intent(this, PageActivity.class);
        detailIntent.putExtra("pageId", notification.sourceId);
        startActivity(detailIntent);
    }

    /**
     * Builds PageInfo from the notification's full JSON, so details must hold the page keys
     * PageInfo reads. notificationIndex receives the notification id, not a position in the list.
     */
    private void showPageInfo(NotificationItem notification)
    {
        PageInfo pageInfo = new PageInfo(notification.details);

        this.pageInfoView.showPageInfo(pageInfo, true);
        this.pageInfoView.notificationIndex = notification.id;
    }

    /**
     * Reads rows from notificationIds and notificationsById. context must be set before any bind
     * because Glide is started with it; onCreate sets it before setAdapter.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

        public Context context = null;

        /**
         * The int parameter is really the view type despite its name; it is ignored because every
         * row uses one layout, and the typefaces are set here once per inflated row instead of on
         * every bind.
         */
        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int position){

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_notification, parent, false);
            NotificationViewHolder holder = new NotificationViewHolder(v);

            holder.titleView.setTypeface(BridaNor.getBarlowRegular());
            holder.leftButton.setTypeface(BridaNor.getBarlowLight());
            holder.rightButton.setTypeface(BridaNor.getBarlowLight());
            holder.deleteButton.setTypeface(BridaNor.getIconFont());

            return holder;
        }

        /**
         * Refills every part of a possibly recycled row for one item: avatar, delete handler, then
         * a switch on subtype, and inside some subtypes on action, that sets button visibility,
         * text and click handlers, the title and whether right swipe is allowed. Each branch sets
         * what it shows itself, because the holder may still carry another item's state.
         */
        private void bindNotification(final NotificationViewHolder holder, final NotificationItem notification)
        {
            // pageId and pageAvatarId come from details, not from sourceId; missing values arrive
            // as 0 through getIntField.
            String imageURL = PageHelper.buildPageThumbnailUrl(notification.getIntField("pageId"), notification.getIntField("pageAvatarId"), "m");
            Glide.with(this.context).load(imageURL).into(holder.avatarView);

            holder.deleteButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The raw Map carries the id as an Integer, unlike the String maps used
                    // elsewhere. The callback receives the item itself so it can find the row's
                    // position when the reply arrives.
                    Map params = new HashMap<>();
                    params.put("notificationId", notification.id);
                    ApiClient.request("deleteNotification", params, new DeleteNotificationCallback(getSelf(), notification));
                }
            });

            String title = "";
            String userText = "";

            switch(notification.subtype){

                // Subtype 1 (page invite) by action: 0 shows View and Decline, 1 shows joined with
                // View to the page, 2 shows pending approval with no buttons, -1 shows declined
                // with no buttons.
                case 1:{

                    switch(notification.action){
                        case 0:
                            holder.leftButton.setVisibility(View.VISIBLE);
                            holder.rightButton.setVisibility(View.VISIBLE);
                            holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));
                            holder.rightButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.decline));


                            title = notification.getStringField("username");
                            userText = AppStorage.getStringRes(getBaseContext(), R.string.text_invited_you_to);


                            String pageTitleAction = notification.getStringField("pageName");
                            String pageInvitedText = title + userText + pageTitleAction;
                            SpannableStringBuilder pageInvitedSpanBuilder = new SpannableStringBuilder(pageInvitedText);
                            // Three fonts over one string: with a 3-character username, a
                            // 16-character userText and a 5-character page name the text is 24
                            // characters and the spans cover [0,3) medium, [3,19) regular and
                            // [19,24) medium. The last span is measured from the end, so it stays
                            // on the page name whatever the other lengths are.
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), title.length(), title.length() + userText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), pageInvitedText.length() - pageTitleAction.length(), pageInvitedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(pageInvitedSpanBuilder);


                            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // View on an unanswered page invite shows the page info panel
                                    // built from this notification instead of opening
                                    // PageActivity.
                                    showPageInfo(notification);
                                }
                            });

                            holder.rightButton.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    declinePageInvite(notification, holder);
                                }
                            });

                            // Right swipe stays off while an invite waits for an answer (action
                            // 0); every other state handled in this switch turns it on.
                            holder.swipeLayout.setRightSwipeEnabled(false);

                            break;
                        case 1: case 2:

                            holder.rightButton.setVisibility(View.GONE);
                            holder.leftButton.setVisibility(View.VISIBLE);
                            holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));


                            // action 2 is set by markRead when the page's pageApproval is 1; it
                            // swaps in the pending wording and hides the View button that was just
                            // made visible.
                            if(notification.action == 2)
                            {
                                title = AppStorage.getStringRes(getBaseContext(), R.string.text_joined_group_pending_approval);
                                holder.leftButton.setVisibility(View.GONE);
                                holder.rightButton.setVisibility(View.GONE);
                            }else{
                                title = AppStorage.getStringRes(getBaseContext(), R.string.text_joined_group);
                                holder.leftButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openPage(notification);
                                    }
                                });

                            }

                            String pageTitle = notification.getStringField("pageName");
                            String titleText = title+pageTitle;
                            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            // The second span starts at the end of title and runs for pageTitle's
                            // length, which is exactly the end of titleText.
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(spanBuilder);

                            holder.swipeLayout.setRightSwipeEnabled(true);
                            break;
                        case -1:
                            holder.leftButton.setVisibility(View.GONE);
                            holder.rightButton.setVisibility(View.GONE);

                            // pageTitle, titleText and spanBuilder are the variables declared in
                            // the branch above; all cases of one switch share a scope, so they are
                            // only assigned here.
                            title = AppStorage.getStringRes(getBaseContext(), R.string.text_declined_to);
                            pageTitle = notification.getStringField("pageName");
                            titleText = title+pageTitle;

                            spanBuilder = new SpannableStringBuilder(titleText);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(spanBuilder);

                            holder.swipeLayout.setRightSwipeEnabled(true);
                            break;
                    }
                }break;
                // Subtype 2 (moderator invite) mirrors subtype 1: action 0 offers Accept and
                // Decline wired to approveModeratorInvite and declineModeratorInvite, 1 offers
                // View to the page, -1 shows the declined text. The early
                // setRightSwipeEnabled(true) is overridden to false for action 0.
                case 2:{

                    holder.swipeLayout.setRightSwipeEnabled(true);

                    switch(notification.action){
                        case 0:
                            holder.leftButton.setVisibility(View.VISIBLE);
                            holder.rightButton.setVisibility(View.VISIBLE);
                            holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.accept));
                            holder.rightButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.decline));

                            title = notification.getStringField("username");
                            userText = AppStorage.getStringRes(getBaseContext(), R.string.message_invited_to_moderation_team);
                            String pageTitleAction = notification.getStringField("pageName");

                            String pageInvitedText = title + userText + pageTitleAction;
                            SpannableStringBuilder pageInvitedSpanBuilder = new SpannableStringBuilder(pageInvitedText);
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), title.length(), title.length() + userText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            pageInvitedSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), pageInvitedText.length() - pageTitleAction.length(), pageInvitedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(pageInvitedSpanBuilder);

                            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    approveModeratorInvite(notification, holder);
                                }
                            });

                            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    declineModeratorInvite(notification, holder);
                                }
                            });

                            holder.swipeLayout.setRightSwipeEnabled(false);

                            break;
                        case 1:
                            holder.rightButton.setVisibility(View.GONE);
                            holder.leftButton.setVisibility(View.VISIBLE);
                            holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));

                            holder.leftButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openPage(notification);
                                }
                            });

                            title = AppStorage.getStringRes(getBaseContext(), R.string.message_joined_moderator_team);
                            String pageTitle = notification.getStringField("pageName");
                            String titleText = title+pageTitle;
                            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(spanBuilder);

                            holder.swipeLayout.setRightSwipeEnabled(true);
                            break;
                        case -1:
                            holder.leftButton.setVisibility(View.GONE);
                            holder.rightButton.setVisibility(View.GONE);

                            title = AppStorage.getStringRes(getBaseContext(), R.string.text_declined_notification_to);
                            // Reuses the variables declared in case 1 of this inner switch, as in
                            // subtype 1.
                            pageTitle = notification.getStringField("pageName");
                            titleText = title+pageTitle;

                            spanBuilder = new SpannableStringBuilder(titleText);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            holder.titleView.setText(spanBuilder);

                            holder.swipeLayout.setRightSwipeEnabled(true);
                            break;
                    }
                }break;

                // Subtype 3 reports pending membership requests. Manage opens the member request
                // screen, and the shown count is groupCount, which onMemberCountChanged keeps
                // current.
                case 3: {
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.rightButton.setVisibility(View.GONE);

                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.manage));
                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMemberRequests(notification);
                        }
                    });



                    int requestCount = notification.groupCount;

                    String pageTitle = notification.getStringField("pageName");
                    String hasText = AppStorage.getStringRes(getBaseContext(), R.string.message_has);
                    String countText = ""+requestCount;
                    // English text built in code, with "s" added for any count except 1: a count
                    // of 1 gives " membership request awaiting moderator approval", while 0 or 3
                    // gives " membership requests awaiting moderator approval".
                    String pendingText = " membership request" + ((requestCount!=1?"s":""))+" awaiting moderator approval";
                    
                    // Each part gets its own builder with a span over its full length, and append
                    // copies spans along with text, so no offsets are computed; for page "Cats"
                    // and count 3 the result is "Cats" in medium, hasText in regular, "3" in
                    // medium, then the pending text in regular.
                    SpannableStringBuilder titleSpanBuilder = new SpannableStringBuilder(pageTitle);
                    SpannableStringBuilder hasSpanBuilder = new SpannableStringBuilder(hasText);
                    SpannableStringBuilder countSpanBuilder = new SpannableStringBuilder(countText);
                    SpannableStringBuilder pendingSpanBuilder = new SpannableStringBuilder(pendingText);


                    titleSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), 0, pageTitle.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    hasSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, hasText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    countSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    pendingSpanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, pendingText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                    titleSpanBuilder.append(hasSpanBuilder);
                    titleSpanBuilder.append(countSpanBuilder);
                    titleSpanBuilder.append(pendingSpanBuilder);
                    holder.titleView.setText(titleSpanBuilder);


                }break;
                // Subtype 4: action 1 shows the joined text with View to the page, -1 shows the
                // declined access text with no buttons.
                case 4: {
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);

                    // title starts as a single space, so an action other than 1 or -1 renders as "
                    // " followed by the page name, with no buttons.
                    title = " ";
                    String pageTitle = notification.getStringField("pageName");


                    if(notification.action == 1){
                        holder.leftButton.setVisibility(View.VISIBLE);
                        holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));
                        holder.leftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openPage(notification);
                            }
                        });
                        holder.rightButton.setVisibility(View.GONE);
                        title = AppStorage.getStringRes(getBaseContext(), R.string.text_joined_group);

                    }else if(notification.action == -1){

                        holder.leftButton.setVisibility(View.GONE);
                        holder.rightButton.setVisibility(View.GONE);
                        title = AppStorage.getStringRes(getBaseContext(), R.string.text_declined_access_to);

                    }

                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    // titleText.length() - pageTitle.length() equals title.length(), so this span
                    // covers exactly the page name, as in the other cases.
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), titleText.length()-pageTitle.length(), titleText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;

                // Subtype 11: fixed wording before the page name, with no buttons and right swipe
                // on.
                case 11:{

                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.swipeLayout.setRightSwipeEnabled(true);


                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_sent_request_join);
                    String pageTitle = notification.getStringField("pageName");
                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);

                }break;

                // Subtypes 5, 6 and 7 differ only in the string resource placed before the page
                // name; all hide both buttons and allow right swipe.
                case 5:{
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_removed_from);
                    String pageTitle = notification.getStringField("pageName");
                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;
                case 6:{
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_remove_from_only);
                    String pageTitle = notification.getStringField("pageName");
                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;
                case 7:{
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_removed_from_a);
                    String pageTitle = notification.getStringField("pageName");
                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;
                // Subtype 9 names another user and their answer to a moderator invite: action -1
                // and 1 choose the wording, and any other value leaves a single space between user
                // name and page name.
                case 9: {
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.swipeLayout.setRightSwipeEnabled(true);

                    String userName = notification.getStringField("username");
                    String pageName = notification.getStringField("pageName");

                    String userAction = " ";
                    if(notification.action == -1)
                        userAction = AppStorage.getStringRes(getBaseContext(), R.string.message_declined_invite_moderation_team_of);
                    else if(notification.action == 1)
                        userAction = AppStorage.getStringRes(getBaseContext(), R.string.message_accepted_invite_moderation_team_of);

                    String actionText = userName+userAction+pageName;
                    // Same three-span layout as the invite rows; with the default userAction the
                    // middle regular span covers just the one space.
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(actionText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), userName.length(), userName.length() + userAction.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), actionText.length() - pageName.length(), actionText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);

                }break;
                // Subtype 10: fixed removal wording before the page name, with no buttons.
                case 10:{
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.swipeLayout.setRightSwipeEnabled(true);

                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_removed_moderation_team_of);
                    String pageTitle = notification.getStringField("pageName");

                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;

                // Subtype 12 uses the suspended wording unless action is 1, which switches it to
                // the reinstated wording.
                case 12:{
                    holder.leftButton.setVisibility(View.GONE);
                    holder.rightButton.setVisibility(View.GONE);

                    title = AppStorage.getStringRes(getBaseContext(), R.string.message_suspended_from);
                    if(notification.action == 1){
                        title = AppStorage.getStringRes(getBaseContext(), R.string.message_reinstated_to);
                    }

                    holder.swipeLayout.setRightSwipeEnabled(true);

                    String pageTitle = notification.getStringField("pageName");
                    String titleText = title+pageTitle;
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(titleText);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowMedium()), title.length(), pageTitle.length()+title.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.titleView.setText(spanBuilder);
                }break;

                // Subtypes 21 to 26 set a plain String without spans, which also drops any spans
                // the recycled row had. Subtype 21's View button opens the message through
                // openMessage.
                case 21:{

                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));
                    String userName = notification.getStringField("username");
                    String messageText = AppStorage.getStringRes(getBaseContext(), R.string.text_message_posted);
                    String pageName = notification.getStringField("pageName");
                    String messageAction = userName+messageText+pageName;

                    holder.titleView.setText(messageAction);

                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMessage(notification);
                        }
                    });

                }break;
                // Subtypes 22 and 24 share the reply wording, and their View opens the comment
                // through openPageComment.
                case 22:
                case 24: {

                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));

                    String userName = notification.getStringField("username");
                    String messageText = AppStorage.getStringRes(getBaseContext(), R.string.text_replied_to_comment);
                    String pageName = notification.getStringField("pageName");
                    String messageReply = userName+messageText+pageName;
                    holder.titleView.setText(messageReply);
                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openPageComment(notification);
                        }
                    });
                }break;

                // Subtypes 23, 25 and 26 share the tag wording and, like replies, open the comment
                // through openPageComment.
                case 25:
                case 26:
                case 23: {
                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setVisibility(View.GONE);
                    holder.swipeLayout.setRightSwipeEnabled(true);
                    holder.leftButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));

                    String userName = notification.getStringField("username");
                    String messageText = AppStorage.getStringRes(getBaseContext(), R.string.text_tagged_post);
                    String pageName = notification.getStringField("pageName");
                    String messageTag = userName+messageText+pageName;
                    holder.titleView.setText(messageTag);
                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openPageComment(notification);
                        }
                    });

                }break;
            }

            // Visibility and text changes can change the row's height, so the containers are asked
            // to lay out again.
            holder.buttonsView.requestLayout();
            holder.titleView.requestLayout();
            holder.swipeLayout.requestLayout();

        }

        /**
         * Maps position to id and id to item; the map lookup finds every listed id because the
         * load callback puts each item into the map before its id joins notificationIds.
         */
        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int pos){

            int notificationId = notificationIds.get(pos);
            NotificationItem notification = notificationsById.get(notificationId);


            // Closes the swipe layout immediately so a recycled row never appears already swiped
            // open with the previous item's delete button showing.
            holder.swipeLayout.close(false, false);

            // Only type 1 notifications reach bindNotification. Other types still take a row but
            // get no text or buttons: the recycled holder is emptied of the previous row's.
            if(notification.type == 1) {

                bindNotification(holder, notification);
            }else{
                // Clearing through Glide also cancels a load still running for this ImageView, so
                // a late image from the previous item cannot land in this row.
                Glide.with(this.context).clear(holder.avatarView);
                holder.titleView.setText("");
                holder.leftButton.setVisibility(View.GONE);
                holder.rightButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount(){

            return notificationIds.size();
        }

        /**
         * Rows leaving the window are closed with the library's default close; recycled rows below
         * are closed immediately and then once more with the default close.
         */
        @Override
        public void onViewDetachedFromWindow(NotificationViewHolder holder) {

            holder.swipeLayout.close();
        }

        @Override
        public void onViewRecycled(NotificationViewHolder holder) {

            holder.swipeLayout.close(false, false);
            holder.swipeLayout.close();
        }


        /**
         * Returns the notification id as the stable id enabled in onCreate; stable ids expect each
         * id to appear only once in notificationIds, and the load-more append adds reply ids
         * without comparing them to those already listed.
         */
        @Override
        public long getItemId(int pos){
            return notificationIds.get(pos);
        }

    }

    /**
     * Starts the spinner itself and asks for mode 2, which sends the ids already listed; a mode 2
     * reply replaces a non-empty list and does not touch hasMore.
     */
    public void startRefresh()
    {
        this.refreshLayout.setRefreshing(true);

        loadNotifications(2);
    }
    /**
     * Mode 0 is used by pull-to-refresh and by the first load in onCreate; it sends firstId and
     * lastId but not ids, and only its replies update hasMore. A pull already shows the spinner,
     * so none is started here.
     */
    public void refresh()
    {
        loadNotifications(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results with the member request code are handled; everything else is
        // ignored.
        if(resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MEMBER_REQUESTS) { this.onMemberCountChanged(data); }
        }
    }

    /**
     * Applies the member screen's result. A missing memberCount defaults to -1 and is ignored, and
     * the page id must match the item's sourceId. Example: memberCount 2 sets groupCount to 2 and
     * rebinds the row to "2 membership requests"; memberCount 0 removes the row.
     */
    private void onMemberCountChanged(Intent data)
    {
        int pageId = data.getIntExtra("pageId", 0);
        int notificationId = data.getIntExtra("notificationId",0);
        int memberCount = data.getIntExtra("memberCount",-1);

        if(this.notificationsById.containsKey(notificationId)){

            NotificationItem notif = this.notificationsById.get(notificationId);
            if(notif.sourceId == pageId && memberCount >= 0){

                notif.groupCount = memberCount;

                int index = this.notificationIds.indexOf((Object)notificationId);
                if(index >= 0) {
                    if (memberCount == 0) {
                        // index is an int, so this calls remove(int) and drops by position;
                        // passing the boxed id would call remove(Object) and match by value
                        // instead.
                        this.notificationIds.remove(index);
                        this.adapter.notifyItemRemoved(index);
                    } else {
                        this.adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    /**
     * Builds the getNotifications request with mode 0 (first load or pull refresh), 1 (load more)
     * or 2 (reload). Example with ids [42, 40, 37]: firstId=42 and lastId=37, plus
     * ids="[42,40,37]" for modes 1 and 2. With an empty list only mode is sent, and every value is
     * a String.
     */
    public void loadNotifications(int loadMode)
    {
        Map<String, String> parameters = new HashMap<String, String>();

        if(this.notificationIds != null && this.notificationIds.size() > 0) {
            int startId = this.notificationIds.get(0);
            int size = this.notificationIds.size();
            int endId = this.notificationIds.get(size - 1);
            // mode 1 loads more, mode 2 reloads; both send the ids already shown
            if (loadMode == 1 || loadMode == 2) {

                JSONArray jsonIds = new JSONArray(this.notificationIds);
                parameters.put("ids", jsonIds.toString());
            }

            parameters.put("firstId", "" + startId);
            parameters.put("lastId", "" + endId);
        }
        parameters.put("mode", ""+loadMode);

        // The reply goes to NotificationsLoadCallback, which reads the mode back from the response
        // body, not from this request.
        ApiClient.request("getNotifications", parameters, new NotificationsLoadCallback(this));
    }

    /**
     * Records an accepted page invite: action becomes 2 when the item's pageApproval field is 1
     * and 1 otherwise, which subtype 1 rows show as pending approval or joined. The id must
     * already be in notificationsById.
     */
    public void markRead(int notificationId)
    {
        NotificationItem notification = this.notificationsById.get(notificationId);
        if(notification.getIntField("pageApproval") == 1){
            notification.action = 2;
        }
        else{
            notification.action = 1;
        }

        PageHelper.checkPage(notification.sourceId, null);

        // The row is rebound only while the id is still listed; a deleted or cleared item keeps
        // its new action in the map without a rebind.
        int index = this.notificationIds.indexOf(notificationId);
        if(index>=0) {
            this.adapter.notifyItemChanged(index);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView has to run before any of the findViewById calls below, which return views
        // from this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        this.titleView = (TextView)findViewById(R.id.notificationTitleTextView);
        this.titleView.setTypeface(BridaNor.getBarlowMedium());

        this.closeButton = (Button)findViewById(R.id.notificationCloseButton);
        this.closeButton.setTypeface(BridaNor.getIconFont());

        this.closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });

        this.clearButton = (Button)findViewById(R.id.notificationClearButton);
        this.clearButton.setTypeface(BridaNor.getBarlowLight());
        this.clearButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                showClearDialog();
            }
        });


        this.refreshLayout = (SwipeRefreshLayout)findViewById(R.id.notificationSwipeRefreshView);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This method performs the actual data-refresh
                refresh();
            }
        });

        this.recyclerView = (RecyclerView)findViewById(R.id.notificationRecyclerView);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        this.adapter = new NotificationAdapter();
        // Set before setAdapter, since binding can start as soon as the adapter is attached and
        // Glide needs this context.
        this.adapter.context = this;
        // RecyclerView accepts setHasStableIds only before the adapter has observers, so it must
        // come before setAdapter; the ids come from getItemId.
        this.adapter.setHasStableIds(true);


        this.recyclerView.setAdapter(this.adapter);

        this.loadingView = findViewById(R.id.notificationLoadingView);
        this.loadMoreView = findViewById(R.id.notificationLoadingMore);

        this.loadingView.setVisibility(View.GONE);


        DividerDecoration decoration = new DividerDecoration(this.recyclerView.getContext(), R.drawable.notification_divider);
        decoration.setInsetDp(0);
        this.recyclerView.addItemDecoration(decoration);

        this.pageInfoView = (PageInfoView) findViewById(R.id.notificationPageInfoView);

        // When the list can no longer scroll downward (direction 1), the bottom has been reached
        // and loadMoreIfNeeded may ask for the next page; its flags stop repeated scroll events
        // from sending duplicates.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(!recyclerView.canScrollVertically(1))
                {
                    loadMoreIfNeeded();
                }
            }
        });


        // First load in mode 0 with an empty list, so only the mode is sent and the reply is
        // adopted whole.
        refresh();

    }

    @Override
    protected void onResume(){
        super.onResume();


    }

    /**
     * Confirmation before clearing: Cancel only dismisses the dialog, and OK calls
     * clearAllNotifications, which empties the list only after the server confirms.
     */
    private void showClearDialog(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setTitle(AppStorage.getStringRes(this, R.string.text_clear_notifications));
        dialogBuilder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_notifications_clear)));
        dialogBuilder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setPositiveButton(AppStorage.getStringRes(this, R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAllNotifications();
            }
        });
        dialogBuilder.show();
    }


    /**
     * Handles getNotifications replies for all three modes. The activity is held through a
     * WeakReference so a pending request does not keep it reachable, and each handler returns
     * early once it has been collected.
     */
    private static class NotificationsLoadCallback implements  ApiClient.ApiCallback
    {

        private WeakReference<NotificationActivity> activityRef;

        private NotificationsLoadCallback(NotificationActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onSuccess(Object result) {

            NotificationActivity activity = this.activityRef.get();
            if(activity == null)
                return;

            // The load-more footer is hidden on every reply that reaches this point, whatever its
            // mode.
            if(activity.loadMoreView.getVisibility() == View.VISIBLE)
            {
                activity.loadMoreView.setVisibility(View.GONE);
            }
            if(result!= null && result instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) result;
                try {

                    JSONArray notifications = jsonObject.getJSONArray("notifications");

                    // mode defaults to 0 when absent; the cast expects an Integer, and any
                    // exception in this try skips the rest of the update without notice.
                    int loadMode = 0;
                    if(jsonObject.has("mode"))
                        loadMode = (int)jsonObject.get("mode");


                    // Only mode 0 replies set hasMore; load-more and reload replies keep the
                    // previous value.
                    if(jsonObject.has("hasMore") && loadMode == 0)
                        activity.hasMore = ApiClient.toBoolean(jsonObject.get("hasMore"));

                    // Cleared before parsing items so the next scroll to the bottom can page
                    // again, unless an empty load-more reply sets it back below.
                    activity.loadingMore = false;

                    int oldCount = activity.notificationIds.size();

                    ArrayList<Integer> notifIds = new ArrayList<>();


                    // Each item is put into the map before its id can reach notificationIds, so
                    // the adapter's lookup always finds listed ids.
                    for (int i = 0; i < notifications.length(); i++) {

                        JSONObject notificationDetails = notifications.getJSONObject(i);


                        NotificationItem notification = new NotificationItem(notificationDetails);
                        notifIds.add(notification.id);
                        activity.notificationsById.put(notification.id, notification);
                    }
                    activity.refreshLayout.setRefreshing(false);

                    // An empty current list adopts the reply in any mode, including the first
                    // load.
                    if(activity.notificationIds.size() == 0){
                        activity.notificationIds = notifIds;
                        activity.adapter.notifyDataSetChanged();

                    }else if(loadMode == 1){
                        if(notifIds.size() > 0) {
                            activity.notificationIds.addAll(notifIds);
                            // Example: with 20 rows shown and 10 returned, positions 20 to 29 are
                            // inserted; notifications.length() here equals notifIds.size().
                            activity.adapter.notifyItemRangeInserted(oldCount, notifications.length());
                        }else{
                            // An empty load-more reply stops paging: hasMore false plus
                            // loadingMore true keep loadMoreIfNeeded from firing. A later
                            // successful reply clears loadingMore, but only a mode 0 reply can
                            // turn hasMore back on.
                            activity.hasMore = false;
                            activity.loadingMore = true;
                        }
                    }else
                    {
                        // Mode 0 or 2 with rows already shown replaces the whole list; ids that
                        // are no longer present stay in the map.
                        activity.notificationIds = notifIds;
                        activity.adapter.notifyDataSetChanged();
                    }

                }catch(Exception ex){
                }

            }
        }

        @Override
        public void onError(VolleyError apiError) {

            NotificationActivity activity = this.activityRef.get();
            if(activity == null)
                return;

            // On error the footer and the pull-to-refresh spinner are hidden and the in-flight flag
            // is cleared, so the next scroll to the bottom can page again. The list is left unchanged.
            activity.loadMoreView.setVisibility(View.GONE);
            activity.refreshLayout.setRefreshing(false);
            activity.loadingMore = false;
        }
    }


    /**
     * Finishes a row delete. The item is held directly and its position is looked up only when the
     * reply arrives, since rows may have moved after the click, or the row may already be gone.
     */
    private static class DeleteNotificationCallback implements  ApiClient.ApiCallback
    {

        private WeakReference<NotificationActivity> activityRef;
        private NotificationItem notification;

        private DeleteNotificationCallback(NotificationActivity activity, NotificationItem notification){
            this.activityRef = new WeakReference<>(activity);
            this.notification = notification;
        }


        @Override
        public void onSuccess(Object result) {

            NotificationActivity activity = this.activityRef.get();
            if(activity == null)
                return;

            try{
                if(result!= null && result instanceof JSONObject){
                    JSONObject jsonResult = (JSONObject)result;
                    // Only a reply with "result" true removes the row; any other reply, a JSON
                    // error or a network error leaves it listed.
                    if(jsonResult.has("result") && jsonResult.getBoolean("result")){

                        int index = activity.notificationIds.indexOf(this.notification.id);
                        if(index >= 0) {
                            // index is an int, so remove(int) drops the row by position, matching
                            // the position given to notifyItemRemoved.
                            activity.notificationIds.remove(index);
                            activity.adapter.notifyItemRemoved(index);
                        }
                    }
                }
            } catch (JSONException ex) { }

        }

        @Override
        public void onError(VolleyError apiError) {

        }
    }



}
