/*
 * Fragment that shows dashboard categories in a vertical RecyclerView. Each list entry is either a
 * TileGroup, drawn as a grid of TileViews, or an AdItem or ExtraTile marker, drawn as an ad
 * banner. setCategories hands the list to DashboardAdapter, which picks a row type per entry,
 * starts ad loads when it creates ad rows, and rebuilds each group's tiles on every bind. The
 * fragment forwards pause, resume and destroy to the ad views it finds in its view tree, and
 * onResume queues a refresh through a Handler that reattaches the adapter. TileSelection tracks
 * long-press selection of tiles' ContentValues inside an action mode.
 */
package com.da.terminal.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.terminal.AppSettings;
import com.app.terminal.ConnectionUtils;
import com.app.terminal.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DashboardSummary extends Fragment {

    /**
     * Broadcast receiver that currently ignores everything it receives.
     */
    private class ConfigChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private RecyclerView recyclerView;

    /**
     * Raw list of mixed entries (TileGroup, AdItem, ExtraTile); it may be set before the view
     * exists, and onCreateView then passes it to the new adapter.
     */
    List categories;
    public TileSelection selection;
    protected DashboardAdapter adapter = null;
    int tileLayoutRes = R.layout.dashboard_tile;

    /**
     * A message with what 1 means refresh the adapter, and other codes are ignored. The
     * no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final FragmentActivity activity = getActivity();
                    refreshAdapter(activity);
                    break;
            }
        }
    };

    public DashboardSummary() {
        new ConfigChangeReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dashboard, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dashboard_container);
        // The layout manager reserves extra space beyond the screen, so rows just off screen are
        // laid out ahead of scrolling.
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getActivity()));

        // A "tileLayoutRes" argument replaces the default tile layout id.
        if(getArguments() != null && getArguments().containsKey("tileLayoutRes")){
            tileLayoutRes = getArguments().getInt("tileLayoutRes");
        }
        adapter = new DashboardAdapter(tileLayoutRes);
        // Applies categories given through setCategories before the view existed; if categories is
        // still null, the adapter stays empty.
        adapter.setItems(categories);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        ArrayList<View> adViews = new ArrayList<View>();
        // Ad views are found only through the content description "Ad". An AdView without it is
        // skipped here and in onPause and onResume.
        getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View adView : adViews) {
            if (adView instanceof AdView) {
                ((AdView) adView).destroy();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ArrayList<View> adViews = new ArrayList<View>();
        // Only ad views attached under the fragment's view are found, so ad rows the RecyclerView
        // keeps detached off screen are not reached.
        getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View adView : adViews) {
            if (adView instanceof AdView) {
                ((AdView) adView).pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayList<View> adViews = new ArrayList<View>();
        getView().findViewsWithText(adViews, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View adView : adViews) {
            if (adView instanceof AdView) {
                ((AdView) adView).resume();
            }
        }
        // Each call to onResume queues a refresh, coalesced with any refresh still pending.
        scheduleRefresh();
    }

    public void setSelection(TileSelection selection) {
        this.selection = selection;
    }

    /**
     * Set the categories for this dashboard.
     */
    public void setCategories(List categories) {
        // Stored even when no adapter exists yet, so onCreateView can apply it later.
        this.categories = categories;

        // With an adapter present, setItems ignores a null list and keeps the previous items, but
        // it still reports a full data change.
        if (adapter != null) {
            adapter.setItems(categories);
        }
    }

    /**
     * The count comes from the dashboard_num_columns integer resource, so it can differ by
     * configuration; onBindViewHolder applies it to every group container.
     */
    public int getNumColumns(Context context){
        final Resources resources = context.getResources();
        final int numColumns = resources.getInteger(R.integer.dashboard_num_columns);
        return numColumns;
    }

    /**
     * DashboardAdapter.onClick calls this for each tile tap, passing the TileView whose tag is its
     * DashboardItem; it does nothing here.
     */
    public void onTileClick(View view) {
    }

    /**
     * Called on a tile long press; the adapter returns true after it, so the press is consumed
     * even though this method does nothing.
     */
    public void onTileLongClick(View view) {

    }

    /**
     * Builds a TileView for one item. The title and status are resolved through the item's
     * resource-or-text getters, and the item is stored on the view.
     */
    public View createTileView(Context context, DashboardItem tile){
        final TileView tileView = new TileView(context);
        final Resources resources = context.getResources();

        // An iconRes of 0 or below leaves the layout's default icon in place.
        if(tile.iconRes > 0) {
            tileView.setIconResource(tile.iconRes, null);
        }
        tileView.setTitle(tile.getTitle(resources));
        tileView.setStatus(tile.getStatus(resources));

        tileView.setTile(tile);

        return tileView;
    }

    /**
     * Tracks tiles selected during an action mode. startSelection opens the mode when none is held
     * and appends the tile's ContentValues, and deselect removes one entry and finishes the mode
     * when the list empties. The mode's title always shows the current count.
     */
    public static class TileSelection {
        public List<ContentValues> selectedValues = new ArrayList<ContentValues>();
        public ActionMode actionMode;

        public TileSelection() {
        }

        public void startSelection(Activity activity, View view, DashboardItem tile, ActionMode.Callback callback) {
            // An action mode is started only when none is held; later selections reuse it.
            if (actionMode == null) {
                actionMode = activity.startActionMode(callback);
            }

            if (selectedValues == null) {
                selectedValues = new ArrayList<ContentValues>();
            }

            view.setPressed(true);
            // Duplicates are not checked, so selecting the same tile twice adds its values twice
            // and sets the title to 2.
            selectedValues.add(tile.values);
            actionMode.setTitle(String.valueOf(selectedValues.size()));
        }

        public void deselect(View view, ContentValues values) {
            view.setPressed(false);
            // List.remove drops the first entry equal to the values. For example, with two
            // entries, removing one sets the title to "1", and removing the last finishes the
            // action mode.
            selectedValues.remove(values);

            if (selectedValues.size() == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selectedValues.size()));
            }
        }
    }

    public void scheduleRefresh(){
        // hasMessages keeps at most one refresh queued: three calls before the handler runs lead
        // to a single refreshAdapter.
        if (!refreshHandler.hasMessages(1))
            refreshHandler.sendEmptyMessage(1);
    }

    public void refreshAdapter(Context context){
        // this turns around and calls getItemCount
        if(getView() != null){
            ((RecyclerView)getView()).setAdapter(null);
            ((RecyclerView)getView()).setAdapter(adapter);
        }
    }

    /**
     * Maps each entry of the mixed list to a row type: 2 for AdItem, 3 for ExtraTile, 1 for a
     * TileGroup whose title is empty, and 0 for a titled group. Tile views are rebuilt on every
     * bind, and their clicks go back to the fragment's hooks.
     */
    public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            View.OnClickListener, View.OnLongClickListener {
        protected List items;
        private final Resources resources;

        public DashboardAdapter(int tileLayoutRes) {
            // Resources come from the fragment's activity, so the adapter must be created while
            // the fragment is attached.
            resources = getActivity().getResources();
        }

        @Override
        public int getItemCount(){
            return items != null ? items.size() : 0;
        }

        public void setItems(List items){
            // A null list is ignored and the previous items stay, but listeners are still told
            // that everything changed.
            if(items != null){
                this.items = items;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry that is neither an AdItem nor an ExtraTile is cast to TileGroup, so other
            // entry types throw ClassCastException here.
            if(items != null) {
                Object item = items.get(position);
                if (item instanceof AdItem) {
                    return 2;
                } else if (item instanceof ExtraTile) {
                    return 3;
                } else if (TextUtils.isEmpty(((TileGroup) item).getTitle(resources))) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // An ad row inflates its layout, builds a request that carries ConnectionUtils's test
            // device ids, and starts loading when the holder is created, not when it is bound, so
            // a recycled holder keeps its ad.
            if(type == 2){
                final View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_ad,
                        parent, false);
                final AdRequest.Builder builder = new AdRequest.Builder();
                ConnectionUtils.addTestDeviceIds(builder);
                final AdRequest adRequest = builder.build();
                final AdView adView = (AdView) group.findViewById(R.id.ad);
                View placeholder = group.findViewById(R.id.placeholder);
                // The placeholder follows the ad's outcome: it is hidden once an ad loads and
                // shown in a random colour after other failures.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorcode) {
                        // error code 3 (no fill) leaves the placeholder untouched
                        if(errorcode != AdRequest.ERROR_CODE_NO_FILL){
                            placeholder.setVisibility(View.VISIBLE);
                            Random rnd = new Random();
                            // nextInt(19) yields 0 to 18, so colorPalette needs at least 19
                            // entries that Color.parseColor accepts; a new Random is made for each
                            // failure.
                            int color = Color.parseColor(AppSettings.colorPalette[rnd.nextInt(19)]);
                            placeholder.setBackgroundColor(color);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        placeholder.setVisibility(View.GONE);
                    }
                });

                adView.loadAd(adRequest);
                return new AdViewHolder(group);
            }else if(type == 3){
                final View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_ad_large,
                        parent, false);
                final AdRequest.Builder builder = new AdRequest.Builder();
                ConnectionUtils.addTestDeviceIds(builder);
                final AdRequest adRequest = builder.build();
                final AdView adView = (AdView) group.findViewById(R.id.ad);
                View placeholder = group.findViewById(R.id.placeholder);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorcode) {
                        // error code 3 (no fill) leaves the placeholder untouched
                        if(errorcode != AdRequest.ERROR_CODE_NO_FILL){
                            placeholder.setVisibility(View.VISIBLE);
                            Random rnd = new Random();
                            int color = Color.parseColor(AppSettings.colorPalette[rnd.nextInt(19)]);
                            placeholder.setBackgroundColor(color);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        placeholder.setVisibility(View.GONE);
                    }
                });

                adView.loadAd(adRequest);
                return new AdViewHolder(group);
            }else {
                View categoryView;
                RecyclerView.ViewHolder vh;
                // Type 1 gets the layout without a title and its own holder class;
                // onBindViewHolder picks the content container by holder class.
                if (type == 1) {
                    categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_category_no_title,
                            parent, false);
                    vh = new CategoryNoTitleViewHolder(categoryView);
                } else {
                    categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_category,
                            parent, false);
                    vh = new CategoryViewHolder(categoryView);
                }
                return vh;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Object item = items.get(position);

            // Ad rows need no binding, because their ads were requested when the holder was
            // created.
            if(item instanceof AdItem || item instanceof ExtraTile){
                return;
            }

            final TileGroup category = (TileGroup) items.get(position);
            final ViewGroup container;
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                categoryHolder.getTitle().setText(category.getTitle(resources));
                container = categoryHolder.getContent();
            } else {
                container = ((CategoryNoTitleViewHolder) holder).getContent();
            }

            // Old tiles are removed first, because a recycled holder still contains the tiles of
            // the group it showed before.
            container.removeAllViews();
            ((DashboardContainerView)container).setNumColumns(getNumColumns(getActivity()));

            final int tileCount = category.getTileCount();
            for (int i = 0; i < tileCount; i++) {
                final DashboardItem tile = category.getTile(i);
                final View tileView = createTileView(getActivity(), tile);

                // The tag holds the DashboardItem so the click hooks can tell which tile was
                // touched; the adapter itself listens for clicks and long clicks on every tile.
                tileView.setTag(tile);
                tileView.setOnClickListener(this);
                tileView.setOnLongClickListener(this);

                container.addView(tileView);
            }
        }

        @Override
        public void onClick(View view) {
            onTileClick(view);

        }

        @Override
        public boolean onLongClick(View view) {
            onTileLongClick(view);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        // Group Title in RecyclerView

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView title;
            private final ViewGroup content;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.category_title);
                content = (ViewGroup) itemView.findViewById(R.id.category_content);
            }

            public ViewGroup getContent() {
                return content;
            }

            public TextView getTitle() {
                return title;
            }
        }

        public class CategoryNoTitleViewHolder extends RecyclerView.ViewHolder {
            private final ViewGroup content;

            public CategoryNoTitleViewHolder(View itemView) {
                super(itemView);
                content = (ViewGroup) itemView.findViewById(R.id.category_content);
            }

            public ViewGroup getContent() {
                return content;
            }
        }

        public class AdViewHolder  extends RecyclerView.ViewHolder {
            private final AdView adView;

            public AdViewHolder(View itemView) {
                super(itemView);
                adView = (AdView) itemView.findViewById(R.id.ad);
            }
        }
    }

    /**
     * LinearLayoutManager that asks for 600 pixels of extra layout space when the default gives
     * none, so rows just off screen are created, and their ads requested, before they scroll in.
     */
    public class PreCachingLayoutManager extends LinearLayoutManager {
        public PreCachingLayoutManager(Context context) {
            super(context);
        }

        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            int s = super.getExtraLayoutSpace(state);

            // A zero default becomes 600, and a nonzero default is passed through unchanged.
            if(s == 0){
                s = 600;
            }
            return s;
        }
    }
}
