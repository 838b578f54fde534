/*
 * Builds each outgoing socket message as a JSON object: an "action" field plus key and value
 * arguments given in turn. It writes the message through PassengerMessageHandler's shared
 * connection. Each public method names one passenger action; a trip request turns the Trip's
 * places into nested objects, or JSON null when a place has no latitude. Nothing is sent while the
 * socket is closed.
 */
package com.zenvobex.android.genericpassenger.socket;

import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerService;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the passenger's messages to the dispatch server, one JSON object each.
 */
public class PassengerSocketMessageSender {
    private final PassengerService mService;

    private PassengerSocketMessageSender(PassengerService service) { mService = service; }

    /**
     * Returns a new sender on each call; it holds only the service, whose session gives the token
     * for ping.
     */
    public static PassengerSocketMessageSender getInstance(PassengerService service) {
        return new PassengerSocketMessageSender(service);
    }

    /** Unknown coordinates are sent as null. */
    public void ping(Double lat, Double lng) {
        // Requires a current session, because the token is read from it with no null check.
        send("passenger/Ping", "token", mService.session().token, "lat", lat, "lng", lng);
    }

    public void pong(String token, double lat, double lng) {
        send("passenger/Pong", "token", token, "lat", lat, "lng", lng);
    }

    public void sendSms(Long opId, TypeOperation state, SmsType sms) {
        // Enums are sent by name, e.g. state INTRANSACTION with sms ON_MY_WAY.
        send("passenger/Sms", "opid", opId, "state", state.name(), "sms", sms.name());
    }

    public void notifyCreditTransactionFinished(int opid, double amount, String result, String hash) {
        send("passenger/PaymentResult", "opid", opid, "amount", amount, "result", result, "hash", hash);
    }

    public void cancelTrip(Long opId) { send("passenger/CancelTrip", "opid", opId); }

    public void passengerOnBoard(Long opId) { send("passenger/OnBoard", "opid", opId); }

    public void finishTrip(Long opId) { send("passenger/FinishTrip", "opid", opId); }

    /** Asks for a taxi from the trip's origin to its destination, if it has one. */
    public void requestTrip(Trip trip) {
        // A place without a latitude becomes null here and is then sent as JSON null.
        send("passenger/NewTrip", "placeFrom", place(trip.getAddressFrom()), "placeTo", place(trip.getAddressTo()));
    }

    private JSONObject place(Trip.Place place) {
        // Latitude alone decides whether a place is set, the same test CreateTripActivity uses.
        if (place.getLatitude() == null)
            return null;
        try {
            return new JSONObject().put("street", place.getStreet()).put("number", place.getStreetNumber())
                    .put("lat", place.getLatitude()).put("lng", place.getLongitude());
        } catch (JSONException e) {
            // put throws only on a null key or a non-finite number, e.g. a NaN longitude; that
            // case is rethrown unchecked instead of being logged.
            throw new IllegalStateException(e);
        }
    }

    /**
     * pairs must hold an even count with a String at each even index; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException, and neither
     * is caught here.
     */
    private void send(String action, Object... pairs) {
        try {
            JSONObject msg = new JSONObject().put("action", action);
            for (int i = 0; i < pairs.length; i += 2)
                msg.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            PassengerMessageHandler.mConnection.send(msg.toString());
        } catch (JSONException e) {
            // A JSON error, such as a non-finite number, is logged and that message is dropped.
            Mint.logException(e);
        }
    }
}
