package com.app.terminal;

import android.content.ContentValues;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Implemented by the host activity, which lets tab fragments observe values, save and restore
 * them, start activities for a result and follow menu expansion.
 */
public interface HostCallbacks {
    void addListener(TerminalActivity.TerminalTabFragment.ValuesObserver listener);
    void removeListener(TerminalActivity.TerminalTabFragment.ValuesObserver listener);
    boolean saveValues(ContentValues values);
    void restoreValues(ContentValues values);
    ContentValues getValues();
    void startIntentForResult(Intent intent, int code);
    void onMenuItemActionExpand(MenuItem item);
    void onMenuItemActionCollapse(MenuItem item);
}
