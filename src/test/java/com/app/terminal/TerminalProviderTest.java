/*
 * Tests the content provider through the application's resolver, under TestApplication. The first
 * test inserts a bookmark, records it in history with a task, then reads back the bookmark, its
 * group under the page "Work" and the history row, and finally clears history. The second test
 * saves a bookmark that has a password, then checks that the stored column differs from the plain
 * text but decrypts back to it.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TerminalProviderTest {
    /**
     * The insert below returns a row URI under this one, which the startsWith check depends on.
     */
    static final Uri BOOKMARKS = Uri.parse("content://com.da.terminal.provider/bookmarks");
    static final Uri HISTORY = Uri.parse("content://com.da.terminal.provider/history");

    ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void storesBookmarksAndHistoryAndReadsThemBack() {
        ContentValues bookmark = ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://pi@example.org:2222"));
        bookmark.put("group", "lab");
        bookmark.put("page", "Work");
        Uri saved = resolver().insert(BOOKMARKS, bookmark);
        assertTrue(saved.toString().startsWith(BOOKMARKS.toString()));

        // Calling doInBackground directly runs the task's work on the test thread, so its rows
        // exist before the queries below.
        new HistoryUpdateTask(RuntimeEnvironment.getApplication()).doInBackground(bookmark);

        try (Cursor c = resolver().query(BOOKMARKS, null, null, null, null)) {
            // Exactly one row: recording history must not add a second bookmark.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("example.org", c.getString(c.getColumnIndex("host")));
            assertEquals(2222, c.getInt(c.getColumnIndex("port")));
            assertEquals("lab", c.getString(c.getColumnIndex("group")));
        }
        // Lists the groups of page "Work"; the single bookmark's group "lab" gives one row.
        try (Cursor c = resolver().query(Uri.parse("content://com.da.terminal.provider/bookmarks/Work/groups"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver().query(HISTORY, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // "pi" is the user part of the parsed ssh URI, stored as login.
            assertEquals("pi", c.getString(c.getColumnIndex("login")));
        }
        new ClearHistoryTask(RuntimeEnvironment.getApplication()).doInBackground();
        try (Cursor c = resolver().query(HISTORY, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void savedPasswordIsStoredEncryptedAndReadBack() {
        ContentValues bookmark = ConnectionUtils.fromUri(Uri.parse("ssh://root@10.0.0.1:22"));
        bookmark.put("password", "secret");
        new SaveBookmarkTask(RuntimeEnvironment.getApplication()).doInBackground(bookmark);

        // Selects only this host's row, since the first test's bookmark may share the provider.
        try (Cursor c = resolver().query(BOOKMARKS, null, "host=?", new String[]{"10.0.0.1"}, null)) {
            assertTrue(c.moveToFirst());
            ContentValues stored = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, stored);
            // The stored column must not hold the plain text, yet decryptPassword must restore it.
            assertNotEquals("secret", stored.getAsString("password"));
            assertEquals("secret", ConnectionUtils.decryptPassword(stored).getAsString("password"));
        }
    }
}
