/*
 * A login screen for entering a login and password, shown either embedded or as an AlertDialog,
 * with a filterable list of stored bookmarks under the fields. Submitting from the password
 * field's editor action, the log-in menu item or the dialog's OK button packs the field texts
 * under "login" and "password" into ContentValues and passes them to a LoginListener. Tapping a
 * bookmark passes that bookmark's whole row instead. Typing in the login field runs the adapter's
 * Filter, which queries the bookmarks content provider in the background and swaps the resulting
 * cursor into the adapter, closing the previous one. The listener comes from the parent fragment
 * or activity in onAttach, or from setListener.
 */
package com.app.terminal;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContentResolverCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;


/**
 * Expects an arguments Bundle, since onCreateView reads it without a null check; its "login" and
 * "password" entries are optional.
 */
public class LoginFragment extends DialogFragment implements SearchView.OnQueryTextListener {

    private EditText loginField;
    private EditText passwordField;
    /**
     * Last search text sent to the filter, with null standing for empty; onQueryTextChange
     * compares against it to skip repeated filtering.
     */
    String query;

    private RecyclerView bookmarkList;

    /**
     * May stay null when neither the parent nor the activity implements LoginListener; the editor
     * action and the menu item check for that before submitting.
     */
    LoginListener listener = null;

    @Override
    public View getView() {
        // When shown as a dialog, the view is not reported as this fragment's own; onViewCreated
        // instead hands super.getView() to the dialog built in onCreateDialog().
        if(getShowsDialog())
            return null;
        return super.getView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any soft keyboard tied to the login field's window, so it does not stay up while
        // this screen is paused.
        InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(loginField.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden first so that the following toggle always ends in the shown
            // state, whatever state it was in before.
            imm.hideSoftInputFromWindow(loginField.getWindowToken(), 0);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
        }
        // Reports this screen to Firebase Analytics on every resume, under the fragment's class
        // name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), LoginFragment.class.getName(), null /* class override */);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.login_fragment, container, false);

        loginField = root.findViewById(R.id.login);
        loginField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Raising the keyboard on focus lets a tap or a programmatic requestFocus go
                // straight to typing.
                if (hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                }
            }
        });
        passwordField = root.findViewById(R.id.password);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                }
            }
        });
        // a stored password is shown only as a mask
        if (!TextUtils.isEmpty(getArguments().getString("password")))
            passwordField.setText("****************");
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the layout's custom action id or IME_NULL, which is what a hardware
                // Enter key delivers.
                if (actionId == R.id.login || actionId == EditorInfo.IME_NULL) {
                    // A soft keyboard action arrives with a null event, while a hardware key sends
                    // both down and up; acting only on up means one press submits once. True is
                    // returned for both, so the down event is consumed too.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        if (listener != null) {
                            ContentValues values = new ContentValues();
                            values.put("login", loginField.getText().toString());
                            // If the field still holds the mask set above, that mask string itself
                            // is what gets submitted.
                            values.put("password", passwordField.getText().toString());
                            listener.submit(values);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // With a known login, focus moves to the password so the user only has to type it.
        if (!TextUtils.isEmpty(getArguments().getString("login"))) {
            loginField.setText(getArguments().getString("login"));
            passwordField.requestFocus();
        }

        bookmarkList = root.findViewById(R.id.list);
        View clearBtn = root.findViewById(R.id.clear_button);
        // The layout may lack a clear button, hence the null check.
        if(clearBtn!=null)
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginField.setText("");
                }
            });
        bookmarkList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The wrapper looks up this.listener at tap time, so a listener assigned after the view
        // was built is still used. Constructing the adapter also starts the first load of
        // bookmarks.
        BookmarkAdapter adapter = new BookmarkAdapter(getActivity(), new LoginListener() {
            @Override public void submit(ContentValues values) {
                listener.submit(values);
            }
        });
        bookmarkList.setAdapter(adapter);
        loginField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ((BookmarkAdapter) bookmarkList.getAdapter()).getFilter().filter(s);
                // Results arrive asynchronously; jumping to the top keeps the best-sorted match in
                // view.
                bookmarkList.scrollToPosition(0);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view gets a new adapter, so this one's cursor is closed.
        Cursor cursor = ((BookmarkAdapter) bookmarkList.getAdapter()).swapCursor(null);
        if (cursor != null) cursor.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Menu visibility follows the parent's, so the log-in item appears only when the parent's
        // menu does.
        if(getParentFragment()!=null)
            setMenuVisibility(getParentFragment().isMenuVisible());
        // A parent fragment takes precedence over the activity. If neither implements
        // LoginListener, whatever setListener stored earlier is kept.
        if (getParentFragment() instanceof LoginListener)
            listener = (LoginListener) getParentFragment();
        else if (getActivity() instanceof LoginListener)
            listener = (LoginListener) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When the parent is hidden, this fragment marks itself hidden and adds no menu items.
        // Otherwise it marks itself visible, which onResume uses to decide whether to raise the
        // keyboard.
        if(getParentFragment()!=null && !getParentFragment().getUserVisibleHint()) {
            setUserVisibleHint(false);
            return;
        }
        setUserVisibleHint(true);
        inflater.inflate(R.menu.login_fragment, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Dialog mode: the inflated content goes into the AlertDialog here, because the dialog is
        // built in onCreateDialog before any view exists.
        if(getShowsDialog()) {
            ((AlertDialog) getDialog()).setView(super.getView());
        }
    }

    /**
     * A listener set before attach is replaced in onAttach when the parent or activity implements
     * LoginListener.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submits the same two field values as the password field's editor action.
        if (item.getItemId() == R.id.menu_log_in) {
            if (listener != null) {
                ContentValues values = new ContentValues();
                values.put("login", loginField.getText().toString());
                values.put("password", passwordField.getText().toString());
                listener.submit(values);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No message is set; the content view is added later in onViewCreated.
        builder.setMessage(null);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        values.put("login", loginField.getText().toString());
                        values.put("password", passwordField.getText().toString());
                        listener.submit(values);
                    }
                });
        // The empty handler adds nothing beyond the dismissal AlertDialog performs on any button
        // press.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Filtering already happens on each change, so a submit only needs to be consumed.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Treating "" as null makes the two equal. For example, with query null and newText "",
        // nothing is refiltered, and neither is "ab" followed by "ab".
        if (TextUtils.isEmpty(newText))
            newText = null;
        if (query == null && newText == null) {
            return true;
        }
        if (query != null && query.equals(newText)) {
            return true;
        }
        query = newText;
        ((BookmarkAdapter) bookmarkList.getAdapter()).getFilter().filter(query);
        return true;
    }

    /**
     * Receives either the two field values or every column of a tapped bookmark row.
     */
    public interface LoginListener {
        void submit(ContentValues values);
    }

    public class BookmarkAdapter extends  RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> implements Filterable {
        /**
         * Owned by the adapter: it is closed whenever a newer filter result replaces it, and in
         * onDestroyView.
         */
        Cursor cursor;
        Context context;
        LoginListener listener;
        Filter filter = null;

        public BookmarkAdapter(Context context, LoginListener listener) {
            this.context = context;
            this.listener = listener;
            // Starts an asynchronous filter with an empty query, so the list loads all bookmarks
            // without waiting for the user to type. It runs once the context is set, as the query
            // needs it.
            getFilter().filter("");
        }

        @Override
        public int getItemCount() {
            // Before the first filter result arrives, the list is empty.
            if (cursor == null)
                return 0;
            return cursor.getCount();
        }

        /**
         * Returns the previous cursor unclosed; each caller here closes it.
         */
        public Cursor swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            return oldCursor;
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            cursor.moveToPosition(position);
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            holder.getTitle().setText(ProfileValues.titleFor(values, LoginFragment.this.getString(R.string.bookmark)));
            holder.getStatus().setText(ProfileValues.pageOr(LoginFragment.this.getString(R.string.bookmarks), values));
            holder.getIcon().setImageURI(Uri.parse(ProfileValues.iconUri(values)));
            // Stored, but the click handler uses the captured position parameter instead.
            holder.position = position;
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues values = new ContentValues();
                    // Reads the adapter's cursor field at tap time, so the row comes from
                    // whichever cursor is current then.
                    cursor.moveToPosition(position);
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    // Values taken from a stored bookmark go through decryptPassword before being
                    // handed on, unlike the values read from the text fields.
                    ConnectionUtils.decryptPassword(values);
                    listener.submit(values);
                }
            });
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sess_settings_login_dialog_item, parent, false);
            // Resolves the theme's selectableItemBackground to a resource id so rows give pressed
            // feedback. If the theme lacks it, the id is 0 and setBackgroundResource(0) clears the
            // background.
            int[] attrs = new int[] { R.attr.selectableItemBackground };
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            itemView.setBackgroundResource(backgroundResource);
            return new BookmarkViewHolder(itemView);
        }

        public class BookmarkViewHolder extends RecyclerView.ViewHolder {

            public View rootView;

            public TextView title;
            public TextView status;
            public ImageView icon;

            public int position;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                this.title = (TextView) itemView.findViewById(R.id.title);
                this.status = (TextView) itemView.findViewById(R.id.status);
                this.icon = (ImageView) itemView.findViewById(R.id.icon);
            }

            public ImageView getIcon() {
                return icon;
            }

            public TextView getStatus() {
                return status;
            }

            public TextView getTitle() {
                return title;
            }
        }

        /**
         * Created once and reused, so every call site shares one Filter and its queue of requests.
         */
        public Filter getFilter() {
            if (filter != null)
                return filter;
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = new FilterResults();
                    // Case is folded here and again in SQL. For example, typing "Srv" yields the
                    // pattern "%srv%", which is matched against name, host and login; a % or _
                    // typed by the user acts as a wildcard. Results are ordered by page.
                    String lcQuery = constraint == null ? "" : constraint.toString().toLowerCase();
                    Cursor cursor = ContentResolverCompat.query(context.getContentResolver(), Uri.parse("content://com.da.terminal.provider/bookmarks"), null,
                            "lower(name) like lower(?) or lower(host) like lower(?) or lower(login) like lower(?)", new String[]{"%" + lcQuery + "%", "%" + lcQuery + "%", "%" + lcQuery + "%"}, "page ASC", null);
                    // A null cursor leaves values null, so publishResults swaps in null and the
                    // list shows empty.
                    if (cursor != null) {
                        result.count = cursor.getCount();
                        result.values = cursor;
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread, after the background query, so the adapter's cursor
                    // is only replaced there, and the cursor it replaces is closed.
                    Cursor oldCursor = swapCursor((Cursor) results.values);
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
            };
            return filter;
        }
    }
}
