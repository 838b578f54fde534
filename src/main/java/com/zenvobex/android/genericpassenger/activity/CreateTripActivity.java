/*
 * Trip summary screen: reads origin and destination from the shared Trip instance, shows each as
 * street and number, and opens the dispatch socket. The destination button returns to MainActivity
 * at its second step. Confirm checks the controller's destination rule, then sends
 * "passenger/NewTrip" if the socket is open, or retries the connection and tells the user.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.model.passenger.Trip;

import me.android.tools.reflect.Inject;

/**
 * Shows the trip being built (origin, destination) and asks the server for a taxi.
 */
public class CreateTripActivity extends UserFragmentActivity {
    @Inject.Content public TextView origin;
    @Inject.Content public TextView destination;
    @Inject.Content public Button chooseDestination;
    @Inject.Content public Button confirmTrip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip);
        Inject.into(this);
        // The controller must exist before socket messages arrive, since the handler drops
        // messages for screens whose mController is null.
        mController = new PassengerActivityController(this, pS);

        Trip trip = Trip.getInstance();
        origin.setText(getString(R.string.origin) + " " + place(trip.getAddressFrom()));
        destination.setText(getString(R.string.destination) + " " + place(trip.getAddressTo()));
        connectSocket();
    }

    /**
     * A place with no latitude counts as unset and shows as empty text, so the label then ends in
     * a bare space.
     */
    private String place(Trip.Place place) {
        return place.getLatitude() == null ? "" : place.getStreet() + " " + place.getStreetNumber();
    }

    @Inject.Listener
    public void chooseDestination_OnClick(View v) {
        startActivity(new Intent(this, MainActivity.class).putExtra("second_step", true));
        finish();
    }

    @Inject.Listener
    public void confirmTrip_OnClick(View v) {
        // A destination is unset when its latitude is null; this check runs first, so a required
        // destination blocks the request even with an open socket.
        if (mController.userHasDestinationRequired() && Trip.getInstance().getAddressTo().getLatitude() == null) {
            showMessage(R.string.error_destination_required);
        } else if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).requestTrip(Trip.getInstance());
        } else {
            // connectSocket does nothing without a session, and the request is not queued: the
            // user must press confirm again once connected.
            connectSocket();
            showMessage(R.string.error_no_connection);
        }
    }
}
