/*
 * Stores and reads one text payload per service name for the signed-in user id in the cache table
 * of the shared CacheDatabase. saveCache replaces any earlier row with the same service and user.
 * loadCache returns the stored text, or null when nothing is found. If reading the row throws,
 * loadCache temporarily raises the process-wide cursor window size by reflection, queries again
 * and then restores the old size.
 */
package net.bridanor.bridanor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public class CacheStore {

    public static void saveCache(String service, String data) {

        // Seconds since the epoch, narrowed to int to match the date column.
        int now = (int) (System.currentTimeMillis() / 1000L);

        CacheDatabase cache = null;

        cache = BridaNor.getCacheDatabase();

        int uid = AccountManager.getUserId();

        ContentValues values = new ContentValues();
        values.put(cache.getServiceColumn(), service);
        values.put(cache.getUidColumn(), uid);
        values.put(cache.getDataColumn(), data);
        values.put(cache.getDateColumn(), (int) now);

        try {

            SQLiteDatabase db = cache.getWritableDatabase();

            // CONFLICT_REPLACE with the (service,uid) key overwrites the previous entry. Any
            // failure is swallowed, which leaves the old entry, if any, in place.
            db.insertWithOnConflict(cache.getCacheTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception ex) {
        }
    }

    public static String loadCache(String service) {

        CacheDatabase cache = null;

        cache = BridaNor.getCacheDatabase();

        int uid = AccountManager.getUserId();

        String query;
        // Service is bound as a query argument while uid is placed in the text. The date column is
        // selected but only data is read below.
        query = "SELECT "+cache.getDataColumn()+", "+cache.getDateColumn()+" FROM "+cache.getCacheTableName()+" WHERE "+cache.getServiceColumn()+" = ? AND "+cache.getUidColumn()+" = '"+uid+"' LIMIT 1";

        SQLiteDatabase db = cache.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(service)});

        try {

            // When no row exists, both branches are skipped and the method falls through to return
            // null.
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    int index = cursor.getColumnIndex(cache.getDataColumn());

                    String data = cursor.getString(index);

                    return data;
                }
            }
        } catch (Exception ex) {

            // Enlarge the cursor window and retry

            Field field = null;
            Object oldSize = null;
            Cursor retry = null;

            try {

                // sCursorWindowSize is static, so setting it to 100 * 1024 * 1024 = 104857600
                // bytes applies process-wide while a new cursor is queried, then it is restored.
                field = CursorWindow.class.getDeclaredField("sCursorWindowSize");

                field.setAccessible(true);

                // The old size is captured before it is changed. The finally block restores it
                // only when this read succeeded.
                oldSize = field.get(null);

                int newSize = 100 * 1024 * 1024;

                field.set(null, newSize);

                // The retry opens a new cursor under the larger window size, and its own finally
                // closes it.
                retry = db.rawQuery(query, new String[]{String.valueOf(service)});

                if (retry.getCount() > 0) {

                    if (retry.moveToFirst()) {

                        int index = retry.getColumnIndex(cache.getDataColumn());

                        String data = retry.getString(index);

                        return data;
                    }
                }
            } catch (Exception ex2) {

                // Ignore
            } finally {
                if (retry != null) {
                    retry.close();
                }
                if (oldSize != null) {
                    try {
                        field.set(null, oldSize);
                    } catch (Exception ex3) {
                    }
                }
            }
        } finally {
            // The outer finally closes the first cursor on every path, including returns from the
            // retry inside the catch.
            cursor.close();
        }

        return null;
    }
}
