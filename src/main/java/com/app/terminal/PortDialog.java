/*
 * Lets the user pick a port from 0 to 65535 by typing a number, tapping a row, or searching
 * service names from ServiceRegistry. PortAdapter has two modes: without a name search it shows
 * 65536 rows whose position is the port number, and with one it shows only the matching registry
 * entries. The text watcher chooses the mode: a number restores the full list and scrolls to that
 * port, while other text searches by name. A port equal to the initial one is never reported;
 * other valid ports go to the listener, with the service name appended to the detail when the
 * registry knows it.
 */
package com.app.terminal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PortDialog {
    /**
     * Registry map refreshed by every filter run; it is null until the first run, and while it is
     * null rows show no names and the detail carries none.
     */
    Map<Integer, ServiceRegistry.ServiceEntry> services=null;
    /**
     * A choice equal to this port closes the dialog without calling the listener.
     */
    int initialPort;
    AlertDialog dialog;

    public class PortAdapter extends RecyclerView.Adapter<PortAdapter.PortViewHolder> implements Filterable, View.OnClickListener {
        public class PortViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView numberText;
            public TextView nameText;

            public PortViewHolder(View v) {
                super(v);
                this.rootView = v;
                this.numberText = (TextView) v.findViewById(R.id.number);
                this.nameText = (TextView) v.findViewById(R.id.name);
            }
            public TextView getNameText() {
                return nameText;
            }
            public TextView getNumberText() {
                return numberText;
            }
            /**
             * The tag carries the row's entry so that onClick can read its port.
             */
            public void bindEntry(ServiceRegistry.ServiceEntry entry) { this.rootView.setTag(entry); }
        }
        Context context;
        PortListener listener;

        List<ServiceRegistry.ServiceEntry> entries = new ArrayList<>();
        Filter filter = null;
        /**
         * True while showing name-search results; false means the full numbered list.
         */
        boolean filtering = false;

        public PortAdapter(Context context, PortListener listener) {
            super();
            // Starts an empty-query run, which loads the registry into services and leaves the
            // full list showing.
            getFilter().filter("");
            this.context = context;
            this.listener = listener;
        }

        @Override
        public Filter getFilter() {
            if (filter != null)
                return filter;
            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<ServiceRegistry.ServiceEntry> filteredEntries = new ArrayList<>();
                    String query = constraint.toString().toLowerCase();

                    // Loaded before the empty check, so even an empty query refreshes services.
                    services = ServiceRegistry.getServices();

                    // An empty query returns results with null values, which publishResults reads
                    // as leaving search mode.
                    if (TextUtils.isEmpty(query)) {
                        return results;
                    }

                    for (Map.Entry<Integer, ServiceRegistry.ServiceEntry> entry : services.entrySet()) {
                        // Matches are case-insensitive substrings of the service name, kept in
                        // registry order.
                        if (entry.getValue().name.toLowerCase().contains(query))
                            filteredEntries.add(entry.getValue());
                    }

                    results.count = filteredEntries.size();
                    results.values = filteredEntries;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The mode changes on the UI thread together with the entries it reads.
                    filtering = results.values != null;
                    entries = (List) results.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
        @Override
        public int getItemCount() {
            // In full mode there is one row per port, 0 through 65535.
            return filtering ? entries == null ? 0 : entries.size() : 65536;
        }

        @Override
        public PortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sess_settings_port_dialog_item, parent, false);
            TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
            int bg = attrs.getResourceId(0, 0);
            attrs.recycle();
            v.setBackgroundResource(bg);
            v.setOnClickListener(this);
            return new PortViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PortViewHolder holder, int position) {
            if (filtering) {
                ServiceRegistry.ServiceEntry entry = entries.get(position);
                holder.getNumberText().setText(entry.port);
                holder.getNameText().setText(entry.name);
                holder.bindEntry(entry);
            } else {
                // The row position is the port number itself, and the tag gets a fresh entry with
                // that port and an empty name.
                holder.getNumberText().setText(String.valueOf(position));
                if (services != null) {
                    if (services.get(position) != null)
                        holder.getNameText().setText(services.get(position).name);
                    else
                        holder.getNameText().setText("");
                }
                holder.bindEntry(new ServiceRegistry.ServiceEntry(String.valueOf(position), ""));
            }
        }

        @Override
        public void onClick(View view) {
            // The port comes from the row tag, and the parse and range checks match the OK
            // button's.
            String port = ((ServiceRegistry.ServiceEntry)view.getTag()).port;
            int portInt;
            try {
                portInt = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return;
            }
            if (portInt < 0 || portInt > 65535) return;
            if (portInt != initialPort) {
                String detail = port;
                // For a port the registry names, say 22 named X, the detail becomes '22 (X)'.
                if (services != null && services.get(portInt) != null)
                    detail += " (" + services.get(portInt).name + ")";
                listener.onPortSelected(port, detail);
            }
            // Any tap that passes the checks closes the dialog, including one on the initial port.
            dialog.dismiss();
        }
    }

    public interface PortListener {
        void onPortSelected(String port, String detail);
    }

    /**
     * Builds and shows the dialog; the initial port goes into the field before the watcher is
     * attached, so it does not trigger filtering.
     */
    PortDialog(final Context context, int inputPort, final PortListener listener) {
        initialPort = inputPort;

        // dialog layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.sess_settings_search_dialog, null);

        ((EditText)dialogView.findViewById(R.id.string)).setHint("0-65535 or search");

        // initial value
        final EditText editText = (EditText) dialogView.findViewById(R.id.string);
        editText.setText(Integer.toString(inputPort));
        editText.requestFocus();

        // build dialog
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.port));
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is reported as typed, so '080' parses to 80 for the checks but is sent
                // as '080'.
                String port = editText.getText().toString();
                int portInt;
                try {
                    portInt = Integer.parseInt(port);
                }
                catch (NumberFormatException e) {
                    return;
                }
                // The dialog button closes the dialog even when this returns early, so
                // out-of-range or unparsable text closes it with no report.
                if (portInt < 0 || portInt > 65535) return;
                if (portInt != initialPort) {
                    String detail = port;
                    if (services != null && services.get(portInt) != null)
                        detail += " (" + services.get(portInt).name + ")";
                    listener.onPortSelected(port, detail);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        dialog = builder.create();

        // trash button
        View trashButton = dialogView.findViewById(R.id.clear_button);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        // list
        final RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new PortAdapter(context, listener));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // filtering
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                int port;
                try {
                    // Anything that is not an integer, including an empty field, disables OK and
                    // searches by name; an empty field therefore brings back the full list.
                    port = Integer.parseInt(charSequence.toString());
                } catch (NumberFormatException e) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    ((PortAdapter) list.getAdapter()).getFilter().filter(charSequence);
                    list.scrollToPosition(0);
                    return;
                }

                ((PortAdapter)list.getAdapter()).getFilter().filter("", new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                // Values like -1 or 70000 parse as integers but disable OK and do not scroll.
                if (port < 0 || port > 65535) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    return;
                }
                // A valid port enables OK and brings its row to the top, since row position equals
                // port.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(port, 0);
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's action key only dismisses the dialog; nothing is reported on this
                // path.
                dialog.dismiss();
                return true;
            }
        });
        dialog.show();
    }
}
