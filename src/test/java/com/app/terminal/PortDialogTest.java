/*
 * Checks PortDialog's filtering inside a SettingsActivity. Typing a name narrows the adapter to
 * matching service entries and keeps OK disabled. Typing a number restores the full port list and
 * enables OK, whose click reports the port and a detail string to the callback. settle bridges the
 * Filter's worker thread and the main looper.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PortDialogTest {

    /** Filtering runs on the Filter's worker thread and publishes on the main looper. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms sleep, about 5 s. It asserts nothing itself, so callers
        // check afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void filtersServicesByNameAndTakesPortsByNumber() throws InterruptedException {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        // The dialog opens with port 22; the callback records each choice as "port = detail".
        PortDialog dialog = new PortDialog(activity, 22, (port, detail) -> chosen.add(port + " = " + detail));
        EditText field = dialog.dialog.findViewById(R.id.string);
        PortDialog.PortAdapter adapter = (PortDialog.PortAdapter) ((RecyclerView) dialog.dialog.findViewById(R.id.list)).getAdapter();

        // A name lists the services of R.raw.services whose name holds it; OK stays off.
        field.setText("SSH");
        // entries stays null until the first filter result is published on the main looper.
        settle(() -> adapter.entries != null);
        List<String> ports = new ArrayList<>();
        for (ServiceRegistry.ServiceEntry entry : adapter.entries) {
            ports.add(entry.port);
        }
        // The expected ports follow from which entries in R.raw.services have a name containing
        // "SSH".
        assertEquals("[22, 2222]", ports.toString());
        assertFalse(dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // A number shows every port again and is handed back with its service name.
        field.setText("443");
        settle(() -> dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // 65536 items are every port from 0 to 65535.
        assertEquals(65536, adapter.getItemCount());
        assertTrue(dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail pairs the number with its service name in parentheses.
        assertEquals("[443 = 443 (https)]", chosen.toString());
    }
}
