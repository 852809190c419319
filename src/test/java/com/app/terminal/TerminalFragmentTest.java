package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TerminalFragmentTest {
    static class Session extends SessionBase {
        StringBuilder sent = new StringBuilder();

        @Override public void connect() {}
        @Override public void start() {}
        @Override public void disconnect() {}
        @Override public void sendData(String data) { sent.append(data); }
    }

    static class Host implements HostCallbacks {
        ContentValues values = new ContentValues();

        @Override public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {}
        @Override public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {}
        @Override public boolean handleValues(ContentValues values) { return false; }
        @Override public void setValues(ContentValues values) {}
        @Override public ContentValues getValues() { return values; }
        @Override public void startActivityForResult(Intent intent, int requestCode) {}
        @Override public void onMenuItemActionExpand(MenuItem item) {}
        @Override public void onMenuItemActionCollapse(MenuItem item) {}
    }

    @Test
    public void sessionOutputReachesThePageAndCtrlLatchSendsControlBytes() {
        Session session = new Session();
        TerminalFragment fragment = new TerminalFragment();
        fragment.setHostCallbacks(new Host());
        fragment.setConnection(session);
        fragment.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        TerminalFragment.TerminalViewWrapper view = (TerminalFragment.TerminalViewWrapper) fragment.getTerminal();
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, "file://terminal.html");

        session.output.write("\u001b[Hok\u001b[K");
        assertEquals("cp(1, 1);p(\"ok\");elr();sca();window.variable = gcr();", shadowOf(view.webView).getLastEvaluatedJavascript());

        view.ctrlButton = new View(RuntimeEnvironment.getApplication());
        view.ctrlButton.setPressed(true);
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        input.commitText("c", 1);
        input.commitText("d", 1);
        assertEquals("\u0003d", session.sent.toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void specialKeysStripScrollsToTheLastKeyAndCtrlSendsAControlByte() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TerminalActivity activity = TerminalActivityTest.twoTabs(server).get();
            Socket peer = server.accept();
            Toolbar toolbar = activity.currentTab().getView().findViewById(R.id.toolbar);
            assertTrue(TerminalActivityTest.runUntil(5, () -> toolbar.getMenu().findItem(R.id.action_special_keys) != null));
            MenuItem item = toolbar.getMenu().findItem(R.id.action_special_keys);
            item.expandActionView();
            shadowOf(Looper.getMainLooper()).idle();

            SpecialKeysView keys = (SpecialKeysView) item.getActionView();
            View lastKey = keys.findViewById(R.id.key_right);
            assertTrue(keys.getRight() <= toolbar.getWidth());
            assertTrue(lastKey.getRight() > keys.getWidth());
            keys.scrollTo(lastKey.getRight(), 0);
            assertTrue(lastKey.getRight() - keys.getScrollX() <= keys.getWidth());

            View ctrl = keys.findViewById(R.id.key_control);
            ctrl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ctrl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            NetworkTerminalFragment session = (NetworkTerminalFragment) activity.currentTab().getChildFragmentManager().findFragmentByTag("terminal");
            ((View) session.terminalFragment.getTerminal()).onCreateInputConnection(new EditorInfo()).commitText("c", 1);
            peer.setSoTimeout(5000);
            assertEquals(3, peer.getInputStream().read());
        }
    }
}
