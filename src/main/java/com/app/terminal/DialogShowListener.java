package com.app.terminal;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
	/**
	 * May be null; a neutral button is only added when a listener is present.
	 */
	final DialogInterface.OnClickListener listener;

	DialogShowListener(StoreActivity.DonateDialog dialog, DialogInterface.OnClickListener listener) {
		// The dialog argument is not kept.
		this.listener = listener;
	}

	// Routes the neutral button click to the listener without dismissing the dialog
	@Override
	public void onShow(DialogInterface dialog) {
		((androidx.appcompat.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ButtonClickListener(this, dialog));
	}
}
