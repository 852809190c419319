/*
 * An image view that reports no overlapping rendering, which lets Android apply alpha to it
 * directly rather than through an offscreen buffer.
 */
package com.app.terminal;

import android.content.Context;
import android.util.AttributeSet;

public class NonOverlappingView extends androidx.appcompat.widget.AppCompatImageView {

    public NonOverlappingView(Context context) {
        // Each shorter constructor chains to the four-argument one, filling in null or zero.
        this(context, null);
    }

    public NonOverlappingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NonOverlappingView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public NonOverlappingView(Context context, AttributeSet attrs, int defStyle,
                              int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
