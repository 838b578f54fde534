/*
 * Email-and-password login form. Input is checked in order: empty email, email format, then
 * password length, and the first failure sets an error and focus on its field. Valid input becomes
 * Credentials tied to the company's rtaxi value. PassengerService.login then runs asynchronously
 * behind a spinner; on success MainActivity opens with the back stack cleared and this screen
 * finishes. Forgot-password asks for confirmation, then requests a reset for the typed email.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.technorides.common.users.Session;
import com.technorides.common.view.EditTextWithTextView;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginStep2Activity extends UserFragmentActivity {
	
	@Inject.Content	public Button login;
	@Inject.Content public EditTextWithTextView mEmail;
	@Inject.Content public EditTextWithTextView mPassword;
	@Inject.Content public Button forgotPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_step2_passager);
		Inject.into(this);
		// Prefills the email from getOwnerEmail(), so the user usually only types the password.
		mEmail.setText(getOwnerEmail());
	}
	
	 @Inject.Listener 
	    public void login_OnClick(View v) {
		 String email = mEmail.getText().toString();
		 // The branches are exclusive, so one tap reports at most one error, checked top to
		 // bottom.
		 if(mEmail.getText().toString().length() == 0)
		 {
			mEmail.setError( getString(R.string.form_error_empty_email) );
			mEmail.requestFocus();
		 }
		 else if(!mEmail.getText().toString().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$") )
		 {
			mEmail.setError( getString(R.string.form_error_invalid_email) );
			mEmail.requestFocus();
		 }
		 else if(mPassword.getText().toString().length() < 5)
		 {
		    // Passwords of 0 to 4 characters are rejected: "abcd" fails and "abcde" passes.
		    mPassword.setError( getString(R.string.login_step2_passager_error_empty_email) );
			mPassword.requestFocus();
		 } 
		 else
		 {
			String password = mPassword.getText().toString();
			// The email was captured before validation, and the rtaxi value from Settings.COMPANY
			// ties the login to one company.
			Credentials cred = new Credentials(email, password, Settings.COMPANY.getRtaxi(this));
			// Both callbacks hide this spinner, so it never stays up after the request ends.
			showSpinner(getString(R.string.spinner_message));
			pS.login(cred, new Async.Observer<UserProtocol.SessionIDResponse>()
				{
					@Override
					public void onResult(UserProtocol.SessionIDResponse result)
					{
                        Mint.logEvent("Login");
						hideSpinner();
						Intent intent = new Intent(LoginStep2Activity.this, MainActivity.class);
						// NEW_TASK plus CLEAR_TOP, followed by finish(), keeps Back from returning
						// to the login screens.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
					@Override
					public void onError(Throwable error)
					{
						hideSpinner();
						showError(error);
					}
				});
		 }
	    }
	 
	 @Inject.Listener 
	    public void forgotPassword_OnClick(View v) {
		 // ##EMAIL## in the message is replaced with the field's current text. The email is not
		 // validated on this path, so an empty or malformed value can reach forgotPassword.
		 showChoice(getString(R.string.login_step2_passager_btn_tittle), getString(R.string.login_step2_passager_dialog_message).replace("##EMAIL##", mEmail.getText().toString() ), getString(R.string.login_step2_passager_dialog_positive_btn), getString(R.string.login_step2_passager_dialog_negative_btn), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only a which value of 1 sends the reset request; any other button closes the
					// dialog with no request.
					if(which == 1)
					{
						showSpinner(getString(R.string.spinner_message));
						pS.forgotPassword(mEmail.getText().toString(), Settings.COMPANY.getRtaxi(LoginStep2Activity.this), new Async.Observer<Session>()
						{
							@Override
							public void onResult(Session result)
							{
								hideSpinner();
								// The returned Session is not used; success only shows a
								// confirmation.
								showInfo(getString(R.string.login_step2_passager_dialog_success_recover));
							}
							@Override
							public void onError(Throwable ex)
							{
								hideSpinner();
								showError(ex);
							}
						});
					}
				}
			});
	 }

}
