package com.app.terminal;

import android.content.ContentValues;
import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity, which lets tab fragments observe values, save and restore
 * them, start activities for a result and follow menu expansion.
 */
public interface HostCallbacks {
    void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer);
    void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer);
    boolean handleValues(ContentValues values);
    void setValues(ContentValues values);
    ContentValues getValues();
    void startActivityForResult(Intent intent, int requestCode);
    void onMenuItemActionExpand(MenuItem item);
    void onMenuItemActionCollapse(MenuItem item);

    /**
     * A terminal child has made its view: a host with an app bar hands it on.
     */
    default void bind(Fragment fragment) {
    }

    /**
     * A terminal child is resumed.
     */
    default void setActiveFragment(Fragment fragment) {
    }
}
