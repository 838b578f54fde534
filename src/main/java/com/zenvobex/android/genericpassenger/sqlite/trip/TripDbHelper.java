/*
 * Opens trips.db at version 1 and, on first use, creates two tables with the same columns, trips
 * and programmed_trips. read and first turn a cursor into TripDto rows.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class TripDbHelper extends SQLiteOpenHelper {

    /**
     * Raising the version calls onUpgrade, which changes nothing, so edits to onCreate's schema
     * reach only fresh installs.
     */
    TripDbHelper(Context context) { super(context, "trips.db", null, 1); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is TEXT, so dates and coordinates are stored and sorted as
        // strings.
        String columns = "(id INTEGER PRIMARY KEY, status TEXT, comments TEXT, creation_date TEXT, place_from TEXT,"
                + " place_from_street_number TEXT, place_from_apt TEXT, place_from_floor TEXT, place_from_latitude TEXT,"
                + " place_from_longitude TEXT, place_to TEXT, place_to_apartment TEXT, place_to_floor TEXT,"
                + " place_to_latitude TEXT, place_to_longitude TEXT, car_number TEXT, driver_email TEXT, driver_name TEXT,"
                + " time_travel TEXT, phone_to_call TEXT, plate_number TEXT, model TEXT, car_brand TEXT, rating TEXT)";
        db.execSQL("CREATE TABLE trips " + columns);
        // Same column list, so rows of either table fit the same TripDto.
        db.execSQL("CREATE TABLE programmed_trips " + columns);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    // every row as a TripDto; closes the cursor
    static List<TripDto> read(Cursor c) {
        List<TripDto> trips = new ArrayList<TripDto>();
        while (c.moveToNext()) {
            TripDto dto = new TripDto();
            // Copies each column of the current row into the dto by name, so the dto's keys match
            // the column names exactly.
            DatabaseUtils.cursorRowToContentValues(c, dto.values);
            trips.add(dto);
        }
        c.close();
        return trips;
    }

    /**
     * Reads the whole cursor and keeps only the first row; callers query by primary key or with a
     * limit of 1, so at most one row is read.
     */
    static TripDto first(Cursor c) {
        List<TripDto> trips = read(c);
        return trips.isEmpty() ? null : trips.get(0);
    }
}
