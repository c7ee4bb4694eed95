/*
 * Binds the list, refresh layout and progress bar of a SuperListFragment from a source through a
 * ButterKnife finder, and routes item clicks on the list to the fragment's onArticleClicked. reset
 * clears the same three fields.
 */
package com.jv.flyne.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.jv.flyne.R;

public class SuperListFragment$$ViewInjector {
  /**
   * Every lookup is required. The first missing view throws IllegalStateException right away, so
   * fields bound before it stay set and later ones stay unset. One local is reused for all three
   * lookups.
   */
  public static void inject(ButterKnife.Finder finder, final SuperListFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.grid_view);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131361884' for field 'listView' and method 'onArticleClicked' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.listView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3
        ) {
          // Only the clicked position is passed on; the view and row id are dropped.
          target.onArticleClicked(p2
          );
        }
      });

    view = finder.findById(source, R.id.ptr_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131361883' for field 'pullToRefreshLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.pullToRefreshLayout = (SwipeRefreshLayout) view;

    view = finder.findById(source, R.id.progressBar);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131361885' for field 'progressBar' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.progressBar = (ProgressBar) view;
  }

  /**
   * Nulls only the three view fields. The click listener stays attached to the list view itself.
   */
  public static void reset(SuperListFragment target) {
    target.listView = null;
    target.pullToRefreshLayout = null;
    target.progressBar = null;
  }
}
