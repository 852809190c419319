/*
 * Tests the session screens inside a Host activity whose Tab fragment plays the part of the
 * terminal tab. Each test starts a session fragment through Tab.start, then waits on the states
 * Tab records or on the child fragments the session shows under the tags state, login and
 * terminal. waitFor polls a condition while idling the main looper, so work that session threads
 * post there is handled. The servers are plain ServerSockets, the TLS socket from SessionTest, or
 * an Apache SSHD server that startSshServer sets up and the After method stops.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLServerSocket;

/**
 * The session screens hosted as TerminalActivity's tab hosts them: a parent fragment that is the
 * HostCallbacks and state listener, gives the child its values, app bar and terminal listener and
 * adds it under "terminal". Servers run on 127.0.0.1 only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionScreensTest {
    /**
     * Only tests that call startSshServer set it; the After method stops it.
     */
    SshServer sshd;

    @After
    public void stopServer() throws Exception {
        if (sshd != null) sshd.stop(true);
    }

    /**
     * Records every state the session reports into states, in order, so tests can count them and
     * index into the list.
     */
    public static class Tab extends Fragment implements HostCallbacks, LooperSession.StateListener {
        ContentValues values;
        AppBarLayout appBar;
        final List<String> states = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A vertical layout: an app bar holding a toolbar with R.id.toolbar, then a frame with
            // R.id.content that receives the session fragment.
            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.VERTICAL);
            appBar = new AppBarLayout(getActivity());
            Toolbar toolbar = new Toolbar(getActivity());
            toolbar.setId(R.id.toolbar);
            appBar.addView(toolbar, new AppBarLayout.LayoutParams(-1, -2));
            root.addView(appBar);
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setId(R.id.content);
            root.addView(frame, new LinearLayout.LayoutParams(-1, -1));
            return root;
        }

        /** As TerminalTabFragment.startSession and attachTerminal do. */
        NetworkTerminalFragment start(NetworkTerminalFragment session, ContentValues values) {
            this.values = values;
            // The history task gets its own copy, so it does not hold the values object the tab
            // keeps.
            new HistoryUpdateTask(getActivity()).execute(new ContentValues(values));
            // The host, the values argument, the app bar and an empty terminal listener are all
            // set before the fragment is added, so they are in place when it is created.
            session.setHostCallbacks(this);
            Bundle transfer = new Bundle();
            transfer.putParcelable("values", values);
            session.setArguments(transfer);
            session.setAppBarLayout(appBar);
            session.setTerminalListener(new TerminalFragment.Listener() {
            });
            // replace drops any earlier session in the frame. Committing now makes the session and
            // its child fragments reachable by the test as soon as start returns.
            getChildFragmentManager().beginTransaction().replace(R.id.content, session, "terminal").commitNowAllowingStateLoss();
            return session;
        }

        /**
         * A null state is stored too; tests assert on it as the sign of a connected session.
         */
        @Override public void onStateChanged(String state, Bundle extras) { states.add(state); }
        @Override public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) { }
        @Override public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) { }
        @Override public boolean handleValues(ContentValues values) { return false; }
        @Override public void setValues(ContentValues values) { this.values = values; }
        @Override public ContentValues getValues() { return values; }
        @Override public void onMenuItemActionExpand(MenuItem item) { }
        @Override public void onMenuItemActionCollapse(MenuItem item) { }
    }

    public static class Host extends AppCompatActivity {
        /**
         * Created with the activity and added under the tag tab in onCreate.
         */
        Tab tab = new Tab();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it applies to the AppCompat views the tab
            // creates.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            // commitNow runs onCreateView at once, so appBar exists before any test calls start.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "tab").commitNow();
        }
    }

    /**
     * Each test gets a freshly set-up activity, so the tab is created and resumed before the test
     * body runs.
     */
    Tab tab = Robolectric.buildActivity(Host.class).setup().get().tab;

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds and then fails with timed out. Each round idles
        // the main looper so results posted from session threads are delivered.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ContentValues uri(String uri) {
        return ConnectionUtils.fromUri(ConnectionUtils.parseUri(uri));
    }

    static Fragment child(NetworkTerminalFragment session, String tag) {
        return session.getChildFragmentManager().findFragmentByTag(tag);
    }

    int startSshServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.start();
        return sshd.getPort();
    }

    @Test
    public void connectingThenTerminalOnSuccess() throws Exception {
        // A server that says nothing keeps the SSH session connecting.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The socket accepts connections but never sends anything, so the SSH handshake cannot
        // progress.
        NetworkTerminalFragment ssh = tab.start(new SshTerminalFragment(), uri("ssh://user@127.0.0.1:" + silent.getLocalPort() + "?password=pw"));
        waitFor(() -> tab.states.contains("Connecting"));
        // Advances the looper clock by one second, after which the connecting screen must still be
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(child(ssh, "state") instanceof ConnectingFragment);
        // Cancel on the connecting screen must lead to the default state screen.
        child(ssh, "state").onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        waitFor(() -> child(ssh, "state") instanceof DefaultStateFragment);
        silent.close();

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A new raw session replaces the ssh one in the same frame.
        NetworkTerminalFragment raw = tab.start(new RawTerminalFragment(), uri("raw://127.0.0.1:" + server.getLocalPort()));
        waitFor(() -> child(raw, "terminal") != null);
        assertTrue(child(raw, "terminal") instanceof TerminalFragment);
        // A connected raw session shows no status text; null counts as empty.
        assertEquals("", raw.statusText == null ? "" : raw.statusText);
        server.close();
    }

    /** The session screen as the system brings it back from saved state, in place of the old one. */
    NetworkTerminalFragment restore(NetworkTerminalFragment old, NetworkTerminalFragment fresh) {
        fresh.setInitialSavedState(tab.getChildFragmentManager().saveFragmentInstanceState(old));
        return tab.start(fresh, tab.values);
    }

    @Test
    public void restoredRawSessionConnectsAgain() throws Exception {
        // Backlog 2 leaves room for the restored screen's second connection next to the first.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        NetworkTerminalFragment raw = tab.start(new RawTerminalFragment(), uri("raw://127.0.0.1:" + server.getLocalPort()));
        waitFor(() -> child(raw, "terminal") != null);
        NetworkTerminalFragment restored = restore(raw, new RawTerminalFragment());
        // Four states are expected: Connecting and null for the first screen, then the same pair
        // for the restored one. A null fourth state means the restored screen reconnected.
        waitFor(() -> tab.states.size() == 4);
        assertNull(tab.states.get(3));
        assertTrue(child(restored, "terminal") instanceof TerminalFragment);
        server.close();
    }

    @Test
    public void restoredLocalSessionConnectsAgain() throws Exception {
        ContentValues local = new ContentValues();
        // Only the protocol is set; a local shell needs no host.
        local.put("protocol", "terminal");
        NetworkTerminalFragment shell = tab.start(new LocalTerminalFragment(), local);
        waitFor(() -> child(shell, "terminal") != null);
        restore(shell, new LocalTerminalFragment());
        waitFor(() -> tab.states.size() == 4);
        assertNull(tab.states.get(3));
    }

    @Test
    public void rawEchoWithoutValueLeavesTheSessionRunning() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        NetworkTerminalFragment raw = tab.start(new RawTerminalFragment(), uri("raw://127.0.0.1:" + server.getLocalPort() + "?echo=true"));
        // An echo key with a null value arrives once before the session is connected and once
        // after, with wrap and keepalive also null. There is no assertion, so the test passes as
        // long as neither call throws.
        ContentValues changed = new ContentValues();
        changed.putNull("echo");
        raw.onValuesChanged(changed);
        waitFor(() -> child(raw, "terminal") != null);
        changed.putNull("wrap");
        changed.putNull("keepalive");
        raw.onValuesChanged(changed);
        server.close();
    }

    @Test
    public void closedScreenStopsPollingAndEndsItsSessionThread() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        NetworkTerminalFragment ssh = tab.start(new SshTerminalFragment(), uri("ssh://user@127.0.0.1:" + silent.getLocalPort() + "?password=pw"));
        waitFor(() -> tab.states.contains("Connecting"));
        // The screen is removed while it is still connecting. This must cancel its connection
        // poller and end the session thread.
        tab.getChildFragmentManager().beginTransaction().remove(ssh).commitNow();
        // Four seconds of looper time let any poll that was still scheduled run if it was not
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(ssh.handler.hasCallbacks(ssh.connectionPoller));
        // Waits up to 5 seconds for the thread to end.
        ssh.session.thread.join(5000);
        assertFalse(ssh.session.thread.isAlive());
        silent.close();
    }

    @Test
    public void errorWithRetryOnRefusedPort() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Once the socket is closed nothing listens on its port, so the connection is refused.
        closed.close();
        NetworkTerminalFragment raw = tab.start(new RawTerminalFragment(), uri("raw://127.0.0.1:" + closed.getLocalPort()));
        waitFor(() -> child(raw, "state") instanceof DefaultStateFragment);
        // Connecting, then the error state with its retry.
        assertEquals(2, tab.states.size());

        child(raw, "state").onOptionsItemSelected(new RoboMenuItem(R.id.menu_retry));
        // Retry must report Connecting again and then the same error state as the first attempt.
        waitFor(() -> tab.states.size() == 4);
        assertEquals("Connecting", tab.states.get(2));
        assertEquals(tab.states.get(1), tab.states.get(3));
    }

    @Test
    public void loginFormWhenUriHasNoUser() throws Exception {
        int port = startSshServer();
        // Without a user in the URI the login form is shown and no connection starts, so no state
        // has been reported yet.
        NetworkTerminalFragment ssh = tab.start(new SshTerminalFragment(), uri("ssh://127.0.0.1:" + port));
        Fragment login = child(ssh, "login");
        assertTrue(login instanceof LoginFragment);
        assertTrue(tab.states.isEmpty());

        ((EditText) login.getView().findViewById(R.id.login)).setText("user");
        ((EditText) login.getView().findViewById(R.id.password)).setText("secret");
        // Submitting the form connects with the typed login and password.
        login.onOptionsItemSelected(new RoboMenuItem(R.id.menu_log_in));
        // The typed login reaches the server: it authenticates, then asks about its host key.
        waitFor(() -> tab.states.size() == 2);
        assertEquals("Unknown host key", tab.states.get(1));
    }

    @Test
    public void loginFormAlsoResumesAsADialog() {
        // Shown as a dialog through the tab's fragment manager rather than as a child of a session
        // screen.
        LoginFragment login = new LoginFragment();
        login.setArguments(new Bundle());
        login.show(tab.getFragmentManager(), "login dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isResumed());
        assertTrue(login.getDialog().isShowing());
    }

    @Test
    public void newHostKeyIsConfirmedStoredAndConnected() throws Exception {
        int port = startSshServer();
        NetworkTerminalFragment ssh = tab.start(new SshTerminalFragment(), uri("ssh://user@127.0.0.1:" + port + "?password=secret"));
        waitFor(() -> child(ssh, "state") instanceof SshTerminalFragment.UnknownHostKeyFragment);
        Fragment confirm = child(ssh, "state");
        // The fingerprint view must show colon-separated text.
        assertTrue(((android.widget.TextView) confirm.getView().findViewById(R.id.fingerprint)).getText().toString().contains(":"));

        confirm.onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
        waitFor(() -> child(ssh, "terminal") != null);
        // The history row for the host must hold the same host_key_known value that the tab's
        // values now carry, so confirming wrote the key to both places.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.da.terminal.provider/history"), null, "host=?", new String[]{"127.0.0.1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(tab.values.getAsString("host_key_known"), c.getString(c.getColumnIndexOrThrow("host_key_known")));
        }
    }

    @Test
    @Config(shadows = SessionTest.ShadowSSLCertificateSocketFactory.class)
    public void untrustedCertificateIsConfirmedThenDetailsShown() throws Exception {
        SSLServerSocket server = SessionTest.tlsServer();
        // Accepts up to three connections and holds each one until the client sends a byte or
        // closes. Errors, such as after the server is closed, are ignored.
        new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read();
                } catch (Exception e) {
                }
            }
        }).start();

        NetworkTerminalFragment ssl = tab.start(new SslTerminalFragment(), uri("ssl://127.0.0.1:" + server.getLocalPort()));
        // StateFragment is the warning screen that the untrusted certificate brings up.
        waitFor(() -> child(ssl, "state") instanceof StateFragment);
        assertEquals("Untrusted connection", ssl.statusText);
        // No certificate yet: the warning's overflow offers no details.
        assertNull(sslMenu(ssl).findItem(R.id.menu_details));

        // Confirming reconnects while accepting the certificate, which must reach the terminal.
        child(ssl, "state").onOptionsItemSelected(new RoboMenuItem(R.id.menu_confirm));
        waitFor(() -> child(ssl, "terminal") != null);

        // With a certificate now known, the details item appears.
        assertNotNull(sslMenu(ssl).findItem(R.id.menu_details));
        ssl.onOptionsItemSelected(new RoboMenuItem(R.id.menu_details));
        // The recorded intent is turned into a real DetailsActivity to check that it shows the
        // certificate fragment with a certificate and a view.
        Intent details = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        CertificateFragment certificate = (CertificateFragment) activity.getSupportFragmentManager().findFragmentByTag("certificate");
        assertNotNull(certificate.certificate);
        assertTrue(certificate.getView() != null);

        // An echo without a value leaves the session running; a restored screen connects again.
        ContentValues changed = new ContentValues();
        changed.putNull("echo");
        ssl.onValuesChanged(changed);
        // The restored screen must connect again and once more report Untrusted connection.
        NetworkTerminalFragment restored = restore(ssl, new SslTerminalFragment());
        waitFor(() -> "Untrusted connection".equals(restored.statusText));
        server.close();
    }

    /**
     * Builds the options menu as the host would, so tests can check which items the session adds
     * to it.
     */
    Menu sslMenu(NetworkTerminalFragment ssl) {
        Menu menu = new MenuBuilder(tab.getActivity());
        ssl.onCreateOptionsMenu(menu, tab.getActivity().getMenuInflater());
        return menu;
    }
}
