/*
 * Hooks the activity's DrawerLayout up to an ActionBarDrawerToggle, so the action bar's home
 * button opens and closes the start-side drawer. It also lets callers check or close that drawer.
 * The constructor looks the drawer up by id, so the activity's content view and support action bar
 * must already exist.
 */
package com.zenvobex.android.genericpassenger.views;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;

import com.zenvobex.android.genericpassenger.R;

/**
 * The side drawer of drawer_main, opened by swiping or by the home button.
 */
public class Sidebar {
    private final DrawerLayout mDrawer;
    private final ActionBarDrawerToggle mToggle;

    public Sidebar(AppCompatActivity activity) {
        mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(activity, mDrawer, R.string.open, R.string.close);
        // The toggle listens to drawer slides so its home icon stays in step with the drawer's
        // position.
        mDrawer.addDrawerListener(mToggle);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToggle.syncState();
    }

    public boolean isVisible() { return mDrawer.isDrawerOpen(GravityCompat.START); }

    /**
     * Passing false closes the drawer without animation, so isVisible already reports false when
     * this returns.
     */
    public void hide() { mDrawer.closeDrawer(GravityCompat.START, false); }

    public ActionBarDrawerToggle getToggle() { return mToggle; }
}
