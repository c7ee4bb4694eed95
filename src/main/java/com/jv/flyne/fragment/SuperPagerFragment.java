/*
 * Shows a swipeable pager of TwitterNews items, opened at the position picked in a list, and keeps
 * the options menu in step with the item on screen. Each page selection marks that item read in
 * memory and in the database through TwitterHelper, stores the index in PositionHolder and
 * invalidates the menu, which rebuilds the save icon and share intent from the position field. The
 * save action flips the item's saved flag, shows an undo bar message and writes the change on a
 * background thread. Inside MainActivity outside two-pane landscape, onResume restyles the action
 * bar and locks the drawer, and onPause unlocks it.
 */
package com.jv.flyne.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.cocosw.undobar.UndoBarController;
import com.jv.flyne.MainActivity;
import com.jv.flyne.R;
import com.jv.flyne.adapter.TwitterNewsPagerAdapter;
import com.jv.flyne.anim.AnimatedPageTransformer;
import com.jv.flyne.common.AbstractFragment;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.PositionHolder;

import java.util.List;

public class SuperPagerFragment extends AbstractFragment {

    /**
     * The caller's list object itself: read and saved flags set here change the same TwitterNews
     * objects the caller holds.
     */
    private List<TwitterNews> twitterNewsList;
    /**
     * Index of the page on screen; every menu method checks it against the list size before using
     * it.
     */
    private int position;
    /**
     * Package-private so the view injector can assign it from R.id.pager.
     */
    @InjectView(R.id.pager)
    ViewPager pager;
    private ShareActionProvider mShareActionProvider;


    /**
     * Sets fields directly, with no arguments Bundle, so the list and position exist only in this
     * instance.
     */
    public static SuperPagerFragment newInstance(List<TwitterNews> twitterNewsList, int position) {
        SuperPagerFragment frag = new SuperPagerFragment();
        frag.setTwitterNewsList(twitterNewsList);
        frag.setPosition(position);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's options menu callbacks below would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The animated transformer is set only above API 16; older devices use the pager's default
        // swipe.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            pager.setPageTransformer(true, new AnimatedPageTransformer());
        }

        TwitterNewsPagerAdapter pagerAdapter = new TwitterNewsPagerAdapter(getFragmentManager(), twitterNewsList);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);//we start in the same position as selected in the list view

        // Set after setCurrentItem, so the starting page does not pass through onPageSelected and
        // is not marked read here.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {//updating action bar when swipe occurs
                markFragmentNewsAsRead(i);
                PositionHolder.getInstance().setListPosition(i);
                // Updated before invalidating, so the rebuilt menu reads the newly selected item.
                position = i;

                if (getActivity() != null)
                    getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onResume() {
        super.onResume();

        // Only a MainActivity outside two-pane landscape gets the full-screen style: its own
        // action bar layout is hidden, the drawer locked, and the support action bar shown flat
        // over a gradient.
        if (getActivity() instanceof MainActivity) {
            if (!((MainActivity) getActivity()).isTwoPaneInLandscape()) {
                ((MainActivity) getActivity()).getActionBarLayout().setVisibility(View.GONE);
                ((MainActivity) getActivity()).lockDrawer();

                ((MainActivity) getActivity()).getSupportActionBar().show();
                ((MainActivity) getActivity()).getSupportActionBar().setElevation(0);
                ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_gradient));

                // Window.setStatusBarColor exists from API 21, hence this guard alongside
                // @TargetApi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_dark));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainActivity) {
            // Mirrors the check in onResume, which is where the drawer is locked.
            if (!((MainActivity) getActivity()).isTwoPaneInLandscape()) {
                ((MainActivity) getActivity()).unlockDrawer();
            }
        }
    }

    /**
     * Does nothing for a null list or a position past its end. The flag is set in memory at once,
     * so selecting the same page again starts no second write; the database write runs on
     * AsyncTask's default executor.
     */
    private void markFragmentNewsAsRead(int position) {
        if (twitterNewsList != null) {
            if (position < twitterNewsList.size()) {
                final TwitterNews news = twitterNewsList.get(position);
                if (!news.isRead()) {
                    news.setRead(true);

                    // Taken now, as the fragment may have left its activity when the task runs.
                    final Context context = getActivity();
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            TwitterHelper.markAsRead(context, news);

                            return null;
                        }
                    }.execute();
                }
            }
        }
    }

    public void setTwitterNewsList(List<TwitterNews> twitterNewsList) {
        this.twitterNewsList = twitterNewsList;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem saveItem = menu.findItem(R.id.menu_save);
        MenuItem shareItem = menu.findItem(R.id.menu_share);


        // Visibility is set only inside MainActivity: in two-pane landscape the mark-read, unread
        // toggle, compact mode, refresh and settings items are shown, otherwise they are hidden.
        if (getActivity() instanceof MainActivity) {
            saveItem.setVisible(true);
            shareItem.setVisible(true);


            if (((MainActivity) getActivity()).isTwoPaneInLandscape()) {
                menu.findItem(R.id.menu_mark_as_read).setVisible(true);
                menu.findItem(R.id.menu_toggle_unread).setVisible(true);
                menu.findItem(R.id.menu_toggle_compact_mode).setVisible(true);
                menu.findItem(R.id.action_refresh).setVisible(true);
                menu.findItem(R.id.action_settings).setVisible(true);
            } else {
                menu.findItem(R.id.menu_mark_as_read).setVisible(false);
                menu.findItem(R.id.menu_toggle_unread).setVisible(false);
                menu.findItem(R.id.menu_toggle_compact_mode).setVisible(false);
                menu.findItem(R.id.action_refresh).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(false);
            }
        }

        // With a null list or a position past its end, the save and share items are left as they
        // are and super is not called.
        if (twitterNewsList != null) {
            if (position < twitterNewsList.size()) {
                final TwitterNews twitterNews = twitterNewsList.get(position);
                if (saveItem != null) {
                    if (twitterNews.isSaved()) {
                        saveItem.setTitle(R.string.action_unsave);
                        saveItem.setIcon(R.drawable.ic_action_star_light_full);
                    } else {
                        saveItem.setTitle(R.string.action_save);
                        saveItem.setIcon(R.drawable.ic_action_star_light);
                    }
                }

                // Each supportInvalidateOptionsMenu call recreates the menu, so after a swipe the
                // share intent is rebuilt for the page on screen.
                mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
                mShareActionProvider.setShareIntent(shareNews(twitterNews));//Call method to set up a share intent

                super.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    /**
     * Repeats the save title and icon update, so the star matches the saved flag each time the
     * menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.menu_save);

        if (twitterNewsList != null) {
            if (position < twitterNewsList.size()) {
                final TwitterNews twitterNews = twitterNewsList.get(position);
                if (saveItem != null) {
                    if (twitterNews.isSaved()) {
                        saveItem.setTitle(R.string.action_unsave);
                        saveItem.setIcon(R.drawable.ic_action_star_light_full);
                    } else {
                        saveItem.setTitle(R.string.action_save);
                        saveItem.setIcon(R.drawable.ic_action_star_light);
                    }
                }

                super.onPrepareOptionsMenu(menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for a null list or an out-of-range position; otherwise the value comes from
        // super, even after a save toggle.
        boolean handled = false;
        if (twitterNewsList != null) {
            if (position < twitterNewsList.size()) {
                final TwitterNews twitterNews = twitterNewsList.get(position);
                switch (item.getItemId()) {

                    case R.id.menu_save:
                        markNewsAsSaved(twitterNews);

                        getActivity().supportInvalidateOptionsMenu();
                        break;

                }
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Call to update the share intent
     */
    private Intent shareNews(TwitterNews news) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        String text = "";
        if (news != null) {

            String link = news.getUrl();

            //if link equals empty
            if (TextUtils.isEmpty(link)) {
                // The image url is the fallback link only for media items; other items keep their
                // empty or null url, and a null becomes an empty string below.
                if (news.isMedia()) {
                    link = news.getImgUrl();
                }
            }

            text = news.getTweet() + " - " + (link == null ? "" : link);

            if (!"feedlyProvider".equals(news.getProvider())) { // if is not feedly give credit to author
                text += " by @" + news.getSource();
            }

            text += " via @flyneapp";

        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "New story from " + news.getSourceRealName());
        shareIntent.putExtra(Intent.EXTRA_TITLE, "New story from " + news.getSourceRealName());

        return shareIntent;
    }

    /**
     * Flips the saved flag in memory, shows the matching undo bar message, then writes the change
     * through TwitterHelper.markAsSaved on AsyncTask's thread pool, where it can run alongside
     * other tasks instead of waiting behind them.
     */
    private void markNewsAsSaved(final TwitterNews twitterNews) {
        boolean saved = !twitterNews.isSaved();

        Log.e(Constants.TAG, "Marking as saved " + saved + " - " + twitterNews.getTweet());

        if (saved) {
            twitterNews.setSaved(true);
            UndoBarController.show(getActivity(), getString(R.string.save_success));
        } else {
            twitterNews.setSaved(false);
            UndoBarController.show(getActivity(), getString(R.string.unsave_success));
        }

        // Taken before the task starts, because getActivity returns null once the fragment is
        // detached.
        final Context context = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                TwitterHelper.markAsSaved(context, twitterNews, saved);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
