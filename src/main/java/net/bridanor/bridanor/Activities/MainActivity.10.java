package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import i1.t_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends uc.a_2 implements zc.c_2, zc.b_2 {
    static int avatarRequestCode = 82;
    static boolean keepSearchResults = false;
    
    private boolean discoveryTabSelected;
    public boolean isSearchLoading;
    private boolean friendsEnabled;

    private wc.c_2 pendingCall = null;
    private ArrayList<PageInfo> inboxThreads;
    private ArrayList<MessageThread> friendList;
    private Timer refreshTimer;
    private Friend friendDetails;
    private String searchQuery;
    private LinearLayout headerLayout;
    private LinearLayoutManager layoutManager;
    private ListSectionAdapter feedAdapter;
    private SearchResultsAdapter personSection;
    private int avatarCellSize;

    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<PageInfo> filteredPages;
    private TextView cameraIcon;
    private ListView albumListView;
    private PageInfoView pageInfoView;
    private Map<String, Object> alertPayload;

    public Map<Integer, PageInfo> pagesById;
    
    private static class FlagCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageThread> groupRef = null;
        private boolean flag = false;
        
        private FlagCallback(MessageThread group, boolean flag) {
            this.groupRef = new WeakReference<>(group);
            this.flag = flag;
        }
    
        @Override
        public void onResult(Object details) {
            MessageThread group = this.groupRef.get();
            if (group != null) group.isMuted = this.flag;
        }
    
        @Override
        public void onError(t_2 error) {}
    }
    
    private class SearchCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef = null;
        
        public SearchCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onResult(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if ((json != null) && (json instanceof JSONObject)) {
                JSONObject details = (JSONObject) json;
                
                // Ignore search result for previous query
                String searchTerm = "";
                try {
                    searchTerm = details.getString("searchTerm");
                } catch (Exception e) {}
                if (!activity.searchQuery.equalsIgnoreCase(searchTerm)) return;
    
                Friend friend = null;
                try {
                    if (activity.friendsEnabled) {
                        friend = new Friend(details.getJSONObject("friendDetails"));
                    }
                } catch (Exception e) {}
                activity.friendDetails = friend;
    
                ArrayList<PageInfo> searchPages = new ArrayList<>();
                try {
                    JSONArray array = details.getJSONArray("pageDetails");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        searchPages.add(new PageInfo(object));
                    }
                } catch (Exception e) {}
                if ((activity.friendsEnabled && keepSearchResults) || activity.discoveryTabSelected) {
                    activity.inboxThreads = searchPages;
                } else {
                    activity.inboxThreads = new ArrayList<>();
                }
                
                activity.resetSearch();
            }
        }
        
        @Override
        public void onError(t_2 error) {
            MainActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.friendDetails = null;
                activity.resetSearch();
            }
        }
    }
    
    private static class HtmlLoadCallback implements ApiClient.ApiCallback {
        private WeakReference<WebView> webView = null;
        private WeakReference<ScrollView> scrollView = null;
        
        @Override
        public void onResult(Object details) {
            WebView webView = this.webView.get();
            if (webView == null) return;
            try {
                JSONObject json = (JSONObject) details;
                json = json.getJSONObject("details");
                webView.loadData(json.getString("html"), "text/html; charset=utf-8", "UTF-8");
            } catch (Exception e) {}
            ScrollView scrollView = this.scrollView.get();
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onError(t_2 error) {}
    
        private HtmlLoadCallback(WebView webView, ScrollView scrollView) {
            this.webView = new WeakReference<>(webView);
            this.scrollView = new WeakReference<>(scrollView);
        }
    }
    
    public class AddFriendCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        public AddFriendCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onResult(Object details) {
            if (this.activityRef != null && this.activityRef.get() != null) {
                this.activityRef.get().fetchFriends();
            }
        }
        
        @Override
        public void onError(t_2 error) {
        
        }
    }
    
    private static class PageLookupCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        
        public String referrer = "";
        
        private PageLookupCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onResult(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if (json.getClass() != JSONObject.class) {
                return;
            }
            JSONObject details = (JSONObject) json;
            boolean validPage = true;
            try {
                if (details.has("result") && !ApiClient.isTruthy(details.get("result"))) validPage = false;
                if (!details.has("details")) validPage = false;
            } catch (Exception e) {
                validPage = false;
            }
            
            if (!validPage) {
                activity.showInvalidPageCodeError();
                return;
            }
            
            boolean pageMember = false;
            int pageId = 0;
            try {
                details = details.getJSONObject("details");
                pageId = details.getInt("pageId");
                pageMember = ApiClient.isTruthy(details.get("pageMember"));
            } catch (Exception e) {}
            if (pageId > 0) {
                if (pageMember) {
                    activity.refreshGroup(pageId);
                } else {
                    for (Activity started : BridaNor.startedActivities) {
                        if (!started.getClass().equals(SplashActivity.class) && !started.getClass().equals(MainActivity.class)) {
                            started.finish();
                        }
                    }
                    activity.initPageInfoView();
                    PageInfo pageInfo = new PageInfo(details);
                    pageInfo.code = referrer;
                    activity.pageInfoView.showPageInfo(pageInfo, false);
                }
            }
        }
        
        @Override
        public void onError(t_2 error) {}
    }
    
    private static class MessageCountsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        
        private MessageCountsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onResult(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if ((json == null) || !(json instanceof JSONObject)) return;
            JSONObject details = (JSONObject) json;
            
            if (activity.alertPayload == null) activity.alertPayload = new HashMap<>();
            
            JSONArray datUnread = null;
            JSONArray appUnread = null;
            int socialCount = 0;
            int friendCount = 0;
            // values read before a failing key are kept, the rest stay at their defaults
            try {
                if (details.has("datMessages")) datUnread = details.getJSONArray("datMessages");
                if (details.has("appMessages")) appUnread = details.getJSONArray("appMessages");
                if (details.has("numSS")) socialCount = details.getInt("numSS");
                if (details.has("numFriend")) friendCount = details.getInt("numFriend");
            } catch (Exception e) {}
            
            activity.alertPayload.put("datMessages", datUnread);
            activity.alertPayload.put("appMessages", appUnread);
            activity.alertPayload.put("numSS", socialCount);
            activity.alertPayload.put("numFriend", friendCount);
            
            activity.updateAlertBanners();
        }
        
        @Override
        public void onError(t_2 error) {}
    }
    
    private class SearchPageHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected Button viewInfoButton;
        protected TextView titleText;
        protected TextView subtitleText;
        protected ProgressBar progressBar;
    
        public SearchPageHolder(View view) {
            super(view);
            this.avatarCard = view.findViewById(R.id.searchPageAvatarCard);
            this.avatarImage = view.findViewById(R.id.searchPageAvatarImageView);
            this.viewInfoButton = view.findViewById(R.id.searchPageViewInfo);
            this.titleText = view.findViewById(R.id.searchPageTitleTextView);
            this.subtitleText = view.findViewById(R.id.searchPageSubtitleTextView);
            this.progressBar = view.findViewById(R.id.searchPageProgressBar);
        }
    }
    
    private class SearchMessageHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView messageText;
        protected Button sendButton;
    
        public SearchMessageHolder(View view) {
            super(view);
            this.avatarCard = view.findViewById(R.id.searchMessageAvatar);
            this.avatarImage = view.findViewById(R.id.searchMessageAvatarImageView);
            this.messageText = view.findViewById(R.id.searchMessageTextView);
            this.sendButton = view.findViewById(R.id.searchMessageSendMessage);
        }
    }
    
    private class SearchHeaderHolder extends RecyclerView.ViewHolder {
        protected TextView headerText;
    
        public SearchHeaderHolder(View view) {
            super(view);
            this.headerText = view.findViewById(R.id.mainSearchHeaderTextView);
        }
    }

    private class SearchHeaderAdapter extends ec.c_2 {
        private SearchHeaderHolder header = null;

        SearchHeaderAdapter() {
            super(R.layout.item_search_header, R.layout.item_search_page);
        }

        @Override
        public int b() {
            int count = filteredPages.size();
            return count;
        }

        @Override
        public RecyclerView.ViewHolder h(View view) {
            SearchHeaderHolder holder = new SearchHeaderHolder(view);
            this.header = holder;
            return holder;
        }

        @Override
        public RecyclerView.ViewHolder j(View view) {
            SearchPageHolder holder = new SearchPageHolder(view);
            holder.viewInfoButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));
            holder.viewInfoButton.setTypeface(BridaNor.getBarlowRegular());
            holder.titleText.setTypeface(BridaNor.getBarlowRegular());
            holder.subtitleText.setTypeface(BridaNor.getBarlowRegular());
            holder.viewInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchKeyboard();
                    int position = holder.getAdapterPosition();
                    int pageIndex = feedAdapter.R(position);
                    PageInfo pageInfo = filteredPages.get(pageIndex);
                    refreshGroup(pageInfo.id);
                }
            });
            return holder;
        }

        @Override
        public void u(RecyclerView.ViewHolder holder) {
            /* pages */

            SearchHeaderHolder searchHeader = (SearchHeaderHolder) holder;

            searchHeader.headerText.setTypeface(BridaNor.getBarlowRegular());
            searchHeader.headerText.setText("PAGES");

            this.updateHeaderVisibility();
        }

        @Override
        public void v(RecyclerView.ViewHolder viewHolder, int position) {
            PageInfo pageInfo = filteredPages.get(position);
            SearchPageHolder holder = (SearchPageHolder) viewHolder;
            holder.titleText.setText(pageInfo.title);
            Glide.with(getBaseContext()).load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "s")).into(holder.avatarImage);
            String subtitle = PageHelper.formatCount(pageInfo.memberCount) + " member" + ((pageInfo.memberCount == 1) ? "" : "s");
            if (pageInfo.owner.length() > 0) {
                String text = "\uf365" + pageInfo.owner + " - " + subtitle;
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                span.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 203, 86)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 66, 149, 247)), 1, 1 + pageInfo.owner.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.subtitleText.setText(span);
            } else {
                holder.subtitleText.setText(subtitle);
            }
        }

        public void updateHeaderVisibility() {
            if (this.header == null) return;

            try {
                if (inboxThreads.size() == 0 && !isSearchLoading && filteredPages.size() == 0) {
                    this.header.itemView.setVisibility(View.GONE);
                    this.header.itemView.getLayoutParams().height = 0;
                } else {
                    this.header.itemView.setVisibility(View.VISIBLE);
                    this.header.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {}
        }
    }

    private class SearchPageAdapter extends ec.c_2 {
        SearchPageAdapter() {
            super(R.layout.item_search_page);
        }
    
        @Override
        public int b() {
            return isSearchLoading ? 1 : inboxThreads.size();
        }
    
        @Override
        public RecyclerView.ViewHolder j(View view) {
            SearchPageHolder holder = new SearchPageHolder(view);
            holder.titleText.setTypeface(BridaNor.getBarlowRegular());
            holder.subtitleText.setTypeface(BridaNor.getBarlowRegular());
            holder.viewInfoButton.setTypeface(BridaNor.getBarlowRegular());
            holder.viewInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchKeyboard();
                    try {
                        int position = holder.getAdapterPosition();
                        int pageIndex = feedAdapter.R(position);
                        if (inboxThreads != null && inboxThreads.size() > pageIndex) {
                            PageInfo pageInfo = inboxThreads.get(pageIndex);
                            pageInfoView.showPage(pageInfo);
                        }
                    } catch (Exception e) {}
                }
            });
            return holder;
        }
    
        @Override
        public void v(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPageHolder holder = (SearchPageHolder) viewHolder;
            if (isSearchLoading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                return;
            }
            holder.progressBar.setVisibility(View.GONE);
            if ((inboxThreads == null) || (position >= inboxThreads.size())) return;
            PageInfo pageInfo = inboxThreads.get(position);
            holder.titleText.setText(pageInfo.title);
            holder.titleText.requestLayout();
            Glide.with(getBaseContext()).load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "s")).into(holder.avatarImage);
            String subtitle = PageHelper.formatCount(pageInfo.memberCount) + " member" + ((pageInfo.memberCount == 1) ? "" : "s");
            if (pageInfo.owner.length() > 0) {
                String text = "\uf365" + pageInfo.owner + " - " + subtitle;
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                span.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 203, 86)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 66, 149, 247)), 1, 1 + pageInfo.owner.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.subtitleText.setText(span);
            } else {
                holder.subtitleText.setText(subtitle);
            }
        }
    }

    private class NavMenuAdapter extends RecyclerView.Adapter<NavMenuHolder> {
        private Context context = null;
    
        public NavMenuAdapter(Context context) {
            this.context = context;
        }
    
        @Override
        public void onBindViewHolder(NavMenuHolder holder, int position) {
            String[] navMenuOptionTitles = {
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_edit_profile),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_your_acc),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_privacy_visibility),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_password_recovery),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_device_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_notifications_sounds),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_block_list),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_message_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_contact_support),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_all_settings)
            };
    
            String[] navMenuOptionIcons = {
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_edit_profile),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_your_acc),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_privacy_visibility),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_password_recovery),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_device_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_notifications_sounds),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_block_list),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_message_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_contact_support),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_all_settings)
            };
    
            holder.titleTextView.setText(navMenuOptionTitles[position]);
            holder.iconTextView.setText(navMenuOptionIcons[position]);
        }
    
        @Override
        public NavMenuHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_nav_menu_option, parent, false);
    
            NavMenuHolder viewHolder = new NavMenuHolder(view);
    
            viewHolder.iconTextView.setTypeface(BridaNor.getIconFont());
            viewHolder.titleTextView.setTypeface(BridaNor.getBarlowLight());
    
            return viewHolder;
        }
    
        @Override
        public int getItemCount() {
            return 10;
        }
    }

    private class NavMenuHolder extends RecyclerView.ViewHolder {
        protected TextView iconTextView;
        protected TextView titleTextView;
        protected RelativeLayout navMenuRow;
    
        public NavMenuHolder(View view) {
            super(view);
    
            this.iconTextView = (TextView) view.findViewById(R.id.navMenuOptionIconTextView);
            this.titleTextView = (TextView) view.findViewById(R.id.navMenuOptionTitleTextView);
            this.navMenuRow = (RelativeLayout) this.titleTextView.getParent();
    
            // action listeners --------------------------------------------------------------------------------------------------------
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = getAdapterPosition();
                    if (tag == 0) {
                        openEditProfile();
                        return;
                    }

                    String[] settingsSlugs = {"account", "privacy", "password", "device", "notifications", "block", "message", "support"};
                    if (tag != RecyclerView.NO_POSITION) {
                        if (tag - 1 == 7) {
                            Intent emailIntent = Intent.createChooser(SettingsActivity.createSupportIntent(), "Email Client");
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(emailIntent, 0);
                        } else if (tag - 1 == 8) {
                            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                            startActivity(intent);
                        } else {
                            openSettings(settingsSlugs[tag - 1]);
                        }
                    }
                }
            });
        }
    }

    public class ColorGridAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<AvatarColors> colors = null;
    
        public ColorGridAdapter(Context c, ArrayList<AvatarColors> colors) {
            this.context = c;
            this.colors = colors;
        }
    
        @Override
        public int getCount() {
            return this.colors.size();
        }
    
        @Override
        public Object getItem(int position) {
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView colorThumbnailImageView;
            if (convertView == null) {
                colorThumbnailImageView = new ImageView(this.context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(avatarCellSize, avatarCellSize);
                colorThumbnailImageView.setLayoutParams(params);
                colorThumbnailImageView.setPadding(0,0,0,0);
            } else {
                colorThumbnailImageView = (ImageView) convertView;
            }
    
            AvatarColors avatarColors = this.colors.get(position);
            colorThumbnailImageView.setBackground(AppStorage.createAvatarDrawable(avatarColors.color, avatarColors.backgroundColor));
            return colorThumbnailImageView;
        }
    
    }

    public static class AvatarColors {

        public String color = "";
        public String backgroundColor = "";

        public AvatarColors(String backgroundColor, String color) {
            this.color = color;
            this.backgroundColor = backgroundColor;
            if (this.color.length() == 0) this.color = "ffffff";
        }
    }

    public class WebViewSizeBridge {
        Context context;
        WebView webView;
        WebViewSizeBridge(Context c, WebView webView) {
            context = c;
            this.webView = webView;
        }
        
        @JavascriptInterface
        public void updateSize(float height) {}
    }
    
}
