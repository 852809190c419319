/*
 * Empty marker entry that the dashboard adapter shows as a large ad row.
 */
package com.da.terminal.dashboard;

public class ExtraTile {
    public ExtraTile() {
    }
}
