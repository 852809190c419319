/*
 * Asks for a password in a dialog that the constructor builds and shows, and passes the text to
 * the listener as both the password and its detail. The listener is called from the OK button or
 * from the keyboard's action key, which also dismisses the dialog; Cancel only closes it.
 */
package com.app.terminal;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class PasswordDialog {
    AlertDialog dialog;

    public interface PasswordListener {
        void onPasswordEntered(String password, String detail);
    }

    PasswordDialog(Context context, final PasswordListener listener) {
        View dialogView;
        final EditText editText;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.sess_settings_password_dialog, null);

        // initial value
        editText = (EditText) dialogView.findViewById(R.id.string);
        editText.requestFocus();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.password));
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sent without any check, so an empty field yields an empty string.
                listener.onPasswordEntered(editText.getText().toString(), editText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        dialog = builder.create();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                listener.onPasswordEntered(editText.getText().toString(), editText.getText().toString());
                dialog.dismiss();
                return true;
            }
        });
        // The field already has focus, so the keyboard is asked to appear as soon as the dialog
        // opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }
}
