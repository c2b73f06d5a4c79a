/*
 * Decides where the app goes after launch and passes deep links on. When the splash is the only
 * tracked activity and the visible one, it schedules routeAfterSplash. That method checks
 * AccountManager and opens either LoginActivity or MainActivity, carrying the launch URI along to
 * MainActivity. When other activities already exist, the splash does not navigate. It calls
 * handleDeepLink, which sends the URI straight to any open MainActivity or SettingsActivity
 * instances found in BridaNor.allActivities. In both cases the splash then finishes itself.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.util.Map;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.BridaNor;

import net.bridanor.bridanor.ui.BaseActivity;

/*
About:

- SplashActivity routes users on to the main activity or the login activity depending on whether they're logged in or not.

- If other activities are already open, a deep link is handed on to them instead.

*/

public class SplashActivity extends BaseActivity {

    /**
     * Initiates routing between activities
     */
    private void scheduleRouting() {
        // The Handler is bound to the calling thread's looper, which is the main thread here, so
        // routeAfterSplash runs in a later message-loop pass after onCreate has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                routeAfterSplash();
            }
        }, 10);
    }

    private void openLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The clear-top and single-top flags let an existing MainActivity in the task be reused rather
     * than stacked. The "source" extra records that navigation came from the splash.
     */
    private void openMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("source", "splash");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // The deep-link URI is copied so that MainActivity can act on a link that arrived on a
        // cold start, when there was no open MainActivity for handleDeepLink to call.
        if (getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }

        startActivity(intent);
    }

    /**
     * Redirects to the correct activity depending on what state the user is in
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launched without a deep link
        if(this.getIntent().getData() == null){
            // Being the sole tracked activity and the visible one marks a fresh launch, so full
            // login routing is needed.
            if(BridaNor.allActivities.size() == 1 && BridaNor.getVisibleActivity().equals(this)) {
                this.scheduleRouting();
            }else{
                // Other activities are already open, so the splash just closes and the existing
                // screen shows again.
                finish();
            }
        }else{
            if(BridaNor.allActivities.size() == 1 && BridaNor.getVisibleActivity().equals(this)) {
                this.scheduleRouting();
            }else{
                // The app is already running, so the link is sent directly to the open activities
                // instead of restarting navigation.
                handleDeepLink();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void handleDeepLink(){
        if(getIntent().getData() != null) {
            Uri deepLink = getIntent().getData();
            String username = "";
            String social_network = "";

            try {
                // Web links to pages and profiles
                if(deepLink != null && deepLink.getHost() != null && deepLink.getHost().equalsIgnoreCase("links.example")){
                    // Each missing path segment becomes "". For example, links.example/u/alice/net
                    // gives pageType "u", username "alice" and social_network "net".
                    String pageType = deepLink.getPathSegments().size() > 0 ? deepLink.getPathSegments().get(0) : "";

                    // Profile links
                    if(pageType.equalsIgnoreCase("u")){
                        username = deepLink.getPathSegments().size() > 1 ? deepLink.getPathSegments().get(1) : "";
                        social_network = deepLink.getPathSegments().size() > 2 ? deepLink.getPathSegments().get(2) : "";
                        // Every open MainActivity instance receives the call. If none is open, the
                        // link is dropped without effect.
                        for(Activity activity : BridaNor.allActivities){
                            if(activity.getClass().equals(MainActivity.class)){
                                ((MainActivity)activity).openPageByCode(username, social_network);
                            }
                        }
                    }

                    // Page links
                    if(pageType.equalsIgnoreCase("p")){
                        username = deepLink.getPathSegments().size() > 1 ? deepLink.getPathSegments().get(1) : "";
                        social_network = deepLink.getPathSegments().size() > 2 ? deepLink.getPathSegments().get(2) : "";

                        for(Activity activity : BridaNor.allActivities){
                            if(activity.getClass().equals(MainActivity.class)){
                                ((MainActivity)activity).openPageByIdOrAlias(username, social_network);
                            }
                        }
                    }
                }

                // User links
                if(deepLink != null && deepLink.getHost() != null && deepLink.getHost().equalsIgnoreCase("user")){
                    // Custom "user" links carry no type segment, so the username sits at index 0:
                    // user/alice/net gives "alice" and "net".
                    username = deepLink.getPathSegments().size() > 0 ? deepLink.getPathSegments().get(0) : "";
                    social_network = deepLink.getPathSegments().size() > 1 ? deepLink.getPathSegments().get(1) : "";
                    for(Activity activity : BridaNor.allActivities){
                        if(activity.getClass().equals(MainActivity.class)){
                            ((MainActivity)activity).openPageByCode(username, social_network);
                        }
                    }
                }

                // Phone verification
                if(deepLink != null && deepLink.getHost() != null && deepLink.getHost().equalsIgnoreCase("phoneverify")){
                    // Phone verification only makes open SettingsActivity instances fetch their
                    // settings again. Nothing is opened.
                    for(Activity activity : BridaNor.allActivities){
                        if(activity.getClass().equals(SettingsActivity.class)){
                            ((SettingsActivity)activity).changedSettingsFetch(true);
                        }
                    }
                }

                // Page links by numeric ids
                if(deepLink != null && deepLink.getHost() != null && deepLink.getHost().equalsIgnoreCase("page")){
                    String page_id = deepLink.getPathSegments().size() > 0 ? deepLink.getPathSegments().get(0) : "";
                    String site_id = deepLink.getPathSegments().size() > 1 ? deepLink.getPathSegments().get(1) : "";

                    // An empty or non-numeric segment makes parseInt throw NumberFormatException.
                    // The outer catch absorbs it, so no page opens.
                    int pageId = Integer.parseInt(page_id);
                    int siteId = Integer.parseInt(site_id);

                    for(Activity activity : BridaNor.allActivities){
                        if(activity.getClass().equals(MainActivity.class)){
                            ((MainActivity)activity).openPageActivity(pageId, siteId);
                        }
                    }
                }

                // Page information
                if(deepLink != null && deepLink.getHost() != null && deepLink.getHost().equalsIgnoreCase("pageinfo")){
                    // Unlike the "page" host, these segments are passed on as raw strings, so an
                    // alias works as well as a numeric id.
                    String page_id = deepLink.getPathSegments().size() > 0 ? deepLink.getPathSegments().get(0) : "";
                    String site_id = deepLink.getPathSegments().size() > 1 ? deepLink.getPathSegments().get(1) : "";

                    for(Activity activity : BridaNor.allActivities){
                        if(activity.getClass().equals(MainActivity.class)){
                            ((MainActivity)activity).openPageByIdOrAlias(page_id, site_id);
                        }
                    }
                }
            }catch(Exception e){
            }
        }
    }

    /**
     * Being logged in needs both the flag and a positive user id. Every path ends in finish, so
     * the splash never stays in the back stack.
     */
    public void routeAfterSplash(){
        try {
            if (AccountManager.isLoggedIn() && AccountManager.getUserId() > 0) {
                Map<String, Object> settings = AccountManager.getSettings();
                // If the map has no "autoLogout" entry, the cast unboxes null and throws. The
                // catch below then sends the user to login.
                if(settings != null && (boolean)settings.get("autoLogout")) {
                    AccountManager.logout();
                    openLogin();
                }else {
                    openMain();
                }
            } else {
                openLogin();
            }

        } catch (Exception e) {
            // Any failure while reading account state sends the user to login rather than to the
            // main screen.
            openLogin();
        }
        // Close after intent is called
        finish();
    }
}
