/*
 * Empty marker entry that the dashboard adapter shows as a standard-size ad row.
 */
package com.da.terminal.dashboard;

public class AdItem {

    public AdItem() {
    }
}
