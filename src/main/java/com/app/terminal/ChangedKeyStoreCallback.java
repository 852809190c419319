/*
 * Runs after a confirmed changed key is stored: it copies the key into the profile values and the
 * session config, then calls connect on the session again.
 */
package com.app.terminal;

class ChangedKeyStoreCallback implements SshConnection.HostKeyUpdateTask.HostKeyUpdateListener {
	
	final ChangedKeyConfirmAction confirmAction;
	
	ChangedKeyStoreCallback(ChangedKeyConfirmAction confirmAction) {
		this.confirmAction = confirmAction;
	}
	
	@Override
	public void onHostKeyStored() {
		this.confirmAction.fragment.hostCallbacks.getValues().put("host_key_known", this.confirmAction.extras.getString("key"));
		((SshSessionConfig) this.confirmAction.fragment.session).setKnownHostKey(this.confirmAction.extras.getString("key"));
		this.confirmAction.fragment.session.connect();
	}

}
