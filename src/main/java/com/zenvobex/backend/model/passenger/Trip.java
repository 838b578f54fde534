/*
 * Process-wide singleton for the trip being planned: a pickup place and a destination place. Each
 * place is a mutable set of street, number, city, country, coordinates and geocoder Address.
 * getInstance creates the trip on first use; clear drops it, so the next getInstance starts with
 * empty places.
 */
package com.zenvobex.backend.model.passenger;

import android.location.Address;

// The trip being put together: where from and where to.
public class Trip {
    private static Trip sInstance;
    private final Place mFrom = new Place(), mTo = new Place();

    public static synchronized Trip getInstance() {
        if (sInstance == null) sInstance = new Trip();
        return sInstance;
    }

    /**
     * Screens that still hold the old instance keep the old places; only later getInstance calls
     * see fresh ones.
     */
    public static synchronized void clear() { sInstance = null; }

    public Place getAddressFrom() { return mFrom; }

    public Place getAddressTo() { return mTo; }

    public static class Place {
        private String street, streetNumber, cityCode, countryCode, countryName;
        /**
         * Boxed so that a place not yet located reads back as null rather than 0.0.
         */
        private Double latitude, longitude;
        private Address address;

        public void setStreet(String s) { street = s; }
        public void setStreetNumber(String s) { streetNumber = s; }
        public void setCityCode(String s) { cityCode = s; }
        public void setCountryCode(String s) { countryCode = s; }
        public void setCountryName(String s) { countryName = s; }
        public void setLatitude(double d) { latitude = d; }
        public void setLongitude(double d) { longitude = d; }
        public void setAddress(Address a) { address = a; }

        public String getStreet() { return street; }
        public String getStreetNumber() { return streetNumber; }
        public Double getLatitude() { return latitude; }
        public Double getLongitude() { return longitude; }
    }
}
