/*
 * Reads and deletes rows of the programmed_trips table, which has the same columns as the trips
 * table.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;

public class ProgrammedTripDataSource {
    private final TripDbHelper helper;

    public ProgrammedTripDataSource(Context context) { helper = new TripDbHelper(context); }

    public void open() { helper.getWritableDatabase(); }

    public void close() { helper.close(); }

    public TripDto getNextProgrammedTrip() {
        // Oldest creation_date first, then lowest id, limited to one row; returns null when the
        // table is empty. creation_date is TEXT, so the order is string order.
        return TripDbHelper.first(helper.getWritableDatabase().query("programmed_trips", null, null, null,
                null, null, "creation_date ASC, id ASC", "1"));
    }

    public void deleteTrip(String id) {
        helper.getWritableDatabase().delete("programmed_trips", "id = ?", new String[] {id});
    }
}
