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

import java.security.cert.Certificate;

public class SslTerminalFragment extends NetworkTerminalFragment {
    Certificate certificate;

    @Override
    public View a(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.a(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onValuesChanged(ContentValues newValues) {
        super.onValuesChanged(newValues);
        if (session != null && newValues.containsKey("echo"))
            ((SslSocketConnection) session).setEcho2(newValues.getAsBoolean("echo"));
    }

    @Override
    public void a(Context context) {
        super.a(context);
        i(y().O());
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        if (!y().G()) {
            k(false);
            return;
        } else
            k(true);
        if (y().O())
            inflater.inflate(R.menu.terminal_ssl_fragment, menu);
        if (TextUtils.isEmpty(statusText)) {
            inflater.inflate(R.menu.terminal_ssl_fragment_connected, menu);
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        SslSocketConnection sslsession = new SslSocketConnection();
        sslsession.setHost(ProfileValues.hostOf(hostCallbacks.getValues()));
        sslsession.setPort(ProfileValues.portOf(hostCallbacks.getValues()));
        if (hostCallbacks.getValues().getAsBoolean("echo") != null)
            sslsession.setEcho2(hostCallbacks.getValues().getAsBoolean("echo"));
        setSession(sslsession);
        if (savedInstanceState == null)
            sslsession.connect2();
    }

    @Override
    public boolean dispatchState(String state, Bundle extras) {
        super.dispatchState(state, extras);
        b.j.a.o t = n().a();
        handler.removeCallbacks(connectionPoller);
        if (extras != null) {
            certificate = (Certificate) extras.getSerializable("certificate");
        }
        if (TextUtils.isEmpty(state))
            return false;
        statusText = state;
        if (state.equals("Untrusted connection")) {
            if (terminalFragment == null) {
                StateFragment stateFragment = new StateFragment();
                stateFragment.setStateText(state);
                stateFragment.setActionListener(new StateFragment.ActionListener() {

                    @Override
                    public void onConfirm() {
                        ((SslSocketConnection) session).setInsecure(true);
                        session.connect2();
                    }
                });
                Bundle b = new Bundle();
                b.putParcelable("values", hostCallbacks.getValues());
                b.putBundle("extras", extras);
                stateFragment.m(b);
                t.b(R.id.content_frame, stateFragment, "state");
                t.b();
                n().b();
                return true;
            } else {
                String cText = state;
                String cAction = c(R.string.confirm);
                showSnackbar(cText, cAction, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((SslSocketConnection) session).setInsecure(true);
                        session.connect2();
                        session.start2();
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean b(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_details:
                Intent i = new Intent(h(), DetailsActivity.class);
                i.putExtra("certificate", certificate);
                a(i);
                return true;
            default:
                return super.b(item);
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
