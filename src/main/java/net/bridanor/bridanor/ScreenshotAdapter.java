/*
 * Renders Screenshot items in a list row showing an icon, the username, and the timestamp
 * formatted as a date and a time.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScreenshotAdapter extends ArrayAdapter<Screenshot> {
    public ScreenshotAdapter(Context context, ArrayList<Screenshot> screenshots) {
        super(context, 0, screenshots);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Screenshot screenshot = getItem(position);
        // Reuses the recycled row when one is given and inflates a new one only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_screenshot, parent, false);
        }

        TextView icon = (TextView) convertView.findViewById(R.id.screenShotIcon);
        TextView displayName = (TextView) convertView.findViewById(R.id.screenShotDisplayName);
        TextView dateAndTime = (TextView) convertView.findViewById(R.id.screenShotDate);

        icon.setTypeface(BridaNor.getIconFont());
        displayName.setText(screenshot.getUsername());
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma");

        // The timestamp is in seconds. The cast happens before scaling, so 1.9 becomes 1 and then
        // 1000 ms. Both formats use the default locale and time zone and give month/day/year, then
        // hour, minute and an AM/PM marker.
        Date date = new Date((long)screenshot.getTimestamp() * 1000L);
        dateAndTime.setText(dateFormat.format(date) + " @ " + timeFormat.format(date));

        return convertView;
    }
}
