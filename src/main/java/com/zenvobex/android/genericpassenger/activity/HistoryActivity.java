/*
 * Reads every stored trip, newest creation date first with id breaking ties. Each trip is listed
 * as date, origin → destination and status.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;

import java.util.ArrayList;

import me.android.tools.reflect.Inject;

/**
 * The passenger's trips, newest first.
 */
public class HistoryActivity extends UserFragmentActivity {
    @Inject.Content public ListView history;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        Inject.into(this);
        TripDataSource dataSource = new TripDataSource(this);
        dataSource.open();
        ArrayList<String> lines = new ArrayList<>();
        // String concatenation prints a null column as "null", e.g. a trip with no destination
        // shows "… → null …".
        for (TripDto trip : dataSource.getAllTrips())
            lines.add(trip.getCreationDate() + "  " + trip.getPlaceFrom() + " → " + trip.getPlaceTo() + "  " + trip.getStatus());
        // Closing before the adapter is set is fine, because lines is already fully built and
        // nothing reads the database afterwards.
        dataSource.close();
        history.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
