/*
 * Forwards a click on the neutral button to the binder's listener with the dialog and
 * BUTTON_NEUTRAL, as a standard dialog callback would. The dialog stays open unless that listener
 * closes it.
 */
package com.app.terminal;

import android.content.DialogInterface;
import android.view.View;

class NeutralClickListener implements View.OnClickListener {

    final DialogInterface dialogInterface;
    final NeutralButtonBinder binder;

    NeutralClickListener(NeutralButtonBinder binder, DialogInterface dialogInterface) {
        this.binder = binder;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onClick(View v) {
        binder.listener.onClick(dialogInterface, DialogInterface.BUTTON_NEUTRAL);
    }
}
