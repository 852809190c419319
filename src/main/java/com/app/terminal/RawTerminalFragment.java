package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class RawTerminalFragment extends NetworkTerminalFragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onValuesChanged(ContentValues contentValues) {
        super.onValuesChanged(contentValues);
        // A changed "echo" value is pushed to the live session, which must be a TerminalConnection
        // here. An echo without a value turns it off, as the editor's switch shows it.
        if (this.session != null && contentValues.containsKey("echo")) {
            ((TerminalConnection) this.session).setEcho(Boolean.TRUE.equals(contentValues.getAsBoolean("echo")));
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
        if (!getParentFragment().getUserVisibleHint()) {
            setMenuVisibility(false);
            return;
        }
        setMenuVisibility(true);
        menuInflater.inflate(com.app.terminal.R.menu.terminal_raw_fragment, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        TerminalConnection terminalConnection = new TerminalConnection();
        terminalConnection.setHost(ProfileValues.hostOf(this.hostCallbacks.getValues()));
        terminalConnection.setPort(ProfileValues.portOf(this.hostCallbacks.getValues()));
        // Echo is set only when the profile stores "echo"; otherwise the connection keeps its own
        // default.
        if (this.hostCallbacks.getValues().getAsBoolean("echo") != null) {
            terminalConnection.setEcho(this.hostCallbacks.getValues().getAsBoolean("echo").booleanValue());
        }
        setSession(terminalConnection);
        // The connection is new, for a restored fragment too, so it connects in either case
        terminalConnection.connect();
    }

    @Override
    public boolean dispatchState(String state, Bundle extras) {
        super.dispatchState(state, extras);
        // Runs after the base class has handled the state, and drops any pending connectionPoller
        // run.
        this.handler.removeCallbacks(this.connectionPoller);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }
}
