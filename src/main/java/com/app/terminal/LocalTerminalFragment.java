/*
 * Hosts a local shell terminal: on view creation it builds a LocalTerminalAdapter from the
 * profile's shell, row and column values, installs it as the session and connects. It also keeps
 * the autocompletion option in step across the options menu item, the terminal view wrapper and
 * the stored profile values, and logs each toggle to analytics.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LocalTerminalFragment extends NetworkTerminalFragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onValuesChanged(ContentValues contentValues) {
        super.onValuesChanged(contentValues);
        // Pushes a changed autocompletion value to the terminal view as soon as the profile values
        // change; nothing happens before the terminal fragment exists.
        if (this.terminalFragment != null && contentValues.containsKey("autocompletion")) {
            ((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(contentValues.getAsBoolean("autocompletion"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onHiddenChanged(getParentFragment().isMenuVisible());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is inflated only while the parent fragment is visible to the user; otherwise
        // this fragment's menu is hidden.
        if (!getParentFragment().getUserVisibleHint()) {
            setMenuVisibility(false);
            return;
        }
        setMenuVisibility(true);
        menuInflater.inflate(com.app.terminal.R.menu.terminal_local_fragment, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Size and shell are set before setSession and connect, because setSize only stores values
        // that the process reads when it starts.
        LocalTerminalAdapter localTerminalAdapter = new LocalTerminalAdapter(getActivity());
        localTerminalAdapter.setShellCommand(ProfileValues.shellOf(this.hostCallbacks.getValues()));
        localTerminalAdapter.setSize(ProfileValues.rowCount(this.hostCallbacks.getValues()), ProfileValues.columnCount(this.hostCallbacks.getValues()));
        setSession(localTerminalAdapter);
        // The adapter is new, for a restored fragment too, so it connects in either case
        localTerminalAdapter.connect();
    }

    @Override
    public boolean dispatchState(String state, Bundle extras) {
        super.dispatchState(state, extras);
        // An empty state re-applies the stored autocompletion setting to the terminal view.
        if (TextUtils.isEmpty(state) && this.terminalFragment != null && this.hostCallbacks.getValues().get("autocompletion") != null) {
            ((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(this.hostCallbacks.getValues().getAsBoolean("autocompletion"));
        }
        // Any pending connectionPoller callback is cancelled on every state change.
        this.handler.removeCallbacks(this.connectionPoller);
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.app.terminal.R.id.menu_autocompletion);
        if (item != null) {
            // A missing key shows the item unchecked.
            item.setChecked(this.hostCallbacks.getValues().get("autocompletion") == null ? false : this.hostCallbacks.getValues().getAsBoolean("autocompletion").booleanValue());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean value;
        if (menuItem.getItemId() != com.app.terminal.R.id.menu_autocompletion) {
            return super.onOptionsItemSelected(menuItem);
        }
        // isChecked still holds the state before this selection, so the new value is its opposite;
        // both the terminal and the stored value change only when a terminal fragment exists. The
        // check mark itself is not set here; onPrepareOptionsMenu reads the stored value the next
        // time the menu is prepared.
        if (menuItem.isChecked()) {
            if (this.terminalFragment != null) {
                ((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(false);
                this.hostCallbacks.getValues().put("autocompletion", false);
            }
        } else {
            if (this.terminalFragment != null) {
                ((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(true);
                this.hostCallbacks.getValues().put("autocompletion", true);
            }
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        // Logs the new value, the opposite of the item's checked state.
        if (!menuItem.isChecked()) {
            value = true;
        } else {
            value = false;
        }
        bundle.putBoolean("value", value);
        firebaseAnalytics.logEvent("terminal_feature_ac", bundle);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }
}
