package com.app.terminal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by the dislike dialog's last reason: takes the user to the feedback group, as the
 * feedback menu item does, and closes.
 */
public class FeedbackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://groups.google.com/forum/#!forum/example-group")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No browser found.\nPlease visit:\nhttps://groups.google.com/forum/#!forum/example-group", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
