/*
 * Robolectric tests of the passenger trip flow, on the AppTest base that provides login, the
 * backend connection and helpers. Each test pushes company or driver JSON messages with
 * backend.send. It then checks the app's reply with sent(action), the next activity with
 * started(), dialogs with alert, message and tap, and the local trip row that tripStatus reads.
 * Helpers chain logIn, then a WaitingForDriver screen for trip 1000, then an ASSIGNEDTAXI message,
 * then the trip screen built from the exact intent the app started.
 */
package com.zenvobex.android.genericpassenger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.activity.CalificationActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.HistoryActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivityController;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.model.passenger.Trip;
import com.technorides.common.trip.SmsType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends AppTest {
    /**
     * The name has twenty-one characters. tripScreenShowsTheDriverAndFollowsHisPositions expects
     * the screen to show only the first twenty, "Maximiliano Alejandr".
     */
    private static final String DRIVER = "Maximiliano Alejandro";

    /**
     * Builds a company/Operation message for trip 1000 with the given status and driver first
     * name. Pickup and destination are the same point, and the driver number is 7. Assertions
     * elsewhere on "Main St 10", "7", "Ana Diaz" and "tel:5550101" trace back to these values.
     */
    private static String operation(String status, String firstName) throws Exception {
        JSONObject place = new JSONObject().put("street", "Main St 10").put("appartment", "").put("floor", "")
                .put("lat", -34.60).put("lng", -58.38);
        JSONObject driver = new JSONObject().put("driverNumber", "7").put("email", "driver@example.com")
                .put("firstName", firstName).put("lastName", "Diaz").put("plate", "AB123CD").put("model", "Corsa")
                .put("brandCompany", "Opel");
        return new JSONObject().put("action", "company/Operation").put("operation", new JSONObject().put("id", 1000)
                .put("status", status).put("comments", "").put("created_at", "2026-01-01T10:00:00Z")
                .put("estimated_time", "5").put("phone_to_call", "5550101").put("placeFrom", place)
                .put("placeTo", place).put("driver", driver)).toString();
    }

    /**
     * Each call opens the database, reads the row for trip "1000" and closes it again, so the read
     * sees whatever the app has written by then.
     */
    private String tripStatus() {
        TripDataSource trips = new TripDataSource(app);
        trips.open();
        String status = trips.getTripDtoById("1000").getStatus();
        trips.close();
        return status;
    }

    /** A passenger waiting for trip 1000, registered with the socket. */
    private WaitingForDriver waiting() throws Exception {
        logIn();
        grantAll();
        WaitingForDriver waiting = Robolectric.buildActivity(WaitingForDriver.class,
                new Intent(app, WaitingForDriver.class).putExtra("opId", "1000")).setup().get();
        connected();
        return waiting;
    }

    /** The trip screen, opened as the app opens it when the company assigns a driver. */
    private ActivityController<InTransactionOperationActivity> tripScreenController(String driverFirstName) throws Exception {
        waiting();
        backend.send(operation("ASSIGNEDTAXI", driverFirstName));
        // The trip screen is built from the very intent the app started on the assignment, so its
        // extras are the ones the app sets.
        Intent trip = started();
        assertEquals(InTransactionOperationActivity.class.getName(), trip.getComponent().getClassName());
        return Robolectric.buildActivity(InTransactionOperationActivity.class, trip).setup();
    }

    private InTransactionOperationActivity tripScreen(String driverFirstName) throws Exception {
        return tripScreenController(driverFirstName).get();
    }

    /**
     * Street and number are set separately. The screens join them with a space into "Main St 10",
     * as the assertions on the origin and destination fields show.
     */
    private static void at(Trip.Place place) {
        place.setStreet("Main St");
        place.setStreetNumber("10");
        place.setLatitude(-34.60);
        place.setLongitude(-58.38);
    }

    @Test
    public void confirmedTripWaitsForADriverThenOpensTheTrip() throws Exception {
        logIn();
        // The flag is set between the two logins, so the second login is the one that brings it to
        // the app.
        backend.account(EMAIL).put("hasDestinationRequired", true);
        logIn();
        at(Trip.getInstance().getAddressFrom());
        CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        assertEquals(app.getString(R.string.origin) + " Main St 10", create.origin.getText().toString());
        connected();
        create.confirmTrip.performClick();
        // With only an origin set, confirming is refused with a toast.
        assertEquals(app.getString(R.string.error_destination_required), ShadowToast.getTextOfLatestToast());

        at(Trip.getInstance().getAddressTo());
        // The activity is rebuilt after the destination is set, and only then does its destination
        // field show it.
        create = Robolectric.buildActivity(CreateTripActivity.class).setup().get();
        assertEquals(app.getString(R.string.destination) + " Main St 10", create.destination.getText().toString());
        create.confirmTrip.performClick();
        // The NewTrip request carries the destination longitude set by at(), -58.38.
        assertEquals(-58.38, sent("passenger/NewTrip").getJSONObject("placeTo").getDouble("lng"), 1e-9);
        Intent pending = started();
        assertEquals(WaitingForDriver.class.getName(), pending.getComponent().getClassName());
        // The trip is stored locally as PENDING before any driver is assigned.
        assertEquals("PENDING", tripStatus());

        WaitingForDriver waiting = Robolectric.buildActivity(WaitingForDriver.class, pending).setup().get();
        assertTrue(waiting.waitingText.getText().toString().endsWith("Main St 10"));
        backend.send(operation("ASSIGNEDTAXI", "Ana"));
        assertEquals(InTransactionOperationActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("ASSIGNEDTAXI", tripStatus());
        TripDataSource trips = new TripDataSource(app);
        trips.open();
        // The assignment updates the pending row instead of adding one, so the table still holds
        // one trip.
        assertEquals(1, trips.getAllTrips().size());
        // The stored driver name joins the first and last names from operation(): "Ana" plus
        // "Diaz".
        assertEquals("Ana Diaz", trips.getTripDtoById("1000").getDriverName());
        trips.close();

        backend.send(operation("COMPLETED", "Ana"));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // A COMPLETED status sends the passenger home and finishes the waiting screen.
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void serverPingIsAnsweredWithAPong() throws Exception {
        WaitingForDriver waiting = waiting();
        backend.send("{\"action\":\"company/Ping\"}");
        // The Pong answer must echo the current session token.
        assertEquals(waiting.pS.session().token, sent("passenger/Pong").getString("token"));
    }

    @Test
    public void paymentResultIsShownAndSignedToTheCompany() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        trip.mController.processRecurringPayment(120.5, 1000, "card-1", "737");
        // The backend refuses payments until setAuthorisePayments(true), and the result arrives
        // asynchronously, hence the await on the alert text.
        await(() -> message(alert()).contains("Payments are not authorised by the stand-in"));
        JSONObject notice = sent("passenger/PaymentResult");
        assertEquals("Refused", notice.getString("result"));
        // The expected hash is HmacSHA1 over token + "1000" + "Refused" + rtaxi id, keyed with
        // this literal. For token "t" and rtaxi id "r" the signed string is "t1000Refusedr".
        // Base64.DEFAULT ends its output with a newline, so the app must encode with the same
        // flags to match.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA1"));
        String signed = trip.pS.session().token + "1000Refused" + trip.pS.credentials().getRtaxiId();
        assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes()), Base64.DEFAULT), notice.getString("hash"));

        backend.setAuthorisePayments(true);
        trip.mController.processRecurringPayment(120.5, 1000, "card-1", "737");
        // Once payments are authorised, a successful payment opens the rating screen.
        assertEquals(CalificationActivity.class.getName(), started().getComponent().getClassName());

        backend.stop();
        trip.mController.processRecurringPayment(120.5, 1000, "card-1", "737");
        // With the backend stopped, the payment attempt fails and the generic payment_error alert
        // is shown.
        await(() -> message(alert()).equals(app.getString(R.string.payment_error)));
        // The field is restarted on the same ports and reassigned, so it again points at a running
        // server after this test.
        backend = com.zenvobex.standin.BackendServer.start(8085, 8086);
    }

    @Test
    public void pollingPingsAndReconnectsAgainAfterTheScreenIsStopped() throws Exception {
        ActivityController<InTransactionOperationActivity> trip = tripScreenController("Ana");
        // The first Ping is sent as soon as the trip screen is open.
        sent("passenger/Ping");
        // A full stop and restart cycle, followed by ten simulated seconds, must make polling
        // resume. The new Ping carries latitude -34.60.
        trip.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(-34.60, sent("passenger/Ping").getDouble("lat"), 1e-9);
        PassengerMessageHandler.mConnection.disconnect();
        // After the connection is dropped, ten simulated seconds let the app reconnect, which
        // connected() then confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        connected();
    }

    @Test
    public void tripScreenShowsTheDriverAndFollowsHisPositions() throws Exception {
        final InTransactionOperationActivity trip = tripScreen(DRIVER);
        assertEquals("Maximiliano Alejandr", trip.driverName.getText().toString());
        assertEquals("AB123CD", trip.plateNumber.getText().toString());
        assertEquals("7", trip.carNumber.getText().toString());
        assertEquals("Main St 10", trip.pickUpAddress.getText().toString());
        // The driver photo loads asynchronously, so the test waits for the drawable.
        await(() -> ((ImageView) trip.findViewById(R.id.driverPhoto)).getDrawable() != null);
        assertEquals(1, trip.mainMapBoxMap.getMarkers().size());

        // A position for driver 8 is sent first. Only the assigned driver 7 may move a marker or
        // change the estimate.
        backend.send("{\"action\":\"driver/Position\",\"driverNumber\":\"8\",\"lat\":-34.61,\"lng\":-58.39}");
        backend.send("{\"action\":\"driver/Position\",\"driverNumber\":\"7\",\"lat\":-34.61,\"lng\":-58.39}");
        await(() -> trip.estimatedTime.getText().toString().equals(app.getString(R.string.in_transaction_estimated_time) + " 3 min"));
        assertEquals(2, trip.mainMapBoxMap.getMarkers().size());
        // After the driver's position arrives there are two markers, and the second one, at index
        // 1, sits at the driver's latitude.
        assertEquals(-34.61, trip.mainMapBoxMap.getMarkers().get(1).getPosition().getLatitude(), 1e-9);
    }

    @Test
    public void tripStatusComesFromTheIntentOrTheServer() throws Exception {
        WaitingForDriver waiting = waiting();
        // Feeding an INTRANSACTION operation straight to the waiting screen's controller makes it
        // open the trip screen already in the travelling state.
        waiting.mController.onGetOperation(new JSONObject(operation("INTRANSACTION", "Ana")).getJSONObject("operation"));
        InTransactionOperationActivity trip = Robolectric.buildActivity(InTransactionOperationActivity.class, started()).setup().get();
        assertEquals(app.getString(R.string.you_are_traveling).toUpperCase(), trip.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, trip.travelingToDestinationButtons.getVisibility());
        assertEquals(View.GONE, trip.travelingToOriginButtons.getVisibility());
        assertEquals("INTRANSACTION", tripStatus());

        backend.send("{\"action\":\"company/CancelTrip\",\"opid\":1000}");
        // A company cancel arrives asynchronously and is shown as an alert with the
        // company-cancelled message.
        await(() -> alert() != null && app.getString(R.string.error_company_cancelled_message).equals(message(alert())));

        Robolectric.buildActivity(InTransactionOperationActivity.class,
                new Intent(trip.getIntent()).putExtra("status", "COMPLETED")).setup();
        assertEquals(CalificationActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void finishTripRatesOnceThenGoesHome() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        trip.finishTrip();
        Intent rating = started();
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        CalificationActivity calification = Robolectric.buildActivity(CalificationActivity.class, rating).setup().get();
        // The amount field starts empty for this trip.
        assertEquals("", calification.amount.getText().toString());
        calification.good.performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        // Finishing the same trip a second time skips rating and goes home, and the stored status
        // is COMPLETED.
        trip = Robolectric.buildActivity(InTransactionOperationActivity.class, trip.getIntent()).setup().get();
        trip.finishTrip();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("COMPLETED", tripStatus());
    }

    @Test
    public void arrivalButtonsSendOnBoardThenFinishAndReconnectWhenDown() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        PassengerMessageHandler.mConnection.disconnect();
        // With the connection down, this click leads to no OnBoard being sent. The next
        // sent("passenger/OnBoard") sees only the click made after reconnecting.
        trip.arrivedAtOrigin.performClick();
        connected();

        trip.arrivedAtOrigin.performClick();
        assertEquals(1000, sent("passenger/OnBoard").getInt("opid"));
        // The status change to INTRANSACTION is applied asynchronously after OnBoard, so the test
        // waits for it.
        await(() -> "INTRANSACTION".equals(tripStatus()));
        assertEquals(View.VISIBLE, trip.travelingToDestinationButtons.getVisibility());

        trip.arrivedAtDestination.performClick();
        assertEquals(1000, sent("passenger/FinishTrip").getInt("opid"));
        assertEquals(CalificationActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void cancelAsksThenCancelsOrOffersACallWithoutConnection() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        PassengerMessageHandler.mConnection.disconnect();
        trip.cancel.performClick();
        // Confirming the cancel while disconnected shows the no-connection alert. It leaves the
        // trip ASSIGNEDTAXI and leaves no progress dialog showing.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_no_connection_message), message(alert()));
        assertEquals("ASSIGNEDTAXI", tripStatus());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        trip.connectSocket();
        connected();
        // The back button asks the same cancel question as the cancel button.
        trip.onBackPressed();
        assertEquals(app.getString(R.string.operation_list_cancel_popup_message), message(alert()));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1000, sent("passenger/CancelTrip").getInt("opid"));
        Intent history = started();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // The history row shows pickup → destination and the status. Both places are "Main St 10"
        // because operation() reuses one place.
        assertTrue(Robolectric.buildActivity(HistoryActivity.class, history).setup().get().history.getAdapter()
                .getItem(0).toString().endsWith("Main St 10 → Main St 10  CANCELED"));
    }

    @Test
    public void smsToTheDriverCarriesTheTripState() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        trip.smsButton.performClick();
        alert().findViewById(R.id.smsWait).performClick();
        // Before boarding, an SMS carries the state HOLDINGUSER.
        assertEquals("HOLDINGUSER", sent("passenger/Sms").getString("state"));

        // inTransactionTrip switches the screen to the travelling state, and the next SMS carries
        // INTRANSACTION.
        trip.inTransactionTrip();
        ((InTransactionOperationActivityController) trip.mController).sendSms(trip.mOpId, SmsType.ON_MY_WAY);
        JSONObject sms = sent("passenger/Sms");
        assertEquals("INTRANSACTION", sms.getString("state"));
        assertEquals("ON_MY_WAY", sms.getString("sms"));

        backend.account(EMAIL).put("hadDriverNumber", true);
        logIn();
        trip = Robolectric.buildActivity(InTransactionOperationActivity.class, new Intent(app, InTransactionOperationActivity.class)
                .putExtra("pendingAction", "sms").putExtra("pendingActionParameters", "{\"opid\":1000}")).setup().get();
        trip.smsButton.performClick();
        alert().findViewById(R.id.callCompany).performClick();
        assertEquals("tel:5550101", started().getDataString());
    }

    @Test
    public void driverSmsAndWaitingAreShownAndAnsweredAndTheDriverCanBeCalled() throws Exception {
        tripScreen("Ana");
        backend.send("{\"action\":\"driver/Sms\",\"SMS_code\":\"WAIT\"}");
        // A driver WAIT code shows the ten-minute alert. Confirming it opens the dialog whose
        // callCompany view dials the trip's phone.
        await(() -> alert() != null && app.getString(R.string.wait_ten_min).equals(message(alert())));
        tap(AlertDialog.BUTTON_POSITIVE);
        alert().findViewById(R.id.callCompany).performClick();
        assertEquals("tel:5550101", started().getDataString());

        backend.send("{\"action\":\"driver/Waiting\"}");
        await(() -> message(alert()).endsWith(app.getString(R.string.i_am_waiting)));
        // The neutral button of the driver-waiting alert replies with an "OK" SMS.
        tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("OK", sent("passenger/Sms").getString("sms"));
    }

    @Test
    public void resentTripGoesBackToWaiting() throws Exception {
        tripScreen("Ana");
        backend.send("{\"action\":\"company/ResendTrip\",\"opid\":1000}");
        Intent waiting = started();
        assertEquals(WaitingForDriver.class.getName(), waiting.getComponent().getClassName());
        // The opId extra is the string "1000", matching what waiting() passes.
        assertEquals("1000", waiting.getStringExtra("opId"));
    }

    @Test
    public void companyIsCalled() throws Exception {
        InTransactionOperationActivity trip = tripScreen("Ana");
        ((InTransactionOperationActivityController) trip.mController).callCompany();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // callCompany uses ACTION_CALL with the app_phone resource, not the trip's phone_to_call
        // that the SMS dialogs dial.
        assertEquals("tel:" + app.getString(R.string.app_phone), call.getDataString());
    }
}
