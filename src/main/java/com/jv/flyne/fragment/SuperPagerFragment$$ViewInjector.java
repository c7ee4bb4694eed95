/*
 * Binds SuperPagerFragment's pager field to the view with id R.id.pager, throwing
 * IllegalStateException when the source holds no such view; reset sets the field back to null.
 */
package com.jv.flyne.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.jv.flyne.R;

public class SuperPagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jv.flyne.fragment.SuperPagerFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.pager);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131361886' for field 'pager' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.pager = (android.support.v4.view.ViewPager) view;
  }

  public static void reset(com.jv.flyne.fragment.SuperPagerFragment target) {
    target.pager = null;
  }
}
