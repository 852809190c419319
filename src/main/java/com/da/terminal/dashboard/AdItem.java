package com.da.terminal.dashboard;

import com.google.android.gms.ads.AdSize;

/**
 * Marker entry in the dashboard list, drawn as a normal ad row (view type 2).
 */
public class AdItem {

    public AdItem() {
        AdSize adCenter = AdSize.SMART_BANNER;
    }
}
