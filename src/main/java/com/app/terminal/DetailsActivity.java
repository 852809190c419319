/*
 * Sets up a toolbar whose up arrow ends the activity, then makes sure the content container holds
 * one certificate fragment, tagged so later creations find it instead of adding another.
 */
package com.app.terminal;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows the certificate handed on in the "certificate" extra through a CertificateFragment.
 */
public class DetailsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    CertificateFragment certificateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar on the line above, so
        // these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reuse the fragment from the manager if it already exists
        certificateFragment = (CertificateFragment) getSupportFragmentManager().findFragmentByTag("certificate");
        // After a recreation the fragment manager has restored the fragment under this tag, so
        // null means a first creation; the tag must match the one used in replace below.
        if (certificateFragment == null) {
            certificateFragment = new CertificateFragment();
            Bundle args = new Bundle();
            // The extra is passed on as it is, null included, and kept in the fragment's arguments
            // so it survives recreation along with the fragment.
            args.putSerializable("certificate", getIntent().getSerializableExtra("certificate"));
            certificateFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, certificateFragment, "certificate");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
