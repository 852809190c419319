/*
 * Records connection profiles in the history table on a background thread. For each profile passed
 * in, a copy goes through ConnectionUtils.encryptPasswordOrClear and
 * ProfileValues.withoutNullValues, the known host key is set aside, and the remaining values are
 * hashed. Then rows older than thirty days are pruned, stored rows with the same hash and equal
 * values are deleted, and the profile is inserted again with its hash and host key. onPostExecute
 * does nothing, so callers get no result back.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

public class HistoryUpdateTask extends AsyncTask<ContentValues, Void, Boolean> {
    private Context context;

    public HistoryUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }

    @Override
    protected Boolean doInBackground(ContentValues... contentValues) {
        for (ContentValues cv : contentValues) {
            // The copy keeps the caller's ContentValues from being changed by the password
            // handling below.
            ContentValues encryptedValues = new ContentValues(cv);
            ConnectionUtils.encryptPasswordOrClear(encryptedValues, AppSettings.allowUnencrypted);
            ContentValues hostValues = ProfileValues.withoutNullValues(encryptedValues, true);
            boolean hskChanged = false;
            String hsk = null;
            // The host key is taken out before hashing, so a profile whose key changed still
            // hashes to the same value and finds its earlier rows.
            if (!TextUtils.isEmpty(hostValues.getAsString("host_key_known"))) {
                hskChanged = true;
                hsk = hostValues.getAsString("host_key_known");
                hostValues.remove("host_key_known");
            }
            int hostHash = hostValues.hashCode();
            // _timestamp is stored in milliseconds while strftime('%s') gives seconds, hence the
            // factor of 1000.
            context.getContentResolver().delete(Uri.parse("content://com.da.terminal.provider/history"),
                    "_timestamp < strftime('%s', datetime('now', '-30 day'))*1000", null);
            Cursor curHosts = context.getContentResolver().query(Uri.parse(
                            "content://com.da.terminal.provider/history"),
                    null, "_hash=?", new String[]{String.valueOf(hostHash)}, null);
            if (curHosts != null) {
                while (curHosts.moveToNext()) {
                    ContentValues oldHost = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(curHosts, oldHost);
                    // With no key in the new values, the stored key of a row with the same hash is
                    // carried over; if several rows match, the last one read wins.
                    if (!hskChanged)
                        hsk = oldHost.getAsString("host_key_known");
                    oldHost.remove("host_key_known");
                    ContentValues oldHostValues = ProfileValues.withoutNullValues(oldHost, true);
                    // A matching hash alone is not enough; a row is deleted only when its filtered
                    // values equal the new ones.
                    if (oldHostValues.equals(hostValues)) {
                        context.getContentResolver().delete(Uri.parse("content://com.da.terminal.provider/history"),
                                "_id=?", new String[]{oldHost.getAsString("_id")});
                    }
                }
                curHosts.close();
            }
            // The hash is stored so the next update can find this row with the _hash query above.
            hostValues.put("_hash", hostHash);
            if (hsk != null)
                hostValues.put("host_key_known", hsk);
            context.getContentResolver().insert(Uri.parse("content://com.da.terminal.provider/history"),
                    hostValues);
        }
        return true;
    }
}
