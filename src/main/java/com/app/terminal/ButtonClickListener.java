/*
 * Turns a tap on a dialog's neutral button into a call to the owning OnClickListener with
 * BUTTON_NEUTRAL, so a click handler attached after the dialog is shown can handle that button.
 */
package com.app.terminal;

import android.content.DialogInterface;
import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final ShowListener showListener;
    final DialogShowListener owner;
    final DialogInterface dialog;

    /**
     * Each constructor sets one of showListener and owner and leaves the other null; onClick uses
     * whichever one is set.
     */
    ButtonClickListener(ShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.owner = null;
        this.dialog = dialog;
    }

    ButtonClickListener(DialogShowListener owner, DialogInterface dialog) {
        showListener = null;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Always reports the neutral button to the owner's listener.
        (showListener != null ? showListener.listener : owner.listener).onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }
}
