/*
 * Opens the app's SQLite database, creating its tables on first use, and builds SQL strings for
 * the cache and message tables. It holds four tables: cached service data keyed by service and
 * user, message heights, message view counts and group nicknames. Callers take a query or a pair
 * of statements from here and run them on a database opened from this helper. Each pair must be
 * run in order.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDatabase extends SQLiteOpenHelper {

    public CacheDatabase(Context context) {
        // Raising the version number makes onUpgrade drop every table and recreate it, so all
        // cached rows are lost rather than migrated.
        super(context, "bridanor", null, 7);
    }

    public void onConfigure(SQLiteDatabase db) {

        super.onConfigure(db);
    }

    public void onCreate(SQLiteDatabase db) {

        // The composite key allows one row per service per user id. CacheStore.saveCache relies on
        // it to replace an older entry instead of adding a second one.
        db.execSQL("CREATE TABLE cache (service TEXT, uid INTEGER, data TEXT, date INTEGER, PRIMARY KEY (service,uid) )");
        db.execSQL("CREATE TABLE message_heights (mid INTEGER PRIMARY KEY, height INTEGER, width INTEGER)");
        db.execSQL("CREATE TABLE message_views (mid INTEGER PRIMARY KEY, views INTEGER)");
        db.execSQL("CREATE TABLE group_nickname (gid INTEGER, uid INTEGER, nickname STRING, PRIMARY KEY (gid,uid))");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tables are dropped regardless of oldVersion, so an upgrade from any earlier version ends
        // with empty tables.
        db.execSQL("DROP TABLE IF EXISTS cache");

        db.execSQL("DROP TABLE IF EXISTS message_heights");
        db.execSQL("DROP TABLE IF EXISTS message_views");

        db.execSQL("DROP TABLE IF EXISTS group_nickname");

        onCreate(db);
    }

    public String getCacheTableName() {

        return "cache";
    }

    public String getServiceColumn() {

        return "service";
    }

    public String getDataColumn() {

        return "data";
    }

    public String getDateColumn() {

        return "date";
    }

    public String getUidColumn() {

        return "uid";
    }

    public String getMessageHeightQuery(int mid) {

        return "SELECT height,width FROM message_heights WHERE mid = '"+mid+"' LIMIT 1";
    }

    public String getMessageViewsQuery(int mid) {

        return "SELECT views FROM message_views WHERE mid = '"+mid+"' LIMIT 1";
    }

    public String[] getViewsUpsertSql(int mid, int views) {

        String[] statements = new String[2];

        // The insert only creates the row when mid is new, and the update that follows keeps the
        // larger count. With 10 stored and views 7 the row stays 10. A new mid with 7 is inserted
        // as 7, then MAX(7,7) keeps 7.
        statements[0] = "INSERT OR IGNORE INTO message_views (`mid`,`views`) VALUES ('"+mid+"','"+views+"');";

        statements[1] = "UPDATE message_views SET views = MAX(views,"+views+") WHERE mid = '"+mid+"';";

        return statements;
    }

    public String getNicknameQuery(int gid, int uid) {

        return "SELECT nickname FROM group_nickname WHERE gid = '"+gid+"' AND uid = '"+uid+"' LIMIT 1";
    }

    public String[] getNicknameUpsertSql(int gid, int uid, String nickname) {

        String[] statements = new String[2];

        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
        // O'Neil becomes 'O''Neil'. That is why nickname appears below without quotes of its own.
        nickname = android.database.DatabaseUtils.sqlEscapeString(nickname);

        statements[0] = "INSERT OR IGNORE INTO group_nickname (`gid`,`uid`,`nickname`) VALUES ('"+gid+"','"+uid+"',"+nickname+");";

        // Unlike the views update, this overwrites the stored nickname unconditionally.
        statements[1] = "UPDATE group_nickname SET nickname = "+nickname+" WHERE gid = '"+gid+"' AND uid = '"+uid+"';";

        return statements;
    }
}
