package com.app.terminal;

import android.content.DialogInterface;
import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	final DialogShowListener owner;
	final DialogInterface dialog;

	ButtonClickListener(DialogShowListener owner1, DialogInterface dialog1) {
		owner = owner1;
		dialog = dialog1;
	}

	@Override
	public void onClick(View view) {
		// Always reports the neutral button to the stored listener.
		owner.listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
	}
}
