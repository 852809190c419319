/*
 * Runs an SSH terminal whose settings come from the profile values in hostCallbacks. It builds an
 * SshSessionConfig from them and connects once a login and a password or identity are known;
 * otherwise it shows a LoginFragment whose submit fills in the values and connects. When
 * dispatchState reports "Unknown host key" or "Host key changed", it swaps in a fragment showing
 * the fingerprint. Confirming there stores the key through HostKeyUpdateTask, and the store
 * callback reconnects. The autocompletion flag lives in the same values and is pushed to the
 * terminal view from several paths.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jcraft.jsch.KeyChainIdentity;

import java.util.Random;

/**
 * A {@link NetworkTerminalFragment} that connects to an SSH server, asking for the login
 * and for confirmation of unknown or changed host keys when needed.
 */
public class SshTerminalFragment extends NetworkTerminalFragment {
	/**
	 * Assigned by UnknownKeyConfirmAction and ChangedKeyConfirmAction each time a key is
	 * confirmed, so it holds the most recently started store task.
	 */
	SshConnection.HostKeyUpdateTask hostKeyTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		SshSessionConfig config = new SshSessionConfig();
		config.setHost(ProfileValues.hostOf(this.hostCallbacks.getValues()));
		config.setPort(ProfileValues.portOf(this.hostCallbacks.getValues()));
		// getAsBoolean gives null when the key is missing, and unboxing null would throw, so a
		// missing keepalive means false.
		config.setKeepalive(this.hostCallbacks.getValues().getAsBoolean("keepalive") == null ? false : this.hostCallbacks.getValues().getAsBoolean("keepalive"));
		config.setProtocolAndShell(ProfileValues.protocolOf(this.hostCallbacks.getValues()), ProfileValues.shellOf(this.hostCallbacks.getValues()));
		// The config becomes the session before credentials are applied; onViewCreated sets the
		// same session again and connects.
		this.setSession(config);
		
		// Credentials count as complete when the login is non-empty and a password or identity is
		// present; only null counts as missing. For example, login "root" with a null password and
		// identity "k" takes the first branch.
		if (!TextUtils.isEmpty(this.hostCallbacks.getValues().getAsString("login")) && (this.hostCallbacks.getValues().getAsString("password") != null || this.hostCallbacks.getValues().getAsString("identity") != null)) {
			// Connecting is left to onViewCreated, which repeats this test.
			this.configureSession(config);
		} else {
			Fragment loginFragment;
			// A LoginFragment already under the "login" tag is reused rather than added twice; the
			// listener below is set in either case.
			if ((loginFragment = this.getChildFragmentManager().findFragmentByTag("login")) == null) {
				FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
				loginFragment = new LoginFragment();
				// The login, possibly null, is written into this fragment's own arguments bundle,
				// which is then handed to the LoginFragment.
				this.getArguments().putString("login", this.hostCallbacks.getValues().getAsString("login"));
				loginFragment.setArguments(this.getArguments());
				transaction.replace(R.id.content_frame, loginFragment, "login");
				transaction.commit();
				
				// Runs the transaction now so the new LoginFragment exists before setListener is
				// called on it.
				this.getChildFragmentManager().executePendingTransactions();
			}
			
			((LoginFragment) loginFragment).setListener(new LoginFragment.LoginListener() {
				@Override
				public void submit(ContentValues values) {
					// Submitted fields overwrite those already in the profile values before the
					// config is refreshed and connected.
					SshTerminalFragment.this.hostCallbacks.getValues().putAll(values);
					SshTerminalFragment.this.configureSession(config);
					config.connect();
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onValuesChanged(ContentValues values) {
		super.onValuesChanged(values);
		
		// terminalFragment is null until the terminal is shown, and only a change that carries the
		// autocompletion key is pushed to it.
		if (this.terminalFragment != null && values.containsKey("autocompletion")) {
			((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(values.getAsBoolean("autocompletion"));
		}
		
		// Reapplies login, identity and password after any value change; the session must be an
		// SshSessionConfig for this cast.
		this.configureSession((SshSessionConfig) this.session); 
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Menu visibility follows the parent fragment at attach time.
		this.setMenuVisibility(this.getParentFragment().isMenuVisible());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While the parent is not visible to the user, this fragment marks itself hidden and adds
		// no menu items.
		if (!this.getParentFragment().getUserVisibleHint()) {
			this.setUserVisibleHint(false);
			return;
		} else {
			this.setUserVisibleHint(true);
		}
		
		inflater.inflate(R.menu.terminal_ssh_fragment, menu);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Connects only when credentials are complete; otherwise the LoginFragment's submit
		// triggers the connection.
		this.setSession(this.session);
		
		if (TextUtils.isEmpty(this.hostCallbacks.getValues().getAsString("login")) || (this.hostCallbacks.getValues().getAsString("password") == null && this.hostCallbacks.getValues().getAsString("identity") == null)) return;
		
		this.session.connect();
	}
	
	/**
	 * Applies the stored login, identity and password to the given session.
	 * @param config
	 */
	void configureSession(SshSessionConfig config) {
		config.setLogin(this.hostCallbacks.getValues().getAsString("login"));
		// The identity is loaded only when BillingManager.restorePurchases() returns 0 and an
		// identity alias is stored; it is passed without a passphrase.
		if (BillingManager.restorePurchases() == 0 && this.hostCallbacks.getValues().getAsString("identity") != null) {
			config.setIdentity(new KeyChainIdentity(this.getActivity().getApplicationContext(), this.hostCallbacks.getValues().getAsString("identity")), null);
		}
		// The password is set even when null.
		config.setPassword(this.hostCallbacks.getValues().getAsString("password"));
	}
	
	/**
	 * Shows the fingerprint of an unknown host key and asks for confirmation
	 */
	public static class UnknownHostKeyFragment extends Fragment {
		public static interface UnknownKeyListener {
			public void onConfirm();
		}
		
		UnknownKeyListener listener = null;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.state_ssh_unknown_host_key_fragment, container, false);
			
			((TextView) view.findViewById(R.id.fingerprint)).setText(this.getArguments().getBundle("extras").getString("fingerprint"));

			this.adView = (AdView) view.findViewById(R.id.ad);
			
			// The ad loads when AppSettings.adsShown is set or the resource string's hash differs
			// from the constant; otherwise the ad view is hidden.
			if (AppSettings.adsShown || this.getResources().getString(R.string.iab_key).hashCode() != -1366118554) {
				AdRequest.Builder builder = new AdRequest.Builder();
				ConnectionUtils.addTestDeviceIds(builder);
				final AdRequest ad = builder.build();
				final View placeholder = view.findViewById(R.id.placeholder);
				this.adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int error_code) {
						// A no-fill result leaves the placeholder as it is; any other error shows
						// it with a colour chosen by index 0 to 18 from AppSettings.colorPalette.
						if (error_code != AdRequest.ERROR_CODE_NO_FILL) {
							placeholder.setVisibility(View.VISIBLE);
							placeholder.setBackgroundColor(Color.parseColor(AppSettings.colorPalette[new Random().nextInt(19)]));
						}
					}
					
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Once an ad loads, the placeholder is hidden again.
						placeholder.setVisibility(View.GONE);
					}
				});
				
				this.adView.loadAd(ad);
			} else {
				this.adView.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			
			this.setMenuVisibility(this.getParentFragment().isMenuVisible());
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			if (!this.getParentFragment().getUserVisibleHint()) {
				this.setUserVisibleHint(false);
				return;
			} else {
				this.setUserVisibleHint(true);
			}
			
			inflater.inflate(R.menu.state_ssh_new_fingerprint_fragment, menu);
		}
		
		public void setListener(UnknownKeyListener listener) {
			this.listener = listener;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_confirm:
					// If no listener has been set, the click is still consumed and nothing
					// happens.
					if (this.listener != null) this.listener.onConfirm();
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this call, onCreateOptionsMenu is not called and the confirm item never
			// appears.
			this.setHasOptionsMenu(true);
		}
		
		private AdView adView;
	}
	
	/**
	 * Shows the fingerprint of a changed host key and asks for confirmation
	 */
	public static class HostKeyChangedFragment extends Fragment {
		/**
		 * Behaves like UnknownHostKeyFragment, with its own layout and menu for a key that differs
		 * from the stored one.
		 */
		public interface ChangedKeyListener {
			public void onConfirm();
		}
		
		ChangedKeyListener listener = null;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.state_ssh_changed_host_key_fragment, container, false);
			
			((TextView) view.findViewById(R.id.fingerprint)).setText(this.getArguments().getBundle("extras").getString("fingerprint"));
			
			this.adView = (AdView) view.findViewById(R.id.ad);
			
			if (AppSettings.adsShown || this.getResources().getString(R.string.iab_key).hashCode() != -1366118554) {
				AdRequest.Builder builder = new AdRequest.Builder();
				ConnectionUtils.addTestDeviceIds(builder);
				final AdRequest ad = builder.build();
				final View placeholder = view.findViewById(R.id.placeholder);
				this.adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int error_code) {
						if (error_code != AdRequest.ERROR_CODE_NO_FILL) {
							// As in UnknownHostKeyFragment, only errors other than no-fill reveal
							// the coloured placeholder.
							placeholder.setVisibility(View.VISIBLE);
							placeholder.setBackgroundColor(Color.parseColor((AppSettings.colorPalette)[new Random().nextInt(19)]));
						}
					}
					
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						placeholder.setVisibility(View.GONE);
					}
				});
				this.adView.loadAd(ad);
			} else {
				this.adView.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			
			this.setMenuVisibility(this.getParentFragment().isMenuVisible());
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			if (!this.getParentFragment().getUserVisibleHint()) {
				this.setUserVisibleHint(false);
				return;
			} else {
				this.setUserVisibleHint(true);
			}
			
			inflater.inflate(R.menu.state_ssh_fingerprint_mismatch_fragment, menu);
		}
		
		public void setListener(ChangedKeyListener listener) {
			this.listener = listener;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_confirm:
					if (this.listener != null) this.listener.onConfirm();
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setHasOptionsMenu(true);
		}
		
		private AdView adView;
	}
	
	@Override
	public boolean dispatchState(String state, Bundle extras) {
		// An empty state stands for the plain terminal, so the stored autocompletion flag is
		// applied to the terminal view again.
		super.dispatchState(state, extras);
		
		if (TextUtils.isEmpty(state) && this.terminalFragment != null && this.hostCallbacks.getValues().get("autocompletion") != null) {
			((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(this.hostCallbacks.getValues().getAsBoolean("autocompletion"));
		}
		
		// With no login yet, the login screen stays in place: this returns true without touching
		// child fragments or the poller.
		if (TextUtils.isEmpty(this.hostCallbacks.getValues().getAsString("login"))) return true; 
		
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		// Pending connectionPoller runs are removed for every state, including the empty one
		// handled just below.
		this.handler.removeCallbacks(this.connectionPoller);
		
		if (TextUtils.isEmpty(state)) return false;
		
		Fragment fragment = null;
		
		// These strings are the ones SshConnection.getErrorMessage produces, and for both of them
		// authenticate puts host, key and fingerprint into the extras.
		if (state.equals("Unknown host key")) {
			fragment = new UnknownHostKeyFragment();
			((UnknownHostKeyFragment) fragment).setListener(new UnknownKeyConfirmAction(this, extras));
		} else if (state.equals("Host key changed")) {
			fragment = new HostKeyChangedFragment();
			((HostKeyChangedFragment) fragment).setListener(new ChangedKeyConfirmAction(this, extras));
		} else {
			// Other states, such as "Authentication failed", install no fragment and return false.
			return false;
		}
		
		Bundle args = new Bundle();
		args.putParcelable("values", this.hostCallbacks.getValues());
		// The child fragments read the fingerprint from these extras, and the confirm actions read
		// the host and key.
		args.putBundle("extras", extras);
		fragment.setArguments(args);
		
		transaction.replace(R.id.content_frame, fragment, "state");
		// commitAllowingStateLoss lets the swap go through even when the fragment's state has
		// already been saved.
		transaction.commitAllowingStateLoss();
		
		// Runs the transaction now so the state fragment is in place when this method returns
		// true.
		this.getChildFragmentManager().executePendingTransactions();
		
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		item = menu.findItem(R.id.menu_autocompletion);
		// A missing autocompletion value shows the item unchecked.
		if (item != null) item.setChecked(this.hostCallbacks.getValues().get("autocompletion") == null ? false : this.hostCallbacks.getValues().getAsBoolean("autocompletion"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_autocompletion:
			// A checked item means autocompletion is on, so selecting it turns it off. Without a
			// terminal, the click is consumed and the stored value stays unchanged.
			if (item.isChecked()) {
				if (this.terminalFragment == null) return true;
				((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(false);
				this.hostCallbacks.getValues().put("autocompletion", false);
			} else {
				if (this.terminalFragment == null) return true;
				((TerminalFragment.TerminalViewWrapper) this.terminalFragment.getTerminal()).setAutocompletion(true);
				this.hostCallbacks.getValues().put("autocompletion", true);
			}
			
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
