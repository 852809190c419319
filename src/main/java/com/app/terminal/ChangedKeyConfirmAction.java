/*
 * Handles confirmation of a changed host key by starting a HostKeyUpdateTask on the fragment with
 * the host and key from the state extras; a ChangedKeyStoreCallback takes over once the task
 * finishes.
 */
package com.app.terminal;

import android.os.Bundle;

class ChangedKeyConfirmAction implements SshTerminalFragment.HostKeyChangedFragment.ChangedKeyListener {
	
	final SshTerminalFragment fragment;
	final Bundle extras;
	
	ChangedKeyConfirmAction(SshTerminalFragment fragment, Bundle extras) {
		this.fragment = fragment;
		this.extras = extras;
	}
	
	@Override
	public void onConfirm() {
		// A new task is made for each confirmation because an AsyncTask can be executed only once.
		this.fragment.hostKeyTask = new SshConnection.HostKeyUpdateTask();
		this.fragment.hostKeyTask.host = this.extras.getString("host");
		this.fragment.hostKeyTask.key = this.extras.getString("key");
		this.fragment.hostKeyTask.callback = new ChangedKeyStoreCallback(this);
		this.fragment.hostKeyTask.execute();
	}
}
