/*
 * Runs the main screen, where a navigation drawer of feed categories and sources drives a list
 * fragment in the main container. Tapping news opens a detail or pager fragment, either in a
 * second pane (when the layout has a listContainer and the device is in landscape) or over the
 * list with a back-stack entry. Creation applies the window background, schedules the repeating
 * LoadingService alarm, snapshots display preferences and builds the views, in that order.
 * onActivityResult handles returns from the feed picker and from settings, comparing fresh
 * preferences with the snapshot to decide whether to reload, restyle or only reschedule. onResume
 * either sends the user to the feed picker when no saved lists exist or starts an auto refresh at
 * most once per 30 minutes.
 */
package com.jv.flyne;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cocosw.undobar.UndoBarController;
import com.jv.flyne.adapter.MenuAdapter;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.fragment.SuperListFragment;
import com.jv.flyne.fragment.SuperPagerFragment;
import com.jv.flyne.fragment.TwitterNewsFragment;
import com.jv.flyne.service.LoadingService;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.util.TypeFaces;

import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int RESULT_FEED_PICKER = 77;
    public static final int RESULT_SETTINGS = 78;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms; onResume refreshes only when more than this has passed since
     * the stored last-refresh time.
     */
    private static final int AUTO_REFRESH_MIN_INTERVAL = 1000 * 60 * 30; // 30min

    /**
     * Custom action bar view inflated in initNavigationDrawer; callers reach it and its title view
     * through the two getters below.
     */
    private View actionBarLayout;

    /**
     * Filled by ButterKnife.inject in initViews; both views must be set before
     * initNavigationDrawer runs, because it dereferences them.
     */
    @InjectView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @InjectView(R.id.left_drawer)
    ExpandableListView leftDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private MenuAdapter expandableMenuAdapter;
    private TextView editSourcesButton;
    private TextView titleView;
    private ProgressBar menuProgress;
    /**
     * True when the inflated layout contains a listContainer view; recomputed on every initViews
     * call.
     */
    private boolean twoPane;
    /**
     * Set only after a successful feed pick; reloadMenu reads it and clears it.
     */
    private boolean isBackFromFeedPicker = false;

    /**
     * Preference snapshots taken by initPrefs and advanced in onActivityResult; comparing them
     * with current values shows which settings changed.
     */
    private boolean oldestFirstPref;
    private boolean compactMode;
    private boolean nightMode;
    private int textSize;
    private int fontPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background is set before setContentView, so the window already shows the right
        // colour behind the list.
        if (SettingsActivity.getNightModePref(this)) {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_list_dark)));
        } else {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_list_light)));
        }

        // Runs on every creation; setAlarm builds a matching PendingIntent each time, so the
        // earlier alarm is replaced rather than duplicated.
        setAlarm(this, SettingsActivity.getRefreshRate(this));

        // The snapshots must exist before onActivityResult compares against them.
        initPrefs();
        initViews();
    }

    /**
     * Called from onCreate and again from onConfigurationChanged in two-pane mode, so each run
     * re-inflates the layout, rebuilds the drawer and toggle, and replaces the container with a
     * new list fragment.
     */
    private void initViews() {
        setContentView(R.layout.activity_list);
        // Must follow setContentView and precede initNavigationDrawer, which uses leftDrawer and
        // drawerLayout.
        ButterKnife.inject(this);

        initNavigationDrawer();
        editSourcesButton = (TextView) findViewById(R.id.editSourcesButton);
        menuProgress = (ProgressBar) findViewById(R.id.menuProgress);

        // twoPane depends only on the layout; orientation is checked separately in
        // isTwoPaneInLandscape.
        if (findViewById(R.id.listContainer) != null) {
            twoPane = true;
        } else {
            twoPane = false;
        }

        TypeFaces.setLight(editSourcesButton);
        findViewById(R.id.editSourcesButtonContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent feedPickerIntent = new Intent(MainActivity.this, FeedPickerActivity.class);
                startActivityForResult(feedPickerIntent, RESULT_FEED_PICKER);
            }
        });

        Fragment listFragment = new SuperListFragment();
        // Unlike commit, commitAllowingStateLoss does not throw if the activity state has already
        // been saved; the transaction can then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, listFragment)
                .commitAllowingStateLoss();

        // Passing null news puts a detail fragment into the right pane from the start.
        if (isTwoPaneInLandscape()) {
            showNews(null, 0);
        }
    }

    /**
     * Does nothing until both the menu adapter and the progress bar exist. After a successful feed
     * pick, the next call rebuilds the whole menu and resets the detail pane. Otherwise only the
     * counts refresh. Either way the spinner shown in onActivityResult is hidden.
     */
    public void reloadMenu() {
        if (expandableMenuAdapter != null && menuProgress != null) {
            if (isBackFromFeedPicker) {
                isBackFromFeedPicker = false;
                expandableMenuAdapter.reloadEverything();

                if (isTwoPaneInLandscape()) {
                    showNews(null, 0);
                }
            } else {
                expandableMenuAdapter.reloadCounts();
            }
            menuProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The picker opens only when both the saved-lists pref and the feedly saved-lists pref are
        // empty, with a missing key read as ""; a cancelled pick changes nothing, so the next
        // onResume opens the picker again.
        if (TextUtils.isEmpty(FlyneApplication.getPrefs().getString(Constants.savedListsPref,
                "")) && TextUtils.isEmpty(FlyneApplication.getPrefs().getString(Constants.feedly_savedListsPref, ""))) {
            Intent feedPickerIntent = new Intent(this, FeedPickerActivity.class);
            startActivityForResult(feedPickerIntent, RESULT_FEED_PICKER);
        } else {
            // Performs auto-refresh if enabled and last refresh date was more than AUTO_REFRESH_MIN_INTERVAL
            boolean doAutoRefresh = System.currentTimeMillis()
                    - FlyneApplication.getPrefs().getLong(Constants.lastRefreshDatePref, 0) > AUTO_REFRESH_MIN_INTERVAL;
            // A missing timestamp reads as 0, so with no stored date the difference far exceeds
            // 1,800,000 ms and a refresh always runs.
            if (doAutoRefresh) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof SuperListFragment) {
                    ((SuperListFragment) fragment).refreshAll();
                }
                // The timestamp is written even when the container holds no list fragment, so the
                // next auto refresh still waits another 30 minutes.
                FlyneApplication.getPrefs().edit()
                        .putLong(Constants.lastRefreshDatePref, new Date().getTime()).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home item only while its drawer indicator is enabled; after
        // lockDrawer disables it, home falls through to onBackPressed below.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_refresh:
                // With no connection the item is still reported as handled, but nothing is
                // started.
                if (NetworkUtils.isConnectedToInternet(this)) {
                    UndoBarController.show(this, getString(R.string.refreshing));

                    Intent refreshIntent = new Intent(this, LoadingService.class);
                    // Sends LoadArticles true together with forceRefresh; the feed-picker path
                    // sends LoadArticles false.
                    refreshIntent.putExtra("com.jv.flyne.extra.LoadArticles", true);
                    refreshIntent.putExtra("com.jv.flyne.extra.forceRefresh", true);
                    startService(refreshIntent);
                }
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, RESULT_SETTINGS);
                break;

            case R.id.menu_mark_as_read:
                if (fragment instanceof SuperListFragment) {
                    ((SuperListFragment) fragment).markAllAsRead();
                }
                break;

            case R.id.menu_toggle_unread:
                if (fragment instanceof SuperListFragment) {
                    ((SuperListFragment) fragment).toggleUnread();
                }
                break;

            case R.id.menu_toggle_compact_mode:
                // Writes the flipped preference at once but leaves the compactMode snapshot
                // unchanged, so a later return from settings sees a difference and reloads the
                // list again.
                SettingsActivity.setCompactModePref(this, !SettingsActivity.getCompactModePref(this));
                if (fragment instanceof SuperListFragment) {
                    ((SuperListFragment) fragment).reloadList();
                }
                break;

            default:
                // Only unknown items reach the superclass; every handled case returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void initNavigationDrawer() {
        // menuItemListener is a field initializer, so it already exists when onCreate reaches
        // here; the adapter and the child-click listener below share it.
        expandableMenuAdapter = new MenuAdapter(this, menuItemListener);
        leftDrawer.setAdapter(expandableMenuAdapter);
        leftDrawer.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // The drawer starts with flat position 0 checked.
        leftDrawer.setItemChecked(0, true);
        leftDrawer.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // getCheckedItemPosition returns a flat list position, which is compared below
                // with the group index.
                int previouslySelectedItem = leftDrawer.getCheckedItemPosition();

                expandableMenuAdapter.getGroup(groupPosition).setExpanded(true);
                // Expanding records the state on the group model and asks the adapter to load that
                // group's sources.
                expandableMenuAdapter.loadSource(expandableMenuAdapter.getGroup(groupPosition));
                if (previouslySelectedItem != groupPosition) {
                    // Position -1 clears the single checked item, so no row stays highlighted.
                    leftDrawer.setItemChecked(-1, true);
                }
            }
        });

        leftDrawer.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                int previouslySelectedItem = leftDrawer.getCheckedItemPosition();

                // Collapsing only records the state; no sources are reloaded.
                expandableMenuAdapter.getGroup(groupPosition).setExpanded(false);
                if (previouslySelectedItem != groupPosition) {
                    leftDrawer.setItemChecked(-1, true);
                }
            }
        });

        leftDrawer.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                MenuAdapter.Source source = expandableMenuAdapter.getChild(groupPosition, childPosition);
                menuItemListener.onSourceClicked(source, groupPosition, childPosition);
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (expandableMenuAdapter != null) {
                    // Menu counts are refreshed every time the drawer opens.
                    expandableMenuAdapter.reloadCounts();
                }
            }
        };
        // The toggle also serves as the drawer listener, so its indicator follows opening and
        // closing.
        drawerLayout.setDrawerListener(drawerToggle);

        // Inflated without a parent; its layout params are supplied by setCustomView below.
        actionBarLayout = LayoutInflater.from(this).inflate(R.layout.action_bar_layout, null);
        titleView = (TextView) actionBarLayout.findViewById(R.id.abTitle);
        TypeFaces.setLight(titleView, 3);

        // The plain title is blanked and the custom view shown instead; this whole block is
        // skipped when there is no support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setCustomView(actionBarLayout,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Locks the start drawer closed and hides the indicator, so the home button then acts as back
     * through onOptionsItemSelected. The null checks allow a call before initNavigationDrawer has
     * run.
     */
    public void lockDrawer() {
        if (drawerLayout != null && drawerToggle != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    GravityCompat.START);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    public void unlockDrawer() {
        if (drawerLayout != null && drawerToggle != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                    GravityCompat.START);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    public View getActionBarLayout() {
        return actionBarLayout;
    }

    public TextView getActionBarTitle() {
        return titleView;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
        // Only the two-pane layout is rebuilt; a single-pane screen keeps its views across the
        // change.
        if (twoPane) {
            initViews();
        }
    }

    public boolean isTwoPaneInLandscape() {
        // Reads the current orientation on every call, so callers get the state after a rotation.
        return (twoPane && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void logNavigationClick(String linkName) {
    }

    private void loadFragmentList(String listName, String listId) {
        // Reuses the displayed list fragment when there is one, passing the stored unread-only
        // flag (false when unset); otherwise, for example when a detail fragment fills the
        // container in single pane, a new list fragment replaces it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SuperListFragment) {
            boolean unreadOnly = FlyneApplication.getPrefs().getBoolean(Constants.unread_only_pref, false);
            ((SuperListFragment) fragment).loadList(listName, listId, unreadOnly);
        } else {
            fragment = SuperListFragment.newInstance(listName, listId);
            // Uses commit, which throws IllegalStateException if called after the activity has
            // saved its state.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                    .commit();
        }
    }

    private void loadFragmentSource(String sourceName) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Does nothing when the container holds any other fragment, such as a detail view.
        if (fragment instanceof SuperListFragment) {
            boolean unreadOnly = FlyneApplication.getPrefs().getBoolean(Constants.unread_only_pref, false);
            ((SuperListFragment) fragment).loadSource(sourceName, unreadOnly);
        }
    }

    // ----------------
    // listener
    // ----------------

    private MenuAdapter.OnMenuItemClicked menuItemListener = new MenuAdapter.OnMenuItemClicked() {

        @Override
        public void onCategoryExpanded(MenuAdapter.FeedCategory category, int groupPosition) {
            // Toggling fires the expand or collapse listener set in initNavigationDrawer.
            if (leftDrawer.isGroupExpanded(groupPosition)) {
                leftDrawer.collapseGroup(groupPosition);
            } else {
                leftDrawer.expandGroup(groupPosition);
            }
        }

        @Override
        public void onCategoryClicked(MenuAdapter.FeedCategory category, int groupPosition) {
            String listName = category.getFeedName();
            String listId = category.getFeedId();

            // For these two entries the id replaces the display name, so loadFragmentList receives
            // the id in both arguments.
            if ("All unread".equals(listName) || "Saved".equals(listName)) {
                listName = listId;
            }

            // setItemChecked works on flat positions, so the group index is packed and then
            // converted to its flat list position.
            int index = leftDrawer.getFlatListPosition(ExpandableListView
                    .getPackedPositionForGroup(groupPosition));
            leftDrawer.setItemChecked(index, true);

            loadFragmentList(listName, listId);

            // The drawer closes 300 ms after the click, posted to the drawer's message queue.
            drawerLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, 300);

            logNavigationClick(listName);
        }

        @Override
        public void onSourceClicked(MenuAdapter.Source source, int groupPosition, int childPosition) {
            // The packed child position becomes its flat index; for example, a child sits after
            // its group row and its earlier siblings.
            int index = leftDrawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
                    groupPosition, childPosition));
            leftDrawer.setItemChecked(index, true);

            final String sourceName = source.getSourceName();
            // Only the source name decides what the list shows; the positions only set the checked
            // row.
            loadFragmentSource(sourceName);

            drawerLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, 300);

            logNavigationClick(sourceName);

        }
    };

    /**
     * Schedules LoadingService to load articles every updateRate ms on the elapsed-realtime clock,
     * waking the device, with the first run one interval after the call; a negative rate cancels
     * the alarm instead. Example: 7200000 first fires about two hours from now and then repeats
     * roughly every two hours.
     */
    public static void setAlarm(Context context, long updateRate) {

        if (Constants._debug) {
            Log.i("ALARM",
                    "------------ Just set the following WakeUp alarm from DataHelper : "
                            + updateRate);
        }

        Intent intent = new Intent(context, LoadingService.class);
        intent.putExtra("com.jv.flyne.extra.LoadArticles", true);
        // Request code 0 with the same component and extras gives a matching PendingIntent on
        // every call, which lets cancel or a new schedule replace the earlier alarm.
        PendingIntent newPending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (updateRate >= 0) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + updateRate, updateRate, newPending);
        } else {
            alarms.cancel(newPending);
        }
    }

    /**
     * news may be null, as passed from initViews and reloadMenu. In two-pane landscape the detail
     * replaces the right pane without a back-stack entry; otherwise it replaces the list in the
     * main container and goes on the back stack, so Back returns to the list.
     */
    public void showNews(TwitterNews news, int position) {

        Fragment fragment = TwitterNewsFragment.newInstance(
                news, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!isTwoPaneInLandscape()) {
            transaction.addToBackStack(null);
        }

        // The same "detail" tag is used in both panes and by showNewsPager.
        transaction.replace(isTwoPaneInLandscape() ? R.id.listContainer : R.id.container, fragment,
                "detail");
        transaction.commitAllowingStateLoss();
    }

    public void showNewsPager(List<TwitterNews> newsList, int position) {
        // Skips the transaction once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        Fragment fragment = SuperPagerFragment.newInstance(newsList, position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Custom animations apply only above API 17 (JELLY_BEAN_MR1); the pop-enter slot is 0, so
        // the list reappears on Back without animation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            transaction.setCustomAnimations(R.anim.slide_bottom_in, R.anim.fade_out, 0,
                    R.anim.slide_bottom_out);
        }
        if (!isTwoPaneInLandscape()) {
            transaction.addToBackStack(null);
        }

        transaction.replace(isTwoPaneInLandscape() ? R.id.listContainer : R.id.container, fragment,
                "detail");
        // Unlike showNews, this uses commit, which throws if the activity state has already been
        // saved.
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves everything as it is; onResume then checks the saved-lists prefs
        // again.
        if (requestCode == RESULT_FEED_PICKER) {
            // The progress bar stays visible until reloadMenu hides it. The flag set here makes
            // the next reloadMenu call rebuild the whole menu.
            if (resultCode == RESULT_OK) {
                // The menu is rebuilt now, and again in the next reloadMenu call once it sees the
                // flag below.
                expandableMenuAdapter.reloadEverything();
                menuProgress.setVisibility(View.VISIBLE);
                isBackFromFeedPicker = true;

                // Asks the service for a forced refresh without loading articles.
                Intent refreshIntent = new Intent(this, LoadingService.class);
                refreshIntent.putExtra("com.jv.flyne.extra.forceRefresh", true);
                refreshIntent.putExtra("com.jv.flyne.extra.LoadArticles", false);
                startService(refreshIntent);
            }
        } else if (requestCode == RESULT_SETTINGS) {
            // SettingsActivity sets RESULT_OK in its onCreate, so this branch runs after any
            // settings visit that finishes normally, whether or not anything changed.
            if (resultCode == RESULT_OK) {
                // Picks up a new refresh rate; an unchanged rate replaces the alarm with an
                // identical one.
                setAlarm(this, SettingsActivity.getRefreshRate(this));

                // Records whether the list was reloaded, so the style branch below does not
                // refresh it a second time.
                boolean listChanged = false;
                if (SettingsActivity.getOldestFirstPref(this) != oldestFirstPref
                        || SettingsActivity.getCompactModePref(this) != compactMode) {
                    listChanged = true;

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (fragment instanceof SuperListFragment) {
                        ((SuperListFragment) fragment).reloadList();
                    }
                    // The snapshots advance only when a change was seen.
                    oldestFirstPref = SettingsActivity.getOldestFirstPref(this);
                    compactMode = SettingsActivity.getCompactModePref(this);
                }

                // The style checks run in either case; a list reloaded for a sort or compact change
                // is not invalidated again.
                if (SettingsActivity.getNightModePref(this) != nightMode
                        || SettingsActivity.getTextSizePref(this) != textSize
                        || Integer.valueOf(SettingsActivity.getFontPref(this)) != fontPref) {

                    // Repeats the background choice from onCreate for the current night-mode
                    // value.
                    if (SettingsActivity.getNightModePref(this)) {
                        getWindow().setBackgroundDrawable(
                                new ColorDrawable(getResources().getColor(
                                        R.color.bg_list_dark)));
                    } else {
                        getWindow().setBackgroundDrawable(
                                new ColorDrawable(getResources().getColor(
                                        R.color.bg_list_light)));
                    }

                    Fragment fragment = getSupportFragmentManager().findFragmentById(
                            R.id.container);
                    if (!listChanged && fragment instanceof SuperListFragment) {
                        ((SuperListFragment) fragment).invalidateList();
                    }
                    nightMode = SettingsActivity.getNightModePref(this);
                    textSize = SettingsActivity.getTextSizePref(this);
                    // Integer.valueOf parses the stored string and unboxes into the int field; a
                    // non-numeric value throws NumberFormatException, here and in the comparison
                    // above.
                    fontPref = Integer.valueOf(SettingsActivity.getFontPref(this));
                }
            }

        }
    }

    /**
     * Reads the five display preferences once; onActivityResult later compares fresh values
     * against these.
     */
    private void initPrefs() {
        oldestFirstPref = SettingsActivity.getOldestFirstPref(this);
        compactMode = SettingsActivity.getCompactModePref(this);
        nightMode = SettingsActivity.getNightModePref(this);
        textSize = SettingsActivity.getTextSizePref(this);
        fontPref = Integer.valueOf(SettingsActivity.getFontPref(this));
    }
}
