/*
 * Builds a settings screen out of dashboard tiles. The activity installs one fragment. The
 * fragment builds a single untitled group of tiles for global switches and a privacy link, then
 * turns each tile into a view chosen by its "type" extra. Switch tiles take their starting state
 * from static AppSettings fields and write changes back to those fields and to the "Globals"
 * shared preferences. Tile clicks are dispatched on the "key" extra to actions or dialogs, whose
 * results go into both the values and changes ContentValues and update the tapped tile's title.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.da.terminal.dashboard.DashboardContainerView;
import com.da.terminal.dashboard.DashboardItem;
import com.da.terminal.dashboard.DashboardSummary;
import com.da.terminal.dashboard.ExtraTile;
import com.da.terminal.dashboard.TileGroup;
import com.da.terminal.dashboard.TileView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that hosts the toolbar and the settings fragment; it has no menu items of its own and
 * handles only the up arrow.
 */
public class SettingsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Package-private so code in the same package can reach the fragment; it holds either the
     * restored instance or the one created in onCreate.
     */
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        toolbar = findViewById(R.id.toolbar);

        // Defer to the toolbar in this activity
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it;
        // the up arrow it shows arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reuse the fragment from the manager if it already exists
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
        // After a configuration change the fragment manager restores the fragment under the
        // "settings" tag, so a new one is added only when none is found; otherwise a second copy
        // would be placed in R.id.content on every recreation.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            Bundle args = new Bundle();
            // The arguments bundle is empty; it is attached so the fragment always has non-null
            // arguments.
            settingsFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, settingsFragment, "settings");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu be shown even though nothing is inflated into it here.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the menu is always displayed unchanged.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action buttons
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply finishes this activity, returning to whatever screen started
                // it instead of building a parent task.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fragment that supplies tiles to DashboardSummary and reacts to taps; tile views are built by
     * createTileView and clicks arrive in onTileClick.
     */
    public static class SettingsFragment extends DashboardSummary {
        Toolbar toolbar;
        View nameView;
        /**
         * values holds the current setting values that image, colour, port and dialog tiles read;
         * changes collects only the edits made through dialogs, and every dialog callback writes
         * the same key to both.
         */
        ContentValues values, changes;
        DashboardItem selectedTile;
        /**
         * When true, a host edit also copies selectedTile's title into the "name" entry and
         * retitles the cached name view.
         */
        boolean nameLinked = false;

        @Override
        public void refreshAdapter(Context context) {
            // Tiles are rebuilt before the base class refreshes, so each refresh starts from the
            // current AppSettings values and API level.
            buildTiles(context);
            super.refreshAdapter(context);
        }

        public void buildTiles(Context context) {
            // LinkedHashMap keeps groups in insertion order and accepts the null title used as the
            // key for the single untitled group.
            Map<String, TileGroup> tileGroups = new LinkedHashMap<String, TileGroup>();
            TileGroup hiddenGroup;
            DashboardItem tile;

            hiddenGroup = new TileGroup();
            hiddenGroup.title = null;

            // The unencrypted-password and overscroll tiles exist only on API 23 and above; on
            // older devices the group holds just the long-tap Ctrl and privacy tiles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tile = new DashboardItem();
                tile.title = context.getString(R.string.allow_unencrypted);
                tile.status = context.getString(R.string.allow_storing_unencrypted_passwords);
                tile.iconRes = R.drawable.ic_multiplication_24px;
                tile.extras = new Bundle();
                // "key" identifies the setting in createTileView and onTileClick, and "type"
                // selects the view class; the privacy tile has no "type", so the base class draws
                // it.
                tile.extras.putString("key", "unencrypted");
                tile.extras.putString("type", "boolean");
                hiddenGroup.addTile(tile);
            }

            tile = new DashboardItem();
            tile.title = context.getString(R.string.long_tap_ctrl);
            tile.status = context.getString(R.string.long_tap_ctrl_summary);
            tile.iconRes = R.drawable.ic_keyboard_arrow_up_24dp;
            tile.extras = new Bundle();
            tile.extras.putString("key", "ctrl");
            tile.extras.putString("type", "boolean");
            hiddenGroup.addTile(tile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tile = new DashboardItem();
                tile.title = context.getString(R.string.over_scroll_arrow_keys);
                tile.status = context.getString(R.string.over_scroll_arrow_keys_summary);
                tile.iconRes = R.drawable.ic_open_with_24px;
                tile.extras = new Bundle();
                tile.extras.putString("key", "overscroll_arrows");
                tile.extras.putString("type", "boolean");
                hiddenGroup.addTile(tile);
            }

            tile = new DashboardItem();
            tile.title = context.getString(R.string.privacy_policy);
            tile.iconRes = R.drawable.ic_security_24px;
            tile.extras = new Bundle();
            tile.extras.putString("key", "privacy");
            hiddenGroup.addTile(tile);

            // With the title set to null above, the group is stored under a null key, which the
            // LinkedHashMap allows.
            tileGroups.put((String) hiddenGroup.title, hiddenGroup);

            // A raw List is used so an ExtraTile can be appended after the TileGroup entries in
            // the same category list.
            List tiles = new ArrayList<>(tileGroups.values());

            // When ads are enabled an extra tile follows the settings group; otherwise the list
            // contains only the group.
            if (AppSettings.adsShown) {
                ExtraTile adsTile = new ExtraTile();
                tiles.add(adsTile);
            }
            setCategories(tiles);
        }

        @Override
        public View createTileView(final Context context, DashboardItem tile) {
            // type is null for plain tiles such as privacy, which TextUtils.isEmpty treats the
            // same as an empty string.
            final String type = tile.extras.getString("type");
            final String key = tile.extras.getString("key");

            // Handle regular tiles differently
            if (TextUtils.isEmpty(type)) {
                // Plain tiles are drawn by the base class; the one keyed "name" is kept so a later
                // host edit can retitle it.
                View view = super.createTileView(context, tile);
                if (key.equals("name")) {
                    nameView = view;
                }
                return view;
            }

            // Create tilecontainer to represent our special tile
            TileView view;
            // Each known type maps to a TileView subclass with its own layout; any other type
            // falls back to the base view, skipping the value binding below.
            if (type.equals("boolean")) {
                view = new BooleanTile(context);
            } else if (type.equals("image")) {
                view = new ImageTile(context);
            } else if (type.equals("color")) {
                view = new ColorTile(context);
            } else {
                return super.createTileView(context, tile);
            }

            // Read current value and set/add listener if needed
            final Resources res = context.getResources();
            // A resource id of 0 means no icon, so only positive ids are applied.
            if(tile.iconRes > 0)
                view.setIconResource(tile.iconRes, null);
            view.setTitle(tile.getTitle(res));
            view.setStatus(tile.getStatus(res));
            view.setTile(tile);

            // Only the three known keys are synced from AppSettings; a boolean tile with any other
            // key keeps the switch's default state.
            if (view instanceof BooleanTile) {
                if (key.equals("unencrypted")) {
                    if(AppSettings.allowUnencrypted)
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(true);
                    else
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(false);
                }

                if (key.equals("ctrl")) {
                    if(AppSettings.longTapCtrl)
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(true);
                    else
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(false);
                }

                if (key.equals("overscroll_arrows")) {
                    if(AppSettings.overscrollArrowKeys)
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(true);
                    else
                        ((SwitchCompat) view.findViewById(R.id.value)).setChecked(false);
                }


                ((SwitchCompat) view.findViewById(R.id.value)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // The listener is attached after setChecked, so the initial sync above does
                    // not fire it or rewrite preferences; only user changes do.
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean checked) {
                        if (key.equals("unencrypted")) {
                            if (checked) {
                                AppSettings.allowUnencrypted = true;
                                // This key is saved with commit, which writes synchronously, while
                                // the other two switches use apply, which writes in the
                                // background.
                                getActivity().getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().putBoolean("allowUnencrypted",  AppSettings.allowUnencrypted).commit();
                            } else {
                                AppSettings.allowUnencrypted = false;
                                getActivity().getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().putBoolean("allowUnencrypted", AppSettings.allowUnencrypted).commit();
                                // The analytics event is logged only when the switch is turned
                                // off, so its "value" parameter is always false.
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("value", AppSettings.allowUnencrypted);
                                FirebaseAnalytics.getInstance(getActivity()).logEvent("terminal_feature_ltc", bundle);
                            }
                        }

                        if (key.equals("ctrl")) {
                            if (checked) {
                                AppSettings.longTapCtrl = true;
                            } else {
                                AppSettings.longTapCtrl = false;
                            }
                            getActivity().getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().putBoolean("longTapCtrl", AppSettings.longTapCtrl).apply();
                        }

                        if (key.equals("overscroll_arrows")) {
                            if (checked) {
                                AppSettings.overscrollArrowKeys = true;
                            } else {
                                AppSettings.overscrollArrowKeys = false;
                            }
                            getActivity().getSharedPreferences("Globals", Context.MODE_PRIVATE).edit().putBoolean("overscrollArrowKeys", AppSettings.overscrollArrowKeys).apply();
                        }
                    }
                });
            } else if (view instanceof ImageTile) {
                // A weak reference lets the image load callback run after the view is gone without
                // keeping the view alive.
                final WeakReference<ImageView> imageRef = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.value));
                // The fallback icon is chosen case-insensitively: "raw" and "ssl" have their own
                // icons, and any other protocol gets the ssh icon.
                String protocol = values.getAsString("protocol");
                int protocolIcon;
                if (protocol.equalsIgnoreCase("raw"))
                    protocolIcon = R.drawable.ic_raw_24px;
                else if(protocol.equalsIgnoreCase("ssl"))
                    protocolIcon = R.drawable.ic_ssl_24px;
                else
                    protocolIcon = R.drawable.ic_ssh_24px;
                // There are three cases: an empty value shows the protocol icon; an
                // android.resource URI is loaded directly; any other URI goes through
                // UriLevelDrawable, which shows the protocol icon until its callback supplies the
                // loaded drawable.
                Uri imageUri = null;
                if(!TextUtils.isEmpty(values.getAsString(key)))
                    imageUri = Uri.parse(values.getAsString(key));
                if (imageUri == null) {
                    ((ImageView) view.findViewById(R.id.value)).setImageResource(protocolIcon);
                } else if ("android.resource".equals(imageUri.getScheme())) {
                    ((ImageView) view.findViewById(R.id.value)).setImageURI(imageUri);
                } else {
                    ((ImageView) view.findViewById(R.id.value)).setImageDrawable(new UriLevelDrawable(context, protocolIcon, imageUri, new UriLevelDrawable.LoadCallback() {
                        @Override
                        public void onLoaded(Drawable drawable) {
                            // A null drawable or a collected view leaves the placeholder in place.
                            if (imageRef != null && drawable != null) {
                                ImageView imageView = imageRef.get();
                                if (imageView != null) {
                                    imageView.setImageDrawable(drawable);
                                }
                            }
                        }
                    }));
                }
            } else if (view instanceof ColorTile) {
                // mutate gives this swatch its own drawable state, so the colour filter below does
                // not tint other swatches built from the same resource.
                Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.color_swatch, null).mutate();
                view.findViewById(R.id.value).setBackground(background);
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for text it cannot parse.
                String colorStr = values.getAsString("color");
                // SRC_IN keeps the swatch's shape and replaces its pixels with the chosen colour.
                view.findViewById(R.id.value).getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(colorStr), PorterDuff.Mode.SRC_IN));
            }
            // The tile is bound a second time after the value views are set up, so the view ends
            // up holding this tile whatever happened in between.
            view.setTile(tile);
            return view;
        }

        /**
         * Each TileView subclass differs only in its layout; every layout provides a view with id
         * "value": an ImageView here, a SwitchCompat for booleans, and a swatch view for colours.
         */
        class ImageTile extends TileView {
            public ImageTile(Context context) {
                super(context);
            }

            @Override
            public int getLayoutRes() {
                return R.layout.sess_settings_image_setting;
            }
        }

        class BooleanTile extends TileView {
            public BooleanTile(Context context) {
                super(context);
            }

            @Override
            public int getLayoutRes() {
                return R.layout.sess_settings_boolean_setting;
            }
        }

        class ColorTile extends TileView {
            public ColorTile(Context context) { super(context); }
            @Override
            public int getLayoutRes() {
                return R.layout.sess_settings_color_setting;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Tiles are built before the base view is created, and the toolbar is looked up on the
            // hosting activity's layout rather than the fragment's.
            buildTiles(getActivity());
            toolbar = getActivity().findViewById(R.id.toolbar);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onTileClick(final View view) {
            // The tapped view is treated as a TileContainerView so the handlers can read its tile
            // and update its title and status in place.
            final DashboardContainerView.TileContainerView container = (DashboardContainerView.TileContainerView) view;
            final DashboardItem tile = container.getTile();
            // The key chooses the action; keys not created by buildTiles, such as host or port,
            // are handled only when tiles carrying them are supplied.
            final String key = tile.extras.getString("key");
            Intent intent = null;

            if (key.equals("store")) {
                intent = new Intent(Intent.ACTION_MAIN, null, getActivity(), StoreActivity.class);
                startActivity(intent);
            } else if (key.equals("privacy")) {
                // The privacy policy opens as an ACTION_VIEW intent, so the system picks an app
                // such as a browser to show the page.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/term/privacy.html"));
                startActivity(intent);
            } else if (key.equals("color")) {
                new ColorPickerDialog(getActivity(), new ColorPickerDialog.ColorSelectedListener() {
                    @Override
                    public void onColorSelected(String newColor, String colorName) {
                        // A null colour means the colour was cleared: null is stored in both maps
                        // and the swatch is tinted fully transparent with "#00000000".
                        if (newColor != null) {
                            changes.put("color", newColor);
                            values.put("color", newColor);
                        } else {
                            changes.put("color", newColor);
                            values.put("color", newColor);
                            newColor = "#00000000";
                        }
                        view.findViewById(R.id.value).getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(newColor), PorterDuff.Mode.SRC_IN));
                    }
                });
            } else if (key.equals("host")) {
                // The host dialog starts from the current host; on submit the tile shows the new
                // host and, when the name is linked, the name entry and name tile follow
                // selectedTile's title.
                new StringDialog(getActivity(), getString(R.string.host), values.getAsString("host"), new StringDialog.StringCallback() {
                    @Override
                    public void onSubmit(String value) {
                        changes.put("host", value);
                        values.put("host", value);
                        tile.title = value;
                        container.setTitle(value);
                        if (nameLinked) {
                            changes.put("name", (String) selectedTile.title);
                            values.put("name", (String) selectedTile.title);
                            if (nameView != null)
                                ((DashboardContainerView.TileContainerView) nameView).setTitle(selectedTile.title);
                        }
                    }
                }, "Ping", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else if (key.equals("port")) {
                // Default port trace: with no stored port, protocol "telnet" gives 23, "ssl" gives
                // 443, and anything else, for example "ssh", keeps 22. A stored port always wins.
                int port = 22;
                if (values.getAsInteger("port") == null) {
                    if (values.getAsString("protocol").equals("telnet"))
                        port = 23;
                    if (values.getAsString("protocol").equals("ssl"))
                        port = 443;
                } else {
                    port = values.getAsInteger("port");
                }
                new PortDialog(getActivity(), port, new PortDialog.PortListener() {
                    @Override
                    public void onPortSelected(String port, String portStr) {
                        // The dialog returns the port as text; Integer.parseInt throws
                        // NumberFormatException if it is not a decimal number.
                        changes.put("port", Integer.parseInt(port));
                        values.put("port", Integer.parseInt(port));
                        tile.title = portStr;
                        container.setTitle(portStr);
                    }
                });
            } else if (key.equals("login")) {
                new LoginSearchDialog(getActivity(), values.getAsString("login"), new LoginSearchDialog.LoginSearchListener() {
                    @Override
                    public void onBookmarkSelected(ContentValues item) {
                        // Picking a saved login copies the login and its credentials into both
                        // maps; a missing key_on is read as false, and the tile shows the raw
                        // login rather than a display string.
                        String login = item.getAsString("login");
                        changes.put("login", login);
                        values.put("login", login);
                        tile.title = login;
                        container.setTitle(login);
                        boolean key_on = false;
                        if (item.getAsBoolean("key_on") == null)
                            key_on = false;
                        else
                            key_on = item.getAsBoolean("key_on");
                        changes.put("key_on", key_on);  // Don't use key by default
                        values.put("key_on", key_on);
                        String password = item.getAsString("password");
                        changes.put("password", password);
                        values.put("password", password);
                        String key_public = item.getAsString("key_public");
                        changes.put("key_public", key_public);
                        values.put("key_public", key_public);
                        String key_private = item.getAsString("key_private");
                        changes.put("key_private", key_private);
                        values.put("key_private", key_private);
                    }

                    @Override
                    public void onLoginSubmitted(String login, String loginStr) {
                        changes.put("login", login);
                        values.put("login", login);
                        tile.title = loginStr;
                        container.setTitle(loginStr);
                    }
                });
            } else if (key.equals("password")) {
                // The password is stored in both maps but never shown in the tile's title or
                // status.
                new PasswordDialog(getActivity(), new PasswordDialog.PasswordListener() {
                    @Override
                    public void onPasswordEntered(String password, String passwordStr) {
                        changes.put("password", password);
                        values.put("password", password);
                    }
                });
            } else if (key.equals("page")) {
                new PageDialog(getActivity(), values.getAsString("page"), new PageDialog.PageListener() {
                    @Override
                    public void onPageSelected(String page, String pageStr) {
                        changes.put("page", page);
                        values.put("page", page);
                        tile.title = pageStr;
                        container.setTitle(pageStr);
                        // The "page" status label appears only when a page is set; clearing the
                        // page clears the status too.
                        container.setStatus(TextUtils.isEmpty(page) ? null : getString(R.string.page));
                    }
                }
                );
            } else if (key.equals("group")) {
                new StringDialog(getActivity(), getString(R.string.group), values.getAsString("group"), new StringDialog.StringCallback() {
                    @Override
                    public void onSubmit(String value) {
                        changes.put("group", value);
                        values.put("group", value);
                        tile.title = value;
                        container.setTitle(value);
                        // As with the page, the group label shows only while the group value is
                        // non-empty.
                        container.setStatus(TextUtils.isEmpty(value) ? null : getString(R.string.group));
                    }
                }, null, null);
            } else if (key.equals("icon")) {
                // The icon dialog opens with an empty current selection.
                new IconDialog(getActivity(), "", new IconDialog.IconListener() {
                    @Override
                    public void onIconSelected(String icon, String iconStr) {
                        changes.put("icon", icon);
                        values.put("icon", icon);
                        // This rebuilds the preview exactly as createTileView does, reading the
                        // new value through values.getAsString(key), where key is "icon".
                        final WeakReference<ImageView> imageRef = new WeakReference<ImageView>((ImageView) view.findViewById(R.id.value));
                        String protocol = values.getAsString("protocol");
                        int protocolIcon;
                        if (protocol.equalsIgnoreCase("raw"))
                            protocolIcon = R.drawable.ic_raw_24px;
                        else if(protocol.equalsIgnoreCase("ssl"))
                            protocolIcon = R.drawable.ic_ssl_24px;
                        else
                            protocolIcon = R.drawable.ic_ssh_24px;
                        Uri imageUri = null;
                        if(!TextUtils.isEmpty(values.getAsString(key)))
                            imageUri = Uri.parse(values.getAsString(key));
                        if (imageUri == null) {
                            ((ImageView) view.findViewById(R.id.value)).setImageResource(protocolIcon);
                        } else if ("android.resource".equals(imageUri.getScheme())) {
                            ((ImageView) view.findViewById(R.id.value)).setImageURI(imageUri);
                        } else {
                            ((ImageView) view.findViewById(R.id.value)).setImageDrawable(new UriLevelDrawable(getActivity(), protocolIcon, imageUri, new UriLevelDrawable.LoadCallback() {
                                @Override
                                public void onLoaded(Drawable drawable) {
                                    if (imageRef != null && drawable != null) {
                                        ImageView iconView = imageRef.get();
                                        if (iconView != null) {
                                            iconView.setImageDrawable(drawable);
                                        }
                                    }
                                }
                            }));
                        }
                    }
                });
            } else {
                // Any other key toggles the tile's switch if it has one; the toggle fires the
                // switch's change listener, so a tap on a boolean row is saved like a flip of the
                // switch itself, and a tile without a switch does nothing.
                SwitchCompat s = view.findViewById(R.id.value);
                if (s != null) {
                    s.toggle();
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // No state is added to the bundle beyond what the base class saves.
            super.onSaveInstanceState(outState);
        }
    }
}
