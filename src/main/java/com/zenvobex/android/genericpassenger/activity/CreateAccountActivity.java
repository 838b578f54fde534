/*
 * Sign-up screen: prefills the e-mail with the device's first account name. It sends e-mail,
 * password and the company id from Settings as Credentials to PassengerService.createAccount and
 * shows a spinner until the asynchronous answer. Success opens the main screen and closes this
 * one; failure hides the spinner and shows the error.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.UserProtocol;
import com.technorides.common.view.EditTextWithTextView;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * Creates the passenger's account on the backend and logs in with it.
 */
public class CreateAccountActivity extends UserFragmentActivity {
    @Inject.Content public EditTextWithTextView mEmail;
    @Inject.Content public EditTextWithTextView mPassword;
    @Inject.Content public Button createAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);
        Inject.into(this);
        // getOwnerEmail gives "" when the device has no account, so the field then starts empty.
        mEmail.setText(getOwnerEmail());
    }

    @Inject.Listener
    public void createAccount_OnClick(View v) {
        Credentials cred = new Credentials(mEmail.getText().toString(), mPassword.getText().toString(),
                Settings.COMPANY.getRtaxi(this));
        // The spinner is shown before the call, and each callback hides it first, so it never
        // stays up after either outcome.
        showSpinner(getString(R.string.spinner_message));
        pS.createAccount(cred, new Async.Observer<UserProtocol.SessionIDResponse>() {
            @Override
            public void onResult(UserProtocol.SessionIDResponse result) {
                hideSpinner();
                startMainActivity();
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                showError(error);
            }
        });
    }
}
