package com.da.terminal.dashboard;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays a category's tiles out in rows of {@link #setNumColumns(int)} equal columns. A tile takes
 * {@link TileContainerView#getColumnSpan()} columns and moves to the next row when it does not fit;
 * every row is as high as the tallest tile. Tiles above the last row show their divider.
 */
public class DashboardContainerView extends ViewGroup {

    /**
     * A view the container lays out: it carries its tile and shows its title, status and icon.
     */
    public interface TileContainerView {
        DashboardItem getTile();

        void setTile(DashboardItem tile);

        void setTitle(CharSequence title);

        void setStatus(CharSequence status);

        int getColumnSpan();

        void setDividerVisibility(boolean visible);

        void setIconResource(int id, String type);

        void loadIcon(int id, Uri uri, String type);
    }

    private int numColumns = 1;
    /**
     * Set by onMeasure for onLayout.
     */
    private int cellHeight;
    private int rows;

    public DashboardContainerView(Context context) {
        this(context, null);
    }

    public DashboardContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        requestLayout();
    }

    private int getSpan(View child) {
        return Math.min(((TileContainerView) child).getColumnSpan(), numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / numColumns;
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        cellHeight = 0;
        rows = 0;
        int column = numColumns;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int span = getSpan(child);
            child.measure(MeasureSpec.makeMeasureSpec(span * cellWidth, MeasureSpec.EXACTLY), childHeightSpec);
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            if (column + span > numColumns) {
                rows++;
                column = 0;
            }
            column += span;
        }

        setMeasuredDimension(width, rows * cellHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / numColumns;
        int column = numColumns;
        int row = -1;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int span = getSpan(child);
            if (column + span > numColumns) {
                row++;
                column = 0;
            }
            final int left = getPaddingLeft() + column * cellWidth;
            final int top = getPaddingTop() + row * cellHeight;
            child.layout(left, top, left + span * cellWidth, top + cellHeight);
            ((TileContainerView) child).setDividerVisibility(row < rows - 1);
            column += span;
        }
    }
}
