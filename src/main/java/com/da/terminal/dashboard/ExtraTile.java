package com.da.terminal.dashboard;

import com.google.android.gms.ads.e_2;

/**
 * Marker entry in the dashboard list, drawn as a large ad row (view type 3).
 */
public class ExtraTile {
    public ExtraTile() {
        e_2 adCenter = e_2.g;
    }
}
