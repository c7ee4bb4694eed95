/*
 * Looks up the two drawer views of MainActivity by id through the given finder and stores them in
 * the activity's fields, throwing IllegalStateException that names the field when either id is not
 * found; reset sets both fields back to null.
 */
package com.jv.flyne;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jv.flyne.MainActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.drawer_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.drawer_layout + "' for field 'drawerLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast throws ClassCastException if the view found under this id is not a DrawerLayout.
    target.drawerLayout = (DrawerLayout) view;
    view = finder.findById(source, R.id.left_drawer);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + R.id.left_drawer + "' for field 'leftDrawer' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.leftDrawer = (ExpandableListView) view;
  }

  public static void reset(com.jv.flyne.MainActivity target) {
    target.drawerLayout = null;
    target.leftDrawer = null;
  }
}
