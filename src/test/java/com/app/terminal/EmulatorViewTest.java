package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class EmulatorViewTest {
    /** A session as the view sees it: what it is sent and the size it is given. */
    static class Session extends TerminalAdapter {
        StringBuilder sent = new StringBuilder();
        String size;

        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public void reset() {}
        @Override public void setSize(int rows, int columns) { size = rows + "x" + columns; }
        @Override public void write(String str) { sent.append(str); }
    }

    EmulatorView view;
    Session session = new Session();

    @Before
    public void loadPage() {
        view = new EmulatorView(RuntimeEnvironment.getApplication(), null);
        view.setAdapter(session);
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, "file://terminal.html");
    }

    String page() {
        return shadowOf(view.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void sessionOutputBecomesThePageScript() {
        session.listener.onOutput("\u001b]0;title\u0007\u001b[2J\u001b[Hok\r\n\u001b[1;31mred\u001b[0m\u001b[K\u001b[3;5r\u001b[2A\u001b[2L\u001b[P");
        assertEquals("ed();cp(1, 1);p(\"ok\");cr();p(\"\\n\");bold=true;tc=\"#cd0000\";p(\"red\");tc=\"\";bc=\"\";bold=false;ri();"
                + "elr();sr(3, 5);cm(-2, 0);il(2);dc(1);sca();window.variable = gcr();", page());

        session.listener.onOutput("\u001b[?1049h\u001b[7;2H\u001b[7mx\u001b[?1049l");
        assertEquals("ba();cp(7, 2);inverse=true;p(\"x\");bn();sc();sca();window.variable = gcr();", page());
    }

    @Test
    public void sequenceSplitAcrossReadsWaitsForItsEnd() {
        session.listener.onOutput("a\u001b[1");
        assertEquals("p(\"a\");sca();window.variable = gcr();", page());
        session.listener.onOutput("0;4Hb");
        assertEquals("cp(10, 4);p(\"b\");sca();window.variable = gcr();", page());
    }

    @Test
    public void keysReachTheSessionAsTerminalBytes() {
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        input.commitText("ls", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.deleteSurroundingText(1, 0);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        view.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        view.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
        assertEquals("ls\r\u007f\u001bOA\u001b[15~\u0003", session.sent.toString());
    }

    @Test
    public void doubleTapSendsTabToTheSession() {
        view.onDoubleTap(null);
        assertEquals("\t", session.sent.toString());
    }

    @Test
    public void newAdapterTakesOverOutputAndSize() {
        Session next = new Session();
        view.setAdapter(next);
        assertNull(session.listener);
        view.setTerminalSize(30, 100);
        assertEquals("30x100", next.size);
        next.listener.onOutput("z");
        assertEquals("bn();sc();p(\"z\");sca();window.variable = gcr();", page());
    }
}
