/*
 * A horizontally scrolling strip that inflates the special-keys layout into itself and keeps the
 * control and fn key views. Any scroll clears their pressed state.
 */
package com.app.terminal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SpecialKeysView extends HorizontalScrollView {
    View fnKeyView;
    View controlKeyView;

    public SpecialKeysView(Context context) {
        this(context, null);
    }

    public SpecialKeysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Inflating with this as root attaches the layout as a child, so the lookups below search
        // that content.
        LayoutInflater.from(context).inflate(R.layout.special_keys, this);
        controlKeyView = findViewById(R.id.key_control);
        fnKeyView = findViewById(R.id.key_fn);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        controlKeyView.setPressed(false);
        fnKeyView.setPressed(false);
    }
}
