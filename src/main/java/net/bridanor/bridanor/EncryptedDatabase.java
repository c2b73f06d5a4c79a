package net.bridanor.bridanor;

import android.content.Context;
import android.content.SharedPreferences;

import com.sqlitecrypt.database.SQLiteDatabase;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SQLCipher-style database whose random key is stored RSA-encrypted in the shared preferences
 * under a per-user key.
 */
public abstract class EncryptedDatabase {
    protected SQLiteDatabase database;
    protected Context context;
    protected String databaseName = "bridanor-encrypted.db";
    public int userId;
    // the thread that purges old rows, once one was started
    protected Thread purge;


    // called after the tables have been created
    protected abstract void onOpen();

    /**
     * Creates the tables of the database if they don't exist yet.
     */
    protected abstract void createTables();

    /**
     * Native libraries must be loaded before any open call.
     */
    protected void openDatabase(String key) {
        SQLiteDatabase.loadLibs(context);
        try {
            // If the key cannot open the existing file, the file is deleted and rebuilt empty.
            // That path runs createTables and onOpen as well.
            database = SQLiteDatabase.openOrCreateDatabase(getDatabaseFilePath(), key, null);
        } catch(Exception e1) {
            // the stored key doesn't open the file, start over with a fresh database
            recreateDatabase();
            return;
        }

        createTables();
        onOpen();
    }

    public EncryptedDatabase(Context context, int userId, String fileName) {
        // userId must be set before the password lookup, because the preference key depends on
        // it.
        this.userId = userId;
        this.context = context;
        this.databaseName = fileName;
        String password = getOrCreatePassword();

        openDatabase(password);
    }

    /**
     * The 80-character plaintext is returned for opening the file; only the RSA ciphertext is
     * persisted.
     */
    private String generatePassword() {
        // the random password is kept RSA-encrypted in the preferences
        String pass = CryptoUtils.randomString(80);
        PublicKey enc = CryptoUtils.loadPublicKey();
        synchronized (enc) {
            String gibberish = CryptoUtils.encryptWithPublicKey(pass, enc, true);
            storePassword(gibberish);
            return pass;
        }
    }

    private String getDatabaseFilePath() {
        return getDatabasePath(context, databaseName);
    }

    private static String getDatabasePath(Context context, String databaseName) {
        return context.getDatabasePath(databaseName).getPath();
    }


    private String loadStoredPassword() {
        String gibberish = readStoredPassword();
        PrivateKey enc = CryptoUtils.loadPrivateKey();
        if(gibberish != null && enc != null && gibberish.length() > 0) {
            String decoded = CryptoUtils.decryptRsaBase64(gibberish, enc, true);
            if(decoded != null && decoded.length() > 0) {
                return decoded;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private String getPasswordPreferenceKey() {
        // E.g. user id 3 gives "database-key.3". Changing the user id finds no stored key, so a
        // new one is generated and the old file will not open.
        return "database-key." + userId;
    }

    private synchronized String getOrCreatePassword() {
        String newPassword = loadStoredPassword();
        // Any failure to read or decrypt the stored key produces a fresh key, which the existing
        // file will then reject.
        if(newPassword == null || newPassword.length() == 0) {
            newPassword = generatePassword();
        }
        return newPassword;
    }

    private String readStoredPassword() {

        SharedPreferences prefs = BridaNor.getPreferences(context);
        // An empty string is treated by loadStoredPassword as "nothing stored".
        if(prefs == null) { return ""; }
        return prefs.getString(getPasswordPreferenceKey(), "");
    }

    /**
     * The old file is deleted before the new key is made, so no data survives. Failures are
     * logged and can leave the database field unset.
     */
    private void recreateDatabase() {
        try {

            deleteDatabase();
            String passwordStr = generatePassword();
            database = SQLiteDatabase.openOrCreateDatabase(getDatabaseFilePath(), passwordStr, null);

            createTables();
            onOpen();
        } catch(Exception e1) {
            e1.printStackTrace();
        }
    }

    private boolean storePassword(String password) {
        SharedPreferences prefs = BridaNor.getPreferences(context);
        if(prefs == null) { return false; }

        try {
            SharedPreferences.Editor edit = prefs.edit();
            String prefKey = getPasswordPreferenceKey();
            edit.remove(prefKey);
            edit.putString(prefKey, password);
            // commit writes synchronously, so the key is persisted before the file is created with
            // it.
            edit.commit();
            return true;
        } catch(Exception e2) {
            return false;
        }

    }

    /**
     * Waits for a running purge of old rows, so close() does not shut the database under it.
     */
    public void stop() {
        try {
            if (purge != null) purge.join();
        } catch(InterruptedException e) {}
    }

    public void close() {
        try {
            database.close();
        } catch(Exception e) {}
    }

    public void deleteDatabase() {
        deleteDatabaseFile(context, databaseName);
    }

    public static void deleteDatabaseFile(Context context, String fileName) {
        try {
            context.deleteDatabase(getDatabasePath(context, fileName));
        } catch(Exception e) {}
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            this.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
