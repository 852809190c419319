/*
 * Shows a dialog for typing a login and, when the layout has a list, a list of saved bookmarks
 * filtered live by the typed text. Each keystroke runs the adapter's Filter, which queries the
 * bookmarks content provider on a worker thread and swaps the resulting cursor into the adapter on
 * the UI thread, closing the previous cursor. Tapping a row copies it to ContentValues, decrypts
 * its password and hands it to onBookmarkSelected. OK or the keyboard's editor action hand the
 * typed text to onLoginSubmitted as both login and query, unless it equals the starting text
 * ignoring case.
 */
package com.app.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContentResolverCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public class LoginSearchDialog {
	AlertDialog dialog;
	View dialogView;
	/**
	 * Starting text; a submission equal to it ignoring case fires no callback, so confirming
	 * without changes does nothing.
	 */
	String searchText;

	LoginSearchDialog(final Context context, String text, final LoginSearchListener listener) {
		searchText = text;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the AlertDialog supplies its own container through
		// setView.
		dialogView = inflater.inflate(R.layout.sess_settings_search_dialog, null);
		String title = context.getString(R.string.login_or_credential);
		EditText edittext = (EditText) dialogView.findViewById(R.id.string);
		edittext.setHint("Login or search");
		edittext.setText(text);
		edittext.requestFocus();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
                // Example: opened with "root", submitting "ROOT" fires nothing, while "admin"
                // calls onLoginSubmitted("admin", "admin").
                if (!edittext.getText().toString().equalsIgnoreCase(searchText)) {
                    listener.onLoginSubmitted(edittext.getText().toString(), edittext.getText().toString());
                }
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});
		// The dialog must exist before its window mode and dismiss listener are set below, and
		// before any row click, which dismisses it through this field.
		dialog = builder.create();
        // The clear button is optional in the layout, hence the null check.
        View clearButton = dialogView.findViewById(R.id.clear_button);
		if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edittext.setText("");
                }
            });
        }
		// Without a list the dialog is plain text entry, and the keyboard is shown at once
		// instead.
		final RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.list);
		if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(context));
            // Creating the adapter starts an unfiltered query, because an empty search becomes the
            // pattern "%%", which matches every row.
            list.setAdapter(new BookmarkAdapter(context, listener));
            // With ADJUST_RESIZE the window shrinks for the keyboard, so the list stays above it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The list's last cursor is closed with the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Detaching with null returns the adapter's last cursor, which nothing else
                    // closes.
                    Cursor cursor = ((BookmarkAdapter) list.getAdapter()).swapCursor(null);
                    if (cursor != null) cursor.close();
                }
            });
            edittext.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((BookmarkAdapter) list.getAdapter()).getFilter().filter(s);
                    // Jumps to the first row of the new result, which is ordered by page.
                    list.scrollToPosition(0);
                }
            });
        } else {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		// Same check as the OK button, but this path must dismiss explicitly because it is not a
		// dialog button; returning true consumes the action.
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!edittext.getText().toString().equalsIgnoreCase(searchText)) {
                    listener.onLoginSubmitted(edittext.getText().toString(), edittext.getText().toString());
                }
				dialog.dismiss();
				return true;
			}
		});
		dialog.show();
	}

	public interface LoginSearchListener {
		void onBookmarkSelected(ContentValues values);
		void onLoginSubmitted(String login, String query);
	}

	/**
	 * Backs the list with one Cursor; cursor stays null until the first filter result is
	 * published.
	 */
	public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> implements Filterable {
		Context context;
		LoginSearchListener listener;

		Cursor cursor;

        public BookmarkAdapter(Context context, LoginSearchListener listener) {
			// Filtering reads context on the filter's worker thread, so it is set first.
			this.context = context;
            this.listener = listener;
			// Filtering is asynchronous: rows appear only when publishResults later swaps in the
			// cursor.
			getFilter().filter("");
        }

        // Return the size of Cursor (invoked by layout manager)
        @Override
        public int getItemCount() {
            if (cursor == null) return 0;
            return cursor.getCount();
        }
        
        /**
         * Does not close the cursor it replaces; the caller owns the returned one, and both
         * callers close it.
         */
        public Cursor swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            this.notifyDataSetChanged();
            return oldCursor;
        }

        // Connects the UI Views with the Cursor
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // One cursor serves every row, so it is repositioned before each read.
            cursor.moveToPosition(position);
            viewHolder.getTitle().setText(cursor.getString(cursor.getColumnIndex("name")));
            // The page column fills the status line, which is hidden when it is empty.
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("page")))) {
                viewHolder.getStatus().setText(cursor.getString(cursor.getColumnIndex("page")));
                // Views are recycled, so a row bound before without a page shows its status again.
                viewHolder.getStatus().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getStatus().setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("icon")))) {
                viewHolder.getIcon().setImageURI(Uri.parse(cursor.getString(cursor.getColumnIndex("icon"))));
            } else {
                // With no icon URI, a drawable is chosen by protocol: a protocol of "ssh" gives
                // ic_ssh_48px from this package.
                viewHolder.getIcon().setImageURI(Uri.parse("android.resource://"+context.getPackageName()+"/drawable/ic_"+cursor.getString(cursor.getColumnIndex("protocol"))+"_48px"));
            }
            viewHolder.position = position;
            viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContentValues resVal = new ContentValues();
                    // Other binds have moved the cursor since, so it returns to this row's
                    // position before the copy.
                    cursor.moveToPosition(position);
                    DatabaseUtils.cursorRowToContentValues(cursor, resVal);
                    // The stored password is decrypted in the copied values before they leave the dialog.
                    ConnectionUtils.decryptPassword(resVal);
                    listener.onBookmarkSelected(resVal);
                    // Dismissing fires the dismiss listener, which closes the cursor, so the row
                    // must be copied first.
                    dialog.dismiss();
                }
            });
        }

        // Inflates the cell layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sess_settings_login_dialog_item, parent, false);
            // Resolves the theme's selectable background so rows give touch feedback; the
            // TypedArray is recycled once read.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] {R.attr.selectableItemBackground});
            // An unresolved attribute gives 0, and setBackgroundResource(0) then clears the
            // background.
            int backgroundResource = attributes.getResourceId(0, 0);
            attributes.recycle();
            itemView.setBackgroundResource(backgroundResource);
            return new ViewHolder(itemView);
        }
        
        // Caches the reference
        public class ViewHolder extends RecyclerView.ViewHolder {
            public int position;
            public View rowView;
            public TextView titleView, statusView;
            public ImageView iconView;

            public ViewHolder(View v) {
                super(v);
                rowView = v;
                titleView = (TextView) v.findViewById(R.id.title);
                statusView = (TextView) v.findViewById(R.id.status);
                iconView = (ImageView) v.findViewById(R.id.icon);
            }

            public ImageView getIcon() {
                return iconView;
            }

            public TextView getStatus() {
                return statusView;
            }
            
            public TextView getTitle() {
                return titleView;
            }
        }

        /**
         * Created lazily and reused, so the constructor and the text watcher share one filter.
         */
        Filter filter = null;
        @Override
        public Filter getFilter() {
            if (filter != null) return filter;
            filter = new android.widget.Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    // Example: typing "Ab" builds "%ab%", matching name, host or login containing
                    // it in any case.
                    String search = constraint.toString().toLowerCase();
                    Cursor filteredCursor = ContentResolverCompat.query(context.getContentResolver(), Uri.parse("content://com.da.terminal.provider/bookmarks"), null, "lower(name) like lower(?) or lower(host) like lower(?) or lower(login) like lower(?)", new String[] {"%"+search+"%","%"+search+"%","%"+search+"%"}, "page ASC", null);
                    // A null cursor leaves count 0 and values null, so publishing empties the
                    // list.
                    if (filteredCursor != null) {
                        filterResults.count = filteredCursor.getCount();
                        filterResults.values = filteredCursor;
                    }
                    return filterResults;
                }

                @SuppressWarnings("deprecation")
                @Override
                protected void publishResults(CharSequence constraint,
                        FilterResults results) {
                    // The new cursor is installed before the old one is closed, so the adapter
                    // never reads a closed cursor.
                    Cursor oldCursor = swapCursor((Cursor)results.values);
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                    // With no match the hint changes to the login prompt, since the text can only
                    // be used as a login.
                    if (results.count > 0) {
                        ((EditText)LoginSearchDialog.this.dialogView.findViewById(R.id.string)).setHint("Login or search");
                    } else {
                        ((EditText)LoginSearchDialog.this.dialogView.findViewById(R.id.string)).setHint(context.getString(R.string.login));
                    }
                }
            };
            return filter;
        }
    }
}
