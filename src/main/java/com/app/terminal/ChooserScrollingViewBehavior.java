package com.app.terminal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The chooser's scrolling view behaviour, whose nested scrolling can be switched off (for example
 * while the chooser shows its empty state).
 */
public class ChooserScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
	private boolean scrollingEnabled = true;

	public ChooserScrollingViewBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
			View directTargetChild, View target, int axes, int type) {
		return scrollingEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
	}
}
