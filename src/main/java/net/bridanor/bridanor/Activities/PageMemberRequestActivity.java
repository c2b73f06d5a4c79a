/*
 * Shows a page's pending member requests in a paged list and lets the user accept or deny each
 * one. onCreate reads the page id and password, builds the views and adapter, and calls
 * requestMembers; MemberRequestCallback parses each reply into MemberRequest rows, and when more
 * remain, scrolling to the bottom calls loadNextPage. Accepting encrypts the page password with
 * each of the requester's device keys and sends the result with the decision. Every decision
 * removes the row, adds the user to the excluded ids sent with later page requests, and lowers the
 * member count that is returned as the activity result.
 */
package net.bridanor.bridanor.Activities;

import com.bumptech.glide.Glide;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PageMemberRequestActivity extends BaseActivity {
    private Button closeButton;
    private TextView titleTextView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MemberRequestAdapter adapter;
    private RelativeLayout loadingMoreView;
    private RelativeLayout loadingView;
    /**
     * Zero means no page was given in the intent.
     */
    private int pageId = 0;
    private int notificationId = 0;
    /**
     * Encrypted once per requester device on accept; read from the intent, otherwise from
     * PageHelper.
     */
    private String pagePassword = "";
    /**
     * Unix seconds of the latest page request, sent as "time"; a reply whose "time" differs is
     * dropped.
     */
    private String requestTime = "";
    /**
     * Paging cursor: "0" for the first page, then the reply's lastId whenever a page brings rows.
     */
    private String lastRequestId = "0";
    /**
     * Bottom list padding kept while more pages remain, converted with dpToPx.
     */
    private int bottomPaddingDp = 48;
    private ArrayList<PageMemberRequestActivity.MemberRequest> memberRequests = new ArrayList();
    /**
     * User ids accepted or denied in this session; sent with every page request.
     */
    private ArrayList<Integer> excludedIds = new ArrayList<>();
    /**
     * Blocks loadNextPage while a request runs; cleared by a matching successful reply or by any
     * error.
     */
    private boolean requestInFlight = false;
    /**
     * Set from the reply's hasMore; false until the first reply arrives, so no paging happens
     * before it.
     */
    private boolean hasMoreRequests = false;
    /**
     * Taken from the first page's count, lowered by one per decision and returned through
     * sendResult.
     */
    public int memberCount = 0;

    /**
     * Fetches the next page only when the server reported more and no request is running; the
     * loading-more view is shown (0 is VISIBLE) with its bottom margin reset to 0.
     */
    private void loadNextPage() {
        if (this.hasMoreRequests && !this.requestInFlight) {
            this.requestInFlight = true;
            this.loadingMoreView.setVisibility(0);
            ((ViewGroup.MarginLayoutParams) this.loadingMoreView.getLayoutParams()).bottomMargin = 0;
            this.loadingMoreView.requestLayout();
            requestMembers();
        }
    }

    /**
     * Sends page id, cursor, a fresh timestamp and the excluded ids as a JSON array; the reply
     * goes to a callback that holds the activity weakly.
     */
    private void requestMembers() {
        this.requestTime = (new Date().getTime() / 1000) + "";
        Map params = new HashMap();
        params.put("pageId", "" + this.pageId);
        params.put("lastRequestId", this.lastRequestId);
        params.put("time", this.requestTime);
        params = ApiClient.putJsonArray(params, "exclusdeIds", this.excludedIds);
        ApiClient.request("getPageMemberRequests", params, new PageMemberRequestActivity.MemberRequestCallback(this));
    }

    /**
     * getStringExtra gives null when the password extra is missing; onCreate then falls back to
     * the stored page password.
     */
    private void readIntentExtras() {
        try {
            this.pageId = this.getIntent().getIntExtra("pageId", 0);
            this.pagePassword = this.getIntent().getStringExtra("pagePassword");
            this.notificationId = this.getIntent().getIntExtra("notificationId", 0);
        } catch (Exception e) {
        }

    }

    /**
     * Applies accept or deny to the row at position: removes it locally, excludes its user from
     * later pages, and sends the decision without waiting for a reply.
     */
    private void handleRequest(int position, boolean accept) {
        // Negative positions, such as NO_POSITION from a holder that is no longer bound, are
        // ignored.
        if (position <= this.memberRequests.size() && position >= 0) {
            PageMemberRequestActivity.MemberRequest request = this.memberRequests.get(position);
            this.excludedIds.add(request.userId);
            this.memberRequests.remove(position);
            HashMap<String, String> data = new HashMap();
            data.put("pageId", "" + this.pageId);
            data.put("uid", "" + request.userId);
            if (accept) {
                data.put("action", "1");
                // One entry per device whose PEM parses: device id, the page password encrypted
                // with that key, and the padding flag as "1" or "0".
                JSONArray passwords = new JSONArray();

                try {
                    for(int i = 0; i < request.devices.size(); ++i) {
                        // Each device has its own try, so a device whose key fails to parse or
                        // encrypt is skipped and the others still get entries.
                        try {
                            PageMemberRequestActivity.DeviceInfo device = request.devices.get(i);
                            JSONObject obj = new JSONObject();
                            PublicKey key = CryptoUtils.parsePublicKey(device.pem);
                            if (key != null) {
                                String encryptedPassword = CryptoUtils.encryptWithPublicKey(this.pagePassword, key, device.usePadding);
                                obj.put("did", "" + device.deviceId);
                                obj.put("key", encryptedPassword);
                                obj.put("padding", device.usePadding ? "1" : "0");
                                passwords.put(obj);
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                // Sent as a JSON array string, which is "[]" when no device key could be used.
                data.put("pws", passwords.toString());
            } else {
                data.put("action", "-1");
            }

            // For example, a count of 5 becomes 4, and the result intent set next carries 4 even
            // if the user closes the screen at once.
            --this.memberCount;
            this.sendResult();
            ApiClient.send("updatePageMemberRequest", data);
            // The row is already gone from memberRequests, so notifying removal at the same
            // position keeps the adapter in step with the list.
            this.adapter.notifyItemRemoved(position);
        }
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * Result code -1 is RESULT_OK; the intent returns the current member count, page id and
     * notification id to the caller.
     */
    private void sendResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("memberCount", this.memberCount);
        resultIntent.putExtra("pageId", this.pageId);
        resultIntent.putExtra("notificationId", this.notificationId);
        this.setResult(-1, resultIntent);
    }

    /**
     * Binds the views, sets fonts, wires the close button, and adds the scroll listener that
     * drives paging.
     */
    private void initViews() {
        this.closeButton = (Button)this.findViewById(R.id.pageRequestCloseButton);
        this.closeButton.setTypeface(BridaNor.getIconFont());
        this.closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageMemberRequestActivity.this.closeActivity();
            }
        });
        this.titleTextView = (TextView)this.findViewById(R.id.pageRequestTitleTextView);
        this.titleTextView.setTypeface(BridaNor.getBarlowMedium());
        this.recyclerView = (RecyclerView)this.findViewById(R.id.pageRequestRecyclerView);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.loadingView = (RelativeLayout)this.findViewById(R.id.pageRequestLoadingView);
        this.loadingMoreView = (RelativeLayout)this.findViewById(R.id.pageRequestLoadingMore);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No paging while the list is empty, for example before the first reply has
                // arrived.
                if (PageMemberRequestActivity.this.memberRequests.size() == 0) {
                    return;
                }

                // canScrollVertically(1) is false at the bottom of the list, which asks for the
                // next page.
                if (!recyclerView.canScrollVertically(1)) {
                    PageMemberRequestActivity.this.loadNextPage();
                }

                // While the loading-more view shows, its bottom margin grows by each scroll's dy
                // and snaps back to 0 once the list reaches its bottom.
                if (PageMemberRequestActivity.this.loadingMoreView.getVisibility() == 0) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) PageMemberRequestActivity.this.loadingMoreView.getLayoutParams();
                    if (!recyclerView.canScrollVertically(1)) {
                        params.bottomMargin = 0;
                    } else {
                        params.bottomMargin += dy;
                    }

                    PageMemberRequestActivity.this.loadingMoreView.requestLayout();
                }

            }
        });
    }

    /**
     * After a 100 ms delay, keeps 48 dp of bottom padding while more pages exist and removes it
     * otherwise; top padding is kept as it is.
     */
    private void updateListPadding() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PageMemberRequestActivity.this.hasMoreRequests) {
                    PageMemberRequestActivity.this.recyclerView.setPadding(0, PageMemberRequestActivity.this.recyclerView.getPaddingTop(), 0, (int)BridaNor.dpToPx(PageMemberRequestActivity.this.bottomPaddingDp));
                } else {
                    PageMemberRequestActivity.this.recyclerView.setPadding(0, PageMemberRequestActivity.this.recyclerView.getPaddingTop(), 0, 0);
                }

            }
        }, 100L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.readIntentExtras();

        try {
            this.setContentView(R.layout.activity_pagememberrequest);
        } catch (Exception e) {
        }

        // A missing or empty password from the intent falls back to the one stored for this page.
        if (this.pagePassword == null || this.pagePassword.length() == 0) {
            this.pagePassword = PageHelper.getPagePassword(this.pageId);
        }

        // finish() only schedules closing, so the setup below still runs.
        if (this.pageId == 0) {
            this.finish();
        }

       this.initViews();
        // Resets paging state so the first request starts at cursor "0" with no exclusions.
        this.lastRequestId = "0";
        this.excludedIds.clear();
        this.memberRequests.clear();
        this.loadingView.setVisibility(0);
        this.adapter = new PageMemberRequestActivity.MemberRequestAdapter(this);
        // Stable ids come from getItemId, which returns the row's user id.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        this.requestMembers();
    }

    /**
     * Holds one request row's views; its buttons are wired in onCreateViewHolder.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        protected CardView cardView;
        protected ImageView avatarView;
        protected TextView usernameView;
        protected Button acceptButton;
        protected Button denyButton;

        public MemberViewHolder(View v) {
            super(v);
            this.cardView = (CardView)v.findViewById(R.id.pageMemberRequestCardView);
            this.avatarView = (ImageView)v.findViewById(R.id.pageMemberRequestAvatarView);
            this.usernameView = (TextView)v.findViewById(R.id.pageMemberRequestUsernameTextView);
            this.acceptButton = (Button)v.findViewById(R.id.pageMemberRequestAcceptButton);
            this.denyButton = (Button)v.findViewById(R.id.pageMemberRequestDenyButton);
        }
    }

    /**
     * Reads rows directly from the activity's memberRequests, so every change to that list needs a
     * matching notify call.
     */
    private class MemberRequestAdapter extends RecyclerView.Adapter<PageMemberRequestActivity.MemberViewHolder> {
        private Activity activity = null;

        public MemberRequestAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(PageMemberRequestActivity.MemberViewHolder holder, int position) {
            holder.usernameView.setText(((PageMemberRequestActivity.MemberRequest)PageMemberRequestActivity.this.memberRequests.get(position)).username);
            PageMemberRequestActivity.MemberRequest request = (PageMemberRequestActivity.MemberRequest)PageMemberRequestActivity.this.memberRequests.get(position);
            // Compared with the card's tag when one is set; on a match the avatar is neither reset
            // nor reloaded.
            String key = request.userId + ":" + request.avatarId + ":" + request.profileBgColor + ":" + request.profileColor;
            String previousKey = "";
            Object tag = holder.cardView.getTag();
            if (tag != null) {
                previousKey = (String)tag;
            }

            if (key.equals(previousKey)) {
            } else {
                // Clears the old image and shows a coloured placeholder; Glide loads the profile
                // image only when avatarId is positive, and load errors are swallowed.
                holder.avatarView.setImageDrawable(null);
                holder.avatarView.setBackground(AppStorage.createAvatarDrawable(request.profileBgColor, request.profileColor));

                try {
                    if (request.avatarId > 0) {
                        Glide.with(PageMemberRequestActivity.this.getBaseContext()).asBitmap().load(AccountManager.buildProfileImageUrl(request.userId,request.avatarId)).into(holder.avatarView);
                    }
                } catch (Exception e) {
                }

            }
        }

        @Override
        public PageMemberRequestActivity.MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_member_request, parent, false);
            final PageMemberRequestActivity.MemberViewHolder holder = PageMemberRequestActivity.this.new MemberViewHolder(v);
            holder.acceptButton.setTypeface(BridaNor.getBarlowRegular());
            holder.denyButton.setTypeface(BridaNor.getBarlowRegular());
            holder.usernameView.setTypeface(BridaNor.getBarlowRegular());
            holder.denyButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time, so rows removed earlier are already taken
                    // into account.
                    int position = holder.getAdapterPosition();
                    PageMemberRequestActivity.this.handleRequest(position, false);
                }
            });
            holder.acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    PageMemberRequestActivity.this.handleRequest(position, true);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            return PageMemberRequestActivity.this.memberRequests.size();
        }

        @Override
        public long getItemId(int position) {
            return (long)((PageMemberRequestActivity.MemberRequest)PageMemberRequestActivity.this.memberRequests.get(position)).userId;
        }
    }

    /**
     * One entry of the reply's requests array. Each field is read in its own try, so a missing
     * field keeps its default of 0 or empty.
     */
    private class MemberRequest {
        public int userId = 0;
        public String username = "";
        public int avatarId = 0;
        public String profileColor = "";
        public String profileBgColor = "";
        public ArrayList<PageMemberRequestActivity.DeviceInfo> devices = new ArrayList();

        public MemberRequest(JSONObject requestData) {
            try {
                this.userId = requestData.getInt("uid");
            } catch (Exception e) {
            }

            try {
                this.avatarId = requestData.getInt("profileImage");
            } catch (Exception e) {
            }

            try {
                this.username = requestData.getString("username");
            } catch (Exception e) {
            }

            try {
                this.profileColor = requestData.getString("profileColor");
            } catch (Exception e) {
            }

            try {
                this.profileBgColor = requestData.getString("profileBGColor");
            } catch (Exception e) {
            }

            // A bad device entry ends the loop; devices parsed before it are kept.
            try {
                JSONArray devices = requestData.getJSONArray("devices");
                JSONObject deviceObj = null;

                try {
                    for(int i = 0; i < devices.length(); ++i) {
                        deviceObj = devices.getJSONObject(i);
                        PageMemberRequestActivity.DeviceInfo device = PageMemberRequestActivity.this.new DeviceInfo(deviceObj);
                        this.devices.add(device);
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * One device of a requester: pem holds the public key used to encrypt the page password, and
     * usePadding is true only when the reply's usePading value is 1.
     */
    private class DeviceInfo {
        public int deviceId = 0;
        public String key = "";
        public String pem = "";
        public boolean usePadding = false;

        public DeviceInfo(JSONObject deviceData) {
            try {
                this.deviceId = deviceData.getInt("did");
            } catch (Exception e) {
            }

            try {
                this.key = deviceData.getString("key");
            } catch (Exception e) {
            }

            try {
                this.pem = deviceData.getString("pem");
            } catch (Exception e) {
            }

            try {
                this.usePadding = deviceData.getInt("usePading") == 1;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Holds the activity weakly, so a reply that arrives after the activity is gone does nothing.
     */
    private class MemberRequestCallback implements ApiClient.ApiCallback {
        private WeakReference<PageMemberRequestActivity> activityRef = null;

        public MemberRequestCallback(PageMemberRequestActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void onSuccess(Object response) {
            PageMemberRequestActivity activity = this.activityRef.get();
            if (activity == null) {
            } else {
                // Both loading views hide (8 is GONE) on every reply, including a stale or failed
                // one.
                activity.loadingMoreView.setVisibility(8);
                activity.loadingView.setVisibility(8);
                activity.recyclerView.setAlpha(1.0F);
                // Only JSONObject replies are parsed; any other reply only ends the loading
                // display.
                if (response.getClass() == JSONObject.class) {
                    JSONObject obj = null;

                    try {
                        obj = (JSONObject)response;
                        if (ApiClient.toBoolean(obj.get("result"))) {
                            // Ignore responses that belong to an older request
                            if (!activity.requestTime.equalsIgnoreCase(obj.getString("time"))) {
                                return;
                            }

                            activity.requestInFlight = false;
                            activity.hasMoreRequests = ApiClient.toBoolean(obj.get("hasMore"));
                            // New rows start at the current size; a size of 0 marks the first
                            // page, the only one whose count sets memberCount.
                            int startPosition = activity.memberRequests.size();
                            if (startPosition == 0) {
                                activity.memberCount = obj.getInt("count");
                            }

                            JSONArray requests = obj.getJSONArray("requests");

                            // Each entry is parsed on its own; for example, 10 existing rows plus
                            // 5 new ones are inserted at positions 10 to 14.
                            for(int i = 0; i < requests.length(); ++i) {
                                try {
                                    JSONObject requestDataObj = requests.getJSONObject(i);
                                    PageMemberRequestActivity.MemberRequest memberRequest = PageMemberRequestActivity.this.new MemberRequest(requestDataObj);
                                    activity.memberRequests.add(memberRequest);
                                } catch (Exception e) {
                                }
                            }

                            activity.adapter.notifyItemRangeInserted(startPosition, requests.length());
                            // The cursor moves only when rows arrived, so an empty page keeps the
                            // previous lastId.
                            if (requests.length() > 0) {
                                activity.lastRequestId = obj.getString("lastId");
                            }

                            activity.updateListPadding();
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }

        /**
         * Ends the loading state and clears requestInFlight so a later scroll can retry;
         * hasMoreRequests keeps its last value.
         */
        @Override
        public void onError(VolleyError error) {
            PageMemberRequestActivity activity = this.activityRef.get();
            if (activity == null) {
            } else {
                activity.loadingMoreView.setVisibility(8);
                activity.loadingView.setVisibility(8);
                activity.recyclerView.setAlpha(1.0F);
                activity.requestInFlight = false;
                activity.adapter.notifyDataSetChanged();
            }
        }
    }
}
