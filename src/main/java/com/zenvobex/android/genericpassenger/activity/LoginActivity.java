/*
 * Entry screen for passengers who are not signed in: a three-page swipeable intro with a dot
 * indicator, plus buttons that open the login or account-creation screens. If stored credentials
 * already hold an email and a password, it jumps to MainActivity and finishes. It registers itself
 * with PassengerMessageHandler in onCreate and unregisters in onStop. A push-notification message
 * passed in the launching intent is shown as an info dialog.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.fragments.ScreenSlidePageFragment;
import com.zenvobex.android.genericpassenger.fragments.ScreenSlidePageFragment2;
import com.zenvobex.android.genericpassenger.fragments.ScreenSlidePageFragment3;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Credentials;
import com.viewpagerindicator.CirclePageIndicator;

import me.android.tools.reflect.Inject;

public class LoginActivity extends UserFragmentActivity {
    /**
     * Filled by Inject.into(this) in onCreate and null before that call; the matching _OnClick
     * methods below are bound the same way.
     */
    @Inject.Content public Button login;
    @Inject.Content	public Button createAccount;

    /**
     * Must match the cases in getItem. Any position past 2 would get a null fragment.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * The page indicator shown under the view pager widget.
     */
    private CirclePageIndicator mIndicator;

    int lastPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PassengerMessageHandler.instance().setActivity(this);
        setContentView(R.layout.login_passager);
        // Must come after setContentView so that the views it injects exist.
        Inject.into(this);

        Credentials c = pS.credentials();
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // The radius is in pixels: 4 dp scaled by screen density, so density 2.0 gives 8 px.
        final float density = getResources().getDisplayMetrics().density;
        mIndicator.setRadius(4 * density);

        // Auto-login: a saved email and password skip this screen. finish() does not return from
        // onCreate, so the push-message check below still runs.
        if (c!=null && c.email != null && c.password != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // The key is shared with MainActivity. A null or empty extra shows nothing.
        String msg = (String) getIntent().getSerializableExtra(MainActivity.PUSH_NOTIFICATION_MESSAGE);
        if (msg!=null && !msg.equals(""))
        {
            showInfo(msg);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with setActivity(this) in onCreate, so the handler no longer points at this
        // stopped screen.
        PassengerMessageHandler.instance().setActivity(null);
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Coming back to this screen always restarts the intro at the first page.
        mPager.setCurrentItem(0);
    }
    
    /**
     * Only opens the credentials form; no login happens on this screen.
     */
    @Inject.Listener 
    public void login_OnClick(View v) {
    	
    	Intent intent = new Intent(this, LoginStep2Activity.class);
        startActivity(intent);
    }

    @Inject.Listener
    public void createAccount_OnClick(View v) {
       
    	Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivity(intent);
    }
    
    /**
     * A simple pager adapter that represents 3 screen slide fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Positions 0 to 2 each get a new page fragment. FragmentStatePagerAdapter calls this
        	// only for pages it has not kept.
        	Fragment f = null;
            switch (position)
            {
                case 0: f=new ScreenSlidePageFragment(); break;
                case 1: f=new ScreenSlidePageFragment2(); break;
                case 2: f=new ScreenSlidePageFragment3(); break;
            }
            return f;
        }

        @Override
        public int getCount() {
            // The fixed count makes the indicator draw exactly three dots.
            return NUM_PAGES;
        }
    }

}
