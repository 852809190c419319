/*
 * Draws a rounded strip across the full width of anchorView. A lighter fill runs along the top
 * edge and is mostly covered by a layer in the tint color that starts at offset and runs past the
 * bottom. Sizes come from the anchor view at draw time, not from the drawable's bounds. setTint
 * recolors both layers and redraws only when the color or fraction changes.
 */
package com.app.terminal;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public class UnderlineDrawable extends Drawable {

    private Paint fillPaint = new Paint();
    private Paint shadowPaint = new Paint();
    private int color;
    private float fraction;
    private float[] hsl = new float[3];

    View anchorView;
    int radius;
    int offset;

    public UnderlineDrawable(Resources resources, View anchorView) {
        this.anchorView = anchorView;
        // Converted to whole pixels; at density 2, radius is 4 and offset is 2.
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAntiAlias(true);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
    }

    public void setTint(int color, float fraction) {
        // Both fields start at 0, so a first call with color 0 and fraction 0 changes nothing and
        // leaves the white fill.
        if (this.color != color || Float.compare(this.fraction, fraction) != 0) {
            this.color = color;
            this.fraction = fraction;

            shadowPaint.setColor(color);

            ColorUtils.colorToHSL(color, hsl);
            // Brightens the fill as fraction falls. Fraction 0 adds 0.075 to the lightness and
            // fraction 1 adds nothing. The result is capped at 1.
            hsl[2] = Math.min(1f, hsl[2] + (1f - fraction) * 0.075f);

            // For example, lightness 0.5 with fraction 0.5 gives 0.5375, and lightness 0.95 with
            // fraction 0 is capped at 1.
            fillPaint.setColor(ColorUtils.HSLToColor(hsl));

            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill band is twice the larger of offset and radius tall. The tint layer drawn next
        // covers all of it except the top offset pixels, which show as a light edge.
        RectF boundUnderline = new RectF(0, 0, anchorView.getWidth(), Math.max(offset, radius) * 2);
        canvas.drawRoundRect(boundUnderline, radius, radius, fillPaint);

        // Runs radius past the anchor's height, so the lower rounded corners fall below the view's
        // height.
        boundUnderline = new RectF(0, offset, anchorView.getWidth(), anchorView.getHeight() + radius);
        canvas.drawRoundRect(boundUnderline, radius, radius, shadowPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Always reported as opaque; setAlpha and setColorFilter have no effect.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
