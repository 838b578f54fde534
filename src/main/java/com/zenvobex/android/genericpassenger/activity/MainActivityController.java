/*
 * Location support for the main screen. At construction it connects a Google Play services client,
 * with MainActivity handling the connection callbacks. It geocodes typed addresses and gives the
 * last known position as either a Google Maps or a Mapbox LatLng. Searches are limited to a box
 * around the last location when one exists; otherwise the text is widened with the admin code or
 * country from the credentials. Calling onStop disconnects the client.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivityController extends PassengerActivityController implements LocationSearchController {

	private Geocoder mAddressGeocoder;
	private GoogleApiClient googleApiClient;
	/**
	 * Kept between searches and replaced only when both location permissions are granted, so a
	 * search may use a location found by an earlier one.
	 */
	private Location location;

	public MainActivityController(UserFragmentActivity a, PassengerService s) {
		super(a, s);
		// Results follow the device's configured locale.
		mAddressGeocoder = new Geocoder(mActivity, mActivity.getResources().getConfiguration().locale);
		// MainActivity serves as both connection listener and failure listener. connect() is
		// asynchronous, so getLastLocation can return null until the connection is up.
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(getActivity())
				.addOnConnectionFailedListener(getActivity())
				.build();
		googleApiClient.connect();
	}
	private MainActivity getActivity() { return (MainActivity)mActivity;}

	@Override
	public void onAddressSearched(String address) {
		try
		{
			// This method requires both fine and coarse permission.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission( getActivity() , Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			}

			mUserService.restoreSession();
			Credentials credentials = mUserService.credentials();

			// Add coordinates to bias the address search
		 	ArrayList<Address> addresses = new ArrayList<>();
			// A latitude or longitude of exactly 0 counts as no location and falls through to the
			// text-based search.
			if (location!=null && location.getLatitude()!=0 && location.getLongitude()!=0){

				Log.d("LOCATION >>>> ", ">>>>>>>>>>>>>>" + location.getLatitude() + " " + location.getLongitude());
				// The search box spans one degree each way. For example, lat -34.6 and lng -58.4
				// give latitudes -35.6 to -33.6 and longitudes -59.4 to -57.4, with up to 100
				// results.
				double lLat = location.getLatitude()-1;
				double rLat = location.getLatitude()+1;
				double lLong = location.getLongitude()-1;
				double rLong = location.getLongitude()+1;
				addresses.addAll(mAddressGeocoder.
						getFromLocationName(address, 100, lLat,lLong, rLat, rLong));
			}
			else {
				// The admin code wins when useAdminCode is set and the code is non-empty;
				// otherwise a non-empty country is appended. For example, "Main St 100" becomes
				// "Main St 100 Uruguay".
				if(credentials.useAdminCode && (credentials.adminCode != null && !credentials.adminCode.equals("")))
				{
					address = address+" "+credentials.adminCode;
				}
				else if(credentials.country != null && !credentials.country.equals(""))
				{
					address = address+" "+credentials.country;
				}

				addresses.addAll(mAddressGeocoder.getFromLocationName(address, 100));
			}
		    // The list may be empty; the activity decides how to show that.
		    getActivity().showPossibleAddresses(addresses);
		} catch (IOException ex) {
			// Geocoder failures, such as no network or no backend, become an error dialog.
			mActivity.showError(ex);
		}
	}

	public LatLng getLastPosition(){

		LatLng latLng = null;

		try {

			// Unlike the other two methods, either permission is enough here. Any exception,
			// including one from a null location, is dropped and null is returned.
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				latLng = new LatLng(location.getLatitude(), location.getLongitude());

			}

		} catch (Exception e) {
		}

		return latLng;
	}
	public com.mapbox.mapboxsdk.geometry.LatLng getLastPositionForMapBox() {

		try {

			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				// With no fix yet, or with a permission missing, the method returns null.
				if (location != null) {
					return new com.mapbox.mapboxsdk.geometry.LatLng(location.getLatitude(), location.getLongitude());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void onStop()
	{
		// The client is connected only in the constructor, so this controller cannot be used after
		// it stops.
		googleApiClient.disconnect();
	}
}
