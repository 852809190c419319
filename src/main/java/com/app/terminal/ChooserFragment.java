/*
 * Shows connection targets as a tabbed pager with an optional search page, a clipboard page, a
 * history page and one page per bookmark page title. ChooserLoader checks whether the clipboard
 * holds parseable hosts and whether history has rows, and it queries the bookmark page names.
 * onLoadFinished hands that cursor to BookmarksPagerAdapter, whose LoadTabsTask turns it into the
 * tab list. The adapter creates each page fragment from its TabInfo, and each page runs its own
 * loader to build TileGroups. Tile actions travel up through HostCallbacks, and search text
 * restarts the loader with a "constraint" argument.
 */
package com.app.terminal;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ScaleGestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.da.terminal.dashboard.DashboardContainerView;
import com.da.terminal.dashboard.DashboardItem;
import com.da.terminal.dashboard.DashboardSummary;
import com.da.terminal.dashboard.ExtraTile;
import com.da.terminal.dashboard.AdItem;
import com.da.terminal.dashboard.TileGroup;
import com.da.terminal.dashboard.TileView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides hosting the pager, it is the HostCallbacks that its page fragments find through
 * getParentFragment(), and it relays most of those calls to its own callbacks. It also listens to
 * the search view, the pager, the clipboard and its own loader with id 0.
 */
public class ChooserFragment extends Fragment implements HostCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<ChooserFragment.ChooserData>, ClipboardManager.OnPrimaryClipChangedListener {

	// BEGIN: Variables declaration
	HostCallbacks callbacks;
	/**
	 * One selection object shared by every BookmarksPageFragment the adapter creates, so the
	 * selection mode started on any page is the one onPause finishes.
	 */
	DashboardSummary.TileSelection selectedTiles = new DashboardSummary.TileSelection();
	BookmarksPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	ViewPager pager;
	/**
	 * Title of the page to select again after the tab list is rebuilt. It comes from saved state,
	 * from savedPageTitle when search collapses, or from the page in view just before a rebuild,
	 * and each rebuild sets it back to null.
	 */
	CharSequence currentPage = null;
	SearchView searchView;
	/**
	 * Title of the page that was showing when search first expanded, held so that collapsing can
	 * return to it.
	 */
	CharSequence savedPageTitle;
	/**
	 * Both flags default to true and can be turned off by the fragment's arguments in onCreate; a
	 * false flag keeps that page out of every tab list.
	 */
	boolean showClipboardPage = true;
	boolean showHistoryPage = true;
	/**
	 * While true, every tab list starts with the search page at index 0, and getFragment passes
	 * the flag to new pages as "search", so those pages skip setHasOptionsMenu(true).
	 */
	boolean searchActive = false;
	Filter filter;
	/**
	 * Current search text, with an empty string stored as null so that "no query" has a single
	 * form when onQueryTextChange compares old and new text.
	 */
	String searchQuery = null;
	private EmptyStateListener emptyStateListener;
	private View emptyView;

	// END: Variables declaration

	public ChooserFragment() {
		new Runnable() {
			@Override
			public void run() {
			}
		};
	}

	/**
	 * Menu expand and collapse events are passed straight on to the host callbacks.
	 */
	@Override
	public void onMenuItemActionCollapse(MenuItem item) {
		callbacks.onMenuItemActionCollapse(item);
	}

	@Override
	public void onMenuItemActionExpand(MenuItem item) {
		callbacks.onMenuItemActionExpand(item);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * A result code of 1 carries the chosen ContentValues under the "values" extra, and they go to
	 * the host as the new values; for the handled codes, data and its extras must be non-null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case 1:
				callbacks.setValues((ContentValues) data.getExtras().get("values"));
				break;
			case 2:
				if (((ContentValues) data.getExtras().get("changes")).size() == 0) {
					((ContentValues) data.getExtras().get("values")).containsKey("_id");
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * The typed text is parsed as a URI and converted to ContentValues by ConnectionUtils. The
	 * query listener is removed first, so text changes after a submit no longer restart the loader
	 * until onCreateOptionsMenu attaches the listener again.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		ContentValues values = ConnectionUtils.fromUri(ConnectionUtils.parseUri(query));
		searchView.setOnQueryTextListener(null);
		callbacks.setValues(values);
		return true;
	}

	/**
	 * Returns true in every case, so the search view does no default handling. Example: with
	 * searchQuery null, typing "" becomes null and returns at once. Typing "ab" twice restarts the
	 * loader only the first time, because the second call finds searchQuery already equal to "ab".
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		if (TextUtils.isEmpty(newText))
			newText = null;

		if (searchQuery == null && newText == null)
			return true;

		if (searchQuery != null && searchQuery.equals(newText))
			return true;

		searchQuery = newText;

		// The loader is restarted with the new constraint only while the fragment is resumed.
		if (isResumed()) {
			// The constraint travels in the loader args, where onCreateLoader reads it back;
			// restartLoader replaces whatever load id 0 was running.
			Bundle args = new Bundle();
			args.putString("constraint", searchQuery);
			getLoaderManager().restartLoader(0, args, this);
		}
		return true;
	}

	@Override
	public boolean onClose() {
		return true;
	}

	/**
	 * Home jumps to the first page with smooth scrolling. The search item is consumed here because
	 * its expanding and collapsing are handled by the listener set in onCreateOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				pager.setCurrentItem(0, true);
				return true;
			case R.id.action_search:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Context menu item ids are used directly as page indexes, so an item with id 2 selects the
	 * third tab.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		pager.setCurrentItem(item.getItemId(), true);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Show only request tabs
		if (getArguments() != null) {
			Bundle extras = getArguments();
			// Missing keys keep the default of true.
			showClipboardPage = extras.getBoolean("showClipboardPage", true);
			showHistoryPage = extras.getBoolean("showHistoryPage", true);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.chooser_fragment, container, false);

		if (savedInstanceState != null)
			currentPage = savedInstanceState.getString("currentPage");

		// A page title saved by onSaveInstanceState is restored into currentPage above, so the
		// first tab rebuild selects that page again.
		pager = (ViewPager) content.findViewById(R.id.pager);

		// Bind also to see find page changes
		pager.addOnPageChangeListener(this);
		// The 8 dp gap between pages is converted to pixels for the current density; at a density
		// of 2.0 it becomes 16 pixels.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

		// Pages live in this fragment's child fragment manager, which is why each page's
		// getParentFragment() returns this fragment.
		pagerAdapter = new BookmarksPagerAdapter(getChildFragmentManager());

		// Pages get their menu and user-visible hint on becoming primary only while this
		// fragment's own menu is visible; setMenuVisibility keeps the flag in step later.
		pagerAdapter.setAutoSelectEnabled(isMenuVisible());

		pager.setAdapter(pagerAdapter);
		// The filter builds a tab list from a constraint, and resetFilter runs it with an empty
		// one.
		filter = pagerAdapter.getFilter();
		tabLayout = (TabLayout) content.findViewById(R.id.tabs);
		// The tab strip takes its titles from getPageTitle and follows the pager's current item.
		tabLayout.setupWithViewPager(pager);

		emptyView = content.findViewById(R.id.empty);

		return content;
	}

	/**
	 * When a parent fragment exists and is not visible to the user, this fragment marks itself not
	 * visible and adds nothing to the menu. Otherwise it inflates the menu, wires the search
	 * action view and makes this fragment the query and close listener.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (getParentFragment() != null && !getParentFragment().getUserVisibleHint()) {
			setUserVisibleHint(false);
			return;
		}
		setUserVisibleHint(true);

		inflater.inflate(R.menu.chooser_fragment, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) searchItem.getActionView();
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing ends search mode. Only when the pager shows page 0, the search page,
				// is the title saved on expand restored as the page to reselect; the saved title
				// is dropped either way. The loader restarts with a null constraint, and the
				// rebuilt tab list has no search tab because searchActive is already false.
				searchActive = false;
				callbacks.onMenuItemActionCollapse(item);

				if (pager.getCurrentItem() == 0) {
					currentPage = savedPageTitle;
				}
				savedPageTitle = null;

				Bundle args = new Bundle();
				args.putString("constraint", null);

				getLoaderManager().restartLoader(0, args, ChooserFragment.this);
				return true;
			}

			public boolean onMenuItemActionExpand(MenuItem item) {
				// The current title is saved only on the first expansion, while searchActive is
				// still false, so expanding again after the menu is recreated does not overwrite
				// it with the search page's title. searchActive becomes true after restartLoader
				// is called; the tab list is rebuilt later, when the load finishes on the main
				// thread, and by then it sees the flag set.
				callbacks.onMenuItemActionExpand(item);

				if (!searchActive && pager.getAdapter() != null && pager.getAdapter().getCount() > 0)
					savedPageTitle = pager.getAdapter().getPageTitle(pager.getCurrentItem());
				Bundle args = new Bundle();
				args.putString("constraint", searchQuery);

				getLoaderManager().restartLoader(0, args, ChooserFragment.this);

				searchActive = true;
				// The search view clears its text as it expands, also when the bar expands it again
				// after the menu is recreated: the query is put back after that.
				final String query = searchQuery;
				if (query != null)
					pager.post(() -> searchView.setQuery(query, false));
				return true;
			}
		});

		// The GO action makes the keyboard submit the typed text to onQueryTextSubmit.
		searchView.setQueryHint(getString(R.string.search_or_type_url));
		searchView.setImeOptions(EditorInfo.IME_ACTION_GO);

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
	}

	/**
	 * After the menu is recreated the search view starts iconified while search mode is still on;
	 * expanding the item again runs the expand listener, which restores the query.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (searchActive && searchView.isIconified()) {
			MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void removeObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {

	}

	@Override
	public void addObserver(TerminalActivity.TerminalTabFragment.ValuesObserver observer) {

	}

	/**
	 * The query listener is detached before delegating, as in setValues and onQueryTextSubmit, and
	 * the host's return value decides whether a page goes on to open its own editor.
	 */
	@Override
	public boolean handleValues(ContentValues values) {

		if (searchView != null)
			searchView.setOnQueryTextListener(null);

		return callbacks.handleValues(values);
	}

	@Override
	public void setValues(ContentValues values) {
		if (searchView != null)
			searchView.setOnQueryTextListener(null);

		callbacks.setValues(values);
	}

	@Override
	public ContentValues getValues() {
		return callbacks.getValues();
	}

	/**
	 * Null args make onCreateLoader fall back to searchQuery, so a clipboard change reloads with
	 * the current search. The isAdded check keeps a callback that arrives after the fragment has
	 * left its activity away from the loader manager.
	 */
	@Override
	public void onPrimaryClipChanged() {
		if (isAdded())
			getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saving the title rather than the index lets the page be found again even if a rebuilt
		// tab list puts pages at other positions; the lookup matches each page's "title" argument.
		currentPage = pager.getAdapter().getPageTitle(pager.getCurrentItem());

		outState.putString("currentPage", (String) currentPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Context context) {
		// Menu visibility is copied from the parent first. Callbacks come from the parent
		// fragment, or from the context when there is no parent; a parent that is not a
		// HostCallbacks makes the cast fail with a message naming it. The empty-state listener is
		// looked up the same way but is optional.
		super.onAttach(context);

		if (getParentFragment() != null)
			setMenuVisibility(getParentFragment().isMenuVisible());

		try {
			callbacks = (HostCallbacks) getParentFragment();
			if (callbacks == null)
				callbacks = (HostCallbacks) context;

		} catch (ClassCastException e) {
			throw new ClassCastException(getParentFragment().toString()
					+ " must implement ChooserCallbacks");
		}

		if (getParentFragment() instanceof EmptyStateListener)
			emptyStateListener = ((EmptyStateListener) getParentFragment());
		else if (getActivity() instanceof EmptyStateListener)
			emptyStateListener = ((EmptyStateListener) getActivity());
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {

		// Keeping autoSelect equal to menu visibility means a hidden chooser does not switch menus
		// on for whichever page becomes primary.
		if (pagerAdapter != null)
			pagerAdapter.setAutoSelectEnabled(menuVisible);

		// When becoming visible with a known primary page, only that page gets its menu; in every
		// other case, hiding included, each child fragment gets the same value.
		if (pagerAdapter != null && menuVisible && pagerAdapter.getCurrentFragment() != null) {
			pagerAdapter.getCurrentFragment().setMenuVisibility(menuVisible);
		} else {
			for (Fragment f : getChildFragmentManager().getFragments()) {
				f.setMenuVisibility(menuVisible);
			}
		}
		super.setMenuVisibility(menuVisible);
	}

	@Override
	public void onResume() {
		super.onResume();
		((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any open selection mode is finished when the fragment pauses, and the clipboard listener
		// registered in onResume() is removed.
		if (selectedTiles.actionMode != null)
			selectedTiles.actionMode.finish();
		((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports this fragment's class name as the current screen to Firebase Analytics each time
		// it starts.
		FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), ChooserFragment.class.getName(), null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each level that forwards a request appends its own tag to the "onActivityResultFragmentPath"
	 * list, so the list names the fragments the request passed through. Example: GridFragment
	 * sends [its tag, its page's tag], and this method adds "chooser" before handing the intent to
	 * the host.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		ArrayList<CharSequence> path = intent.getCharSequenceArrayListExtra("onActivityResultFragmentPath");

		if (path == null)
			path = new ArrayList<>();

		path.add("chooser");

		intent.putCharSequenceArrayListExtra("onActivityResultFragmentPath", path);
		callbacks.startActivityForResult(intent, requestCode);
	}

	public void resetFilter(boolean collapseTabs) {

		// An empty constraint matches every shown clipboard and history page and every bookmark
		// page in the cursor.
		filter.filter("");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loader 0 starts once the activity exists; query changes, search expand and collapse, and
		// clipboard changes restart the same id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public ChooserLoader onCreateLoader(int id, Bundle args) {
		// With null args, as from initLoader and clipboard changes, the loader uses searchQuery;
		// otherwise it uses the "constraint" arg, which may itself be null. The optional
		// "selection" argument is an extra SQL condition joined to the loader's queries.
		return new ChooserLoader(getActivity(), args == null ? searchQuery : args.getString("constraint"), showClipboardPage, showHistoryPage, getArguments() == null ? null : getArguments().getString("selection"));
	}

	@Override
	public void onLoadFinished(Loader<ChooserData> loader, ChooserData data) {
		// The flags are set before swapCursor because the LoadTabsTask it starts reads them to
		// decide whether clipboard and history tabs appear. The old cursor is closed unless the
		// loader handed back the same object, which would mean closing the cursor now in use.
		pagerAdapter.setClipboardEnabled(data.hasClipboard);
		pagerAdapter.setHistoryEnabled(data.hasHistory);
		Cursor oldCursor = pagerAdapter.swapCursor(data.cursor);
		if (oldCursor != null && oldCursor != data.cursor)
			oldCursor.close();
	}

	@Override
	public void onLoaderReset(Loader<ChooserData> loader) {
	}

	public interface EmptyStateListener {
		void onEmptyStateChanged(boolean empty);
	}

	/**
	 * Result of one ChooserLoader run: the bookmark pages cursor, left open for the adapter, and
	 * whether the clipboard and history pages have anything to show.
	 */
	public static class ChooserData {
		Cursor cursor;
		boolean hasClipboard = false;
		boolean hasHistory = false;
	}

	public static class ChooserLoader extends AsyncTaskLoader<ChooserData> {
		/**
		 * Registered on each result cursor, so a change to the bookmark pages data makes the
		 * loader load again.
		 */
		final Loader<ChooserData>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
		/**
		 * Non-null only while a provider query runs; it is set and cleared under the loader's lock
		 * so cancelLoadInBackground can cancel it from another thread.
		 */
		CancellationSignal cancellationSignal;
		String query;
		boolean showClipboard;
		boolean showHistory;
		ClipboardManager clipboard;
		private String selection;

		ChooserLoader(Context context, CharSequence query, boolean showClipboard, boolean showHistory, String selection) {
			super(context);

			this.showClipboard = showClipboard;
			this.showHistory = showHistory;

			// Lowercased once here because the clipboard and history checks use case-sensitive
			// contains against lowercase words.
			if (query != null)
				this.query = query.toString().toLowerCase();

			this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			this.selection = selection;
		}

		@Override
		public ChooserData loadInBackground() {

			ChooserData data = new ChooserData();

			// check clipboard
			if (showClipboard) {
				// The clipboard counts only when there is no query or the query is part of the
				// word "clipboard" ("clip" and "board" match, "x" does not), and the first clip
				// item has text. At most 10 * 1024 = 10240 characters reach parseHosts, and the
				// page is enabled when at least one host parses.
				if ((TextUtils.isEmpty(query) || "clipboard".contains(query)) && clipboard.hasPrimaryClip()
						&& clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
					String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
					String sub = clip.length() > 10 * 1024 ? clip.substring(0, 10 * 1024) : clip;
					ArrayList<ContentValues> values = ConnectionUtils.parseHosts(sub);
					if (values.size() > 0)
						data.hasClipboard = true;
				}
			}

			// check history
			if (showHistory) {
				// History follows the same rule with the word "history". The cancellation check
				// and the new signal share one synchronized block so a cancel cannot fall between
				// them.
				if ((TextUtils.isEmpty(query) || "history".contains(query))) {
					synchronized (this) {
						if (isLoadInBackgroundCanceled()) {
							throw new OperationCanceledException();
						}
						cancellationSignal = new CancellationSignal();
					}
					try {
						// This query only tests whether rows exist, so the cursor is closed at
						// once; the optional selection filters the rows counted.
						Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
								Uri.parse("content://com.da.terminal.provider/history"), null, selection, null, null, cancellationSignal);

						if (cursor != null) {
							if (cursor.getCount() > 0)
								data.hasHistory = true;
							cursor.close();
						}
					} finally {
						synchronized (this) {
							cancellationSignal = null;
						}
					}
				}
			}

			// Checked again before the second query, so a load cancelled during the history step
			// stops here with OperationCanceledException.
			synchronized (this) {
				if (isLoadInBackgroundCanceled()) {
					throw new OperationCanceledException();
				}
				cancellationSignal = new CancellationSignal();
			}

			try {
				Cursor cursor;
				// Without a query every page row is returned; with one, the page column must
				// contain it, ignoring case. Example: query "wo" binds "%wo%", and a selection is
				// joined with " AND ".
				if (TextUtils.isEmpty(query))
					cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/bookmarks/pages"), null, selection, null, null, cancellationSignal);
				else {
					cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/bookmarks/pages"), null, "lower(page) like lower(?)" +
									(selection == null ? "" : " AND " + selection),
							new String[]{"%" + query + "%"}, null, cancellationSignal);
				}

				// On success the cursor stays open here; it reaches the adapter through
				// onLoadFinished, which closes the previous one.
				data.cursor = cursor;

				if (data.cursor != null) {
					// Calling getCount fills the cursor window on the background thread instead of
					// the main thread. If that or the observer registration throws, the cursor is
					// closed before the exception goes on.
					try {
						// Ensure the cursor window is filled
						data.cursor.getCount();
						data.cursor.registerContentObserver(observer);
					} catch (RuntimeException ex) {
						data.cursor.close();
						throw ex;
					}
				}
			} finally {
				synchronized (this) {
					cancellationSignal = null;
				}
			}

			return data;
		}

		@Override
		public void deliverResult(ChooserData data) {
			// A result that arrives while the loader is stopped is dropped rather than delivered.
			if (isStarted()) {
				// The Loader is in a started state, so we can
				// deliver the results
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			// Every start forces a fresh load; no earlier result is kept to deliver again.
			forceLoad();
		}

		@Override
		public void cancelLoadInBackground() {
			super.cancelLoadInBackground();

			// Cancels a provider query in progress; between queries the signal is null and the
			// isLoadInBackgroundCanceled checks end the load instead.
			synchronized (this) {
				if (cancellationSignal != null) {
					cancellationSignal.cancel();
				}
			}

		}

	}

	/**
	 * Search tab: builds the clipboard, history and bookmark groups that match the "constraint"
	 * argument and shows them as tile groups. Clicks and long clicks go to the HostCallbacks found
	 * on attach.
	 */
	public static class SearchPageFragment extends DashboardSummary implements LoaderManager.LoaderCallbacks<Map<String, TileGroup>> {

		HostCallbacks callbacks = null;

		public SearchPageFragment() {
			super();

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = super.onCreateView(inflater, container, savedInstanceState);
			// 82 dp of bottom padding; at a density of 2.0 that is 164 pixels.
			view.setPaddingRelative(0, 0, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, getResources().getDisplayMetrics())));

			Bundle args = new Bundle();
			args.putString("constraint", getArguments().getString("constraint"));
			// initLoader reuses an existing loader with id 0, so the constraint is read from the
			// arguments only when the loader is first created.
			getLoaderManager().initLoader(0, args, this);
			return view;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				// Same lookup as the chooser's: the parent fragment when there is one, otherwise
				// the hosting context.
				callbacks = (HostCallbacks) getParentFragment();
				if (callbacks == null)
					callbacks = (HostCallbacks) context;

			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement ChooserCallbacks");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			menu.findItem(R.id.action_search);
		}

		@Override
		public SearchLoader onCreateLoader(int id, Bundle args) {
			// Args are read without a null check here; onCreateView always supplies them.
			return new SearchLoader(getActivity(), this, args.getString("constraint"), getArguments() == null ? null : getArguments().getString("selection"));
		}

		@Override
		public void onLoadFinished(Loader<Map<String, TileGroup>> loader, Map<String, TileGroup> data) {
			// Groups come out in the map's iteration order; android.util.ArrayMap orders its keys
			// by hash, not by insertion.
			setCategories(new ArrayList<>(data.values()));
		}

		@Override
		public void onLoaderReset(Loader<Map<String, TileGroup>> loader) {
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

		@Override
		public void onTileClick(View view) {
			// Clicking a tile hands its ContentValues to the host unchanged.
			DashboardItem item = ((DashboardContainerView.TileContainerView) view).getTile();

			if (callbacks != null)
				callbacks.setValues(item.values);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null)
				getArguments().getString("selection", "");

			// The "search" flag set by getFragment decides whether this page adds a menu;
			// getArguments() is used here without a null check, so the fragment must have
			// arguments.
			if (!getArguments().getBoolean("search")) {
				setHasOptionsMenu(true);
			}
		}

		@Override
		public void onTileLongClick(View view) {

			DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

			DashboardItem item = tileView.getTile();

			// The host can take over a long click by returning true from handleValues; otherwise
			// the tile's extras and values open ValuesActivity with "save_on_dismiss" set. The
			// request goes through callbacks.startActivityForResult so the chooser can add itself
			// to the result path.
			if (callbacks != null && callbacks.handleValues(item.values))
				return;

			Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);

			intent.putExtras(tileView.getTile().extras);
			intent.putExtra("values", item.values);
			intent.putExtra("save_on_dismiss", true);

			callbacks.startActivityForResult(intent, 0);
		}

		/**
		 * Loads search results as a map from group title to TileGroup: one group for clipboard
		 * hosts, one for history matches and one per matching bookmark page.
		 */
		public static class SearchLoader extends AsyncTaskLoader<Map<String, TileGroup>> {
			final Loader<Map<String, TileGroup>>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
			Context context;
			CharSequence query;
			CancellationSignal cancellationSignal;
			Map<String, TileGroup> results;
			ClipboardManager clipboard;
			private String selection;

			SearchLoader(Context context, Fragment fragment, CharSequence query, String selection) {
				super(context);
				this.context = context;
				this.query = query;
				this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				this.selection = selection;

			}

			@Override
			public Map<String, TileGroup> loadInBackground() {

				results = new ArrayMap<>();

				// With no query the result is an empty map rather than null, so the page shows no
				// groups.
				if (TextUtils.isEmpty(query)) return results;

				// check clipboard
				if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
					// Unlike in ChooserLoader, every clipboard host is listed here whatever the
					// query, and each tile's extras carry only its protocol.
					String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
					String sub = clip.length() > 10 * 1024 ? clip.substring(0, 10 * 1024) : clip;
					ArrayList<ContentValues> values = ConnectionUtils.parseHosts(sub);

					TileGroup group = new TileGroup();
					group.title = context.getString(R.string.clipboard);
					for (ContentValues v : values) {
						Bundle extras = new Bundle();

						extras.putString("protocol", v.getAsString("protocol"));

						group.addTile(ConnectionUtils.toDashboardItem(v, extras));
					}
					if (group.getTileCount() > 0)
						results.put((String) group.title, group);
				}

				synchronized (this) {
					if (isLoadInBackgroundCanceled()) {
						throw new OperationCanceledException();
					}
					cancellationSignal = new CancellationSignal();
				}

				try {
					// History rows match when name, host or login contains the query, ignoring
					// case, with the highest rowid first. The same "%query%" pattern is bound
					// three times, once per column.
					Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/history"), null, "(lower(name) like lower(?) or lower(host) like lower(?) or lower(login) like lower(?))"
									+ (selection == null ? "" : " AND " + selection),
							new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"}, "rowid DESC", cancellationSignal);

					if (cursor != null) {
						try {
							// Ensure the cursor window is filled
							cursor.getCount();
							cursor.registerContentObserver(observer);
							// Resets to before the first row so the loop visits every row.
							cursor.moveToPosition(-1);
							TileGroup group = new TileGroup();
							group.title = context.getString(R.string.history);
							while (cursor.moveToNext()) {

								Bundle extras;

								Bundle bookmarkInfo = new Bundle();
								// Each tile's extras carry the row's _id and protocol next to the
								// item ConnectionUtils builds from the cursor.
								bookmarkInfo.putInt("_id",
										cursor.getInt(cursor.getColumnIndex("_id")));
								extras = new Bundle();

								String protocol = cursor.getString(cursor.getColumnIndex("protocol"));

								extras.putAll(bookmarkInfo);
								extras.putString("protocol", protocol);

								group.addTile(ConnectionUtils.cursorToDashboardItem(cursor, extras));
							}
							if (group.getTileCount() > 0)
								results.put((String) group.title, group);
						} catch (RuntimeException ex) {
							cursor.close();
							throw ex;
						}
						cursor.close();
					}
				} finally {
					synchronized (this) {
						cancellationSignal = null;
					}
				}

				synchronized (this) {
					if (isLoadInBackgroundCanceled()) {
						throw new OperationCanceledException();
					}
					cancellationSignal = new CancellationSignal();
				}

				try {
					// Bookmarks are sorted by page so rows of one page arrive together, and a
					// group is closed whenever the page name changes. Example: pages A, A, B give
					// group A with two tiles, stored when B appears, and group B, stored after the
					// loop.
					Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/bookmarks"), null, "(lower(name) like lower(?) or lower(host) like lower(?) or lower(login) like lower(?))"
									+ (selection == null ? "" : " AND " + selection),
							new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"}, "page ASC", cancellationSignal);

					if (cursor != null) {
						try {
							// Ensure the cursor window is filled
							cursor.getCount();
							cursor.registerContentObserver(observer);
							cursor.moveToPosition(-1);
							TileGroup group = new TileGroup();
							while (cursor.moveToNext()) {

								String page = cursor.getString(cursor.getColumnIndex("page"));

								if (group.title == null)
									group.title = page;
								else if (!group.title.equals(page)) {
									if (group.getTileCount() > 0)
										results.put((String) group.title, group);
									group = new TileGroup();
									group.title = page;
								}

								Bundle extras;

								Bundle bookmarkInfo = new Bundle();
								bookmarkInfo.putInt("_id",
										cursor.getInt(cursor.getColumnIndex("_id")));
								extras = new Bundle();

								String protocol = cursor.getString(cursor.getColumnIndex("protocol"));

								extras.putAll(bookmarkInfo);
								extras.putString("protocol", protocol);

								group.addTile(ConnectionUtils.cursorToDashboardItem(cursor, extras));
							}

							if (group.getTileCount() > 0)
								results.put((String) group.title, group);
						} catch (RuntimeException ex) {
							cursor.close();
							throw ex;
						}
						cursor.close();
					}
				} finally {
					synchronized (this) {
						cancellationSignal = null;
					}
				}

				return results;
			}

			@Override
			public void deliverResult(Map<String, TileGroup> data) {
				if (isStarted()) {
					// The Loader is in a started state, so we can
					// deliver the results
					super.deliverResult(data);
				}
			}

			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public void cancelLoadInBackground() {
				super.cancelLoadInBackground();

				synchronized (this) {
					if (cancellationSignal != null) {
						cancellationSignal.cancel();
					}
				}

			}
		}
	}

	/**
	 * Clipboard tab: shows the hosts parsed from the clipboard text as tiles, with ad items
	 * appended by its loader when ads are shown.
	 */
	public static class ClipboardPageFragment extends DashboardSummary implements LoaderManager.LoaderCallbacks<List<TileGroup>> {

		HostCallbacks callbacks = null;

		public ClipboardPageFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				callbacks = (HostCallbacks) getParentFragment();

				if (callbacks == null)
					callbacks = (HostCallbacks) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement ChooserCallbacks");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Adds its own menu only while the chooser is visible to the user; the parent fragment
			// must be set.
			if (!getParentFragment().getUserVisibleHint()) {
				setUserVisibleHint(false);
				return;
			}

			setUserVisibleHint(true);
			inflater.inflate(R.menu.bookmarks_clipboard, menu);
		}

		@Override
		public ClipboardLoader onCreateLoader(int id, Bundle args) {
			return new ClipboardLoader(getActivity(), this);
		}

		@Override
		public void onLoadFinished(Loader<List<TileGroup>> loader, List<TileGroup> groups) {
			// The list may be null when the clipboard text held no hosts; it is passed on as it
			// is.
			setCategories(groups);
		}

		@Override
		public void onLoaderReset(Loader<List<TileGroup>> loader) {
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Loader 0 starts once the activity exists, and each start of the loader reads the
			// clipboard again.
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null)
				getArguments().getString("selection", "");

			if (!getArguments().getBoolean("search")) {
				setHasOptionsMenu(true);
			}
		}

		@Override
		public void onTileClick(View view) {
			DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

			DashboardItem item = tileView.getTile();

			if (callbacks != null)
				callbacks.setValues(item.values);
		}

		@Override
		public void onTileLongClick(View view) {

			DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

			DashboardItem item = tileView.getTile();

			if (callbacks != null && callbacks.handleValues(item.values))
				return;

			Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);

			intent.putExtras(tileView.getTile().extras);
			intent.putExtra("values", tileView.getTile().values);
			intent.putExtra("save_on_dismiss", true);

			callbacks.startActivityForResult(intent, 0);
		}

		@Override
		public View createTileView(Context context, DashboardItem item) {

			ChooserTileView tile = new ChooserTileView(context);

			// A missing protocol falls back to "ssh", which picks the 24 dp icon from SchemeInfo.
			// The title is the host plus ":port" when a port is present, so host h with port 22
			// gives "h:22".
			String color = item.values.getAsString("color");

			String protocol;

			if (item.values.getAsString("protocol") == null)
				protocol = "ssh";
			else
				protocol = item.values.getAsString("protocol");

			tile.loadIcon(SchemeInfo.getIconRes24(protocol), item.values.getAsString("icon") != null ?
					Uri.parse(item.values.getAsString("icon")) : null, color);

			if (!protocol.equalsIgnoreCase("ssh"))
				tile.setStatus(null);
			tile.setTitle(item.values.getAsString("host")
					+ (item.values.containsKey("port") ? ":" + item.values.getAsString("port") : ""));
			// The status line shows the "_uri" value; the status view is held to one line and
			// scrolls as a marquee when too long.
			tile.setStatus(item.values.getAsString("_uri"));

			tile.setTile(item);

			((TextView) tile.findViewById(R.id.status)).setSingleLine(true);
			((TextView) tile.findViewById(R.id.status)).setMaxLines(3);
			((TextView) tile.findViewById(R.id.status)).setEllipsize(TextUtils.TruncateAt.MARQUEE);

			return tile;

		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// A configuration change schedules a refresh of the tiles through DashboardSummary.
			scheduleRefresh();
		}

		/**
		 * Builds the clipboard page's list: one untitled group holding every host parsed from the
		 * clipboard, followed by ad items when ads are shown.
		 */
		public static class ClipboardLoader extends AsyncTaskLoader<List<TileGroup>> {
			CancellationSignal cancellationSignal;
			ClipboardManager clipboard;
			List items;

			ClipboardLoader(Context context, Fragment fragment) {
				super(context);
				new ForceLoadContentObserver();

				this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			}

			@Override
			public List<TileGroup> loadInBackground() {

				items = new ArrayList<>();
				// check clipboard
				if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
					String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
					String sub = clip.length() > 10 * 1024 ? clip.substring(0, 10 * 1024) : clip;
					List<ContentValues> values = ConnectionUtils.parseHosts(sub);

					// Text that yields no hosts returns null, skipping the ad items; no text clip
					// at all gives an empty list that still gets them.
					if (values.size() == 0)
						return null;

					TileGroup group = new TileGroup();

					items.add(group);

					for (ContentValues v : values) {
						Bundle extras = new Bundle();

						group.addTile(ConnectionUtils.toDashboardItem(v, extras));
					}
				}

				// At most one group exists here, so with ads shown the first branch always runs
				// and only an ExtraTile is appended; the other branches matter for the history and
				// bookmark loaders.
				if (AppSettings.adsShown) {

				if (items.size() < 2) {
					items.add(new ExtraTile());
				}
				else if (items.size() == 2) {
					items.add(1, new AdItem());
					items.add(3, new ExtraTile());
				} else {
					items.add(1, new AdItem());
					items.add(3, new AdItem());
					items.add(5, new ExtraTile());
				}
			}
				return items;
			}

			@Override
			public void deliverResult(List<TileGroup> data) {
				if (isStarted()) {
					// The Loader is in a started state, so we can
					// deliver the results
					super.deliverResult(data);
				}
			}

			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public void cancelLoadInBackground() {
				super.cancelLoadInBackground();

				synchronized (this) {
					if (cancellationSignal != null) {
						cancellationSignal.cancel();
					}
				}
			}

		}
	}

	/**
	 * History tab: lists past connections grouped by calendar day, with a menu item that clears
	 * the history.
	 */
	public static class HistoryPageFragment extends DashboardSummary implements LoaderManager.LoaderCallbacks<List<TileGroup>> {

		HostCallbacks callbacks = null;

		public HistoryPageFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				callbacks = (HostCallbacks) getParentFragment();

				if (callbacks == null)
					callbacks = (HostCallbacks) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement ChooserCallbacks");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			if (!getParentFragment().getUserVisibleHint()) {
				setUserVisibleHint(false);
				return;
			}

			setUserVisibleHint(true);
			inflater.inflate(R.menu.bookmarks_history, menu);
		}

		@Override
		public HistoryLoader onCreateLoader(int id, Bundle args) {
			return new HistoryLoader(getActivity(), this, getArguments() == null ? null : getArguments().getString("selection"));
		}

		@Override
		public void onLoadFinished(Loader<List<TileGroup>> loader, List<TileGroup> groups) {
			setCategories(groups);
		}

		@Override
		public void onLoaderReset(Loader<List<TileGroup>> loader) {

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
				case R.id.menu_clear_history:
					// Clearing runs in ClearHistoryTask, off the main thread.
					new ClearHistoryTask(getActivity()).execute();

					return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onTileClick(View view) {
			DashboardItem item = ((DashboardContainerView.TileContainerView) view).getTile();

			// Null entries are removed from the history values before they reach the host, here
			// and in the long click.
			if (callbacks != null)
				callbacks.setValues(ProfileValues.withoutNullValues(item.values, false));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null)
				getArguments().getString("selection", "");

			if (!getArguments().getBoolean("search")) {
				setHasOptionsMenu(true);
			}
		}

		@Override
		public void onTileLongClick(View view) {

			DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

			DashboardItem item = tileView.getTile();

			if (callbacks != null && callbacks.handleValues(item.values))
				return;

			Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);

			intent.putExtras(tileView.getTile().extras);
			intent.putExtra("values", ProfileValues.withoutNullValues(tileView.getTile().values, false));
			intent.putExtra("save_on_dismiss", true);

			callbacks.startActivityForResult(intent, 0);
		}

		@Override
		public View createTileView(Context context, DashboardItem item) {

			ChooserTileView tile = new ChooserTileView(context);

			context.getResources();

			String color = item.values.getAsString("color");

			String protocol;

			if (item.values.getAsString("protocol") == null)
				protocol = "ssh";
			else
				protocol = item.values.getAsString("protocol");

			tile.loadIcon(SchemeInfo.getIconRes24(protocol), Uri.parse(item.values.getAsString("icon") == null ?
					"" : item.values.getAsString("icon")), color);

			if (!protocol.equalsIgnoreCase("ssh"))
				tile.setStatus(null);
			// Title and status come from the DashboardItem that ConnectionUtils built from the
			// history row.
			tile.setTitle(item.title);
			tile.setStatus(item.status);
			tile.setTile(item);


			return tile;

		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			scheduleRefresh();
		}

		/**
		 * Loads the history rows, highest rowid first, into one TileGroup per day, with ad items
		 * mixed in when ads are shown.
		 */
		public static class HistoryLoader extends AsyncTaskLoader<List<TileGroup>> {
			Context context;
			CancellationSignal cancellationSignal;
			List items;
			private String selection;

			HistoryLoader(Context context, Fragment fragment, String selection) {
				super(context);
				new ForceLoadContentObserver();
				this.context = context;
				this.selection = selection;
			}

			@Override
			public List<TileGroup> loadInBackground() {

				items = new ArrayList<>();

				synchronized (this) {
					if (isLoadInBackgroundCanceled()) {
						throw new OperationCanceledException();
					}
					cancellationSignal = new CancellationSignal();
				}

				try {
					Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/history"), null, selection, null, "rowid DESC", cancellationSignal);

					// No cursor or no rows gives a null result, which the page passes to
					// setCategories.
					if (cursor == null || cursor.getCount() == 0) {
						if (cursor != null)
							cursor.close();
						return null;
					}

					try {
						// Ensure the cursor window is filled
						cursor.getCount();
						cursor.moveToPosition(-1);

						Map<Long, TileGroup> groups = new ArrayMap<>();

						while (cursor.moveToNext()) {

							Calendar calendar = Calendar.getInstance();

							// The timestamp is cut down to local midnight to make a per-day key.
							// Example: a row at 14:35:12.250 gets the key for 00:00:00.000 on the
							// same day, shared with every other row of that day.
							calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("_timestamp")));

							calendar.set(Calendar.HOUR_OF_DAY, 0);

							calendar.clear(Calendar.MINUTE);
							calendar.clear(Calendar.SECOND);
							calendar.clear(Calendar.MILLISECOND);

							TileGroup group = new TileGroup();
							// A day seen for the first time gets a new group titled with its
							// formatted date, so groups appear in the order of their first rows,
							// which follows rowid descending.
							if (!groups.containsKey(calendar.getTimeInMillis())) {
								group = new TileGroup();

								calendar.getTimeInMillis();
								group.title = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);

								groups.put(calendar.getTimeInMillis(), group);
								items.add(group);
							} else {
								group = groups.get(calendar.getTimeInMillis());
							}

							Bundle extras = new Bundle();
							group.addTile(ConnectionUtils.cursorToDashboardItem(cursor, extras));
						}

					} catch (RuntimeException ex) {
						cursor.close();
						throw ex;
					}
					cursor.close();
				} finally {
					synchronized (this) {
						cancellationSignal = null;
					}
				}

				// Ad items are inserted by index into the group list. Example: one group gives
				// [g0, Extra]; two give [g0, Ad, g1, Extra]; three give [g0, Ad, g1, Ad, g2,
				// Extra]; with four, g3 ends up after the ExtraTile at index 5.
				if (AppSettings.adsShown) {
					if (items.size() < 2) {
						items.add( new ExtraTile());
					}
					else if (items.size() == 2) {
						items.add(1, new AdItem());
						items.add(3, new ExtraTile());
					} else {
						items.add(1, new AdItem());
						items.add( 3, new AdItem());
						items.add(5, new ExtraTile());
					}
				}
				return items;
			}

			@Override
			public void deliverResult(List<TileGroup> data) {
				if (isStarted()) {
					// The Loader is in a started state, so we can
					// deliver the results
					super.deliverResult(data);
				}
			}

			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public void cancelLoadInBackground() {
				super.cancelLoadInBackground();

				synchronized (this) {
					if (cancellationSignal != null) {
						cancellationSignal.cancel();
					}
				}
			}

		}
	}

	/**
	 * One bookmark page, named by its "title" argument. Its loader groups that page's bookmarks
	 * and the result goes to a list child and a grid child held in a ViewAnimator; the "pageMode"
	 * preference picks the displayed child, and pinching or the menu_list item changes it.
	 */
	public static class BookmarksPageFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<List<TileGroup>> {

		List pages;
		ListFragment listFragment = null;
		GridFragment gridFragment = null;
		View animator;

		HostCallbacks callbacks = null;
		DashboardSummary.TileSelection selectedTiles;

		public BookmarksPageFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.bookmarks_page, container, false);

			animator = view.findViewById(R.id.animator);

			GestureDetectorLayout content = (GestureDetectorLayout) view.findViewById(R.id.content);
			// Pinching out stores pageMode 0 and pinching in stores 1; the preference listener
			// then switches the displayed child. A factor of exactly 1 changes nothing.
			content.setOnGestureListener(new ScaleListener() {
				@Override
				public void onScale(float scale) {

					SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

					if (scale > 1)
						preferences.edit().putInt("pageMode", 0).apply();
					else if (scale < 1)
						preferences.edit().putInt("pageMode", 1).apply();
					else
						return;
				}
			});

			// Both children come from the layout and must be present. They get the host callbacks,
			// and groups loaded before the view existed are applied now.
			listFragment = (ListFragment) getChildFragmentManager().findFragmentById(R.id.list);
			gridFragment = (GridFragment) getChildFragmentManager().findFragmentById(R.id.grid);

			listFragment.setCallbacks(callbacks);
			gridFragment.setCallbacks(callbacks);


			if (pages != null) {

				listFragment.setCategories(pages);
				gridFragment.setCategories(pages);
			}

			// Only the list child takes part in selection.
			listFragment.setSelection(selectedTiles);

			return view;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				callbacks = (HostCallbacks) getParentFragment();
				if (callbacks == null)
					callbacks = (HostCallbacks) context;

			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement ChooserCallbacks");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			if (!getParentFragment().getUserVisibleHint()) {
				setUserVisibleHint(false);
				return;
			}

			setUserVisibleHint(true);
			inflater.inflate(R.menu.bookmarks_page, menu);
		}

		@Override
		public BookmarksLoader onCreateLoader(int id, Bundle args) {
			// The loader reads this fragment's "title" argument to choose which page to load.
			return new BookmarksLoader(getActivity(), this, getArguments() == null ? null : getArguments().getString("selection"));
		}

		@Override
		public void onLoadFinished(Loader<List<TileGroup>> loader, List<TileGroup> groups) {
			setItems(groups);
		}

		@Override
		public void onLoaderReset(Loader<List<TileGroup>> loader) {
		}

		public void setSelectedTiles(DashboardSummary.TileSelection selectedTiles) {
			// Stored so that a list created later still gets the selection in onCreateView.
			this.selectedTiles = selectedTiles;

			if (listFragment != null)
				listFragment.setSelection(selectedTiles);
		}

		public void setItems(List groups) {

			// Kept in pages for the same reason: a result can arrive before or after the child
			// fragments exist.
			pages = groups;

			if (listFragment != null)
				listFragment.setCategories(pages);

			if (gridFragment != null)
				gridFragment.setCategories(pages);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			getLoaderManager().initLoader(0, null, BookmarksPageFragment.this);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {

			SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

			MenuItem item = menu.findItem(R.id.menu_list);

			if (item != null) {
				// pageMode 0 shows menu_list checked and 1 unchecked; with no stored value the
				// default is 1.
				int pageMode = preferences.getInt("pageMode", 1);

				switch (pageMode) {
					case 0:
						item.setChecked(true);
						break;
					case 1:
						item.setChecked(false);
						break;
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
				case R.id.menu_list:

					SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

					// The item's checked state is flipped and stored; the preference listener, not
					// this method, changes the displayed child.
					if (item.isChecked()) {
						item.setChecked(false);

						preferences.edit().putInt("pageMode", 1).apply();

					} else {
						item.setChecked(true);

						preferences.edit().putInt("pageMode", 0).apply();
					}
					return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The "search" flag is read before the null check, so arguments must be present.
			if (!getArguments().getBoolean("search")) {
				setHasOptionsMenu(true);
			}

			if (getArguments() != null)
				getArguments().getString("selection", "");

			// The listener registered here is removed in onDestroy().
			getActivity().getPreferences(Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		}

		public void showPage(int page) {
			((ViewAnimator) animator).setDisplayedChild(page);
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);


			// The displayed child is set from the preference each time view state is restored, so
			// a recreated view matches the stored mode.
			showPage(getActivity().getPreferences(Context.MODE_PRIVATE).getInt("pageMode", 1));
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Any pageMode other than 0 shows child 1.
			if (key.equalsIgnoreCase("pageMode")) {
				int pageMode = sharedPreferences.getInt("pageMode", 1);

				switch (pageMode) {
					case 0:
						showPage(0);
						break;
					default:
						showPage(1);
						break;
				}
			}

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			getActivity().getPreferences(Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Passes touches to its children until a pinch starts, then takes the stream. When the
		 * pinch ends it reports the factor from the last scale step to the ScaleListener.
		 */
		public static class GestureDetectorLayout extends FrameLayout {

			boolean scaling = false;
			private float scaleFactor = 1.f;

			ScaleListener gestureListener = null;
			ScaleGestureDetector scaleDetector;

			public GestureDetectorLayout(Context context) {
				this(context, null);
			}

			public GestureDetectorLayout(Context context, AttributeSet attrs) {
				this(context, attrs, 0);
			}

			public GestureDetectorLayout(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);

				scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// getScaleFactor is the change since the previous event, not over the
						// whole gesture; only the value from the last step is reported, so a final
						// step of 1.02 counts as pinching out.
						scaleFactor = detector.getScaleFactor();
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						scaling = true;
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// gestureListener is called without a null check, so it has to be set
						// before any pinch ends.
						gestureListener.onScale(scaleFactor);
						scaling = false;
					}
				});
				// Quick scale is off, so a double tap followed by a drag does not count as a
				// pinch.
				ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector, false);

			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {

				scaleDetector.onTouchEvent(ev);

				// Every event reaches the detector; once a pinch has begun, returning true takes
				// later events away from the children.
				return scaling;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {

				scaleDetector.onTouchEvent(event);

				// Returning true keeps events coming to the detector for the rest of the gesture.
				return true;
			}

			public void setOnGestureListener(ScaleListener gestureListener) {
				this.gestureListener = gestureListener;
			}
		}

		/**
		 * Grid tile showing an icon and a title; the DashboardItem is kept in the view's tag.
		 */
		public static class PagedViewIcon extends FrameLayout implements DashboardContainerView.TileContainerView {

			private int columnSpan = 1;
			private ImageView icon;
			private TextView title;

			public PagedViewIcon(Context context) {
				this(context, null);
			}

			public PagedViewIcon(Context context, AttributeSet attrs) {
				super(context, attrs);

				View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tile_icon, this);
				icon = (ImageView) view.findViewById(R.id.icon);
				title = (TextView) view.findViewById(R.id.title);
				setFocusable(true);
			}

			@Override
			public void loadIcon(int iconRes, Uri uri, String color) {

				// The load callback holds the icon only weakly, so a finished load does not keep a
				// discarded view alive and is ignored once the view is gone.
				final WeakReference<ImageView> iconReference = new WeakReference<>(icon);

				if (uri != null) {
					Drawable drawable = icon.getDrawable();

					// Stop a pending load before replacing the drawable
					if (drawable instanceof UriLevelDrawable)
						((UriLevelDrawable) drawable).cancelLoad();

					// android.resource URIs are set directly; other URIs load through
					// UriLevelDrawable, which is given iconRes and hands the loaded drawable back
					// through the callback.
					if ("android.resource".equals(uri.getScheme()))
						icon.setImageURI(uri);
					else
						icon.setImageDrawable(new UriLevelDrawable(getContext(), iconRes, uri, new UriLevelDrawable.LoadCallback() {
							@Override
							public void onLoaded(Drawable loaded) {
								if (iconReference != null && iconReference.get() != null && loaded != null)
									iconReference.get().setImageDrawable(loaded);
							}
						}));
				} else {
					// Without a URI, a resource id of 0 clears the icon.
					if (iconRes != 0)
						icon.setImageResource(iconRes);
					else
						icon.setImageDrawable(null);

					icon.setBackground(null);
				}
			}

			@Override
			public void setIconResource(int iconRes, String color) {
				icon.setImageResource(iconRes);
			}

			@Override
			public int getColumnSpan() {
				return columnSpan;
			}

			@Override
			public DashboardItem getTile() {
				// Returns the tile that setTile stored as the view's tag.
				return (DashboardItem) getTag();
			}

			public void setColumnSpan(int columnSpan) {
				this.columnSpan = columnSpan;
			}

			@Override
			public void setDividerVisibility(boolean visible) {
			}

			@Override
			public void setStatus(CharSequence status) {
			}

			public void setStatusEllipsize(TextUtils.TruncateAt where) {
			}

			@Override
			public void setTile(DashboardItem item) {
				setTag(item);
			}

			@Override
			public void setTitle(CharSequence text) {
				title.setText(text);
			}
		}

		public static interface ScaleListener {

			void onScale(float scale);
		}

		/**
		 * Grid of icon tiles for one bookmark page; tile actions go to the callbacks set by
		 * BookmarksPageFragment.
		 */
		public static class GridFragment extends DashboardSummary {

			HostCallbacks callbacks = null;

			public GridFragment() {
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

				return super.onCreateView(inflater, container, savedInstanceState);
			}

			public void setCallbacks(HostCallbacks callbacks) {
				this.callbacks = callbacks;
			}

			@Override
			public View createTileView(Context context, DashboardItem item) {

				PagedViewIcon pageIcon = new PagedViewIcon(context);
				context.getResources();


				String color = item.values.getAsString("color");


				String protocol = item.values.getAsString("protocol");

				// An empty or missing protocol falls back to "ssh" and its 48 dp icon.
				if (TextUtils.isEmpty(protocol))
					protocol = "ssh";

				pageIcon.loadIcon(SchemeInfo.getIconRes48(protocol), item.values.getAsString("icon") != null ?
						Uri.parse(item.values.getAsString("icon")) : null, color);


				if (!protocol.equalsIgnoreCase("ssh"))
					pageIcon.setStatus(null);

				pageIcon.setTitle(item.title);
				pageIcon.setTile(item);

				return pageIcon;
			}

			@Override
			public int getNumColumns(Context context) {
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				// Integer division of screen width by cell width: 1080 pixels over 300-pixel cells
				// gives 3, and a screen narrower than one cell gives 0.
				return displayMetrics.widthPixels / context.getResources().getDimensionPixelSize(R.dimen.apps_customize_cell_width);
			}

			@Override
			public void onTileClick(View view) {

				DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

				DashboardItem item = tileView.getTile();

				if (callbacks != null)
					callbacks.setValues(item.values);
			}

			@Override
			public void onTileLongClick(View view) {

				DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

				DashboardItem item = tileView.getTile();

				if (callbacks != null && callbacks.handleValues(item.values))
					return;

				Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);

				intent.putExtras(tileView.getTile().extras);
				intent.putExtra("values", tileView.getTile().values);
				intent.putExtra("save_on_dismiss", true);

				// The path starts with this fragment's tag and its page's tag;
				// ChooserFragment.startActivityForResult, reached through callbacks, then appends
				// "chooser", giving [grid tag, page tag, "chooser"].
				ArrayList<CharSequence> path = new ArrayList<>();
				path.add(getTag());
				path.add(getParentFragment().getTag());
				intent.putCharSequenceArrayListExtra("onActivityResultFragmentPath", path);

				callbacks.startActivityForResult(intent, 0);
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Result code 1 carries the "values" to use; data and its extras must be non-null
				// for the handled codes.
				switch (resultCode) {
					case 1:
						callbacks.setValues((ContentValues) data.getExtras().get("values"));
						break;
					case 0:
						((ContentValues) data.getExtras().get("changes")).size();
						break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				scheduleRefresh();
			}

		}

		/**
		 * List of bookmark tiles for one page, with a selection mode for deleting several
		 * bookmarks at once.
		 */
		public static class ListFragment extends DashboardSummary {

			HostCallbacks callbacks = null;

			/**
			 * Callbacks of the action mode that a touch on a tile's icon starts through the shared
			 * selection.
			 */
			private ActionMode.Callback actionCallback = new ActionMode.Callback() {
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.bookmarks_page_item, menu);
					return true;
				}

				// Destroying the mode makes the shared selection forget its mode and values, and
				// the tiles are rebuilt without the activated state.
				public void onDestroyActionMode(ActionMode mode) {
					selection.actionMode = null;
					selection.selectedValues.clear();
					scheduleRefresh();
				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

					switch (menuItem.getItemId()) {
						case R.id.menu_delete:
							// The selected values are copied before finish(), because finishing
							// the mode runs onDestroyActionMode, which clears
							// selection.selectedValues while the task may not have read them yet.
							new DeleteBookmarksTask(getActivity()).execute(new ArrayList<ContentValues>(selection.selectedValues));

							mode.finish();
							return true;
					}
					return false;
				}
			};

			public ListFragment() {
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

				return super.onCreateView(inflater, container, savedInstanceState);
			}

			public void setCallbacks(HostCallbacks callbacks) {
				this.callbacks = callbacks;
			}

			@Override
			public View createTileView(Context context, DashboardItem item) {

				final ChooserTileView tile = new ChooserTileView(context);

				// A tile is shown activated when its _id matches a selected value; both sides need
				// an _id.
				if (selection != null) {
					for (ContentValues value : selection.selectedValues) {
						if (value.getAsInteger("_id").equals(item.values.getAsInteger("_id")))
							tile.setActivated(true);
					}
				}

				// A long press on the icon opens the editor, the same as a long click on the tile.
				tile.findViewById(R.id.icon).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						onTileLongClick(tile);
						return true;
					}
				});

				tile.findViewById(R.id.icon).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Touch down on the icon toggles selection: a selected row is deselected,
						// otherwise a selection starts with this tile. Returning false leaves the
						// event to the click and long-click handling. selection is used here
						// without a null check.
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {


							ContentValues selectedRow = null;

							for (ContentValues value : selection.selectedValues) {
								if (value.getAsInteger("_id").equals(item.values.getAsInteger("_id"))) {
									selectedRow = value;
								}
							}

							if (selectedRow != null) {
								selection.deselect(tile, selectedRow);
							} else {

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									// On Lollipop and later the ripple hotspot is put at a fixed
									// point 24 dp across and 32 dp down instead of the touch
									// point.
									tile.getBackground().setHotspot(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()),
											TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()));
								}

								selection.startSelection(getActivity(), tile, item, actionCallback);
							}
						}
						return false;
					}
				});

				context.getResources();
				String color = item.values.getAsString("color");

				String protocol;
				if (item.values.getAsString("protocol") == null)
					protocol = "ssh";
				else
					protocol = item.values.getAsString("protocol");

				tile.loadIcon(SchemeInfo.getIconRes24(protocol), item.values.getAsString("icon") != null ?
						Uri.parse(item.values.getAsString("icon")) : null, color);

				tile.setTitle(item.title);

				// Status text appears only on ssh tiles.
				if (!protocol.equalsIgnoreCase("ssh"))
					tile.setStatus(null);
				else
					tile.setStatus(item.status);

				tile.setTile(item);

				return tile;
			}

			@Override
			public void onTileClick(View view) {

				DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

				DashboardItem item = tileView.getTile();

				if (callbacks != null)
					callbacks.setValues(item.values);
			}

			@Override
			public void onTileLongClick(View view) {

				DashboardContainerView.TileContainerView tileView = (DashboardContainerView.TileContainerView) view;

				DashboardItem item = tileView.getTile();

				if (callbacks != null && callbacks.handleValues(item.values))
					return;

				Intent intent = new Intent(Intent.ACTION_VIEW, null, getActivity(), ValuesActivity.class);

				intent.putExtras(tileView.getTile().extras);
				intent.putExtra("values", tileView.getTile().values);
				intent.putExtra("save_on_dismiss", true);
				// The bookmark's "name" becomes the editor's title.
				intent.putExtra("title", tileView.getTile().values.getAsString("name"));

				callbacks.startActivityForResult(intent, 0);
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				switch (resultCode) {
					case 1:
						callbacks.setValues((ContentValues) data.getExtras().get("values"));
						break;
					case 0:
						((ContentValues) data.getExtras().get("changes")).size();
						break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				scheduleRefresh();
			}
		}

		/**
		 * Loads the bookmarks of one page, named by the fragment's "title" argument, grouped by
		 * their "group" column, with ad items placed as in HistoryLoader.
		 */
		public static class BookmarksLoader extends AsyncTaskLoader<List<TileGroup>> {

			Context context;
			/**
			 * Held so loadInBackground can read the fragment's "title" argument.
			 */
			Fragment fragment;
			CancellationSignal cancellationSignal;
			private String selection;

			BookmarksLoader(Context context, Fragment fragment, String selection) {
				super(context);
				new ForceLoadContentObserver();
				this.context = context;
				this.fragment = fragment;

				this.selection = selection;
			}

			@Override
			public List<TileGroup> loadInBackground() {

				Map<String, TileGroup> pages = new LinkedHashMap<>();

				synchronized (this) {
					if (isLoadInBackgroundCanceled()) {
						throw new OperationCanceledException();
					}
					cancellationSignal = new CancellationSignal();
				}

				try {
					// ifnull maps rows with no page to the default bookmarks title, so the default
					// page holds them; the bound argument is the fragment's "title" or that
					// default. Rows are sorted by [group], the brackets quoting a column whose
					// name is an SQL keyword.
					Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
							Uri.parse("content://com.da.terminal.provider/bookmarks"), null, "ifnull(page, '" + context.getString(R.string.bookmarks) + "')=?" + (selection == null ? "" : " AND " + selection), new String[]{fragment.getArguments().getString("title") == null ?
									context.getString(R.string.bookmarks) : fragment.getArguments().getString("title")},
							"[group] asc", cancellationSignal);

					if (cursor != null) {
						try {
							// Ensure the cursor window is filled
							cursor.getCount();

							cursor.moveToPosition(-1);
							TileGroup group;
							while (cursor.moveToNext()) {
								String groupName = cursor.getString(cursor.getColumnIndex("group"));

								// A LinkedHashMap keyed by group name keeps groups in first-seen
								// order, which with the sort is ascending order; a null group name
								// is a valid key.
								if (!pages.containsKey(groupName)) {
									group = new TileGroup();
									group.title = groupName;
									pages.put(groupName, group);
								} else
									group = pages.get(groupName);

								Bundle extras;

								Bundle bookmarkInfo = new Bundle();
								bookmarkInfo.putInt("_id",
										cursor.getInt(cursor.getColumnIndex("_id")));
								extras = new Bundle();

								String protocol = cursor.getString(cursor.getColumnIndex("protocol"));

								extras.putAll(bookmarkInfo);
								extras.putString("protocol", protocol);

								group.addTile(ConnectionUtils.cursorToDashboardItem(cursor, extras));
							}
						} catch (RuntimeException ex) {
							cursor.close();
							throw ex;
						}
						cursor.close();
					}
				} finally {
					synchronized (this) {
						cancellationSignal = null;
					}
				}
				List values = new ArrayList<>(pages.values());

				TileGroup defaultPage = null;

				// The untitled group, if there is one, is moved to index 0. Example: [Dev, Prod,
				// null] becomes [null, Dev, Prod].
				for (TileGroup group : (List<TileGroup>) values) {
					if (group.title == null) {
						defaultPage = group;
					}
				}

				if (defaultPage != null) {
					values.remove(defaultPage);
					values.add(0, defaultPage);
				}
				// Same placement of ad items as in HistoryLoader: two groups become [g0, Ad, g1,
				// Extra].
				if (AppSettings.adsShown) {
					if (values.size() < 2) {
						values.add(new ExtraTile());
					} else if (values.size() == 2) {
						values.add(1, new AdItem());
						values.add( 3,new ExtraTile());
					} else {
						values.add(1, new AdItem());
						values.add(3, new AdItem());
						values.add( 5,new ExtraTile());
					}
				}

				return values;
			}

			@Override
			public void deliverResult(List<TileGroup> data) {
				if (isStarted()) {
					// The Loader is in a started state, so we can
					// deliver the results
					super.deliverResult(data);
				}
			}

			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public void cancelLoadInBackground() {
				super.cancelLoadInBackground();

				synchronized (this) {
					if (cancellationSignal != null) {
						cancellationSignal.cancel();
					}
				}

			}
		}
	}

	/**
	 * Keeps one fragment per tab and their saved states by position, adding and removing fragments
	 * in one transaction per pager update. tabs is replaced as a whole when a rebuilt list
	 * arrives, and getItemPosition makes the pager recreate its pages.
	 */
	public class BookmarksPagerAdapter extends PagerAdapter implements Filterable {
		private final FragmentManager fragmentManager;
		private FragmentTransaction transaction = null;

		private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();

		private ArrayList<Fragment> fragments = new ArrayList<>();
		private Fragment primaryFragment = null;

		private List<TabInfo> tabs = new ArrayList<>();
		private Cursor cursor;
		boolean clipboardEnabled = false;
		boolean historyEnabled = false;
		private boolean autoSelect = true;

		public BookmarksPagerAdapter(FragmentManager fm) {
			this.fragmentManager = fm;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for every object makes notifyDataSetChanged destroy and recreate all
			// current pages, so they are rebuilt from the new tab list.
			return PagerAdapter.POSITION_NONE;
		}

		public Cursor swapCursor(Cursor cursor) {
			Cursor oldCursor = this.cursor;
			this.cursor = cursor;

			// Returning the old cursor leaves closing it to the caller, which onLoadFinished does.
			new LoadTabsTask().execute(cursor);

			return oldCursor;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			if (tabs != null && tabs.size() > 0) {
				// Bookmark tabs with a null title show the default bookmarks name, and with no
				// tabs the title is null; position must be within tabs.
				return tabs.get(position).args.getString("title") == null ?
						ChooserFragment.this.getString(R.string.bookmarks) : tabs.get(position).args.getString("title");
			} else
				return null;
		}

		@Override
		public int getCount() {

			return tabs != null ? tabs.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// If we already have this item instantiated, there is nothing
			// to do.  This can happen when we are restoring the entire pager
			// from its saved state, where the fragment manager has already
			// taken care of restoring the fragments we previously had instantiated.
			if (fragments.size() > position) {
				Fragment f = fragments.get(position);
				if (f != null) {
					return f;
				}
			}

			if (transaction == null) {
				// One transaction collects every add and remove of an update, and finishUpdate
				// commits it.
				transaction = fragmentManager.beginTransaction();
			}


			Fragment fragment = getFragment(position);

			// Saved state is applied before the fragment is added. fragment.setInitialSavedState(fss) is only valid
			// before the fragment is attached.
			if (savedStates.size() > position) {

				Fragment.SavedState fss = savedStates.get(position);
				if (fss != null) {
					fragment.setInitialSavedState(fss);
				}
			}


			// Pads the list so set(position) is valid: position 3 with size 1 adds three nulls,
			// giving size 4.
			while (fragments.size() <= position) {
				fragments.add(null);
			}

			// New pages start hidden and without a menu. Only the primary page is switched on, in
			// setPrimaryItem(ViewGroup, int, Object).
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);

			fragments.set(position, fragment);
			transaction.add(container.getId(), fragment);
			return fragment;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched to views through the fragment's root view.
			return ((Fragment) object).getView() == view;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		public Fragment getFragment(int position) {
			try {
				// Reflection needs a public no-argument constructor, and if creation fails the
				// method returns null. Besides building pages, publishResults and onPostExecute
				// call it to read a tab's title from the new fragment's arguments.
				Fragment fragment = (Fragment) tabs.get(position).fragmentClass.newInstance();
				Bundle args = new Bundle(tabs.get(position).args);
				// Every page gets a copy of its tab args plus the current search flag. Page
				// fragments read that flag in onCreate(Bundle) to decide whether to call setHasOptionsMenu(true).
				args.putBoolean("search", searchActive);

				fragment.setArguments(args);

				// BookmarksPageFragment instances receive the chooser's shared selection; the
				// other page types get nothing extra.
				if (fragment instanceof SearchPageFragment)
					;// Do nothing
				else if (fragment instanceof ClipboardPageFragment)
					; // Do nothing
				else if (fragment instanceof HistoryPageFragment)
					; // Do nothing
				else if (fragment instanceof BookmarksPageFragment)
					((BookmarksPageFragment) fragment).setSelectedTiles(selectedTiles);

				return fragment;
			} catch (java.lang.InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			}
		}

		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					// Tab order: search when active, then clipboard and history when shown and
					// matched by the constraint, then one bookmark tab per cursor row titled by
					// column 0. The constraint is lowercased so "Hist" still matches "history".
					FilterResults results = new FilterResults();

					List<TabInfo> filterTabs = new ArrayList<>();

					if (!TextUtils.isEmpty(constraint)) {
						constraint = constraint.toString().toLowerCase();
					}

					if (searchActive) {
						Bundle args = new Bundle();
						args.putString("title", ChooserFragment.this.getString(R.string.search));
						args.putString("constraint", searchQuery);
						filterTabs.add(new TabInfo(SearchPageFragment.class, args));
					}

					if (showClipboardPage) {
						if (TextUtils.isEmpty(constraint)
								|| "clipboard".contains(constraint)) {
							Bundle args = new Bundle();
							args.putString("title", ChooserFragment.this.getString(R.string.clipboard));
							filterTabs.add(new TabInfo(ClipboardPageFragment.class, args));
						}
					}

					if (showHistoryPage) {
						if (TextUtils.isEmpty(constraint)
								|| "history".contains(constraint)) {
							Bundle args = new Bundle();
							args.putString("title", ChooserFragment.this.getString(R.string.history));
							filterTabs.add(new TabInfo(HistoryPageFragment.class, args));
						}
					}

					if (cursor != null) {
						cursor.moveToPosition(-1);
						while (cursor.moveToNext()) {
							Bundle args = new Bundle();

							args.putString("title", cursor.getString(0));
							filterTabs.add(new TabInfo(BookmarksPageFragment.class, args));
						}
					}

					results.count = filterTabs.size();
					results.values = filterTabs;
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// Before replacing the list, the title of the page in view is kept unless
					// search is active or a target is already set. Afterwards search mode goes to
					// page 0; otherwise each tab whose title equals currentPage is selected in
					// turn, so the last match wins. Example: titles [Clipboard, History, Work] and
					// currentPage "Work" select index 2.
					if (!searchActive && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
						if (currentPage == null)
							currentPage = pager.getAdapter()
									.getPageTitle(pager.getCurrentItem());
					}

					tabs = (List<TabInfo>) results.values;
					notifyDataSetChanged();

					if (searchActive)
						pager.setCurrentItem(0, true);
					else if (currentPage != null) {
						for (int i = 0; i < pager.getAdapter().getCount(); i++) {
							if (((BookmarksPagerAdapter) pager.getAdapter()).getFragment(i).getArguments().getString("title", "").equals(currentPage))
								pager.setCurrentItem(i, false);
						}
					}
					// Cleared so the next rebuild captures the page in view again.
					currentPage = null;
				}

			};
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			// Restores what saveState wrote. Keys made of "f" plus an index hold fragments, so
			// "f2" goes to position 2 with nulls padded in as needed; restored fragments start
			// with their menu hidden until setPrimaryItem picks one, and a key that names no
			// fragment is logged and skipped.
			if (state != null) {
				Bundle bundle = (Bundle) state;
				bundle.setClassLoader(loader);
				Parcelable[] fss = bundle.getParcelableArray("states");
				savedStates.clear();
				fragments.clear();
				if (fss != null) {
					for (int i = 0; i < fss.length; i++)
						savedStates.add((Fragment.SavedState) fss[i]);
				}
				Iterable<String> keys = bundle.keySet();
				for (String key : keys) {
					if (key.startsWith("f")) {
						int index = Integer.parseInt(key.substring(1));
						Fragment f = fragmentManager.getFragment(bundle, key);
						if (f != null) {
							while (fragments.size() <= index) {
								fragments.add(null);
							}
							f.setMenuVisibility(false);
							fragments.set(index, f);
						} else {
							Log.w("BookmarksPagerAdapter", "Bad fragment at key " + key);
						}
					}
				}
			}
		}

		@Override
		public Parcelable saveState() {
			// Returns null when there are no saved states and no added fragment.
			Bundle state = null;
			if (savedStates.size() > 0) {
				state = new Bundle();
				Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
				savedStates.toArray(fss);
				state.putParcelableArray("states", fss);
			}
			for (int i = 0; i < fragments.size(); i++) {
				Fragment f = fragments.get(i);
				if (f != null && f.isAdded()) {
					if (state == null) {
						state = new Bundle();
					}
					String key = "f" + i;
					fragmentManager.putFragment(state, key, f);
				}
			}
			return state;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (transaction != null) {
				// commitAllowingStateLoss lets the commit go ahead even after the activity has
				// saved its state; executePendingTransactions then attaches the pages at once, so
				// their views exist when the pager looks for them.
				transaction.commitAllowingStateLoss();
				transaction = null;
				fragmentManager.executePendingTransactions();
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Fragment fragment = (Fragment) object;

			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			while (savedStates.size() <= position) {
				savedStates.add(null);
			}
			// The removed page's state is saved at its position, and instantiateItem applies it to
			// the next fragment created at that position.
			savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
			fragments.set(position, null);

			transaction.remove(fragment);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Fragment fragment = (Fragment) object;
			// The old primary page loses its menu and user-visible hint. The new one gains them
			// only when autoSelect is on, but it is recorded as primary either way.
			if (fragment != primaryFragment) {
				if (primaryFragment != null) {
					primaryFragment.setMenuVisibility(false);
					primaryFragment.setUserVisibleHint(false);
				}
				if (fragment != null && autoSelect) {
					fragment.setMenuVisibility(true);
					fragment.setUserVisibleHint(true);
				}
				primaryFragment = fragment;
			}
		}

		public void setAutoSelectEnabled(boolean enabled) {
			this.autoSelect = enabled;
		}

		public Fragment getCurrentFragment() {
			return primaryFragment;
		}

		public void setClipboardEnabled(boolean clipboardEnabled) {
			this.clipboardEnabled = clipboardEnabled;
		}

		public void setHistoryEnabled(boolean historyEnabled) {
			this.historyEnabled = historyEnabled;
		}

		/**
		 * Lets LoadTabsTask reach the chooser's fields through the adapter.
		 */
		ChooserFragment getChooser() {
			return ChooserFragment.this;
		}

		public class TabInfo {
			/**
			 * Class of the page fragment to create, and the arguments to give it.
			 */
			Class fragmentClass;
			Bundle args;

			TabInfo(Class fragmentClass, Bundle args) {
				this.fragmentClass = fragmentClass;
				this.args = args;
			}
		}

		/**
		 * Builds the tab list off the main thread and applies it in onPostExecute. Unlike the
		 * filter, clipboard and history tabs also need the flags set from ChooserData, and each
		 * tab's args start as a copy of the chooser's arguments, so "selection" reaches the page
		 * loaders.
		 */
		private class LoadTabsTask extends AsyncTask<Cursor, Void, List<TabInfo>> {

			@Override
			protected List<TabInfo> doInBackground(Cursor... params) {
				List<TabInfo> result = new ArrayList<>();

				if (searchActive) {
					Bundle args;
					if (ChooserFragment.this.getArguments() == null)
						args = new Bundle();
					else
						args = new Bundle(ChooserFragment.this.getArguments());
					args.putString("title", ChooserFragment.this.getString(R.string.search));
					args.putString("constraint", searchQuery);
					result.add(new TabInfo(SearchPageFragment.class, args));
				}

				ChooserFragment chooser = BookmarksPagerAdapter.this.getChooser();
				if (chooser.showClipboardPage && clipboardEnabled) {
					Bundle args;
					if (chooser.getArguments() == null)
						args = new Bundle();
					else
						args = new Bundle(ChooserFragment.this.getArguments());
					args.putString("title", ChooserFragment.this.getString(R.string.clipboard));
					result.add(new TabInfo(ClipboardPageFragment.class, args));
				}

				chooser = BookmarksPagerAdapter.this.getChooser();
				if (chooser.showHistoryPage && historyEnabled) {
					Bundle args;
					if (chooser.getArguments() == null)
						args = new Bundle();
					else
						args = new Bundle(ChooserFragment.this.getArguments());
					args.putString("title", ChooserFragment.this.getString(R.string.history));
					result.add(new TabInfo(HistoryPageFragment.class, args));
				}

				// Rows come from the adapter's cursor field, which swapCursor set just before
				// starting this task.
				if (cursor != null) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						Bundle args;
						if (ChooserFragment.this.getArguments() == null)
							args = new Bundle();
						else
							args = new Bundle(ChooserFragment.this.getArguments());
						args.putString("title", cursor.getString(0));
						result.add(new TabInfo(BookmarksPageFragment.class, args));
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(List<TabInfo> result) {

				// Same capture and reselection of the page in view as in publishResults.
				if (!searchActive && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
					if (currentPage == null)
						currentPage = pager.getAdapter()
								.getPageTitle(pager.getCurrentItem());
				}

				tabs = result;
				notifyDataSetChanged();

				if (searchActive)
					pager.setCurrentItem(0, true);
				else if (currentPage != null) {
					for (int i = 0; i < pager.getAdapter().getCount(); i++) {
						if (((BookmarksPagerAdapter) pager.getAdapter()).getFragment(i).getArguments().getString("title", "").equals(currentPage))
							pager.setCurrentItem(i, false);
					}
				}
				getChooser().currentPage = null;

				// An empty list shows the empty view, starts its picture's animation, whose
				// drawable must be Animatable, hides the tab strip and tells the empty-state
				// listener; a non-empty list reverses each of these.
				if (tabs.size() == 0) {
					if (emptyStateListener != null)
						emptyStateListener.onEmptyStateChanged(true);
					emptyView.setVisibility(View.VISIBLE);

					((Animatable) ((ImageView) emptyView.findViewById(R.id.picture))
							.getDrawable()).start();

					tabLayout.setVisibility(View.GONE);
				} else {
					if (emptyStateListener != null)
						emptyStateListener.onEmptyStateChanged(false);

					emptyView.setVisibility(View.GONE);
					tabLayout.setVisibility(View.VISIBLE);

				}
			}
		}
	}

	/**
	 * Tile view that uses the bookmark tile layout; all other behavior comes from TileView.
	 */
	public static class ChooserTileView extends TileView {

		public ChooserTileView(Context context) {
			super(context, null);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.dashboard_tile_bookmark;
		}
	}

	/**
	 * Deletes a set of bookmarks by _id in the background and reports the result in a toast.
	 */
	public static class DeleteBookmarksTask extends android.os.AsyncTask<List<ContentValues>, Void, Integer> {

		Context context;

		DeleteBookmarksTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(List<ContentValues>... params) {

			StringBuilder ids = new StringBuilder("_id in (");
			for (List<ContentValues> valuesList : params) {
				for (ContentValues values : valuesList) {
					if (values.containsKey("_id")) {
						ids.append(values.getAsInteger("_id") + ",");
					}
				}
			}
			// Each _id is followed by a comma, and the last comma becomes the closing bracket.
			// Example: ids 4 and 9 build "_id in (4,9," and end as "_id in (4,9)"; values without
			// an _id are skipped.
			ids.setCharAt(ids.length() - 1, ')');
			return context.getContentResolver().delete(
					Uri.parse("content://com.da.terminal.provider/bookmarks"),
					ids.toString(), null);
		}

		@Override
		protected void onPostExecute(Integer deleted) {
			// Exactly one deleted row shows the singular message; any other count, zero included,
			// shows the plural one.
			if (deleted == 1) {
				Toast.makeText(context, context
						.getString(R.string.bookmark_deleted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context
						.getString(R.string.bookmarks_deleted), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
