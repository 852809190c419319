/*
 * Shows a status text, an optional confirm action in the options menu, and a banner ad.
 * onCreateView inflates the layout and either loads an ad or hides the ad view. The pause, resume
 * and destroy callbacks find ad views by content description and forward the lifecycle call to
 * each. setStateText may run before the view exists: the text is kept in stateText and applied in
 * onViewCreated. The confirm item calls the listener given to setActionListener.
 */
package com.app.terminal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class StateFragment extends Fragment {
    /**
     * Remembered so that text set before the view exists can be shown later; null shows as an
     * empty string.
     */
    CharSequence stateText = null;
    private AdView adView;

    public interface ActionListener {
        void onConfirm();
    }

    ActionListener actionListener = null;

    @Override
    public void onDestroyView() {
        ArrayList<View> views = new ArrayList<>();
        // Only views whose content description contains "Ad" are found, so the ad view must carry
        // such a description for destroy, pause and resume to reach it.
        this.getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        for (View v : views) {
            if (v instanceof AdView) {
                ((AdView) v).destroy();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ArrayList<View> views = new ArrayList<>();
        this.getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        for (View v : views) {
            if (v instanceof AdView) {
                ((AdView) v).pause();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        ArrayList<View> views = new ArrayList<>();
        this.getView().findViewsWithText(views, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        for (View v : views) {
            if (v instanceof AdView) {
                ((AdView) v).resume();
            }
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.state_default_fragment, container, false);
        this.adView = (AdView) v.findViewById(R.id.ad);

        boolean adsDisabled = false;

        // Ads are off only when a purchase has cleared adsShown and the iab_key string resource
        // hashes to a fixed value; otherwise an ad is requested.
        if (!AppSettings.adsShown) {
            String iabKey = this.getResources().getString(R.string.iab_key);

            if (iabKey.hashCode() == -1366118554) {
                adsDisabled = true;
            }
        }

        if (!adsDisabled) {
            AdRequest.Builder builder = new AdRequest.Builder();
            ConnectionUtils.addTestDeviceIds(builder);
            AdRequest adRequest = builder.build();

            final View placeholder = v.findViewById(R.id.placeholder);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A no-fill error leaves the placeholder as it is. Any other failure shows it
                    // with a random palette color; nextInt(19) gives an index from 0 to 18.
                    if (errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                        placeholder.setVisibility(View.VISIBLE);
                        placeholder.setBackgroundColor(Color.parseColor(AppSettings.colorPalette[new Random().nextInt(19)]));
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // The placeholder is hidden once an ad arrives, so a later successful load
                    // replaces an earlier colored fallback.
                    placeholder.setVisibility(View.GONE);
                }
            });

            this.adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is inflated only while the parent fragment is visible to the user, and this
        // fragment's own hint is set to match. getParentFragment must be non-null, so this
        // fragment has to be nested.
        if (getParentFragment().getUserVisibleHint()) {
            setUserVisibleHint(true);
            inflater.inflate(R.menu.state_warning_fragment, menu);
        } else {
            setUserVisibleHint(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setStateText(stateText);
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Stores the text for later and, when the view already exists, shows it at once.
     */
    public void setStateText(CharSequence text) {
        stateText = text;
        View v = this.getView();

        if (v != null) {
            if (text != null) {
                ((TextView) v.findViewById(R.id.state)).setText(text);
            } else {
                ((TextView) v.findViewById(R.id.state)).setText("");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_confirm is consumed even when no listener is set; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_confirm:
                if (actionListener != null) {
                    actionListener.onConfirm();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        this.setHasOptionsMenu(true);
    }

}
