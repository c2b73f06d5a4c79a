/*
 * Turns a successful discover response into five page lists and hands them to the listener it was
 * built with. onSuccess checks the response's boolean "result" flag, handlePageDetails reads five
 * arrays from the "pageDetails" object, and parseItems converts each array into PageInfo entries.
 * The filled PageLists then goes to applyFilters on a MainActivity or to setData on a
 * DiscoverFragment. Failures at any step are caught, and the listener then receives nothing.
 */
package app.discover;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.PageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverResponseHandler implements ApiClient.ApiCallback {


    private DataListener callback;

    private MainActivity activity;
    private DiscoverFragment fragment;

    private WeakReference<MainActivity> activityRef;
    private WeakReference<DiscoverFragment> fragmentRef;



    public DiscoverResponseHandler(DataListener callback) {
        this.callback = callback;
    }


    /**
     * Builds one PageInfo per array element, in order. If an element is not a JSON object, the
     * loop stops and the entries collected before it are returned, so the result can be shorter
     * than the array.
     */
    private ArrayList<PageInfo> parseItems(JSONArray items) {
        ArrayList<PageInfo> privacyLevels = new ArrayList<>();

        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject pL = items.getJSONObject(i);

                privacyLevels.add(new PageInfo(pL));
            }
        } catch (JSONException ignored) {}

        return privacyLevels;
    }


    private void handlePageDetails(JSONObject data) {

        ArrayList<PageInfo> featured = new ArrayList<>();
        ArrayList<PageInfo> rising = new ArrayList<>();
        ArrayList<PageInfo> interests = new ArrayList<>();
        ArrayList<PageInfo> news = new ArrayList<>();
        ArrayList<PageInfo> discover = new ArrayList<>();

        try {



            // Each key must be present and hold a JSONArray. A missing key throws JSONException
            // and skips delivery. A value of another type throws ClassCastException, which leaves
            // this method and is caught in onSuccess.
            featured = parseItems((JSONArray)data.get("featured"));
            rising = parseItems((JSONArray)data.get("rising"));
            interests = parseItems((JSONArray)data.get("interests"));
            news = parseItems((JSONArray)data.get("new"));
            discover = parseItems((JSONArray)data.get("explore"));


            // The lists go into differently named slots: featured as joined, rising as pending,
            // interests as suggested, new as followed, and explore as managed.
            PageLists pageList = new PageLists();
            pageList.setJoinedPages(featured);
            pageList.setPendingPages(rising);
            pageList.setSuggestedPages(interests);
            pageList.setFollowedPages(news);
            pageList.setManagedPages(discover);


            // A listener that is neither of these two types gets nothing.
            if (callback instanceof MainActivity) {
                activityRef = new WeakReference<>((MainActivity) callback);
                activity = activityRef.get();
                activity.applyFilters(pageList);
            } else if (callback instanceof DiscoverFragment) {
                fragmentRef = new WeakReference<>((DiscoverFragment) callback);
                fragment = fragmentRef.get();
                fragment.setData(pageList);
            }



        } catch (JSONException e) {

        }






    }

    @Override
    public void onSuccess(Object results) {
        try {
            JSONObject data = (JSONObject) results;
            boolean result = (boolean)data.get("result");

            if (result) {
                handlePageDetails(data.getJSONObject("pageDetails"));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onError(VolleyError error) {

    }
}
