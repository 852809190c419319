package com.app.terminal;

import android.os.Bundle;

class ChangedKeyConfirmAction implements SshTerminalFragment.HostKeyChangedFragment.ChangedKeyListener {
	
	final SshTerminalFragment fragment;
	final Bundle bundle;
	
	ChangedKeyConfirmAction(SshTerminalFragment fragment, Bundle bundle) {
		this.fragment = fragment;
		this.bundle = bundle;
	}
	
	@Override
	public void onConfirm() {
		// The task is held by the fragment while the replacement key overwrites the stored one.
		this.fragment.hostKeyTask = new SshConnection.HostKeyUpdateTask();
		this.fragment.hostKeyTask.host = this.bundle.getString("host");
		this.fragment.hostKeyTask.key = this.bundle.getString("key");
		this.fragment.hostKeyTask.callback = new ChangedKeyStoreCallback(this);
		this.fragment.hostKeyTask.execute();
	}
}
