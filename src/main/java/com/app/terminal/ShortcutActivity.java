/*
 * Lets the user pick or create a connection profile and turn it into a launcher shortcut that
 * opens TerminalActivity. The chooser fragment and the floating button both send profile values to
 * ValuesActivity with startActivityForResult. onActivityResult then either saves a bookmark
 * (result 2) or prepares the password and calls setValues (results 1 and 4). setValues asks the
 * launcher to pin the shortcut, or, where pin requests are unsupported, returns a shortcut result
 * intent to the caller. A layout listener tracks the soft keyboard, which the app-bar offset
 * listener combines with showFab to show or hide the button.
 */
package com.app.terminal;

import static android.provider.BaseColumns._ID;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShortcutActivity extends AppCompatActivity
        implements HostCallbacks, ChooserFragment.EmptyStateListener, LoginFragment.LoginListener {

    /**
     * Shown only when the app bar offset is 0, showFab is true and no keyboard has been detected;
     * otherwise hidden.
     */
    private FloatingActionButton fab;
    AppBarLayout appBar;
    androidx.fragment.app.Fragment chooserFragment;
    /**
     * Grows through submit and is written to and read from instance state under the key "values".
     */
    ContentValues values = new ContentValues();
    private Toolbar toolbar;
    private View contentFrame;
    /**
     * Full display height in pixels, captured once in onCreate and used as the reference by the
     * keyboard check.
     */
    private int displayHeight;
    /**
     * Saved and restored under "showFAB"; getBoolean yields false if that key is missing.
     */
    private boolean showFab = true;
    /**
     * 0 means no height has been measured yet, so the first layout pass only records a baseline.
     */
    int lastVisibleHeight = 0;
    /**
     * Written only by the layout listener and read only by the offset listener, so the button
     * reacts at the next app-bar offset change.
     */
    private boolean keyboardShown = false;

    /**
     * Builds a 108x108 ARGB bitmap filled with the profile colour, or fully transparent by
     * default. The resource is drawn inset 32 px on each side, so it covers the central 44x44 px
     * (108 - 64 = 44). Color.parseColor throws IllegalArgumentException for a colour string it
     * cannot parse.
     */
    private Bitmap createIconBitmap(int sourceResId, final ContentValues values) {
        Drawable sourceDrawable = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), sourceResId, null);

        final int adaptiveIconSize = 108;

        Bitmap bitmap = Bitmap.createBitmap(adaptiveIconSize, adaptiveIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        sourceDrawable.setBounds(32, 32, canvas.getWidth() - 32, canvas.getHeight() - 32);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor(ProfileValues.colorFor(values, "#00000000")));
        paint.setStyle(Paint.Style.FILL);
        // The fill is painted before the drawable, so the drawable sits on top of the colour.
        canvas.drawPaint(paint);

        sourceDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * putAll replaces keys that are already present, so the most recently submitted value for a
     * key wins.
     */
    @Override
    public void submit(ContentValues values) {
        // Merges into the activity's own values.
        this.values.putAll(values);
    }

    /**
     * Keeps three things in step: the custom scroll behavior, nested scrolling on the scroll view
     * and the toolbar's scroll flags. When locked, scrolling stops and the toolbar only exits
     * until collapsed. When unlocked, the toolbar re-enters on any downward scroll and snaps fully
     * in or out.
     */
    @Override
    public void onEmptyStateChanged(boolean locked) {
        if (locked) {
            ChooserScrollingViewBehavior behavior = (ChooserScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.scrollview)
                    .getLayoutParams()).getBehavior();
            behavior.setScrollingEnabled(false);
            ((NestedScrollView) findViewById(R.id.scrollview)).setNestedScrollingEnabled(false);
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        } else {
            ChooserScrollingViewBehavior behavior = (ChooserScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.scrollview)
                    .getLayoutParams()).getBehavior();
            behavior.setScrollingEnabled(true);
            ((NestedScrollView) findViewById(R.id.scrollview)).setNestedScrollingEnabled(true);
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        }
    }

    /**
     * Opens ValuesActivity for the given profile with request code 0, the shortcut menu and
     * save_on_dismiss set. The outcome comes back through onActivityResult. Returns true to report
     * the values as handled.
     */
    @Override
    public boolean handleValues(ContentValues values) {

        Intent editIntent = new Intent(Intent.ACTION_VIEW, null, this, ValuesActivity.class);
        editIntent.putExtra("values", values);
        editIntent.putExtra("save_on_dismiss", true);
        editIntent.putExtra("menuId", R.menu.values_activity_shortcut_fab);
        startActivityForResult(editIntent, 0);
        return true;
    }

    @Override
    public void setValues(final ContentValues values) {
        // With pin support, the launcher is asked to pin; without it, the else branch hands the
        // shortcut back as a result intent and closes.
        if (androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            // The password is decrypted on a copy, so the values passed in keep their stored
            // password.
            final String passwd = values.getAsString("password");
            ContentValues testValues = new ContentValues(values);
            ConnectionUtils.decryptPassword(testValues);
            String decrypted = testValues.getAsString("password");
            // Compares references, not contents, so the warning appears only when decryptPassword
            // leaves the very same String object in place. Equal but distinct strings skip the
            // dialog.
            if (!TextUtils.isEmpty(passwd) && passwd == decrypted) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning!");
                builder.setMessage(
                        "Password is not encrypted but included in the shortcut.");
                builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the password from the same object the caller passed in, then
                        // installs without it.
                        values.remove("password");
                        installShortcut(values);
                    }
                });
                builder.setNegativeButton("Keep", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        installShortcut(values);
                    }
                });
                builder.create().show();
            } else {
                installShortcut(values);
            }
        } else {
            // The result intent describes the same shortcut that buildShortcutInfo would pin.
            Intent pinnedShortcutCallbackIntent = androidx.core.content.pm.ShortcutManagerCompat.createShortcutResultIntent(this, buildShortcutInfo(values));
            setResult(RESULT_OK, pinnedShortcutCallbackIntent);
            finish();
        }
    }

    /**
     * Always returns null; this activity has no current profile to expose.
     */
    @Override
    public ContentValues getValues() {
        return null;
    }

    /**
     * Observers are neither stored nor notified; the same holds for removeObserver.
     */
    @Override
    public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {

    }

    @Override
    public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {

    }

    /**
     * Requests pinning without a callback intent and finishes at once, without waiting for the
     * launcher to confirm.
     */
    protected void installShortcut(ContentValues values) {
        androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(this, buildShortcutInfo(values),
                null);
        finish();
    }

    /**
     * The title, "Terminal" by default, serves as the shortcut id and as both labels, so two
     * profiles with the same title give the same id. The intent opens TerminalActivity with
     * ProfileValues.toUri(values, true). The icon source is chosen by the scheme of
     * ProfileValues.iconUri: file is decoded here, content is stored as a URI, android.resource
     * becomes a resource icon, and anything else is downloaded.
     */
    protected androidx.core.content.pm.ShortcutInfoCompat buildShortcutInfo(ContentValues values) {
        androidx.core.content.pm.ShortcutInfoCompat.Builder builder = new androidx.core.content.pm.ShortcutInfoCompat.Builder(this,
                ProfileValues.titleFor(values, "Terminal"));
        builder.setShortLabel(ProfileValues.titleFor(values, "Terminal"));
        builder.setLongLabel(ProfileValues.titleFor(values, "Terminal"));
        builder.setIntent(new Intent(Intent.ACTION_VIEW,
                ProfileValues.toUri(values, true), this, TerminalActivity.class));
        Uri uri = Uri.parse(ProfileValues.iconUri(values));
        String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                InputStream inputStream = null;
                try {
                    ContentResolver resolver = getContentResolver();
                    inputStream = resolver.openInputStream(Uri.parse(values.getAsString("icon")));
                    // Any exception in opening or decoding is caught, and build() still succeeds
                    // with no icon.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    builder.setIcon(IconCompat.createWithBitmap(bitmap));
                } catch (Exception e) {
                    // leave the icon unset
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // The content URI is stored as it is rather than decoded here.
                builder.setIcon(IconCompat.createWithContentUri(uri));
            } else {
                // The main thread may not use the network, so the icon is fetched on a worker
                // thread that the shortcut waits for.
                Thread fetch = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Decoding happens in two passes. The first pass reads only the
                            // bounds, which consumes the stream, so the URL is opened again for
                            // the real decode.
                            InputStream content =
                                    (InputStream) new URL(uri.toString()).getContent();
                            // The target is 48 dp in pixels; for example, at density 3.0 it is 144
                            // px.
                            int targetSize = Math.round(
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            48f, ShortcutActivity.this.getResources().getDisplayMetrics()));
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(content, null, options);
                            int height = options.outHeight;
                            int width = options.outWidth;

                            content.close();

                            content =
                                    (InputStream) new URL(uri.toString()).getContent();
                            final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                            // downsample large images towards the launcher icon size
                            if (Math.max(height, width) > targetSize) {
                                // For example, a 1000x600 image with a 144 px target gets 1000 /
                                // 144 = 6. BitmapFactory rounds that down to a power of two, 4,
                                // and decodes 250x150. Images no larger than the target keep the
                                // default sample size.
                                sampleOptions.inSampleSize = Math.max(height, width) / targetSize;
                            }
                            final Bitmap bitmap =
                                    BitmapFactory.decodeStream(content, null, sampleOptions);
                            // builder is set from the worker thread; the join below makes this
                            // write visible before build() runs.
                            builder.setIcon(IconCompat.createWithBitmap(bitmap));
                            content.close();
                        } catch (Exception e) {
                            // leave the icon unset
                        }
                    }
                };
                fetch.start();
                try {
                    // Blocks the calling thread until the download ends or fails, so the icon is
                    // set before build() at the end of the method.
                    fetch.join();
                } catch (InterruptedException e) {
                    // leave the icon unset
                }

            }
        } else if (!TextUtils.isEmpty(uri.getLastPathSegment())) {
            int id;
            try {
                // A numeric last segment is taken as a resource id. Otherwise the segment is
                // looked up by name among this package's drawables, and getIdentifier gives 0 if
                // the name is not found.
                id = Integer.parseInt(uri.getLastPathSegment());
            } catch (Exception e) {
                id = getResources()
                        .getIdentifier(uri.getLastPathSegment(), "drawable",
                                getPackageName());
            }
            IconCompat icon;
            // From API 26 the resource is drawn onto a padded, coloured adaptive-icon bitmap.
            if (Build.VERSION.SDK_INT >= 26) {
                icon = IconCompat.createWithAdaptiveBitmap(createIconBitmap(id, values));
            } else {
                // Below API 26 the resource is referenced directly, without the coloured
                // background.
                icon = IconCompat.createWithResource(this, id);
            }
            builder.setIcon(icon);
        }
        return builder.build();
    }

    /**
     * The request code is not checked. Result 2 saves a bookmark when there are changes or the
     * profile has no _ID yet; an existing profile with no changes is not saved. Results 1 and 4
     * encrypt the password or clear it, as AppSettings.allowUnencrypted decides, and then create
     * the shortcut. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data == null) return;
        ContentValues values = (ContentValues) data.getExtras().get("values");
        ContentValues changes = (ContentValues) data.getExtras().get("changes");
        switch (resultCode) {
            case 2:
                if (changes.size() > 0 || !values.containsKey(_ID)) {
                    new SaveBookmarkTask(this)
                            .execute(values);
                }
                break;
            case 1:
            case 4:
                // This runs before setValues, whose warning depends on whether the password can be
                // decrypted.
                ConnectionUtils.encryptPasswordOrClear(values, AppSettings.allowUnencrypted);
                setValues(values);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sftp_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be the action bar before getSupportActionBar is used on the next line.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts a new profile named "Terminal" without save_on_dismiss, unlike handleValues.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editIntent = new Intent(Intent.ACTION_VIEW, null, ShortcutActivity.this, ValuesActivity.class);
                ContentValues newValues = new ContentValues();
                newValues.put("name", "Terminal");
                editIntent.putExtra("values", newValues);
                editIntent.putExtra("menuId", R.menu.values_activity_shortcut_fab);
                startActivityForResult(editIntent, 0);
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        androidx.core.view.ViewCompat.requestApplyInsets(appBar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset == 0 && showFab && !keyboardShown) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = new StateListAnimator();
            // An empty state set matches every state, so the elevation stays at 0 and the app bar
            // casts no shadow.
            animator.addState(new int[0], ObjectAnimator.ofFloat(appBar, "elevation", 0));
            appBar.setStateListAnimator(animator);
        }

        // After recreation the fragment manager already holds the chooser under this tag, so a
        // second one is not added.
        chooserFragment = getSupportFragmentManager().findFragmentByTag("chooser");
        if (chooserFragment == null) {
            chooserFragment = new ChooserFragment();
            Bundle chooserArgs = new Bundle();
            chooserFragment.setArguments(chooserArgs);
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame,
                    chooserFragment, "chooser");
            ft.commit();
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
                // The name and size read here are not used further.
                Cursor c = getContentResolver().query((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), null,
                        null, null, null);
                if (c != null) {
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                    if (c.moveToFirst()) {
                        String name = c.getString(nameIndex);
                        long size = c.getLong(sizeIndex);
                    }
                    c.close();
                }
            }
        }
        contentFrame = findViewById(R.id.content_frame);
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayHeight = dm.heightPixels;
        // a shrinking visible frame means the soft keyboard has opened
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        contentFrame.getWindowVisibleDisplayFrame(r);
                        int currentVisibleHeight = r.height();

                        // Example with a display height of 2000 px. The first pass records 1900. A
                        // later 1100 is lower than 1900, so the keyboard counts as shown. Going
                        // back to 1900 counts as hidden.
                        if (lastVisibleHeight == 0) {
                            lastVisibleHeight = currentVisibleHeight;
                            return;
                        }

                        // No change is recorded when the previous height equalled the full display
                        // height.
                        if (lastVisibleHeight != displayHeight) {
                            if (lastVisibleHeight > currentVisibleHeight) {
                                keyboardShown = true;
                            } else if (lastVisibleHeight < currentVisibleHeight) {
                                keyboardShown = false;
                            }

                        }
                        lastVisibleHeight = currentVisibleHeight;
                    }
                });
    }

    /**
     * Re-enables nested scrolling and lets the app bar be dragged again; onMenuItemActionExpand
     * does the opposite.
     */
    @Override
    public void onMenuItemActionCollapse(MenuItem item) {
        ((NestedScrollView) findViewById(R.id.scrollview)).setNestedScrollingEnabled(true);
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
    }

    @Override
    public void onMenuItemActionExpand(MenuItem item) {
        ((NestedScrollView) findViewById(R.id.scrollview)).setNestedScrollingEnabled(false);
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
    }

    /**
     * Home finishes the activity, yet the item is still passed to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the values field with the saved one, discarding anything submitted earlier in this
     * instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        values = (ContentValues) savedInstanceState.get("values");
        showFab = savedInstanceState.getBoolean("showFAB");
    }

    /**
     * Runs on every resume, so a shared stream that is not a content URI brings back the dialog,
     * and OK finishes the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null
                && !((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM))
                .getScheme()
                .equals(ContentResolver.SCHEME_CONTENT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Unsupported content.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the values and the button flag across recreation, as onRestoreInstanceState
        // expects.
        savedInstanceState.putParcelable("values", values);
        savedInstanceState.putBoolean("showFAB", showFab);
    }


}
