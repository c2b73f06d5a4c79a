/*
 * Keeps a string-to-string result cache in the encrypted database, with each row stamped in Unix
 * seconds so that rows older than 30 days are purged. On open, a missing timestamp column is added
 * and the existing rows are stamped with the current time. Then deleteOldEntries starts the purge
 * on a background thread that stop() can wait for.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.database.Cursor;

public class ResultCacheDatabase extends EncryptedDatabase {
    static String DATABASE_FILE_NAME = "bridanor-encrypted.db";

    protected void onOpen() {
        if(!hasTimestampColumn()) {
            addTimestampColumn();
        }

        deleteOldEntries();
    }

    private void addTimestampColumn() {
        try {
            database.execSQL("ALTER TABLE cache ADD COLUMN timestamp INTEGER;");

            long now = System.currentTimeMillis() / 1000L;
            // Existing rows get the current time, so they last a full month after the column is
            // added.
            database.execSQL("UPDATE cache SET timestamp = '" + now + "'");

            createTimestampIndex();

        } catch(Exception e1) { }
    }

    private void createTimestampIndex() {
        // Without IF NOT EXISTS this throws when the index already exists, and each caller's catch
        // swallows it.
        database.execSQL("CREATE INDEX cache_index ON cache (timestamp) ");
    }

    protected void createTables() {
        try {
            String createStatement = "CREATE TABLE IF NOT EXISTS cache(value TEXT, result TEXT, timestamp INTEGER, PRIMARY KEY (value) )";

            database.execSQL(createStatement);

            createTimestampIndex();

        } catch(Exception e1) { }
    }

    private boolean hasTimestampColumn() {
        try {
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM pragma_table_info('cache') WHERE name = 'timestamp'", null);
            if (c.moveToFirst()) {
                if(c.getInt(0) > 0) {
                    c.close();
                    return true;
                }
            }

            c.close();

        } catch (Exception e) { }
        return false;
    }

    public ResultCacheDatabase(Context context, int userId) {
        super(context, userId, DATABASE_FILE_NAME);
    }

    public void deleteOldEntries() {
        purge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    long now = System.currentTimeMillis() / 1000L;
                    // keep for a month
                    long cutoff = now - 60 * 60 * 24 * 30;
                    database.execSQL("DELETE FROM cache WHERE timestamp < " + cutoff);
                } catch (Exception e) {
                }
            }
        });
        purge.start();
    }

    public String getResult(String value) {
        try {
            // Returns null both for a miss and for any query error.
            Cursor c = database.rawQuery("SELECT result FROM cache WHERE  value = ? ",  new String[] { value });
            if (c.moveToFirst()) {
                String result = c.getString(0);
                c.close();
                return result;
            } else {
                c.close();
                return null;
            }

        } catch (Exception e) { return null; }
    }

    public boolean putResult(String value, String result) {
        try {
            long now = System.currentTimeMillis() / 1000L;
            // On an existing key only result changes and the timestamp keeps its first value, so a
            // row expires 30 days after it was first cached, even if it was updated since.
            database.execSQL("INSERT INTO cache (`value`,`result`, `timestamp`) VALUES (?, ?, ?) ON CONFLICT(`value`) DO UPDATE SET `result` = ?;",
                    new Object[] { value, result, now, result });
            return true;

        } catch (Exception e) { return false; }
    }

}
