/*
 * Runs a fixed onCreate sequence for each screen: the subclass's setContentView first, so
 * findViewById can find R.id.toolbar, then the toolbar and the Up arrow, both steered by the
 * subclass's abstract answers. setToolbarTitle and onCreateOptionsMenu are helpers a screen calls
 * later.
 */
package com.mivorio.dev598876.app704443;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass gives its layout in setContentView(), and a screen with
 * the toolbar enabled gets it as its action bar, with Up when its parent can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives, which the
            // null check below also covers.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            // Null when the theme has no action bar and no toolbar was set.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the window title is set instead, so the title still changes.
            setTitle(resId);
        }
    }

    /**
     * Called by a screen once it has inflated its own items. The app has no items shared by every
     * screen, so the flag that asks for them adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean sharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Told the colours picked from a screen's header image; -1 where there is none.
     */
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
