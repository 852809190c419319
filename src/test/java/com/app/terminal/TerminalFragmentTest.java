package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TerminalFragmentTest {
    static class Session extends SessionBase {
        StringBuilder sent = new StringBuilder();

        @Override public void connect2() {}
        @Override public void start2() {}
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
        fragment.setSession(new Host());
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
}
