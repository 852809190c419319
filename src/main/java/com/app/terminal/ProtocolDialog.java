/*
 * Shows a single-choice list of protocol titles from SchemeInfo with the current scheme checked,
 * and reports the picked scheme along with its title. Picking a row reports it and closes the
 * dialog at once; there are no buttons.
 */
package com.app.terminal;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ProtocolDialog {
    AlertDialog dialog;

    public interface ProtocolListener {
        void onProtocolSelected(String scheme, String title);
    }

    ProtocolDialog(Context context, String inputScheme, final ProtocolListener listener) {

        List<String> protocols = SchemeInfo.getSchemes();
        List<String> protocolTitles = new ArrayList<>();
        for (String protocol : protocols) {
            protocolTitles.add(SchemeInfo.getTitle(protocol));
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.protocol));
        // The title list runs parallel to the scheme list by index; an input scheme that is not in
        // the list gives index -1, so no row is checked.
        builder.setSingleChoiceItems(protocolTitles.toArray(new String[protocolTitles.size()]), protocols.indexOf(inputScheme), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onProtocolSelected(protocols.get(which), protocolTitles.get(which));
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
