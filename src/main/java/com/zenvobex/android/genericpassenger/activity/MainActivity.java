/*
 * Runs the passenger's main map screen. It sets up a Mapbox map, obtains runtime permissions,
 * registers platform location updates, and reverse-geocodes each camera target into
 * addressLocation, which is shown in calle. Confirming that address with a street number writes it
 * into the Trip singleton as origin or destination and opens CreateTripActivity. Intents pick the
 * mode: a "second_step" extra means choosing a destination, "show" centres on a parcelled address,
 * ACTION_SEARCH goes to the controller, and push extras open CalificationActivity or offer a
 * programmed trip. While resumed, a 10-second Handler loop reconnects the socket or pings it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.Geo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class MainActivity extends UserFragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, AddressDisplayer,
		OnMapReadyCallback,
		MapboxMap.OnCameraChangeListener {

	/**
	 * View id given to the numeric EditText built in localizeAddressPrompt.
	 */
	private static final int TEXT_ID = 0;
	/**
	 * Intent extra read in setupPassenger as a String. When it is non-empty, it is shown through
	 * showMessage.
	 */
	public static final String PUSH_NOTIFICATION_MESSAGE = "PUSH_NOTIFICATION_MESSAGE";

	/**
	 * Created with no Looper argument during construction, so it binds to the thread that builds
	 * the activity, and the poll runnable runs there.
	 */
	Handler mH = new Handler();
	/**
	 * Guards startPolling so a second call does not post a second copy of the loop. Only
	 * stopPolling clears it.
	 */
	boolean mPolling = false;

	/**
	 * Makes locationChangedMapBox do its setup once per run of fixes. The location-disabled
	 * handlers reset it, so the next fix repeats the setup.
	 */
	private boolean firstLocationFound = false;

	/**
	 * Self-rescheduling poll step. Each run either reconnects the socket or pings, then posts
	 * itself again 10000 ms later. The loop ends only when stopPolling removes the callback.
	 */
	Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			if (!PassengerMessageHandler.mConnection.isConnected()) {
				connectSocket();
			} else {
				// Sending a connection address via ping
				double lat = 0D;
				double lng = 0D;
				if (addressLocation != null && addressLocation.hasLatitude()
						&& addressLocation.hasLongitude()) {
					lat = addressLocation.getLatitude();
					lng = addressLocation.getLongitude();
				}
				// The pinged position is the last geocoded map-centre address, not the device's
				// own location fix.
				PassengerSocketMessageSender.getInstance(pS).ping(lat, lng);
			}
			// Repeating the instance
			mH.postDelayed(this, 10000);
		}
	};

	public static boolean mMapIsTouched = false;
	/**
	 * Camera target from the Google map listener in setUpMapIfNeeded. saveData reads it.
	 */
	private LatLng xy;
	/**
	 * Camera target of the Mapbox map, stored in onCameraChange and read by saveDataMapBox as the
	 * trip coordinates.
	 */
	private com.mapbox.mapboxsdk.geometry.LatLng xyMapBox;

	/**
	 * Set to "" on each Google camera move and filled by getAddress when a result arrives.
	 * saveData uses it as the street name.
	 */
	private String mLastKnownThroughfare;

	/**
	 * Request code passed to requestPermissions in onCreate and matched in
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSION_REQUEST_PASSENGER = 101;
	/**
	 * Key of the push action string checked in verifyExtra. PUSH_MESSAGE is the key of its JSON
	 * payload.
	 */
	public static String PUSH_ACTION = "action";
	public static String PUSH_MESSAGE = "message";

	/**
	 * Set to true when setupPassenger runs.
	 */
	public static boolean running = false;

	/**
	 * To manage the side bar
	 */
	private Sidebar sidebar;

	private ActionBar actionBar;

	/**
	 * Google map instance, used only by the Google-specific helpers (setUpMapIfNeeded,
	 * goToAddress, moveMapToCurrentLocation, locationChanged, locationServicesDisabled).
	 */
	private GoogleMap mMap;
	public MapboxMap mainMapBoxMap;
	public GoogleApiClient googleApiClient;

	/**
	 * Derived from the "second_step" extra in initMapMarker. It picks the action bar title,
	 * whether Trip's addressTo or addressFrom is filled, and what Back and Up do.
	 */
	private boolean mIsChoosingDestination = false;
	/**
	 * Holds the last should_hide value applied by hideBackground, so repeated requests for the
	 * same state are skipped.
	 */
	private boolean background_is_visible = true;

	/**
	 * The injected views are first used after Inject.into(this) in onCreate, starting with
	 * mapViewTechno.
	 */
	@Inject.Content
	public LinearLayout addressBackground;
	@Inject.Content
	public TextView addressText;
	@Inject.Content
	public ImageView addressButton;
	@Inject.Content
	public TextView calle;
	@Inject.Content
	public LinearLayout lytHowTo;
	@Inject.Content
	public FloatingActionButton fab;
	@Inject.Content
	public MapView mapViewTechno;
	@Inject.Content
	public ImageButton searchMarker;

	/**
	 * Tracks the how-to overlay. Any menu selection or tap on the overlay hides it while this is
	 * true.
	 */
	private boolean howToVisible = false;

	private MenuItem searchItem;
	private SearchView searchView;
	private Menu menuMain;

	/**
	 * Every entry must be granted before setupPassenger runs, because hasPermission only returns
	 * true when the granted count equals the array length.
	 */
	public static final String[] permissionsPassenger = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.INTERNET, Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.VIBRATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE};

	/**
	 * Fix kept by LocationUpdater through Geo.pickBest. getLocation falls back to it when no
	 * provider returns a last-known location.
	 */
	private Location lastKnownLocation = null;

	/**
	 * Created lazily in getLocation and unregistered from LocationManager in onDestroy.
	 */
	private LocationUpdater locationListener = null;

	/**
	 * Latest reverse-geocoded address for the map centre. It is null from each online camera move
	 * until the lookup answers, and addressButton_OnClick does nothing while it is null.
	 */
	private Address addressLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_main);
		// Registers this activity with the message handler singleton. onResume repeats this so the
		// handler points at the live instance again.
		PassengerMessageHandler.instance().setActivity(this);
		mController = new MainActivityController(this, pS);
		// Runs after setContentView and before the injected views are touched; mapViewTechno is
		// used on the next lines.
		Inject.into(this);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.app_name).toUpperCase());
		// MapView needs every lifecycle call forwarded; onResume, onPause, onLowMemory, onDestroy
		// and onSaveInstanceState do the rest. getMapAsync later calls onMapReady.
		mapViewTechno.onCreate(savedInstanceState);
		mapViewTechno.getMapAsync(this);
		// From API 23 on, permissions are granted at runtime. If any is missing, setupPassenger is
		// deferred until onRequestPermissionsResult reports a full grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (hasPermission(permissionsPassenger)) {
				setupPassenger();
			} else {
				requestPermissions(permissionsPassenger, PERMISSION_REQUEST_PASSENGER);
			}
		} else { // Pre-Marshmallow
			setupPassenger();
		}

	}

	private void setupPassenger() {
		// Runs on a full permission grant, either directly from onCreate or from
		// onRequestPermissionsResult. Polling starts last, after location updates are registered.
		firstRun();
		running = true;
		Intent intent = getIntent();
		String msg = (String) intent.getSerializableExtra(PUSH_NOTIFICATION_MESSAGE);
		if (msg != null && !msg.equals(""))
			showMessage(msg);
		initMapMarker(intent.getExtras());
		sidebar = getSidebar();
		verifyExtra(getIntent().getExtras());
		// The returned Location is ignored here. The call matters for registering the listener and
		// for the location-disabled prompt.
		getLocation();
		startPolling();
	}

	private void firstRun() {
		// The "firstrun" flag defaults to true. It is written with commit so it is stored before
		// the overlay shows again on a later launch.
		SharedPreferences prefs = getSharedPreferences("com.mycompany.myAppName", MODE_PRIVATE);
		if (prefs.getBoolean("firstrun", true)) {
			hideHowTo(false);
			prefs.edit().putBoolean("firstrun", false).commit();
		}
	}

	private boolean hasPermission(String[] permissions) {
		// Counts granted entries and returns true only when every entry is granted. An empty array
		// gives 0 == 0, so it returns true.
		int cont = 0;
		for (int i = 0; i < permissions.length; i++)
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissionsPassenger[i]) == PackageManager.PERMISSION_GRANTED)
				cont++;
		return cont == permissions.length;
	}

	private boolean resultPermission(int[] grantResults) {
		// Same all-granted count over grant results. An empty array returns true, which is why the
		// caller also compares lengths.
		int cont = 0;
		for (int i = 0; i < grantResults.length; i++)
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				cont++;
		return cont == grantResults.length;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_PASSENGER:
				// A cancelled request delivers empty arrays, so the length check sends it to the
				// sign-out branch. With 9 permissions and 9 results, a single denial also signs
				// out.
				if (grantResults.length >= permissions.length && resultPermission(grantResults)) {
					setupPassenger();
					// Centres the map once setup has run. If onMapReady has not fired yet,
					// mainMapBoxMap is null and the call does nothing.
					moveMapBoxToCurrentLocation();
				} else {
					showMessage(getString(R.string.required_permissions));
					signOut();
				}

				break;
			default:
				break;
		}
	}

	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		mainMapBoxMap = mapboxMap;
		mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8"); // Mapbox Streets
		// Every camera movement from here on reaches onCameraChange, which reverse-geocodes the
		// new centre.
		mainMapBoxMap.setOnCameraChangeListener(this);
		if (mainMapBoxMap != null) {
			// The my-location layer is enabled only when both fine and coarse location are
			// granted.
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				mainMapBoxMap.setMyLocationEnabled(true);
		}
		assert (mainMapBoxMap != null);
		mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);
		mainMapBoxMap.getUiSettings().setCompassEnabled(false);
		// A "show" intent centres on its parcelled address. Any other action centres on the
		// current position.
		if ("show".equals(getIntent().getAction())) {
			Address address = getIntent().getExtras().getParcelable("address");
			goToAddressMapBox(address);
		} else {
			moveMapBoxToCurrentLocation();
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// The "searching" text is set even offline. In that case no lookup starts and the previous
		// addressLocation is kept.
		calle.setText(getString(R.string.searching));
		if (isInternetAvailable()) {
			// Cleared before the lookup so the address button stays inert until the new result
			// arrives.
			addressLocation = null;
			xyMapBox = position.target;
			searchAddress(xyMapBox);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls in onMapReady, verifyExtra and
		// showPossibleAddresses see the new one.
		setIntent(intent);
		handleIntent(intent);
	}

	public void verifyExtra(Bundle extras) {
		/**
		 * Push notifications verification
		 */
		if (extras != null) {
			// Null when the key is absent, so a push without it reaches its own branch.
			Boolean programmedTrip = (Boolean) getIntent().getExtras().get(
					"programmedTrip");

			// A present programmedTrip extra means the DB is queried even when the flag is false.
			// The prompt appears only for true with a stored trip.
			if (programmedTrip != null) {
				progTripdb.open();
				final TripDto trip = progTripdb.getNextProgrammedTrip();
				progTripdb.close();

				if (programmedTrip && trip != null) {
					retrieveProgrammedTrip(trip);
				}
			} else {

				// The push payload is nested: PUSH_MESSAGE is JSON whose "message" field is itself
				// a JSON string. For example,
				// {"message":"{\"action\":\"driver/FinishTrip\",\"opid\":42,\"amount\":12.5}"}
				// opens CalificationActivity with opId 42 and amount 12.5.
				String action = extras.getString(PUSH_ACTION);
				String msg = extras.getString(PUSH_MESSAGE);

				if (msg != null && action != null) {
					try {
						JSONObject jsonGeneric = new JSONObject(msg);

						if (action.equals("pushOperationMessage")) {
							JSONObject jsonObject = new JSONObject(
									jsonGeneric.getString("message"));
							String actionSocket = jsonObject
									.getString("action");

							if (actionSocket
									.equals("driver/SetAmount")
									|| actionSocket
											.equals("company/SetAmount")
									|| actionSocket
											.equals("driver/FinishTrip")
									|| actionSocket
											.equals("company/FinishTrip")) {
								// Defaults to 0 when the push carries no "amount".
								double amount = 0;

								if (jsonObject.has("amount")) {
									amount = jsonObject.getDouble("amount");
								}

								goToQualificationActivity(
										jsonObject.getInt("opid"), amount);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Mint.logException(e);
					}
				}
			}

		}
	}

	private void goToQualificationActivity(int opId, double amount) {
		// The int opId is widened and stored as a long under "opId", next to the amount under
		// AMOUNT_FROM_PUSH.
		Intent intent = new Intent(this, CalificationActivity.class);
		Bundle extra = new Bundle();
		extra.putDouble(CalificationActivity.AMOUNT_FROM_PUSH, amount);
		extra.putLong("opId", opId);
		intent.putExtras(extra);
		startActivity(intent);
	}

	/**
	 * Handles search, show-address and marker setup intents
	 *
	 * @param intent
	 */
	private void handleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = bundle.getString(SearchManager.QUERY);
			// Search queries go to the controller rather than being geocoded here.
			getMyController().onAddressSearched(query);
		} else if ("show".equals(intent.getAction())) {
			Address address = bundle.getParcelable("address");
			goToAddressMapBox(address);
		} else {
			// Any other intent re-runs initMapMarker, so a new intent can switch between origin
			// and destination mode.
			initMapMarker(bundle);
		}
	}

	/**
	 * Metodo inicializar el marcador del mapa
	 */
	private void initMapMarker(Bundle bundle) {
		// A null bundle or a missing "second_step" extra both give origin mode.
		mIsChoosingDestination = bundle != null && bundle.getBoolean("second_step");

		if (mIsChoosingDestination) {
			searchMarker.setVisibility(View.VISIBLE);
			actionBar.setTitle(getString(R.string.search_destination));
			actionBar.setDisplayHomeAsUpEnabled(true);
			addressText.setText(getString(R.string.destination_address));
			addressButton.setImageResource(R.drawable.ic_map_destination);
		} else {
			actionBar.setTitle(getResources().getString(R.string.app_name));
			addressText.setText(getString(R.string.origin_address));
			addressButton.setImageResource(R.drawable.ic_map_user);
		}

		// menuMain stays null until onCreateOptionsMenu runs. Once it exists, any expanded search
		// view is collapsed on a mode change.
		if (menuMain != null) {
			MenuItem searchItem = menuMain.findItem(R.id.action_search);
			MenuItemCompat.collapseActionView(searchItem);
		}

	}

	/**
	 * Mostrar las direcciones posibles
	 *
	 * @param addresses
	 */
	@Override
	public void showPossibleAddresses(ArrayList<Address> addresses) {
		// Rewrites the current intent's action to "show", the value onMapReady and
		// setUpMapIfNeeded test.
		getIntent().setAction("show");
		// Zero results show a not-found message and one result centres the map directly. Two or
		// more go to ChooseAddressActivity with the current mode flag, and this activity finishes.
		switch (addresses.size()) {
			case 0:
				showMessage(R.string.address_not_found);
				break;
			case 1:
				goToAddressMapBox(addresses.get(0));
				break;
			default:
				Intent intent = new Intent(this, ChooseAddressActivity.class);
				intent.putExtra("addresses", addresses);
				intent.putExtra("is_choosing_destination",
						mIsChoosingDestination);
				startActivity(intent);
				finish();
		}
	}

	/**
	 * Inicializar el polling
	 */
	private void startPolling() {
		// Posts the first step immediately. Later steps come from the runnable's own 10-second
		// repost.
		if (!mPolling)
			mH.post(mPollRunnable);
		mPolling = true;
	}

	/**
	 * Parar el polling
	 */
	private void stopPolling() {
		// Removes any pending step and clears the flag, so the next startPolling posts afresh.
		mH.removeCallbacks(mPollRunnable);
		mPolling = false;
	}

	@Override
	public void onStop() {
		// The controller is notified before the superclass handles onStop.
		getMyController().onStop();
		super.onStop();
	}

	/**
	 * Both data sources are opened and closed around each use in verifyExtra and
	 * retrieveProgrammedTrip.
	 */
	TripDataSource tripDB = new TripDataSource(this);
	ProgrammedTripDataSource progTripdb = new ProgrammedTripDataSource(
			this);

	private void retrieveProgrammedTrip(final TripDto trip) {
		// The dialog question is built from the trip's origin place and street number.
		showChoice(getString(R.string.programmed_trip_alert),
				getString(R.string.programmed_trip_alert_message) + " "
						+ trip.getPlaceFrom() + " "
						+ trip.getPlaceFromStreetNumber() + "?", getString(R.string.programmed_trip_alert_yes),
				getString(R.string.programmed_trip_alert_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Discard option

						if (which == 0) {
							// Choice 0 only removes the trip from the programmed table.
							progTripdb.open();
							progTripdb.deleteTrip(trip.getId().toString());
							progTripdb.close();
						}

						// Retrieve option

						if (which == 1) {
							// Choice 1 copies the trip into the trip table and marks it
							// "PROGRAMMED". Only then does it delete the programmed row, so the
							// data exists in one table before it leaves the other.
							tripDB.open();
							tripDB.createTrip(trip);
							tripDB.updateStatus(trip.getId().toString(),
									"PROGRAMMED");
							tripDB.close();
							progTripdb.open();
							progTripdb.deleteTrip(trip.getId().toString());
							progTripdb.close();
							Toast.makeText(MainActivity.this,
									R.string.programmed_trip_alert_toast, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}

	private void setAlarmForProgrammedTrip(TripDto trip) {
		// The alarm time is ten minutes from now.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);

		Intent intent = new Intent(this, WaitingForDriver.class);
		intent.putExtra("opId", trip.getId().toString());
		// With FLAG_CANCEL_CURRENT, an earlier PendingIntent with the same request code and
		// matching intent is cancelled, so only the latest alarm remains.
		PendingIntent pIntent = PendingIntent.getActivity(this, 12345, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP is wall-clock time and wakes the device to launch WaitingForDriver with the
		// trip id as "opId".
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PassengerMessageHandler.instance().setActivity(this);
		// Builds the client only on the first resume. The connect here is paired with the
		// disconnect in onPause.
		setUpLocationClientIfNeeded();
		googleApiClient.connect();
		mapViewTechno.onResume();
		// onPause stops polling; it starts again here once the screen is set up (permissions granted).
		if (hasPermission(permissionsPassenger))
			startPolling();
	}

	/**
	 * Metodo para la pausa del polling del mapa
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		// Polling runs only while the activity is in the foreground.
		stopPolling();
		mapViewTechno.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapViewTechno.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapViewTechno.onDestroy();
		if (locationListener != null)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapViewTechno.onSaveInstanceState(outState);
	}

	/**
	 * Setup basic configuration of the map
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			if (mMap != null) {
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				mMap.setMyLocationEnabled(true);
			}

			assert (mMap != null);
			mMap.getUiSettings().setZoomControlsEnabled(false);

			mMap.getUiSettings().setCompassEnabled(false);

			if ("show".equals(getIntent().getAction())) {
				Address address = getIntent().getExtras().getParcelable(
						"address");
				goToAddress(address);
			} else {
				moveMapToCurrentLocation();
			}
		}

		// The Google camera listener clears the last street and asks the backend geocoder, via
		// getAddress, for the new centre.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(com.google.android.gms.maps.model.CameraPosition position) {
				calle.setText(getString(R.string.searching));

				mLastKnownThroughfare = "";

				xy = position.target;
				getAddress(xy);
			}
		});
	}

	@Inject.Listener
	public void addressBackground_OnClick(View v) {
		// Tapping the address panel behaves exactly like the address button.
		addressButton_OnClick(v);
	}

	/**
	 * Locate current position event
	 *
	 * @param v
	 */
	@Inject.Listener
	public void fab_OnClick(View v) {
		moveMapBoxToCurrentLocation();
	}

	/**
	 * Go to map box the location is found
	 *
	 * @param address
	 */
	private void goToAddressMapBox(Address address) {
		// Uses moveCamera, an instant jump, with zoom 15 and tilt 45.
		com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng(
				address.getLatitude(), address.getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng) // Sets the new camera position at the origin
				.zoom(15) // Sets the zoom
				.tilt(45) // Sets the tilt of the camera to 45 degrees
				.build(); // Creates a CameraPosition from the builder
		mainMapBoxMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	/**
	 * Open search view event
	 *
	 * @param v
	 */
	@Inject.Listener
	public void searchMarker_OnClick(View v) {
		// searchItem and searchView are set by initAddressSearcher from onCreateOptionsMenu.
		searchItem.expandActionView();

		searchView.requestFocus();
		searchView.setQueryHint(getString(R.string.write_destination));
	}

	/**
	 * Dado un objeto address mueve el mapa a la posición donde esta.
	 *
	 * @param address
	 */
	private void goToAddress(Address address) {
		LatLng addressPosition = new LatLng(address.getLatitude(),
				address.getLongitude());
		// Google map equivalent of goToAddressMapBox, but animated, with zoom 16 and tilt 60.
		com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
				.target(addressPosition) // Sets the new camera position at the
											// origin
				.zoom(16f) // Sets the zoom
				.tilt(60) // Sets the tilt of the camera to 60 degrees
				.build(); // Creates a CameraPosition from the builder
		mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}

	/**
	 * Move map to lat and lang position
	 */
	private void moveMapBoxToCurrentLocation() {
		try {
			if (mainMapBoxMap != null) {
				com.mapbox.mapboxsdk.geometry.LatLng latLng = null;
				// The Mapbox location layer's fix is preferred. If it has none, the controller's
				// last stored position is used, and if both are null the camera stays put.
				if (mainMapBoxMap.getMyLocation() != null)
					latLng = new com.mapbox.mapboxsdk.geometry.LatLng(
							mainMapBoxMap.getMyLocation().getLatitude(),
							mainMapBoxMap.getMyLocation().getLongitude());

				if (latLng == null)
					latLng = getMyController().getLastPositionForMapBox();

				if (mainMapBoxMap != null && latLng != null) {
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(latLng) // Sets the new camera position at
											// the origin
							.zoom(15) // Sets the zoom
							.tilt(45) // Sets the tilt of the camera to 45
										// degrees
							.build(); // Creates a CameraPosition from the
										// builder
					mainMapBoxMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		GO_TO_SPLASH_ON_RESTART = false;
	}

	private void moveMapToCurrentLocation() {
		// The Google variant uses only the controller's last position.
		LatLng latLng = getMyController().getLastPosition();
		if (latLng != null) {
			com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
					.target(latLng) // Sets the new camera position at the
									// origin
					.zoom(16f) // Sets the zoom
					.tilt(60) // Sets the tilt of the camera to 60 degrees
					.build(); // Creates a CameraPosition from the builder
			mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
		GO_TO_SPLASH_ON_RESTART = false;
	}

	/**
	 * Metodo que obtiene la posición
	 */
	public Location getLocation() {
		Location location = null;

		try {

			// A single listener instance is reused across calls, so onDestroy can remove it.
			if (locationListener == null)
				locationListener = new LocationUpdater();

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Get status of the GPS
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Get status of the wireless network
			boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With both providers off, the user is offered the location settings and the map's
			// location layer is turned off. No fix is requested.
			if (!isGPSEnabled && !isNetworkEnabled) {
				showChoice(getString(R.string.location_services_disabled),
						getString(R.string.location_services_disabled_yes),
						getString(R.string.location_services_disabled_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Choice 1 opens the system location settings. Request code 0 is
								// not handled in this class.
								if (which == 1) {
									startActivityForResult(
											new Intent(
													android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											0);
								}
							}
						});
				locationServicesDisabledMapBox();
			} else {
				if (isNetworkEnabled) {
					if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// The network provider is asked for updates every 1000 ms or 1 m, and its
						// last-known fix is read.
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 1000, 1.0F,
								locationListener);
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				if (isGPSEnabled) {
					// GPS updates are registered only when the network path gave no last-known
					// fix. If the network fix is non-null, GPS is never requested.
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 1000, 1.0F,
								locationListener);
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}

				locationServicesEnabled();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}
		// Falls back to the listener's best fix, so the result may be null only when no source has
		// produced one.
		if (location == null && lastKnownLocation != null)
			location = lastKnownLocation;

		return location;
	}

	/**
	 * Disables the location layer of the google map and hides the spinner
	 */
	public void locationServicesDisabled() {
		// Reset so the next location fix repeats the setup in locationChanged.
		firstLocationFound = false;

		if (mMap != null) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			mMap.setMyLocationEnabled(false);
		}
		hideSpinner();
	}

	/**
	 * Disables the location layer of the map box map and hides the spinner
	 */
	public void locationServicesDisabledMapBox() {
		// Reset so the next location fix repeats the one-time setup in locationChangedMapBox.
		firstLocationFound = false;

		if (mainMapBoxMap != null) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			mainMapBoxMap.setMyLocationEnabled(false);
		}

		hideSpinner();
	}

	public void locationServicesEnabled() {
	}

	/**
	 * Setup initial location
	 */
	public void locationChangedMapBox() {
		// Called on every fix by LocationUpdater, but acts only on the first one after a reset. It
		// shows the address panel, hides the spinner and enables the location layer when either
		// permission is granted.
		if (!firstLocationFound) {
			hideBackground(false);
			hideSpinner();
			firstLocationFound = true;
			if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (mainMapBoxMap != null) {
					mainMapBoxMap.setMyLocationEnabled(true);
				}
			}
		}
	}

	/**
	 * Setup initial location for goole maps
	 */
	public void locationChanged() {
		// Google map twin of locationChangedMapBox, with the same one-time guard.
		if (!firstLocationFound) {
			hideBackground(false);
			hideSpinner();
			firstLocationFound = true;
			if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
			}
		}
	}

	/**
	 * Hide the background of the map
	 */
	protected void hideBackground(boolean should_hide) {
		// Skips requests for the state already applied. The field starts true, so an early
		// hideBackground(true) does nothing. The first hideBackground(false) shows the panel and
		// stores false, after which hideBackground(true) hides it.
		if (should_hide == background_is_visible)
			return;
		hideLinearLayout(should_hide, addressBackground);
		background_is_visible = should_hide;
	}

	public void MotionDown(MotionEvent ev) {
	}

	public void ActionMove(MotionEvent ev) {
		// Hides the address panel while a move is reported. MotionUp shows it again.
		hideBackground(true);
	}

	public void MotionPointerUp(MotionEvent ev) {
	}

	public void MotionPointerDown(MotionEvent ev) {
	}

	public void MotionUp(MotionEvent ev) {
		hideBackground(false);
	}

	/**
	 * When the button is clicked show the address
	 *
	 * @param v
	 */
	@Inject.Listener
	public void addressButton_OnClick(View v) {
		// Does nothing until a geocoded address exists for the current map centre.
		if (addressLocation != null) {
			showInput();
		}
	}

	private void showInput() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Picks one of three dialog titles from the address country code and the credentials'
			// rtaxi value. The same rule appears in localizeAddressPrompt.
			if ("CO".equals(addressLocation.getCountryCode())) {
				alert.setTitle(getString(R.string.dilag_create_trip_title_full));
			} else if (pS.credentials().getRtaxi().contains("tuvsud")) {
				alert.setTitle(getString(R.string.dilag_create_trip_tittle_alternative));
			} else {
				alert.setTitle(getString(R.string.dilag_create_trip_tittle));
			}
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.input_dialog, null);
			TextView street = (TextView) view.findViewById(R.id.street);
			final EditText number = (EditText) view.findViewById(R.id.number);
			// Pre-fills the street and number from the geocoded thoroughfare and sub-thoroughfare
			// when they are non-empty.
			if (addressLocation.getThoroughfare() != null &&
					!addressLocation.getThoroughfare().isEmpty()) {
				street.setText(addressLocation.getThoroughfare());
			}
			if (addressLocation.getSubThoroughfare() != null &&
					!addressLocation.getSubThoroughfare().isEmpty()) {
				number.setText(addressLocation.getSubThoroughfare());
			}

			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// An empty number keeps the user on this screen with a short message.
							// Otherwise the address is written into Trip before CreateTripActivity
							// starts and this activity finishes.
							if (number.getText().length() == 0) {
								showMessage(R.string.error_create_trip_street_number_empty, Toast.LENGTH_SHORT);
							} else {
								saveDataMapBox(number);
								Intent intent = new Intent(MainActivity.this,
										CreateTripActivity.class);
								startActivity(intent);
								dialog.dismiss();
								finish();
							}
						}
					});

			alert.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alert.setView(view);
			alert.create().show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private EditText localizeAddressPrompt(AlertDialog.Builder alert) {
		// Returns null when the address has no thoroughfare. In that case no input view is
		// attached to the dialog.
		EditText input = null;

		if ("CO".equals(addressLocation.getCountryCode())) {
			alert.setTitle(getString(R.string.dilag_create_trip_title_full));
		} else if (pS.credentials().getRtaxi().contains("tuvsud")) {
			alert.setTitle(getString(R.string.dilag_create_trip_tittle_alternative));
		} else {
			alert.setTitle(getString(R.string.dilag_create_trip_tittle));
		}

		if (addressLocation.getThoroughfare() != null &&
				!addressLocation.getThoroughfare().isEmpty()) {
			alert.setMessage(addressLocation.getThoroughfare());
			input = new EditText(this);
			// The input accepts digits only and carries TEXT_ID as its view id.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setId(TEXT_ID);
			if (addressLocation.getSubThoroughfare() != null &&
					!addressLocation.getSubThoroughfare().isEmpty()) {
				input.setText(addressLocation.getSubThoroughfare());
			}
			alert.setView(input);
		}
		return input;
	}

	/**
	 * Getting the address of the current location
	 *
	 * @param latLong
	 */
	public void getAddress(LatLng latLong) {

		// The backend geocoder takes the coordinates as decimal strings.
		String sLatitud = String.valueOf(latLong.latitude);
		String sLongitude = String.valueOf(latLong.longitude);
		pS.geocodeGoogle(sLatitud, sLongitude,
				new Async.Observer<UserProtocol.AddressGoogleResponse>() {
					@Override
					public void onError(Throwable ex) {
						hideSpinner();
						showError(ex);
					}

					@Override
					public void onResult(
							UserProtocol.AddressGoogleResponse addresses) {
						// Uses only the first result. Its thoroughfare becomes both the shown text
						// and mLastKnownThroughfare for saveData.
						if (addresses != null && !addresses.retList.isEmpty()) {
							 addressLocation = addresses.retList.get(0);
							 String addressText = addressLocation.getThoroughfare();
							 calle.setText(addressText);
							 mLastKnownThroughfare = addressText;
						}
					}
				});
	}

	protected void searchAddress(
			final com.mapbox.mapboxsdk.geometry.LatLng latLong) {
		Geocoder gc;
		// The platform Geocoder uses the device's default locale for address text.
		gc = new Geocoder(this, Locale.getDefault());

		try {
			new AsyncTask<Void, Void, List<Address>>() {
				@Override
				protected List<Address> doInBackground(Void... params) {
					List<Address> listAddresses = null;
					try {
						// Runs off the UI thread and asks for up to 5 matches. An IOException
						// leaves the list null.
						listAddresses = gc.getFromLocation(
								latLong.getLatitude(),
								latLong.getLongitude(), 5);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return listAddresses;
				}

				@Override
				protected void onPostExecute(List<Address> listAddresses) {
					super.onPostExecute(listAddresses);
					if (listAddresses != null && listAddresses.size() != 0) {
						 addressLocation = listAddresses.get(0);

						// Shows the first address line rather than the thoroughfare.
						// saveDataMapBox still stores the thoroughfare as the street.
						if(addressLocation.getAddressLine(0) != null){
							calle.setText(addressLocation.getAddressLine(0));
						}else{
							calle.setText(getString(R.string.address_not_found));
						}
					} else
						calle.setText(getString(R.string.address_not_found));
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
			calle.setText("Error: No found");
		}
	}

	private void setUpLocationClientIfNeeded() {
		if (googleApiClient == null) {
			// Registers this activity for connection callbacks. The callback methods below have
			// empty bodies.
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
	}

	/**
	 * Inflating a action bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		// Kept so initMapMarker can collapse the search item after the menu exists.
		menuMain = menu;
		initAddressSearcher(menu);
		// In destination mode the drawer indicator is switched off, so the home button acts as Up,
		// handled in onOptionsItemSelected.
		if (mIsChoosingDestination && searchMarker.getVisibility() == View.VISIBLE) {
			sidebar.getToggle().setDrawerIndicatorEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void initAddressSearcher(Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		// Binds the search widget to this activity's searchable configuration. Submitted queries
		// are then handled through ACTION_SEARCH in handleIntent.
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		MenuItemCompat.collapseActionView(searchItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection dismisses a visible how-to overlay first.
		if (howToVisible)
			hideHowTo(true);
		// In destination mode, Up behaves like Back.
		if (mIsChoosingDestination && android.R.id.home == item.getItemId()) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void clearData() {
		Trip.clear();
	}

	public void saveData(EditText input) {
		Trip trip = Trip.getInstance();

		// Google variant: the street and coordinates come from the Google camera state,
		// mLastKnownThroughfare and xy. Only the origin also gets the city (admin area), country
		// code and country name.
		if (mIsChoosingDestination) {
			trip.getAddressTo().setStreet(mLastKnownThroughfare);
			trip.getAddressTo().setStreetNumber(input.getText().toString());
			trip.getAddressTo().setLatitude(xy.latitude);
			trip.getAddressTo().setLongitude(xy.longitude);
			trip.getAddressTo().setAddress(addressLocation);
		} else {
			trip.getAddressFrom().setStreet(mLastKnownThroughfare);
			trip.getAddressFrom().setStreetNumber(input.getText().toString());
			trip.getAddressFrom().setCityCode(addressLocation.getAdminArea());
			trip.getAddressFrom().setCountryCode(
					addressLocation.getCountryCode());
			trip.getAddressFrom().setCountryName(
					addressLocation.getCountryName());
			trip.getAddressFrom().setLatitude(xy.latitude);
			trip.getAddressFrom().setLongitude(xy.longitude);
			trip.getAddressFrom().setAddress(addressLocation);
		}
	}

	/**
	 * Saves the selected map box address into the current trip
	 *
	 * @param input
	 */
	public void saveDataMapBox(EditText input) {
		Trip trip = Trip.getInstance();

		// Mapbox variant: the street is the geocoded thoroughfare and the coordinates are the
		// camera target at the last move, xyMapBox, not the geocoded point.
		if (mIsChoosingDestination) {
			trip.getAddressTo().setStreet(addressLocation.getThoroughfare());
			trip.getAddressTo().setStreetNumber(input.getText().toString());
			trip.getAddressTo().setLatitude(xyMapBox.getLatitude());
			trip.getAddressTo().setLongitude(xyMapBox.getLongitude());
			trip.getAddressTo().setAddress(addressLocation);
		} else {
			trip.getAddressFrom().setStreet(addressLocation.getThoroughfare());
			trip.getAddressFrom().setStreetNumber(input.getText().toString());
			trip.getAddressFrom().setCityCode(addressLocation.getAdminArea());
			trip.getAddressFrom().setCountryCode(
					addressLocation.getCountryCode());
			trip.getAddressFrom().setCountryName(
					addressLocation.getCountryName());
			trip.getAddressFrom().setLatitude(xyMapBox.getLatitude());
			trip.getAddressFrom().setLongitude(xyMapBox.getLongitude());
			trip.getAddressFrom().setAddress(addressLocation);
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes the sidebar. In destination mode it returns to CreateTripActivity.
		// Otherwise it asks before exiting.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else if (mIsChoosingDestination) {
			Intent intent = new Intent(this, CreateTripActivity.class);
			startActivity(intent);
			finish();
		} else {
			showChoice(getString(R.string.do_you_want_to_exit),
					getString(R.string.do_you_want_to_exit_yes),
					getString(R.string.do_you_want_to_exit_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming exit clears the Trip singleton before the task moves to
							// the back and the activity finishes.
							if (which == 1) {
								clearData();
								moveTaskToBack(true);
								finish();
							}
						}
					});

		}

	}

	@Override
	public boolean onSearchRequested() {
		// Starts a local search with no initial query and an empty app-data bundle, and reports
		// the request as handled.
		Bundle appData = new Bundle();

		startSearch(null, false, appData, false);
		return true;
	}

	@Inject.Listener
	public void lytHowTo_OnClick(View v) {
		// Only a visible overlay reacts. Hiding it also shows the move-the-map hint.
		if (howToVisible) {
			hideHowTo(true);
			showMessage(R.string.move_the_map);
		}
	}

	public void hideHowTo(Boolean should_hide) {
		// The visibility flag is always the inverse of the requested hide state.
		howToVisible = !should_hide;
		hideLinearLayout(should_hide, lytHowTo);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectResult) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		if (!"show".equals(getIntent().getAction())) {
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Receives fixes from both providers registered in getLocation.
	 */
	class LocationUpdater implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Keeps whichever fix Geo.pickBest returns from the new and previous ones. It passes
			// the same 1000 and 1.0F values used in requestLocationUpdates.
			lastKnownLocation = Geo.pickBest(location, lastKnownLocation,
					1000, 1.0F);
			locationChangedMapBox();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private MainActivityController getMyController() {
		// mController is created in onCreate as a MainActivityController, so this cast holds once
		// onCreate has run.
		return (MainActivityController) mController;
	}

}
