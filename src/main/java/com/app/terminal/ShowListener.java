/*
 * Attaches the neutral button's click handler when the dialog is shown, since AlertDialog sets up
 * its buttons then.
 */
package com.app.terminal;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class ShowListener implements DialogInterface.OnShowListener {
    final DialogInterface.OnClickListener listener;

    ShowListener(NumberPickerDialog numberPickerDialog, DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(
                DialogInterface.BUTTON_NEUTRAL);
        // Setting the listener on the button directly replaces AlertDialog's own click handling,
        // which would otherwise dismiss the dialog.
        button.setOnClickListener(new ButtonClickListener(this, dialog));
    }
}
