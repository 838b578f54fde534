/*
 * A mutable trip row held as ContentValues keyed by column name; TripDataSource inserts and
 * updates it as is, and TripDbHelper fills it from a cursor. Setters chain and put only the
 * columns they are given, so a dto built with a few setters updates only those columns. Getters
 * return strings, except getId, which returns a Long, and give null for absent columns.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.ContentValues;

public class TripDto {
    // column name -> value, inserted and updated as is by the data sources
    final ContentValues values = new ContentValues();

    /**
     * Putting a null value stores SQL NULL for that column, whereas never calling a setter leaves
     * the column out of the write.
     */
    TripDto set(String column, String value) { values.put(column, value); return this; }
    /**
     * getAsString converts any stored type, e.g. a Long id of 7 comes back as "7".
     */
    String get(String column) { return values.getAsString(column); }

    /**
     * id is the only value stored as a number, so it binds as an integer key on insert.
     */
    public TripDto setId(long id) { values.put("id", id); return this; }
    public TripDto setStatus(String s) { return set("status", s); }
    public TripDto setComments(String s) { return set("comments", s); }
    public TripDto setCreationDate(String s) { return set("creation_date", s); }
    public TripDto setPlaceFrom(String s) { return set("place_from", s); }
    /**
     * The origin uses place_from_apt but the destination uses place_to_apartment; each key must
     * match its column name exactly.
     */
    public TripDto setPlaceFromApt(String s) { return set("place_from_apt", s); }
    public TripDto setPlaceFromFloor(String s) { return set("place_from_floor", s); }
    public TripDto setPlaceFromLatitude(String s) { return set("place_from_latitude", s); }
    public TripDto setPlaceFromLongitude(String s) { return set("place_from_longitude", s); }
    public TripDto setPlaceTo(String s) { return set("place_to", s); }
    public TripDto setPlaceToApartment(String s) { return set("place_to_apartment", s); }
    public TripDto setPlaceToFloor(String s) { return set("place_to_floor", s); }
    public TripDto setPlaceToLatitude(String s) { return set("place_to_latitude", s); }
    public TripDto setPlaceToLongitude(String s) { return set("place_to_longitude", s); }
    public TripDto setCarNumber(String s) { return set("car_number", s); }
    public TripDto setDriverEmail(String s) { return set("driver_email", s); }
    public TripDto setDriverName(String s) { return set("driver_name", s); }
    public TripDto setTimeTravel(String s) { return set("time_travel", s); }
    public TripDto setPhoneToCall(String s) { return set("phone_to_call", s); }
    public TripDto setPlateNumber(String s) { return set("plate_number", s); }
    public TripDto setModel(String s) { return set("model", s); }
    public TripDto setCarBrand(String s) { return set("car_brand", s); }

    /**
     * getAsLong returns null when id is absent and parses text, e.g. "42" read from a cursor gives
     * 42.
     */
    public Long getId() { return values.getAsLong("id"); }
    public String getStatus() { return get("status"); }
    public String getCreationDate() { return get("creation_date"); }
    public String getPlaceFrom() { return get("place_from"); }
    public String getPlaceFromStreetNumber() { return get("place_from_street_number"); }
    public String getPlaceTo() { return get("place_to"); }
    public String getDriverName() { return get("driver_name"); }
    public String getPlateNumber() { return get("plate_number"); }
    public String getCarNumber() { return get("car_number"); }
    public String getDriverEmail() { return get("driver_email"); }
    public String getPhoneToCall() { return get("phone_to_call"); }
    /**
     * rating is written only through set by TripDataSource.updateRating, since no public setter
     * exists for it.
     */
    public String getRating() { return get("rating"); }
}
