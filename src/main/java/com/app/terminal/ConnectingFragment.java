/*
 * A placeholder screen shown while connecting, with a banner ad and a cancel menu item.
 * onCreateView either hides the ad or requests one. The lifecycle callbacks find AdViews by the
 * content description "Ad" and pause, resume or destroy them along with the fragment. Choosing the
 * cancel item calls the CancelListener set through setListener.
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

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class ConnectingFragment extends Fragment {
	/**
	 * Set in onCreateView. The lifecycle methods look ads up by content description rather than
	 * reading this field.
	 */
	private AdView adView;
	CancelListener listener = null;
	
	@Override
	public void onDestroyView() {
		ArrayList<View> adViews = new ArrayList<View>();
		// Collects the views whose content description matches "Ad" and destroys each one that is
		// an AdView, before the view hierarchy is torn down.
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
		View view = inflater.inflate(R.layout.state_connecting_fragment, container, false);
		adView = (AdView)view.findViewById(R.id.ad);
		
		// The ad is hidden only when ads are turned off in settings and the hash of the iab_key
		// string equals a fixed value. Otherwise the ad is made visible and a request is sent.
		if(!AppSettings.adsShown && getResources().getString(R.string.iab_key).hashCode() == -1366118554) {
			adView.setVisibility(View.GONE);
		}
		
		else {
			adView.setVisibility(View.VISIBLE);
			AdRequest.Builder builder = new AdRequest.Builder();
			// Test device ids are added to the builder before the request is built.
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
					// placeholder tinted with one of the first 19 palette colors, picked at
					// random.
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
		
		// The cancel item is shown only when the hosting object is visible to the user.
		if(!getParentFragment().getUserVisibleHint()) {
			setUserVisibleHint(false);
		}
		
		else {
			setUserVisibleHint(true);
			inflater.inflate(R.menu.state_connecting_fragment, menu);
		}
	}
	
	public void setListener(CancelListener l) {
		this.listener = l;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_cancel:
				// If no listener is set, the cancel item is still consumed but does nothing.
				if(listener != null) {
					listener.onCancel();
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
	
	public interface CancelListener {
		public void onCancel();
	}
}
