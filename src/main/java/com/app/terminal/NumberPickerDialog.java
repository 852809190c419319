/*
 * Builds and shows, from its constructor, an AlertDialog around a NumberPicker inflated from a
 * layout. Its OK button passes the picked value to the callback and its Cancel button just closes
 * the dialog. An optional neutral button gets its click handler from ShowListener once the dialog
 * is shown.
 */
package com.app.terminal;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

public class NumberPickerDialog {
    AlertDialog dialog;

    /**
     * Passing null for neutralText or neutralAction leaves out the neutral button.
     */
    NumberPickerDialog(Context context, String title, int current, int min, int max, final NumberCallback callback, String neutralText, DialogInterface.OnClickListener neutralAction, NumberPicker.Formatter formatter) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.sess_settings_number_dialog, null);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number);

        picker.setFormatter(formatter);
        // The range is set before the value, so current is applied within min and max.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(current);
        picker.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onNumberSelected(picker.getValue());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });
        if (neutralText != null && neutralAction != null) {
            // The click listener is null here; ShowListener attaches the real one, because the
            // dialog's buttons are only set up once it is shown.
            builder.setNeutralButton(neutralText, null);
        }

        dialog = builder.create();
        dialog.setOnShowListener(new ShowListener(this, neutralAction));
        dialog.show();

    }

    public interface NumberCallback {
        void onNumberSelected(int number);
    }
}
