/*
 * Once the dialog is shown, when its neutral button exists, puts a NeutralClickListener on that
 * button. That replaces the dialog's default button handling, so a click calls the stored listener
 * without dismissing the dialog.
 */
package com.app.terminal;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class NeutralButtonBinder implements DialogInterface.OnShowListener {

    final DialogInterface.OnClickListener listener;

    NeutralButtonBinder(StringDialog dialog, DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new NeutralClickListener(this, dialogInterface));
    }
}
