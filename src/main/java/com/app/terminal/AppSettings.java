/*
 * Holds process-wide static settings and shared handles that other classes read directly: the
 * writable database, the encryption key, preference flags, version codes and a color palette.
 * initialize must run before anything reads them. It computes a signature hash, opens the database
 * through DatabaseHelper, loads flags from the "Globals" preferences and records the installed
 * version code. saveEncryptionFailed writes the encryptionFailed flag back to that same
 * preferences file.
 */
package com.app.terminal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;

import javax.crypto.SecretKey;

// global settings that stay throughout the life of the application
public class AppSettings {
    public static boolean allowUnencrypted;
    public static boolean encryptionFailed;
    /**
     * Version code stored at the last run and read in initialize; it is 0 when none was stored.
     */
    public static int savedVersionCode;
    public static int versionCode;
    public static String packageName;
    /**
     * Chosen in initialize from the package signatures; it stays 0 if the package lookup fails.
     */
    public static int signatureHash = 0;

    public static boolean longTapCtrl = true;
    public static boolean overscrollArrowKeys = true;

    public static SecretKey encryptionKey;
    static boolean adsShown = true;
    static SQLiteDatabase database;

    public static com.google.android.gms.ads.InterstitialAd adManager;

    /**
     * Nineteen hex color strings. StateFragment picks one with nextInt(19), so that bound must
     * match the array length.
     */
    public static String[] colorPalette = new String[]{"#b71c1c", "#880e4f", "#4a148c", "#311b92", "#1a237e", "#0d47a1", "#01579b", "#006064", "#004d40", "#1b5e20", "#33691e", "#827717", "#f57f17", "#ff6f00", "#e65100", "#bf360c", "#3e2723", "#212121", "#263238"};

    public static void initialize(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Keeps each signature's hashCode in turn and stops at the first that equals the fixed
            // value; otherwise signatureHash ends as the last signature's hash.
            for (Signature signature : info.signatures) {
                AppSettings.signatureHash = signature.hashCode();

                if (AppSettings.signatureHash == -166435653) {
                    break;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // The database is opened only after signatureHash is set, because DatabaseHelper's
        // onCreate and onOpen compare it against the same fixed value.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();

        encryptionFailed = context.getSharedPreferences("Globals", Context.MODE_PRIVATE).getBoolean("encryptionFailed", false);
        allowUnencrypted = context.getSharedPreferences("Globals", Context.MODE_PRIVATE).getBoolean("allowUnencrypted", false);
        longTapCtrl = context.getSharedPreferences("Globals", Context.MODE_PRIVATE).getBoolean("longTapCtrl", true);
        overscrollArrowKeys = context.getSharedPreferences("Globals", Context.MODE_PRIVATE).getBoolean("overscrollArrowKeys", true);

        packageName = context.getPackageName();
        // Defaults to 0 on a first install, so versionCode differs and is written below.
        savedVersionCode = context.getSharedPreferences("Globals", Context.MODE_PRIVATE).getInt("versionCode", 0);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If this lookup fails, versionCode keeps its previous value, which is 0 in a fresh
            // process.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // savedVersionCode is not updated here, so for the rest of this run callers can still
        // compare the old and new codes.
        if (versionCode != savedVersionCode) {
            // we have upgraded, save the version code
            context.getSharedPreferences("Globals", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("versionCode", versionCode)
                    .apply();
        }
    }

    /**
     * Uses commit rather than apply, so the flag is on disk before this returns.
     */
    public static void saveEncryptionFailed(Context context) {
        context.getSharedPreferences("Globals", Context.MODE_PRIVATE).edit()
                .putBoolean("encryptionFailed", AppSettings.encryptionFailed)
                .commit();
    }
}
