/*
 * A FrameLayout that shows one dashboard tile. It inflates getLayoutRes into itself and shows an
 * icon, a title, an optional status line and a divider. The fragment's createTileView fills it
 * through setIconResource, setTitle, setStatus and setTile, and getTile returns the stored
 * DashboardItem to container code. loadIcon can instead load the icon from a URI, either directly
 * for android.resource URIs or through a UriLevelDrawable whose callback sets the loaded result.
 * When the view is activated, it adds the activated drawable state so that state-aware backgrounds
 * can react to it.
 */
package com.da.terminal.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.terminal.R;
import com.app.terminal.UriLevelDrawable;

import java.lang.ref.WeakReference;

public class TileView extends FrameLayout implements View.OnClickListener, DashboardContainerView.TileContainerView {
    protected View dividerView;
    protected TextView statusView;
    protected ImageView icon;
    protected TextView titleView;
    private DashboardItem tile;
    private int columnSpan = 1;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // getLayoutRes is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        final View content = inflater.inflate(getLayoutRes(), this);
        icon = (ImageView) content.findViewById(R.id.icon);
        titleView = (TextView) content.findViewById(R.id.title);
        statusView = (TextView) content.findViewById(R.id.status);
        dividerView = content.findViewById(R.id.tile_divider);

        // Uses the theme's selectableItemBackground as the tile background; if the theme lacks it,
        // the id is 0, and setBackgroundResource(0) leaves the view without a background.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        int backgroundResource = a.getResourceId(0, 0);
        a.recycle();

        setBackgroundResource(backgroundResource);
        // The divider starts hidden; layouts without a tile_divider view are skipped by
        // setDividerVisibility.
        setDividerVisibility(false);
        setFocusable(true);

    }

    public int getLayoutRes() { return R.layout.dashboard_tile; }

    @Override
    public void setIconResource(int id, String type) {
        // The type argument plays no part; only the resource id is applied.
        icon.setImageResource(id);
    }

    @Override
    public void loadIcon(int id, Uri uri, String type) {
        // The load callback holds only a weak reference to the ImageView, so a pending load does
        // not keep the view reachable.
        final WeakReference<ImageView> iconRef = new WeakReference<ImageView>(icon);

        if(uri != null) {
            // cancelLoad is called on the current drawable while it is still the icon's drawable,
            // before a new image replaces it.
            final Drawable current = icon.getDrawable();
            if (current instanceof UriLevelDrawable) {
                ((UriLevelDrawable) current).cancelLoad();
            }

            // android.resource URIs are set directly. Other schemes go through UriLevelDrawable
            // with id passed along, and its callback replaces the icon only when both the view and
            // the result are still non-null.
            if ("android.resource".equals(uri.getScheme())) {
                icon.setImageURI(uri);
            } else {

                icon.setImageDrawable(new UriLevelDrawable(getContext(),
                        id,
                        uri,
                        new UriLevelDrawable.LoadCallback() {

                            @Override
                            public void onLoaded(Drawable result) {
                                if (iconRef != null && iconRef.get() != null && result != null) {
                                    iconRef.get().setImageDrawable(result);
                                }
                            }
                }));
            }
        }else{
            // Without a URI, an id of 0 clears the icon; the background is cleared in both cases.
            if (id != 0) {
                icon.setImageResource(id);
            } else {
                icon.setImageDrawable(null);
            }
            icon.setBackground(null);
        }
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    @Override
    public DashboardItem getTile() {
        return tile;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (isActivated()) {
            // One extra slot must be reserved before calling super, or mergeDrawableStates would
            // have no room for state_activated.
            extraSpace += 1;
            final int[] states = super.onCreateDrawableState(extraSpace);
            mergeDrawableStates(states, new int [] {android.R.attr.state_activated});
            return states;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    /**
     * getColumnSpan returns this value, which defaults to 1.
     */
    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    @Override
    public void setDividerVisibility(boolean visible) {
        if (dividerView != null) {
            dividerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setStatus(CharSequence status) {
        // A null or empty status hides the line with GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(status)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(status);
        } else {

            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the status on a single line, ellipsized at the given position.
     */
    public void setStatusEllipsize(TextUtils.TruncateAt where) {
        statusView.setSingleLine(true);
        statusView.setEllipsize(where);
    }

    @Override
    public void setTile(DashboardItem tile) {
        this.tile = tile;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
