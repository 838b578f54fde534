/*
 * Local store of the passenger's trips in the trips table: inserts, partial updates by id, lookups
 * and a full list. Each write passes a TripDto whose ContentValues hold only the columns to write,
 * so updateStatus and updateRating leave the other columns untouched. getTripById turns a row into
 * the backend's TripResponse shape for the screens that show it.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvobex.backend.service.UserProtocol;

import java.util.List;

public class TripDataSource {
    private final TripDbHelper helper;

    public TripDataSource(Context context) { helper = new TripDbHelper(context); }

    /**
     * SQLiteOpenHelper caches the handle, so later db() calls reuse it until close.
     */
    public void open() { helper.getWritableDatabase(); }

    public void close() { helper.close(); }

    private SQLiteDatabase db() { return helper.getWritableDatabase(); }

    /**
     * A duplicate id makes insert fail without throwing, and the existing row is left as it was.
     */
    public void createTrip(TripDto dto) { db().insert("trips", null, dto.values); }

    /**
     * The dto must have its id set; without one, String.valueOf gives "null" and no row matches.
     */
    public void updateTripMessage(TripDto dto) { update(String.valueOf(dto.getId()), dto); }

    public void updateStatus(String id, String status) { update(id, new TripDto().set("status", status)); }

    public void updateRating(String id, String rating) { update(id, new TripDto().set("rating", rating)); }

    /**
     * An id with no matching row updates nothing and raises no error.
     */
    private void update(String id, TripDto dto) {
        db().update("trips", dto.values, "id = ?", new String[] {id});
    }

    public TripDto getTripDtoById(String id) {
        // The id is bound as text; the INTEGER affinity of the key column converts it, so "42"
        // matches row 42.
        return TripDbHelper.first(db().query("trips", null, "id = ?", new String[] {id}, null, null, null));
    }

    public UserProtocol.TripResponse getTripById(String id) {
        TripDto dto = getTripDtoById(id);
        if (dto == null) return null;
        UserProtocol.TripResponse trip = new UserProtocol.TripResponse();
        trip.placeFrom = dto.getPlaceFrom();
        // Coordinates are copied as the text stored in the row.
        trip.placeFromLat = dto.get("place_from_latitude");
        trip.placeFromLng = dto.get("place_from_longitude");
        trip.rating = dto.getRating();
        trip.timeTravel = dto.get("time_travel");
        // A taxi object is made when either the driver name or the car number is present, but only
        // the car number is copied into it.
        if (dto.getDriverName() != null || dto.getCarNumber() != null) {
            trip.taxista = new UserProtocol.TaxiResponse();
            trip.taxista.numeroMovil = dto.getCarNumber();
        }
        return trip;
    }

    public List<TripDto> getAllTrips() {
        // Newest creation_date first, with higher id first on ties; an empty table gives an empty
        // list.
        return TripDbHelper.read(db().query("trips", null, null, null, null, null, "creation_date DESC, id DESC"));
    }
}
