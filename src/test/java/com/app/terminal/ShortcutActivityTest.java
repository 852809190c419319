/*
 * Drives ShortcutActivity under Robolectric by handing it connection values directly, then checks
 * what ShortcutManager reports as pinned. open starts the activity with a create-shortcut intent.
 * pinned queries the manager on every call, so each assertion sees the state after the latest
 * action. The tests cover a named bookmark, values holding a password that raise a warning dialog,
 * and a shared stream whose provider has no row.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ShortcutActivityTest {
    ShortcutActivity open() {
        return Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
    }

    List<ShortcutInfo> pinned() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void tappedBookmarkIsPinnedAsAShortcutThatViewsItsUri() {
        ShortcutActivity activity = open();
        // fromUri turns the ssh URI into connection values; the added name becomes the shortcut's
        // short label.
        ContentValues values = ConnectionUtils.fromUri(Uri.parse("ssh://pi@example.org:2222"));
        values.put("name", "Pi");
        activity.setValues(values);

        assertEquals(1, pinned().size());
        ShortcutInfo shortcut = pinned().get(0);
        assertEquals("Pi", shortcut.getShortLabel().toString());
        Intent intent = shortcut.getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("example.org", intent.getData().getHost());
        // The user name from the URI's authority is expected back as a "login" query parameter in
        // the pinned intent's data.
        assertEquals("pi", intent.getData().getQueryParameter("login"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainPasswordIsWarnedAboutAndDiscardLeavesItOut() {
        ShortcutActivity activity = open();
        ContentValues values = ConnectionUtils.fromUri(Uri.parse("ssh://pi@example.org"));
        values.put("password", "secret");
        activity.setValues(values);
        // Nothing is pinned while the warning is open; pinning waits for the dialog's answer.
        assertTrue(pinned().isEmpty());

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the discard choice; after the looper idles, exactly one shortcut
        // exists and its data URI must not hold the password.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pinned().size());
        assertFalse(pinned().get(0).getIntent().getData().toString().contains("secret"));
    }

    @Test
    public void aSharedItemWithoutARowOpensTheChooser() {
        Robolectric.setupContentProvider(SFTPTest.EmptyProvider.class, "com.app.terminal.test");
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, SFTPTest.EmptyProvider.ITEM)).setup().get();
        // With no matching row the activity stays open instead of finishing, which the test takes
        // as the chooser being shown.
        assertFalse(activity.isFinishing());
    }
}
