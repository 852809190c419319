/*
 * Serves bookmark and history rows from a SQLite database through DatabaseHelper. Clipboard rows
 * are not stored: each query builds them from the current primary clip. A static UriMatcher maps
 * each path under com.da.terminal.provider to a code, and each method switches on that code.
 * insert, update and delete handle only some codes and return null or 0 for the rest. Writes send
 * change notifications so cursors registered by query refresh, and the clipboard listener added in
 * onCreate does the same for the clipboard paths. The group column is written as [group] because
 * GROUP is an SQL keyword.
 */
package com.app.terminal;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

/**
 * {@link ContentProvider} for bookmarks, connection history and the
 * addresses found in the clipboard.
 */
public class TerminalProvider extends ContentProvider implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;
    ClipboardManager clipboardManager;

    private static final int BOOKMARKS = 0;
    private static final int BOOKMARK_ID = 1;
    private static final int BOOKMARK_PAGES = 2;
    private static final int BOOKMARK_FILTER = 3;
    private static final int BOOKMARK_GROUPS = 4;
    private static final int HISTORY = 5;
    private static final int HISTORY_FILTER = 6;
    private static final int CLIPBOARD_URIS = 7;
    private static final int CLIPBOARD_URIS_FILTER = 8;
    private static final int SESSIONS = 9;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.da.terminal.provider", "bookmarks",
                BOOKMARKS);
        uriMatcher.addURI("com.da.terminal.provider", "bookmarks/#",
                BOOKMARK_ID);
        uriMatcher.addURI("com.da.terminal.provider", "bookmarks/pages",
                BOOKMARK_PAGES);
        // The wildcard segment is the page name that query reads as path segment 1; for example,
        // bookmarks/Work/groups selects page "Work".
        uriMatcher.addURI("com.da.terminal.provider", "bookmarks/*/groups",
                BOOKMARK_GROUPS);
        uriMatcher.addURI("com.da.terminal.provider", "bookmarks/filter/*",
                BOOKMARK_FILTER);
        uriMatcher.addURI("com.da.terminal.provider", "history",
                HISTORY);
        uriMatcher.addURI("com.da.terminal.provider", "history/filter/*",
                HISTORY_FILTER);
        uriMatcher.addURI("com.da.terminal.provider", "clipboard",
                CLIPBOARD_URIS);
        uriMatcher.addURI("com.da.terminal.provider", "clipboard/filter/*",
                CLIPBOARD_URIS_FILTER);
        uriMatcher.addURI("com.da.terminal.provider", "sessions",
                SESSIONS);
    }

    /**
     * Builds rows for the IP addresses, URIs and host names found in the given text,
     * optionally keeping only those that contain the filter.
     */
    private Cursor buildClipboardCursor(String curContent, String filter) {
        String[] columns = new String[]{"_id", "uri", "label"};
        MatrixCursor c = new MatrixCursor(columns);
        if (curContent != null && !curContent.isEmpty()) {
            // The text is split on single whitespace characters, so runs of spaces give empty
            // tokens. An empty token matches only the host-name pattern and is then dropped for
            // lacking a dot.
            String[] parts = curContent.split("\\s");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                    if (!TextUtils.isEmpty(filter)) {
                        if (parts[i].contains(filter)) {
                            // _id is the token's index in the split array, so ids are unique
                            // within the cursor but may skip numbers.
                            c.addRow(new Object[]{i, parts[i], parts[i]});
                        }
                    } else {
                        c.addRow(new Object[]{i, parts[i], parts[i]});
                    }
                } else if (parts[i].matches("^[a-zA-Z]+:.+")) {
                    if (!parts[i].startsWith("file:")) {
                        if (!TextUtils.isEmpty(filter)) {
                            if (parts[i].contains(filter)) {
                                c.addRow(new Object[]{i, parts[i], parts[i]});
                            }
                        } else {
                            c.addRow(new Object[]{i, parts[i], parts[i]});
                        }
                    }
                } else {
                    // Host names may contain only letters, digits and dots and must contain a dot:
                    // example.com passes, host-name.com fails on the hyphen, and v1.2 passes.
                    if (parts[i].matches("[a-zA-Z]*[a-zA-Z0-9.]*[a-zA-Z]*")) {
                        if (parts[i].contains(".")) {
                            // The filter is a case-sensitive substring test, the same in all three
                            // branches.
                            if (!TextUtils.isEmpty(filter)) {
                                if (parts[i].contains(filter)) {
                                    c.addRow(new Object[]{i, parts[i], parts[i]});
                                }
                            } else {
                                c.addRow(new Object[]{i, parts[i], parts[i]});
                            }
                        }
                    }
                }
            }
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                count = dbHelper.getWritableDatabase().delete(
                        "bookmarks", selection,
                        selectionArgs);
                break;
            case BOOKMARK_ID:
                // The row id is taken from the last path segment, as in bookmarks/42.
                count = dbHelper.getWritableDatabase().delete(
                        "bookmarks", "_id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case HISTORY:
                count = dbHelper.getWritableDatabase().delete(
                        "history", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://com.da.terminal.provider/history"),
                        null);
                break;
            default:
                return 0;
        }
        // Every matched case reaches this line, so a history delete notifies both history and
        // bookmarks observers; unmatched URIs return 0 with no notification.
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://com.da.terminal.provider/bookmarks"), null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = -1;
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                // The copy leaves the caller's values unchanged while group is renamed.
                ContentValues inserts = new ContentValues(values);
                if (inserts.containsKey("group")) {
                    inserts.put("[group]", inserts.getAsString("group"));
                    inserts.remove("group");
                }
                // SQLiteDatabase.insert returns -1 on failure; observers are notified either way,
                // and only a success yields a row URI.
                id = dbHelper.getWritableDatabase().insert(
                        "bookmarks", null, inserts);
                // Notify
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://com.da.terminal.provider/bookmarks"),
                        null);
                if (id != -1) {
                    return Uri.parse("content://com.da.terminal.provider/bookmarks/"
                            + id);
                } else {
                    return null;
                }
            case HISTORY:
                inserts = new ContentValues(values);
                if (inserts.containsKey("group")) {
                    inserts.put("[group]", inserts.getAsString("group"));
                    inserts.remove("group");
                }
                // _id is dropped so the database assigns one. _timestamp is set to the current
                // time in milliseconds, the value HistoryUpdateTask's thirty-day prune compares
                // against.
                inserts.remove("_id");
                inserts.put("_timestamp", new Date().getTime());
                id = dbHelper.getWritableDatabase().insert(
                        "history", null, inserts);
                // Notify
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://com.da.terminal.provider/history"), null);
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://com.da.terminal.provider/bookmarks"), null);
                if (id != -1) {
                    return Uri.parse("content://com.da.terminal.provider/history/"
                            + id);
                } else {
                    return null;
                }

        }
        // Any other URI is ignored and nothing is written.
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener stays registered for the provider's lifetime, so clipboard cursors refresh
        // when the clip changes.
        clipboardManager.addPrimaryClipChangedListener(this);
        return true;
    }

    @Override
    public void onPrimaryClipChanged() {
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://com.da.terminal.provider/clipboard"), null);
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://com.da.terminal.provider/clipboard/filter"), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                c = dbHelper.getReadableDatabase().query(
                        "bookmarks", null, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case BOOKMARK_PAGES:
                // This is a distinct query that returns each page name once.
                c = dbHelper
                        .getReadableDatabase()
                        .query(true, "bookmarks",
                                new String[]{"page"},
                                selection, selectionArgs, null, null, null,
                                null);
                break;
            case BOOKMARK_FILTER:
                // The segment is wrapped in % for LIKE, so a % or _ inside it also acts as a
                // wildcard, and SQLite compares ASCII letters without regard to case.
                String bookmarkFilter = "%" + uri.getLastPathSegment() + "%";
                c = dbHelper
                        .getReadableDatabase()
                        .query("bookmarks",
                                null,
                                "label like ? OR uri like ?",
                                new String[]{bookmarkFilter, bookmarkFilter}, null, null, null);
                break;
            case BOOKMARK_GROUPS:
                List<String> uriSegments = uri.getPathSegments();
                // Each distinct group on the page comes back with its count of bookmarks.
                c = dbHelper
                        .getReadableDatabase()
                        .query(true, "bookmarks",
                                new String[]{"[group]", "count(*)"},
                                "page=?", new String[]{uriSegments.get(1)},
                                "[group]", null, null, null);
                break;
            case HISTORY:
                c = dbHelper.getReadableDatabase().query(
                        "history", null, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case HISTORY_FILTER:
                String historyFilter = "%" + uri.getLastPathSegment() + "%";
                c = dbHelper.getReadableDatabase().query("history",
                        null, "uri like ?",
                        new String[]{historyFilter}, null, null, "rowid DESC");
                break;
            case CLIPBOARD_URIS:
                String curContent = null;
                // Only the first clip item is read; a clip without text yields an empty cursor.
                if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemAt(0).getText() != null) {
                    curContent = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    c = buildClipboardCursor(curContent, null);
                } else {
                    c = buildClipboardCursor(null, null);
                }
                break;
            case CLIPBOARD_URIS_FILTER:
                if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemAt(0).getText() != null) {
                    curContent = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    return buildClipboardCursor(curContent, uri.getLastPathSegment());
                } else {
                    return buildClipboardCursor(null, uri.getLastPathSegment());
                }
        }
        // BOOKMARK_ID, SESSIONS and unmatched URIs leave c null, so null is returned.
        if(c != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                // updates is the caller's own object, so the group rename is visible to the caller
                // afterwards.
                ContentValues updates = values;
                if (values.containsKey("group")) {
                    updates.put("[group]", values.getAsString("group"));
                    updates.remove("group");
                }
                count = dbHelper.getWritableDatabase().update(
                        "bookmarks",
                        updates, selection, selectionArgs);
                break;
            case BOOKMARK_ID:
                updates = values;
                if (values.containsKey("group")) {
                    updates.put("[group]", values.getAsString("group"));
                    updates.remove("group");
                }
                count = dbHelper
                        .getWritableDatabase()
                        .update("bookmarks",
                                updates,
                                "_id=?",
                                new String[]{uri.getLastPathSegment()});
                break;
            default:
                return 0;
        }
        // Both matched cases notify bookmarks observers; unmatched URIs return 0 with no
        // notification.
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://com.da.terminal.provider/bookmarks"), null);
        return count;
    }
}
