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

import com.da.terminal.widget.SwipeRefreshContainer;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

public class NetworkTerminalFragment extends b.j.a.d_2
        implements View.OnClickListener, TerminalActivity.TerminalTabFragment.ValuesObserver,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
    HostCallbacks hostCallbacks = null;
    TerminalConnection2 session;

    TerminalFragment terminalFragment;
    TerminalFragment.Listener terminalListener;
    FrameLayout contentFrame;
    SwipeConnectLayout swipeLayout;
    private Toolbar toolbar;
    AppBarLayout appBarLayout;
    /** Connection status message; empty while connected. */
    String statusText = "Not connected";
    Bundle pendingState;
    Snackbar snackbar = null;
    GestureDetector gestureDetector;

    View ctrlKeyView, fnKeyView;

    Handler handler = new Handler();
    /**
     * Shows the connecting screen once K() turns true, checking again every 3000 ms until then. It
     * is first posted 1000 ms after a "Connecting" state. When it finally runs it replaces the
     * content frame under the tag "state".
     */
    Runnable connectionPoller = new Runnable() {
        @Override
        public void run() {
            if (!K()) {
                // Check again later.
                handler.postDelayed(this, 3000);
                return;
            }

            // An empty statusText means the connection is up, so the connecting screen would be
            // stale and is skipped.
            if (TextUtils.isEmpty(statusText)) {
                return;
            }

            b.j.a.o transaction = n().a();
            ConnectingFragment connectingFragment = new ConnectingFragment();
            connectingFragment.setCancelListener(new ConnectingFragment.CancelListener() {
                @Override
                public void onCancel() {
                    // Cancelling the connecting screen disconnects the session. The resulting
                    // state change then swaps in the retry screen.
                    session.disconnect();
                }
            });
            Bundle args = new Bundle();
            args.putParcelable("values", hostCallbacks.getValues());
            connectingFragment.m(args);
            transaction.b(R.id.content_frame, connectingFragment, "state");
            transaction.b();
            n().b();
        }
    };

    public static class ReconnectTerminalFragment extends TerminalFragment {

        @Override
        public void a(Menu menu, MenuInflater inflater) {
            super.a(menu, inflater);
            if (!y().G()) {
                k(false);
                return;
            }
            k(true);
            inflater.inflate(R.menu.terminal_network_fragment_terminal, menu);
        }

        @Override
        public boolean b(MenuItem item) {
            int i = item.getItemId();
            if (i == R.id.menu_reconnect) {
                adapter.disconnect();
                if (getTerminal() != null) {
                    ((TerminalViewWrapper) getTerminal()).useNormalBuffer();
                }
                adapter.connect2();
                adapter.start2();
                return true;
            }
            return super.b(item);
        }
    }

    public static class SwipeConnectLayout extends SwipeRefreshContainer {
        View childView;

        public SwipeConnectLayout(Context context) {
            super(context, null);
        }

        public SwipeConnectLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean canChildScrollUp() {
            if (childView != null) {
                return b.g.l.v.a(childView, 1);
            }
            return false;
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
            // A nested scroll is refused while the terminal can still scroll up. This way the
            // swipe-to-reconnect gesture only starts from the top of the terminal.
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
    public void T() {
        super.T();
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public void V() {
        session.pause();
        super.V();
    }

    @Override
    public void W() {
        super.W();
        hostCallbacks.setActiveFragment(this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.network_terminal_fragment, container, false);

        contentFrame = (FrameLayout) view.findViewById(R.id.content_frame);

        swipeLayout = (SwipeConnectLayout) view.findViewById(R.id.swipe_connect_layout);
        // Swipe-to-reconnect stays off until a terminal fragment exists. onConnectionStateChanged
        // turns it on only for error states.
        swipeLayout.setEnabled(false);
        swipeLayout.setOnRefreshListener(new SwipeRefreshContainer.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reconnect first, then start. The same order is used by the Retry snackbar and
                // the reconnect menu item.
                session.connect2();
                session.start2();
            }
        });

        gestureDetector = new GestureDetector(h(), this);
        // (Re)attach an existing terminal fragment
        terminalFragment = (TerminalFragment) n().a("terminal");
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
        // settings untouched.
        if (terminalFragment != null && values.containsKey("wrap")) {
            terminalFragment.getTerminal().setWrap(values.getAsBoolean("wrap"));
        }

        if (session != null && values.containsKey("keepalive")) {
            session.setEcho(values.getAsBoolean("keepalive"));
        }

        // A change to either rows or columns resizes with both. The missing one is read through
        // ProfileValues from the same values.
        if (terminalFragment != null && (values.containsKey("rows") || values.containsKey("columns"))) {
            terminalFragment.getTerminal().resize(ProfileValues.rowCount(values), ProfileValues.columnCount(values));
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Make sure the host implements HostCallbacks
        try {
            // Prefer the parent fragment
            hostCallbacks = (HostCallbacks) y();
            // Fall back onto the context
            if (hostCallbacks == null) {
                // y() is tried first and the context only when y() is null. A host of the wrong
                // type surfaces as a ClassCastException that names y().
                hostCallbacks = (HostCallbacks) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(y().toString()
                    + " must implement ChooserCallbacks");
        }
        if (terminalFragment != null) {
            terminalFragment.setSession(hostCallbacks);
        }
        // bind runs after hostCallbacks is set. An existing terminal fragment is given the host
        // before that.
        hostCallbacks.bind(this);
    }

    @Override
    public void a(final Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);

        // When y().G() is false, this fragment's menu is switched off and nothing is inflated.
        if (!y().G()) {
            k(false);
            return;
        }

        k(true);
        inflater.inflate(R.menu.terminal_network_fragment, menu);

        ShareActionProvider actionProvider = (ShareActionProvider) b.g.l.h.b(menu.findItem(R.id.action_share));
        actionProvider.setShareIntent(ConnectionUtils.buildShareIntent(new ContentValues[]{hostCallbacks.getValues()}));

        if (terminalFragment != null) {
            // Any non-empty status means not connected. Returning here skips wiring the
            // special-keys bar, which only exists in the connected menu.
            if (!TextUtils.isEmpty(statusText)) {
                inflater.inflate(R.menu.terminal_network_fragment_not_connected, menu);
                return;
            }

            inflater.inflate(R.menu.terminal_network_fragment_connected, menu);
            final MenuItem specialKeys = menu.findItem(R.id.action_special_keys);
            b.g.l.h.c(specialKeys).findViewById(R.id.key_escape).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Escape on its own, sent as a raw byte.
                    session.sendData("\033");
                }
            });
            ctrlKeyView = b.g.l.h.c(specialKeys).findViewById(R.id.key_control);
            // Ctrl acts as a latch: each release flips the pressed state. Consuming every event
            // keeps the view's own press handling from resetting it. The terminal reads this state
            // through ctrlButton.
            ctrlKeyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.setPressed(!v.isPressed());
                    }
                    return true;
                }
            });
            b.g.l.h.c(specialKeys).findViewById(R.id.key_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\t");
                }
            });
            fnKeyView = b.g.l.h.c(specialKeys).findViewById(R.id.key_fn);
            fnKeyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.setPressed(!v.isPressed());
                    }
                    return true;
                }
            });
            b.g.l.h.c(specialKeys).findViewById(R.id.key_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VT100 application-mode cursor sequences: ESC O A/B/C/D are up, down, right
                    // and left.
                    session.sendData("\033OA");
                }
            });
            b.g.l.h.c(specialKeys).findViewById(R.id.key_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OB");
                }
            });
            b.g.l.h.c(specialKeys).findViewById(R.id.key_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OC");
                }
            });
            b.g.l.h.c(specialKeys).findViewById(R.id.key_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.sendData("\033OD");
                }
            });
            b.g.l.h.a(specialKeys, new b.g.l.h.b_2() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    hostCallbacks.onMenuItemActionCollapse(item);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem specialKeys) {
                    // Expanding the special keys collapses every other action view, so only one is
                    // expanded at a time.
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
    public void a(View view, Bundle savedInstanceState) {
        setSession(session);

        if (savedInstanceState == null) {
            // Connect only on a fresh start. After a restore, savedInstanceState is non-null and
            // the existing session state is reused.
            session.connect2();
        }
    }

    public void setTerminalListener(TerminalFragment.Listener terminalListener) {
        this.terminalListener = terminalListener;
        if (terminalFragment != null) {
            terminalFragment.setListener(this.terminalListener);
        }
    }

    public void attachTerminal(TerminalFragment fragment) {
        fragment.setSession(hostCallbacks);
        fragment.setConnection(session);
        fragment.setClickListener(this);
        if (terminalListener != null) {
            fragment.setListener(terminalListener);
        }
        if (appBarLayout != null) {
            fragment.setAppBarLayout(appBarLayout);
        }
    }

    public void setSession(TerminalConnection2 session) {
        if (session == null) {
            return;
        }
        this.session = session;
        // The state listener is registered only when H() is non-null.
        if (H() != null) {
            this.session.addStateListener(new TerminalConnection2.StateListener() {
                @Override
                public void onStateChanged(String uri, Bundle dialogOptions) {
                    onConnectionStateChanged(uri, dialogOptions);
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
        toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        if (terminalFragment != null) {
            terminalFragment.setAppBarLayout(appBarLayout);
        }
    }

    public void showSnackbar(String message, String action, View.OnClickListener l) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        snackbar = Snackbar.a(H(),
                message, Snackbar.LENGTH_LONG);
        snackbar.a(action, l);
        snackbar.f().setBackground(new ColorDrawable(Color.parseColor("#424242")));
        snackbar.l();
    }

    public boolean dispatchState(String uri, Bundle dialogOptions) {
        // Always returns false, so onConnectionStateChanged always goes on past its check of this
        // call.
        hostCallbacks.onMenuItemActionCollapse(null);
        // Let the parent fragment know about the new state.
        if (y() instanceof TerminalConnection2.StateListener) {
            ((TerminalConnection2.StateListener) y()).onStateChanged(uri, dialogOptions);
        }
        return false;
    }

    public Snackbar createErrorSnackbar(String uri) {
        return null;
    }

    public void onConnectionStateChanged(String uri, Bundle dialogOptions) {
        // statusText is empty when connected. Otherwise it holds "Connecting", "Not connected" or
        // an error message shown to the user.
        statusText = uri;

        if (h() != null) {
            h().invalidateOptionsMenu();
        }

        // The terminal fragment is created once, on the first successful connection. Later states
        // reuse it. Its ready callback shows the keyboard and starts the session.
        if (TextUtils.isEmpty(uri) && terminalFragment == null) {
            terminalFragment = new ReconnectTerminalFragment();
            attachTerminal(terminalFragment);
            terminalFragment.setReadyListener(new TerminalFragment.ReadyListener() {
                @Override
                public void onReady() {
                    InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput((TerminalView2) terminalFragment.getTerminal(), 0);
                    session.start2();
                }
            });
            b.j.a.o transaction = n().a();
            transaction.b(R.id.content_frame, terminalFragment, "terminal");
            transaction.b();
            n().b();
        }

        // Swipe-to-reconnect is off while connected or connecting. It is only offered for error
        // states once a terminal exists.
        if (TextUtils.isEmpty(uri) || uri.equals("Connecting")) {
            swipeLayout.setRefreshing(false);
            swipeLayout.setEnabled(false);
        } else if (terminalFragment != null) {
            swipeLayout.setEnabled(true);
            swipeLayout.setChildView((View) terminalFragment.getTerminal());
        }

        if (dispatchState(uri, dialogOptions)) {
            return;
        }

        if (terminalFragment != null) {
            if (TextUtils.isEmpty(uri)) {
                terminalFragment.setUserInput2(true);
                // Focus if we've got it.
                ((TerminalView2) terminalFragment.getTerminal()).requestFocus();
                InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Show the soft keyboard.
                imm.showSoftInput((TerminalView2) terminalFragment.getTerminal(), 0);
                terminalFragment.setCaretVisible(true);
                if (snackbar != null) {
                    snackbar.b();
                }
            } else {
                terminalFragment.setCaretVisible(false);
                // Only real error messages get a snackbar. The two fixed states are already shown
                // by the caret and menu.
                if (!uri.equals("Connecting")
                        && !uri.equals("Not connected")) {
                    showStatusSnackbar(uri);
                }

                terminalFragment.setUserInput2(false);
            }
            // Once a terminal fragment exists, the placeholder screens below are never shown
            // again.
            return;
        }

        b.j.a.o transaction = n().a();
        // Any pending connecting screen is dropped before the content frame is replaced.
        handler.removeCallbacks(connectionPoller);

        if (TextUtils.isEmpty(uri)) {
            ((TerminalView2) terminalFragment.getTerminal()).setUserInput(true);
            // Focus if we've got it.
            ((TerminalView2) terminalFragment.getTerminal()).requestFocus();
            InputMethodManager imm = (InputMethodManager)h().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Show the soft keyboard.
            imm.showSoftInput((TerminalView2) terminalFragment.getTerminal(), 0);
            ((TerminalView2) terminalFragment.getTerminal()).setCaretVisibility(true);
            ((TerminalView2) terminalFragment.getTerminal()).setOnClickListener(this);
            // scroll | enterAlways | snap
            ((AppBarLayout.c_2) appBarLayout.findViewById(R.id.toolbar).getLayoutParams())
                    .a(21);
            terminalFragment.i(true);
            return;
        }

        DefaultStateFragment fragment = null;
        if (uri.equals("Not connected")) {
            fragment = new DefaultStateFragment();
            fragment.setMessage(uri);
            fragment.setListener(new DefaultStateFragment.RetryListener() {
                @Override
                public void onRetry() {
                    session.connect2();
                }
            });
        } else if (uri.equals("Connecting")) {
            // Wait 1000 ms before showing the connecting screen, so a quick connection does not
            // flash it.
            handler.removeCallbacks(connectionPoller);
            handler.postDelayed(connectionPoller, 1000);
            return;
        } else {
            fragment = new DefaultStateFragment();
            fragment.setMessage(uri);
            fragment.setListener(new DefaultStateFragment.RetryListener() {
                @Override
                public void onRetry() {
                    session.connect2();
                }
            });
        }

        Bundle args = new Bundle();
        args.putParcelable("values", hostCallbacks.getValues());
        fragment.m(args);
        transaction.b(R.id.content_frame, fragment, "state");
        transaction.b();
        n().b();
    }

    @Override
    public boolean b(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_save) {
            new SaveBookmarkTask(h())
                    .execute(hostCallbacks.getValues());
            return true;
        } else if (i == R.id.menu_edit) {
            // Only the current tab opens the editor. Other tabs return false so the item is left
            // unhandled.
            if (((TerminalActivity) h()).currentTab() != y()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, null, h(), ValuesActivity.class);
            intent.putExtra("values", hostCallbacks.getValues());
            intent.putExtra("menuId", R.menu.session_settings_tab);
            intent.putExtra("title", ((TerminalActivity.TerminalTabFragment)y()).getTitle());
            // The editor result goes to y() via request code 0, not to this fragment.
            y().b(intent, 0);
            return true;
        }

        return super.b(item);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        g(true);
    }

    public void showStatusSnackbar(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        if (uri.equals("Connecting")) {
            snackbar = Snackbar.a(H(),
                    uri, Snackbar.LENGTH_LONG);
            snackbar.a("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.disconnect();
                }
            });
        } else {
            // createErrorSnackbar returns null here, so the generic Retry snackbar is used. An
            // override can supply its own snackbar for a given message.
            snackbar = createErrorSnackbar(uri);
            if (snackbar == null) {
                snackbar = Snackbar.a(H(),
                        uri, Snackbar.LENGTH_LONG);
                snackbar.a("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching the terminal back to the normal buffer before reconnecting
                        // keeps the new session from starting inside a leftover alternate screen.
                        if (terminalFragment != null) {
                            ((TerminalView2) terminalFragment.getTerminal()).useNormalBuffer();
                        }
                        NetworkTerminalFragment.this.session.connect2();
                        NetworkTerminalFragment.this.session.start2();
                    }
                });
            }
        }
        // Both snackbar kinds get the same dark background, #424242.
        snackbar.f().setBackground(new ColorDrawable(Color.parseColor("#424242")));
        snackbar.l();
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
    }

    @Override
    public void i(boolean hidden) {
        // Hidden state is pushed to every child fragment before this fragment's own.
        for (b.j.a.d_2 f: n().c()) {
            f.i(hidden);
        }
        super.i(hidden);
    }

    @Override
    public void k(boolean visible) {
        // Menu visibility is pushed to every child fragment first, so nested menus follow this
        // fragment.
        for (b.j.a.d_2 f : n().c()) {
            f.k(visible);
        }
        super.k(visible);
    }

    public void setTerminalFocusable(boolean focusable) {
        if (terminalFragment != null) {
                terminalFragment.setCaretBlinking2(focusable);
        }
    }

    public void resetTerminal() {
        if (terminalFragment != null
                && terminalFragment.getTerminal() != null) {
            ((TerminalView2) terminalFragment.getTerminal()).updateCaret();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while a snackbar is already showing, so taps don't stack snackbars.
        if (snackbar != null && snackbar.h()) {
            return;
        }
        if (terminalFragment != null) {
            showStatusSnackbar(statusText);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returns false so touches still reach the view after the gesture detector has seen them.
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
        snackbar.b();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        snackbar.b();
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A confirmed tap while disconnected and with no snackbar showing replays the current
        // state. This brings back its snackbar or state screen.
        if (!TextUtils.isEmpty(statusText) && !snackbar.h()) {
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
