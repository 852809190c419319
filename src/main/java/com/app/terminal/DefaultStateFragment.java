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

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Placeholder showing a state message, a banner ad and a retry action.
 */
public class DefaultStateFragment extends b.j.a.d_2 {
	CharSequence message = null;
	private AdView adView;
	RetryListener listener = null;
	
	@Override
	public void V() {
		ArrayList<View> adViews = new ArrayList<View>();
		// Finds the ad views by their "Ad" content description and passes this lifecycle event on
		// to them before calling super.
		H().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).a();
			}
		}
		
		super.V();
	}

	@Override
	public void X() {
		ArrayList<View> adViews = new ArrayList<View>();
		H().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).b();
			}
		}
		
		super.X();
	}

	@Override
	public void Y() {
		ArrayList<View> adViews = new ArrayList<View>();
		H().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		
		for(View v : adViews) {
			if(v instanceof AdView) {
				((AdView)v).c();
			}
		}
		
		super.Y();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.state_default_fragment, container, false);
		adView = (AdView)view.findViewById(R.id.ad);
		
		// The ad is hidden only when ads are not flagged as shown and the key string's hash
		// matches this constant. Unlike the connecting fragment, the visibility is not set back to
		// VISIBLE when the ad loads.
		if(!Globals.adsShown && A().getString(R.string.iab_key).hashCode() == -1366118554) {
			adView.setVisibility(View.GONE);
		}
		
		else {
			com.google.android.gms.ads.d_2.a_2 ar = new com.google.android.gms.ads.d_2.a_2();
			ConnectionUtils.addTestDeviceIds(ar);
			com.google.android.gms.ads.d_2 adRequest = ar.a();
			final View placeholderView = view.findViewById(R.id.placeholder);
			adView.setAdListener(new com.google.android.gms.ads.b_2() {
				@Override
				public void d() {
					super.d();
					placeholderView.setVisibility(View.GONE);
				}
				
				@Override
				public void a(int errorCode) {
					// error code 3: no fill
					if(errorCode != 3) {
						placeholderView.setVisibility(View.VISIBLE);
						placeholderView.setBackgroundColor(Color.parseColor(Globals.colorPalette[new Random().nextInt(19)]));
					}
				}
			});
			adView.a(adRequest);
		}
		
		return view;
	}
	
	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		
		// The retry item is shown only when the hosting object reports G().
		if(!y().G()) {
			k(false);
		}
		
		else {
			k(true);
			inflater.inflate(R.menu.state_default_fragment, menu);
		}
	}
	
	@Override
	public void a(View view, Bundle savedInstanceState) {
		// Applies a message that was set before the view existed.
		setMessage(message);
	}
	
	public void setListener(RetryListener l) {
		this.listener = l;
	}
	
	/**
	 * The message is stored first, so that it can be applied once the view is created. Until then,
	 * H() is null and nothing is drawn.
	 */
	public void setMessage(CharSequence message) {
		this.message = message;
		View v = H();
		
		if(v == null) {
			return;
		}
		
		if(message != null) {
			((TextView)v.findViewById(R.id.state)).setText(message);
		}
		
		else {
			((TextView)v.findViewById(R.id.state)).setText("");
		}
	}
	
	@Override
	public boolean b(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_retry:
				if(listener != null) {
					listener.onRetry();
				}
				
				return true;
		}
		
		return super.b(item);
	}
	
	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		// Opts in to contributing an options menu, which is needed for a() and b() to run.
		g(true);
	}
	
	public interface RetryListener {
		public void onRetry();
	}
}
