/*
 * Lets the user pick or create an SSH bookmark as the destination for content shared into the app,
 * then hands the upload to SFTPService and finishes. On launch it reads the shared stream's
 * display name and size. The chooser, the settings screen opened by the FAB and onActivityResult
 * all lead into setValues, which asks for a file name when none is known. That passes to
 * prepareUpload, which shows a LoginFragment when the login or both credentials are missing, and
 * finally to startUpload. The upload values and showFab live in fields and survive recreation
 * through the saved instance state, and a layout listener guesses keyboard visibility for the app
 * bar's FAB logic.
 */
package com.app.terminal;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;


/**
 * Serves as host for the chooser and login callbacks; addObserver and
 * removeObserver do nothing here.
 */
public class SFTPActivity extends AppCompatActivity implements HostCallbacks, ChooserFragment.EmptyStateListener, LoginFragment.LoginListener {
    private View contentView;
    private Toolbar toolbar;
    /**
     * Set only by the layout listener's height heuristic and read by the app bar offset listener.
     */
    private boolean keyboardShown = false;
    private int screenHeight;
    /**
     * Cleared once an upload is being prepared and saved under "showFAB", so a recreated activity
     * keeps the choice.
     */
    private boolean showFab = true;
    AppBarLayout appBar;
    private FloatingActionButton fab;
    /**
     * Connection values of the upload being prepared; set by prepareUpload and merged with login
     * changes in submit.
     */
    ContentValues values;
    /**
     * Stays null when no cursor is available for the shared stream, which makes
     * setValues prompt for a name.
     */
    CharSequence fileName;
    /**
     * Sent to the service as the "size" extra, where the progress monitor uses it as the total.
     */
    long fileSize;
    androidx.fragment.app.Fragment chooserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sftp_activity);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New values named SFTP and the FAB menu open ValuesActivity for a new SFTP entry;
                // its result arrives in onActivityResult with request code 0.
                Intent adding = new Intent(Intent.ACTION_VIEW, null, SFTPActivity.this, ValuesActivity.class);
                ContentValues newValues = new ContentValues();
                newValues.put("name", "SFTP");
                adding.putExtra("values", newValues);
                adding.putExtra("menuId", R.menu.session_settings_fab);
                startActivityForResult(adding, 0);
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        androidx.core.view.ViewCompat.requestApplyInsets(appBar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Only while the app bar is fully expanded (offset 0), showFab is set and no
                // keyboard is guessed is the FAB shown; any other combination hides it.
                if (offset == 0 && showFab && !keyboardShown) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // An empty state set matches every state, so on API 21 and above the app bar's
            // elevation is held at 0 in all states.
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBar, "elevation", 0f));
            appBar.setStateListAnimator(stateListAnimator);
        }

        chooserFragment = getSupportFragmentManager().findFragmentByTag("chooser");
        // A ChooserFragment is built only when the lookup under "chooser" returns null, so a
        // recreated activity reuses the existing one; its selection limits it to ssh or
        // protocol-less bookmarks.
        if (chooserFragment == null) {
            chooserFragment = new ChooserFragment();
            Bundle args = new Bundle();
            args.putString("selection", "(protocol=\'ssh\' OR protocol is NULL)");
            chooserFragment.setArguments(args);

            androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.content_frame, chooserFragment, "chooser");

            trans.commit();
        }
        // The shared stream's display name and size come from the first row of its content query;
        // without a cursor or a row both fields keep their defaults.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
            Cursor returnCursor =
                    getContentResolver().query((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                if (returnCursor.moveToFirst()) {
                    fileName = returnCursor.getString(nameIndex);
                    fileSize = returnCursor.getLong(sizeIndex);
                }
                returnCursor.close();
            }
        }

        contentView = findViewById(R.id.content_frame);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The full display height is the reference the keyboard heuristic compares against.
        screenHeight = metrics.heightPixels;

        // Guess from changes of the visible window height whether the soft keyboard is shown
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int windowHeight = r.height();

                // The first layout pass only records a baseline height.
                if (lastWindowHeight == 0) {
                    lastWindowHeight = windowHeight;
                    return;
                }

                // Example with screenHeight 2000: heights 1900 then 1100 mean the previous 1900
                // differs from 2000 and shrank, so keyboardShown becomes true; a later 1900 sets
                // it false. When the previous height equals the screen height exactly, nothing is
                // inferred.
                if (lastWindowHeight != screenHeight) {
                    if (lastWindowHeight > windowHeight) {
                        keyboardShown = true;
                    }

                    if (lastWindowHeight < windowHeight) {
                        keyboardShown = false;
                    }
                }

                lastWindowHeight = windowHeight;
            }
        });
    }

    /**
     * Previous visible height seen by the layout listener; 0 means no layout has been measured
     * yet.
     */
    int lastWindowHeight = 0;
    /**
     * Restores nested scrolling and lets the app bar be dragged again once the action view
     * collapses.
     */
    @Override
    public void onMenuItemActionCollapse(MenuItem item) {
        ((NestedScrollView)findViewById(R.id.scrollview)).setNestedScrollingEnabled(true);
        ((AppBarLayout.Behavior)((CoordinatorLayout.LayoutParams)appBar.getLayoutParams()).getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
    }

    /**
     * While an action view is expanded, nested scrolling is off and the drag callback refuses
     * every drag, so the app bar stays where it is.
     */
    @Override
    public void onMenuItemActionExpand(MenuItem item) {
        ((NestedScrollView)findViewById(R.id.scrollview)).setNestedScrollingEnabled(false);
        ((AppBarLayout.Behavior)((CoordinatorLayout.LayoutParams)appBar.getLayoutParams()).getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The keys must match those written in onSaveInstanceState.
        values = state.getParcelable("values");
        showFab = state.getBoolean("showFAB");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: a shared stream URI whose scheme is not content is refused with a
        // dialog whose OK button finishes the activity.
        if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null && !((Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getScheme().equals("content")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.unsupported_content));
            alert.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.create().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("values", values);
        state.putBoolean("showFAB", showFab);
    }

    @Override
    public void setValues(final ContentValues values) {
        // Clearing showFab keeps the offset listener hiding the FAB for the rest of the upload
        // flow.
        showFab = false;
        fab.hide();
        // An empty or null name opens a StringDialog; on submit the keyboard is dismissed before
        // the upload is prepared.
        if (TextUtils.isEmpty(fileName)) {
            new StringDialog(SFTPActivity.this, getString(R.string.file_name), (String)fileName, new StringDialog.StringCallback() {
                public void onSubmit(String text) {
                    fileName = text;
                    ((InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                    ((InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
                    prepareUpload(fileName, values);
                }
            }, null, null);
        } else {
            prepareUpload(fileName, values);
        }
    }

    @Override
    public boolean handleValues(final ContentValues values) {
        showFab = false;
        fab.hide();
        new StringDialog(SFTPActivity.this, getString(R.string.file_name), (String)fileName, new StringDialog.StringCallback() {
            public void onSubmit(String text) {
                fileName = text;
                setValues(values);
            }
        }, null, null);

        return true;
    }

    @Override
    public ContentValues getValues() {
        return null;
    }

    @Override
    public void onEmptyStateChanged(boolean locked) {
        // Locked disables the chooser behavior and nested scrolling and makes the toolbar exit
        // until collapsed; unlocked lets it scroll, re-enter on any downward scroll and snap.
        if (locked) {
            ((ChooserScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.scrollview).getLayoutParams()).getBehavior()).setScrollingEnabled(false);
            ((NestedScrollView)findViewById(R.id.scrollview)).setNestedScrollingEnabled(false);
            ((AppBarLayout.LayoutParams)toolbar.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        } else {
            ((ChooserScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) findViewById(R.id.scrollview).getLayoutParams()).getBehavior()).setScrollingEnabled(true);
            ((NestedScrollView)findViewById(R.id.scrollview)).setNestedScrollingEnabled(true);
            ((AppBarLayout.LayoutParams)toolbar.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data carries no values and is ignored, whatever the result code.
        if (data == null) {
            return;
        }

        ContentValues values = data.getExtras().getParcelable("values");
        ContentValues changes = data.getExtras().getParcelable("changes");

        // Result code 1 uploads with the returned values. Code 2 saves a bookmark only if
        // something changed or the values have no _id yet; other codes are ignored.
        switch (resultCode) {
            case 1:
                setValues(values);
                break;
            case 2:
                if (changes.size() > 0 || !values.containsKey("_id")) {
                    SaveBookmarkTask saveBookmark = new SaveBookmarkTask(SFTPActivity.this);
                    saveBookmark.execute(values);
                }
                break;
            default:
                break;

        }
    }

    void prepareUpload(final CharSequence fileName, ContentValues values) {
        // Null values end the flow without any feedback.
        if (values == null) {
            return;
        }

        HistoryUpdateTask updateHistory = new HistoryUpdateTask(this);
        // The history task gets its own copy, so later changes made here to values are not seen by
        // it.
        updateHistory.execute(new ContentValues(values));

        // Kept in the field so that submit and onSaveInstanceState work on the same object.
        this.values = values;

        // Example: login "root" with both password and identity null shows the login form, while
        // an empty password string counts as present and skips it.
        if (TextUtils.isEmpty(values.getAsString("login")) ||
                (values.getAsString("password") == null &&
                        values.getAsString("identity") == null)) {
            // Scrolling is unlocked so the login form can be reached.
            onEmptyStateChanged(false);
            androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag("login");
            if (f == null) {
                androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                f = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("login", values.getAsString("login"));
                f.setArguments(args);
                trans.replace(R.id.content_frame, f, "login");
                trans.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
            ((LoginFragment)f).setListener(new LoginFragment.LoginListener() {
                @Override
                public void submit(ContentValues changes) {
                    values.putAll(changes);
                    startUpload(fileName, values);
                }
            });

            return;
        }
        startUpload(fileName, values);
    }

    private void startUpload(CharSequence fileName, ContentValues chosenValues) {
        // The service intent repeats the launching intent's clip data and extras so the service
        // can open the shared content itself.
        Intent intent = new Intent("com.da.terminal.ACTION_START", null, SFTPActivity.this, SFTPService.class);
        intent.setClipData(getIntent().getClipData());
        intent.putExtras(getIntent());
        // key and hostKey are dropped because the service treats a "key" extra as a host key the
        // user confirmed and stores it.
        intent.removeExtra("key");
        intent.removeExtra("hostKey");
        ConnectionUtils.decryptPassword(chosenValues);
        intent.putExtra("values", chosenValues);
        // size and name become the progress total and the remote file name.
        intent.putExtra("size", fileSize);
        intent.putExtra("name", fileName);
        startService(intent);

        androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        trans.remove(chooserFragment);
        trans.commitAllowingStateLoss();

        getSupportFragmentManager().executePendingTransactions();

        // The activity closes right after handing off; from here on, progress is reported only by
        // the service's notifications.
        finish();
    }

    @Override
    public void submit(ContentValues changes) {
        // Relies on prepareUpload having set values first.
        values.putAll(changes);
        startUpload(fileName, values);
    }

    @Override
    public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver valuesObserver) {

    }

    @Override
    public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver valuesObserver) {

    }
}
