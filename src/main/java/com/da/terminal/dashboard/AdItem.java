package com.da.terminal.dashboard;

import com.google.android.gms.ads.e_2;

/**
 * Marker entry in the dashboard list, drawn as a normal ad row (view type 2).
 */
public class AdItem {

    public AdItem() {
        e_2 adCenter = e_2.g;
    }
}
