/*
 * A state screen that shows a message, a banner ad and a retry menu item. setMessage can be called
 * at any time: it stores the message, and onViewCreated applies it once the view exists. Ads are
 * requested in onCreateView unless turned off. AdViews found by the content description "Ad" are
 * paused, resumed and destroyed along with the fragment. Choosing retry calls the RetryListener
 * set through setListener.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class DefaultStateFragment extends Fragment {
	/**
	 * Holds the last value passed to setMessage, so a message set before the view exists is
	 * applied in onViewCreated.
	 */
	CharSequence message = null;
	/**
	 * Set in onCreateView. The lifecycle methods find ads by content description rather than
	 * reading this field.
	 */
	private AdView adView;
	RetryListener listener = null;
	
	@Override
	public void onDestroyView() {
		ArrayList<View> adViews = new ArrayList<View>();
		// Destroys each AdView whose content description matches "Ad" before the view hierarchy is
		// torn down.
		getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).destroy();
			}
		}
		
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		ArrayList<View> adViews = new ArrayList<View>();
		// Pauses each AdView found by content description before the fragment itself pauses.
		getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).pause();
			}
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		ArrayList<View> adViews = new ArrayList<View>();
		// Resumes each AdView found by content description.
		getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).resume();
			}
		}
		
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.state_default_fragment, container, false);
		adView = (AdView)view.findViewById(R.id.ad);
		
		// The ad is hidden only when ads are turned off in settings and the hash of the iab_key
		// string equals a fixed value.
		if(!AppSettings.adsShown && getResources().getString(R.string.iab_key).hashCode() == -1366118554) {
			adView.setVisibility(View.GONE);
		}
		
		else {
			// In this branch visibility is not set, so the ad keeps the visibility given by the
			// layout.
			AdRequest.Builder builder = new AdRequest.Builder();
			ConnectionUtils.addTestDeviceIds(builder);
			AdRequest adRequest = builder.build();
			final View placeholderView = view.findViewById(R.id.placeholder);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// Hides the placeholder once an ad has loaded.
					placeholderView.setVisibility(View.GONE);
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// A no-fill result leaves the placeholder as it is. Any other error shows the
					// placeholder tinted with a random color from the first 19 palette entries.
					if(errorCode != AdRequest.ERROR_CODE_NO_FILL) {
						placeholderView.setVisibility(View.VISIBLE);
						placeholderView.setBackgroundColor(Color.parseColor(AppSettings.colorPalette[new Random().nextInt(19)]));
					}
				}
			});
			adView.loadAd(adRequest);
		}
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The retry item is shown only when the hosting object is visible to the user.
		if(!getParentFragment().getUserVisibleHint()) {
			setUserVisibleHint(false);
		}
		
		else {
			setUserVisibleHint(true);
			inflater.inflate(R.menu.state_default_fragment, menu);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Applies the stored message now that getView() returns this view.
		setMessage(message);
	}
	
	public void setListener(RetryListener l) {
		this.listener = l;
	}
	
	/**
	 * The message is stored first, so that it can be applied once the view is created. Until then,
	 * getView() is null and nothing is drawn.
	 */
	public void setMessage(CharSequence message) {
		this.message = message;
		View v = getView();
		
		if(v == null) {
			return;
		}
		
		// A null message sets an empty string, which clears any earlier text.
		if(message != null) {
			((TextView)v.findViewById(R.id.state)).setText(message);
		}
		
		else {
			((TextView)v.findViewById(R.id.state)).setText("");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_retry:
				// If no listener is set, the retry item is still consumed but does nothing.
				if(listener != null) {
					listener.onRetry();
				}
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts in to contributing an options menu, which is needed for onCreateOptionsMenu() and onOptionsItemSelected() to run.
		setHasOptionsMenu(true);
	}
	
	public interface RetryListener {
		public void onRetry();
	}
}
