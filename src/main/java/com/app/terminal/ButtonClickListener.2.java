package com.app.terminal;

import android.content.DialogInterface;
import android.view.View;

/**
 * This calls the neutral action without closing the dialog.
 */
class ButtonClickListener implements View.OnClickListener {
    final ShowListener showListener;
    final DialogInterface dialog;

    ButtonClickListener(ShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        showListener.listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }
}
