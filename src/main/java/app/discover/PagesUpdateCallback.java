/*
 * Handles a pages update reply: caches pageDetails under "pages" and, while the MainActivity still
 * exists, passes it the message counts, conversation ids and user ids, refreshes its badges and
 * cancels its active requests. The activity is held through a WeakReference, so a pending callback
 * does not keep it from being collected. Failures in both paths are ignored.
 */
package app.discover;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.Activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagesUpdateCallback implements ApiClient.ApiCallback {
    private WeakReference<MainActivity> activityRef;


    public PagesUpdateCallback(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(Object result) {
        try {
            JSONObject obj = (JSONObject) result;
            // Both counts are optional and stay 0 when absent or unreadable; newMessage feeds both
            // the message count and the pending inbox count.
            int newMessage = 0;
            try {
                if (obj.has("newMessages"))
                    newMessage = obj.getInt("newMessages");
            } catch (Exception x) {
            }
            int newMyMessage = 0;
            try {
                if (obj.has("newMyMessages"))
                    newMyMessage = obj.getInt("newMyMessages");
            } catch (Exception x) {
            }
            // Both arrays are required; a missing one throws into the outer catch, so nothing is
            // cached and the activity is not updated.
            JSONArray pageDetails = obj.getJSONArray("pageDetails");
            JSONArray myIds = obj.getJSONArray("myIds");
            CacheStore.saveCache("pages", pageDetails.toString());
            if (activityRef != null && activityRef.get() != null) {
                MainActivity mainActivity = activityRef.get();

                mainActivity.setMessageCount(newMessage);
                mainActivity.loadConversationIds(pageDetails);
                mainActivity.parseUserIds(myIds);
                mainActivity.setPendingInboxCount(newMessage);
                mainActivity.setPendingSocialCount(newMyMessage);
                mainActivity.refreshBadges();
                mainActivity.cancelActiveRequests();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onError(VolleyError error) {

    }


}
