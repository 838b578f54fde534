/*
 * Shows a passenger's active trip: a map with the pickup and driver markers, the driver's details,
 * and buttons that report boarding, arrival or cancellation over the passenger socket. onCreate
 * resolves the trip id from the intent, loads the trip from TripDataSource, fills the views and
 * applies the intent's status extra. A Handler loop runs every 10 seconds and either reconnects
 * the socket or pings with the pickup coordinates; it runs between onCreate/onResume and onStop.
 * Public methods such as showDriverAt, inTransactionTrip, finishTrip, canceledTrip and showSms
 * update the screen and the local trip status when called. The marker methods draw on the map that
 * onMapReady stores.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivity extends UserFragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    public static boolean mMapIsTouched;
    /**
     * Location updates every 5000 ms, allowed as often as every 16 ms, at high accuracy;
     * onConnected registers them. Only the first fix has an effect, which is hiding the spinner.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Opened and closed around each use in this class; onDestroy closes it once more.
     */
    private TripDataSource dataSource = new TripDataSource(this);
    protected UserProtocol.TripResponse trip;
    /**
     * Filled from the database by getOpId, replaced by trip in loadImageDriver, handed to the
     * controller at the end of onCreate, and read by showWaitTime for the pickup coordinates.
     */
    UserProtocol.TripResponse currentTrip = null;
    private ActionBar actionBar;
    /**
     * Marker options keyed by id; remove redraws the map from whatever entries remain here.
     */
    private final Map<String, MarkerOptions> mMarkers = new ConcurrentHashMap<>();
    private GoogleApiClient googleApiClient;
    /**
     * Created while the activity is constructed on the main thread, so mPollRunnable and its
     * socket calls run on the UI thread.
     */
    Handler mH = new Handler();
    /**
     * Guards startPolling so the poll loop is posted at most once while running.
     */
    boolean mPolling = false;
    /**
     * onCreate calls Inject.into(this) right after setContentView, and no view field is touched
     * before that call.
     */
    @Inject.Content
    public Button arrivedAtOrigin;
    @Inject.Content
    public Button arrivedAtDestination;
    @Inject.Content
    public TextView estimatedDistance;
    @Inject.Content
    public TextView estimatedTime;
    @Inject.Content
    public Button cancel;
    @Inject.Content
    public MapView mapViewTechno;
    @Inject.Content
    public TextView pickUpAddress;
    @Inject.Content
    public TextView plateNumber;
    @Inject.Content
    public TextView carNumber;
    @Inject.Content
    public TextView driverName;
    @Inject.Content
    public LinearLayout viewEstimatedTime;
    @Inject.Content
    public View travelingToOriginButtons;
    @Inject.Content
    public View travelingToDestinationButtons;
    @Inject.Content
    public ImageButton smsButton;
    public MapboxMap mainMapBoxMap;
    /**
     * Pickup coordinates parsed from the trip's placeFromLat/placeFromLng. They stay null until
     * getUserCoordinates succeeds, and they are sent with every ping.
     */
    private Double mUserLatitude;
    private Double mUserLongitude;
    ImageView driverPhoto;
    protected TripDto dto;
    private MarkerOptions markerOptionsUser;
    private MarkerOptions markerOptionsDriver;
    private Marker markerUser;
    private Marker markerDriver;
    private String phoneToCall;
    /**
     * Lets onLocationChanged hide the spinner on the first fix only.
     */
    private boolean first_location_found = false;

    private boolean mTripStatusChanged;


    /**
     * True until the driver is shown on the map for the first time
     */
    private boolean mIsFirstTimeShowingDriver = true;

    /**
     * Each run either starts a socket connection or, when already connected, pings with the pickup
     * coordinates. It then reposts itself 10000 ms later, so only removeCallbacks in stopPolling
     * ends the loop.
     */
    Runnable mPollRunnable = new Runnable() {

        @Override
        public void run() {

            if (!PassengerMessageHandler.mConnection.isConnected())
                connectSocket();
            else {
                PassengerSocketMessageSender.getInstance(pS).ping(
                        mUserLatitude,
                        mUserLongitude);
            }

            mH.postDelayed(this, 10000);
        }
    };

    /**
     * Set in onMapReady, and only when the pickup coordinates are known and non-zero.
     */
    private LatLng mUserLatLng = null;

    /**
     * The two trip phases. Each phase has its own button container, and switchTo selects which one
     * is visible.
     */
    enum State {
        travelingToOrigin,
        travelingToDestination
    }

    State mTripState;
    /**
     * Pairs each State with its button container; built in onCreate and read by show.
     */
    private Map<State, View> buttonSets;

    /**
     * Adds a new marker on every call, unlike addDriverMarker, which reuses its marker.
     * mainMapBoxMap must already be set by onMapReady.
     */
    public void addUserMarker(LatLng coords) {
        markerOptionsUser = new MarkerOptions()
                .position(coords)
                .icon(Utils.getCustomIcon(this, R.drawable.ic_map_user));
        markerUser = mainMapBoxMap.addMarker(markerOptionsUser);
    }

    /**
     * The first call creates the driver marker; later calls move that same marker, so the map
     * shows one driver marker however many positions arrive.
     */
    private void addDriverMarker(LatLng coords) {
        if (markerDriver != null) {
            markerDriver.setPosition(coords);
            mainMapBoxMap.updateMarker(markerDriver);
        } else {
            markerOptionsDriver = new MarkerOptions()
                    .position(coords)
                    .icon(Utils.getCustomIcon(this, R.drawable.ic_map_driver));
            markerDriver = mainMapBoxMap.addMarker(markerOptionsDriver);
        }
    }

    /**
     * Drops the entry from mMarkers, then on the UI thread clears the map's marker list and
     * re-adds every remaining option.
     */
    private void remove(String id) {
        mMarkers.remove(id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainMapBoxMap.getMarkers().clear();
                for (MarkerOptions m : mMarkers.values()) {
                    mainMapBoxMap.addMarker(m);
                }
            }
        });
    }

    /**
     * mController is assigned at the end of onCreate, so the dialogs that call this only work
     * after onCreate has finished.
     */
    private InTransactionOperationActivityController getMyController() {
        return (InTransactionOperationActivityController) mController;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The first poll is posted, not run, so it executes after onCreate returns, by which point
        // getUserCoordinates has run.
        startPolling();

        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name).toUpperCase());

        // Registers this screen with the message handler; onResume registers it again.
        PassengerMessageHandler.instance().setActivity(this);
        setContentView(R.layout.in_transaction_operation);
        Inject.into(this);
        // The MapView receives each lifecycle call it needs from the matching activity method
        // below. getMapAsync leads to onMapReady later.
        mapViewTechno.onCreate(savedInstanceState);
        mapViewTechno.getMapAsync(this);

        this.buttonSets = Quick.map(
                State.travelingToOrigin, travelingToOriginButtons,
                State.travelingToDestination, travelingToDestinationButtons);

        // Sets mOpId, currentTrip and dto before anything below reads them.
        getOpId(getIntent());
        // Every trip starts in the origin phase; the status handling below may move it to the
        // destination phase.
        switchTo(State.travelingToOrigin);

        String key = getIntent().getExtras().getString("pendingAction");

        // The driver views are filled from the local database only when the activity was not
        // opened for a pending action. On the pending-action path, trip and the driver photo are
        // left unset; dto comes from getOpId.
        if (key == null) {

            dataSource.open();

            // The opId extra is read here as a string. On the pending-action path this block is
            // skipped, so trip stays unset.
            trip = dataSource.getTripById(getIntent().getExtras().getString("opId"));
            UserProtocol.TaxiResponse taxistData = trip.taxista;

            dto = dataSource.getTripDtoById(getIntent().getExtras().getString("opId"));

            String driverFullName = dto.getDriverName();

            // Keeps the name to 20 characters: a 25-character name shows only its first 20.
            if (driverFullName.length() > 20) {
                driverFullName = driverFullName.substring(0, 20);
            }

            driverName.setText(driverFullName);
            plateNumber.setText(dto.getPlateNumber());

            // The car number from the trip's taxista record is preferred; when there is none,
            // dto's value is used.
            if (taxistData != null) {
                carNumber.setText(taxistData.numeroMovil);
            } else
                carNumber.setText(dto.getCarNumber());

            pickUpAddress.setText(trip.placeFrom);
            // Besides fetching the photo, this sets phoneToCall, the activity title and
            // currentTrip.
            loadImageDriver();

        }

        getUserCoordinates();

        // The checks use contains and run in this order, so the first match wins. A status that
        // matches none leaves the screen in the origin phase.
        final String status = getIntent().getExtras().getString("status");

        if (status != null) {
            if (status.contains("INTRANSACTION"))
                inTransactionTrip();
            else if (status.contains("HOLDINGUSER"))
                holdingUser();
            else if (status.contains("CANCELED"))
                canceledTrip();
            else if (status.contains("COMPLETED"))
                finishTrip();
        }

        // Receives currentTrip, which on the non-pending path loadImageDriver has already set to
        // trip.
        mController = new InTransactionOperationActivityController(this, pS, currentTrip);
    }

    /**
     * Requests the driver photo by email. The result is scaled to 125x125 pixels; a null result
     * leaves the ImageView as it was, and errors are only printed. The trailing assignments run at
     * once and do not wait for the photo.
     */
    public void loadImageDriver() {

        this.pS.getDriverPhoto(
                dto.getDriverEmail(),
                new Async.Observer<Bitmap>() {
                    @Override
                    public void onResult(Bitmap result) {
                        driverPhoto = (ImageView) findViewById(R.id.driverPhoto);
                        if (result != null) {
                            Bitmap bOutput = Bitmap.createScaledBitmap(result, 125, 125, true);
                            driverPhoto.setImageBitmap(bOutput);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                    }
                }
        );

        phoneToCall = dto.getPhoneToCall();
        mActivityTitle = Utils.getStringWithDriverType(R.string.sherlock_in_transaction_tittle, getApplicationContext());
        currentTrip = trip;

    }

    /**
     * Looks up the trip by the opId extra and parses its pickup latitude and longitude. Any
     * failure, such as a missing extra, no row, or a non-numeric value, is logged to Mint and the
     * earlier values are kept.
     */
    protected void getUserCoordinates() {
        try {
            Bundle extras = getIntent().getExtras();
            UserProtocol.TripResponse currentTrip = dataSource.getTripById(extras.getString("opId"));
            mUserLatitude = Double.valueOf(currentTrip.placeFromLat);
            mUserLongitude = Double.valueOf(currentTrip.placeFromLng);
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling is stopped whenever the activity stops; onResume starts it again.
        stopPolling();
    }

    public void onTripStatusChanged() {
        mTripStatusChanged = true;
    }

    private void setUpMapIfNeeded() throws JSONException {
        getUserCoordinates();
    }

    /**
     * Called once the map is loaded. Without fine or coarse location permission it returns early,
     * so the zoom controls, the user marker and the camera move are skipped.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {

        getUserCoordinates();
        mainMapBoxMap = mapboxMap;
        mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        if (mainMapBoxMap != null) {
            if ((ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            mainMapBoxMap.setMyLocationEnabled(true);
        }

        assert mainMapBoxMap != null;

        final UiSettings settings = mainMapBoxMap.getUiSettings();
        settings.setZoomControlsEnabled(false);

        // A zero latitude or longitude counts as unknown: no marker is added, mUserLatLng stays
        // null and the camera is not moved.
        if (mUserLatitude != null && mUserLatitude != 0 && mUserLongitude != 0) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            addUserMarker(mUserLatLng);
        }

        if (mUserLatLng != null) {
            // Centres on the pickup at zoom 14 without animation.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mUserLatLng, 14.0f);
            mainMapBoxMap.moveCamera(center);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting the client also stops the location updates that onConnected requested.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        mapViewTechno.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is built once and reconnected on every resume; onConnected then asks for
        // updates again.
        setUpLocationClientIfNeeded();
        googleApiClient.connect();
        PassengerMessageHandler.instance().setActivity(this);
        mapViewTechno.onResume();
        // Does nothing if polling already runs, for example right after onCreate, since mPolling
        // is still true.
        startPolling();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapViewTechno.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
        dataSource.close();
    }

    private void setUpLocationClientIfNeeded() {

        // Built once and reused across pause/resume cycles; this instance is the connection
        // callback and failure listener.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    public void MotionDown(MotionEvent ev) { }

    public  void ActionMove(MotionEvent ev) { }

    public void MotionPointerUp(MotionEvent ev) { }

    public  void MotionPointerDown(MotionEvent ev) { }

    public  void MotionUp(MotionEvent ev) { }

    /**
     * Stores the phase and shows its button set; both cases do the same thing.
     */
    void switchTo(State state) {
        this.mTripState = state;

        switch (state) {
            case travelingToOrigin: {
                this.show(state);
                break;
            }
            case travelingToDestination: {
                this.show(state);
                break;
            }
        }
    }

    void show(State currentState) {
        // Shows exactly one container: the one for currentState is VISIBLE and every other one is
        // GONE.
        for (Map.Entry<State, View> entry : buttonSets.entrySet()) {
            State state = entry.getKey();
            View view = entry.getValue();
            view.setVisibility(state == currentState ? View.VISIBLE : View.GONE);
        }
    }

    // "Mis Viajes"
    void goToMyTrips() {
        // Polling stops before the socket is disconnected; otherwise the next poll would see no
        // connection and reconnect it.
        stopPolling();
        Intent it = new Intent(this, HistoryActivity.class);
        this.startActivity(it);
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerMessageHandler.mConnection.disconnect();
        }

        finish();
    }

    /**
     * The local row is marked CANCELED only when the cancel is sent; with the socket down nothing
     * changes. The return value reports whether the cancel was sent.
     */
    private boolean cancelTrip() {

        // hideSpinner runs in every case, even after goToMyTrips has already called finish.
        showSpinner(getString(R.string.trip_activity_cancel_trip));

        boolean connected = false;
        if (PassengerMessageHandler.mConnection.isConnected()) {
            connected = true;
            dataSource.open();
            // The local status is written before the cancel is sent, and goToMyTrips then leaves
            // this screen.
            dataSource.updateStatus(this.mOpId.toString(), "CANCELED");
            dataSource.close();
            PassengerSocketMessageSender.getInstance(pS).cancelTrip(mOpId);
            goToMyTrips();
        }
        hideSpinner();
        return connected;
    }

    /**
     * With the socket down, nothing is sent and only a reconnect starts, so the passenger must tap
     * again.
     */
    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View v) {
        setInTransactionTrip();
    }

    @Inject.Listener
    public void smsButton_OnClick(View v) {
        showSmsSelector();
    }

    /**
     * Builds the quick-reply dialog. Each reply button sends its SmsType for mOpId through the
     * controller and closes the dialog; the call button dials phoneToCall.
     */
    private void showSmsSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.send_message_dialog, null);

        // When hadDriverNumber is set, phoneToCall is refreshed from dto and the call row is
        // relabelled as calling the driver.
        if (pS.credentials().hadDriverNumber) {

            phoneToCall = dto.getPhoneToCall();
            final TextView titleCall = (TextView) view.findViewById(R.id.titleCall);
            titleCall.setText(getResources().getString(R.string.call_driver));
        }

        builder.setView(view);
        final Dialog dialog = builder.create();
        dialog.show();

        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.OK);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAIT);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAITING);
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.callCompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().call(phoneToCall);
                dialog.cancel();
            }
        });
    }

    /**
     * Sends passenger-on-board for mOpId if connected; otherwise it only starts a reconnect.
     */
    private void setInTransactionTrip() {

        if (PassengerMessageHandler.instance().isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).passengerOnBoard(mOpId);
        } else {
            connectSocket();
        }
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View v) {
        setCompleteTrip();
    }

    /**
     * Sends finish-trip for mOpId if connected; otherwise it only starts a reconnect and nothing
     * is sent.
     */
    private void setCompleteTrip() {

        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).finishTrip(this.mOpId);
        } else {
            connectSocket();
        }
    }

    @Inject.Listener
    public void cancel_OnClick(View v) {
        // Asks for confirmation. which == 1 runs cancelTrip, and a false result, meaning the
        // socket was down, opens the no-connection alert.
        this.showChoice(
                getString(R.string.operation_list_cancel_popup_tittle),
                getString(R.string.operation_list_cancel_popup_message),
                getString(R.string.operation_list_cancel_popup_success),
                getString(R.string.operation_list_cancel_popup_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 1) {
                                if (!cancelTrip()) {
                                    noConnectionAlert();
                                }
                            }
                        } catch (NumberFormatException e) {
                            // A NumberFormatException from the cancel path is logged to Mint and
                            // also passed to sendBug.
                            Mint.logException(e);
                            sendBug(e);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: it opens the same cancel confirmation as the cancel button.
        this.cancel.performClick();
    }

    /**
     * With pendingAction and pendingActionParameters both present, the id is the "opid" integer
     * from the JSON, so {"opid": 42} gives 42L. Otherwise the opId extra is parsed as a long. Any
     * exception is logged to Mint, leaving mOpId, currentTrip and dto as they were.
     */
    public void getOpId(Intent intent) {

        try {
            Bundle extras = getIntent().getExtras();
            String key = extras.getString("pendingAction");
            String data = extras.getString("pendingActionParameters");

            if (key != null && data != null) {
                JSONObject json = new JSONObject(data);
                mOpId = (long) json.getInt("opid");
            } else {
                mOpId = Long.valueOf(intent.getExtras().getString("opId"));
            }


            dataSource.open();
            // Both lookups use the normalized id, so the pending-action and plain paths read the
            // same rows.
            currentTrip = dataSource.getTripById(String.valueOf(mOpId));
            dto = dataSource.getTripDtoById(String.valueOf(mOpId));
            dataSource.close();

        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    /**
     * Hides the ETA row, possibly hides the arrival button, shows the holding message and flags a
     * status change.
     */
    public void holdingUser() {
        this.viewEstimatedTime.setVisibility(View.GONE);
        hideButtonArrivedAtDestination();
        showMessage(Utils.getStringWithDriverType(R.string.holding_user, getApplicationContext()));
        onTripStatusChanged();
    }

    /**
     * The passenger is on board: the SMS button and ETA are hidden, the title changes, the local
     * row becomes INTRANSACTION and the destination buttons replace the origin ones.
     */
    public void inTransactionTrip() {

        this.smsButton.setVisibility(View.GONE);
        this.viewEstimatedTime.setVisibility(View.GONE);
        hideButtonArrivedAtDestination();
        actionBar.setTitle(getResources().getString(R.string.you_are_traveling).toUpperCase());

        onTripStatusChanged();
        dataSource.open();
        dataSource.updateStatus(this.mOpId.toString(), "INTRANSACTION");
        dataSource.close();
        switchTo(State.travelingToDestination);
    }

    public void hideButtonArrivedAtDestination() {
        // Only when the fare calculator is active are the arrival button and the action bar's
        // home/up navigation hidden.
        if (pS.credentials().isFareCalculatorActive) {
            this.arrivedAtDestination.setVisibility(View.GONE);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

        }
    }

    public void finishTrip() {
        onTripStatusChanged();

        dataSource.open();
        // The status is written first and the row is read back afterwards, so tripFinished carries
        // the COMPLETED status and its stored rating.
        dataSource.updateStatus(this.mOpId.toString(), "COMPLETED");
        UserProtocol.TripResponse tripFinished = dataSource.getTripById(String.valueOf(mOpId));

        // A rating containing GOOD or BAD means the trip is already rated, so the passenger goes
        // to MainActivity. Otherwise the activity detaches from the message handler and opens
        // CalificationActivity with the id as a long extra.
        if (tripFinished.rating != null && (tripFinished.rating.contains("GOOD") ||
                tripFinished.rating.contains("BAD"))) {
            Intent it = new Intent(this, MainActivity.class);
            this.startActivity(it);
            finish();
        } else {
            PassengerMessageHandler.instance().setActivity(null);
            Intent in = new Intent(this, CalificationActivity.class);
            in.putExtra("opId", mOpId);
            startActivity(in);
            finish();
        }

        // finish only requests closing, so this close still runs after either branch.
        dataSource.close();
    }


    public void canceledTrip() {
        onTripStatusChanged();

        // The dialog is shown only while in the foreground and no other alert is up; otherwise
        // only the status flag changes.
        if (inForeground() && !isShowingAlert())
            companyCancelled();
    }

    /**
     * Shows a cancellation dialog that cannot be dismissed with back. With hadDriverNumber, a
     * single OK goes to MainActivity.
     */
    private void companyCancelled() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        if (pS.credentials().hadDriverNumber) {
            builder.setTitle(getString(R.string.error_driver_cancelled));
            builder.setMessage(getString(R.string.try_again));
            builder.setNeutralButton(getString(R.string.ok), new DTFragmentActivity.AlertListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(InTransactionOperationActivity.this,
                                    MainActivity.class));
                            finish();
                        }
                    }, 1));
        } else {

            // Without a driver number, accept dials the app phone but only acts if CALL_PHONE is
            // granted; without the permission the dialog closes and this screen stays. Decline
            // goes to MainActivity when which is 0.
            builder.setTitle(getString(R.string.error_company_cancelled));
            builder.setMessage(getString(R.string.error_company_cancelled_message));
            builder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                            if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                                finish();
                            }
                        }
                    }, 1));
            builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                startActivity(new Intent(InTransactionOperationActivity.this,
                                        MainActivity.class));
                                finish();
                            }
                        }
                    }, 0));

        }
        builder.create();
        builder.show();
    }

    private void startPolling() {
        // The flag is checked before posting, so a second call while polling posts nothing. After
        // onStop clears the flag, the next onResume starts the loop again.
        if (!mPolling)
            mH.post(mPollRunnable);
        mPolling = true;
    }

    private void stopPolling() {
        // Removes the pending run; a run already executing still reposts, and nothing here
        // prevents that.
        mH.removeCallbacks(mPollRunnable);
        mPolling = false;
    }

    /**
     * Cannot be dismissed with back. Accept dials the app phone if CALL_PHONE is granted. Decline
     * dials when which is 1 and otherwise finishes.
     */
    private void noConnectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_no_connection));
        builder.setMessage(getString(R.string.error_no_connection_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.error_no_connection_accept),
                new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                        if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }
                    }
                }, 1));


        builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 1) {

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + getAppPhone()));

                            if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                            }
                        } else {
                            finish();
                        }
                    }
                }, 0));

        builder.create();
        builder.show();
    }

    /**
     * Moves or creates the driver marker. On the first driver position only, it also fits both
     * markers in view.
     */
    public void showDriverAt(double latitude, double longitude) {

        onTripStatusChanged();

        LatLng coords = new LatLng(latitude, longitude);
        addDriverMarker(coords);

        if (mIsFirstTimeShowingDriver) {
            // The flag is cleared even when centerCameraTwoPoints returns early for a missing
            // marker; only an IllegalStateException leaves it set, and then the next update tries
            // again.
            try {
                centerCameraTwoPoints();
                mIsFirstTimeShowingDriver = false;
            } catch (IllegalStateException e)
            {
                Mint.logException(e);
                e.printStackTrace();
            }
        }
    }
    private void centerCameraTwoPoints() {

        // Both markers must exist, because the bounds are built from their positions.
        if (markerDriver == null || markerUser == null) return;

        // Builds the smallest box around both points: user (10, 20) and driver (10.02, 20.01) give
        // south-west (10, 20) and north-east (10.02, 20.01). The camera then jumps to it with 100
        // px padding.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(markerUser.getPosition())
                .include(markerDriver.getPosition())
                .build();
        CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(bounds, 100);
        mainMapBoxMap.moveCamera(movement);
    }


    /**
     * Fits the two points with 100 px padding, as centerCameraTwoPoints does, but animates the
     * camera instead of jumping.
     */
    private void zoomToShow(LatLng begin, LatLng end) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(begin);
        builder.include(end);
        LatLngBounds bounds = builder.build();
        final int padding = 100;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mainMapBoxMap.animateCamera(cu);

    }

    /**
     * Maps the driver's SMS code to a local string; a code matching no SmsType leaves the message
     * empty. which == 1 on the answer button reopens the reply selector.
     */
    public void showSms(String sms) {

        String title = getString(R.string.driver_says);
        String message = "";

        if (sms.equals(SmsType.ON_MY_WAY.toString()))
            message = getString(R.string.on_my_way);
        if (sms.equals(SmsType.OK.toString()))
            message = getString(R.string.ok_login);
        if (sms.equals(SmsType.WAIT.toString()))
            message = getString(R.string.wait_ten_min);
        if (sms.equals(SmsType.WAITING.toString()))
            message = getString(R.string.i_am_waiting);

        String answer = getString(R.string.answer);
        String cancel = getString(R.string.close);

        showChoice(title, message, answer, cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    showSmsSelector();
                }
            }
        });
    }

    /**
     * Plays the notification sound, then shows the driver-waiting dialog; its OK button replies
     * with SmsType.OK for mOpId.
     */
    public void showWaitingDriver() {

        playAlert();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(new StringBuilder(getString(R.string.driver_says)).append(" ").append(getString(R.string.i_am_waiting)));
        dialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMyController().sendSms(mOpId, SmsType.OK);
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }


    /**
     * Only when in the foreground does it reopen WaitingForDriver with the JSON "opid" string and
     * close this screen; in the background nothing happens. A missing opid is logged to Mint.
     */
    public void resendTrip(JSONObject json) {

        try {
            if (inForeground()) {
                Bundle mBundle = new Bundle();
                mBundle.putString("opId", json.getString("opid"));
                Intent it = new Intent(this, WaitingForDriver.class);
                it.putExtras(mBundle);
                startActivity(it);
                finish();
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    public void showWaitTime(double driverLat, double driverLng) {

        // The pickup point comes from currentTrip, so getOpId must have loaded it.
        double tripLat = Double.parseDouble(currentTrip.placeFromLat);
        double tripLng = Double.parseDouble(currentTrip.placeFromLng);

        this.pS.getWaitTime(
                driverLat, driverLng, tripLat, tripLng, new Async.Observer<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        Log.d("WAITING DRIVER>>>", result.toString());

                        try {

                            // Reads the first row's first element. Its duration text is stored in
                            // trip.timeTravel and shown; distance is only logged.
                            JSONArray rows = result.getJSONArray("rows");

                            if (rows.length() >= 1) {

                                JSONObject objElement = rows.getJSONObject(0).getJSONArray("elements").getJSONObject(0);

                                JSONObject distance = objElement.getJSONObject("distance");
                                JSONObject duration = objElement.getJSONObject("duration");

                                Log.d("DISTANCE >>>", "--------" + distance.toString());
                                Log.d("DURATION >>>", "--------" + duration.toString());

                                trip.timeTravel = duration.getString("text");
                                estimatedTime.setText(getResources().getString(R.string.in_transaction_estimated_time) + " " + trip.timeTravel);

                            } else {

                                // With no rows, it shows the previous timeTravel value followed by
                                // " Min".
                                estimatedTime.setText(getResources().getString(R.string.in_transaction_estimated_time) + " " + trip.timeTravel + " Min");
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a missing key, is printed and logged to
                            // Mint, and the label keeps its old text.
                            e.printStackTrace();
                            Mint.logException(e);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.d("ERROR WAITING>>>", error.toString());
                        Log.i("RESULT", "NOK");
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission is enough to request updates with REQUEST; without
        // both, nothing is requested.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, REQUEST, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix has an effect: it hides the spinner, and later fixes do nothing.
        if (!first_location_found) {
            hideSpinner();
            first_location_found = true;
        }
    }

    /**
     * Plays the default notification sound. Any exception, including one from a ringtone that
     * cannot be loaded, is only printed.
     */
    public void playAlert() {
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
                    notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
