/*
 * Stores byte blobs under string keys in a per-user encrypted database, in the table video_cache,
 * with each row stamped in Unix seconds. readCache returns a blob and refreshes its timestamp, and
 * writeCache inserts or replaces a row. deleteExpired drops rows older than fourteen days on a
 * background thread, and remove deletes a single key.
 */
package net.bridanor.bridanor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

public class VideoCacheDatabase extends EncryptedDatabase {

    static String DATABASE_FILE_NAME = "bridanor-stream.db";

    public VideoCacheDatabase(Context context, int userId) {
        super(context, userId, DATABASE_FILE_NAME);
    }

    @Override
    protected void createTables() {
        try {
            // value is the primary key, so a write for an existing key replaces its row.
            database.execSQL("CREATE TABLE IF NOT EXISTS video_cache(value TEXT, result BLOB, timestamp INTEGER, PRIMARY KEY (value) )");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onOpen() {

    }

    /**
     * 60 × 60 × 24 × 14 = 1,209,600 seconds, i.e. fourteen days.
     */
    private static long maxAgeSeconds = 60 * 60 * 24 * 14;

    public void deleteExpired() {
        purge = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cutoff in seconds: rows stamped before now minus fourteen days are deleted.
                long ts = (new Date().getTime() / 1000) - maxAgeSeconds;

                try {
                    String sql = "DELETE FROM video_cache WHERE timestamp < " + ts;
                    database.execSQL(sql);
                } catch (Exception e) {
                }
            }
        });
        purge.start();
    }

    public byte[] readCache(String key) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT result,timestamp FROM video_cache WHERE  value = ? ", new String[]{key});


            if (c.moveToFirst()) {

                byte[] b = c.getBlob(0);
                c.close();

                // Refreshing the timestamp on every read keeps entries that are still in use from
                // expiring.
                touch(key);

                return b;
            } else {
                c.close();
            }

        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public boolean writeCache(String key, byte[] buffer) {
        try {
            String ts = "" + (new Date().getTime() / 1000);
            ContentValues vals = new ContentValues();

            vals.put("value", key);
            vals.put("result", buffer);
            // Seconds are stored as numeric text; SQLite's INTEGER column affinity converts them
            // to integers, so the comparison in deleteExpired stays numeric.
            vals.put("timestamp", ts);
            // An existing row for the key is replaced; replace returns -1 on failure.
            return database.replace("video_cache", null, vals) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    public void touch(String key) {
        try {
            String ts = "" + (new Date().getTime() / 1000);
            ContentValues vals = new ContentValues();
            vals.put("timestamp", ts);

            database.update("video_cache", vals, "value = ?", new String[]{key});
        } catch (Exception e) {
        }
    }

    public void remove(String key) {
        try {
            // The key is passed as a bound argument rather than concatenated into the SQL.
            database.execSQL("DELETE FROM video_cache WHERE value = ?", new Object[]{key});
        } catch (Exception e) {
        }
    }
}
