/*
 * Creates and migrates the SQLite database "main.db", which holds the history and bookmarks
 * tables. It also loads the AES key kept in the Android keystore under the alias "password".
 * AppSettings.initialize builds this helper; its getWritableDatabase call triggers onCreate or
 * onUpgrade as needed and then onOpen. onOpen loads the key into AppSettings.encryptionKey. Both
 * onCreate and onOpen compare AppSettings.signatureHash with a fixed value, so the hash must be
 * computed before the database is opened.
 */
package com.app.terminal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept for onUpgrade, which writes to the Globals preferences.
     */
    Context context;

    // loads the password encryption key from the Android keystore, creating it if it is missing
    public void loadEncryptionKey(boolean returnNull) {
        // Below API 23 this returns at once and leaves encryptionKey as it was.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // With returnNull false an already loaded key is kept; with true the keystore is read
        // again.
        if (AppSettings.encryptionKey != null && !returnNull) {
            return;
        }

        // If the alias is missing, getEntry gives null and getSecretKey throws, so a missing key
        // and a failed read both fall through to generating a new one.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("password", null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            AppSettings.encryptionKey = secretKey;

        } catch (Exception e) {

            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // 256-bit AES in CBC mode with PKCS7 padding. With randomized encryption turned
                // off, callers may supply their own IV.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("password", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .build();

                keyGenerator.init(keyGenParameterSpec);

                AppSettings.encryptionKey = keyGenerator.generateKey();

            } catch (Exception e2) {

                Crashlytics.log("password encryption key generation failed");
                Crashlytics.logException(e);

                // Leaves the key null, so the next call with returnNull false tries again.
                AppSettings.encryptionKey = null;
            }
        }
    }

    public DatabaseHelper(Context context) {
        // Schema version 5: a new file gets onCreate, and an older file gets onUpgrade from its
        // stored version.
        super(context, "main.db", null, 5);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Published here because onCreate runs inside getWritableDatabase, before
        // AppSettings.initialize assigns the returned handle.
        AppSettings.database = sqLiteDatabase;

        // history carries _timestamp and _hash where bookmarks carries _order. group is bracketed
        // because it is an SQL keyword.
        AppSettings.database.execSQL("create table history (" +
                "_id INTEGER PRIMARY KEY," +
                "_timestamp INTEGER," +
                "name TEXT," +
                "color TEXT," +
                "theme TEXT," +
                "protocol TEXT," +
                "host TEXT," +
                "port INTEGER," +
                "shell TEXT," +
                "keepalive BOOLEAN," +
                "login TEXT," +
                "password TEXT," +
                "identity TEXT," +
                "rows INTEGER," +
                "columns INTEGER," +
                "wrap BOOLEAN," +
                "echo BOOLEAN," +
                "autocompletion BOOLEAN," +
                "icon TEXT," +
                "page TEXT," +
                "[group] TEXT," +
                "_uri TEXT," +
                "_hash INTEGER," +
                "host_key_known TEXT" +
                ")");

        AppSettings.database.execSQL("create table bookmarks (" +
                "_id INTEGER PRIMARY KEY," +
                "_order INTEGER," +
                "name TEXT," +
                "color TEXT," +
                "theme TEXT," +
                "protocol TEXT," +
                "host TEXT," +
                "port INTEGER," +
                "shell TEXT," +
                "keepalive BOOLEAN," +
                "login TEXT," +
                "password TEXT," +
                "identity TEXT," +
                "rows INTEGER," +
                "columns INTEGER," +
                "wrap BOOLEAN," +
                "echo BOOLEAN," +
                "autocompletion BOOLEAN," +
                "icon TEXT," +
                "page TEXT," +
                "[group] TEXT," +
                "_uri TEXT," +
                "host_key_known TEXT" +
                ")");

        // Composite index on page, then group, of bookmarks.
        AppSettings.database.execSQL("create index PageGroup on bookmarks (page, [group]);");

        // reports an install whose signature is not the release signature
        if (AppSettings.signatureHash != -166435653) {
            // The request runs on a background thread because network access is not allowed on the
            // main thread; any IOException is discarded.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        new URL("https://functions.example/logEvent1").getContent();
                    } catch (IOException e) {
                        // ignore
                    }

                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Runs on every open; an already loaded key is reused.
        loadEncryptionKey(false);

        // deliberately crashes when the signature is not the release signature
        if (AppSettings.signatureHash != -166435653) {
            ((Integer) null).toString();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The steps are cumulative and run in order. A version-1 file runs all four blocks, and a
        // version-3 file runs only the steps for 4 and 5. A column that onCreate already creates
        // must only be added here for files older than the version that introduced it.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("alter table bookmarks add column identity TEXT");
            sqLiteDatabase.execSQL("alter table history add column identity TEXT");
        }

        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("alter table bookmarks add column shell TEXT");
            sqLiteDatabase.execSQL("alter table history add column shell TEXT");
            sqLiteDatabase.execSQL("alter table bookmarks add column echo BOOLEAN");
            sqLiteDatabase.execSQL("alter table history add column echo BOOLEAN");
            sqLiteDatabase.execSQL("alter table bookmarks add column theme TEXT");
            sqLiteDatabase.execSQL("alter table history add column theme TEXT");

            // Upgrades from before version 3 also store ssh as the VAProtocol preference.
            context.getSharedPreferences("Globals", Context.MODE_PRIVATE).edit()
                    .putString("VAProtocol", "ssh")
                    .commit();
        }

        if (oldVersion < 4) {
            sqLiteDatabase.execSQL("alter table bookmarks add column autocompletion BOOLEAN");
            sqLiteDatabase.execSQL("alter table history add column autocompletion BOOLEAN");
        }

        if (oldVersion < 5) {
            sqLiteDatabase.execSQL("alter table bookmarks add column rows INTEGER");
            sqLiteDatabase.execSQL("alter table history add column rows INTEGER");
            sqLiteDatabase.execSQL("alter table bookmarks add column columns INTEGER");
            sqLiteDatabase.execSQL("alter table history add column columns INTEGER");
        }
    }
}
