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
     * Passing null for nuetralText or neutralAction leaves out the neutral button.
     */
    NumberPickerDialog(Context context, String title, int current, int min, int max, final NumberCallback callback, String nuetralText, DialogInterface.OnClickListener neutralAction, NumberPicker.Formatter formatter) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View numberPicker = li.inflate(R.layout.sess_settings_number_dialog, null);
        final NumberPicker n = (NumberPicker) numberPicker.findViewById(R.id.number);

        n.setFormatter(formatter);
        n.setMinValue(min);
        n.setMaxValue(max);
        n.setValue(current);
        n.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(numberPicker);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.onNumberSelected(n.getValue());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });
        if (nuetralText != null && neutralAction != null) {
            // The click listener is null here so the default dismiss-on-click is not used.
            // ShowListener attaches the real handler once the dialog is shown.
            builder.setNeutralButton(nuetralText, null);
        }

        dialog = builder.create();
        // Button views exist only after show, which is why the handler is set in the show
        // listener.
        dialog.setOnShowListener(new ShowListener(this, neutralAction));
        dialog.show();

    }

    public interface NumberCallback {
        void onNumberSelected(int where);
    }
}
