/*
 * Client for a JSON-over-HTTP backend. Each request runs on one background thread and its outcome
 * goes to an Async.Observer on the main thread. Every public request hands a Job to run on the
 * single-thread executor, so requests execute one at a time in call order. call and open build the
 * URL from the base URL and a path, POST a JSON body when one is given, and turn a non-2xx status
 * into an Exception. Login saves the server's answer plus the entered account in
 * SharedPreferences, and restoreSession reloads credentials and the session token from there into
 * volatile fields.
 */
package com.zenvobex.backend.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.technorides.common.users.Session;
import com.zenvobex.backend.model.passenger.Credentials;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

// The company's backend client: HTTP + JSON off the main thread, results on it; credentials kept in SharedPreferences.
public class PassengerService {
    private static PassengerService sInstance;
    private final Context mContext;
    private final String mBaseUrl;
    private final SharedPreferences mPrefs;
    /**
     * One worker thread, so requests never overlap and they finish in the order they were
     * submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Volatile because restoreSession writes these on the worker thread during login while the
     * main thread reads them.
     */
    private volatile Credentials mCredentials;
    private volatile Session mSession;
    private final Geocoder mGeocoder;

    public static synchronized PassengerService instance(Context ctx, String baseUrl) {
        // A new instance is built when none exists or when the application context differs from
        // the cached one's. If the context is the same, the cached instance comes back and the
        // baseUrl argument has no effect.
        if (sInstance == null || sInstance.mContext != ctx.getApplicationContext())
            sInstance = new PassengerService(ctx.getApplicationContext(), baseUrl);
        return sInstance;
    }

    public PassengerService(Context ctx, String baseUrl) {
        mContext = ctx;
        mBaseUrl = baseUrl;
        mPrefs = ctx.getSharedPreferences("passenger_service", Context.MODE_PRIVATE);
        mGeocoder = new Geocoder(ctx);
        // Loading here means a new instance starts with whatever login was last saved in prefs.
        restoreSession();
    }

    public Credentials credentials() { return mCredentials; }

    public Session session() { return mSession; }

    public void restoreSession() {
        try {
            String c = mPrefs.getString("credentials", null), s = mPrefs.getString("session", null);
            Credentials cred = null;
            if (c != null) {
                JSONObject j = new JSONObject(c);
                // Starts from null strings and false flags, then fills each public field whose
                // name is a key in the saved JSON. Boolean fields use getBoolean and all others
                // getString. For example, {"email":"a","hasMobilePayments":true} sets those two
                // fields and leaves id null.
                cred = new Credentials(null, null, null);
                // The public fields are named like the server's keys.
                for (Field f : Credentials.class.getFields())
                    if (j.has(f.getName()))
                        f.set(cred, f.getType() == boolean.class ? (Object) j.getBoolean(f.getName()) : j.getString(f.getName()));
            }
            // Assigned even when null, so a missing prefs entry clears any credentials held
            // before.
            mCredentials = cred;
            Session session = null;
            if (s != null) {
                session = new Session();
                // Only the token is kept from the saved session JSON.
                session.token = new JSONObject(s).getString("token");
            }
            mSession = session;
        } catch (Exception e) {
            // Bad saved JSON or a reflection failure becomes unchecked. When this runs inside
            // doLogin on the worker, run catches it and hands it to onError.
            throw new RuntimeException(e);
        }
    }

    public void login(final Credentials c, Async.Observer<UserProtocol.SessionIDResponse> o) {
        run(() -> doLogin(c), o);
    }

    public void createAccount(final Credentials c, Async.Observer<UserProtocol.SessionIDResponse> o) {
        run(() -> {
            // The response is discarded. A non-2xx answer throws here, so doLogin never runs and
            // the error goes to onError.
            call("/passenger/account", account(c));
            return doLogin(c);
        }, o);
    }

    public void forgotPassword(String email, String rtaxi, Async.Observer<Session> o) {
        run(() -> {
            call("/passenger/forgot", new JSONObject().put("email", email).put("rtaxi", rtaxi));
            // A null result means onResult receives null on success.
            return null;
        }, o);
    }

    public void processPaymentRecurring(String currency, double amount, String merchant, String reference, String email,
                                        String id, String recurringReference, String cvc, Async.Observer<UserProtocol.PaymentResponse> o) {
        run(() -> {
            JSONObject r = call("/payment/recurring", new JSONObject().put("currency", currency).put("amount", amount)
                    .put("merchant", merchant).put("reference", reference).put("email", email).put("id", id)
                    .put("recurringReference", recurringReference).put("cvc", cvc));
            UserProtocol.PaymentResponse p = new UserProtocol.PaymentResponse();
            p.resultCode = r.getString("resultCode");
            // With a null default, refusalReason stays null when the server leaves it out.
            p.refusalReason = r.optString("refusalReason", null);
            return p;
        }, o);
    }

    public void geocodeGoogle(String lat, String lng, Async.Observer<UserProtocol.AddressGoogleResponse> o) {
        run(() -> {
            // Uses the platform Geocoder, not the HTTP backend, and asks for at most five
            // addresses. Strings that do not parse as doubles throw NumberFormatException, which
            // goes to onError.
            List<Address> list = mGeocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 5);
            UserProtocol.AddressGoogleResponse r = new UserProtocol.AddressGoogleResponse();
            // A null list from the geocoder becomes an empty one, so observers never get a null
            // retList.
            r.retList = list == null ? new ArrayList<Address>() : list;
            return r;
        }, o);
    }

    public void getDriverPhoto(String email, Async.Observer<Bitmap> o) {
        run(() -> {
            // A null body makes this a GET. The e-mail is URL-encoded so characters such as + and
            // @ survive in the query.
            InputStream in = open("/driver/photo?email=" + URLEncoder.encode(email, "UTF-8"), null).getInputStream();
            try {
                // BitmapFactory returns null for a body it cannot decode, and that null reaches
                // onResult.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the stream whether or not decoding throws.
                in.close();
            }
        }, o);
    }

    public void getWaitTime(double driverLat, double driverLng, double tripLat, double tripLng, Async.Observer<JSONObject> o) {
        // Each double is concatenated via its toString, e.g. -34.6, and the null body makes this a
        // GET.
        run(() -> call("/waittime?driverLat=" + driverLat + "&driverLng=" + driverLng
                + "&tripLat=" + tripLat + "&tripLng=" + tripLng, null), o);
    }

    public void signOut() {
        // commit writes synchronously on the caller's thread, so prefs are empty before this
        // returns.
        mPrefs.edit().remove("credentials").remove("session").commit();
        mCredentials = null;
        mSession = null;
    }

    private UserProtocol.SessionIDResponse doLogin(Credentials c) throws Exception {
        JSONObject r = call("/passenger/login", account(c));
        UserProtocol.SessionIDResponse s = new UserProtocol.SessionIDResponse();
        // remove takes the token out of the answer, so it is stored only in the session entry and
        // not inside the credentials JSON.
        s.token = (String) r.remove("token");
        // The entered account is added to the server's settings so restoreSession can rebuild a
        // complete Credentials from one JSON object.
        r.put("email", c.email).put("password", c.password).put("rtaxi", c.rtaxi);
        mPrefs.edit().putString("credentials", r.toString())
                .putString("session", new JSONObject().put("token", s.token).toString()).commit();
        // Reloading from prefs keeps the in-memory fields exactly what a later restoreSession
        // would load.
        restoreSession();
        return s;
    }

    private static JSONObject account(Credentials c) throws Exception {
        return new JSONObject().put("email", c.email).put("password", c.password).put("rtaxi", c.rtaxi);
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    /**
     * Both outcomes are posted to the main Looper, so observers run on the UI thread and may touch
     * views. Any Exception from the job, including HTTP errors thrown by open, goes to onError.
     */
    private <T> void run(final Job<T> job, final Async.Observer<T> o) {
        mExecutor.execute(() -> {
            try {
                final T result = job.run();
                mMain.post(() -> o.onResult(result));
            } catch (final Exception e) {
                mMain.post(() -> o.onError(e));
            }
        });
    }

    // GET, or POST when a body is given; a non-2xx answer becomes an Exception with the server's "error".
    private HttpURLConnection open(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            // POST with output enabled makes getOutputStream usable; writing and closing it sends
            // the body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // Integer division maps 200–299 to 2, so only 2xx passes: a 404 gives 4 and throws with
        // the "error" value from the error body's JSON.
        if (c.getResponseCode() / 100 != 2)
            throw new Exception(new JSONObject(read(c.getErrorStream())).getString("error"));
        return c;
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        // The whole response body must parse as one JSON object, or JSONException is thrown.
        return new JSONObject(read(open(path, body).getInputStream()));
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so next() returns the entire stream
        // as one token.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        // An empty stream has no token, so this returns the empty string instead of throwing.
        String text = s.hasNext() ? s.next() : "";
        // Closing the Scanner also closes the underlying stream.
        s.close();
        return text;
    }
}
