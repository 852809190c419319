/*
 * Shows a dialog for choosing or typing a page name, listing existing pages read from a content
 * provider and narrowing the list as the user types. PageAdapter runs a LIKE query off the UI
 * thread through its Filter, swaps the resulting cursor in on the UI thread and closes the one it
 * replaced. Tapping a row reports that page and closes the dialog, while OK reports the typed text
 * only when it differs, ignoring case, from the initial page. The constructor builds and shows the
 * dialog itself, so callers only need to create it.
 */
package com.app.terminal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContentResolverCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public class PageDialog {
    View dialogView;
    AlertDialog dialog;
    /**
     * Initial page text; the OK button compares the typed text against it, ignoring case.
     */
    String originalPage;

    /**
     * Backs the list with a Cursor over the provider's page column; a tap on any row reports that
     * row's page and dismisses the dialog.
     */
    public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> implements Filterable, View.OnClickListener {
        public class PageViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView pageText;
            public PageViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.pageText = (TextView) v.findViewById(R.id.text);
            }
            public TextView getPageText() {
                return pageText;
            }
        }
        Context context;
        PageListener listener;
        /**
         * Current result cursor, owned by the adapter until it is swapped out; it is null before
         * the first filter result arrives, and then the list shows no rows.
         */
        Cursor cursor;
        /**
         * Built lazily by getFilter and then reused for every query.
         */
        Filter filter=null;

        public PageAdapter(Context context, PageListener listener) {
            super();
            this.context = context;
            this.listener = listener;
            // An empty query becomes the pattern %%, which matches every non-null page, so the
            // list starts out showing all pages.
            getFilter().filter("");
        }

        @Override
        public Filter getFilter() {
            if (filter != null)
                return filter;
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // The text is lowercased and wrapped in %…%, so typing 'Ab' matches 'lab' or
                    // 'ABC'; the provider is asked to sort by page ascending.
                    String query = constraint.toString().toLowerCase();

                    Cursor cursor = ContentResolverCompat.query(
                            context.getContentResolver(),
                            Uri.parse("content://com.da.terminal.provider/bookmarks/pages"),
                            new String[]{"page"}, "lower(page) like lower(?)", new String[]{"%"+query+"%"}, "page ASC", null
                    );

                    // The open cursor itself is handed to publishResults, and its count decides
                    // the hint.
                    results.count = cursor.getCount();
                    results.values = cursor;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread: the new cursor replaces the old one, which is closed
                    // so only the current cursor stays open.
                    Cursor oldCursor = swapCursor((Cursor) results.values);
                    if (oldCursor != null)
                        oldCursor.close();
                    // The hint offers search only when at least one page matched the text.
                    if (results.count > 0)
                         ((EditText)dialogView.findViewById(R.id.string)).setHint("New page or search");
                    else
                        ((EditText)dialogView.findViewById(R.id.string)).setHint("New page");
                }
            };
            return filter;
        }
        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        /**
         * Returns the previous cursor without closing it; the caller owns it and must close it, as
         * publishResults and the dismiss listener do.
         */
        public Cursor swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            return oldCursor;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sess_settings_page_dialog_item, parent, false);
            // Gives each row the theme's selectable background so taps show feedback; the
            // attribute array is recycled straight after reading it.
            TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
            int bg = attrs.getResourceId(0, 0);
            attrs.recycle();
            v.setBackgroundResource(bg);
            v.setOnClickListener(this);
            return new PageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            // Moves the shared cursor to the row before reading its page column.
            cursor.moveToPosition(position);
            holder.getPageText().setText(cursor.getString(cursor.getColumnIndex("page")));
        }

        @Override
        public void onClick(View view) {
            // The page is read back from the row's text rather than the cursor and sent as both
            // page and detail; unlike OK, a tap reports it even when it equals the initial page.
            String page = ((TextView)view.findViewById(R.id.text)).getText().toString();
            listener.onPageSelected(page, page);
            dialog.dismiss();
        }
    }

    public interface PageListener {
        void onPageSelected(String page, String detail);
    }

    PageDialog(Context context, String inputPage, PageListener listener) {
        originalPage = inputPage;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.sess_settings_search_dialog, null);

        ((EditText)dialogView.findViewById(R.id.string)).setHint("New page");

        // initial value
        final EditText editText = (EditText) dialogView.findViewById(R.id.string);
        editText.setText(inputPage);
        editText.requestFocus();

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.page));
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, with initial page 'Home', typing 'home' and pressing OK reports
                // nothing.
                if (!editText.getText().toString().equalsIgnoreCase(originalPage))
                    listener.onPageSelected(editText.getText().toString(), editText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        dialog = builder.create();

        // trash button
        View trashButton = dialogView.findViewById(R.id.clear_button);
        // The clear button, when the layout has one, empties the field; when the list exists, the
        // watcher below then reruns the filter with an empty query.
        if (trashButton != null) {
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
        }

        // list
        final RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.list);
        // With a list, the window resizes for the keyboard so the list stays visible; without one,
        // nothing is filtered and the keyboard is simply asked to show.
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(new PageAdapter(context, listener));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The list's last cursor is closed with the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    Cursor cursor = ((PageAdapter) list.getAdapter()).swapCursor(null);
                    if (cursor != null) cursor.close();
                }
            });
            // filtering
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    ((PageAdapter) list.getAdapter()).getFilter().filter(charSequence);
                    list.scrollToPosition(0);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's action key only dismisses the dialog; the listener is not called
                // on this path.
                dialog.dismiss();
                return true;
            }
        });

        dialog.show();
    }
}
