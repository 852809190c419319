/*
 * A ViewPager whose one-argument setCurrentItem jumps to the page without smooth scrolling.
 */
package com.app.terminal;

import androidx.viewpager.widget.ViewPager;

public class TabPager extends ViewPager {

    @Override
    public void setCurrentItem(int item, boolean smooth) {
        super.setCurrentItem(item, smooth);
    }

    // Switches pages without smooth scrolling
    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    protected TabPager() {
        super(null);
    }
}
