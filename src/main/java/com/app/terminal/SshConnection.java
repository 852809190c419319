package com.app.terminal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Wraps a JSch session, keeping track of its socket and checking host keys
 * against an expected key or the keys stored with bookmarks and history.
 */
public class SshConnection {
	JSch jsch = null;
	String password = null;
	Identity identity = null;
	Session session = null;
	Socket socket = null;
	// set while a blocking connect is in progress, so disconnect() can abort it
	boolean connecting = false;
	
	/**
	 * Stores an accepted host key with all bookmarks and history entries of its host.
	 */
	public static class HostKeyUpdateTask extends AsyncTask<Void, Void, Void> {
		String host = null;
		String key = null;
		
		public static interface HostKeyUpdateListener {
			public void onHostKeyStored();
		}
		
		HostKeyUpdateListener callback = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			ContentValues values = new ContentValues();
			values.put("host_key_known", this.key);
			AppSettings.database.update("bookmarks", values, "host=?", new String[] { this.host });
			AppSettings.database.update("history", values, "host=?", new String[] { this.host });
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (callback != null) callback.onHostKeyStored();
		}
	}
	
	/**
	 * Initialize a connection with given credentials
	 * @param jsch A JSch object (may be null)
	 * @param login SSH login
	 * @param host SSH host (hostname or IP address)
	 * @param port SSH port
	 * @param known_key Expected encoded host key, or empty to look it up in the stored bookmarks and history
	 * @throws JSchException
	 */
	SshConnection(JSch jsch, final String login, final String host, final int port, final String known_key) throws JSchException {
		// A caller may share one JSch instance across connections; otherwise each connection gets
		// its own, which also holds the identities added by setIdentity.
		if (jsch == null) this.jsch = new JSch(); else this.jsch = jsch;
		
		this.session = this.jsch.getSession(login, host, port);
		this.session.setSocketFactory(new SocketFactory() {
			@Override
			public InputStream getInputStream(Socket socket) throws IOException {
				return socket.getInputStream();
			}
			@Override
			public OutputStream getOutputStream(Socket socket) throws IOException {
				return socket.getOutputStream();
			}
			@Override
			public Socket createSocket(String hostname, int port) throws IOException {
				InetSocketAddress sockaddr = new InetSocketAddress(hostname, port);
				// The socket is kept on the instance so disconnect() can close it while connect()
				// below is still blocking.
				SshConnection.this.socket = new Socket();
				// Set only around the blocking connect; it is cleared again once the TCP
				// connection is up, so disconnect() closes the socket only during that window.
				SshConnection.this.connecting = true;
				SshConnection.this.socket.connect(sockaddr);
				SshConnection.this.connecting = false;
				return SshConnection.this.socket;
			}
		});
		this.session.setHostKeyRepository(new HostKeyRepository() {
			@Override
			public int check(String host, byte[] key) {
				// JSch names a host on a port other than 22 "[host]:port"; the rows hold the bare host.
				if (host.startsWith("[") && host.contains("]:")) host = host.substring(1, host.lastIndexOf("]:"));
				try {
					HostKey hostkey = new HostKey(host, key);
					String encoded_key = hostkey.getKey();
					
					// An expected key passed in takes precedence over anything stored, and a
					// mismatch is reported as CHANGED without consulting the database.
					if (!TextUtils.isEmpty(known_key)) {
						if (encoded_key.equals(known_key)) {
							// A matching key is written back to every bookmark and history row of
							// the host, so later lookups by either table find it.
							HostKeyUpdateTask task = new HostKeyUpdateTask();
							task.host = host;
							task.key = encoded_key;
							task.execute();
							return HostKeyRepository.OK;
						} else {
							return HostKeyRepository.CHANGED;
						}
					} else {
						Cursor cursor;
						ContentValues values;
						
						// Bookmarks are checked before history, so a key stored with a bookmark
						// decides the result even if history holds a different one.
						cursor = AppSettings.database.query(true, "bookmarks",
							new String[] { "host_key_known" },
							"host=? AND host_key_known is not null",
							new String[] { host },
							null, null, null, null);
						// Exactly one distinct stored key gives OK or CHANGED; several distinct
						// keys are treated as unknown so the user is asked again.
						if (cursor.getCount() == 1) {
							values = new ContentValues();
							cursor.moveToNext();
							DatabaseUtils.cursorRowToContentValues(cursor, values);
							if (encoded_key.equals(values.getAsString("host_key_known"))) {
								HostKeyUpdateTask task = new HostKeyUpdateTask();
								task.host = host;
								task.key = encoded_key;
								task.execute();
								return HostKeyRepository.OK;
							} else {
								/* A key is stored for this host and it differs from the offered one */
								return HostKeyRepository.CHANGED;
							}
						} else if (cursor.getCount() > 1) {
							// Zero rows fall through to the history lookup; more than one stops
							// here.
							return HostKeyRepository.NOT_INCLUDED;
						}
						
						
						cursor = AppSettings.database.query(true, "history",
							new String[] { "host_key_known" },
							"host=? AND host_key_known is not null",
							new String[] { host },
							null, null, null, null);
						if (cursor.getCount() == 1) {
							values = new ContentValues();
							cursor.moveToNext();
							DatabaseUtils.cursorRowToContentValues(cursor, values);
							if (encoded_key.equals(values.getAsString("host_key_known"))) {
								HostKeyUpdateTask task = new HostKeyUpdateTask();
								task.host = host;
								task.key = encoded_key;
								task.execute();
								return HostKeyRepository.OK;
							} else {
								return HostKeyRepository.CHANGED;
							}
						} else if (cursor.getCount() > 1) {
							return HostKeyRepository.NOT_INCLUDED;
						} else {
							return HostKeyRepository.NOT_INCLUDED;
						}
					}
				} catch (JSchException e) {
					// A key JSch cannot parse is treated as unknown, which ends in the
					// confirmation prompt rather than a silent accept.
					return HostKeyRepository.NOT_INCLUDED;
				}
			}
			
			@Override
			public HostKey[] getHostKey(String host, String type) {
				// No keys are ever listed, added or removed here; storage happens only through
				// HostKeyUpdateTask.
				return new HostKey[0];
			}

			@Override
			public HostKey[] getHostKey() {
				return new HostKey[0];
			}
			
			@Override
			public String getKnownHostsRepositoryID() { return null; }

			@Override
			public void remove(String host, String type) {
				return;
			}

			@Override
			public void remove(String host, String type, byte[] key) {
				return;
			}

			@Override
			public void add(HostKey hk, UserInfo ui) {
				return;
			}
		});
	}
	
	/**
	 * Generate a user-readable error message for a JSch exception
	 */
	public static String getErrorMessage(JSchException e) {
		// The checks depend on JSch's exact message texts; the returned strings are later compared
		// by value in authenticate() and dispatchState().
		if (e.getMessage().equals("Auth fail")) {
			return "Authentication failed";
		} else if (e.getMessage().startsWith("UnknownHostKey:")) {
			return "Unknown host key";
		} else if (e.getMessage().startsWith("HostKey has been changed:")) {
			return "Host key changed";
		} else if (e.getMessage().contains("java.net.SocketException")) {
			return "Not connected";
		} else if (e.getCause() instanceof UnknownHostException) {
			return "Unknown host";
		} else if (e.getCause() instanceof ConnectException) {
			String message = e.getCause().getMessage();
			// Takes the text inside the last pair of parentheses, e.g. "failed to connect ...
			// (ECONNREFUSED)" gives "ECONNREFUSED"; an empty result, or a message without such a
			// pair, falls back to the generic message.
			String reason = message.lastIndexOf(")") > message.lastIndexOf("(") ? message.substring(message.lastIndexOf("(") + 1, message.lastIndexOf(")")) : "";
			if (!TextUtils.isEmpty(reason)) return reason;
		}
		
		return "Connection failed";
	}
	
	/**
	 * Perform authentication on the session
	 * @throws SessionException
	 */
	public void authenticate() throws SessionException {
		try {
			String prefered_authentications = new String();
			// Methods are offered only when credentials exist; keyboard-interactive is always
			// offered. With neither, the value is "keyboard-interactive,".
			if (this.identity != null) prefered_authentications += "publickey,";
			prefered_authentications += "keyboard-interactive,";
			if (this.password != null) prefered_authentications += "password";
			this.session.setConfig("PreferredAuthentications", prefered_authentications);

			// Marks the blocking connect so disconnect() from another thread can close the socket
			// to abort it.
			this.connecting = true;
			this.session.connect();
			this.connecting = false;
		} catch (JSchException e) {
			SessionException exception = new SessionException(getErrorMessage(e)); 
			// For host key failures the host, encoded key and fingerprint are attached so the
			// confirmation screen can show and store them.
			if (exception.getErrorMessage().equals("Unknown host key") || exception.getErrorMessage().equals("Host key changed")) {
				HostKey hostkey = this.session.getHostKey();
				exception.addExtra("host", this.session.getHost());
				exception.addExtra("key", hostkey.getKey());
				exception.addExtra("fingerprint", hostkey.getFingerPrint(this.jsch));
			}
			
			throw exception;
		}
	}

	public void setTimeout(int seconds) {
		if (session != null) {
			try {
				// Converts seconds to milliseconds, e.g. 30 becomes 30000; a failure leaves the
				// previous timeout in place.
				session.setTimeout(seconds * 1000);
			} catch (JSchException e) {
				return;
			}
		}
	}
	
	public void setIdentity(Identity chain_identity, String passphrase) {
		this.identity = chain_identity;
		
		if (this.identity != null) {
			try {
				// A null passphrase is sent as an empty byte array; a failure to add the identity
				// is ignored.
				if (passphrase == null) passphrase = "";
				this.jsch.addIdentity(this.identity, passphrase.getBytes());
			} catch (JSchException e) {
			}
		}
	}
	
	public void setPassword(String password) {
		this.password = password;
		
		if (this.password != null) {
			// A null password keeps the field null, so authenticate() does not offer the password
			// method.
			this.session.setPassword(password);
		}
	}
	
	public void disconnect() {
		if (this.socket != null && this.connecting) {
			try {
				this.socket.close();
			} catch (IOException e) {
			}
		}
		if (this.session != null) {
			this.session.disconnect();
		}
	}
	
	public Session getSession() {
		return this.session;
	}
	
	public boolean isConnecting() {
		return this.connecting;
	}
}
