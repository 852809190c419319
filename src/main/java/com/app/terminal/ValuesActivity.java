/*
 * Edits a connection bookmark's settings and returns them to the calling activity in a result
 * intent. The activity builds starting values from the launch intent's URI and its "values" extra,
 * hands them to an embedded SettingsFragment, and on a menu choice merges the fragment's edits
 * into those values and finishes with a result code that names the chosen action. The fragment
 * keeps two ContentValues: values holds the loaded state and changes holds only the user's edits,
 * and every read prefers changes. It draws both as dashboard tiles and opens one dialog per tile
 * to fill changes. Two background tasks copy a picked image into the app's icons folder and test
 * whether a host is reachable.
 */
package com.app.terminal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingFlowParams;
import com.da.terminal.dashboard.AdItem;
import com.da.terminal.dashboard.DashboardContainerView;
import com.da.terminal.dashboard.DashboardItem;
import com.da.terminal.dashboard.DashboardSummary;
import com.da.terminal.dashboard.ExtraTile;
import com.da.terminal.dashboard.TileGroup;
import com.da.terminal.dashboard.TileView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the settings fragment and turns its values and changes into the activity result; every
 * menu handler depends on the fragment reference set in onCreate.
 */
public class ValuesActivity extends AppCompatActivity {
	/**
	 * Set in onCreate, either from the fragment the manager restored under the "settings" tag or
	 * from a new instance, and dereferenced by every menu handler and by finishWithResult.
	 */
	SettingsFragment settingsFragment;
	/**
	 * Kept so finishWithResult can use its window token to hide the keyboard.
	 */
	private Toolbar toolbar;
	/** Values passed in with the launching intent. */
	private ContentValues sessionValues;
	/** Started without any existing values. */
	private boolean isNewSession = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.sess_settings_activity);

		final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
		// verticalOffset is 0 when the bar is fully expanded and negative once it starts to
		// collapse, so any scroll upward hides the keyboard of the title field that sits in the
		// collapsing area.
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (verticalOffset < 0) {
					// Hide the keyboard when collapsing.
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(appBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
				}
			}
		});
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_close_24px);
		// A tap anywhere on the collapsed toolbar expands the bar again, bringing the title field
		// back into view.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Expand the app bar.
				appBar.setExpanded(true);
			}
		});
		final CollapsingToolbarLayout collapsingToolbarLayout =
			(CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
		// A fully transparent expanded title leaves only the title field visible while expanded,
		// while the collapsed title keeps its normal color.
		collapsingToolbarLayout.setExpandedTitleColor(Color.argb(0, 255, 255, 255));
		EditText titleEdit = (EditText) collapsingToolbarLayout.findViewById(R.id.title);
		setSupportActionBar(toolbar);

		// Try to load the data from the Intent URI.
		try {
			if (getIntent().getData() != null) {
				// Created lazily so that sessionValues stays null unless the URI or the extras
				// actually supply values.
				if (sessionValues == null)
					sessionValues = new ContentValues();
				// Any exception from parsing the URI is swallowed, so a malformed URI leaves
				// sessionValues as it was and loading goes on with the extras.
				sessionValues.putAll(ConnectionUtils.fromUri(getIntent().getData()));
			}
		} catch (Exception e) {}

		// Try to load the data from the Intent extras.
		if (getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey("values")) {
			if (sessionValues == null)
				sessionValues = new ContentValues();
			// Extras are merged after the URI, so a key present in both takes its value from the
			// "values" extra.
			sessionValues.putAll((ContentValues) getIntent().getExtras().get("values"));
		}
		// The password is encrypted once, on the merged set. A null set means neither source gave
		// values; that case is remembered as a new session, which the revert action checks.
		if (sessionValues != null) {
			ConnectionUtils.decryptPassword(sessionValues);
		} else {
			isNewSession = true;
		}
		// Falls back to the new_tab string when there are no session values to derive a title
		// from.
		setTitle(ProfileValues.titleFor(sessionValues, getString(R.string.new_tab)));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Reuse the kept settings fragment if there is one.
		settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");

		// After a configuration change the manager has already restored the tagged fragment
		// together with its saved values and changes, so a second instance is only made on first
		// creation.
		if(settingsFragment == null) {
			// Otherwise create and attach a new instance of the fragment.
			settingsFragment = new SettingsFragment();
			// The arguments carry all launch extras, and "values" is then overwritten with the
			// merged, password-encrypted set. URI-only values therefore reach the fragment too,
			// and with no values at all the fragment switches to defaults mode.
			Bundle extras = new Bundle();
			if (getIntent().getExtras() != null)
				extras.putAll(getIntent().getExtras());
			if (sessionValues != null) extras.putParcelable("values", sessionValues);
			settingsFragment.setArguments(extras);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Committed after setContentView, because the fragment looks up the toolbar,
			// collapsing layout, title field and seek bar in the activity's layout.
			fragmentTransaction.replace(R.id.content_frame, settingsFragment, "settings");
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Skip loading when no ad can be loaded and the ad key has the known hash.
		if ((!AppSettings.adsShown || AppSettings.adManager == null || AppSettings.adManager.isLoaded()
				|| AppSettings.adManager.isLoading())
				&& getResources().getString(R.string.iab_key).hashCode() == -1366118554) {
			return;
		}
		// Reached whenever either half of the condition above is false, including when ads are on
		// and the key's hash differs from the constant. Opened before TerminalActivity made the
		// interstitial (from ShortcutActivity), it is made here the same way.
		if (AppSettings.adManager == null) {
			AppSettings.adManager = new InterstitialAd(this);
			AppSettings.adManager.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		}
		AppSettings.adManager.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(getIntent().getExtras()
				.getInt("menuId", R.menu.session_settings), menu);

		// The protocol is read through getValueOrDefault, so a pending edit wins over the stored
		// value. Matching ignores case, so "RAW" gets the raw menu, "SSL" the ssl menu, and
		// anything else, such as "tcp" or "terminal", the ssh menu.
		if (settingsFragment.getValueOrDefault("protocol", "ssh").equalsIgnoreCase("raw"))
			getMenuInflater().inflate(R.menu.session_settings_raw, menu);
		else if (settingsFragment.getValueOrDefault("protocol", "ssh").equalsIgnoreCase("ssl"))
			getMenuInflater().inflate(R.menu.session_settings_ssl, menu);
		else
			getMenuInflater().inflate(R.menu.session_settings_ssh, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Expects the launching intent to carry extras. Delete is offered only when they include
		// "_id", which the save-as-new path strips from the values it returns.
		boolean canDelete = getIntent().getExtras().containsKey("_id");

		MenuItem deleteItem = menu.findItem(R.id.menu_delete);
		if (canDelete)
			deleteItem.setVisible(true);
		else
			deleteItem.setVisible(false);

		return true;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, final Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Cancelled picks and results without a URI are ignored; the request code is not checked.
		if (resultCode != RESULT_OK || data.getData() == null)
			return;

		// Two separate streams are opened on the same URI because the bounds-only decode consumes
		// the first one before the pixel decode reads the second.
		final IconLoadTask load = new IconLoadTask();
		try {
			load.boundsStream = getContentResolver().openInputStream(data.getData());
			load.dataStream = getContentResolver().openInputStream(data.getData());
		} catch (FileNotFoundException e) {
			// If either stream cannot be opened the task never starts and no icon file is created.
			return;
		}
		load.execute(data.getData());
	}

	/**
	 * Copies a picked image into files/icons as a PNG, shrinking large images toward a 48dp icon.
	 * It returns the new file's URI, or null when writing fails.
	 */
	class IconLoadTask extends AsyncTask<Uri, Void, Uri> {
		InputStream boundsStream, dataStream;

		@Override
		protected Uri doInBackground(Uri... image) {
			String filename;

			// Asks the media store for the display name. When the query yields nothing, the last
			// segment of the URI path is used as the name instead.
			Cursor query = MediaStore.Images.Media.query(
					getContentResolver(), image[0],
					new String[]{MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DISPLAY_NAME});
			if (query != null && query.getCount() > 0) {
				if (query.getCount() < 1)
					return null;
				query.moveToFirst();
				filename = query.getString(query.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				query.close();
			} else {
				filename = image[0].getLastPathSegment();
			}
			// Keep only the last name part so the file stays inside the icons folder.
			filename = new File(filename).getName();
			// 48dp converted to pixels for the current screen, for example 144 at a density of
			// 3.0.
			final int iconSize = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

			File iconsDir = new File(ValuesActivity.this.getFilesDir(), "icons");
			iconsDir.mkdir();
			File icon = new File(iconsDir, filename);
			// On a name clash a counter is appended to the whole name, so "a.png" becomes
			// "a.png1", then "a.png2", until an unused name is found.
			int i = 1;
			while (icon.exists() && i != 0) icon = new File(iconsDir, filename + i++);
			try {
				icon.createNewFile();
				OutputStream output = new FileOutputStream(icon);
				// Get the size of the image
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the width and height are read here; no pixel memory is allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(boundsStream, null, options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;

				boundsStream.close();

				// Decode only every few pixels
				options = new BitmapFactory.Options();
				// Sampling is used when the image is larger than the icon. A 4000x3000 image with a
				// 144px icon size gets a sample size of 4000/144 = 27.
				if (Math.max(imageHeight, imageWidth) > iconSize)
					options.inSampleSize = Math.max(imageHeight, imageWidth) / iconSize;

				// If decoding returns null nothing is written, yet the created file stays in place
				// and its URI is still returned.
				Bitmap bitmap = BitmapFactory.decodeStream(dataStream, null, options);
				if (bitmap != null)
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

				dataStream.close();
				output.close();
			} catch (IOException e) {
				return null;
			}

			return Uri.fromFile(icon);
		}

		@Override
		protected void onPostExecute(Uri uri) {
			// The copied image becomes the icon, shown on the next refresh.
			if (uri == null)
				return;
			settingsFragment.changes.put("icon", uri.toString());
			settingsFragment.scheduleRefresh();
		}
	}

	/**
	 * Builds the result intent from a copy of the launch extras, then overrides "values" with the
	 * merged state and "changes" with the edits alone. The state argument is modified in place, so
	 * for save and apply the fragment's own values take in the changes.
	 */
	private void finishWithResult(int result, final ContentValues state, final ContentValues changes) {
		// Send the current state back to the calling Activity
		final Intent intent = new Intent().putExtras(getIntent());
		// Edits override the stored values key by key.
		state.putAll(changes);
		// Whether the password may stay unencrypted is governed by AppSettings.allowUnencrypted.
		ConnectionUtils.encryptPasswordOrClear(state, AppSettings.allowUnencrypted);
		// Only an edited password is present in changes. It is replaced with the processed form so
		// both extras agree and the plain text entered in the dialog is not returned.
		if (changes.containsKey("password"))
			changes.put("password", state.getAsString("password"));
		// In defaults mode the chosen protocol and shell go to the "Globals" preferences, where
		// onAttach reads them next time, and the edits themselves are saved as defaults.
		if (settingsFragment.usingDefaults) getSharedPreferences("Globals", MODE_PRIVATE)
				.edit().putString("VAProtocol", settingsFragment.defaultProtocol).apply();
		if (settingsFragment.usingDefaults) getSharedPreferences("Globals", MODE_PRIVATE)
				.edit().putString("VAShell", settingsFragment.defaultShell).apply();
		if (settingsFragment.usingDefaults)
			ConnectionUtils.saveDefaults(ValuesActivity.this, changes);
		intent.putExtra("values", state);
		intent.putExtra("changes", changes);
		// The result is set before finish, so the caller receives it even for RESULT_CANCELED.
		setResult(result, intent);

		// Hide the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(toolbar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);

		// Logs only when something was edited. A missing protocol or port is reported as
		// "default", and the changed keys are listed as a string such as "[host, port]".
		if (changes != null && changes.size() > 0) {
			Bundle params = new Bundle();
			params.putString("protocol", changes.getAsString("protocol") == null ? "default" :
					changes.getAsString("protocol"));
			params.putString("port", changes.getAsString("port") != null ?
					changes.getAsString("port") : "default");
			params.putString("value", Arrays.toString(changes.keySet().toArray()));
			FirebaseAnalytics.getInstance(this).logEvent("terminal_values_changed", params);
		}

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Result codes tell the caller which action was taken: RESULT_FIRST_USER means start, +1
		// save or save as new, +2 apply, +3 continue, and home means cancel. Cancel still returns
		// the values and changes, and in defaults mode it still persists them.
		switch (item.getItemId()) {
			case R.id.menu_save_as_new:
				// A copy is used so that removing "_id" leaves the fragment's values intact while
				// the caller sees a record with no row id.
				ContentValues alt = new ContentValues(settingsFragment.values);
				alt.remove("_id");
				finishWithResult(Activity.RESULT_FIRST_USER + 1, alt, settingsFragment.changes);
				break;
			case R.id.menu_save:
				finishWithResult(Activity.RESULT_FIRST_USER + 1, settingsFragment.values, settingsFragment.changes);
				break;
			case R.id.menu_revert:
				// For a new session the stored preferences named "defaults" are cleared before the
				// values are reloaded.
				if (isNewSession)
					getSharedPreferences("defaults", MODE_PRIVATE).edit().clear().apply();

				// Discards all pending edits, then rebuilds values from defaults overlaid with the
				// original session values, and refreshes so the tiles show the reverted state.
				settingsFragment.changes.clear();
				settingsFragment.values = ConnectionUtils.loadDefaults(this);
				if (sessionValues != null)
					settingsFragment.values.putAll(sessionValues);
				settingsFragment.scheduleRefresh();
				break;
			case R.id.menu_apply:
				finishWithResult(Activity.RESULT_FIRST_USER + 2, settingsFragment.values, settingsFragment.changes);
				break;
			case R.id.menu_continue:
				finishWithResult(Activity.RESULT_FIRST_USER + 3, settingsFragment.values, settingsFragment.changes);
				break;
			case R.id.menu_start:
				finishWithResult(Activity.RESULT_FIRST_USER, settingsFragment.values, settingsFragment.changes);
				break;
			case R.id.menu_delete:
				// Deletes the bookmark named by "_id"; the caller then has nothing to save, as on
				// cancel.
				getContentResolver().delete(Uri.parse("content://com.da.terminal.provider/bookmarks/"
						+ getIntent().getExtras().get("_id")), null, null);
				finishWithResult(Activity.RESULT_CANCELED, settingsFragment.values, settingsFragment.changes);
				break;
			case android.R.id.home:
				finishWithResult(Activity.RESULT_CANCELED, settingsFragment.values, settingsFragment.changes);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Shows the connection settings as groups of tiles and records each edit in changes, never in
	 * values. Reads go through getValue and getBooleanValue, so the tiles always show the pending
	 * edit when one exists.
	 */
	public static class SettingsFragment extends DashboardSummary {
		// Currently defined values and the changes made to them.
		ContentValues values;
		/**
		 * A key counts as edited as soon as it is present here, even with a null value. That is
		 * how a cleared host or a switched-off password hides the stored value.
		 */
		ContentValues changes;

		/** If the title is being set automatically. */
		private boolean updatingTitle = false;

		/** Name view reference. */
		View nameView;

		Toolbar toolbarView;
		CollapsingToolbarLayout collapsingLayout;
		EditText titleEdit;

		SeekBar colorSeekBar;

		/**
		 * True when the arguments carried no "values". In that mode protocol and shell picks also
		 * update defaultProtocol and defaultShell, which buildTiles copies into changes and
		 * finishWithResult persists.
		 */
		private boolean usingDefaults = false;
		/**
		 * Loaded in onAttach from the "Globals" preferences, with "ssh" when nothing is stored.
		 */
		private String defaultProtocol;
		/**
		 * Loaded in onAttach from the "Globals" preferences; null when nothing is stored.
		 */
		private String defaultShell;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Bundle extras = getArguments();

			// Sources are tried in order: saved state, then arguments layered over loaded
			// defaults, then bare defaults. The saved state also keeps the defaults mode and the
			// protocol and shell chosen in it.
			if (savedInstanceState != null) {
				values = savedInstanceState.getParcelable("values");
				changes = savedInstanceState.getParcelable("changes");
				usingDefaults = savedInstanceState.getBoolean("usingDefaults");
				defaultProtocol = savedInstanceState.getString("defaultProtocol");
				defaultShell = savedInstanceState.getString("defaultShell");
			} else if (extras != null) {
				values = ConnectionUtils.loadDefaults(getActivity());
				if (extras.get("values") == null) {
					usingDefaults = true;
				} else {
					values.putAll((ContentValues) extras.get("values"));
				}
			}
			// Both maps are non-null from here on, which getValue and the listeners below rely on.
			if (changes == null)
				changes = new ContentValues();
			if (values == null)
				values = ConnectionUtils.loadDefaults(getActivity());

			// These views belong to the activity's layout, so the activity must have set its
			// content view before this fragment creates its view.
			toolbarView = (Toolbar) getActivity().findViewById(R.id.toolbar);
			collapsingLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);
			titleEdit = (EditText) collapsingLayout.findViewById(R.id.title);

			// Called before the title watcher is attached below, so this initial text is not
			// recorded as an edit.
			setTitleText(getValue("name"));

			buildTiles(getActivity());

			colorSeekBar = (SeekBar) getActivity().findViewById(R.id.seekbar);

			// The initial color comes from values only, with transparent as the fallback.
			String color = ProfileValues.colorFor(values, "#00000000");
			toolbarView.setBackgroundColor(Color.parseColor(color));
			collapsingLayout.setBackgroundColor(Color.parseColor(color));
			collapsingLayout.setContentScrimColor(Color.parseColor(color));

			// The seek bar is placed on the first 19 palette entries that match the color,
			// ignoring case. With no match the seek bar keeps its current position.
			for (int i = 0; i < 19; i++)
				if (color.equalsIgnoreCase(AppSettings.colorPalette[i])) {
					colorSeekBar.setProgress(i);
				}
			// The listener is attached after the initial placement, so that setProgress call does
			// not record a color change.
			colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress is used directly as the palette index, and the same color is
					// applied to the toolbar, the collapsing layout and its scrim.
					changes.put("color", AppSettings.colorPalette[progress]);
					toolbarView.setBackgroundColor(Color.parseColor(AppSettings.colorPalette[progress]));
					collapsingLayout.setBackgroundColor(Color.parseColor(AppSettings.colorPalette[progress]));
					collapsingLayout.setContentScrimColor(Color.parseColor(AppSettings.colorPalette[progress]));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			titleEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable editable) {
					// Make sure we're not already setting the title.
					if (!updatingTitle)
						changes.put("name", editable.toString());
					// The collapsed title follows the text even during programmatic updates; only
					// the recording of "name" is suppressed.
					collapsingLayout.setTitle(editable.toString());
				}
			});

			// Tiles were built above with setCategories, before the base class inflates its view.
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		/**
		 * Returns the default both when the key is absent and when it is present with a null
		 * value, for example a host cleared to null.
		 */
		public String getValueOrDefault(String key, String deflt) {
			String ret = this.getValue(key);
			if (ret == null) return deflt;
			return ret;
		}

		public void setTitleText(String title) {
			// this marks the UI as a refresh so we don't save the title
			this.updatingTitle = true;

			// The flag set just above is cleared again only after the colors are updated, so the
			// watcher ignores this setText.
			titleEdit.setText(title);

			// The color here merges values and changes, so a color picked on the seek bar is kept
			// when the title is reset.
			ContentValues both = new ContentValues(this.values);
			both.putAll(this.changes);
			final String color = ProfileValues.colorFor(both, "#00000000");

			// Update the toolbar background color
			toolbarView.setBackgroundColor(Color.parseColor(color));
			collapsingLayout.setBackgroundColor(Color.parseColor(color));
			collapsingLayout.setContentScrimColor(Color.parseColor(color));

			this.updatingTitle = false;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Both maps and the defaults mode are restored by onCreateView, which takes saved
			// state ahead of the arguments.
			outState.putParcelable("values", values);
			outState.putParcelable("changes", changes);
			outState.putBoolean("usingDefaults", usingDefaults);
			outState.putString("defaultProtocol", defaultProtocol);
			outState.putString("defaultShell", defaultShell);
		}

		@Override
		public void refreshAdapter(Context ctx) {
			// The tile list is rebuilt from the current values and changes before the base class
			// refreshes its view.
			buildTiles(ctx);

			super.refreshAdapter(ctx);
		}

		public String buildTitle(Context ctx) {
			// Terminal sessions always get the fixed title; other protocols derive it from the
			// merged settings and fall back to the bookmark string.
			if (getValueOrDefault("protocol", "ssh").equals("terminal")) {
				return "Terminal";
			}
			ContentValues both = new ContentValues(this.values);
			both.putAll(this.changes);
			return ProfileValues.titleFor(both, ctx.getString(R.string.bookmark));
		}

		public String getValue(String key) {
			// containsKey, not a null check, picks the map. With "a" as the host in values and a
			// null host in changes, the result is null.
			ContentValues source = changes.containsKey(key) ? changes : values;

			return source.getAsString(key);
		}

		public Boolean getBooleanValue(String key) {
			// Uses the same lookup rule as getValue. Switch tiles store "true" or "false" strings,
			// which are read back here as Boolean.
			ContentValues source = changes.containsKey(key) ? changes : values;

			return source.getAsBoolean(key);
		}

		public void buildTiles(Context ctx) {
			// A LinkedHashMap keyed by group title keeps insertion order, so the groups appear as
			// the untitled connection group, then terminal, then bookmark.
			Map<String, TileGroup> tiles = new LinkedHashMap<String, TileGroup>();

			// When no name has been entered the header title is regenerated from the current
			// settings on every build.
			if (getValue("name") == null)
				setTitleText(buildTitle(ctx));

			// In defaults mode every build writes the default protocol and shell into changes, so
			// they are returned as edits even when untouched. An empty stored protocol becomes
			// "ssh" and an empty shell becomes null.
			if (usingDefaults) {
				if (TextUtils.isEmpty(defaultProtocol)) {
					defaultProtocol = "ssh";
				}
				if (TextUtils.isEmpty(defaultShell)) {
					defaultShell = null;
				}
				changes.put("protocol", defaultProtocol);
				changes.put("shell", defaultShell);
			}

			final String protocol = ProfileValues.protocolOf(values, changes);

			// Which tiles appear depends on protocol. Host, port and keepalive are left out for
			// terminal, shell appears only for terminal, and login, password and identity appear
			// only for ssh.
			TileGroup group = new TileGroup();
			group.title = null;
			DashboardItem ti = new DashboardItem();
			ti.title = SchemeInfo.getTitle(protocol);
			ti.status = ctx.getString(R.string.protocol);
			ti.iconRes = R.drawable.ic_swap_horiz_24px;
			// The "key" extra is what onTileClick and createTileView dispatch on. A "type" extra,
			// where present, selects the switch, image or color tile layout.
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "protocol");
			group.addTile(ti);

			if (!protocol.equals("terminal")) {
				ti = new DashboardItem();
				ti.title = ProfileValues.hostOf(values, changes);
				ti.status = ctx.getString(R.string.host);
				ti.iconRes = R.drawable.ic_computer_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "host");
				group.addTile(ti);
			}

			if (protocol.equals("terminal")) {
				ti = new DashboardItem();
				ti.title = ProfileValues.shellOf(values, changes);
				ti.status = ctx.getString(R.string.shell);
				ti.iconRes = R.drawable.ic_raw_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "shell");
				group.addTile(ti);
			}

			if (protocol.equals("ssh")) {
				ti = new DashboardItem();
				if (TextUtils.isEmpty(getValue("login"))) {
					ti.title = ctx.getString(R.string.login);
				} else {
					ti.title = getValue("login");
					ti.status = "Login or copy credentials";
				}
				ti.iconRes = R.drawable.ic_person_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "login");
				group.addTile(ti);

				ti = new DashboardItem();
				ti.title = ctx.getString(R.string.password);
				if (AppSettings.encryptionKey == null)
					ti.status = "Encryption unavailable";
				// Checked after the missing-key case, so "Encryption fail" wins when both
				// conditions hold.
				if (AppSettings.encryptionFailed)
					ti.status = "Encryption fail";
				ti.iconRes = R.drawable.ic_multiplication_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "password");
				ti.intentExtras.putString("type", "boolean");
				group.addTile(ti);

				// The identity tile is left out when restorePurchases() returns 2, the same value
				// the Hide button below passes to setKeychainHidden.
				if (BillingManager.restorePurchases() != 2) {
					ti = new DashboardItem();
					if (TextUtils.isEmpty(getValue("identity"))) {
						ti.title = ctx.getString(R.string.public_key);
					} else {
						ti.title = getValue("identity");
						ti.status = ctx.getString(R.string.public_key);
					}
					ti.iconRes = R.drawable.ic_vpn_key_24px;
					ti.intentExtras = new Bundle();
					ti.intentExtras.putString("key", "identity");
					ti.intentExtras.putString("type", "boolean");
					group.addTile(ti);
				}
			}

			if (!protocol.equals("terminal")) {
				ti = new DashboardItem();
				ti.title = String.valueOf(ProfileValues.portOf(values, changes));
				ti.status = ctx.getString(R.string.port);
				ti.iconRes = R.drawable.ic_settings_input_component_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "port");
				group.addTile(ti);
			}

			if (!protocol.equals("terminal")) {
				ti = new DashboardItem();
				ti.title = ctx.getString(R.string.keepalive);
				ti.status = ctx.getString(R.string.requires_extra_traffic);
				ti.iconRes = R.drawable.ic_cached_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "keepalive");
				ti.intentExtras.putString("type", "boolean");
				group.addTile(ti);
			}

			tiles.put((String) group.title, group);

			group = new TileGroup();
			group.title = ctx.getString(R.string.terminal);

			ti = new DashboardItem();
			// A count of 0 is shown as "Auto"; any other count is shown as its number.
			ti.title = ProfileValues.rowCount(values, changes) == 0 ? "Auto" :
					String.valueOf(ProfileValues.rowCount(values, changes));
			ti.status = ctx.getString(R.string.rows);
			ti.iconRes = R.drawable.ic_arrow_expand_vertical_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "rows");
			group.addTile(ti);

			ti = new DashboardItem();
			ti.title = ProfileValues.columnCount(new ContentValues[]{ values, changes }) == 0 ? "Auto" :
					String.valueOf(ProfileValues.columnCount(new ContentValues[]{ values, changes }));
			ti.status = ctx.getString(R.string.columns);
			ti.iconRes = R.drawable.ic_arrow_expand_horizontal_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "columns");
			group.addTile(ti);

			ti = new DashboardItem();
			ti.title = ctx.getString(R.string.wrap);
			ti.status = null;
			ti.iconRes = R.drawable.ic_wrap_text_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "wrap");
			ti.intentExtras.putString("type", "boolean");
			group.addTile(ti);

			if (protocol.equals("terminal") || protocol.equals("ssh")) {
				ti = new DashboardItem();
				ti.title = ctx.getString(R.string.autocompletion);
				ti.status = ctx.getString(R.string.automatic_tab_key);
				ti.iconRes = R.drawable.ic_keyboard_tab_24dp;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "autocompletion");
				ti.intentExtras.putString("type", "boolean");
				group.addTile(ti);
			}

			if (protocol.equals("tcp") || protocol.equals("ssl")) {
				ti = new DashboardItem();
				ti.title = "Local echo";
				ti.status = null;
				ti.iconRes = R.drawable.ic_echo_24px;
				ti.intentExtras = new Bundle();
				ti.intentExtras.putString("key", "echo");
				ti.intentExtras.putString("type", "boolean");
				group.addTile(ti);
			}

			tiles.put((String) group.title, group);

			group = new TileGroup();
			group.title = ctx.getString(R.string.bookmark);
			ti = new DashboardItem();
			ti.title = getValue("page");
			ti.status = ctx.getString(R.string.page);
			// An empty page falls back to the bookmarks label while the status still reads page.
			if (TextUtils.isEmpty(ti.title))
				ti.title = ctx.getString(R.string.bookmarks);
			ti.iconRes = R.drawable.ic_view_carousel_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "page");
			group.addTile(ti);

			// The group value is assigned inside the test. When it is empty the tile shows the
			// group label with no status; otherwise the value is the title and the label becomes
			// the status.
			if (TextUtils.isEmpty((ti = new DashboardItem()).title = getValue("group"))) {
				ti.title = ctx.getString(R.string.group);
				ti.status = null;
			} else ti.status = ctx.getString(R.string.group);
			ti.iconRes = R.drawable.ic_view_day_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "group");
			group.addTile(ti);

			ti = new DashboardItem();
			ti.title = ctx.getString(R.string.icon);
			ti.iconRes = R.drawable.ic_image_24px;
			ti.intentExtras = new Bundle();
			ti.intentExtras.putString("key", "icon");
			ti.intentExtras.putString("type", "image");
			group.addTile(ti);

			tiles.put((String) group.title, group);

			// With ads on, the inserts land on a list that grows as it goes: [g0, g1, g2] becomes
			// [g0, ad, g1, g2], then [g0, ad, g1, ad, g2], and index 5 then appends the extra tile
			// at the end.
			List<Object> groups = new ArrayList<Object>(tiles.values());
			if (AppSettings.adsShown) {
				groups.add(1, new AdItem());
				groups.add(3, new AdItem());
				groups.add(5, new ExtraTile());
			}

			setCategories(groups);
		}

		@Override
		public void onTileClick(final View view) {
			// Each dialog callback writes into changes and updates the clicked tile's item and
			// view in place. Only the protocol pick and the Hide button trigger a full refresh,
			// because those can change which tiles exist.
			final DashboardItem item = ((DashboardContainerView.TileContainerView) view).getTile();
			final String key = item.intentExtras.getString("key");
			if (key.equals("protocol")) {
				new ProtocolDialog(getActivity(), getValueOrDefault("protocol", "ssh"),
						new ProtocolDialog.ProtocolListener() {
							@Override
							public void onProtocolSelected(String protocol, String title) {
								// The new protocol can add or remove tiles, so the whole list is
								// rebuilt through scheduleRefresh.
								changes.put("protocol", protocol);
								if (usingDefaults) defaultProtocol = protocol;
								item.title = title;
								scheduleRefresh();
							}
				});
			} else if (key.equals("name")) {
				new StringDialog(getActivity(), "Name", getValue("name"),
						new StringDialog.StringCallback() {
							@Override
							public void onSubmit(String result) {
								changes.put("name", result);
								item.title = result;
								((DashboardContainerView.TileContainerView) view).setTitle(result);
							}
						}, null, null);
			} else if (key.equals("color")) {
				new ColorPickerDialog(getActivity(), new ColorPickerDialog.ColorSelectedListener() {
					@Override
					public void onColorSelected(String color, String description) {
						changes.put("color", color);
						// A null color means no color is set and is painted as transparent.
						final String shownColor = color == null ? "#00000000" : color;
						view.findViewById(R.id.value).getBackground().setColorFilter(
								new PorterDuffColorFilter(Color.parseColor(shownColor), PorterDuff.Mode.SRC_IN));
					}
				});
			} else if (key.equals("host")) {
				new StringDialog(getActivity(), getString(R.string.host), getValue("host"),
						new StringDialog.StringCallback() {
							@Override
							public void onSubmit(String result) {
								// An empty entry stores an explicit null, which getValue then
								// reports in place of the stored host.
								if (result.equals(""))
									changes.putNull("host");
								else
									changes.put("host", result);
								String host = ProfileValues.hostOf(values, changes);
								item.title = host;
								((DashboardContainerView.TileContainerView) view).setTitle(host);
								// Like port and shell edits, this regenerates the header title
								// only while the user has not entered a name.
								if (getValue("name") == null)
									setTitleText(buildTitle(getContext()));
							}
						},
						"Ping",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Probes the text currently in the dialog's field, so a host can
								// be tested before it is submitted.
								new HostPingTask(getActivity())
										.execute(((EditText) ((AlertDialog) dialog)
												.findViewById(R.id.string)).getText().toString());
							}
						});
			} else if (key.equals("port")) {
				new PortDialog(getActivity(), ProfileValues.portOf(values, changes),
						new PortDialog.PortListener() {
							@Override
							public void onPortSelected(String port, String title) {
								// The port is stored as an Integer, parsed from the string the
								// dialog returns.
								changes.put("port", Integer.parseInt(port));
								item.title = title;
								((DashboardContainerView.TileContainerView) view).setTitle(title);
								if (getValue("name") == null)
									setTitleText(buildTitle(getContext()));
							}
						});
			} else if (key.equals("shell")) {
				new StringDialog(getActivity(), getString(R.string.shell), getValue("shell"),
						new StringDialog.StringCallback() {
							@Override
							public void onSubmit(String result) {
								changes.put("shell", result);
								if (usingDefaults) defaultShell = result;
								// The tile shows shellOf over the merged maps rather than the raw
								// text entered.
								item.title = ProfileValues.shellOf(values, changes);
								((DashboardContainerView.TileContainerView) view).setTitle(item.title);
								if (getValue("name") == null)
									setTitleText("Terminal");
							}
						}, null, null);
			} else if (key.equals("login")) {
				new LoginSearchDialog(getActivity(), getValue("login"), new LoginSearchDialog.LoginSearchListener() {
					@Override
					public void onLoginSubmitted(String value, String title) {
						changes.put("login", value);
						item.title = title;
						item.status = getString(R.string.login_or_copy_credentials);
						((DashboardContainerView.TileContainerView) view).setTitle(title);
						((DashboardContainerView.TileContainerView) view)
								.setStatus(getString(R.string.login_or_copy_credentials));
					}

					@Override
					public void onBookmarkSelected(ContentValues result) {
						// Copies login, password and identity from the selected bookmark into
						// changes in one step; only the login tile is redrawn here.
						String login = result.getAsString("login");
						changes.put("login", login);
						item.title = login;
						((DashboardContainerView.TileContainerView) view).setTitle(login);

						String password = result.getAsString("password");
						changes.put("password", password);

						String identity = result.getAsString("identity");
						changes.put("identity", identity);
					}
				});
			} else if (key.equals("password")) {
				new PasswordDialog(getActivity(), new PasswordDialog.PasswordListener() {
					@Override
					public void onPasswordEntered(String result, String originalResult) {
						// The tile's switch is checked to show that a password is now set.
						changes.put("password", result);
						SwitchCompat valueSwitch = (SwitchCompat) view.findViewById(R.id.value);
						if (valueSwitch != null)
							valueSwitch.setChecked(true);
					}
				});
			} else if (key.equals("identity")) {
				if (BillingManager.restorePurchases() == 0) {
					// With restorePurchases() at 0 the system KeyChain chooser opens for RSA or EC
					// keys, preselecting the current identity alias. The null issuers and host,
					// with port -1, leave the choice open.
					KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback() {
						@Override public void alias(final String result) {
							// The chooser answers on a binder thread; the tile is changed on the
							// main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override public void run() {
									// A cancelled chooser gives null and keeps the identity as it was.
									if (result != null)
										changes.put("identity", result);
									SwitchCompat valueSwitch = (SwitchCompat) view.findViewById(R.id.value);
									// The switch's listener is removed first, because checking it would
									// otherwise trigger the identity branch in createTileView's listener
									// and reopen this chooser; the refresh builds the tile again with it.
									valueSwitch.setOnCheckedChangeListener(null);
									if (valueSwitch != null)
										valueSwitch.setChecked(getValue("identity") != null);
									scheduleRefresh();
								}
							});
						}
					}, new String[] { "RSA", "EC" }, null, null, -1, getValue("identity"));
				} else {
					// Otherwise an explanatory dialog offers a subscription, a cancel and a hide
					// option instead of the key chooser.
					final AlertDialog.Builder keychainabout = new AlertDialog.Builder(getActivity());
					keychainabout.setTitle("Try Public Key");
					keychainabout.setMessage("Public Key Authentication is based on Android KeyChain technology. The device acts very similar to a smartcard: the application never gets access to the private key so it never gets compromised.\n\n" +
							"DOWNSIDE:\nYou have to enable secure lock screen on the device.");
					keychainabout.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts a purchase flow built from the "keychain" and "subs" strings.
							// Any non-zero response code unchecks the switch and shows a snackbar.
							final FragmentActivity flow = getActivity();
							BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
							flowParams.setSku("keychain");
							flowParams.setType("subs");
							BillingManager.purchase(flow, flowParams.build(),
									new BillingManager.ResultCallback() {
										@Override
										public void onResult(int responseCode) {
											if (responseCode != 0) {
												SwitchCompat valueSwitch = (SwitchCompat) view.findViewById(R.id.value);
												if (valueSwitch != null)
													valueSwitch.setChecked(false);
												Snackbar.make(getView(), "Google Play unavailable.",
														Snackbar.LENGTH_LONG).show();
											}
										}
									});
						}
					});
					keychainabout.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling unchecks the switch, so it matches the identity that was
							// left unchanged.
							SwitchCompat valueSwitch = (SwitchCompat) view.findViewById(R.id.value);
							if (valueSwitch != null)
								valueSwitch.setChecked(false);
						}
					});
					keychainabout.setNeutralButton("Hide", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Then refreshes so the tile list is rebuilt with the new hidden
							// state.
							BillingManager.setKeychainHidden(2);
							scheduleRefresh();
						}
					});
					final AlertDialog aboutDialog = keychainabout.create();
					aboutDialog.show();
				}
			} else if (key.equals("rows")) {
				// The range is 0 to 1024, with 0 shown as "Auto" through the formatter below.
				new NumberPickerDialog(getActivity(), getString(R.string.rows),
						ProfileValues.rowCount(values, changes), 0, 1024,
						new NumberPickerDialog.NumberCallback() {
							@Override
							public void onNumberSelected(int result) {
								changes.put("rows", result);
								// The title is re-read through rowCount over the merged maps
								// rather than taken straight from the picked number.
								String s = result == 0 ? "Auto" : String.valueOf(ProfileValues.rowCount(values, changes));
								item.title = s;
								((DashboardContainerView.TileContainerView) view).setTitle(s);
							}
						},
						null, null, new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						if (value == 0)
							return "Auto";
						return String.valueOf(value);
					}
				});
			} else if (key.equals("columns")) {
				new NumberPickerDialog(getActivity(), getString(R.string.columns),
						ProfileValues.columnCount(new ContentValues[] { values, changes }), 0, 1024,
						new NumberPickerDialog.NumberCallback() {
							@Override
							public void onNumberSelected(int result) {
								changes.put("columns", result);
								String s = result == 0 ? "Auto" : String.valueOf(
										ProfileValues.columnCount(new ContentValues[] { values, changes }));
								item.title = s;
								((DashboardContainerView.TileContainerView) view).setTitle(s);
							}
						}, null, null, new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						if (value == 0)
							return "Auto";
						return String.valueOf(value);
					}
				});
			} else if (key.equals("page")) {
				new PageDialog(getActivity(), getValue("page"), new PageDialog.PageListener() {
					@Override
					public void onPageSelected(String result, String title) {
						changes.put("page", result);
						item.title = title;
						((DashboardContainerView.TileContainerView) view).setTitle(title);
						((DashboardContainerView.TileContainerView) view).setStatus(!TextUtils.isEmpty(result) ?
								getString(R.string.page) : null);
					}
				});
			} else if (key.equals("group")) {
				new StringDialog(getActivity(), getString(R.string.group), getValue("group"),
						new StringDialog.StringCallback() {
							@Override
							public void onSubmit(String result) {
								changes.put("group", result);
								item.title = result;
								((DashboardContainerView.TileContainerView) view).setTitle(result);
								((DashboardContainerView.TileContainerView) view).setStatus(!TextUtils.isEmpty(result) ?
										getString(R.string.group) : null);
							}
						}, null, null);
			} else if (key.equals("icon")) {
				new IconDialog(getActivity(), "", new IconDialog.IconListener() {
					@Override
					public void onIconSelected(String value, String title) {
						// The new value is read straight back through getValue. An empty value
						// shows the protocol's icon, android.resource URIs load directly, and any
						// other URI draws the protocol icon until UriLevelDrawable finishes
						// loading.
						changes.put("icon", value);
						// The callback holds only a weak reference, so a pending load does not
						// keep the tile's image view alive.
						WeakReference<ImageView> ref = new WeakReference<>(
								(ImageView) view.findViewById(R.id.value));
						int iconRes = SchemeInfo
								.getIconRes24(getValueOrDefault("protocol", "ssh"));
						Uri path = !TextUtils.isEmpty(getValue(key)) ?
								Uri.parse(getValue(key)) : null;
						if (path == null) {
							((ImageView) view.findViewById(R.id.value)).setImageResource(iconRes);
						} else if ("android.resource".equals(path.getScheme())) {
							((ImageView) view.findViewById(R.id.value)).setImageURI(path);
						} else {
							((ImageView) view.findViewById(R.id.value)).setImageDrawable(
									new UriLevelDrawable(getActivity(), iconRes, path,
											new UriLevelDrawable.LoadCallback() {
								@Override
								public void onLoaded(Drawable drawable) {
									if (ref != null && drawable != null && ref.get() != null)
										ref.get().setImageDrawable(drawable);
								}
							}));
						}
					}
				});
			} else {
				// Boolean tiles without a dialog just toggle their switch; the switch's listener
				// then records the change.
				SwitchCompat valueSwitch = (SwitchCompat) view.findViewById(R.id.value);
				if (valueSwitch != null)
					valueSwitch.toggle();
			}
		}

		/**
		 * Switch tile used for tiles whose "type" is "boolean".
		 */
		class BooleanTileView extends TileView {
			public BooleanTileView(Context context) {
				super(context);
			}

			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_boolean_setting;
			}
		}

		/**
		 * Image tile used for tiles whose "type" is "image".
		 */
		class ImageTileView extends TileView {
			public ImageTileView(Context context) {
				super(context);
			}

			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_image_setting;
			}
		}

		/**
		 * Color swatch tile used for tiles whose "type" is "color".
		 */
		class ColorTileView extends TileView {
			public ColorTileView(Context context) {
				super(context);
			}

			@Override
			public int getLayoutRes() {
				return R.layout.sess_settings_color_setting;
			}
		}

		@Override
		public View createTileView(final Context context, final DashboardItem tile) {
			View view;

			final String type = tile.intentExtras.getString("type");
			final String key = tile.intentExtras.getString("key");
			// Untyped tiles use the base class view unchanged, and an unknown type falls back to
			// it too.
			if (TextUtils.isEmpty(type)) {
				view = super.createTileView(context, tile);
				if (key.equals("name"))
					nameView = view;
				return view;
			}
			TileView tileView;
			if (type.equals("boolean"))
				view = tileView = new BooleanTileView(context);
			else if (type.equals("image"))
				view = tileView = new ImageTileView(context);
			else if (type.equals("color"))
				view = tileView = new ColorTileView(context);
			else
				return super.createTileView(context, tile);

			Resources res = context.getResources();

			if (tile.iconRes > 0) {
				tileView.setIconResource(tile.iconRes, null);
			}
			tileView.setTitle(tile.getTitle(res));
			tileView.setStatus(tile.getStatus(res));
			tileView.setTile(tile);
			if (tileView instanceof BooleanTileView) {
				// The initial state comes from the merged Boolean value. A password tile is also
				// checked whenever any password value exists, and an identity tile only when
				// restorePurchases() is 0 and an alias is set.
				if(getBooleanValue(key) != null && getBooleanValue(key))
					((SwitchCompat) tileView.findViewById(R.id.value)).setChecked(true);
				else ((SwitchCompat) tileView.findViewById(R.id.value)).setChecked(false);
				if (key.equals("password") && getValue(key) != null)
					((SwitchCompat) tileView.findViewById(R.id.value)).setChecked(true);
				// Tints the status text with the theme's error color when no encryption key exists
				// or encryption failed, matching the status set in buildTiles.
				if (key.equals("password") && (AppSettings.encryptionKey == null
						|| AppSettings.encryptionFailed)) {
					// Add the error color.
					TypedValue typedValue = new TypedValue();
					getActivity().getTheme().resolveAttribute(R.attr.colorError, typedValue, true);
					((TextView) tileView.findViewById(R.id.status)).setTextColor(typedValue.data);
				}
				if (key.equals("identity") && BillingManager.restorePurchases() == 0 &&
						getValue(key) != null)
					((SwitchCompat) tileView.findViewById(R.id.value)).setChecked(true);
				((SwitchCompat) tileView.findViewById(R.id.value)).
						setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						// Plain switches store "true" or "false". Unchecking password or identity
						// stores an explicit null that clears it, and checking identity opens the
						// chooser through onTileClick.
						if (!key.equals("password") && !key.equals("identity")) {
							changes.put(key, String.valueOf(buttonView.isChecked()));
						} else if (!checked) {
							changes.put(key, (String) null);
						} else if (key.equals("identity")) {
							onTileClick(tileView);
						}
					}
				});
			} else if (tileView instanceof ImageTileView) {
				// The icon logic matches the icon dialog callback, but here the image view is also
				// checked for having been released before it is used.
				WeakReference<ImageView> ref = new WeakReference<>(
						(ImageView) tileView.findViewById(R.id.value));
				int iconRes = SchemeInfo.getIconRes24(getValueOrDefault("protocol", "ssh"));
				Uri path = !TextUtils.isEmpty(getValue(key)) ?
						Uri.parse(getValue(key)) : null;
				if (path == null) {
					((ImageView) tileView.findViewById(R.id.value)).setImageResource(iconRes);
				} else if ("android.resource".equals(path.getScheme())) {
					((ImageView) tileView.findViewById(R.id.value)).setImageURI(path);
				} else {
					((ImageView) tileView.findViewById(R.id.value)).setImageDrawable(
							new UriLevelDrawable(context, iconRes, path,
									new UriLevelDrawable.LoadCallback() {
								@Override
								public void onLoaded(Drawable drawable) {
									if (ref != null && drawable != null) {
										ImageView imageView = ref.get();
										if (imageView != null)
											imageView.setImageDrawable(drawable);
									}
								}
							}));
				}
			} else if (tileView instanceof ColorTileView) {
				// mutate gives this swatch its own drawable state, so the color filter does not
				// tint other users of the same resource.
				final Drawable checker = ResourcesCompat.getDrawable(getResources(),
						R.drawable.color_swatch, null).mutate();
				tileView.findViewById(R.id.value).setBackground(checker);
				String colorString = getValue("color");
				tileView.findViewById(R.id.value).getBackground().setColorFilter(
						new PorterDuffColorFilter(Color.parseColor(colorString),
								PorterDuff.Mode.SRC_IN));
			}

			// Called again after the switch, image or color setup; the same tile object is
			// returned as the view.
			tileView.setTile(tile);
			return tileView;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// Runs before onCreateView, so the stored defaults are already in place when
			// buildTiles first copies them into changes.
			defaultProtocol = context.getSharedPreferences("Globals", MODE_PRIVATE)
					.getString("VAProtocol", "ssh");
			defaultShell = context.getSharedPreferences("Globals", MODE_PRIVATE)
					.getString("VAShell", null);
		}

		@Override
		public void onResume() {
			super.onResume();

			// Keeps the soft keyboard hidden each time the fragment resumes.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Checks in the background whether a host answers within 4000 ms. A success plays a sound and
	 * a failure shows a toast.
	 */
	private static class HostPingTask extends AsyncTask<String, Void, Boolean> {
		private Context context;

		public HostPingTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... host) {
			try {
				// Both an unreachable host and an IOException, such as a name that does not
				// resolve, give false.
				return InetAddress.getByName(host[0]).isReachable(4000);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean pingSuccessful) {
			if (pingSuccessful) {
				// The sound plays at the current notification volume relative to the maximum, for
				// example 5 of 7 gives about 0.71 on both channels.
				AudioManager audioManager = (AudioManager)
						context.getSystemService(Context.AUDIO_SERVICE);
				// Play at the current notification volume, as a fraction of the maximum.
				final float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) /
						audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				// A pool of one stream is enough for a single ping sound.
				SoundPool pool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
				// Playback waits for the load-complete callback, since the sample can only play
				// once it has loaded; it then plays once at normal rate with no loop.
				pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
					}
				});
				pool.load(context, R.raw.ping, 1);
			} else {
				Toast.makeText(context, "Host unreachable.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
