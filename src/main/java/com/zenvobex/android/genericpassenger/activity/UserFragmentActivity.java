/*
 * Base of the passenger screens. onCreate gets the PassengerService for the company's backend;
 * each subclass then sets its own controller and, optionally, a title. On resume the screen
 * registers with PassengerMessageHandler, so socket messages reach the screen shown last. It also
 * holds shared helpers: network and account lookups, opening the socket with the session token,
 * sign-out, going to the main screen, a lazily built sidebar, and payment callbacks that pass an
 * authorised payment on to the controller.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.PassengerService;
import com.splunk.mint.Mint;

/**
 * Base of every passenger screen: the shared PassengerService, the screen's controller and the
 * current operation, plus the helpers the screens share.
 */
public class UserFragmentActivity extends DTFragmentActivity {
    /**
     * Set in onCreate, so subclasses must call super.onCreate before using it.
     */
    public PassengerService pS;
    /**
     * Left null here; screens that want socket messages set it in onCreate, and the message
     * handler drops messages while it is null.
     */
    public PassengerActivityController mController;
    /**
     * Boxed, so it stays null until a subclass sets it; unboxing it before then throws.
     */
    public Long mOpId;
    /** Shown as the screen's title when set during onCreate. */
    public String mActivityTitle;
    public boolean GO_TO_SPLASH_ON_RESTART;

    /**
     * True only between onResume and onPause.
     */
    private boolean mInForeground = false;
    private Sidebar mSidebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pS = PassengerService.instance(this, Settings.COMPANY.getBackendUrl(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mActivityTitle != null)
            setTitle(mActivityTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
        // onPause does not unregister, so the last resumed screen keeps receiving messages until
        // another screen resumes; inForeground tells whether it is still shown.
        PassengerMessageHandler.instance().setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInForeground = false;
    }

    public boolean inForeground() { return mInForeground; }

    public void hideLinearLayout(boolean hide, View layout) {
        layout.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public boolean isInternetAvailable() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The e-mail of the first account on the device, or "" when there is none. */
    public String getOwnerEmail() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public String getAppPhone() { return getString(R.string.app_phone); }

    public void connectSocket() {
        // Without a session nothing is opened; connect itself also ignores the call while a socket
        // is open or opening.
        if (pS.session() != null)
            PassengerMessageHandler.instance().connect(Settings.COMPANY.getSocketUrl(this), pS.session().token);
    }

    public void sendBug(Exception e) { Mint.logException(e); }

    public void signOut() {
        // The session is dropped first, then the socket is closed, then the task is cleared, so
        // back cannot reach a signed-in screen.
        pS.signOut();
        PassengerMessageHandler.mConnection.disconnect();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public Sidebar getSidebar() {
        // Built on first request; onOptionsItemSelected reads mSidebar directly, so screens that
        // never ask for the sidebar never build one.
        if (mSidebar == null)
            mSidebar = new Sidebar(this);
        return mSidebar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first, and default handling runs only when the toggle
        // does not consume it.
        return (mSidebar != null && mSidebar.getToggle().onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Needs mController set, because the authorised opid and reference are handed to it after the
     * message is shown.
     */
    public void onPaymentAuthorised(int opid, String reference) {
        showMessage(R.string.payment_authorised);
        mController.onEndPayment(opid, reference);
    }

    /**
     * Shows the refusal text followed by the reason given.
     */
    public void onPaymentRefused(String reason, int opid, double amount, String recurringReference) {
        showInfo(getString(R.string.payment_refused) + " " + reason);
    }

    public void onPaymentError() {
        showInfo(getString(R.string.payment_error));
    }
}
