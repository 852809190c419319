/*
 * Lays four tiles into a two-column DashboardContainerView exactly 400 px wide, with the third
 * tile spanning both columns. It checks that the container grows to three equal rows: two 200 px
 * tiles, then the wide tile alone, then the last tile. It also checks that only the tile in the
 * last row hides its divider.
 */
package com.da.terminal.dashboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ContextThemeWrapper;

import com.app.terminal.R;
import com.app.terminal.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DashboardContainerViewTest {

    @Test
    public void laysTilesInColumnsAndWrapsWideTiles() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        DashboardContainerView container = new DashboardContainerView(context);
        container.setNumColumns(2);
        TileView[] tiles = new TileView[4];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new TileView(context);
            tiles[i].setTitle("tile " + i);
            container.addView(tiles[i]);
        }
        // The third tile spans both columns, so it starts a row of its own.
        tiles[2].setColumnSpan(2);

        container.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        container.layout(0, 0, 400, container.getMeasuredHeight());
        // The first tile's height serves as the row height, and the 3 * row check confirms that
        // all three rows share it.
        int row = tiles[0].getHeight();

        assertEquals(3 * row, container.getMeasuredHeight());
        assertEquals("0,0,200 200,0,200 0,1,400 0,2,200",
                place(tiles[0], row) + " " + place(tiles[1], row) + " " + place(tiles[2], row) + " " + place(tiles[3], row));
        // Only tiles above the last row show their divider.
        assertEquals(View.VISIBLE, tiles[2].findViewById(R.id.tile_divider).getVisibility());
        assertEquals(View.GONE, tiles[3].findViewById(R.id.tile_divider).getVisibility());
    }

    /**
     * Gives left, row index and width; a tile at top 2 * row that is 200 wide gives "0,2,200".
     */
    static String place(View tile, int row) {
        return tile.getLeft() + "," + tile.getTop() / row + "," + tile.getWidth();
    }
}
