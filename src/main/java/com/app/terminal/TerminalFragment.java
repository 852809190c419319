/*
 * Hosts a terminal emulator view inside a fragment, passing settings, listeners and the session to
 * the view, and adds an options menu for search, paste, line wrap and clear. Each setter stores
 * its value in a field and also pushes it to the view if the view exists. onCreateView replays the
 * stored values onto the newly inflated view, so setters work both before and after the view is
 * built. The host must call setHostCallbacks before the view is created, because onCreateView
 * reads wrap and size from its values without a null check, and must call setAppBarLayout before
 * search is used. The nested view class rewrites typed input so that an on-screen Fn or Ctrl
 * button turns the next digit or key into a function key or control character.
 */
package com.app.terminal;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.Properties;

public class TerminalFragment extends Fragment implements TerminalView.ReadyListener, SearchView.OnQueryTextListener, TerminalView.CursorPositionListener {
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    /**
     * Inflated terminal view, null until onCreateView runs. The code casts it to both EmulatorView
     * and TerminalView, so the layout's view must be both or the casts throw.
     */
    InputListener terminal = null;
    /**
     * These cached flags are applied to the view in onCreateView, so values set before the view
     * exists are kept.
     */
    boolean userInput = false;
    ReadyListener readyListener;
    ResizeListener resizeListener;
    /**
     * Session that receives pasted text through write; it is stored here and handed to the view.
     */
    SessionBase adapter;
    boolean caretVisible = false;
    boolean caretBlinking = true;
    /**
     * Supplies the profile values map that is read for wrap and terminal size; onCreateView and
     * onPrepareOptionsMenu dereference it without a null check.
     */
    HostCallbacks hostCallbacks = null;
    View.OnClickListener clickListener;
    InputMethodManager inputMethodManager;
    SearchView searchView;
    /**
     * Assigned in onActivityCreated and read when the menu is prepared, to decide whether paste is
     * enabled.
     */
    ClipboardManager clipboardManager;

    /**
     * Copy of the properties map passed in the fragment arguments.
     */
    Properties properties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.terminal_fragment, container, false);
        // Replays every cached setting onto the new view, because setters called earlier had no
        // view to update; wrap counts as off when the values lack the key, and rows and columns
        // come from the profile values.
        terminal = (InputListener) root.findViewById(R.id.terminal);
        ((EmulatorView) terminal).setUserInput(userInput);
        ((EmulatorView) terminal).setCaretVisibility(caretVisible);
        ((EmulatorView) terminal).setCaretBlinking(caretBlinking);
        ((EmulatorView) terminal).setAdapter(adapter);
        ((EmulatorView) terminal).setOnReadyListener(this);
        ((EmulatorView) terminal).setOnCursorPositionChangedListener(this);
        ((EmulatorView) terminal).setOnClickListener(clickListener);
        // A click on the page comes on the page's thread: it reaches the click listener on the UI thread.
        ((EmulatorView) terminal).setOnTerminalClickListener(new TerminalView.TerminalClickListener() {
            @Override
            public void onClick(int x1, int y1, int x2, int y2) {
                ((EmulatorView) terminal).post(new Runnable() {
                    @Override
                    public void run() {
                        ((EmulatorView) terminal).performClick();
                    }
                });
            }
        });
        ((EmulatorView) terminal).setAdsShown(AppSettings.adsShown);
        ((EmulatorView) terminal).setOverscrollArrowKeys(AppSettings.overscrollArrowKeys);
        ((EmulatorView) terminal).setWrap(hostCallbacks.getValues().get("wrap") == null ? false : hostCallbacks.getValues().getAsBoolean("wrap"));
        ((EmulatorView) terminal).setTerminalSize(ProfileValues.rowCount(hostCallbacks.getValues()), ProfileValues.columnCount(hostCallbacks.getValues()));
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReady() {
        // Forwards the view's ready signal to the listener the host set; nothing happens if none
        // is set.
        if (readyListener != null)
            readyListener.onReady();
    }

    @Override
    public void onCursorPositionChanged(int rowIndex, int columnIndex) {
        // Passes the cursor's row and column indexes on as the two onResize arguments.
        if (resizeListener != null)
            resizeListener.onResize(rowIndex, columnIndex);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Requires a parent fragment. When the parent hides its menu, this fragment hides its own
        // and inflates nothing, so no search, paste or wrap item exists afterwards.
        if (!getParentFragment().isMenuVisible()) {
            setMenuVisibility(false);
            return;
        }
        setMenuVisibility(true);

        inflater.inflate(R.menu.terminal_fragment, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The search item's action view must be an appcompat SearchView for this cast to hold.
        searchView = (SearchView) searchItem.getActionView();
        // Expanding search freezes the scroll view and the app bar; collapsing it restores both.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Turns nested scrolling back on and lets the app bar be dragged again.
                // appBarLayout must have been set through setAppBarLayout and must use an
                // AppBarLayout.Behavior, or this throws.
                NestedScrollView scrollview = (NestedScrollView) getActivity().findViewById(R.id.scrollview);
                scrollview.setNestedScrollingEnabled(true);
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return true; //Drag enabled
                    }
                });
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Collapses every other expanded action view so that only search stays open.
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i) != menuItem)
                        menu.getItem(i).collapseActionView();
                }
                NestedScrollView scrollview = (NestedScrollView) getActivity().findViewById(R.id.scrollview);
                // Stops the scroll view and the app bar from moving while the search field is
                // open, so the bar holding the field stays on screen.
                scrollview.setNestedScrollingEnabled(false);
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false; //Drag disabled
                    }
                });
                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search));


        // Typing highlights all matches and submitting jumps to the next one, through the query
        // callbacks below.
        searchView.setOnQueryTextListener(this);
        // Closing the search field clears the match highlighting in the view.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ((TerminalView) terminal).clearSearch();
                return true;
            }
        });
    }

    /**
     * Like the other setters, it stores the value and updates the view only if the view is already
     * inflated.
     */
    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
        if (terminal != null)
            ((EmulatorView) terminal).setOnClickListener(clickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        view.requestFocus();
    }

    public void setReadyListener(ReadyListener readyListener) {
        // Registers the fragment itself, not the given listener, with the view; onReady then
        // forwards to the stored listener.
        this.readyListener = readyListener;
        if (terminal != null)
            ((EmulatorView) terminal).setOnReadyListener(this);
    }

    public void setListener(Listener listener) {
    }

    /**
     * Replaces the session; paste writes go to whichever adapter was set last.
     */
    public void setConnection(SessionBase adapter) {
        this.adapter = adapter;
        if (terminal != null)
            ((EmulatorView) terminal).setAdapter(adapter);
    }

    public void setHostCallbacks(HostCallbacks hostCallbacks) {
        this.hostCallbacks = hostCallbacks;
    }

    public void setAppBarLayout(AppBarLayout layout) {
        appBarLayout = layout;
        // The toolbar is looked up inside the given layout, so that layout must contain a view
        // with the toolbar id.
        toolbar = appBarLayout.findViewById(R.id.toolbar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so terminal is already set. The keyboard is opened at once
        // only when the view accepts user input.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (((EmulatorView) terminal).getUserInput())
            inputMethodManager.showSoftInput((EmulatorView) terminal, 0);

        // Must be assigned before onPrepareOptionsMenu uses it.
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items are absent when onCreateOptionsMenu returned early, hence the null checks.
        MenuItem wrap = menu.findItem(R.id.menu_wrap);
        // The check mark mirrors the stored wrap value, and a missing key counts as off.
        if (wrap != null) wrap.setChecked(hostCallbacks.getValues().get("wrap") == null ? false : hostCallbacks.getValues().getAsBoolean("wrap"));
        MenuItem paste = menu.findItem(R.id.menu_paste);
        if (paste != null) {
            // Paste is enabled only when the clipboard holds a clip whose description lists plain
            // text; in every other case it is disabled.
            if (!clipboardManager.hasPrimaryClip() || !clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                paste.setEnabled(false);
            else
                paste.setEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_paste:
                // Only the first clip item is used. If its text is null nothing is written, and
                // the menu event is still consumed.
                ClipData clipData = clipboardManager.getPrimaryClip();
                ClipData.Item clipItem = clipData.getItemAt(0);
                if (clipItem == null)
                    return true;
                CharSequence text = clipItem.getText();
                if (text != null)
                    adapter.write(text.toString());
                break;
            case R.id.menu_wrap:
                // isChecked still shows the state before this tap, so a checked item means wrap is
                // being turned off. The new state is saved in the profile values, where the menu
                // and the next created view read it.
                if (menuItem.isChecked()) {
                    terminal.setWrap(false);
                    hostCallbacks.getValues().put("wrap", false);
                } else {
                    terminal.setWrap(false);
                    terminal.setWrap(true);
                    hostCallbacks.getValues().put("wrap", true);
                }
                break;
            case R.id.menu_clear:
                terminal.clear();
                break;
            default:
                // Unknown items go to the base class, which returns false so the host can handle
                // them.
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        properties = new Properties();
        // Arguments are copied only on first creation. When the fragment is restored from saved
        // state, the map is not filled, because onSaveInstanceState stores nothing of its own.
        if (state == null) {
            if (getArguments() != null && getArguments().containsKey("properties")) {
                // The argument must be a Serializable Map; any other type makes this cast throw.
                properties.putAll((Map<?, ?>) getArguments().getSerializable("properties"));
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
    }

    public void setCaretBlinking(boolean blinking) {
        caretBlinking = blinking;
        if (terminal != null)
            ((EmulatorView) terminal).setCaretBlinking(blinking);
    }

    public void setCaretVisible(boolean visible) {
        caretVisible = visible;
        if (terminal != null) ((EmulatorView) terminal).setCaretVisibility(visible);
    }

    public InputListener getTerminal() {
        return terminal;
    }

    public void setUserInput(boolean userInput) {
        this.userInput = userInput;
        if (terminal != null)
            ((EmulatorView) terminal).setUserInput(userInput);
    }

    /**
     * Does nothing before the view exists; unlike the setters, there is no stored state to replay
     * later.
     */
    public void refreshCaret() {
        if (terminal != null)
            ((EmulatorView) terminal).refreshCaret();
    }

    /**
     * Each change to the query text starts a new findAll on the view, so the highlighted results
     * follow what is typed.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        ((TerminalView) terminal).findAll(query);
        return true;
    }

    /**
     * Submit moves to the next match. Returning false leaves the SearchView's own submit handling
     * in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        ((TerminalView) terminal).findNext(true);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when the menu is visible and input is enabled, the keyboard is first hidden and
        // then toggled. Starting from a closed keyboard makes the toggle open it.
        if (isMenuVisible() && userInput) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
        }
        // Reports this screen to Firebase Analytics under the class name of the runtime object.
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), TerminalFragment.this.getClass().getName(), null);
    }

    public interface Listener {

    }

    /**
     * Receives the cursor's row and column indexes from onCursorPositionChanged.
     */
    interface ResizeListener {
        void onResize(int rows, int cols);
    }

    /**
     * Notified when the terminal view reports that it is ready.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Terminal view that works with external Fn and Ctrl buttons used as one-shot modifiers: a
     * button's pressed state is read and cleared on the next committed text or key press.
     */
    public static class TerminalViewWrapper extends EmulatorView {
        /**
         * Set by the host; a null button disables that modifier.
         */
        public View fnButton = null;
        public View ctrlButton = null;
        /**
         * When true, a tab is appended to each ordinary text commit.
         */
        private boolean autocompletion = false;

        public TerminalViewWrapper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Wraps the base connection so that only commitText changes and all other calls pass
            // through; the false argument means the target cannot be replaced later.
            final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
            return new InputConnectionWrapper(inputConnection, false) {
                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {

                    // Checks run in this order: Fn, Ctrl, long-tap characters, then
                    // autocompletion. The first match returns, so Fn wins over Ctrl when both are
                    // pressed and a digit is typed.
                    String s = text.toString();

                    // Fn + digit sends the matching function key (0 maps to F10)
                    if (fnButton != null && fnButton.isPressed()) {
                        // The Fn latch is released before the digit test, so a non-digit clears Fn
                        // and falls through to the Ctrl checks with its text unchanged. Only a
                        // key-down event is sent, with no key-up.
                        fnButton.setPressed(false);
                        if (s.equalsIgnoreCase("0")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10));
                        } else if (s.equalsIgnoreCase("1")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
                        } else if (s.equalsIgnoreCase("2")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
                        } else if (s.equalsIgnoreCase("3")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
                        } else if (s.equalsIgnoreCase("4")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
                        } else if (s.equalsIgnoreCase("5")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
                        } else if (s.equalsIgnoreCase("6")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
                        } else if (s.equalsIgnoreCase("7")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7));
                        } else if (s.equalsIgnoreCase("8")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8));
                        } else if (s.equalsIgnoreCase("9")) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9));
                        }
                    }

                    // Ctrl + key sends the matching control character
                    if (ctrlButton != null && ctrlButton.isPressed()) {
                        // Ctrl is released before matching, so text with no mapping is committed
                        // unchanged by the later branches. Matching is case-insensitive and covers
                        // single characters only, so a multi-character commit such as "ca" matches
                        // nothing. Letters map to their alphabet position: "c" or "C" gives 3 and
                        // "z" gives 26. Space gives 0, and "[", "\\", "]", "~" and "?" give 27 to
                        // 31.
                        ctrlButton.setPressed(false);
                        if (s.equalsIgnoreCase(" ")) {
                            return super.commitText(String.valueOf((char) 00), newCursorPosition);
                        } else if (s.equalsIgnoreCase("a")) {
                            return super.commitText(String.valueOf((char) 01), newCursorPosition);
                        } else if (s.equalsIgnoreCase("b")) {
                            return super.commitText(String.valueOf((char) 02), newCursorPosition);
                        } else if (s.equalsIgnoreCase("c")) {
                            return super.commitText(String.valueOf((char) 03), newCursorPosition);
                        } else if (s.equalsIgnoreCase("d")) {
                            return super.commitText(String.valueOf((char) 04), newCursorPosition);
                        } else if (s.equalsIgnoreCase("e")) {
                            return super.commitText(String.valueOf((char) 05), newCursorPosition);
                        } else if (s.equalsIgnoreCase("f")) {
                            return super.commitText(String.valueOf((char) 06), newCursorPosition);
                        } else if (s.equalsIgnoreCase("g")) {
                            return super.commitText(String.valueOf((char) 07), newCursorPosition);
                        } else if (s.equalsIgnoreCase("h")) {
                            return super.commitText(String.valueOf((char) 8), newCursorPosition);
                        } else if (s.equalsIgnoreCase("i")) {
                            // Ctrl+i, j and m use the tab, line feed and carriage return literals,
                            // whose values 9, 10 and 13 fit the alphabet sequence.
                            return super.commitText(String.valueOf('\t'), newCursorPosition);
                        } else if (s.equalsIgnoreCase("j")) {
                            return super.commitText(String.valueOf('\n'), newCursorPosition);
                        } else if (s.equalsIgnoreCase("k")) {
                            return super.commitText(String.valueOf((char) 11), newCursorPosition);
                        } else if (s.equalsIgnoreCase("l")) {
                            return super.commitText(String.valueOf((char) 12), newCursorPosition);
                        } else if (s.equalsIgnoreCase("m")) {
                            return super.commitText(String.valueOf('\r'), newCursorPosition);
                        } else if (s.equalsIgnoreCase("n")) {
                            return super.commitText(String.valueOf((char) 14), newCursorPosition);
                        } else if (s.equalsIgnoreCase("o")) {
                            return super.commitText(String.valueOf((char) 15), newCursorPosition);
                        } else if (s.equalsIgnoreCase("p")) {
                            return super.commitText(String.valueOf((char) 16), newCursorPosition);
                        } else if (s.equalsIgnoreCase("q")) {
                            return super.commitText(String.valueOf((char) 17), newCursorPosition);
                        } else if (s.equalsIgnoreCase("r")) {
                            return super.commitText(String.valueOf((char) 18), newCursorPosition);
                        } else if (s.equalsIgnoreCase("s")) {
                            return super.commitText(String.valueOf((char) 19), newCursorPosition);
                        } else if (s.equalsIgnoreCase("t")) {
                            return super.commitText(String.valueOf((char) 20), newCursorPosition);
                        } else if (s.equalsIgnoreCase("u")) {
                            return super.commitText(String.valueOf((char) 21), newCursorPosition);
                        } else if (s.equalsIgnoreCase("v")) {
                            return super.commitText(String.valueOf((char) 22), newCursorPosition);
                        } else if (s.equalsIgnoreCase("w")) {
                            return super.commitText(String.valueOf((char) 23), newCursorPosition);
                        } else if (s.equalsIgnoreCase("x")) {
                            return super.commitText(String.valueOf((char) 24), newCursorPosition);
                        } else if (s.equalsIgnoreCase("y")) {
                            return super.commitText(String.valueOf((char) 25), newCursorPosition);
                        } else if (s.equalsIgnoreCase("z")) {
                            return super.commitText(String.valueOf((char) 26), newCursorPosition);
                        } else if (s.equalsIgnoreCase("[")) {
                            return super.commitText(String.valueOf((char) 27), newCursorPosition);
                        } else if (s.equalsIgnoreCase("\\")) {
                            return super.commitText(String.valueOf((char) 28), newCursorPosition);
                        } else if (s.equalsIgnoreCase("]")) {
                            return super.commitText(String.valueOf((char) 29), newCursorPosition);
                        } else if (s.equalsIgnoreCase("~")) {
                            return super.commitText(String.valueOf((char) 30), newCursorPosition);
                        } else if (s.equalsIgnoreCase("?")) {
                            return super.commitText(String.valueOf((char) 31), newCursorPosition);
                        }

                    }

                    // With long-tap Ctrl on, these three accented characters produce the same
                    // codes as Ctrl+c, Ctrl+d and Ctrl+z, even when no Ctrl button is pressed.
                    if (AppSettings.longTapCtrl) {
                        if (s.equalsIgnoreCase("ç")) {//3
                            return super.commitText(String.valueOf((char) (3)), newCursorPosition);
                        } else if (s.equalsIgnoreCase("ď")) {//4
                            return super.commitText(String.valueOf((char) (4)), newCursorPosition);
                        } else if (s.equalsIgnoreCase("ź")) {//26
                            return super.commitText(String.valueOf((char) (26)), newCursorPosition);
                        }
                    }

                    // Typing "ls" with autocompletion on commits "ls" followed by a tab. Results
                    // from the Fn, Ctrl and long-tap branches above return earlier and never get
                    // the tab.
                    if (autocompletion)
                        return super.commitText(text + "\t", newCursorPosition);
                    return super.commitText(text, newCursorPosition);


                }
            };
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Fn + digit key is turned into the matching function key (0 maps to F10)
            if (fnButton != null && fnButton.isPressed()) {
                // The latch is cleared for any key, so a non-digit key passes through unchanged
                // and Fn no longer applies to it.
                fnButton.setPressed(false);

                KeyEvent fnEvent = null; int fnKeyCode = -1;
                // Uses the same digit to function key map as commitText, but for hardware key
                // codes: KEYCODE_0 gives F10 and KEYCODE_1 to KEYCODE_9 give F1 to F9.
                if (keyCode == KeyEvent.KEYCODE_0) {
                    fnKeyCode = KeyEvent.KEYCODE_F10;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    fnKeyCode = KeyEvent.KEYCODE_F1;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    fnKeyCode = KeyEvent.KEYCODE_F2;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    fnKeyCode = KeyEvent.KEYCODE_F3;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    fnKeyCode = KeyEvent.KEYCODE_F4;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    fnKeyCode = KeyEvent.KEYCODE_F5;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    fnKeyCode = KeyEvent.KEYCODE_F6;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    fnKeyCode = KeyEvent.KEYCODE_F7;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    fnKeyCode = KeyEvent.KEYCODE_F8;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    fnKeyCode = KeyEvent.KEYCODE_F9;
                    fnEvent = (new KeyEvent(KeyEvent.ACTION_DOWN, fnKeyCode));
                }

                if (fnEvent != null) {
                    // The new event replaces the original, so the base class sees the F-key code
                    // and event instead of the digit; the original event's meta state and timing
                    // are not carried over.
                    return (super.onKeyDown(fnKeyCode, fnEvent));
                }
            }

            return (super.onKeyDown(keyCode, event));
        }

        /**
         * Takes effect on the next commit, because commitText reads the field each time it runs.
         */
        public void setAutocompletion(boolean autocompletion) {
            this.autocompletion = autocompletion;
        }
    }


}
