/*
 * Base for Robolectric tests that run the app against an in-process BackendServer over real
 * network and socket connections. Before each test the server starts and HostGeocoder's answer is
 * reset. After each test the message handler's connection is dropped, its activity cleared, the
 * Trip singleton cleared and the server stopped, so no state carries over. Helpers log in through
 * the app's PassengerService. await pumps the main Looper while background threads work, which is
 * the only way the observer callbacks that the service posts ever run.
 */
package com.zenvobex.android.genericpassenger;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import me.android.tools.reflect.Async;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in in-process, a passenger account, and the host's part (geocoder, waits). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostGeocoder.class)
public abstract class AppTest {
    protected static final String EMAIL = "ana@example.com", PASSWORD = "secret1";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected BackendServer backend;

    /** The device's geocoding service: answers every lookup with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so the shadow that Robolectric instantiates and the tests share one list.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) { return answer; }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) { return answer; }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
            return answer;
        }
    }

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(8085, 8086);
        // A fresh list keeps one test's addresses from answering lookups in the next test.
        HostGeocoder.answer = new ArrayList<>();
    }

    @After
    public void stopBackend() {
        PassengerMessageHandler.mConnection.disconnect();
        PassengerMessageHandler.instance().setActivity(null);
        Trip.clear();
        backend.stop();
    }

    protected PassengerService service() {
        // For the same application, instance returns the cached service, so every call within a
        // test shares one service's credentials and session.
        return PassengerService.instance(app, Settings.COMPANY.getBackendUrl(app));
    }

    /** Logs in through the app's service, first creating the passenger's account on the stand-in. */
    protected PassengerService logIn() throws Exception {
        final List<Object> done = new ArrayList<>();
        Credentials credentials = new Credentials(EMAIL, PASSWORD, Settings.COMPANY.getRtaxi(app));
        // The server keeps accounts for the whole test, so a second logIn in the same test logs in
        // instead of creating the account again.
        if (backend.account(EMAIL) == null)
            service().createAccount(credentials, observer(done));
        else
            service().login(credentials, observer(done));
        // The service's callback is posted to the main Looper and runs only when await idles it.
        // Either a result or an error ends the wait.
        await(() -> !done.isEmpty());
        return service();
    }

    protected static <T> Async.Observer<T> observer(final List<Object> results) {
        return new Async.Observer<T>() {
            @Override
            public void onResult(T result) { results.add(result == null ? "done" : result); }

            @Override
            public void onError(Throwable error) { results.add(error); }
        };
    }

    /** Runs the main looper until the condition holds; the network and the socket are real. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The ten-second budget is measured in wall-clock time because the backend and sockets run
        // on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every queued main-thread task, including the observer callbacks the
            // service posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(10);
        }
    }

    protected static void connected() throws Exception {
        await(() -> PassengerMessageHandler.mConnection.isConnected());
    }

    /** Waits for the app's next message on the stand-in's socket with this action. */
    protected JSONObject sent(String action) throws Exception {
        final String[] message = new String[1];
        // The assignment inside the condition keeps the matching message so it can be parsed after
        // the wait.
        await(() -> (message[0] = backend.awaitReceived(action, 10)) != null);
        return new JSONObject(message[0]);
    }

    /** Waits for the next activity the app starts. */
    protected Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so successive calls return successive
        // started activities in order.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest alert; the dialog hands the tap on through the main looper. */
    protected static void tap(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static Address address(String line, double lat, double lng) {
        Address a = new Address(Locale.US);
        // The same text serves as address line and thoroughfare. The fixed sub-thoroughfare "10"
        // is the number the street-number dialog pre-fills.
        a.setAddressLine(0, line);
        a.setThoroughfare(line);
        a.setSubThoroughfare("10");
        a.setCountryCode("AR");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    protected void grantAll() {
        // Grants the permissions MainActivity requests plus CALL_PHONE, so the flows under test
        // are not stopped by permission prompts.
        shadowOf(app).grantPermissions(MainActivity.permissionsPassenger);
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
    }
}
