/*
 * Public-field holders for response data: a session token, trip and driver fields, a payment
 * outcome and a list of geocoded addresses. Each class has fields only and no behaviour.
 */
package com.zenvobex.backend.service;

import android.location.Address;

import java.util.List;

public class UserProtocol {
    public static class SessionIDResponse {
        public String token;
    }

    public static class TripResponse {
        public TaxiResponse taxista;
        public String placeFrom, placeFromLat, placeFromLng, rating, timeTravel;
    }

    public static class TaxiResponse {
        public String numeroMovil;
    }

    public static class PaymentResponse {
        public String resultCode, refusalReason;
    }

    public static class AddressGoogleResponse {
        public List<Address> retList;
    }
}
