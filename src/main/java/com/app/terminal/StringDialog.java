/*
 * Builds and shows a dialog with one text field prefilled with value. The entered text goes to
 * callback on OK or on the keyboard's editor action. An optional neutral button gets its handler
 * through NeutralButtonBinder after the dialog is shown, so clicking it does not close the dialog.
 * Constructing the object shows the dialog at once.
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

public class StringDialog {
    AlertDialog dialog;

    public interface StringCallback {
        public void onSubmit(String text);
    }

    StringDialog(Context context, String title, String value, final StringCallback callback, String neutralText, DialogInterface.OnClickListener neutralAction) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sess_settings_string_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.string);

        editText.setText(value);
        editText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                callback.onSubmit(editText.getText().toString());
            }
        });

        // Cancel has no action of its own; the dialog's default handling closes it without calling
        // callback.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel
            }
        });

        if (neutralText != null && neutralAction != null) {
            // Passing null still creates the button; its real handler is attached in the show
            // listener. The button appears only when both neutralText and neutralAction are
            // non-null.
            builder.setNeutralButton(neutralText, null);
        }

        dialog = builder.create();

        // Any editor action, whatever its actionId, submits the text and then dismisses the
        // dialog.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                callback.onSubmit(editText.getText().toString());
                dialog.dismiss();

                return true;
            }
        });

        // Asks for the keyboard to open with the dialog, since the field already holds focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new NeutralButtonBinder(this, neutralAction));
        dialog.show();
    }
}
