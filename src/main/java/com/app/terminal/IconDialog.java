/*
 * Shows a searchable icon picker in an AlertDialog: an edit field filters a grid of icon URIs as
 * the user types, a tap on a cell or the OK button reports a URL through IconListener, and a long
 * press on a file icon offers to delete it. The grid's IconAdapter builds its list in a Filter
 * from the built-in icon array plus the files under the app's files/icons directory, and replaces
 * its list whenever the filter publishes. The constructor wires everything and shows the dialog at
 * once. The dialog field is set before the adapter is attached, so any grid callback can use it.
 */
package com.app.terminal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IconDialog {
    /**
     * The URL the caller passed in; the OK button compares the edited text against it, ignoring
     * case, and sends nothing when they match.
     */
    String initialUrl;

    /**
     * Created in the constructor before the adapter is attached, so the cell click handler can
     * always dismiss it.
     */
    AlertDialog dialog;

    public interface IconListener {
        /**
         * Both call sites in this class pass the same string as both arguments.
         */
        void onIconSelected(String oldUrl, String resultUrl);
    }

    public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> implements Filterable {
        Context context;
        /**
         * Starts empty and is replaced as a whole by each filter result; the constructor's
         * empty-query pass fills it with every icon.
         */
        List<String> icons = new ArrayList<>();
        /**
         * Created lazily by getFilter and then reused, so every query goes through the same Filter
         * instance.
         */
        Filter filter = null;
        IconListener listener;

        public class IconViewHolder extends RecyclerView.ViewHolder {
            public View container;
            public ImageView icon;

            public IconViewHolder(View view) {
                super(view);
                // The whole cell view; the click and long-click listeners go on it rather than on
                // the image.
                this.container = view;
                this.icon = (ImageView) view.findViewById(R.id.icon);
            }

            public ImageView getIcon() {
                return this.icon;
            }
        }

        public IconAdapter(Context context, IconListener iconListener) {
            this.context = context;
            this.listener = iconListener;
            // An empty query matches every URI, so this loads the full list. Filter does the
            // matching off the main thread and posts the result back, so the grid is empty until
            // then.
            getFilter().filter("");
        }

        @Override
        public int getItemCount() {
            if (this.icons == null) {
                return 0;
            }
            return this.icons.size();
        }

        @Override
        public void onBindViewHolder(IconViewHolder iconViewHolder, final int position) {
            // The image view is held weakly so a slow load does not keep a discarded view alive;
            // the callback sets the image only if the view still exists and the load produced a
            // drawable.
            final WeakReference<ImageView> weakReference = new WeakReference<>(iconViewHolder.getIcon());
            ImageView icon = iconViewHolder.getIcon();
            Drawable drawable = icon.getDrawable();
            // A recycled cell may still carry a loader for its previous URI; cancelling it keeps
            // that load from overwriting the new image.
            if (drawable instanceof UriLevelDrawable) {
                ((UriLevelDrawable) drawable).cancelLoad();
            }
            Uri uri = Uri.parse(this.icons.get(position));
            // android.resource URIs are set directly; any other scheme goes through
            // UriLevelDrawable, which starts on a transparent placeholder until onLoaded hands
            // over the loaded drawable.
            if ("android.resource".equals(uri.getScheme())) {
                icon.setImageURI(uri);
            } else {
                icon.setImageDrawable(new UriLevelDrawable(this.context, android.R.color.transparent, uri, new UriLevelDrawable.LoadCallback() {
                    @Override
                    public void onLoaded(Drawable loaded) {
                        if (weakReference == null || weakReference.get() == null || loaded == null) {
                            return;
                        }
                        weakReference.get().setImageDrawable(loaded);
                    }
                }));
            }
            // A tap reports the tapped URI as both arguments and closes the dialog.
            iconViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = IconAdapter.this.icons.get(position);
                    IconAdapter.this.listener.onIconSelected(url, url);
                    IconDialog.this.dialog.dismiss();
                }
            });
            // Clears the highlight that a long press sets on a cell, since recycled views keep it.
            iconViewHolder.container.setActivated(false);
            // A long press on a file: URI opens a popup with a delete entry; for other schemes it
            // returns false, so the press is not consumed.
            iconViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final Uri iconUri = Uri.parse(IconAdapter.this.icons.get(position));
                    final String scheme = iconUri.getScheme();
                    // Only icons stored as local files can be deleted
                    if (!"file".equals(scheme)) {
                        return false;
                    }
                    PopupMenu popupMenu = new PopupMenu(IconAdapter.this.context, view);
                    popupMenu.getMenuInflater().inflate(R.menu.icon_picker_dialog_context, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() != R.id.menu_delete) {
                                return false;
                            }
                            if (!"file".equals(scheme)) {
                                return true;
                            }
                            // Deletes the icon file, then removes its URI from the current list;
                            // with the file gone, later filter passes no longer list it either.
                            new File(iconUri.getPath()).delete();
                            IconAdapter.this.icons.remove(iconUri.toString());
                            IconAdapter.this.notifyDataSetChanged();
                            return true;
                        }
                    });
                    popupMenu.show();
                    // Marks the pressed cell until it is bound again, where setActivated(false)
                    // resets it.
                    view.setActivated(true);
                    return true;
                }
            });
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sess_settings_icon_dialog_item, viewGroup, false);
            // Resolves the theme's selectableItemBackground to a resource id so each cell gets
            // press feedback; if the attribute is missing the id is 0. The TypedArray is recycled
            // right after reading, as the platform requires.
            TypedArray attributes = this.context.getTheme().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            int resourceId = attributes.getResourceId(0, 0);
            attributes.recycle();
            itemView.setBackgroundResource(resourceId);
            return new IconViewHolder(itemView);
        }

        @Override
        public Filter getFilter() {
            if (this.filter != null) {
                return this.filter;
            }
            Filter newFilter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    ArrayList<String> matches = new ArrayList<>();
                    // Lowercasing the query and each URI makes the match case-insensitive; for
                    // example the query "Term" becomes "term" and matches any URI containing
                    // "term" in any case.
                    String query = charSequence.toString().toLowerCase();
                    // Built-in icons plus the ones saved under files/icons
                    List<String> uris = new ArrayList<>(Arrays.asList(IconAdapter.this.context.getResources().getStringArray(R.array.icons_default)));
                    // listFiles returns null when the icons directory is missing or unreadable,
                    // leaving only the built-in icons; each file becomes a file: URI through
                    // File.toURI.
                    File[] files = new File(IconAdapter.this.context.getFilesDir(), "icons").listFiles();
                    if (files != null) {
                        for (File file : files) {
                            uris.add(file.toURI().toString());
                        }
                    }
                    for (String uri : uris) {
                        // A case-insensitive substring test over the whole URI string, so a query
                        // can match the scheme or a directory name as well as the file name.
                        if (TextUtils.isEmpty(query) || uri.toLowerCase().contains(query)) {
                            matches.add(uri);
                        }
                    }
                    filterResults.count = matches.size();
                    filterResults.values = matches;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                    // Runs on the main thread after performFiltering; the list is replaced, not
                    // merged, so the grid shows only the matches of the query just run.
                    IconAdapter.this.icons = (List) filterResults.values;
                    IconAdapter.this.notifyDataSetChanged();
                }
            };
            this.filter = newFilter;
            return newFilter;
        }
    }

    /**
     * Builds and shows the dialog in one step; context must be an Activity, because the More
     * button casts it to launch the image picker.
     */
    IconDialog(final Context context, String url, final IconListener iconListener) {
        this.initialUrl = url;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 20dp of side padding for the grid, which is 40px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, context.getResources().getDisplayMetrics());
        View root = layoutInflater.inflate(R.layout.sess_settings_search_dialog, null);
        ((EditText) root.findViewById(R.id.string)).setHint(context.getString(R.string.search_or_type_url));
        ((RecyclerView) root.findViewById(R.id.list)).setPaddingRelative(padding, 0, padding, 0);
        final EditText editText = (EditText) root.findViewById(R.id.string);
        editText.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.icon));
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Unchanged text, compared without case, sends nothing; otherwise the typed text
                // goes out as both arguments. AlertDialog closes itself after this in either case.
                if (editText.getText().toString().equalsIgnoreCase(IconDialog.this.initialUrl)) {
                    return;
                }
                iconListener.onIconSelected(editText.getText().toString(), editText.getText().toString());
            }
        });
        builder.setNeutralButton("More", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Opens a chooser for any image type; the picked image comes back through the
                // activity's onActivityResult with request code 0, not through this dialog's
                // listener.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
            }
        });
        // The empty handler means Cancel only closes the dialog, without calling the listener.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        this.dialog = builder.create();
        View clearButton = root.findViewById(R.id.clear_button);
        // The clear button is wired only when the layout provides one.
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
        }
        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list);
        if (recyclerView != null) {
            // Starts with three columns; the layout listener below replaces that count as soon as
            // the grid has a width.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            // Example: a width of 1080px at density 3.0 gives 192px cells and 1080 / 192 = 5
            // columns; the integer division drops the leftover pixels.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // As many 64dp columns as fit into the new width
                    int cellWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0f, context.getResources().getDisplayMetrics());
                    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount((right - left) / cellWidth);
                }
            });
            // The adapter's constructor starts the first, empty-query filter pass, so the full
            // icon list appears without any typing.
            recyclerView.setAdapter(new IconAdapter(context, iconListener));
            // Each call sets the whole mode value, not one flag, so the second one carries both.
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                // Each keystroke reruns the shared filter with the whole current text and jumps
                // back to the top so the first matches are visible.
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    ((IconAdapter) recyclerView.getAdapter()).getFilter().filter(charSequence);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
        // The keyboard's action key closes the dialog without the OK button's comparison or
        // callback; returning true consumes the action.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                IconDialog.this.dialog.dismiss();
                return true;
            }
        });
        // Shown immediately, so callers get a visible dialog from the constructor alone.
        this.dialog.show();
    }
}
