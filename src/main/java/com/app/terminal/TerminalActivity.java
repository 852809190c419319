/*
 * Runs terminal sessions as tabs: each tab is a TerminalTabFragment whose view is a child of a
 * ViewStack, and the activity adds tabs from its menu, its buttons and incoming intents. The stack
 * listener switches between stack mode and one selected tab. In stack mode every card's frame and
 * header fade in and the activity toolbar is used. When a tab is selected, those overlays fade out
 * and that tab's toolbar becomes the support action bar. A tab first shows a chooser child; once
 * it has connection values, startSession replaces the chooser with a terminal child picked by
 * protocol. Connection state reports from the tabs drive a session count, which backs a
 * notification posted while the activity is stopped.
 */
package com.app.terminal;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Observable;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.da.terminal.stack.RoundedOutlineProvider;
import com.da.terminal.stack.TransitionAnimator;
import com.da.terminal.stack.TransitionHandle;
import com.da.terminal.stack.TransitionType;
import com.da.terminal.stack.ViewStack;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The ViewPager and action-bar navigation callbacks are implemented here, but only
 * onNavigationItemSelected does anything: it forwards the position to tabSelector. Tabs are
 * otherwise switched through the ViewStack.
 */
public class TerminalActivity extends AppCompatActivity implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener {
    String lifecycleTrace = new String();
    /**
     * True only between showNotification posting the notification and cancelNotification removing
     * it. onSessionStarted and onSessionEnded rebuild the notification only while this is set, so
     * they update the count text without posting a notification that was not already showing.
     */
    boolean notificationVisible = false;
    /**
     * Counts tabs whose session has gone from a non-empty state to the empty "connected" state,
     * minus those that went back. TerminalTabFragment.onStateChanged reports these changes through
     * onSessionStarted and onSessionEnded.
     */
    int sessionCount = 0;
    private Toolbar toolbar;
    private ViewStack stack;
    private View contentFrame;
    private boolean keyboardShown;
    private FirebaseAnalytics analytics;
    /**
     * Read only by onNavigationItemSelected.
     */
    TabPager tabSelector;
    /**
     * Maps a base tab title to how many duplicates of it have been handed out. It is saved under
     * "watermarks" in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private HashMap<String, Integer> tabNameCounts = new HashMap<>();

    /**
     * Gives the first use of a title unchanged and later uses a numbered suffix. For example,
     * "web" returns "web" and stores 0; the next "web" stores 1 and returns "web (1)"; the one
     * after returns "web (2)". Counts never go down when a tab closes, so reopening a title still
     * gets the next number. A null or empty title returns null, and newTab then uses null as the
     * fragment tag.
     */
    public String uniqueTabTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        if (!tabNameCounts.containsKey(title)) {
            tabNameCounts.put(title, 0);
            return title;
        }
        tabNameCounts.put(title, tabNameCounts.get(title) + 1);
        return title + " (" + String.valueOf(tabNameCounts.get(title)) + ")";
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * One tab of the stack. onCreateView tags its root view with this fragment under
     * R.id.fragment, and that tag is how the activity maps stack children back to tabs. With null
     * values the tab shows a "chooser" child and the floating button. Once values arrive,
     * startSession swaps in a "terminal" child and the tab reports that child's connection state
     * to the activity.
     */
    public static class TerminalTabFragment extends Fragment implements HostCallbacks, ChooserFragment.EmptyStateListener, LooperSession.StateListener {
        /**
         * The tab's connection profile. Null means the tab is still choosing; a non-null value
         * means a session was started or is being restored.
         */
        ContentValues values = null;

        private FloatingActionButton fab;
        Toolbar toolbar;
        AppBarLayout appBar;
        private CoordinatorLayout coordinator;
        /**
         * Holds the app bar's own animator, captured in onCreateView on API 21 and later. A tab
         * without values replaces it with a flat, zero-elevation animator.
         */
        StateListAnimator stateAnimator;
        /**
         * Filled in onActivityCreated with the "defaults" preferences, then overlaid with the
         * fragment arguments, so an argument wins over a default with the same key.
         */
        Bundle arguments = new Bundle();
        String title;
        private Drawable iconDrawable;
        View headerView, rootView, frameView;
        Fragment contentFragment = null;
        /**
         * Whether this tab wants the floating button and ads. They are mirrored into the arguments
         * as "fab" and "ad" and saved as "showFAB" and "showAD". A chooser tab has fab on and ads
         * off; startSession flips both.
         */
        boolean showFab = false, showAd = false;

        interface ValuesObserver {
            void onValuesChanged(ContentValues values);
        }

        /**
         * Calls observers from the last registered to the first while holding the observer list
         * lock. Walking down from the end means an observer that unregisters itself from inside
         * its callback, on the same thread, does not cause the next observer to be skipped.
         */
        public class ValuesObservable extends Observable<ValuesObserver> {
            public void notifyValuesChanged(ContentValues values) {
                synchronized (mObservers) {
                    for (int i = mObservers.size() - 1; i >= 0; i--) {
                        mObservers.get(i).onValuesChanged(values);
                    }
                }
            }
        }

        public ValuesObservable observers = new ValuesObservable();
        /**
         * A random pick from the first 19 palette entries (indices 0 to 18), so the palette must
         * hold at least 19 colours. It is saved and restored, while applyColor takes its colour
         * from the profile values instead.
         */
        String color = AppSettings.colorPalette[new Random().nextInt(19)];
        /**
         * Set while the soft keyboard is up (see the activity's layout listener). It keeps the
         * button hidden even when showFab and visibility would allow it.
         */
        private boolean fabSuppressed = false;
        /**
         * Remembers that ads were paused so onViewCreated can pause them again after recreation.
         * It is also saved in the instance state.
         */
        private boolean pauseAds = false;
        /**
         * Last state reported by the session, where empty means connected. It starts non-empty, so
         * the first empty report counts as a session start in onStateChanged.
         */
        private String connectionState = "Not connected";

        private void setHeaderIcon(Drawable iconDrawable) {
            ImageView icon = headerView.findViewById(R.id.icon);
            icon.setImageDrawable(iconDrawable);
        }

        /**
         * A null colour leaves the current look. Otherwise the toolbar is filled with the colour,
         * the header gets a fresh UnderlineDrawable tinted with it, and the frame gets a 6-pixel
         * stroke of it. The cast on the header works because headerView is the same R.id.header
         * view whose background was just set. The frame's background must be a GradientDrawable.
         * Color.parseColor throws on a string it cannot parse.
         */
        private void applyColor(String color) {
            if (color == null) {
                return;
            }
            UnderlineDrawable headerStyle;
            toolbar.setBackgroundColor(Color.parseColor(color));
            headerStyle = new UnderlineDrawable(getResources(), rootView);
            headerStyle.setTint(Color.argb(255, 0, 255, 255), 0.0F);
            rootView.findViewById(R.id.header).setBackground(headerStyle);
            ((UnderlineDrawable) headerView.getBackground()).setTint(Color.parseColor(color), 0.0F);
            ((GradientDrawable) frameView.getBackground()).setStroke(6, Color.parseColor(color));
        }

        /**
         * Reads the protocol from values, so values must be non-null. An empty URI shows the
         * protocol's 24dp icon, with the protocol defaulting to "ssh". An android.resource URI is
         * set straight on the ImageView. Any other URI shows a placeholder UriLevelDrawable at
         * once, and the callback swaps in the loaded drawable.
         */
        private void applyIconUri(String iconUri) {
            String protocol = values.getAsString("protocol");
            if (protocol == null) {
                protocol = "ssh";
            }
            if (TextUtils.isEmpty(iconUri)) {
                setIconResource(SchemeInfo.getIconRes24(protocol));
            } else {
                Uri uri = Uri.parse(iconUri);
                if ("android.resource".equals(uri.getScheme())) {
                    ImageView icon = headerView.findViewById(R.id.icon);
                    icon.setImageURI(Uri.parse(iconUri));
                } else {
                    UriLevelDrawable.LoadCallback callback = new UriLevelDrawable.LoadCallback() {
                        @Override
                        public void onLoaded(Drawable drawable) {
                            iconDrawable = drawable;
                            setHeaderIcon(iconDrawable);
                        }
                    };
                    UriLevelDrawable loadingIcon = new UriLevelDrawable(getContext(), R.drawable.ic_raw_24px, Uri.parse(iconUri), callback);
                    setHeaderIcon(loadingIcon);
                }
            }

        }

        /**
         * Updates the toolbar and the header title, and writes the title into the fragment
         * arguments under "title". A null title changes nothing.
         */
        private void applyTitle(String title) {
            if (title == null) {
                return;
            }
            toolbar.setTitle(title);
            TextView titleText = (TextView) headerView.findViewById(R.id.title);
            titleText.setText(title);
            getArguments().putString("title", title);
        }

        private void setIconResource(int iconRes) {
            ImageView icon = (ImageView) headerView.findViewById(R.id.icon);
            icon.setImageResource(iconRes);
        }


        /**
         * Restyles the tab from a profile. The title falls back to the protocol's display title,
         * or "SSH" when there is no protocol. The colour falls back to fully transparent
         * "#00000000". Null values do nothing.
         */
        private void applyValues(ContentValues values) {
            if (values == null) {
                return;
            }
            applyTitle(ProfileValues.titleFor(values, values.getAsString("protocol") == null ? "SSH" : SchemeInfo.getTitle(values.getAsString("protocol"))));
            applyIconUri(values.getAsString("icon"));
            applyColor(ProfileValues.colorFor(values, "#00000000"));
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Finds ad views by content description containing "Ad" (matched case-insensitively) and
         * pauses each one that really is an AdView before the fragment pauses.
         */
        @Override
        public void onPause() {
            ArrayList<View> views = new ArrayList<>();
            getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : views) {
                if (view instanceof AdView) {
                    AdView adView = (AdView) view;
                    adView.pause();
                }
            }
            super.onPause();
        }

        /**
         * The mirror of onPause: it resumes the same ad views before the fragment resumes.
         */
        @Override
        public void onResume() {
            ArrayList<View> views = new ArrayList<>();
            getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : views) {
                if (view instanceof AdView) {
                    AdView adView = (AdView) view;
                    adView.resume();
                }
            }
            super.onResume();
        }

        /**
         * Builds the tab view in a fixed order. Views are looked up first, then the listeners are
         * attached, then the neutral header and frame tint is applied. After that, either the
         * chooser is set up (when there are no values) or a restored terminal child is reattached.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.terminal_tab, container, false);
            // The activity's currentTab, focusTab, onViewDismissed and close-all handler all read
            // this tag to get from a stack child back to its fragment.
            rootView.setTag(R.id.fragment, this);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            frameView = rootView.findViewById(R.id.frame);
            headerView = rootView.findViewById(R.id.header);
            // The fragment tag is the unique title that newTab assigned, so it may be null for a
            // blank tab.
            toolbar.setTitle(getTag());
            toolbar.setNavigationIcon(R.drawable.ic_menu_24px);
            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            // Opens ValuesActivity to build a new profile; the result comes back to
            // onActivityResult with request code 0. If the chooser's search field holds text, that
            // text is parsed as a connection URI and the decoded fields are merged into this tab's
            // values first, so the editor opens prefilled.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);
                    Fragment chooser;
                    SearchView searchView = null;
                    if (((chooser = getChildFragmentManager().findFragmentByTag("chooser")) != null)) {
                        searchView = ((ChooserFragment) chooser).searchView;
                    }
                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                        // Creates values lazily so the parsed query has a map to merge into. This
                        // writes into the tab's own values field before any result returns.
                        if (values == null) {
                            values = new ContentValues();
                        }
                        values.putAll(ConnectionUtils.decryptPassword(ConnectionUtils.fromUri(ConnectionUtils.parseUri(searchView.getQuery().toString()))));
                    }

                    if (values != null) {
                        intent.putExtra("values", values);
                    }

                    intent.putExtra("title", getString(R.string.new_tab));
                    intent.putExtra("menuId", R.menu.session_settings_fab);
                    startActivityForResult(intent, 0);

                }
            });


            appBar = (AppBarLayout) rootView.findViewById(R.id.appbar);
            // StateListAnimator exists only from API 21 onward, so every use of it is guarded.
            if (Build.VERSION.SDK_INT >= 21) {
                stateAnimator = appBar.getStateListAnimator();
            }
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    // The button shows only when the app bar is fully expanded (offset 0), the tab
                    // wants it, the tab is user-visible and the keyboard is not suppressing it.
                    // Any other offset hides it.
                    if (verticalOffset != 0 || !showFab || !getUserVisibleHint() || fabSuppressed) {
                        fab.hide();
                    } else {
                        fab.show();
                    }

                }
            });


            // Resolves the window background so a tab without a profile colour starts with its
            // header and frame tinted to blend into the background. typedValue.data is used
            // directly as a colour.
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            UnderlineDrawable headerStyle = new UnderlineDrawable(getResources(), rootView);
            headerStyle.setTint(Color.argb(255, 0, 255, 255), 0.0F);
            rootView.findViewById(R.id.header).setBackground(headerStyle);
            ((UnderlineDrawable) rootView.findViewById(R.id.header).getBackground()).setTint(typedValue.data, 0.0F);
            ((GradientDrawable) rootView.findViewById(R.id.frame).getBackground()).setStroke(6, typedValue.data);


            // While the close button is pressed, the parent is told not to intercept, so the stack
            // does not take the gesture for a swipe. Returning false lets the click listener still
            // fire on release.
            View button = rootView.findViewById(R.id.dismiss_task);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
            // Records a copy of the profile in history before the tab is dismissed, so later
            // changes to the tab's values do not touch the saved entry.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getValues() != null) {
                        new HistoryUpdateTask(getActivity()).execute(new ContentValues(getValues()));
                    }
                    ((TerminalActivity) getActivity()).closeTab(TerminalTabFragment.this);
                }
            });
            // In stack mode, touches on the frame are consumed so the terminal under it gets no
            // input while the cards are shown.
            rootView.findViewById(R.id.frame).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (((TerminalActivity) getActivity()).stack.getStackMode()) {
                        return true;
                    }
                    return false;
                }
            });
            // Clips the tab to a rounded outline with a 2dp corner radius, converted to pixels for
            // the current display.
            if (Build.VERSION.SDK_INT >= 21) {
                RoundedOutlineProvider outlineProvider = new RoundedOutlineProvider(rootView, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                rootView.setOutlineProvider(outlineProvider);
                rootView.setClipToOutline(true);
            }
            coordinator = (CoordinatorLayout) rootView.findViewById(R.id.coordinator);


            if (values != null && Build.VERSION.SDK_INT >= 21) {
                appBar.setStateListAnimator(stateAnimator);
            }

            // Chooser state. The app bar gets one animator for the empty state set, which matches
            // every state, so its elevation stays 0. The button is switched on and the chooser
            // scrolling behaviour is installed.
            if (values == null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    StateListAnimator animator = new StateListAnimator();
                    animator.addState(new int[0],
                            ObjectAnimator.ofFloat(appBar, "elevation", 0f));
                    appBar.setStateListAnimator(animator);
                }

                getArguments().putBoolean("fab", true);
                getArguments().putBoolean("ad", false);
                showFab = true;
                showAd = false;
                fab.show();


                final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                        rootView.findViewById(R.id.scrollview).getLayoutParams();
                ChooserScrollingViewBehavior chooserScrollingViewBehavior = new ChooserScrollingViewBehavior(getActivity(), null);
                lp.setBehavior(chooserScrollingViewBehavior);

                // Only a fresh tab adds the chooser. On recreation the child fragment manager
                // restores it. commitNow makes the chooser exist before this method returns.
                if (savedInstanceState == null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    Fragment f = new ChooserFragment();
                    Bundle bundle = new Bundle();
                    bundle.putAll(getArguments());
                    f.setArguments(bundle);
                    ft.replace(R.id.content_frame, f, "chooser");
                    ft.commitNow();
                }

            }

            // A terminal child restored under the "terminal" tag needs its scrolling behaviour and
            // app-bar link set again, because those live on the new view.
            if ((contentFragment = (NetworkTerminalFragment) getChildFragmentManager().findFragmentByTag("terminal")) != null) {
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                        rootView.findViewById(R.id.scrollview).getLayoutParams();
                TerminalScrollingViewBehavior behavior = new TerminalScrollingViewBehavior(getActivity(), null);
                lp.setBehavior(behavior);
                attachTerminal(contentFragment);
            }
            return rootView;
        }

        /**
         * Result codes from ValuesActivity. 1 sets the values and starts a session. 2 saves a
         * bookmark. 3 applies live changes and restarts the session only when a connection field
         * changed. Null data is ignored. In cases 2 and 3 the "changes" extra must be present.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (data == null) {
                return;
            }
            ContentValues values = (ContentValues) data.getExtras().get("values");
            ContentValues valuesChange = (ContentValues) data.getExtras().get("changes");

            switch (resultCode) {
                case 1:
                    setValues(values);
                    break;
                case 2:
                    // A bookmark is saved only when there are changes or the profile has no "_id"
                    // yet. For example, an existing bookmark with _id and an empty change set is
                    // skipped.
                    if (!(valuesChange.size() > 0 || !values.containsKey("_id"))) {
                        break;
                    }
                    new SaveBookmarkTask(getActivity()).execute(new ContentValues[]{values});
                    break;
                case 3:
                    applyValuesChange(valuesChange);
                    // These keys affect the connection or the terminal size, so they need a new
                    // session. Changes to name, colour or icon only restyle the tab through
                    // applyValuesChange.
                    if (valuesChange.containsKey("host") ||
                            valuesChange.containsKey("port") ||
                            valuesChange.containsKey("login") ||
                            valuesChange.containsKey("password") ||
                            valuesChange.containsKey("identity") ||
                            valuesChange.containsKey("protocol") ||
                            valuesChange.containsKey("rows") ||
                            valuesChange.containsKey("columns")) {
                        setValues(values);
                    }
                    break;
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            super.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Restores the user-visible hint saved in onSaveInstanceState so ads and the button come back in
            // the right state.
            if (savedInstanceState != null) {
                setUserVisibleHint(savedInstanceState.getBoolean("userVisibleHint"));
            }
            // A tab that has values but no content child yet, such as one created by newTab with a
            // profile, starts its session here. A restored tab that already has its terminal child
            // only has its look reapplied.
            if (this.values != null) {
                applyValues(this.values);
                if (this.contentFragment == null) {
                    startSession(this.values);
                }
            }

            if (pauseAds) {
                pauseAds();
            }
        }

        @Override
        public void removeObserver(ValuesObserver valuesObserver) {
            observers.unregisterObserver(valuesObserver);
        }

        /**
         * An empty state means connected. Going from non-empty to empty calls onSessionStarted;
         * going from empty to non-empty calls onSessionEnded. For example, "Not connected" then ""
         * adds one, "" then "Disconnected" removes one, and "Connecting" then "Failed" does
         * neither. The local "terminal" protocol and a detached tab are never counted, yet
         * connectionState is updated in every case.
         */
        @Override
        public void onStateChanged(String state, Bundle options) {
            Bundle eventInfo = new Bundle();
            eventInfo.putString("value", TextUtils.isEmpty(state) ? "Connected" : state);
            FirebaseAnalytics.getInstance(getContext()).logEvent("terminal_session_state", eventInfo);
            if (!(getActivity() == null || ProfileValues.protocolOf(getValues()).equals("terminal"))) {
                if (!TextUtils.isEmpty(connectionState) && TextUtils.isEmpty(state)) {
                    ((TerminalActivity) getActivity()).onSessionStarted();
                } else if (TextUtils.isEmpty(connectionState) && !TextUtils.isEmpty(state)) {
                    ((TerminalActivity) getActivity()).onSessionEnded();
                }
            }

            connectionState = state;
        }

        /**
         * While the chooser is disabled, scrolling is turned off and the toolbar flags become 3
         * (SCROLL plus EXIT_UNTIL_COLLAPSED). Otherwise scrolling is on and the flags become 21
         * (SCROLL plus ENTER_ALWAYS plus SNAP). The behaviour is only toggled when it is the
         * chooser one.
         */
        @Override
        public void onEmptyStateChanged(boolean disabled) {
            if (disabled) {
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                        getView().findViewById(R.id.scrollview).getLayoutParams();
                CoordinatorLayout.Behavior behavior = lp.getBehavior();
                if (behavior instanceof ChooserScrollingViewBehavior) {
                    ((ChooserScrollingViewBehavior) behavior).setScrollingEnabled(false);
                }

                ((NestedScrollView) getView().findViewById(R.id.scrollview)).setNestedScrollingEnabled(false);
                ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(3);
            } else {
                final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                        getView().findViewById(R.id.scrollview).getLayoutParams();
                CoordinatorLayout.Behavior behavior = lp.getBehavior();
                if (behavior instanceof ChooserScrollingViewBehavior) {
                    ((ChooserScrollingViewBehavior) behavior).setScrollingEnabled(true);
                }
                ((NestedScrollView) getView().findViewById(R.id.scrollview)).setNestedScrollingEnabled(true);
                ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(21);
            }
        }

        /**
         * Copies the "defaults" preferences into arguments, but only String, Integer and Boolean
         * values; other preference types are skipped. The fragment arguments are added last so
         * they override defaults with the same key.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            SharedPreferences prefs = getActivity().getSharedPreferences("defaults", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> stringEntry : prefs.getAll().entrySet()) {
                if (stringEntry.getValue() instanceof String) {
                    arguments.putString(stringEntry.getKey(), (String) stringEntry.getValue());
                }
                if (stringEntry.getValue() instanceof Integer) {
                    arguments.putInt(stringEntry.getKey(), (Integer) stringEntry.getValue());
                }
                if (stringEntry.getValue() instanceof Boolean) {
                    arguments.putBoolean(stringEntry.getKey(), (Boolean) stringEntry.getValue());
                }
            }
            arguments.putAll(getArguments());
        }

        /**
         * Links a terminal child to this tab's app bar and gives it an empty listener. A fragment
         * of any other type is left untouched.
         */
        public void attachTerminal(Fragment f) {
            if (f instanceof NetworkTerminalFragment) {
                NetworkTerminalFragment terminal = ((NetworkTerminalFragment) f);
                terminal.setAppBarLayout(appBar);
                terminal.setTerminalListener(new TerminalFragment.Listener() {
                });
            } else if (f instanceof TerminalFragment) {
                TerminalFragment terminal = ((TerminalFragment) f);
                terminal.setAppBarLayout(appBar);
                terminal.setListener(new TerminalFragment.Listener() {
                });
            }
        }

        @Override
        public void bind(Fragment f) {
            // A child restored before this tab has its view is attached in onCreateView.
            if (appBar == null) return;
            attachTerminal(f);
        }

        @Override
        public void addObserver(ValuesObserver valuesObserver) {
            observers.registerObserver(valuesObserver);
        }

        /**
         * Always declines, so this tab never consumes values offered through this callback.
         */
        @Override
        public boolean handleValues(ContentValues values) {
            return false;
        }

        /**
         * Replaces the profile and starts a new session at once. startSession uses the button and
         * getView, so the tab's view must already exist.
         */
        @Override
        public void setValues(ContentValues values) {
            this.values = values;
            startSession(values);
        }

        /**
         * Restores the flags first, then the values and title, with saved state taking precedence
         * over arguments. A fresh tab created without a "values" argument keeps values and title
         * null. Restoring menu visibility goes through the override below, which also forwards it
         * to the children.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            if (savedInstanceState != null) {
                showFab = savedInstanceState.getBoolean("showFAB");
                showAd = savedInstanceState.getBoolean("showAD");
                pauseAds = savedInstanceState.getBoolean("pauseAds");
                color = savedInstanceState.getString("color");
                setMenuVisibility(savedInstanceState.getBoolean("menuVisibility"));
            }

            if (savedInstanceState != null) {
                values = (ContentValues) savedInstanceState.get("values");
                title = savedInstanceState.getString("title", getString(R.string.new_tab));
            } else if (getArguments() != null
                    && getArguments().containsKey("values")) {
                values = (ContentValues) getArguments().get("values");
                title = getArguments().getString("title", getString(R.string.new_tab));
            }
            int tabId = getArguments().getInt("tabId");
        }

        @Override
        public ContentValues getValues() {
            return this.values;
        }

        /**
         * Handles keys case-insensitively: name restyles the title, color the colours and icon the
         * header icon, while protocol changes nothing here. The changes are then merged into
         * this.values, which must be non-null, and observers are notified. For example, {"color":
         * "#ff0000"} repaints the tab and updates the stored colour.
         */
        public void applyValuesChange(ContentValues values) {
            if (values == null) {
                return;
            }
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                if (entry.getKey().toString().equalsIgnoreCase("name")) {
                    applyTitle((String) entry.getValue());
                } else if (entry.getKey().toString().equalsIgnoreCase("color")) {
                    applyColor((String) entry.getValue());
                } else if (entry.getKey().toString().equalsIgnoreCase("protocol")) {
                    // a protocol change alone leaves the icon as it is
                } else if (entry.getKey().toString().equalsIgnoreCase("icon")) {
                    applyIconUri((String) entry.getValue());
                }
            }
            this.values.putAll(values);
            this.observers.notifyValuesChanged(values);
        }

        /**
         * Swaps the stored profile without starting a session or restyling.
         */
        public void storeValues(final ContentValues values) {
            this.values = values;
        }

        /**
         * Saves what onCreate and onViewCreated read back, under the same keys.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Values are written only when present, so a blank tab restores with null values and
            // takes the chooser path again.
            if (values != null) {
                outState.putParcelable("values", values);
            }
            if (title != null) {
                outState.putString("title", title);

            }
            outState.putBoolean("showFAB", showFab);
            outState.putBoolean("showAD", showAd);
            outState.putBoolean("pauseAds", pauseAds);
            outState.putString("color", color);
            outState.putBoolean("menuVisibility", isMenuVisible());
            outState.putBoolean("userVisibleHint", getUserVisibleHint());
        }

        /**
         * Logs the protocol, port and autocompletion with "default" or false fallbacks. It then
         * records history and flips the tab into session mode. Finally it replaces the chooser
         * with a terminal child chosen by protocol and restyles the tab. The history task gets its
         * own copy of the values.
         */
        public void startSession(ContentValues values) {
            Bundle eventInfo = new Bundle();
            eventInfo.putString("protocol", values.getAsString("protocol") == null ? "default" : values.getAsString("protocol"));
            eventInfo.putString("port", values.getAsString("port") == null ? "default" : values.getAsString("port"));
            eventInfo.putBoolean("autocompletion", values.get("autocompletion") == null ? false : values.getAsBoolean("autocompletion"));
            FirebaseAnalytics.getInstance(getContext()).logEvent("terminal_tab_start", eventInfo);

            if (values == null) {
                return;
            }
            new HistoryUpdateTask(getActivity()).execute(new ContentValues(values));

            getArguments().putBoolean("fab", false);
            getArguments().putBoolean("ad", true);
            showFab = false;
            showAd = true;

            fab.hide();
            onEmptyStateChanged(false);
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) getView().findViewById(R.id.scrollview).getLayoutParams();
            TerminalScrollingViewBehavior scrollBehavior = new TerminalScrollingViewBehavior(getActivity(), null);
            lp.setBehavior(scrollBehavior);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            String protocol;
            if ((protocol = values.getAsString("protocol")) == null) {
                protocol = "ssh";
            }

            // The protocol match ignores case: "terminal" is local, "tcp" or "raw" is raw, and
            // "ssl" is SSL. Anything else, including a missing protocol, gets SSH. For example,
            // "SSL" maps to SslTerminalFragment and "telnet" to SshTerminalFragment.
            if (protocol.equalsIgnoreCase("terminal")) {
                contentFragment = new LocalTerminalFragment();
            } else if (protocol.equalsIgnoreCase("tcp") || protocol.equalsIgnoreCase("raw")) {
                contentFragment = new RawTerminalFragment();
            } else if (protocol.equalsIgnoreCase("ssl")) {
                contentFragment = new SslTerminalFragment();
            } else {
                contentFragment = new SshTerminalFragment();
            }


            Bundle transfer = new Bundle();
            // Only called for its effect here; the return value is not used, unlike the fab
            // handler, which merges the returned map.
            ConnectionUtils.decryptPassword(values);
            transfer.putParcelable("values", values);
            transfer.putInt("tabId", getArguments().getInt("tabId"));
            applyTitle(title);
            storeValues(values);

            // The child calls back through these host callbacks, for example setValues, getValues
            // and the observer registration.
            if (contentFragment instanceof NetworkTerminalFragment) {
                ((NetworkTerminalFragment) contentFragment).setHostCallbacks(this);
            } else if (contentFragment instanceof TerminalFragment) {
                ((TerminalFragment) contentFragment).setHostCallbacks(this);
            }


            contentFragment.setArguments(transfer);
            attachTerminal(contentFragment);
            // Reuses the "terminal" tag that onCreateView searches for when the tab is rebuilt.
            ft.replace(R.id.content_frame, contentFragment, "terminal");
            // The replacement of "terminal" is committed with ft.commitNowAllowingStateLoss().
            ft.commitNowAllowingStateLoss();
            // Sets the plain title first; applyValues then overwrites it with the profile-derived
            // title.
            toolbar.setTitle(getTitle());
            applyValues(values);
        }

        /**
         * Forwards menu visibility to every child before applying it here, so the terminal or
         * chooser menu follows the tab.
         */
        @Override
        public void setMenuVisibility(boolean isVisible) {
            List<Fragment> childs = getChildFragmentManager().getFragments();
            for (Fragment fragment : childs) {
                fragment.setMenuVisibility(isVisible);
            }
            super.setMenuVisibility(isVisible);
        }

        /**
         * Becoming visible resumes ads and shows the button if the tab wants it. Becoming hidden
         * pauses ads and hides the button. The hint is then forwarded to every child.
         */
        @Override
        public void setUserVisibleHint(boolean isVisible) {
            if (isVisible) {
                resumeAds();
                if (showFab) {
                    fab.show();
                }
            } else {
                pauseAds();
                fab.hide();
            }
            List<Fragment> childs = getChildFragmentManager().getFragments();
            for (Fragment fragment : childs) {
                fragment.setUserVisibleHint(isVisible);
            }
            super.setUserVisibleHint(isVisible);

        }

        /**
         * Keyboard up resets the network terminal or refreshes the caret, then makes the button
         * INVISIBLE right away. Keyboard down clears the flag and shows the button only if every
         * condition in showFabIfVisible holds.
         */
        public void setFabSuppressed(boolean suppressed) {

            if (suppressed) {
                if (contentFragment != null) {
                    if (contentFragment instanceof NetworkTerminalFragment) {
                        ((NetworkTerminalFragment) contentFragment).resetTerminal();
                    }
                    if (contentFragment instanceof TerminalFragment) {
                        ((TerminalFragment) contentFragment).refreshCaret();
                    }
                }
                fab.setVisibility(View.INVISIBLE);
                fabSuppressed = true;
            } else {
                fabSuppressed = false;
                showFabIfVisible();
            }
        }

        /**
         * Passes stack mode to the terminal child as caret blinking, for network and local
         * terminals alike.
         */
        public void setTerminalActive(boolean active) {
            if (contentFragment != null) {
                if (contentFragment instanceof NetworkTerminalFragment) {
                    ((NetworkTerminalFragment) contentFragment).setCaretBlinking(active);
                }
                if (contentFragment instanceof TerminalFragment) {
                    ((TerminalFragment) contentFragment).setCaretBlinking(active);
                }
            }
        }

        public String getTitle() {
            return title;
        }

        /**
         * Sets the flag before pausing so the paused state survives recreation through
         * onSaveInstanceState and onViewCreated.
         */
        public void pauseAds() {
            pauseAds = true;
            ArrayList<View> views = new ArrayList<>();
            getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : views) {
                if (view instanceof AdView) {
                    AdView adView = (AdView) view;
                    adView.pause();
                }
            }
        }

        /**
         * Clears the flag and resumes every AdView found by content description.
         */
        public void resumeAds() {
            pauseAds = false;
            ArrayList<View> views = new ArrayList<>();
            getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            for (View view : views) {
                if (view instanceof AdView) {
                    AdView adView = (AdView) view;
                    adView.resume();
                }
            }
        }

        /**
         * When the expanded menu item collapses, the toolbar scrolls again (flags 21) and the app
         * bar can be dragged. This is the counterpart of onMenuItemActionExpand.
         */
        @Override
        public void onMenuItemActionCollapse(MenuItem item) {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(21);
            if (((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior() != null) {
                ((AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return true;
                    }
                });
            }
        }

        /**
         * While a menu item is expanded, the toolbar is pinned (flags 3) and dragging the app bar
         * is refused, so it cannot be pushed away. Here the app bar must already have a behaviour.
         */
        @Override
        public void onMenuItemActionExpand(MenuItem item) {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(3);
            ((AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior()).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }

        /**
         * Shows the button only when the tab wants it, is visible and the keyboard is not up.
         * Otherwise the current visibility is left as it is.
         */
        public void showFabIfVisible() {
            if (showFab && getUserVisibleHint() && !fabSuppressed) {
                fab.show();
            }


        }
    }

    /**
     * Returns the fragment tagged on the stack's current view, or null when there is no stack or
     * no current view.
     */
    public TerminalTabFragment currentTab() {
        if (stack != null && stack.getCurrentView() != null) {
            return (TerminalTabFragment) stack.getCurrentView().getTag(R.id.fragment);
        }
        return null;

    }

    /**
     * Logs the child count before dismissing. The fragment itself is removed later, in
     * onViewDismissed. The close-all check runs right after dismissChild, so it depends on how
     * many children the stack reports at that moment.
     */
    public void closeTab(TerminalTabFragment tab) {
        Bundle eventInfo = new Bundle();
        eventInfo.putString("index", String.valueOf(stack.getChildCount()));
        analytics.logEvent("terminal_tab_close", eventInfo);
        stack.dismissChild(stack.indexOfChild(tab.getView()));
        if (stack.getChildCount() == 1) {
            toolbar.getMenu().findItem(R.id.menu_close_all).setEnabled(false);
        }
    }

    public void focusTabOf(TerminalTabFragment tab) {
        focusTab(stack.indexOfChild(tab.getView()));
    }

    /**
     * An index with no child does nothing. Otherwise the tab takes focus and its toolbar becomes
     * the support action bar, titled from its profile or the "new tab" string. The menu icon on
     * that toolbar arrives as android.R.id.home, which onOptionsItemSelected turns into showStack.
     */
    public void focusTab(int index) {
        if (stack.getChildAt(index) == null) {
            return;
        }
        TerminalTabFragment currentTab = (TerminalTabFragment) stack.getChildAt(index).getTag(R.id.fragment);
        currentTab.getView().requestFocus();
        setSupportActionBar((Toolbar) currentTab.getView().findViewById(R.id.toolbar));
        setTitle(ProfileValues.titleFor(currentTab.getValues(), getString(R.string.new_tab)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24px);
    }

    /**
     * Hides the current tab before adding the new one. The transaction is run at once through
     * executePendingTransactions() so that tab.getView() exists for selectChild.
     */
    public void newTab(ContentValues values) {
        Bundle eventInfo = new Bundle();
        eventInfo.putString("index", String.valueOf(stack.getChildCount()));
        analytics.logEvent("terminal_tab_new", eventInfo);
        Bundle arguments = new Bundle();
        String title = null;
        // With null values the title stays null, uniqueTabTitle returns null and the fragment is
        // added with a null tag.
        if (values != null) {
            arguments.putParcelable("values", values);
            title = values.getAsString("name");
        }
        TerminalTabFragment currentTab = currentTab();
        if (currentTab != null) {
            currentTab.setMenuVisibility(false);
            currentTab.setUserVisibleHint(false);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        TerminalTabFragment tab = new TerminalTabFragment();
        title = uniqueTabTitle(title);
        arguments.putString("title", title);
        tab.setArguments(arguments);
        // The unique title becomes the fragment tag, which onCreateView shows as the toolbar
        // title.
        ft.add(R.id.stack, tab, title);
        // Set before commit so the stack animates the child that the transaction is about to add.
        stack.setAnimateNext(true);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

        stack.selectChild(tab.getView());

        focusTabOf(tab);
        // With at least one tab present, close-all becomes available.
        toolbar.getMenu().findItem(R.id.menu_close_all).setEnabled(true);
    }

    /**
     * Logs the count, dismisses every child and disables close-all. Each fragment is removed as
     * its view is dismissed.
     */
    public void closeAllTabs() {
        Bundle eventInfo = new Bundle();
        eventInfo.putString("index", String.valueOf(stack.getChildCount()));
        analytics.logEvent("terminal_tab_close_all", eventInfo);
        stack.dismissAll();
        toolbar.getMenu().findItem(R.id.menu_close_all).setEnabled(false);
    }

    /**
     * Updates the notification's count only when it is already showing; onStop decides when it
     * first appears.
     */
    public void onSessionStarted() {
        sessionCount++;
        if (notificationVisible) {
            showNotification();
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // This override runs before super hands the result to the requesting tab, so code 2
        // (bookmark saved) from a tab's editor shows the interstitial when ads are on and one is
        // loaded.
        if (resultCode == 2) {
            if (AppSettings.adsShown) {
                if (AppSettings.adManager != null && AppSettings.adManager.isLoaded()) {
                    AppSettings.adManager.show();
                }
            }
            Bundle eventInfo = new Bundle();
            analytics.logEvent("terminal_bookmark_save", eventInfo);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Besides relaying out the stack, this resets the height baseline so the rotation's height
        // change is not taken as the keyboard appearing or leaving.
        stack.relayout(this);
        Rect r = new Rect();
        contentFrame.getWindowVisibleDisplayFrame(r);
        lastWindowHeight = r.height();
    }

    /**
     * Zero means no baseline yet. The layout listener then only records the height.
     */
    int lastWindowHeight = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terminal);
        contentFrame = findViewById(R.id.content_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.terminal_activity);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Every item is reported as handled, including ones with no case here.
                switch (item.getItemId()) {
                    case R.id.menu_close_all: {

                        // Records each tab that has a profile in history before the whole stack is
                        // dismissed.
                        for (int i = 0; i < stack.getChildCount(); i++) {
                            TerminalTabFragment fragment = (TerminalTabFragment) stack.getChildAt(i).getTag(R.id.fragment);
                            if (fragment.getValues() != null) {
                                new HistoryUpdateTask(fragment.getActivity()).execute(new ContentValues(fragment.getValues()));
                            }
                        }
                        closeAllTabs();

                        break;
                    }
                    case R.id.menu_new: {
                        // The menu spawns new tabs from an offset of half the width to the right
                        // and half the height up, while the toolbar buttons use half the width to
                        // the left.
                        stack.setSpawnOffset(stack.getWidth() / 2, -stack.getHeight() / 2);
                        newTab(null);
                        break;
                    }

                    case R.id.menu_settings: {
                        Intent settings = new Intent(Intent.ACTION_MAIN, null, TerminalActivity.this, SettingsActivity.class);
                        startActivity(settings);
                        break;
                    }
                }
                return true;
            }
        });

        lifecycleTrace += "N";


        lifecycleTrace += "I";
        // Fills the "defaults" preferences from the XML resource. With readAgain false, this only
        // happens when those defaults have not been applied before.
        PreferenceManager.setDefaultValues(this, "defaults", MODE_PRIVATE, R.xml.defaults, false);
        stack = (ViewStack) findViewById(R.id.stack);
        stack.setStackListener(new ViewStack.StackListener() {
            // The index the stack was last opened from. Reselecting that same tab can bring the
            // keyboard back.
            int selectedIndex;

            @Override
            public void onViewSelected(int index, int duration, TransitionHandle handle) {
                // The overlays are found by view tag rather than id.
                final View frame = stack.getChildAt(index).findViewWithTag("frame");
                final View header = stack.getChildAt(index).findViewWithTag("header");

                // Each animation adds one pending count and completes it through its listener.
                // After both fades finish, onComplete hides the frame and header so they do not
                // cover the terminal.
                handle.addPending();
                handle.setOnComplete(new Runnable() {
                    @Override
                    public void run() {
                        frame.setVisibility(View.INVISIBLE);
                        header.setVisibility(View.INVISIBLE);
                    }
                });

                TransitionAnimator transitionAnimator = new TransitionAnimator(duration, TransitionType.FADE);
                ObjectAnimator frameAnimator = ObjectAnimator.ofFloat(frame, "Alpha", frame.getAlpha(), 0.f);
                transitionAnimator.configure(4, frameAnimator);
                frameAnimator.addListener(handle.completionListener());

                frameAnimator.start();

                handle.addPending();
                transitionAnimator = new TransitionAnimator(duration, TransitionType.FADE);
                ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(header, "Alpha", header.getAlpha(), 0.f);
                transitionAnimator.configure(4, headerAnimator);
                headerAnimator.addListener(handle.completionListener());

                headerAnimator.start();

                // Relies on the fragment manager's list order matching the stack's child order, so
                // index picks the tab that was selected.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                Fragment f = fragments.get(index);
                f.setMenuVisibility(true);
                f.setUserVisibleHint(true);
                ((TerminalTabFragment) f).setTerminalActive(true);
                focusTab(index);
                f.getView().requestFocus();
                // If the user reopens the tab they came from and focus lands on a terminal that
                // takes input, the keyboard is shown again.
                if (selectedIndex == index && getCurrentFocus() instanceof TerminalView) {
                    TerminalView view = (TerminalView) getCurrentFocus();
                    if (view.getUserInput()) {
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(getCurrentFocus(), 0);
                    }
                }
                TerminalActivity.this.invalidateOptionsMenu();
            }

            // The stack has already removed the view, so only the fragment transaction is left to
            // do.
            @Override
            public void onViewDismissed(View view) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove((Fragment) view.getTag(R.id.fragment));
                ft.commit();

            }

            // Fades the frame and header of the given card in, marks every tab hidden with its
            // menu off, and stops caret blinking on this card. It then clears focus, hides the
            // keyboard and drops the tab toolbar, so the activity toolbar serves the stack view.
            @Override
            public void onStackOpened(final int index, int duration, TransitionHandle handle) {

                selectedIndex = index;

                final View frame = stack.getChildAt(index).findViewWithTag("frame");
                final View header = stack.getChildAt(index).findViewWithTag("header");


                frame.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);

                handle.addPending();

                TransitionAnimator transitionAnimator = new TransitionAnimator(duration, TransitionType.FADE);
                ObjectAnimator frameAnimator = ObjectAnimator.ofFloat(frame, "Alpha", frame.getAlpha(), 1f);
                transitionAnimator.configure(4, frameAnimator);

                frameAnimator.addListener(handle.completionListener());

                frameAnimator.start();

                handle.addPending();

                transitionAnimator = new TransitionAnimator(duration, TransitionType.FADE);
                ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(header, "Alpha", header.getAlpha(), 1f);
                transitionAnimator.configure(4, headerAnimator);
                headerAnimator.addListener(handle.completionListener());

                headerAnimator.start();

                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    f.setMenuVisibility(false);
                    f.setUserVisibleHint(false);

                }
                ((TerminalTabFragment) fragments.get(index)).setTerminalActive(false);
                View view;
                if ((view = getCurrentFocus()) != null) {
                    view.clearFocus();
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
                setSupportActionBar(null);
                TerminalActivity.this.invalidateOptionsMenu();
            }
        });

        ImageButton newtabButton = findViewById(R.id.button_new_tab);
        TooltipCompat.setTooltipText(newtabButton, getString(R.string.new_tab));
        newtabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stack.setSpawnOffset(-stack.getWidth() / 2, -stack.getHeight() / 2);
                newTab(null);
                Bundle eventInfo = new Bundle();
                analytics.logEvent("terminal_button_new_tab", eventInfo);

            }
        });


        // Opens a local shell tab, using the shell stored under "VAShell" (possibly null).
        ImageButton newTermButton = findViewById(R.id.button_new_terminal);
        TooltipCompat.setTooltipText(newTermButton, getString(R.string.new_terminal));
        newTermButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stack.setSpawnOffset(-stack.getWidth() / 2, -stack.getHeight() / 2);
                ContentValues values = new ContentValues();
                values.put("protocol", "terminal");
                SharedPreferences prefs = getSharedPreferences("Globals", MODE_PRIVATE);
                values.put("shell", prefs.getString("VAShell", null));

                newTab(values);
                Bundle eventInfo = new Bundle();
                analytics.logEvent("terminal_button_new_terminal", eventInfo);

            }
        });


        // a shrinking visible frame means the soft keyboard came up
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentFrame.getWindowVisibleDisplayFrame(r);
                int currentHeight = r.height();
                if (lastWindowHeight == 0) {
                    lastWindowHeight = currentHeight;
                    return;
                }
                if (lastWindowHeight > currentHeight) {
                    keyboardShown = true;
                    for (Fragment terminal : getSupportFragmentManager().getFragments()) {
                        ((TerminalTabFragment) terminal).setFabSuppressed(true);
                    }
                } else if (lastWindowHeight < currentHeight) {
                    keyboardShown = false;
                    for (Fragment terminal : getSupportFragmentManager().getFragments()) {
                        ((TerminalTabFragment) terminal).setFabSuppressed(false);
                    }
                }
                lastWindowHeight = currentHeight;

            }
        });

        // Assigned at the end of onCreate. newTab and the close methods log through it, so they
        // must run after this point, as onPostCreate does.
        analytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * Inflates the tab menu into whichever toolbar is the current action bar. Feedback is hidden
     * when the locale's country is "CN".
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.terminal_activity_tab, menu);

        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            menu.findItem(R.id.menu_feedback).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }

    /**
     * Sends the chosen navigation position to tabSelector with smooth scrolling.
     */
    @Override
    public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
        tabSelector.setCurrentItem(itemPosition, true);
        return true;
    }

    /**
     * Builds values from the data URI, with parse failures leaving them null, then merges in a
     * "values" extra, which wins on shared keys. A MAIN intent opens a tab only when the stack is
     * empty; with no values and "terminal" as the default protocol, it opens a local shell on
     * stored defaults. Actions other than MAIN and VIEW are ignored.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        ContentValues values = null;
        if (intent.getData() != null) {
            try {
                values = ConnectionUtils.fromUri(intent.getData());
            } catch (Exception e) {
            }
        }
        if (intent.getParcelableExtra("values") != null) {
            if (values == null) {
                values = new ContentValues();
            }
            values.putAll((ContentValues) intent.getParcelableExtra("values"));
        }
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (stack.getChildCount() != 0) {
                return;
            }

            String defaultProtocol;
            String defaultShell;
            defaultProtocol = getSharedPreferences("Globals", MODE_PRIVATE).getString("VAProtocol", "ssh");
            defaultShell = getSharedPreferences("Globals", MODE_PRIVATE).getString("VAShell", null);

            if (values == null && defaultProtocol.equals("terminal")) {
                values = ConnectionUtils.loadDefaults(this);
                values.put("protocol", "terminal");
                values.put("shell", defaultShell);
            }
        } else if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        newTab(values);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            stack.showStack();
        } else {
            switch (item.getItemId()) {
                // Logs the chosen reason. The last entry opens the feedback screen; every other
                // entry only shows a toast. For example, with four reasons, which == 3 opens
                // feedback.
                case R.id.menu_dislike: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.reason);
                    builder.setItems(R.array.dislike_reason, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Bundle eventInfo = new Bundle();
                            eventInfo.putString("value", getResources().getStringArray(R.array.dislike_reason)[which]);
                            analytics.logEvent("term_dislike", eventInfo);
                            if (getResources().getStringArray(R.array.dislike_reason).length == which + 1) {
                                startActivity(new Intent(TerminalActivity.this, FeedbackActivity.class));

                            } else {
                                Toast.makeText(TerminalActivity.this, getString(R.string.feedback_sent), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    break;
                }
                // Tries an app-specific intent first, then any handler for the address, and
                // finally a dialog with the address when nothing can open it. The target depends
                // on the locale's country.
                case R.id.menu_help: {
                    if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://i.youku.com/i/EXAMPLE")));

                        } catch (final ActivityNotFoundException activityNotFoundException) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("帮助");
                            builder.setMessage("找不到浏览器。\n请拜访：\nhttp://i.youku.com/i/EXAMPLE");
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL")).setPackage("com.google.android.youtube"));
                        } catch (final ActivityNotFoundException noYoutubeApp) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL")));
                            } catch (final ActivityNotFoundException noBrowser) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Help");
                                builder.setMessage("Cannot open Youtube.\nPlease visit:\nhttps://www.youtube.com/channel/EXAMPLE_CHANNEL");
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                    break;
                }
                case R.id.menu_feedback: {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://groups.google.com/forum/#!forum/example-group")));

                    } catch (final ActivityNotFoundException activityNotFoundException) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Feedback");
                        builder.setMessage("No browser found.\nPlease visit:\nhttps://groups.google.com/forum/#!forum/example-group");
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
                }
                // Closes the current tab and clears the "defaults" preferences that new tabs merge
                // in onActivityCreated.
                case R.id.menu_forget: {
                    closeTab(currentTab());
                    getSharedPreferences("defaults", MODE_PRIVATE).edit().clear().apply();

                    break;
                }
                case R.id.menu_settings: {
                    Intent settings = new Intent(Intent.ACTION_MAIN, null, this, SettingsActivity.class);
                    startActivity(settings);
                    break;
                }
                case R.id.menu_new: {
                    stack.setSpawnOffset(stack.getWidth() / 2, -stack.getHeight() / 2);
                    newTab(null);
                    Bundle eventInfo = new Bundle();
                    analytics.logEvent("terminal_menu_new_terminal", eventInfo);
                    break;
                }
                case R.id.menu_remove_ads: {
                    startActivity(new Intent(Intent.ACTION_MAIN, null, this, StoreActivity.class));
                    break;
                }
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Pauses every ad in the content frame and hides the keyboard before the activity pauses.
     */
    @Override
    protected void onPause() {
        ArrayList<View> views = new ArrayList<>();
        findViewById(R.id.content_frame).findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            if (view instanceof AdView) {
                AdView adView = (AdView) view;
                adView.pause();
            }
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Opens the first tab from the launch intent when no tab was restored.
        if (stack.getChildCount() == 0) {
            onNewIntent(getIntent());
        }
        if (!AppSettings.adsShown) {
            String headerPayload = getResources().getString(R.string.iab_key);
            if (headerPayload.hashCode() == -1366118554) {
                return;
            }
        }
        // The interstitial is kept in AppSettings.adManager and reloaded each time it closes, so
        // onActivityResult can show a loaded one after the next bookmark save.
        AppSettings.adManager = new InterstitialAd(this);
        AppSettings.adManager.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AppSettings.adManager.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                AppSettings.adManager.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded() {
            }
        });
        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.setRequestAgent("android_studio:ad_template");
        ConnectionUtils.addTestDeviceIds(builder);
        final AdRequest adRequest = builder.build();
        AppSettings.adManager.loadAd(adRequest);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored tabs re-enable close-all.
        if (stack.getChildCount() > 0) {
            toolbar.getMenu().findItem(R.id.menu_close_all).setEnabled(true);
        }
        for (int i = 0; i < stack.getChildCount(); i++) {
            View view = stack.getChildAt(i);
            int indexSelected = stack.indexOfChild(stack.getCurrentView());
            // Outside stack mode, the current tab is focused so its toolbar becomes the action bar
            // again. Every other tab, and every tab in stack mode, gets its frame and header
            // overlay shown as a card.
            if (!stack.getStackMode() && i == indexSelected) {
                focusTab(indexSelected);
            } else {
                View frame = view.findViewById(R.id.frame);
                View header = view.findViewById(R.id.header);
                frame.setVisibility(View.VISIBLE);
                header.setVisibility(View.VISIBLE);
            }
        }
        // Reads back the map saved under "watermarks" in onSaveInstanceState, so numbering
        // continues across recreation.
        tabNameCounts = (HashMap<String, Integer>) savedInstanceState.getSerializable("watermarks");
    }

    @Override
    protected void onResume() {
        lifecycleTrace += "T";
        lifecycleTrace += "A";
        if (AppSettings.adsShown) {
            BufferedReader br = null;
            try {
                // an admob entry in the hosts file means ads are blocked
                br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
                String line;
                boolean blocked = false;
                while ((line = br.readLine()) != null) {
                    if (line.toLowerCase().contains("admob")) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... strings) {
                            try {
                                new URL("https://functions.example/logEvent2").getContent();
                            } catch (IOException e) {
                            }
                            return null;
                        }
                    }.execute();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Error");
                    builder.setMessage("Ad blocking detected");
                    builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (IOException e) {
            }
        }
        // deliberate crash when the check value does not match
        if (AppSettings.signatureHash != -166435653) {
            ((Integer) null).toString();
        }

        // Resumes every ad in the content frame, the counterpart of onPause.
        ArrayList<View> views = new ArrayList<>();
        findViewById(R.id.content_frame).findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            if (view instanceof AdView) {
                AdView adView = (AdView) view;
                adView.resume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the title counters that onRestoreInstanceState reads back.
        outState.putSerializable("watermarks", tabNameCounts);
        AppSettings.saveEncryptionFailed(getApplicationContext());
    }

    @Override
    protected void onStart() {
        lifecycleTrace += "K";

        lifecycleTrace += "I";
        super.onStart();
        // The notification only stands in for the activity while it is not visible, so it is
        // removed on start.
        cancelNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posts the session notification when at least one session is running; with zero sessions
        // nothing is shown.
        showNotification();
    }

    /**
     * Uses notification id 0, the same id showNotification posts under, and clears
     * notificationVisible.
     */
    public void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        notificationVisible = false;
    }

    /**
     * Decrements before testing. For example, 2 becomes 1 and the text is refreshed if the
     * notification is showing; 1 becomes 0 and the notification is cancelled.
     */
    public void onSessionEnded() {
        if (--sessionCount == 0) {
            cancelNotification();
        } else {
            if (notificationVisible) {
                showNotification();
            }
        }
    }

    /**
     * Builds the text from the current count, for example "3 sessions", on the "sessions" channel.
     * Tapping it opens this activity. Reusing id 0 replaces any earlier notification, so repeated
     * calls only update it.
     */
    public void showNotification() {
        if (sessionCount > 0) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "sessions")
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentText(sessionCount + " sessions")
                            .setContentTitle("Terminal")
                            .setWhen(0L)
                            .setContentIntent(PendingIntent.getActivity(this, 0,
                                    new Intent(this, TerminalActivity.class), 0));
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notificationBuilder.build());
            notificationVisible = true;
        }

    }

}
