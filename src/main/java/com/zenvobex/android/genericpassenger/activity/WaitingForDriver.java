/*
 * Waiting screen: loads from the local database the trip whose id arrives as the string extra
 * "opId" and shows its origin after the waiting text. It sets a controller and opens the socket,
 * so operation updates reach this screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Inject;

/**
 * Shows the pending trip until the server's operation update moves it on.
 */
public class WaitingForDriver extends UserFragmentActivity {
    @Inject.Content public TextView waitingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_for_driver);
        Inject.into(this);
        mController = new PassengerActivityController(this, pS);

        TripDataSource dataSource = new TripDataSource(this);
        dataSource.open();
        // Returns null when no row has that id, including when the extra is missing.
        UserProtocol.TripResponse trip = dataSource.getTripById(getIntent().getStringExtra("opId"));
        dataSource.close();

        // An unknown trip leaves only the waiting text and a trailing space.
        waitingText.setText(getString(R.string.waiting_for_driver) + " " + (trip != null ? trip.placeFrom : ""));

        connectSocket();
    }
}
