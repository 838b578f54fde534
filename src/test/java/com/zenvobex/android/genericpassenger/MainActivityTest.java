/*
 * Exercises the map home screen with a logged-in passenger. It covers permissions, geocoding of
 * the map centre, the street-number dialog, address search, destination mode, socket pings,
 * programmed trips, push messages, back handling and the first-run help overlay. Position comes
 * from the shadowed LocationManager's last known GPS location and addresses come from
 * HostGeocoder, so tests set both before building the activity.
 */
package com.zenvobex.android.genericpassenger;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.activity.CalificationActivity;
import com.zenvobex.android.genericpassenger.activity.ChooseAddressActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.LoginActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.model.passenger.Trip;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * Its coordinates match the location home() sets, so the geocoded map centre comes back as
     * this address.
     */
    private static final Address HOME = address("Main St 10", -34.60, -58.38);

    private Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Stored as the GPS provider's last known location, which is what the screen reads as the
        // current position.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** A logged-in passenger at HOME with every permission granted, on the map screen. */
    private ActivityController<MainActivity> home(Intent intent) throws Exception {
        logIn();
        grantAll();
        fix(HOME.getLatitude(), HOME.getLongitude());
        // Set before the activity is built so that its first geocode of the map centre returns
        // HOME.
        HostGeocoder.answer = Arrays.asList(HOME);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // calle shows the street only after the background geocode is posted back, so this waits
        // instead of asserting at once.
        await(() -> "Main St 10".equals(main.get().calle.getText().toString()));
        return main;
    }

    private ActivityController<MainActivity> home() throws Exception {
        return home(new Intent(app, MainActivity.class));
    }

    @Test
    public void deniedPermissionSignsOutAndGrantedOnesSetUp() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen requests permissionsPassenger at creation with this request code.
        assertEquals(MainActivity.PERMISSION_REQUEST_PASSENGER, shadowOf(main).getLastRequestedPermission().requestCode);
        int[] results = new int[MainActivity.permissionsPassenger.length];
        // Only the first result is denied; the rest stay 0, which is PERMISSION_GRANTED. A single
        // denial is enough to toast and sign out.
        results[0] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_PASSENGER, MainActivity.permissionsPassenger, results);
        assertEquals(app.getString(R.string.required_permissions), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(main.pS.credentials());

        logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantAll();
        main.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_PASSENGER, MainActivity.permissionsPassenger,
                new int[MainActivity.permissionsPassenger.length]);
        connected();
        assertFalse(main.isFinishing());
    }

    @Test
    public void mapCentreIsGeocodedAndFabRecentres() throws Exception {
        ActivityController<MainActivity> controller = home();
        MainActivity main = controller.get();
        // The camera starts on the last known location.
        assertEquals(HOME.getLatitude(), main.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);
        fix(-34.70, -58.50);
        HostGeocoder.answer = Arrays.asList(address("Park Av 200", -34.70, -58.50));
        // The FAB recentres on the new location and geocodes it again, so both the street and the
        // camera follow.
        main.fab.performClick();
        await(() -> "Park Av 200".equals(main.calle.getText().toString()));
        assertEquals(-58.50, main.mainMapBoxMap.getCameraPosition().target.getLongitude(), 1e-9);
        controller.pause().stop().destroy();
        // After destroy, no location listeners may be left registered with the LocationManager.
        assertTrue(shadowOf((LocationManager) app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void addressButtonAsksTheNumberThenOpensTripCreation() throws Exception {
        MainActivity main = home().get();
        main.addressButton.performClick();
        EditText number = alert().findViewById(R.id.number);
        // The dialog pre-fills the geocoded street number, which address() fixes at "10".
        assertEquals("10", number.getText().toString());
        number.setText("");
        tap(AlertDialog.BUTTON_POSITIVE);
        // An empty number is refused with a toast and no trip screen opens.
        assertEquals(app.getString(R.string.error_create_trip_street_number_empty), ShadowToast.getTextOfLatestToast());

        main.addressButton.performClick();
        ((EditText) alert().findViewById(R.id.number)).setText("12");
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CreateTripActivity.class.getName(), started().getComponent().getClassName());
        // The pickup lands in the Trip singleton with the typed "12" replacing the geocoded "10".
        Trip.Place from = Trip.getInstance().getAddressFrom();
        assertEquals("Main St 10", from.getStreet());
        assertEquals("12", from.getStreetNumber());
        assertEquals(HOME.getLatitude(), from.getLatitude(), 1e-9);
    }

    private static Intent search() {
        // ACTION_SEARCH with a query is delivered through newIntent to the running screen.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Park");
    }

    @Test
    public void searchShowsNoneMovesToOneOrListsSeveral() throws Exception {
        ActivityController<MainActivity> main = home();
        HostGeocoder.answer = Arrays.asList();
        main.newIntent(search());
        // No match only toasts.
        assertEquals(app.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());

        HostGeocoder.answer = Arrays.asList(address("Park Av 200", -34.70, -58.50));
        main.newIntent(search());
        // A single match moves the camera straight to it.
        assertEquals(-34.70, main.get().mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);

        Address second = address("Park Rd 5", -34.80, -58.60);
        HostGeocoder.answer = Arrays.asList(HOME, second);
        main.newIntent(search());
        // Two matches open ChooseAddressActivity instead of moving the camera.
        Intent choose = started();
        assertEquals(ChooseAddressActivity.class.getName(), choose.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(ChooseAddressActivity.class, choose).setup().get().addresses;
        // Picking row 1 sends a "show" intent back carrying that address, with second_step false.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent show = started();
        assertEquals("show", show.getAction());
        assertEquals("Park Rd 5", show.<Address>getParcelableExtra("address").getAddressLine(0));
        assertFalse(show.getBooleanExtra("second_step", true));
        // Building MainActivity from that intent centres the map on the picked address.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, show).setup().get();
        assertEquals(-34.80, shown.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void destinationModeSearchesAndHomeGoesBackToTripCreation() throws Exception {
        // second_step true switches the screen to destination search, with its own title, a
        // visible marker and a destination label. Home then returns to CreateTripActivity.
        MainActivity main = home(new Intent(app, MainActivity.class).putExtra("second_step", true)).get();
        assertEquals(app.getString(R.string.search_destination), main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.searchMarker.getVisibility());
        assertEquals(app.getString(R.string.destination_address), main.addressText.getText().toString());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(CreateTripActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void pollingConnectsThenPingsTheAddress() throws Exception {
        ActivityController<MainActivity> main = home();
        // The backend must see the app's socket client before pings are checked.
        assertTrue(backend.awaitClient(10000));
        // Advancing the main Looper's clock by ten seconds lets the periodic ping fire without a
        // real wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        JSONObject ping = sent("passenger/Ping");
        // The ping carries the current map coordinates, here HOME's.
        assertEquals(HOME.getLatitude(), ping.getDouble("lat"), 1e-9);
        assertEquals(HOME.getLongitude(), ping.getDouble("lng"), 1e-9);

        // Pings keep coming after a pause and resume.
        main.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        sent("passenger/Ping");
        // The connection is dropped under the app; ten more simulated seconds let it reconnect.
        PassengerMessageHandler.mConnection.disconnect();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        connected();
    }

    private void programTrip(String id) {
        // The data source is opened and closed once before the raw insert, so trips.db and its
        // table exist.
        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(app);
        programmed.open();
        programmed.close();
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("place_from", "Main St");
        row.put("place_from_street_number", "10");
        // Rows go in through raw SQLite with only the id and the pickup street and number set.
        android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("trips.db", 0, null);
        db.insert("programmed_trips", null, row);
        db.close();
    }

    @Test
    public void programmedTripIsTakenOrDiscarded() throws Exception {
        programTrip("41");
        programTrip("42");
        Intent programmed = new Intent(app, MainActivity.class).putExtra("programmedTrip", true);
        // With trips 41 and 42 queued, the screen offers the first one, whose pickup reads "Main
        // St 10".
        home(programmed);
        assertTrue(message(alert()).contains("Main St 10"));
        // The negative tap discards 41. A new screen then offers 42, and the positive tap takes
        // it.
        tap(AlertDialog.BUTTON_NEGATIVE);
        Robolectric.buildActivity(MainActivity.class, programmed).setup();
        tap(AlertDialog.BUTTON_POSITIVE);

        TripDataSource trips = new TripDataSource(app);
        trips.open();
        // The declined trip never reaches the trips table. The accepted one is stored as
        // PROGRAMMED, and the programmed queue ends up empty.
        assertNull(trips.getTripDtoById("41"));
        assertEquals("PROGRAMMED", trips.getTripDtoById("42").getStatus());
        trips.close();
        ProgrammedTripDataSource left = new ProgrammedTripDataSource(app);
        left.open();
        assertNull(left.getNextProgrammedTrip());
        left.close();
    }

    @Test
    public void pushShowsItsMessageAndAFinishedTripOpensTheRating() throws Exception {
        // The payload nests JSON as a string: the outer object's message field holds the encoded
        // FinishTrip action.
        String finished = new JSONObject().put("message",
                new JSONObject().put("action", "driver/FinishTrip").put("opid", 7).put("amount", 12.5).toString()).toString();
        home(new Intent(app, MainActivity.class).putExtra(MainActivity.PUSH_NOTIFICATION_MESSAGE, "Hello")
                .putExtra("action", "pushOperationMessage").putExtra("message", finished));
        Intent rating = started();
        assertEquals(CalificationActivity.class.getName(), rating.getComponent().getClassName());
        // opid 7 from the payload reaches the rating screen as the long extra opId.
        assertEquals(7L, rating.getLongExtra("opId", 0));
        // 12.5 is shown with two decimals, "12.50", after the amount label and a space.
        assertEquals(app.getString(R.string.calification_amount) + " 12.50", Robolectric.buildActivity(
                CalificationActivity.class, rating).setup().get().amount.getText().toString());
        // The push's own text is toasted as well.
        assertTrue(ShadowToast.showedToast("Hello"));
    }

    @Test
    public void backClosesTheSidebarThenAsksBeforeExiting() throws Exception {
        MainActivity main = home().get();
        // A pickup street is set so the test can see that confirming exit clears the Trip
        // singleton.
        Trip.getInstance().getAddressFrom().setStreet("Main St 10");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer; the activity stays.
        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // With the drawer shut, back asks for confirmation before exiting.
        main.onBackPressed();
        assertEquals(app.getString(R.string.do_you_want_to_exit), message(alert()));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // After exit, getInstance builds a fresh Trip, so the street reads null.
        assertNull(Trip.getInstance().getAddressFrom().getStreet());
    }

    @Test
    public void howToShowsOnTheFirstRunOnlyAndATapHidesIt() throws Exception {
        MainActivity main = home().get();
        // The help overlay shows on the first run; a tap hides it and toasts a hint to move the
        // map.
        assertEquals(View.VISIBLE, main.lytHowTo.getVisibility());
        main.lytHowTo.performClick();
        assertEquals(View.GONE, main.lytHowTo.getVisibility());
        assertEquals(app.getString(R.string.move_the_map), ShadowToast.getTextOfLatestToast());
        // A second screen built in the same test starts with the overlay hidden, so the first run
        // is remembered beyond one activity.
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().lytHowTo.getVisibility());
    }
}
