package com.da.terminal.dashboard;

import com.google.android.gms.ads.AdSize;

/**
 * Marker entry in the dashboard list, drawn as a large ad row (view type 3).
 */
public class ExtraTile {
    public ExtraTile() {
        AdSize adCenter = AdSize.SMART_BANNER;
    }
}
