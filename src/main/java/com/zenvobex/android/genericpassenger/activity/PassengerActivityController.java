/*
 * Base controller shared by passenger screens. It holds the activity and PassengerService and
 * offers empty hooks that subclasses override for socket events (taxi position, SMS, payment end).
 * processRecurringPayment charges a stored card, and onPaymentResult signs the result code,
 * reports it over the socket, and then dispatches to the activity by that code. onGetOperation
 * saves an operation JSON into the local trip database and, while the activity is in the
 * foreground, opens the screen that matches the operation's status. onPong answers the server's
 * keep-alive.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.util.Base64;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.payment.PaymentIdentifier;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerActivityController  {

    protected UserFragmentActivity mActivity;

    protected PassengerService mUserService;

    public PassengerActivityController(UserFragmentActivity a, PassengerService s) {
        this.mActivity = a;
        this.mUserService = s;
    }

    /**
     * The session token is used both in the payment signature and in the pong reply.
     */
    private String getToken() { return mUserService.session().token; }

    protected String getText(int id) { return mActivity.getText(id).toString(); }

    protected String getString(int id) { return mActivity.getString(id); }
    /**
     * Called when the taxi position is updated; does nothing by default.
     */
    public void onTaxiPositionUpdated(JSONObject respObject) { }



    /**
     * Each call gets its own reference from PaymentIdentifier.nextId(), such as "reference_7";
     * currency and merchant come from string resources. Both callbacks hide the spinner.
     */
    public void processRecurringPayment(final double amount, final int opid, final String recurringReference, String cvc) {
        mActivity.showSpinner(getString(R.string.loading));
        final String reference = "reference_" + PaymentIdentifier.nextId();
        mUserService.processPaymentRecurring(getString(R.string.currency), amount, getString(R.string.adyen_merchant), reference,
                mUserService.credentials().getEmail(), mUserService.credentials().getId(), recurringReference, cvc,
                new Async.Observer<UserProtocol.PaymentResponse>() {
                    @Override
                    public void onResult(UserProtocol.PaymentResponse result) {
                        mActivity.hideSpinner();
                        onPaymentResult(result, opid, amount, recurringReference, reference);
                    }

                    @Override
                    public void onError(Throwable error) {
                        mActivity.hideSpinner();
                        error.printStackTrace();
                        // On a transport failure no company notification is sent; only the
                        // activity hears of it.
                        mActivity.onPaymentError();
                    }
                });
    }

    protected void onPaymentResult(UserProtocol.PaymentResponse result, int opid, double amount, String recurringReference, String reference) {
        // The company is told before the activity reacts, for any result code. A code other than
        // the three below leaves the activity unchanged.
        notifyPaymentToCompany(result.resultCode, opid, amount);
        switch (result.resultCode) {
            case "Authorised":
                mActivity.onPaymentAuthorised(opid, reference);
                break;
            case "Refused":
                mActivity.onPaymentRefused(result.refusalReason, opid, amount, recurringReference);
                break;
            case "Error":
                mActivity.onPaymentError();
        }
    }

    private void notifyPaymentToCompany(String result, int opid, double amount) {
        String hash = null;
        try {
            hash = getSignature(getToken(), opid, result);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // On a signing failure the notification is still sent, with result "Error" and a null
            // hash.
            result = "Error";
            Mint.logExceptionMessage("Payment Encryption", "CRITICAL: FAILED TO SIGN PAYMENT NOTIFICATION", e);
            e.printStackTrace();
        }

        PassengerSocketMessageSender.getInstance(mUserService)
                .notifyCreditTransactionFinished(opid, amount, result, hash);
    }

    /**
     * The signed text joins token, opid, result and rtaxi id. For example, "abc", 42, "Authorised"
     * and "7" give "abc42Authorised7". It is signed with HMAC-SHA1 and Base64-encoded with DEFAULT
     * flags, which end the text with a newline.
     */
    private String getSignature(String token, int opid, String result) throws NoSuchAlgorithmException, InvalidKeyException {
        String rtaxiId = mUserService.credentials().getRtaxiId();
        String message = token + Integer.toString(opid) + result + rtaxiId;

        String key = "YOUR_HMAC_KEY";

        // Key and message bytes both use the platform default charset of getBytes().
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(message.getBytes());
        return Base64.encodeToString(rawHmac, Base64.DEFAULT);
    }

    /**
     * Empty hook; InTransactionOperationActivityController overrides it to finish the trip.
     */
    protected void onEndPayment(final int opid, final String recurringReference) {
    }

    protected boolean userHasAnticipatedPayment()
    {
        // Anticipated payment needs both mobile payments and a required destination.
        return mUserService.credentials().hasMobilePayments && mUserService.credentials().hasDestinationRequired;
    }

    protected boolean userHasDestinationRequired()
    {
        return mUserService.credentials().hasDestinationRequired;
    }

    /**
     * Called when an sms notification for the operation arrives; does nothing by default.
     */
    public void showSms(JSONObject respObject) throws JSONException { }

    /**
     * Stores the received operation and opens the screen matching its status.
     */
    public void onGetOperation(JSONObject operation) {

        // Opened here and closed in the finally block whether the save succeeds or fails.
        TripDataSource datasource = new TripDataSource(mActivity);
        datasource.open();
        try
        {
            // The id is looked up in its string form but stored as a long in the DTO.
            String idString = Integer.toString(operation.getInt("id"));
            UserProtocol.TripResponse trip = datasource.getTripById(idString);

            TripDto operationDto = new TripDto();
            // A missing id, status, comments or created_at throws to the outer catch, which skips
            // saving; routing below still runs.
            operationDto.setId(operation.getLong("id")).
                    setStatus(operation.getString("status")).
                    setComments(operation.getString("comments")).
                    setCreationDate(operation.getString("created_at"));
            try {
                // If placeFrom is missing or not an object, the exception is logged and the trip
                // is saved without origin fields.
                JSONObject placeFrom = operation.getJSONObject("placeFrom");

                if (placeFrom != null) {
                    operationDto.setPlaceFrom(placeFrom.getString("street")).
                            setPlaceFromApt(placeFrom.getString("appartment")).
                            setPlaceFromFloor(placeFrom.getString("floor")).
                            setPlaceFromLatitude(placeFrom.getString("lat")).
                            setPlaceFromLongitude(placeFrom.getString("lng"));
                }
            }
            catch (Exception e) {
                Mint.logException(e);
                e.printStackTrace();
            }

            try {
                // Destination works the same way: a failure leaves only the place-to fields unset.
                JSONObject placeTo = operation.getJSONObject("placeTo");

                if (placeTo != null) {
                    operationDto.setPlaceTo(placeTo.getString("street")).
                            setPlaceToApartment(placeTo.getString("appartment")).
                            setPlaceToFloor(placeTo.getString("floor")).
                            setPlaceToLatitude(placeTo.getString("lat")).
                            setPlaceToLongitude(placeTo.getString("lng"));
                }
            }
            catch (Exception e) {
                Mint.logException(e);
                e.printStackTrace();
            }


            try
            {
                // diferenciar entre pending y in transaction
                String driverJson = operation.getString("driver");
                // A JSON null driver reads as the text "null", so a trip with no driver yet keeps
                // its driver fields empty.
                if (driverJson.equals("null") || driverJson == null) {

                } else {
                    // estimated_time and phone_to_call come from the operation, not the driver.
                    // The first missing key stops the chain, so setters before it stay applied: a
                    // missing model keeps the plate but drops the brand.
                    JSONObject driver = operation.getJSONObject("driver");
                    operationDto.setCarNumber( driver.getString("driverNumber"))
                            .setDriverEmail(driver.getString("email"))
                            .setDriverName((driver.getString("firstName") + " " + driver.getString("lastName")))
                            .setTimeTravel(operation.getString("estimated_time"))
                            .setPhoneToCall(operation.getString("phone_to_call"))
                            .setPlateNumber(driver.getString("plate"))
                            .setModel(driver.getString("model"))
                            .setCarBrand(driver.getString("brandCompany"));
                    //here we know that driver exists - and we can access the info
                    // in the trip saved db
                }
            }catch (Exception ex)
            {
                Mint.logException(ex);
                ex.printStackTrace();
            }


            // An existing row for this id is updated; otherwise a new row is created.
            if (trip != null)
            {
                datasource.updateTripMessage(operationDto);
            }
            else
            {
                datasource.createTrip(operationDto);
            }
        }
        catch (Exception ex)
        {
            Mint.logException(ex);
            ex.printStackTrace();
        }finally {
            datasource.close();
        }

        try {
            String opStatus = operation.getString("status");
            // In the background the operation is only saved, with no screen change.
            if (mActivity.inForeground()) {


                if (opStatus.equals("PENDING")) {

                    // PENDING opens WaitingForDriver unless that screen is already showing. Every
                    // screen except MainActivity finishes, so MainActivity stays at the bottom of
                    // the stack.
                    if (mActivity.getClass() != WaitingForDriver.class) {
                        Intent intent = new Intent(mActivity, WaitingForDriver.class);
                        intent.putExtra("opId", operation.getString("id"));
                        mActivity.startActivity(intent);

                        if (mActivity.getClass() != MainActivity.class)
                            mActivity.finish();
                    }

                } else{
                    // contains is used rather than equals, so any status holding one of these
                    // words counts as an active trip.
                    if (opStatus.contains("ASSIGNEDTAXI") || opStatus.contains("INTRANSACTION") || opStatus.contains("HOLDINGUSER")) {

                        if (mActivity.getClass() != InTransactionOperationActivity.class) {
                            Intent intent = new Intent(mActivity, InTransactionOperationActivity.class);
                            intent.putExtra("opId", operation.getString("id"));
                            intent.putExtra("status", opStatus);
                            mActivity.startActivity(intent);
                            if (mActivity.getClass() != MainActivity.class)
                                mActivity.finish();
                        } else {

                            // The two checks are independent, so a status containing both words
                            // triggers both calls, HOLDINGUSER first.
                            if(opStatus.contains("HOLDINGUSER")){

                                ((InTransactionOperationActivity)mActivity).holdingUser();
                            }
                            if(opStatus.contains("INTRANSACTION")){

                                ((InTransactionOperationActivity) mActivity).inTransactionTrip();
                            }
                        }


                    } else {
                        // Any other status returns to the main screen unless it is already
                        // showing.
                        if (mActivity.getClass() != MainActivity.class)
                            mActivity.startMainActivity();
                    }
                }
            }
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Answers the server's ping with a pong.
     */
    public void onPong(JSONObject respObject) {
        // The pong always reports coordinates 0.0 and 0.0.
        PassengerSocketMessageSender.getInstance(mUserService).pong(getToken(), 0.0, 0.0);
    }
}
