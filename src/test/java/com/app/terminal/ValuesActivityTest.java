/*
 * Robolectric tests that drive ValuesActivity, the editor for a connection's settings, the way a
 * user would: they open it on an intent, tap a tile, fill in the dialog that opens, press its
 * buttons, and then read what the activity handed back. The static helpers carry each step. editor
 * and open build and start the activity, tile finds a tile by its key, clickTile and press act and
 * then idle the main looper so that posted work has run, and title reads a tile's shown value.
 * Results are checked through the activity's result code, the "values" and "changes" extras of its
 * result intent, the bookmarks provider, shared preferences, toasts and files under the activity's
 * own directories. Tests that run SaveBookmarkTask or a pick-image task set ShadowPausedAsyncTask
 * to run background work inline, so only the main looper is left to idle.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.da.terminal.dashboard.DashboardContainerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers fix every test's screen at 480 by 2400 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w480dp-h2400dp")
public class ValuesActivityTest {
    /**
     * Tests insert and query bookmark rows through this same URI, so rows they write are the rows
     * the activity and SaveBookmarkTask read back.
     */
    static final Uri BOOKMARKS = Uri.parse("content://com.da.terminal.provider/bookmarks");

    /** A saved bookmark read back the way the chooser's tiles carry it. */
    static ContentValues bookmark() {
        // The query has no filter and no sort order, and a test that calls this twice leaves two
        // such rows. moveToLast is taken as the row this call just inserted, and its values carry
        // the _id that later assertions compare.
        Context app = RuntimeEnvironment.getApplication();
        // Parsing this URI gives host example.org and port 2222, which is what the first test
        // expects the host and port tiles to show.
        app.getContentResolver().insert(BOOKMARKS, ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://pi@example.org:2222")));
        try (Cursor c = app.getContentResolver().query(BOOKMARKS, null, null, null, null)) {
            c.moveToLast();
            return ConnectionUtils.cursorToDashboardItem(c, null).values;
        }
    }

    /**
     * setup takes the activity through create, start and resume. Idling afterwards runs anything
     * the activity posted, so its tiles exist before a test looks for them.
     */
    static ValuesActivity open(Intent intent) {
        ValuesActivity activity = Robolectric.buildActivity(ValuesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * With null values no "values" extra is set, and the defaults-mode tests open the editor that
     * way. save_on_dismiss is set on every editor intent built here.
     */
    static Intent editor(ContentValues values) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValuesActivity.class);
        if (values != null)
            intent.putExtra("values", values);
        intent.putExtra("save_on_dismiss", true);
        return intent;
    }

    /**
     * Depth-first search of the view tree that returns the first TileContainerView whose tile
     * carries this key in its intent extras, or null. key must not be null, and callers
     * dereference the result at once, so an unknown key fails with a NullPointerException.
     */
    static View tile(View root, String key) {
        if (root instanceof DashboardContainerView.TileContainerView
                && key.equals(((DashboardContainerView.TileContainerView) root).getTile().intentExtras.getString("key")))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tile(((ViewGroup) root).getChildAt(i), key);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Idling after the click lets the dialog show. getLatestDialog returns the most recent dialog
     * of the test, so a tile that opens none gives back an earlier dialog; the "wrap" click
     * ignores the return value.
     */
    static AlertDialog clickTile(Activity activity, String key) {
        tile(activity.getWindow().getDecorView(), key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is one of DialogInterface's BUTTON_ constants, and the idle lets whatever that button
     * posts run before the test asserts.
     */
    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the R.id.title text inside the tile, which is where these tests expect a tile to show
     * its current value.
     */
    static CharSequence title(Activity activity, String key) {
        return ((android.widget.TextView) tile(activity.getWindow().getDecorView(), key).findViewById(R.id.title)).getText();
    }

    /**
     * Host, port, rows, wrap, the colour bar and the name are each changed once, so "changes"
     * should hold exactly those six keys, while "values" still carries the loaded _id.
     */
    @Test
    public void editsABookmarkAndSaveHandsItBack() {
        ContentValues bookmark = bookmark();
        ValuesActivity activity = open(editor(bookmark));
        assertEquals("example.org", title(activity, "host").toString());
        assertEquals("2222", title(activity, "port").toString());

        AlertDialog dialog = clickTile(activity, "host");
        ((EditText) dialog.findViewById(R.id.string)).setText("example.net");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = clickTile(activity, "port");
        ((EditText) dialog.findViewById(R.id.string)).setText("2200");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = clickTile(activity, "rows");
        ((NumberPicker) dialog.findViewById(R.id.number)).setValue(40);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Clicking the wrap tile is expected to flip it to true with no dialog to answer.
        clickTile(activity, "wrap");
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(3);
        ((EditText) activity.findViewById(R.id.title)).setText("Pi");
        assertEquals("example.net", title(activity, "host").toString());

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // RESULT_FIRST_USER is 1, so save is expected to finish with code 2, while start (below)
        // answers with 1.
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ContentValues values = (ContentValues) result.getExtras().get("values");
        ContentValues changes = (ContentValues) result.getExtras().get("changes");
        assertEquals(bookmark.getAsInteger("_id"), values.getAsInteger("_id"));
        assertEquals("example.net", values.getAsString("host"));
        assertEquals(2200, (int) values.getAsInteger("port"));
        assertEquals(40, (int) values.getAsInteger("rows"));
        assertEquals("true", values.getAsString("wrap"));
        // Seek bar progress 3 is expected to pick entry 3 of the colour palette.
        assertEquals(AppSettings.colorPalette[3], values.getAsString("color"));
        assertEquals("Pi", values.getAsString("name"));
        assertEquals(6, changes.size());
        assertTrue(activity.isFinishing());

        // As the callers do with result 2: the bookmark row takes the values.
        new SaveBookmarkTask(activity).doInBackground(values);
        try (Cursor c = activity.getContentResolver().query(BOOKMARKS, null, "_id=?",
                new String[]{values.getAsString("_id")}, null)) {
            c.moveToFirst();
            assertEquals("example.net", c.getString(c.getColumnIndex("host")));
            assertEquals(2200, c.getInt(c.getColumnIndex("port")));
            assertEquals("Pi", c.getString(c.getColumnIndex("name")));
        }
    }

    @Test
    public void aFailedSaveIsNotReportedAsSaved() {
        // Background work now runs inline inside execute, and the idle that follows runs the
        // result step that was posted to the main looper, which shows the toast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues gone = bookmark();
        // Moves _id off the row just inserted, and the test expects the save to be reported as
        // failed.
        gone.put("_id", gone.getAsInteger("_id") + 1);
        new SaveBookmarkTask(RuntimeEnvironment.getApplication()).execute(gone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bookmark not saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveWhosePasswordCouldNotBeEncryptedSaysSo() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // encryptionFailed is static, so the finally block clears it even if the task throws, and
        // later tests in the same process do not see it set.
        AppSettings.encryptionFailed = true;
        try {
            new SaveBookmarkTask(RuntimeEnvironment.getApplication()).execute(bookmark());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            AppSettings.encryptionFailed = false;
        }
        assertEquals("Bookmark saved.\nThe password could not be encrypted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revertRestoresTheLoadedValuesAndStartHandsThemBack() {
        ValuesActivity activity = open(editor(bookmark()));
        AlertDialog dialog = clickTile(activity, "host");
        ((EditText) dialog.findViewById(R.id.string)).setText("example.net");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Revert is expected to bring back the loaded host, example.org, after the edit to
        // example.net. Start then hands back those reverted values with RESULT_FIRST_USER.
        shadowOf(activity).clickMenuItem(R.id.menu_revert);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("example.org", title(activity, "host").toString());

        shadowOf(activity).clickMenuItem(R.id.menu_start);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        ContentValues values = (ContentValues) shadowOf(activity).getResultIntent().getExtras().get("values");
        assertEquals("example.org", values.getAsString("host"));
    }

    @Test
    public void defaultsModeSavesTheDefaults() {
        // Defaults mode is opened with no bookmark values and with the session_settings_fab menu.
        Intent intent = editor(null);
        intent.putExtra("menuId", R.menu.session_settings_fab);
        ValuesActivity activity = open(intent);
        AlertDialog dialog = clickTile(activity, "port");
        ((EditText) dialog.findViewById(R.id.string)).setText("2200");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved port lands in the "defaults" preferences, a protocol entry of "ssh" lands in
        // "Globals", and loadDefaults reads the same 2200 back.
        assertEquals(2200, activity.getSharedPreferences("defaults", Context.MODE_PRIVATE).getInt("port", 0));
        assertEquals("ssh", activity.getSharedPreferences("Globals", Context.MODE_PRIVATE).getString("VAProtocol", null));
        assertEquals(2200, (int) ConnectionUtils.loadDefaults(activity).getAsInteger("port"));

        // Typed options, as a connection URI gives them, come back too.
        ContentValues typed = new ContentValues();
        typed.put("echo", true);
        typed.put("timeout", 30);
        // Saving a Boolean and an Integer and loading them again must give true and 30 back.
        ConnectionUtils.saveDefaults(activity, typed);
        assertEquals(Boolean.TRUE, ConnectionUtils.loadDefaults(activity).getAsBoolean("echo"));
        assertEquals(30, (int) ConnectionUtils.loadDefaults(activity).getAsInteger("timeout"));
    }

    @Test
    public void defaultsModeOutlivesARotation() {
        Intent intent = editor(null);
        intent.putExtra("menuId", R.menu.session_settings_fab);
        ActivityController<ValuesActivity> controller = Robolectric.buildActivity(ValuesActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = clickTile(controller.get(), "port");
        ((EditText) dialog.findViewById(R.id.string)).setText("2200");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // recreate destroys the activity and builds a new one, so from here controller.get() is
        // the new instance. The port typed before the rotation has to survive on it for the save
        // to write 2200.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2200, controller.get().getSharedPreferences("defaults", Context.MODE_PRIVATE).getInt("port", 0));
    }

    /** Answers the key chain chooser that the activity opened, as the system does: on a binder thread. */
    static void chooseAlias(Activity activity, String alias) throws Exception {
        // The started chooser intent carries a binder under "response", and its public
        // alias(String) method is what the system calls with the chosen alias. setAccessible lets
        // the call go through even if that class is not public.
        Object response = shadowOf(activity).getNextStartedActivity().getExtras().getBinder("response");
        Method method = response.getClass().getMethod("alias", String.class);
        method.setAccessible(true);
        // The lambda cannot throw a checked exception, so any failure is parked in this array and
        // rethrown on the test thread after join. Reflection wraps a failure inside alias in an
        // InvocationTargetException.
        Exception[] thrown = new Exception[1];
        Thread binder = new Thread(() -> {
            try {
                method.invoke(response, alias);
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        binder.start();
        binder.join();
        // Runs on the main looper whatever the callback posted from the binder thread, before the
        // switch is checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (thrown[0] != null)
            throw thrown[0];
    }

    /**
     * The identity tile shows its state in a SwitchCompat with id R.id.value.
     */
    static SwitchCompat identitySwitch(Activity activity) {
        return tile(activity.getWindow().getDecorView(), "identity").findViewById(R.id.value);
    }

    @Test
    public void theIdentitySwitchFollowsTheKeyChainChooser() throws Exception {
        ValuesActivity activity = open(editor(bookmark()));
        // Checking the switch is expected to start the chooser that chooseAlias then answers. A
        // null alias, as from a cancelled choice, must leave the switch off.
        identitySwitch(activity).setChecked(true);
        chooseAlias(activity, null);
        assertFalse(identitySwitch(activity).isChecked());

        clickTile(activity, "identity");
        chooseAlias(activity, "pi-key");
        assertTrue(identitySwitch(activity).isChecked());
        identitySwitch(activity).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ContentValues changes = (ContentValues) shadowOf(activity).getResultIntent().getExtras().get("changes");
        // After picking "pi-key" and switching off again, "changes" must hold identity with a null
        // value, which tells a cleared identity apart from a key that was never touched.
        assertTrue(changes.containsKey("identity"));
        assertNull(changes.getAsString("identity"));
    }

    @Test
    public void deleteRemovesTheBookmark() {
        ContentValues bookmark = bookmark();
        Intent intent = editor(bookmark);
        // The "_id" extra is expected to make the delete item visible. Delete then has to empty
        // the table, which here holds only this test's one bookmark, and finish with
        // RESULT_CANCELED.
        intent.putExtra("_id", bookmark.getAsInteger("_id"));
        ValuesActivity activity = open(intent);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_delete).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        try (Cursor c = activity.getContentResolver().query(BOOKMARKS, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pingReportsAnUnreachableHostOnly() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ValuesActivity activity = open(editor(bookmark()));
        AlertDialog dialog = clickTile(activity, "host");
        ((EditText) dialog.findViewById(R.id.string)).setText("127.0.0.1");
        // The neutral button pings the typed host. A reachable loopback address gives no toast and
        // leaves the dialog open, while a host under the .invalid domain never resolves and gives
        // the unreachable toast without finishing the activity.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.string)).setText("no-such-host.invalid");
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Host unreachable.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeletedIconLeavesThePicker() throws Exception {
        ValuesActivity activity = open(editor(bookmark()));
        // An empty file is enough here: the test only needs it listed under icons/ once that path
        // is typed into the icon dialog.
        File icon = new File(new File(activity.getFilesDir(), "icons"), "pi.png");
        icon.getParentFile().mkdirs();
        icon.createNewFile();
        AlertDialog dialog = clickTile(activity, "icon");
        ((EditText) dialog.findViewById(R.id.string)).setText("icons/");
        RecyclerView list = dialog.findViewById(R.id.list);
        // Waits until the adapter holds the one file and a row view is bound for it, since the
        // long click needs that view.
        PortDialogTest.settle(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        list.getChildAt(0).performLongClick();
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The test expects the popup's first entry to delete the file and drop it from the list.
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(icon.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void loginRowsShowTheirPageAfterARowWithout() throws Exception {
        // This call, the paged row and the call inside open leave three bookmark rows, which is
        // why the login list settles at three items.
        bookmark();
        ContentValues paged = ConnectionUtils.fromUri(ConnectionUtils.parseUri("ssh://ops@work.example.org"));
        paged.put("page", "Work");
        RuntimeEnvironment.getApplication().getContentResolver().insert(BOOKMARKS, paged);
        ValuesActivity activity = open(editor(bookmark()));
        AlertDialog dialog = clickTile(activity, "login");
        RecyclerView list = dialog.findViewById(R.id.list);
        PortDialogTest.settle(() -> list.getAdapter().getItemCount() == 3);

        // Rows are sorted by page, so the last one has a page; one view is bound to both.
        LoginSearchDialog.BookmarkAdapter adapter = (LoginSearchDialog.BookmarkAdapter) list.getAdapter();
        LoginSearchDialog.BookmarkAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        // One holder is bound first to a row without a page and then to one with a page, so the
        // status view must be turned back on and filled with "Work", not only hidden.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.getStatus().getVisibility());
        adapter.onBindViewHolder(row, 2);
        assertEquals(View.VISIBLE, row.getStatus().getVisibility());
        assertEquals("Work", row.getStatus().getText().toString());
    }

    @Test
    public void aPickedImageIsCopiedAndBecomesTheIcon() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ValuesActivity activity = open(editor(bookmark()));
        File picked = new File(activity.getCacheDir(), "pi.png");
        // A 4 by 4 PNG is enough to be decoded and copied.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 0 with a file URI plays the image picker's answer; the copy is expected
        // under icons/ with the picked file's name.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        ContentValues changes = (ContentValues) shadowOf(activity).getResultIntent().getExtras().get("changes");
        File icon = new File(new File(activity.getFilesDir(), "icons"), "pi.png");
        assertTrue(icon.exists());
        // The saved "icon" change must be the file URI of the copy, not of the picked file.
        assertEquals(Uri.fromFile(icon).toString(), changes.getAsString("icon"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargePickedImageIsShrunkWhateverItsStreamReportsAvailable() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ValuesActivity activity = open(editor(bookmark()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.app.terminal.test/photo.png");
        // As a pipe or network stream does, the stream reports nothing available.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();

        File icon = new File(new File(activity.getFilesDir(), "icons"), "photo.png");
        try (java.io.FileInputStream in = new java.io.FileInputStream(icon)) {
            // The copy of a 1000 pixel wide image must come out at most 100 pixels wide even
            // though available() reports 0.
            assertTrue(android.graphics.BitmapFactory.decodeStream(in).getWidth() <= 100);
        }
    }
}
