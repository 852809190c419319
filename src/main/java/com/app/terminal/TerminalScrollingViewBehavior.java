/*
 * A CoordinatorLayout behavior that lets the terminal view take vertical nested scrolls itself and
 * keeps it aligned with an AppBarLayout. layoutDependsOn stores the app bar it finds, and
 * onMeasureChild reads it to push the content frame down by the bar's scroll range, so measuring
 * relies on an app bar having been found first. When the bar moves, the child's scroll is raised
 * to at least the gap between their tops. When the bar is removed, the child returns to full
 * height.
 */
package com.app.terminal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class TerminalScrollingViewBehavior extends CoordinatorLayout.Behavior {
	private AppBarLayout appBarLayout;

	public TerminalScrollingViewBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                  View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                  int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child,
				target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                  View child, View target, int dx, int dy,
                  int[] consumed) {
		// The child scrolls by the full amount, and only the vertical distance it actually moved
		// is reported as consumed; for example, moving from scrollY 100 to 130 consumes 30.
		int scrollY = child.getScrollY();
		child.scrollBy(dx, dy);
		consumed[1] = child.getScrollY() - scrollY;
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy,
				consumed);
	}

	@Override
	public boolean onMeasureChild(CoordinatorLayout parent,
                       View child,
                          int parentWidthMeasureSpec,
                          int widthUsed,
                          int parentHeightMeasureSpec,
                          int heightUsed) {
		// The child must contain R.id.content_frame with FrameLayout params; the margin is set
		// only when the bar can scroll at all.
		if(appBarLayout.getTotalScrollRange()!=0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.findViewById(R.id.content_frame).getLayoutParams();
			params.topMargin = appBarLayout.getTotalScrollRange();
		}

		return super.onMeasureChild(parent, child,
				parentWidthMeasureSpec, widthUsed,
				parentHeightMeasureSpec, heightUsed);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		if (dependency instanceof AppBarLayout) {
			appBarLayout = (AppBarLayout) dependency;
			return true;
		} else
			return super.layoutDependsOn(parent, child, dependency);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		// The scroll is only ever raised here: with the child's top at 200 and the bar's at -50,
		// the gap is 250, so a scrollY of 100 becomes 250. Returning true reports that the child
		// changed.
		if(dependency instanceof AppBarLayout && child.getScrollY()<child.getTop()-dependency.getTop()) {
			child.scrollTo(child.getScrollX(), child.getTop()-dependency.getTop());
			return true;
		}
		return super.onDependentViewChanged(parent, child, dependency);
	}

	@Override
	public boolean onStartNestedScroll(
			CoordinatorLayout coordinatorLayout, View child,
			View directTargetChild, View target, int nestedScrollAxes) {
		// Only a purely vertical scroll is claimed; any other axis value goes to the base
		// behavior.
		if(nestedScrollAxes==View.SCROLL_AXIS_VERTICAL) {
			return true;
		}
		else
			return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
					nestedScrollAxes);
	}

	@Override
	public void onDependentViewRemoved(CoordinatorLayout parent,
                  View child, View dependency) {
		// Without the app bar the child fills its parent again and is laid out anew.
		child.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		child.requestLayout();
		super.onDependentViewRemoved(parent, child, dependency);
	}
}
