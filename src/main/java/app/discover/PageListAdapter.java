/*
 * Binds pages, looked up by id in MainActivity.pagesById, to swipeable rows. The id list is not
 * owned here; every call reads it again from MainActivity, choosing userIds or conversationIds by
 * mode. Each row shows title, avatar, member count, unread count and mute state, and its swipe
 * buttons mute, leave or open member requests. Muting changes PageInfo and the row at once and
 * sends a request without waiting; leaving asks for confirmation, then removes the page from both
 * id lists and the map only after the server reports success. The context field is set in
 * onCreateViewHolder, so dialogs, toasts and image loads need a holder to have been created first.
 */
package app.discover;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageMemberRequestActivity;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONObject;

public class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.PageViewHolder> {
    /**
     * Taken from the parent of the most recently created holder; null until onCreateViewHolder
     * first runs.
     */
    private Context context;

    private MainActivity mainActivity = null;
    /**
     * Stays 0 with the one-argument constructor; any non-zero value selects userIds in getPageIds.
     */
    private int mode = 0;

    /**
     * Holds only the most recently created holder; the row actions work on the holder passed to
     * them, not on this field.
     */
    private PageViewHolder viewHolder;
    
    /**
     * Caches a row's views once per inflated item. The swipe buttons get their fixed labels here,
     * and the mute button starts in its "on" form until onBindViewHolder sets the real state for
     * each page.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;

        public RelativeLayout itemLayout;
	    public TextView titleText;
		public TextView memberCountText;
		public TextView arrowText;
		public ImageView avatarImage;
		public TextView notificationCountText;
		public TextView memberDotText;
        public TextView verifiedText;
        public TextView adminText;

        public Button muteButton;
        public Button leaveButton;
        public Button memberRequestsButton;

        public TextView mutedNotificationText;
        public TextView memberNotificationText;

        public PageViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout)itemView.findViewById(R.id.pageItemSwipeLayout);

            itemLayout=(RelativeLayout)itemView.findViewById(R.id.pageItemRelativeLayout);

            avatarImage = (ImageView)itemView.findViewById(R.id.followingImageView);
            titleText = (TextView)itemView.findViewById(R.id.followingTitleTextView);
			memberCountText = (TextView)itemView.findViewById(R.id.followingMemberCountTextView);
			memberDotText = (TextView)itemView.findViewById(R.id.followingMemberDotTextView);
            verifiedText = (TextView)itemView.findViewById(R.id.followingMemberVerifiedTextView);
            adminText = (TextView)itemView.findViewById(R.id.followingAdminTextView);
			notificationCountText = (TextView)itemView.findViewById(R.id.followingNotificationCountTextView);
			arrowText = (TextView)itemView.findViewById(R.id.followingArrowTextView);

            muteButton = (Button)itemView.findViewById(R.id.pageMuteButton);
            muteButton.setText(notificationLabel(false));

            leaveButton = (Button)itemView.findViewById(R.id.pageLeaveButton);
            leaveButton.setText(PageListAdapter.leavePageLabel());

            memberRequestsButton = (Button)itemView.findViewById(R.id.pageItemMemberRequestsButton);
            memberRequestsButton.setText(PageListAdapter.memberRequestsLabel());

            mutedNotificationText = (TextView) itemView.findViewById(R.id.pageItemMutedNotification);
            // Status markers are icon-font glyphs, so the typeface is set once per holder instead
            // of on every bind.
            mutedNotificationText.setTypeface(BridaNor.getIconFont());

            memberNotificationText = (TextView) itemView.findViewById(R.id.pageItemMemberNotification);
            memberNotificationText.setTypeface(BridaNor.getIconFont());
        }
    }

	public PageListAdapter(MainActivity mainActivity){
	    this.mainActivity = mainActivity;
	}

    public PageListAdapter(MainActivity mainActivity, int mode){
        this.mainActivity = mainActivity;
        this.mode = mode;
    }

    // A non-zero mode prefers the second id list; otherwise the page id list is used
    private ArrayList<Integer> getPageIds() {
        try {
            if(mainActivity != null) {
                if (mode != 0 && mainActivity.userIds != null)
                    return mainActivity.userIds;
                else if (mainActivity.conversationIds != null)
                    return mainActivity.conversationIds;
            }
        } catch(Exception ex) {
        }
        return new ArrayList<Integer>();
    }

    @Override
    public long getItemId(int i) {
        try {
            return (long) getPageIds().get(i);
        } catch(Exception ex) {
            return 0;
        }
    }

    /**
     * Builds a two-line button label: one icon-font glyph at 36 dip, then a newline and "leave
     * page" in Barlow Regular at 12 dip. The span end 11 is the length of "\nleave page" (1 + 10),
     * so it must change whenever that text changes.
     */
    private static SpannableStringBuilder leavePageLabel() {
        SpannableStringBuilder color = new SpannableStringBuilder("\uf228");
        SpannableStringBuilder size = new SpannableStringBuilder("\nleave page");
        int textSize = 12;
        Typeface font = BridaNor.getBarlowRegular();
        int flag = SpannableString.SPAN_EXCLUSIVE_INCLUSIVE;
        color.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, flag);
        color.setSpan(new AbsoluteSizeSpan(36, true), 0, 1, flag);
        size.setSpan(new CustomTypefaceSpan("", font), 0, 11, flag);
        size.setSpan(new AbsoluteSizeSpan(textSize, true), 0, 11, flag);

        color.append(size);

        return color;
    }

    /**
     * Joins three parts: "new member\n" (11 characters), one icon glyph, and "\nrequests" (9
     * characters). The hard-coded span ends match those lengths, and only the glyph uses the icon
     * font at 36 dip.
     */
    private static SpannableStringBuilder memberRequestsLabel() {
        SpannableStringBuilder color = new SpannableStringBuilder("new member\n");
        SpannableStringBuilder size = new SpannableStringBuilder("\uf328");
        SpannableStringBuilder size2 = new SpannableStringBuilder("\nrequests");
        int textSize = 12;
        Typeface font = BridaNor.getBarlowRegular();
        int flag = SpannableString.SPAN_EXCLUSIVE_INCLUSIVE;
        color.setSpan(new CustomTypefaceSpan("", font), 0, 11, flag);
        color.setSpan(new AbsoluteSizeSpan(textSize, true), 0, 11, flag);

        size.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, flag);
        size.setSpan(new AbsoluteSizeSpan(36, true), 0, 1, flag);

        size2.setSpan(new CustomTypefaceSpan("", font), 0, 9, flag);
        size2.setSpan(new AbsoluteSizeSpan(textSize, true), 0, 9, flag);

        color.append(size).append (size2);

        return color;
    }

    /**
     * Chooses one of two icon glyphs and "\noff" or "\non" by isMuted, under a fixed
     * "notifications\n" header. The header's 14 characters set the first span end; the other spans
     * use the string lengths, so they follow any text change.
     */
    private static SpannableStringBuilder notificationLabel(boolean isMuted) {
        String str, str2;

        if (isMuted) {
            str = "\uf327";
            str2 = "\noff";
        } else {
            str = "\uf326";
            str2 = "\non";
        }

        SpannableStringBuilder color = new SpannableStringBuilder("notifications\n");
        SpannableStringBuilder size = new SpannableStringBuilder(str);
        SpannableStringBuilder size2 = new SpannableStringBuilder(str2);

        int textSize = 12;
        Typeface font = BridaNor.getBarlowRegular();
        int flag = SpannableString.SPAN_EXCLUSIVE_INCLUSIVE;

        color.setSpan(new CustomTypefaceSpan("", font), 0, 14, flag);
        color.setSpan(new AbsoluteSizeSpan(textSize, true), 0, 14, flag);

        size.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, str.length(), flag);
        size.setSpan(new AbsoluteSizeSpan(36, true), 0, str.length(), flag);

        size2.setSpan(new CustomTypefaceSpan("", font), 0, str2.length(), flag);
        size2.setSpan(new AbsoluteSizeSpan(textSize, true), 0, str2.length(), flag);

        color.append(size).append(size2);

        return color;
    }

    private void confirmLeavePage(PageViewHolder holder) {
        // Reads the row position when the button is tapped, so it still matches after inserts or
        // removals; NO_POSITION (-1) or an index past the list end returns without a dialog.
        int position = holder.getAdapterPosition();
        if (position < 0 || getPageIds().size() <= position) return;
        final int pageId = getPageIds().get(position);
        // The message uses this page's title, so the page must be present in pagesById.
        PageInfo pageInfo = mainActivity.pagesById.get(pageId);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(AppStorage.getStringRes(context, R.string.text_leave_page));
        alertDialogBuilder
                .setMessage(AppStorage.createColoredText(context, "Are you sure you wish to leave the page " + pageInfo.title + "?"))
                .setPositiveButton(AppStorage.getStringRes(context, R.string.leave),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("pageId", "" + pageId);
                        // getAdapter() is used because "this" inside the listener is the listener,
                        // not the adapter. The row is removed only in LeavePageCallback, after a
                        // successful reply.
                        ApiClient.request("leavePage", data, new LeavePageCallback(getAdapter(), pageId));
                    }
                })
                .setNegativeButton(AppStorage.getStringRes(context, R.string.text_Cancel),new DialogInterface.OnClickListener() {
                    // Nothing to do: the dialog closes on its own when a button is pressed.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Static, so it holds only the adapter passed in; it uses that adapter's context for toasts
     * and its removePage to drop the row.
     */
    private static class LeavePageCallback implements ApiClient.ApiCallback {
        PageListAdapter adapter;
        private int pageId = 0;
        public LeavePageCallback(PageListAdapter adapter, int pageId) {
            super();
            this.adapter = adapter;
            this.pageId = pageId;
        }
        @Override
        public void onSuccess(Object result) {
            // Success needs a JSONObject whose "result" ApiClient.toBoolean reads as true. Any
            // other JSONObject shows the error toast, and a result that is not a JSONObject is
            // ignored.
            if (result != null && result instanceof JSONObject) {
                try {
                    JSONObject obj = (JSONObject) result;
                    if (obj.has("result") && ApiClient.toBoolean(obj.get("result"))) {
                        adapter.removePage(pageId);
                    } else {
                        Toast.makeText(adapter.context, AppStorage.getStringRes(adapter.context, R.string.error_message_page_leave), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                }
            }
        }
        @Override
        public void onError(VolleyError error) {
            // Shows only a toast; the lists and rows stay as they were.
            Toast.makeText(adapter.context, AppStorage.getStringRes(adapter.context, R.string.error_message_page_leave), Toast.LENGTH_LONG).show();
        }
    } //leavePage callback

    /**
     * Uses the same position guard as confirmLeavePage; the opened activity gets the page id in
     * the "pageId" extra.
     */
    private void openMemberRequests(PageViewHolder holder) {
        int position= holder.getAdapterPosition();
        if (position < 0 || getPageIds().size() <= position) return;
        final int pageId = getPageIds().get(position);

        Intent intent = new Intent(context, PageMemberRequestActivity.class);
        intent.putExtra("pageId", pageId);
        context.startActivity(intent);
    }

    private void removePage(int pageId) {
        try {
            // indexOf boxes pageId and matches by value, then remove(int) drops the entry at that
            // position; remove(pageId) would treat the id as an index. Example: ids [7, 42] and
            // pageId 42 give index 1, leaving [7].
            int index = mainActivity.conversationIds.indexOf(pageId);
            if (index >= 0) mainActivity.conversationIds.remove(index);

            // The id is cleared from both lists because either one can be the list this adapter
            // shows, depending on mode.
            index = mainActivity.userIds.indexOf(pageId);
            if (index >= 0) mainActivity.userIds.remove(index);

            mainActivity.pagesById.remove(pageId);
            // Redraws every row; with stable ids the remaining rows keep their identity.
            notifyDataSetChanged();
        } catch (Exception ex) {
        }
    } //removePage

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int i){
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.recycleview_item_social_network_following, parent, false);
        // Saves the parent's context for later use in binding, dialogs, toasts and starting
        // activities.
        this.context = context;
        viewHolder = new PageViewHolder(view);
        // The listener reacts to no swipe event; SwipeLayout opens and closes the row itself.
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
        return viewHolder;
    }

    private void togglePageMute(PageViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Returns with no change for a stale position, a missing activity, or, just below, a page
        // that is absent from pagesById.
        if (position < 0 || mainActivity == null || getPageIds() == null || getPageIds().size() <= position) return;

        final int pageId = getPageIds().get(position);

        PageInfo pageInfo = mainActivity.pagesById.get(pageId);
        if (pageInfo == null) return;

        Map<String, String> data = new HashMap<String, String>();
        // The request carries the new state, derived from the old one: a currently unmuted page
        // sends mute=1 and a muted one sends mute=0.
        data.put("mute", pageInfo.muted ? "0" : "1");
        data.put("pageId", "" + pageId);

        // Flips pageInfo.muted and branches on the new value. Example: muted false sends 1 above,
        // the flag becomes true, and the row turns gray with the muted marker shown. This styling
        // must match the muted branch in onBindViewHolder, so a rebind shows the same state.
        if((pageInfo.muted = !pageInfo.muted)) {
            holder.muteButton.setText(notificationLabel(true));
            holder.mutedNotificationText.setVisibility(LinearLayout.VISIBLE);
            holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_gray, null));
            holder.notificationCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_gray, null));
        }else{
            holder.muteButton.setText(notificationLabel(false));
            holder.mutedNotificationText.setVisibility(LinearLayout.INVISIBLE);
            holder.muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_blue, null));
            holder.notificationCountText.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_red, null));
        }

        // Sent with no callback, so the local flag stays flipped whatever the server replies.
        ApiClient.send("mutePage", data);

        // Receives pageInfo after its muted flag has already been flipped.
        mainActivity.applyCountDelta(pageInfo);
    } //togglePageMute

    @Override
    public void onBindViewHolder(final PageViewHolder holder, int i) {
        if(mainActivity == null || getPageIds() == null) return;

        final int pageId = getPageIds().get(i);

        final PageInfo pageInfo = mainActivity.pagesById.get(pageId);
        if (pageInfo == null) return;

        holder.titleText.setText(pageInfo.title);

        // Member requests show only when role > 0 and at least one request is pending. Example:
        // memberRequests 3 gives the glyph followed by "3", with the icon font on the first
        // character only.
        if(pageInfo.role > 0 && pageInfo.memberRequests > 0) {
            holder.memberRequestsButton.setVisibility(LinearLayout.VISIBLE);
            holder.memberNotificationText.setVisibility(LinearLayout.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder("\uf328" + pageInfo.memberRequests);
            builder.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);

            holder.memberNotificationText.setText(builder);
        } else {
            holder.memberRequestsButton.setVisibility(LinearLayout.GONE);
            holder.memberNotificationText.setVisibility(LinearLayout.GONE);
        }

        // Role 2 hides the leave button; every other role shows it.
        if(pageInfo.role == 2)
            holder.leaveButton.setVisibility(LinearLayout.GONE);
        else
            holder.leaveButton.setVisibility(LinearLayout.VISIBLE);

        ImageView imageView = holder.avatarImage;

        // Loads the "m" size thumbnail URL with the context saved in onCreateViewHolder.
        Glide
            .with(context)
            .load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId,  "m"))
            .into(imageView);

        holder.titleText.setText(pageInfo.title);
        // Appends "s" to the text_member string unless memberCount is exactly 1, so 0 and 2 take
        // the suffix and 1 does not.
        holder.memberCountText.setText(
            PageHelper.formatCount(pageInfo.memberCount) +
            " " +
            AppStorage.getStringRes(context, R.string.text_member) +
            (pageInfo.memberCount != 1 ? "s" : "")
        );

        holder.memberDotText.setTypeface(BridaNor.getIconFont());
        holder.verifiedText.setTypeface(BridaNor.getIconFont());

        holder.adminText.setText(pageInfo.owner);

        TextView notificationCount = holder.notificationCountText;
        TextView mutedNotification = holder.mutedNotificationText;
        Button muteButton = holder.muteButton;

        // INVISIBLE instead of GONE keeps the badge's space, so the row layout does not move when
        // the count drops to 0.
        if(pageInfo.newMessages > 0){
            notificationCount.setVisibility(LinearLayout.VISIBLE);
            notificationCount.setText("" + pageInfo.newMessages);
        }else{
            notificationCount.setVisibility(LinearLayout.INVISIBLE);
        }

        if(pageInfo.muted) {
            muteButton.setText(notificationLabel(true));
            mutedNotification.setVisibility(LinearLayout.VISIBLE);
            muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_gray, null));
            notificationCount.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_gray, null));
        }else{
            muteButton.setText(notificationLabel(false));
            mutedNotification.setVisibility(LinearLayout.INVISIBLE);
            muteButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_page_item_button_blue, null));
            notificationCount.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_message_status_red, null));
        }

        // Captures this bind's pageInfo, so a tap opens that page with messageId 0. Listeners are
        // replaced on every bind, so a recycled row never opens its earlier page.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PageActivity.class);
                intent.putExtra("pageId",   pageInfo.id);
                intent.putExtra("messageId", 0);
                context.startActivity(intent);
            }
        });

        // These three listeners pass the holder, not the id, so the page is resolved from the row
        // position at the moment of the tap.
        holder.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePageMute(holder);
            }
        });

        holder.leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLeavePage(holder);
            }
        });

        holder.memberRequestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberRequests(holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts whichever list getPageIds chooses, giving 0 when neither list is available.
        try {
            return getPageIds().size();
        } catch(Exception ex) {
            return 0;
        }
    }

    /**
     * Lets anonymous listeners reach this adapter instance.
     */
    private PageListAdapter getAdapter() {
        return this;
    }
}//PageListAdapter
