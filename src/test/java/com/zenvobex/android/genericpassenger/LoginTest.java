/*
 * Drives the login screens against the in-process backend: saved credentials skipping login, push
 * messages, account creation, field validation, wrong and right passwords, and password recovery.
 * Field errors are read from the EditText inside each EditTextWithTextView. Server refusals show
 * up as alerts whose text is the backend's error string.
 */
package com.zenvobex.android.genericpassenger;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zenvobex.android.genericpassenger.activity.CreateAccountActivity;
import com.zenvobex.android.genericpassenger.activity.LoginActivity;
import com.zenvobex.android.genericpassenger.activity.LoginStep2Activity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.technorides.common.view.EditTextWithTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {
    private static CharSequence error(EditTextWithTextView field) {
        // The wrapper's first child is the EditText that carries the error; null means the field
        // passed validation.
        return ((EditText) field.getChildAt(0)).getError();
    }

    private LoginStep2Activity step2(String email, String password) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // fields are filled.
        LoginStep2Activity login = Robolectric.buildActivity(LoginStep2Activity.class).setup().get();
        login.mEmail.setText(email);
        login.mPassword.setText(password);
        return login;
    }

    @Test
    public void savedCredentialsSkipTheLogin() throws Exception {
        // Logging in saves credentials, so LoginActivity finds them at start, opens MainActivity
        // and finishes itself.
        logIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void pushMessageIsShown() {
        Intent push = new Intent(app, LoginActivity.class).putExtra("PUSH_NOTIFICATION_MESSAGE", "Your taxi is near");
        Robolectric.buildActivity(LoginActivity.class, push).setup();
        assertEquals("Your taxi is near", message(alert()));
    }

    @Test
    public void buttonsOpenLoginAndAccountCreationWhichLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.login.performClick();
        // Each click's started activity is read before the next click, since started() consumes
        // intents in order.
        assertEquals(LoginStep2Activity.class.getName(), started().getComponent().getClassName());
        login.createAccount.performClick();
        assertEquals(CreateAccountActivity.class.getName(), started().getComponent().getClassName());

        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        create.mEmail.setText(EMAIL);
        create.mPassword.setText(PASSWORD);
        create.createAccount.performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(EMAIL, create.pS.credentials().getEmail());
        // The account recorded by the server carries the app's R.string.rtaxi value.
        assertEquals(app.getString(R.string.rtaxi), backend.account(EMAIL).getString("rtaxiId"));

        create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        create.mEmail.setText(EMAIL);
        create.mPassword.setText(PASSWORD);
        create.createAccount.performClick();
        // A second creation with the same e-mail gets a non-2xx answer, and its error text reaches
        // the user as an alert.
        await(() -> alert() != null && message(alert()).equals("This e-mail is already registered"));
    }

    @Test
    public void loginRefusesBadFieldsOnTheField() {
        // Three cases follow: an empty e-mail, an e-mail with no dot after the @, and a valid
        // e-mail with a four-character password.
        LoginStep2Activity login = step2("", PASSWORD);
        login.login.performClick();
        assertEquals(app.getString(R.string.form_error_empty_email), error(login.mEmail));

        login = step2("ana@example", PASSWORD);
        login.login.performClick();
        assertEquals(app.getString(R.string.form_error_invalid_email), error(login.mEmail));

        login = step2(EMAIL, "1234");
        login.login.performClick();
        // With a valid e-mail the e-mail field stays clear and the error moves to the password
        // field.
        assertNull(error(login.mEmail));
        assertEquals(app.getString(R.string.login_step2_passager_error_empty_email), error(login.mPassword));
    }

    @Test
    public void loginWithTheRightPasswordOnlyOpensMain() throws Exception {
        // signOut clears the saved credentials so the screens below start logged out.
        logIn().signOut();
        LoginStep2Activity login = step2(EMAIL, "wrong-password");
        login.login.performClick();
        await(() -> message(alert()).equals("Wrong e-mail or password"));
        // A refused login saves nothing; the service still holds no credentials.
        assertNull(login.pS.credentials());

        login = step2(EMAIL, PASSWORD);
        login.login.performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The entered password is kept because doLogin saves it next to the server's answer.
        assertEquals(PASSWORD, login.pS.credentials().password);
    }

    @Test
    public void forgotPasswordAsksThenSendsForAKnownEmailOnly() throws Exception {
        logIn().signOut();
        LoginStep2Activity login = step2(EMAIL, "");
        login.forgotPassword.performClick();
        // The confirmation names the e-mail before any request is sent; the positive tap sends it.
        assertTrue(message(alert()).contains(EMAIL));
        tap(AlertDialog.BUTTON_POSITIVE);
        await(() -> message(alert()).equals(app.getString(R.string.login_step2_passager_dialog_success_recover)));

        login = step2("nobody@example.com", "");
        login.forgotPassword.performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        // For an unknown e-mail the server refuses, and its error string appears instead of the
        // success text.
        await(() -> message(alert()).equals("No account with this e-mail"));
    }
}
