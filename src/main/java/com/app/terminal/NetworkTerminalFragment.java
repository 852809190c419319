/*
 * Hosts one network terminal session inside a tab. It swaps the child fragment in the content
 * frame between a terminal (tag "terminal") and a status screen (tag "state") as the LooperSession
 * reports connection states. An empty state string means connected, "Connecting" shows a
 * connecting screen after a delay, and any other text gets a retry screen or, once a terminal
 * exists, a snackbar over it. The host, reached through HostCallbacks, supplies the profile
 * values, receives menu callbacks and pushes setting changes into onValuesChanged. The session
 * must be given through setSession before the view is created, because onViewCreated registers the
 * state listener on it and, on a fresh start, connects it.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

public class NetworkTerminalFragment extends Fragment
        implements View.OnClickListener, TerminalActivity.TerminalTabFragment.ValuesObserver,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
    /**
     * Resolved in onAttach, from the parent fragment first and then the context, or set through
     * setHostCallbacks; attachTerminal passes it on to each terminal fragment.
     */
    HostCallbacks hostCallbacks = null;
    /**
     * Drives every state change handled here. onDestroy disconnects and quits it, while
     * onDestroyView only pauses it so that a recreated view can reuse it.
     */
    LooperSession session;

    /**
     * Stays null until the first empty (connected) state arrives, or until onCreateView finds a
     * restored child under tag "terminal". Many branches use this null check to tell whether a
     * terminal has been shown yet.
     */
    TerminalFragment terminalFragment;
    TerminalFragment.Listener terminalListener;
    FrameLayout contentFrame;
    /**
     * Disabled at creation and while connected or connecting; it is enabled only for other states
     * once a terminal exists, and pulling it reconnects the session.
     */
    SwipeConnectLayout swipeLayout;
    private Toolbar toolbar;
    AppBarLayout appBarLayout;
    /** Connection status message; empty while connected. */
    String statusText = "Not connected";
    Bundle pendingState;
    /**
     * The most recent snackbar from showSnackbar or showStatusSnackbar; it stays null until one is
     * shown.
     */
    Snackbar snackbar = null;
    GestureDetector gestureDetector;

    /**
     * Toggle keys from the special-keys action view; each release flips their pressed state, and
     * the terminal wrapper reads that state as a modifier.
     */
    View ctrlKeyView, fnKeyView;

    /**
     * Runs connectionPoller; removeCallbacks in onDestroy and in onConnectionStateChanged keeps at
     * most this fragment's latest poll pending.
     */
    Handler handler = new Handler();
    /**
     * Shows the connecting screen once isAdded() turns true, checking again every 3000 ms until then. It
     * is first posted 1000 ms after a "Connecting" state. When it finally runs it replaces the
     * content frame under the tag "state".
     */
    Runnable connectionPoller = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                // Check again later.
                handler.postDelayed(this, 3000);
                return;
            }

            // A connected state that arrived before the poll ran leaves statusText empty, so no
            // connecting screen is put over the terminal.
            if (TextUtils.isEmpty(statusText)) {
                return;
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            ConnectingFragment connectingFragment = new ConnectingFragment();
            connectingFragment.setListener(new ConnectingFragment.CancelListener() {
                @Override
                public void onCancel() {
                    // Cancelling from the connecting screen only disconnects; the resulting state
                    // change, if the session reports one, arrives through
                    // onConnectionStateChanged.
                    session.disconnect();
                }
            });
            Bundle args = new Bundle();
            // The screen reads the host's current profile values under the key "values".
            args.putParcelable("values", hostCallbacks.getValues());
            connectingFragment.setArguments(args);
            transaction.replace(R.id.content_frame, connectingFragment, "state");
            transaction.commitAllowingStateLoss();
            // The poll can fire at any time, even after state was saved, hence
            // commitAllowingStateLoss; executing at once makes the new "state" child visible to
            // lookups right away.
            getChildFragmentManager().executePendingTransactions();
        }
    };

    /**
     * Terminal child used once connected; it adds a reconnect item to the menu, but only while the
     * parent fragment is user visible.
     */
    public static class ReconnectTerminalFragment extends TerminalFragment {

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Mirrors the parent's hint so that a hidden tab inflates no reconnect item.
            if (!getParentFragment().getUserVisibleHint()) {
                setUserVisibleHint(false);
                return;
            }
            setUserVisibleHint(true);
            inflater.inflate(R.menu.terminal_network_fragment_terminal, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menu_reconnect) {
                // Disconnect comes before connect so the reconnect starts from a closed session,
                // and the terminal switches back to its normal buffer before the new output
                // arrives.
                adapter.disconnect();
                if (getTerminal() != null) {
                    ((TerminalViewWrapper) getTerminal()).useNormalBuffer();
                }
                // The parent starts the session once the connect succeeds.
                adapter.connect();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Swipe-to-refresh layout that gives way to a child view which can still scroll.
     */
    public static class SwipeConnectLayout extends SwipeRefreshLayout {
        View childView;

        public SwipeConnectLayout(Context context) {
            super(context, null);
        }

        public SwipeConnectLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean canChildScrollUp() {
            // Direction 1 asks whether the child can still scroll downward; while it can, this
            // layout does not take the swipe.
            if (childView != null) {
                return ViewCompat.canScrollVertically(childView, 1);
            }
            // With no child set, the refresh gesture is always allowed.
            return false;
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
            // Refusing the nested scroll while the child can scroll leaves the gesture to the
            // terminal instead of starting a reconnect.
            if (canChildScrollUp()) {
                return false;
            }
            return super.onStartNestedScroll(child, target, nestedScrollAxes);
        }

        public void setChildView(View childView) {
            this.childView = childView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the poll first stops a pending connecting screen from being committed into a
        // destroyed fragment.
        handler.removeCallbacks(connectionPoller);
        if (session != null) {
            session.disconnect();
            session.quit();
        }
    }

    @Override
    public void onDestroyView() {
        // Assumes the session is set. Dropping all listeners stops state changes from reaching
        // views that are gone, and onViewCreated registers a fresh one through setSession.
        session.removeAllListeners();
        session.pause();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops value-change notifications that onAttach subscribed to.
        hostCallbacks.removeObserver(this);
        hostCallbacks.setActiveFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.network_terminal_fragment, container, false);

        contentFrame = (FrameLayout) view.findViewById(R.id.content_frame);

        swipeLayout = (SwipeConnectLayout) view.findViewById(R.id.swipe_connect_layout);
        // Swipe stays off until a terminal exists and a reconnectable state is reported.
        swipeLayout.setEnabled(false);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reconnect; onConnectionStateChanged starts the session once it is connected. The
                // Retry snackbar and the reconnect menu item do the same.
                session.connect();
            }
        });

        // Fed from onTouch; taps, scrolls and flings on the terminal are handled by the gesture
        // callbacks below.
        gestureDetector = new GestureDetector(getActivity(), this);
        // (Re)attach an existing terminal fragment
        terminalFragment = (TerminalFragment) getChildFragmentManager().findFragmentByTag("terminal");
        // Child fragments outlive a view recreation, so a terminal found here is rewired to this
        // fragment and the swipe is armed for it.
        if (terminalFragment != null) {
            attachTerminal(terminalFragment);
            swipeLayout.setEnabled(true);
            swipeLayout.setChildView((View) terminalFragment.getTerminal());
        }
        return view;
    }

    @Override
    public void onValuesChanged(ContentValues values) {
        // Only the keys present in values are applied, so a partial update leaves the other
        // settings untouched. A key without a value turns its option off.
        if (terminalFragment != null && values.containsKey("wrap")) {
            // For example, values holding only "wrap"=true calls just setWrap(true); the session
            // and size are left as they are.
            terminalFragment.getTerminal().setWrap(Boolean.TRUE.equals(values.getAsBoolean("wrap")));
        }

        if (session != null && values.containsKey("keepalive")) {
            // Skipped while no session is set, even if the key is present.
            session.setKeepalive(Boolean.TRUE.equals(values.getAsBoolean("keepalive")));
        }

        if (terminalFragment != null && (values.containsKey("rows") || values.containsKey("columns"))) {
            // Either key triggers a resize, and ProfileValues derives both counts from the same
            // values, so changing one still passes both.
            terminalFragment.getTerminal().setSize(ProfileValues.rowCount(values), ProfileValues.columnCount(values));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure the host implements HostCallbacks
        try {
            // Prefer the parent fragment
            hostCallbacks = (HostCallbacks) getParentFragment();
            // Fall back onto the context
            if (hostCallbacks == null) {
                // The parent is tried first and the context only when there is none. A host of the
                // wrong type surfaces as a ClassCastException that names it.
                hostCallbacks = (HostCallbacks) context;
            }
        } catch (ClassCastException e) {
            // The message names whichever host was checked, the parent if present, otherwise the
            // context.
            throw new ClassCastException((getParentFragment() != null ? getParentFragment() : context).toString()
                    + " must implement ChooserCallbacks");
        }
        // A terminal that already exists on reattach gets the newly resolved callbacks.
        if (terminalFragment != null) {
            terminalFragment.setHostCallbacks(hostCallbacks);
        }
        // bind comes before addObserver; onDetach removes the observer but does not unbind.
        hostCallbacks.bind(this);
        hostCallbacks.addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // When the parent's user-visible hint is false, this fragment takes it over and nothing is
        // inflated.
        if (!getParentFragment().getUserVisibleHint()) {
            setUserVisibleHint(false);
            return;
        }

        setUserVisibleHint(true);
        // The base menu is inflated whenever the parent is visible; the not-connected or connected
        // items are layered on top only once a terminal exists.
        inflater.inflate(R.menu.terminal_network_fragment, menu);

        ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        // The share intent is built from a one-element array holding the current profile values.
        actionProvider.setShareIntent(ConnectionUtils.buildShareIntent(new ContentValues[]{hostCallbacks.getValues()}));

        if (terminalFragment != null) {
            // A non-empty statusText means not connected, so only the not-connected items are
            // added and no special keys are wired.
            if (!TextUtils.isEmpty(statusText)) {
                inflater.inflate(R.menu.terminal_network_fragment_not_connected, menu);
                return;
            }

            inflater.inflate(R.menu.terminal_network_fragment_connected, menu);
            final MenuItem specialKeys = menu.findItem(R.id.action_special_keys);
            // Escape, tab and the four arrow keys each write a fixed string straight to the
            // session on click.
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_escape).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033");
                }
            });
            ctrlKeyView = MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_control);
            // Ctrl works as a toggle: each release flips the pressed state, and returning true
            // consumes every touch event so the view's own press handling cannot reset it.
            ctrlKeyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.setPressed(!v.isPressed());
                    }
                    return true;
                }
            });
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\t");
                }
            });
            fnKeyView = MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_fn);
            // Fn toggles the same way as Ctrl.
            fnKeyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.setPressed(!v.isPressed());
                    }
                    return true;
                }
            });
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OA");
                }
            });
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OB");
                }
            });
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OC");
                }
            });
            MenuItemCompat.getActionView(specialKeys).findViewById(R.id.key_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OD");
                }
            });
            MenuItemCompat.setOnActionExpandListener(specialKeys, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The host is told of both collapse and expand of the special keys.
                    hostCallbacks.onMenuItemActionCollapse(item);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem specialKeys) {
                    // Expanding the special keys collapses every other expanded action view, so
                    // only one is open at a time.
                    for (int i = 0; i < menu.size(); i ++) {
                        if (menu.getItem(i) != specialKeys) {
                            menu.getItem(i).collapseActionView();
                        }
                    }
                    hostCallbacks.onMenuItemActionExpand(specialKeys);
                    return true;
                }
            });

            // Let the terminal read the pressed state of the modifier keys.
            ((TerminalFragment.TerminalViewWrapper) terminalFragment.getTerminal()).ctrlButton = ctrlKeyView;
            ((TerminalFragment.TerminalViewWrapper) terminalFragment.getTerminal()).fnButton = fnKeyView;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Calls setSession again with the current session now that getView() is non-null, so the
        // state listener gets registered.
        setSession(session);

        // Only a fresh creation connects; a view restored from saved state reuses the session as
        // it is.
        if (savedInstanceState == null) {
            session.connect();
        }
    }

    public void setTerminalListener(TerminalFragment.Listener terminalListener) {
        // Kept so attachTerminal can apply it to a terminal created later.
        this.terminalListener = terminalListener;
        if (terminalFragment != null) {
            terminalFragment.setListener(this.terminalListener);
        }
    }

    /**
     * Wires a terminal fragment to this fragment's callbacks, session, click handling, listener
     * and app bar. It is used both for a restored terminal and a newly created one, and optional
     * parts are set only when present.
     */
    public void attachTerminal(TerminalFragment fragment) {
        fragment.setHostCallbacks(hostCallbacks);
        fragment.setConnection(session);
        fragment.setClickListener(this);
        if (terminalListener != null) {
            fragment.setListener(terminalListener);
        }
        if (appBarLayout != null) {
            fragment.setAppBarLayout(appBarLayout);
        }
    }

    public void setSession(LooperSession session) {
        // A null session is ignored and the previous one is kept.
        if (session == null) {
            return;
        }
        this.session = session;
        // The state listener is registered only when the view exists.
        if (getView() != null) {
            // Each call made while the view exists adds another listener; onDestroyView removes
            // them all.
            this.session.addStateListener(new LooperSession.StateListener() {
                @Override
                public void onStateChanged(String state, Bundle extras) {
                    onConnectionStateChanged(state, extras);
                }
            });
        }

        if (terminalFragment != null) {
            terminalFragment.setConnection(this.session);
        }
    }

    public void setHostCallbacks(HostCallbacks hostCallbacks) {
        this.hostCallbacks = hostCallbacks;
    }

    public void setAppBarLayout(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
        // Requires a non-null layout; the toolbar is looked up and cached from it.
        toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        if (terminalFragment != null) {
            terminalFragment.setAppBarLayout(appBarLayout);
        }
    }

    public void showSnackbar(String message, String action, View.OnClickListener l) {
        // An empty message shows nothing and keeps the previous snackbar in the field.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Replaces the snackbar field, so later dismissals act on this one.
        snackbar = Snackbar.make(getView(),
                message, Snackbar.LENGTH_LONG);
        snackbar.setAction(action, l);
        snackbar.getView().setBackground(new ColorDrawable(Color.parseColor("#424242")));
        snackbar.show();
    }

    public boolean dispatchState(String state, Bundle extras) {
        // The null item tells the host to collapse any expanded action view before the state is
        // shown.
        hostCallbacks.onMenuItemActionCollapse(null);
        // Let the parent fragment know about the new state.
        if (getParentFragment() instanceof LooperSession.StateListener) {
            ((LooperSession.StateListener) getParentFragment()).onStateChanged(state, extras);
        }
        // Returning true would stop onConnectionStateChanged right after dispatch.
        return false;
    }

    public Snackbar createErrorSnackbar(String message) {
        return null;
    }

    /**
     * Reacts to each session state; an empty string means connected. Example: "Connecting" stores
     * the state, disables the swipe and, with no terminal yet, reposts the poll for 1000 ms. A
     * following "" then creates a ReconnectTerminalFragment, commits it, and starts the session
     * when it is ready. Any other text later hides the caret, shows a Retry snackbar, blocks input
     * and enables the swipe.
     */
    public void onConnectionStateChanged(String state, Bundle extras) {
        statusText = state;

        if (getActivity() != null) {
            // statusText is updated first because the rebuilt menu reads it to choose between
            // connected and not-connected items.
            getActivity().invalidateOptionsMenu();
        }

        // On the first connect the session is started only in onReady, so it does not start before
        // the terminal view exists.
        if (TextUtils.isEmpty(state) && terminalFragment == null) {
            terminalFragment = new ReconnectTerminalFragment();
            attachTerminal(terminalFragment);
            terminalFragment.setReadyListener(new TerminalFragment.ReadyListener() {
                @Override
                public void onReady() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput((TerminalView) terminalFragment.getTerminal(), 0);
                    session.start();
                }
            });
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, terminalFragment, "terminal");
            transaction.commitAllowingStateLoss();
            // Executed at once so the terminal is in place before the swipe and focus steps below
            // use it.
            getChildFragmentManager().executePendingTransactions();
        } else if (TextUtils.isEmpty(state)) {
            // A reconnect of an existing terminal succeeded: start the new session.
            session.start();
        }

        // Swiping to reconnect makes sense only when neither connected nor connecting; any stale
        // spinner is stopped as well.
        if (TextUtils.isEmpty(state) || state.equals("Connecting")) {
            swipeLayout.setRefreshing(false);
            swipeLayout.setEnabled(false);
        } else if (terminalFragment != null) {
            swipeLayout.setEnabled(true);
            swipeLayout.setChildView((View) terminalFragment.getTerminal());
        }

        if (dispatchState(state, extras)) {
            return;
        }

        // With a terminal present, states are shown over it and the content frame is never swapped
        // back.
        if (terminalFragment != null) {
            if (TextUtils.isEmpty(state)) {
                terminalFragment.setUserInput(true);
                // Focus if we've got it.
                ((TerminalView) terminalFragment.getTerminal()).requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Show the soft keyboard.
                imm.showSoftInput((TerminalView) terminalFragment.getTerminal(), 0);
                terminalFragment.setCaretVisible(true);
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            } else {
                terminalFragment.setCaretVisible(false);
                // "Connecting" and "Not connected" get no snackbar here; any other message gets
                // one with Retry.
                if (!state.equals("Connecting")
                        && !state.equals("Not connected")) {
                    showStatusSnackbar(state);
                }

                terminalFragment.setUserInput(false);
            }
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Cancels an earlier poll so only the latest state decides what the frame shows.
        handler.removeCallbacks(connectionPoller);

        if (TextUtils.isEmpty(state)) {
            ((TerminalView) terminalFragment.getTerminal()).setUserInput(true);
            // Focus if we've got it.
            ((TerminalView) terminalFragment.getTerminal()).requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Show the soft keyboard.
            imm.showSoftInput((TerminalView) terminalFragment.getTerminal(), 0);
            ((TerminalView) terminalFragment.getTerminal()).setCaretVisibility(true);
            ((TerminalView) terminalFragment.getTerminal()).setOnClickListener(this);
            ((AppBarLayout.LayoutParams) appBarLayout.findViewById(R.id.toolbar).getLayoutParams())
                    .setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            terminalFragment.setMenuVisibility(true);
            return;
        }

        DefaultStateFragment fragment = null;
        // "Not connected" and any other message both get a status screen showing the message,
        // whose retry reconnects the session.
        if (state.equals("Not connected")) {
            fragment = new DefaultStateFragment();
            fragment.setMessage(state);
            fragment.setListener(new DefaultStateFragment.RetryListener() {
                @Override
                public void onRetry() {
                    session.connect();
                }
            });
        } else if (state.equals("Connecting")) {
            handler.removeCallbacks(connectionPoller);
            // The connecting screen is delayed 1000 ms, so a fast connect never flashes it; an
            // earlier state change removes or empties the poll.
            handler.postDelayed(connectionPoller, 1000);
            return;
        } else {
            fragment = new DefaultStateFragment();
            fragment.setMessage(state);
            fragment.setListener(new DefaultStateFragment.RetryListener() {
                @Override
                public void onRetry() {
                    session.connect();
                }
            });
        }

        Bundle args = new Bundle();
        // The status screen receives the profile values under "values", like the connecting
        // screen.
        args.putParcelable("values", hostCallbacks.getValues());
        fragment.setArguments(args);
        transaction.replace(R.id.content_frame, fragment, "state");
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            // Saves the current profile values as a bookmark in a background task.
            new SaveBookmarkTask(getActivity())
                    .execute(hostCallbacks.getValues());
            return true;
        } else if (id == R.id.menu_edit) {
            // Only the current tab opens the editor; other tabs return false and leave the item
            // unhandled.
            if (((TerminalActivity) getActivity()).currentTab() != getParentFragment()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);
            intent.putExtra("values", hostCallbacks.getValues());
            // The editor opens with the session settings menu and the tab's title.
            intent.putExtra("menuId", R.menu.session_settings_tab);
            intent.putExtra("title", ((TerminalActivity.TerminalTabFragment)getParentFragment()).getTitle());
            // The editor result goes to the parent via request code 0, not to this fragment.
            getParentFragment().startActivityForResult(intent, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options-menu callbacks above are never called.
        setHasOptionsMenu(true);
    }

    public void showStatusSnackbar(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // "Connecting" gets a Cancel action that disconnects.
        if (message.equals("Connecting")) {
            snackbar = Snackbar.make(getView(),
                    message, Snackbar.LENGTH_LONG);
            snackbar.setAction("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.disconnect();
                }
            });
        } else {
            // A non-null result from createErrorSnackbar is shown instead of the default Retry
            // snackbar.
            snackbar = createErrorSnackbar(message);
            if (snackbar == null) {
                snackbar = Snackbar.make(getView(),
                        message, Snackbar.LENGTH_LONG);
                snackbar.setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry resets the terminal to its normal buffer before reconnecting, as
                        // the reconnect menu item does.
                        if (terminalFragment != null) {
                            ((TerminalView) terminalFragment.getTerminal()).useNormalBuffer();
                        }
                        NetworkTerminalFragment.this.session.connect();
                    }
                });
            }
        }
        snackbar.getView().setBackground(new ColorDrawable(Color.parseColor("#424242")));
        snackbar.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Menu visibility is pushed to every child fragment before this fragment's own.
        for (Fragment f: getChildFragmentManager().getFragments()) {
            f.setMenuVisibility(menuVisible);
        }
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The user-visible hint is pushed to every child fragment first, so nested menus follow
        // this fragment.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            f.setUserVisibleHint(visible);
        }
        super.setUserVisibleHint(visible);
    }

    public void setCaretBlinking(boolean blinking) {
        // Does nothing until a terminal exists.
        if (terminalFragment != null) {
                terminalFragment.setCaretBlinking(blinking);
        }
    }

    public void resetTerminal() {
        // Only refreshes the caret, and only when both the terminal fragment and its view exist.
        if (terminalFragment != null
                && terminalFragment.getTerminal() != null) {
            ((TerminalView) terminalFragment.getTerminal()).updateCaret();
        }
    }

    @Override
    public void onClick(View v) {
        // A tap while a snackbar is showing is ignored, so repeated taps do not stack snackbars.
        if (snackbar != null && snackbar.isShown()) {
            return;
        }
        if (terminalFragment != null) {
            // Shows the current status again; an empty statusText (connected) shows nothing, since
            // showStatusSnackbar returns early.
            showStatusSnackbar(statusText);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false after feeding the detector lets the view still handle the touch itself.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolling dismisses the snackbar; a snackbar must already exist here.
        snackbar.dismiss();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling dismisses the snackbar like a scroll, and also needs one to exist.
        snackbar.dismiss();
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // When not connected and no snackbar is showing, replays the current state to show its
        // screen or snackbar again, and consumes the tap.
        if (!TextUtils.isEmpty(statusText) && !snackbar.isShown()) {
            onConnectionStateChanged(statusText, pendingState);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
