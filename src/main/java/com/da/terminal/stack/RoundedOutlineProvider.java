package com.da.terminal.stack;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * An outline with rounded corners of the given radius over the whole view.
 */
@TargetApi(21)
public class RoundedOutlineProvider extends ViewOutlineProvider {
    private final View view;
    private final int radius;

    public RoundedOutlineProvider(View view, int radius) {
        this.view = view;
        this.radius = radius;
    }

    @Override
    public void getOutline(View v, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
