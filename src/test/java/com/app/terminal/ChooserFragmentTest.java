/*
 * Exercises ChooserFragment inside a minimal Host activity that records the connection values and
 * intents the chooser hands out. setUp seeds the content provider with three bookmarks, one
 * history row and a clipboard text that embeds an ssh URI. It then waits until the pager shows
 * four tabs. Loaders and tasks deliver from other threads, so every expectation passes through
 * waitFor, which alternates main-looper idling with real sleeps. showPage, tiles, hosts and
 * shownTiles locate the current pager page and the dashboard tile views it shows.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.da.terminal.dashboard.DashboardContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChooserFragmentTest {
    /**
     * Provider URIs are queried directly, so deletions are checked by row count rather than
     * through the UI.
     */
    static final Uri BOOKMARKS = Uri.parse("content://com.da.terminal.provider/bookmarks");
    static final Uri HISTORY = Uri.parse("content://com.da.terminal.provider/history");

    /** The chooser's host: records what the chooser hands it. */
    public static class Host extends AppCompatActivity implements HostCallbacks {
        /**
         * setValues appends here, giving one entry per connection the chooser asks the host to
         * open.
         */
        final List<ContentValues> connected = new ArrayList<>();
        /**
         * startActivityForResult is overridden to record instead of launch, so edit requests can
         * be inspected.
         */
        final List<Intent> started = new ArrayList<>();
        ChooserFragment chooser;
        Menu menu;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate, because AppCompat needs an AppCompat
            // theme for its window decor.
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
            super.onCreate(savedInstanceState);
            chooser = new ChooserFragment();
            // commitNow attaches the chooser synchronously, so it exists by the time setup goes on
            // to build the options menu.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chooser, "chooser").commitNow();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Kept so tests can fire menu items by id through performIdentifierAction.
            this.menu = menu;
            return super.onCreateOptionsMenu(menu);
        }

        /**
         * These hooks are no-ops; getValues returning null means the chooser sees no current
         * connection.
         */
        public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {
        }

        public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {
        }

        public boolean handleValues(ContentValues values) {
            return false;
        }

        public void setValues(ContentValues values) {
            connected.add(values);
        }

        public ContentValues getValues() {
            return null;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            started.add(intent);
        }

        public void onMenuItemActionExpand(MenuItem item) {
        }

        public void onMenuItemActionCollapse(MenuItem item) {
        }
    }

    Context context = RuntimeEnvironment.getApplication();
    Host host;

    ContentResolver resolver() {
        return context.getContentResolver();
    }

    void bookmark(String uri, String page, String group) {
        // A null page or group is stored as null. The two "lab" bookmarks have no page, and only
        // the third names the page "Work".
        ContentValues values = ConnectionUtils.fromUri(ConnectionUtils.parseUri(uri));
        values.put("page", page);
        values.put("group", group);
        resolver().insert(BOOKMARKS, values);
    }

    int count(Uri uri) {
        // try-with-resources closes the cursor once its rows are counted.
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Before
    public void setUp() {
        bookmark("ssh://pi@alpha.example.org", null, "lab");
        bookmark("ssh://pi@beta.example.org", null, "lab");
        bookmark("ssh://ops@work.example.org", "Work", null);
        // doInBackground is called directly on the test thread, so the history row exists before
        // the activity is built.
        new HistoryUpdateTask(context).doInBackground(ConnectionUtils.fromUri(Uri.parse("ssh://me@hist.example.org")));
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("hosts", "log in to ssh://root@clip.example.org now"));
        // Built after seeding, so the first loads see all the data. Four tabs are expected:
        // clipboard, history, bookmarks and Work.
        host = Robolectric.buildActivity(Host.class).setup().get();
        waitFor(() -> titles().size() == 4);
    }

    /** Runs the main looper until the loaders' and tasks' threads have delivered. */
    void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 20 ms looper time plus 10 ms real sleep, that is at least 10 s of
        // real time before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Real time for the loaders' threads: Robolectric's SystemClock.sleep only moves its clock.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final 100 ms idle flushes work posted by the last delivery. The condition is then
        // asserted, so a timeout fails here rather than returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(condition.getAsBoolean());
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < host.chooser.pagerAdapter.getCount(); i++)
            titles.add(String.valueOf(host.chooser.pagerAdapter.getPageTitle(i)));
        return titles;
    }

    Fragment showPage(String title) {
        // A non-smooth switch changes pages at once. The wait covers the adapter creating the
        // fragment and inflating its view.
        host.chooser.pager.setCurrentItem(titles().indexOf(title), false);
        waitFor(() -> host.chooser.pagerAdapter.getCurrentFragment() != null
                && host.chooser.pagerAdapter.getCurrentFragment().getView() != null);
        return host.chooser.pagerAdapter.getCurrentFragment();
    }

    /** The tiles a view shows, by their views. */
    static void tiles(View view, List<View> out) {
        // isShown excludes tiles under hidden ancestors, such as the ViewAnimator child not on
        // display. A matched tile is not searched further.
        if (view instanceof DashboardContainerView.TileContainerView && view.isShown())
            out.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tiles(((ViewGroup) view).getChildAt(i), out);
    }

    List<String> hosts(Fragment page) {
        List<View> views = new ArrayList<>();
        tiles(page.getView(), views);
        List<String> hosts = new ArrayList<>();
        for (View v : views)
            hosts.add(((DashboardContainerView.TileContainerView) v).getTile().values.getAsString("host"));
        return hosts;
    }

    List<View> shownTiles(Fragment page, int size) {
        List<View> views = new ArrayList<>();
        // Recollects on every round because tiles appear as loaders deliver. It passes only when
        // exactly size tiles show, and returns that final list.
        waitFor(() -> {
            views.clear();
            tiles(page.getView(), views);
            return views.size() == size;
        });
        return views;
    }

    @Test
    public void showsClipboardHistoryAndOneTabPerBookmarkPageEachListingItsHosts() {
        // Fixed tabs come first, then one per bookmark page; the page-less "lab" bookmarks sit
        // under the bookmarks tab.
        assertEquals(List.of(context.getString(R.string.clipboard), context.getString(R.string.history),
                context.getString(R.string.bookmarks), "Work"), titles());

        Fragment clipboard = showPage(context.getString(R.string.clipboard));
        // A click on the clipboard tile makes the chooser hand its values to the host, as if
        // connecting.
        shownTiles(clipboard, 1).get(0).performClick();
        assertEquals(List.of("clip.example.org"), hosts(clipboard));
        assertEquals("clip.example.org", host.connected.get(0).getAsString("host"));

        shownTiles(showPage(context.getString(R.string.history)), 1);
        assertEquals(List.of("hist.example.org"), hosts(host.chooser.pagerAdapter.getCurrentFragment()));

        shownTiles(showPage(context.getString(R.string.bookmarks)), 2);
        assertEquals(List.of("alpha.example.org", "beta.example.org"), hosts(host.chooser.pagerAdapter.getCurrentFragment()));

        Fragment work = showPage("Work");
        // A long click asks to edit: the host records a ValuesActivity intent carrying the row's
        // _id and its values.
        shownTiles(work, 1).get(0).performLongClick();
        assertEquals(List.of("work.example.org"), hosts(work));
        Intent edit = host.started.get(0);
        assertEquals(ValuesActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.hasExtra("_id"));
        assertEquals("work.example.org", ((ContentValues) edit.getExtras().get("values")).getAsString("host"));
    }

    @Test
    public void searchListsMatchingHostsAndHandsATypedUriToTheHost() {
        MenuItem search = host.menu.findItem(R.id.action_search);
        // Expanding search and typing a query replaces all tabs with a single search tab.
        search.expandActionView();
        host.chooser.searchView.setQuery("alpha", false);
        waitFor(() -> titles().equals(List.of(host.chooser.getString(R.string.search))));

        Fragment results = host.chooser.pagerAdapter.getCurrentFragment();
        shownTiles(results, 2);
        assertTrue(hosts(results).contains("alpha.example.org"));
        assertFalse(hosts(results).contains("beta.example.org"));
        List<View> tiles = shownTiles(results, 2);

        // Submitting a URI skips the results and hands the parsed values, port 2022 included,
        // straight to the host.
        host.chooser.searchView.setQuery("ssh://me@typed.example.org:2022", true);
        ContentValues typed = host.connected.get(host.connected.size() - 1);
        assertEquals("typed.example.org", typed.getAsString("host"));
        assertEquals(2022, (int) typed.getAsInteger("port"));

        // A long press on a found bookmark edits it.
        for (View tile : tiles)
            if (((DashboardContainerView.TileContainerView) tile).getTile().values.containsKey("_id"))
                tile.performLongClick();
        // Only tiles whose values carry an _id are long-pressed, so the first recorded intent
        // edits alpha's bookmark.
        assertEquals("alpha.example.org", ((ContentValues) host.started.get(0).getExtras().get("values")).getAsString("host"));
    }

    @Test
    public void aNewClipIsToldToTheClipboardUris() {
        // A one-element array lets the anonymous observer set a flag the lambda below can read.
        boolean[] told = {false};
        resolver().registerContentObserver(Uri.parse("content://com.da.terminal.provider/clipboard"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("hosts", "gamma.example.org"));
        // Passes once a new clip makes the provider notify observers of the clipboard URI.
        waitFor(() -> told[0]);
    }

    @Test
    public void aReloadClosesTheReplacedPagesCursor() throws Exception {
        // The adapter's cursor field is private, so reflection reads it.
        Field field = ChooserFragment.BookmarksPagerAdapter.class.getDeclaredField("cursor");
        field.setAccessible(true);
        Cursor first = (Cursor) field.get(host.chooser.pagerAdapter);
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("hosts", "gamma.example.org"));
        // The new clip triggers a reload. The wait ends when the adapter holds a different cursor;
        // the old one must then be closed and the new one open.
        waitFor(() -> {
            try {
                return field.get(host.chooser.pagerAdapter) != first;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(first.isClosed());
        assertFalse(((Cursor) field.get(host.chooser.pagerAdapter)).isClosed());
    }

    @Test
    public void clearHistoryEmptiesTheHistory() {
        showPage(context.getString(R.string.history));
        // Fired while the history tab shows; success is checked through the provider's row count,
        // not the UI.
        host.menu.performIdentifierAction(R.id.menu_clear_history, 0);
        waitFor(() -> count(HISTORY) == 0);
    }

    @Test
    public void switchesListAndGridAndDeletesTwoSelectedBookmarks() {
        Fragment page = showPage(context.getString(R.string.bookmarks));
        ViewAnimator animator = page.getView().findViewById(R.id.animator);
        // The page starts on child 1; menu_list switches the animator to child 0 and, the second
        // time, back to 1.
        assertEquals(1, animator.getDisplayedChild());
        host.menu.performIdentifierAction(R.id.menu_list, 0);
        waitFor(() -> animator.getDisplayedChild() == 0);

        for (View tile : shownTiles(page, 2)) {
            // An ACTION_DOWN at (10, 10) on a tile's icon selects it, and the first selection
            // starts the action mode used below.
            long now = SystemClock.uptimeMillis();
            tile.findViewById(R.id.icon).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        host.chooser.selectedTiles.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deleting the two selected "lab" bookmarks leaves only Work's, so 3 rows become 1.
        waitFor(() -> count(BOOKMARKS) == 1);

        host.menu.performIdentifierAction(R.id.menu_list, 0);
        waitFor(() -> animator.getDisplayedChild() == 1);
    }
}
