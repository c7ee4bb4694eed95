/*
 * Shows a scrolling list of TwitterNews items, loaded in the background by LoadListsTask either
 * for a named list or for one source, with more pages pulled in through the adapter's load-more
 * callback. The isSource flag, set by the callback of the last load, decides how reloads, paging,
 * the unread toggle and mark-all-read reach the data. While scrolling, the listener tracks the
 * first visible row and its furthest value; when scrolling stops, rows above are marked read, and
 * reaching the bottom marks the whole list. Pull-to-refresh starts LoadingService, and the
 * UpdateUIEvent that follows either reloads, offers a jump to the top or reports no new stories.
 */
package com.jv.flyne.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.cocosw.undobar.UndoBarController;
import com.cocosw.undobar.UndoBarStyle;
import com.jv.flyne.MainActivity;
import com.jv.flyne.R;
import com.jv.flyne.SettingsActivity;
import com.jv.flyne.adapter.ArticleMainAdapter;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.common.AbstractFragment;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.event.Event;
import com.jv.flyne.service.LoadingService;
import com.jv.flyne.tasks.LoadListsTask;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.FlingHelper;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.util.PositionHolder;
import com.jv.flyne.util.Utils;
import com.jv.flyne.util.ViewUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SuperListFragment extends AbstractFragment {

    /**
     * Injected views are null until inject runs on the created view, and loadList, loadSource and
     * onPause use them without a null check.
     */
    @InjectView(R.id.grid_view)
    ListView listView;
    @InjectView(R.id.ptr_layout)
    SwipeRefreshLayout pullToRefreshLayout;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String LIST_NAME = "listName";
    private static final String LIST_ID = "listId";
    private String currentListName;
    private String currentListId;
    private ArticleMainAdapter adapter;
    /**
     * Read from the stored preference in onViewCreated and flipped by toggleUnread after its
     * reload has started.
     */
    private boolean unreadOnly = false;
    private FlingHelper flingHelper;
    /**
     * index and top hold the first visible row and its pixel offset, saved in onPause and used to
     * restore the scroll position in onViewStateRestored.
     */
    private int index;
    private int top = 0;
    /**
     * Set when markAboveAsRead queues an unread item. The next idle stop above the furthest
     * recorded row refreshes the adapter once and clears it.
     */
    private boolean needsReload = false;
    /**
     * True while the adapter shows one source's items. It decides the task arguments for paging
     * and whether reloads go through loadSource or loadList.
     */
    private boolean isSource;
    private Handler handler;

    /**
     * Adapter paging callback: fetches more items from fromDate using the current unread setting.
     */
    private ArticleMainAdapter.LoadMoreListener loadMoreListener = new ArticleMainAdapter.LoadMoreListener() {
        @Override
        public void loadMore(long fromDate) {
            loadExtraArticles(fromDate, unreadOnly);
        }
    };

    /**
     * lastVisiblePosition is the current first visible row; lastMarkedPosition is the highest
     * first visible row seen since the last load. Both restart at 0 on each loadList or
     * loadSource.
     */
    private int lastVisiblePosition = 0;
    private int lastMarkedPosition = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_list;
    }
    /**
     * The name and id travel in the arguments bundle, which onCreate reads back.
     */
    public static Fragment newInstance(String listName, String listId){
        SuperListFragment fragment = new SuperListFragment();
        Bundle args = new Bundle();
        args.putString(LIST_NAME, listName);
        args.putString(LIST_ID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // With no arguments the fragment shows the prefetched list under the id "All unread".
        if(args != null){
            currentListName = args.getString(LIST_NAME);
            currentListId = args.getString(LIST_ID);
        }else {
            currentListName = "%prefetched%";
            currentListId = "All unread";
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are made visible only under MainActivity, and save and share only in its two-pane
        // landscape layout. Under any other host, visibility stays as the menu defines it.
        if(getActivity() instanceof MainActivity){
            menu.findItem(R.id.menu_mark_as_read).setVisible(true);
            menu.findItem(R.id.menu_toggle_unread).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(true);
            menu.findItem(R.id.action_settings).setVisible(true);
            if(((MainActivity) getActivity()).isTwoPaneInLandscape()){
                menu.findItem(R.id.menu_save).setVisible(true);
                menu.findItem(R.id.menu_share).setVisible(true);
            }else{
                menu.findItem(R.id.menu_save).setVisible(false);
                menu.findItem(R.id.menu_share).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem toggleUnreadItem = menu.findItem(R.id.menu_toggle_unread);
        MenuItem toggleCompactMode = menu.findItem(R.id.menu_toggle_compact_mode);

        // Check marks are read again on every preparation, so they follow the stored preferences,
        // including the one toggleUnread writes.
        toggleUnreadItem.setChecked(FlyneApplication.getPrefs().getBoolean(Constants.unread_only_pref, false));
        toggleCompactMode.setChecked(SettingsActivity.getCompactModePref(getActivity()));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, before onActivityCreated, so the first load uses the stored choice.
        unreadOnly = FlyneApplication.getPrefs().getBoolean(Constants.unread_only_pref, false);
        flingHelper = new FlingHelper(getActivity());
        listView.setOnScrollListener(flingScrollListener);
        // A handler on the main looper lets onUpdateUI touch views whichever thread posts the
        // event.
        handler = new Handler(Looper.getMainLooper());
        listView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pullToRefreshLayout.setColorSchemeResources(R.color.red);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An adapter kept from an earlier view of this same fragment instance is reattached
        // instead of loading again.
        if (null != adapter) {
            listView.setAdapter(adapter);
        } else {
            loadList(currentListName, currentListId, unreadOnly);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(currentListName);
    }

    /**
     * Only under MainActivity. Marker names map to titles: "%all_UnRead%" and "%prefetched%" show
     * the app title, "%saved%" the saved-news title, and any other name is shown upper-cased.
     * Tapping the title bar jumps the list to its first row. The status bar colour is set only on
     * Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setActionBarTitle(String title){
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSupportActionBar().show();
            ((MainActivity) getActivity()).getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.tiny_padding));
            ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red)));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.dark_red));
            }
            TextView titleView = ((MainActivity) getActivity()).getActionBarTitle();
            if (titleView != null) {
                ((MainActivity) getActivity()).getActionBarLayout().setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).getActionBarLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listView != null)
                            listView.setSelection(0);
                    }
                });
                if ("%all_UnRead%".equals(title) || "%prefetched%".equals(title)) {
                    titleView.setText(getString(R.string.flyne_actionbar_title));
                } else if ("%saved%".equals(title)) {
                    titleView.setText(getString(R.string.saved_news_title));
                } else {
                    titleView.setText(title.toUpperCase());
                }
            }
        }
    }

    public void refreshAll() {
        // Does nothing when offline. Otherwise the spinner stays on until onUpdateUI turns it off,
        // and the service gets both the load and the force-refresh extras.
        if(NetworkUtils.isConnectedToInternet(getActivity().getApplicationContext())) {
            pullToRefreshLayout.setRefreshing(true);
            Intent refreshIntent = new Intent(getActivity(), LoadingService.class);
            refreshIntent.putExtra("com.jv.flyne.extra.LoadArticles", true);
            refreshIntent.putExtra("com.jv.flyne.extra.forceRefresh", true);
            getActivity().startService(refreshIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the row index goes to PositionHolder; the pixel offset stays in this fragment.
        index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        PositionHolder.getInstance().setListPosition(index);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // If the shared position differs from the saved index, the shared index wins and the
        // offset becomes the action bar height.
        if (PositionHolder.getInstance().getListPosition() != index) {

            index = PositionHolder.getInstance().getListPosition();
            top = ViewUtils.getActionbarHeight(getActivity());
        }
        // For example, index 0 with top 0 skips the call, while index 0 with a nonzero top still
        // scrolls to push the first row down by top pixels.
        if (index > 0 || top > 0) {
            listView.setSelectionFromTop(index, top);
        }
    }

    @Subscribe
    public void onUpdateUI(final Event.UpdateUIEvent event) {
        // Posting to the main handler keeps the view changes on the UI thread even if the event
        // arrives on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pullToRefreshLayout.setRefreshing(false);
                // An empty or missing adapter falls back to loading all unread items with
                // unreadOnly false.
                if (adapter != null && adapter.getCount() != 0) {
                    int count = event.getNewArticleCount();
                    if (count  > 0) {
                        // At the top (first visible row 0) new stories are loaded at once. Further
                        // down, an undo bar with a go-to-first action shows for 6000 ms and
                        // reloads only if tapped.
                        if(lastVisiblePosition == 0) {
                            reloadList();
                        }else{
                            UndoBarController.show(getActivity(), count + " new stories", new UndoBarController.UndoListener() {
                                @Override
                                public void onUndo(Parcelable parcelable) {
                                    reloadList();
                                }
                            }, new UndoBarStyle(R.drawable.ic_action_arrow_top, R.string.action_goto_first, R.drawable.undobar_bg, 6000L));
                        }
                    } else {
                        UndoBarController.show(getActivity(), getString(R.string.no_new_stories));
                    }
                } else {
                    loadList("%all_UnRead%", "All unread", false);
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).reloadMenu();
                }
            }
        });
    }

    /**
     * Assumes a MainActivity host. The pager gets the whole adapter list and the clicked position,
     * and every unread item from row 0 through the clicked row is queued as read.
     */
    @OnItemClick(R.id.grid_view)
    public void onArticleClicked(int position) {
        ((MainActivity)getActivity()).showNewsPager(adapter.getData(), position);
        markAboveAsRead(position, adapter.getData());
    }

    /**
     * Resets the scroll counters and shows the progress bar before starting the task. Tasks run on
     * the serial executor, so loads complete in the order they were started.
     */
    public void loadList(final String listName, final String listId, final boolean unreadOnly){
        preLast = 0;
        lastMarkedPosition = 0;
        lastVisiblePosition = 0;
        progressBar.setVisibility(View.VISIBLE);
        LoadListsTask task = new LoadListsTask(getActivity(), unreadOnly, 0L, new LoadListsTask.DataLoadedListener() {
            @Override
            public void onDataLoaded(List<TwitterNews> data) {
                // The result is dropped if the fragment has lost its activity, is detached or has
                // no view.
                if (getActivity() == null || getActivity().isFinishing() || isDetached() || listView == null)
                    return;

                // Cleared even when the result is empty, so paging and reloads switch to list mode
                // either way.
                isSource = false;
                // The name and id change only when data arrives, so an empty load keeps the
                // previous title and list.
                if(data != null && data.size() > 0){
                    adapter = new ArticleMainAdapter(getActivity(), data, loadMoreListener,
                            SettingsActivity.getCompactModePref(getActivity()));
                    listView.setAdapter(adapter);
                    currentListId = listId;
                    currentListName = listName;
                    progressBar.setVisibility(View.GONE);
                    setActionBarTitle(currentListName);
                }else if(FlyneApplication.getPrefs().getBoolean(Constants.firstLoadPref, true)){
                    progressBar.setVisibility(View.VISIBLE);
                    FlyneApplication.getPrefs().edit().putBoolean(Constants.firstLoadPref, false).commit();
                }else if(unreadOnly){
                    loadList(listName, listId, false);
                }else{
                    UndoBarController.show(getActivity(), getString(R.string.no_stories_found));
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, listName);
    }

    /**
     * Follows loadList, but the task gets a marker plus the source name, the source name serves as
     * both title and id, and there is no first-load case.
     */
    public void loadSource(final String sourceName, final boolean unreadOnly){
        preLast = 0;
        lastMarkedPosition = 0;
        lastVisiblePosition = 0;
        progressBar.setVisibility(View.VISIBLE);
        LoadListsTask task = new LoadListsTask(getActivity(), unreadOnly, 0L, new LoadListsTask.DataLoadedListener() {
            @Override
            public void onDataLoaded(List<TwitterNews> data) {
                if (getActivity() == null || getActivity().isFinishing() || isDetached() || listView == null)
                    return;

                isSource = true;
                if(data != null && data.size() > 0){
                    adapter = new ArticleMainAdapter(getActivity(), data, loadMoreListener,
                            SettingsActivity.getCompactModePref(getActivity()));
                    listView.setAdapter(adapter);
                    currentListName = sourceName;
                    currentListId = sourceName;
                    progressBar.setVisibility(View.GONE);
                    setActionBarTitle(currentListName);
                }else if(unreadOnly){
                    loadSource(sourceName, false);
                }else{
                    UndoBarController.show(getActivity(), getString(R.string.no_stories_found));
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "%individual_source%", sourceName);
    }

    /**
     * Appends a page starting at fromDate to the existing adapter. It takes the list name or the
     * source marker according to isSource at call time, not when the result arrives.
     */
    private void loadExtraArticles(final long fromDate, final boolean unreadOnly){
        LoadListsTask task = new LoadListsTask(getActivity(), unreadOnly, fromDate, new LoadListsTask.DataLoadedListener() {
            @Override
            public void onDataLoaded(List<TwitterNews> data) {
                if (getActivity() == null || getActivity().isFinishing() || isDetached() || listView == null || adapter == null)
                    return;

                // An empty page still refreshes the adapter; if it was unread-only, it retries
                // once with all items from the same date.
                if(data != null && data.size() > 0){
                    adapter.addData(data);
                }else {
                    adapter.notifyDataSetChanged();
                    if(unreadOnly){
                        loadExtraArticles(fromDate, false);
                    }
                }
            }
        });
        if(isSource){
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "%individual_source%", currentListName);

        }else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, currentListName);
        }
    }

    /**
     * The preference stores the new value first, and the load is given that value. The field flips
     * last, so both calls above see the old value. A source view reloads through loadSource, as
     * loadExtraArticles does.
     */
    public void toggleUnread(){
        FlyneApplication.getPrefs().edit().putBoolean(Constants.unread_only_pref, !unreadOnly).commit();
        if(isSource)
            loadSource(currentListName, !unreadOnly);
        else
            loadList(currentListName, currentListId, !unreadOnly);
        unreadOnly = !unreadOnly;
    }

    /**
     * Reloading the prefetched list fetches the full all-unread list under the same id. A source
     * view reloads through loadSource.
     */
    public void reloadList() {
        if(currentListName.equals("%prefetched%"))
            currentListName = "%all_UnRead%";
        if(isSource)
            loadSource(currentListName, unreadOnly);
        else
            loadList(currentListName, currentListId, unreadOnly);
    }

    public void invalidateList(){
        // Rebinds visible rows from the adapter as it is now; does nothing before the view exists.
        if(listView != null)
            listView.invalidateViews();
    }

    public void setData(List<TwitterNews> data){
        // Before the first successful load there is no adapter, and the data is dropped.
        if(adapter != null) {
            adapter.setData(data);
        }
    }

    /**
     * Marks the loaded items read in memory and redraws at once, then stores the change in the
     * background. A source view marks that source, the "All unread" id or LoadListsTask.ALL_UNREAD
     * marks everything, and any other id marks that feed. Exceptions are only printed.
     */
    public void markAllAsRead() {
        try {

            if (adapter != null && adapter.getCount() > 0) {
                for (int i = 0; i < adapter.getCount(); i++){
                    TwitterNews news = adapter.getItem(i);
                    if(news != null)
                        news.setRead(true);
                }
                adapter.notifyDataSetChanged();

                // Taken now, as the fragment may have left its activity when the task runs.
                final Context context = getActivity();
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // isSource, currentListName and currentListId are read when the task runs,
                        // not when it was queued.
                        if(isSource){
                            TwitterHelper.markSourceAsRead(context, currentListName);
                        } else if("All unread".equals(currentListId) || LoadListsTask.ALL_UNREAD.equals(currentListId)){
                            TwitterHelper.markAllAsRead(context);
                        }else{
                            TwitterHelper.markFeedAsRead(context, currentListId);
                        }
                        return null;
                    }
                }
                        .execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the unread items at rows 0 through position inclusive; for example, position 3 checks
     * four items. A position past the end returns early. The adapter is not refreshed here;
     * needsReload records that a redraw is due.
     */
    private void markAboveAsRead(int position, List<TwitterNews> data){
        try {
            if (data == null || position >= data.size())
                return;

            List<TwitterNews> listToMarkAsRead = new ArrayList<TwitterNews>();
            TwitterNews news;
            for (int i = 0; i <= position; i++) {
                news = data.get(i);
                if (!news.isRead()) {
                    listToMarkAsRead.add(news);
                    needsReload = true;
                }
            }
            Utils.markFeedAsRead(getActivity(), listToMarkAsRead);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks rows only when the current first row equals the furthest one reached, since
     * lastMarkedPosition never drops below it. For example, with a furthest row of 10, stopping at
     * 10 queues rows 0 to 10, while stopping at 4 only redraws, if anything was marked.
     */
    private void markItemAsReadScrolledItems(){
        if(adapter != null && !adapter.isEmpty() && listView != null) {
            if (lastVisiblePosition >= lastMarkedPosition) {
                markAboveAsRead(lastVisiblePosition, adapter.getData());
            }else{
                if(needsReload){
                    adapter.notifyDataSetChanged();
                    needsReload = false;
                }
            }
        }
    }

    /**
     * preLast holds the item count at which the bottom was last flagged; reachedBottom waits for
     * the next idle state.
     */
    private int preLast = 0;
    private boolean reachedBottom = false;
    private AbsListView.OnScrollListener flingScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Work is done only when scrolling goes idle. Image loading resumes, and then either
            // the whole list is marked after reaching the bottom, or the rows above the current
            // position are.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                flingHelper.resume();
                if (reachedBottom) {
                    Utils.markFeedAsRead(getActivity(), adapter.getData());
                    adapter.notifyDataSetChanged();
                    reachedBottom = false;
                }else{
                    markItemAsReadScrolledItems();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll step and keeps the current first row and its highest value
            // since the last load.
            flingHelper.pauseImageLoadingOnFastScrolling(firstVisibleItem);
            lastVisiblePosition = firstVisibleItem;
            if(firstVisibleItem > lastMarkedPosition)
                lastMarkedPosition = firstVisibleItem;

            final int lastItem = firstVisibleItem + visibleItemCount;
            // The bottom counts when the last visible row is the last item, for example first 15,
            // visible 5, total 20. The same total is not flagged twice, so only a longer list
            // after paging, or a new load resetting preLast, flags it again.
            if (lastItem == totalItemCount && totalItemCount > 0 && visibleItemCount > 0) {
                if (preLast != lastItem) { //to avoid multiple calls for last item
                    preLast = lastItem;
                    reachedBottom = true;
                }
            }
        }
    };
}
