/*
 * Exercises TerminalActivity's tabs and sessions under Robolectric. launch and launcherIntent
 * start the activity. runUntil pumps the main looper against a wall-clock deadline for sessions
 * that run on other threads. terminalShows searches the view tree for a terminal's WebView and
 * looks for text in what it was sent. Sessions use real local endpoints, either an embedded SSH
 * server with no-auth login or a plain ServerSocket for raw connections, each stopped or closed
 * when its test ends. twoTabs builds the state several tests share: a launcher tab plus a
 * raw-session tab opened by a later intent.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.da.terminal.stack.ViewStack;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TerminalActivityTest {
    /**
     * Both URIs address the app's content provider; history rows are checked after closing, and a
     * bookmark row preloads a host key.
     */
    static final Uri HISTORY = Uri.parse("content://com.da.terminal.provider/history");
    static final Uri BOOKMARKS = Uri.parse("content://com.da.terminal.provider/bookmarks");

    static TerminalActivity launch(Intent intent) {
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), TerminalActivity.class);
    }

    /** Runs the main looper until the condition holds or the seconds are up. */
    static boolean runUntil(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock milliseconds, so 20 seconds gives end = now + 20000; the
        // looper is idled before each check so callbacks posted from background threads get
        // delivered.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Sleeping 50 ms leaves time to network threads between idles; false comes back only
            // once the deadline passes without the condition holding.
            Thread.sleep(50);
        }
        return false;
    }

    static boolean terminalShows(View view, String text) {
        // Only a WebView whose parent is a TerminalView counts; any other ViewGroup is searched
        // through its children.
        if (view instanceof WebView && view.getParent() instanceof TerminalView) {
            // Robolectric's WebView loads no page: the terminal is told that terminal.html has loaded.
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
            String js = shadowOf((WebView) view).getLastEvaluatedJavascript();
            // A match in either the TerminalView's script builder or the last JavaScript the
            // shadow recorded counts as shown.
            return ((TerminalView) view.getParent()).script.toString().contains(text) || (js != null && js.contains(text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (terminalShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void launchShowsOneBlankTabWithTheChooser() {
        TerminalActivity activity = launch(launcherIntent());
        ViewStack stack = activity.findViewById(R.id.stack);
        // A launcher start yields exactly one tab, with no connection values and a ChooserFragment
        // under the tag "chooser".
        assertEquals(1, stack.getChildCount());
        TerminalActivity.TerminalTabFragment tab = activity.currentTab();
        assertNull(tab.getValues());
        assertTrue(tab.getChildFragmentManager().findFragmentByTag("chooser") instanceof ChooserFragment);
    }

    @Test
    public void sshUriOpensASecondTabShowingTheRemoteShell() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit RSA pair serves as the server's host key for this run.
        generator.initialize(2048);
        KeyPair hostKey = generator.generateKeyPair();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort reports once the server has
        // started.
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // No-auth login lets any user in, so the server never checks the password in the URI.
        sshd.setUserAuthFactories(Collections.singletonList(UserAuthNoneFactory.INSTANCE));
        // The shell prints a marker line every 0.2 seconds without end, so output keeps arriving
        // whenever the terminal page becomes ready.
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "while true; do echo remote-shell-says-hi; sleep 0.2; done"));
        sshd.start();
        try {
            // The host key is known from a bookmark, as after an earlier confirm.
            ContentValues bookmark = new ContentValues();
            bookmark.put("protocol", "ssh");
            bookmark.put("host", "127.0.0.1");
            // The stored value is the second space-separated field of the OpenSSH public key line,
            // the base64 key without its type prefix.
            bookmark.put("host_key_known", PublicKeyEntry.toString(hostKey.getPublic()).split(" ")[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(BOOKMARKS, bookmark);

            ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, launcherIntent()).setup();
            // newIntent delivers the ssh URI to the running activity, which must add a second tab
            // rather than replace the first.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://user@127.0.0.1:" + sshd.getPort() + "?password=secret")));
            TerminalActivity activity = controller.get();
            ViewStack stack = activity.findViewById(R.id.stack);
            assertEquals(2, stack.getChildCount());
            // Twenty seconds covers the SSH handshake and the first output reaching the page.
            assertTrue(runUntil(20, () -> terminalShows(stack.getCurrentView(), "remote-shell-says-hi")));

            // Closing the tabs ends the session; its last state reaches no fragment that has gone.
            assertTrue(activity.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.menu_close_all, 0));
            assertTrue(runUntil(5, () -> stack.getChildCount() == 0));
            // The condition is always false, so this just pumps the looper for about a second and
            // lets late session callbacks run after the tabs are gone.
            runUntil(1, () -> false);
        } finally {
            // Passing true asks the server to stop immediately, so the shell loop does not outlive
            // the test.
            sshd.stop(true);
        }
    }

    @Test
    public void closeAllLeavesNoTabAndRecordsHistory() throws Exception {
        // The socket listens on loopback with a backlog of one and is never accepted; the raw
        // session only needs its connect to succeed.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            TerminalActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("raw://127.0.0.1:" + server.getLocalPort()),
                    RuntimeEnvironment.getApplication(), TerminalActivity.class));
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_close_all, 0));
            ViewStack stack = activity.findViewById(R.id.stack);
            assertTrue(runUntil(5, () -> stack.getChildCount() == 0));
            assertTrue(runUntil(5, () -> {
                // The history row may appear some time after the tab closes, so the query is
                // retried until one exists for the host.
                try (Cursor c = activity.getContentResolver().query(HISTORY, null, "host=?", new String[]{"127.0.0.1"}, null)) {
                    return c.getCount() > 0;
                }
            }));
        }
    }

    /** A blank tab, then a raw session's tab from a connection URI: two tabs, the second current. */
    static ActivityController<TerminalActivity> twoTabs(ServerSocket server) {
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, launcherIntent()).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("raw://127.0.0.1:" + server.getLocalPort())));
        // Idling lets the second tab finish setting up before callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void turningThePhoneKeepsTheActivityItsTabsAndSessions() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            ActivityController<TerminalActivity> controller = twoTabs(server);
            TerminalActivity activity = controller.get();
            TerminalActivity.TerminalTabFragment tab = activity.currentTab();
            // Copying the current configuration and changing only orientation and screen size
            // mimics turning the phone.
            android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
            landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            landscape.screenWidthDp = 800;
            landscape.screenHeightDp = 360;
            controller.configurationChange(landscape);
            // Getting the same instance back shows the activity handled the change itself instead
            // of being recreated.
            assertSame(activity, controller.get());
            ViewStack stack = activity.findViewById(R.id.stack);
            assertEquals(2, stack.getChildCount());
            assertSame(tab, activity.currentTab());
            // The tab's "terminal" child fragment is still added, so its session survived the
            // change.
            assertTrue(tab.getChildFragmentManager().findFragmentByTag("terminal").isAdded());
        }
    }

    @Test
    public void recreationRestoresTheCurrentTabAndItsActionBar() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // recreate destroys the activity and builds a new one from its saved state.
            ActivityController<TerminalActivity> controller = twoTabs(server).recreate();
            shadowOf(Looper.getMainLooper()).idle();
            TerminalActivity activity = controller.get();
            ViewStack stack = activity.findViewById(R.id.stack);
            assertEquals(2, stack.getChildCount());
            // Index 1 is the raw-session tab, which was current before recreation.
            assertEquals(1, stack.indexOfChild(stack.getCurrentView()));
            // The restored stack must come back with stack mode off.
            assertFalse(stack.getStackMode());
            assertNotNull(activity.getSupportActionBar());
            // A non-empty menu on the tab's own toolbar shows its action bar was set up again.
            assertTrue(activity.currentTab().getView().<Toolbar>findViewById(R.id.toolbar).getMenu().size() > 0);
        }
    }

    @Test
    public void settingsAndRemoveAdsStartTheirActivities() {
        TerminalActivity activity = launch(launcherIntent());
        // Menu items are passed straight in by id; each getNextStartedActivity call takes the next
        // started intent in order.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_ads));
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
