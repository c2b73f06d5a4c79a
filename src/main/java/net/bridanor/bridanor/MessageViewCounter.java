/*
 * Reads the stored view count for one message id from the message_views table. It returns 0 when
 * the id is not positive, when no row exists or when the query fails.
 */
package net.bridanor.bridanor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MessageViewCounter {

    public static int getMessageViews(int mid) {

        // Ids of zero or below skip the database entirely.
        if (mid <= 0) return 0;

        try {

            CacheDatabase cache = null;

            cache = BridaNor.getCacheDatabase();

            SQLiteDatabase db = cache.getReadableDatabase();

            String query = cache.getMessageViewsQuery(mid);

            Cursor cursor = db.rawQuery(query, null);

            try {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    int index = cursor.getColumnIndex("views");

                    return cursor.getInt(index);
                }
            }
            } finally {
                // The cursor is closed even when the count is returned from inside the try.
                cursor.close();
            }
        } catch (Exception ex) {
        }

        return 0;
    }
}
