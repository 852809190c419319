/*
 * A terminal screen for raw TLS connections. When its view is created it builds an
 * SslSocketConnection from the host values and connects at once. dispatchState keeps the
 * certificate from each state's extras for the details menu. It turns the "Untrusted connection"
 * state into a prompt: a full-screen StateFragment while no terminal is shown, otherwise a
 * snackbar. Confirming either one marks the session insecure and reconnects. Profile edits update
 * the echo setting of the running session.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import java.security.cert.Certificate;

public class SslTerminalFragment extends NetworkTerminalFragment {
    Certificate certificate;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onValuesChanged(ContentValues newValues) {
        super.onValuesChanged(newValues);
        // An echo without a value turns it off, as the editor's switch shows it.
        if (session != null && newValues.containsKey("echo"))
            ((SslSocketConnection) session).setEcho(Boolean.TRUE.equals(newValues.getAsBoolean("echo")));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Menu visibility follows the parent fragment, so options show only when the parent's do.
        setMenuVisibility(getParentFragment().isMenuVisible());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the parent is hidden, no menus are inflated at all.
        if (!getParentFragment().getUserVisibleHint()) {
            setUserVisibleHint(false);
            return;
        } else
            setUserVisibleHint(true);
        if (getParentFragment().isMenuVisible())
            inflater.inflate(R.menu.terminal_ssl_fragment, menu);
        // The connected-only items are added only while statusText is empty.
        if (TextUtils.isEmpty(statusText)) {
            inflater.inflate(R.menu.terminal_ssl_fragment_connected, menu);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SslSocketConnection sslsession = new SslSocketConnection();
        sslsession.setHost(ProfileValues.hostOf(hostCallbacks.getValues()));
        sslsession.setPort(ProfileValues.portOf(hostCallbacks.getValues()));
        // Without a stored echo value the session keeps its default, which is off.
        if (hostCallbacks.getValues().getAsBoolean("echo") != null)
            sslsession.setEcho(hostCallbacks.getValues().getAsBoolean("echo"));
        setSession(sslsession);
        // The session is new, for a restored fragment too, so it connects in either case
        sslsession.connect();
    }

    @Override
    public boolean dispatchState(String state, Bundle extras) {
        super.dispatchState(state, extras);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        // Any pending connection poll is dropped each time a state arrives.
        handler.removeCallbacks(connectionPoller);
        if (extras != null) {
            // This is overwritten on every call that has extras; extras without a certificate set
            // it to null.
            certificate = (Certificate) extras.getSerializable("certificate");
        }
        // An empty state still updates the certificate above, but it changes nothing else.
        if (TextUtils.isEmpty(state))
            return false;
        statusText = state;
        // Only this exact text is handled here; any other state returns false and is left to the
        // caller.
        if (state.equals("Untrusted connection")) {
            if (terminalFragment == null) {
                StateFragment stateFragment = new StateFragment();
                stateFragment.setStateText(state);
                stateFragment.setActionListener(new StateFragment.ActionListener() {

                    @Override
                    public void onConfirm() {
                        ((SslSocketConnection) session).setInsecure(true);
                        // setInsecure must come before connect, because the flag is read when
                        // getStateExtras creates the socket.
                        session.connect();
                    }
                });
                Bundle args = new Bundle();
                args.putParcelable("values", hostCallbacks.getValues());
                args.putBundle("extras", extras);
                stateFragment.setArguments(args);
                t.replace(R.id.content_frame, stateFragment, "state");
                // State messages can arrive after the fragment's state has been saved.
                // executePendingTransactions makes the replacement take effect at once.
                t.commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
                return true;
            } else {
                showSnackbar(state, getString(R.string.confirm), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((SslSocketConnection) session).setInsecure(true);
                        session.connect();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_details:
                Intent i = new Intent(getActivity(), DetailsActivity.class);
                // The certificate is null if no state has delivered one.
                i.putExtra("certificate", certificate);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
