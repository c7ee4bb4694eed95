/*
 * Inflates the shared main menu into the options menu of every screen that extends it, so
 * subclasses and their fragments only adjust the items.
 */
package com.jv.flyne;

import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

/**
 * Common base of the main screens. It inflates the shared options menu; fragments only show, hide
 * or check its items.
 */
@SuppressWarnings("deprecation")
public class BaseActivity extends ActionBarActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
