/*
 * Launches the settings screen under Robolectric and checks both what it shows and what its switch
 * changes. It collects the tiles of the first dashboard category, keyed by each tile's "key"
 * extra, and checks their order. It then taps the ctrl switch and expects the static flag, the
 * stored "Globals" preference and the switch's checked state to flip together.
 */
package com.app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.da.terminal.dashboard.DashboardContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SettingsActivityTest {

    @Test
    public void showsSettingTilesAndSwitchWritesGlobals() {
        Context app = RuntimeEnvironment.getApplication();
        // Started the way TerminalActivity's menu starts it.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN, null, app, SettingsActivity.class)).setup().get();
        // Runs work queued on the main looper during setup, so the list has its rows before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.dashboard_container);
        ViewGroup content = list.getChildAt(0).findViewById(R.id.category_content);
        // A LinkedHashMap keeps insertion order, so the keySet string lists the tiles in the order
        // they sit in the layout.
        Map<String, View> tiles = new LinkedHashMap<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View tile = content.getChildAt(i);
            tiles.put(((DashboardContainerView.TileContainerView) tile).getTile().extras.getString("key"), tile);
        }
        assertEquals("[unencrypted, ctrl, overscroll_arrows, privacy]", tiles.keySet().toString());

        boolean before = AppSettings.longTapCtrl;
        tiles.get("ctrl").performClick();
        assertEquals(!before, AppSettings.longTapCtrl);
        // The default passed to getBoolean is the old value, so this check also fails if the key
        // was never written.
        assertEquals(!before, app.getSharedPreferences("Globals", Context.MODE_PRIVATE).getBoolean("longTapCtrl", before));
        assertTrue(before != ((androidx.appcompat.widget.SwitchCompat) tiles.get("ctrl").findViewById(R.id.value)).isChecked());
    }
}
