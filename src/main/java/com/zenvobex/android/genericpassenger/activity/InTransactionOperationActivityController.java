/*
 * Drives the in-trip passenger screen by passing socket events (payment end, SMS codes, driver
 * positions) to the InTransactionOperationActivity it is bound to, and by sending SMS requests and
 * phone calls out. The trip given at construction limits position updates to the assigned car. The
 * activity's current trip state decides which operation type goes with each SMS.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivityController extends PassengerActivityController {

	/**
	 * The trip being followed. Its driver's numeroMovil is matched against incoming driverNumber
	 * values, and while taxista is null every position update is ignored.
	 */
	public UserProtocol.TripResponse mTrip;
	
	public InTransactionOperationActivityController(UserFragmentActivity a, PassengerService s, UserProtocol.TripResponse trip) {
		super(a, s);
		mTrip = trip;
	}
	
	/**
	 * The cast holds only when this controller was built with an InTransactionOperationActivity;
	 * any other activity throws ClassCastException on first use.
	 */
	protected InTransactionOperationActivity getActivity() { return (InTransactionOperationActivity)mActivity; }
	
	@Override protected void onEndPayment(int opid, String recurringReference) {
		super.onEndPayment(opid, recurringReference);
		// The base handling runs first, so the activity ends the trip only after it.
		getActivity().finishTrip();
	}

	public void sendSms(Long mOpId, SmsType sms) {

		// while the driver is travelling to the origin the operation is holding the user,
		// otherwise it is in transaction
		TypeOperation state = TypeOperation.INTRANSACTION;
		if(getActivity().mTripState == InTransactionOperationActivity.State.travelingToOrigin) {
			state = TypeOperation.HOLDINGUSER;
		}

		PassengerSocketMessageSender.getInstance(mUserService).
				sendSms(mOpId, state, sms);
	}

	@Override public void showSms(JSONObject respObject) throws JSONException {
		getActivity().playAlert();
		String sms = respObject.getString("SMS_code");
		getActivity().showSms(sms);
	}
	

	public void showWaitingDriver() {
		getActivity().showWaitingDriver();
	}
	
	public void callCompany() {
		
		call( mActivity.getAppPhone() );
	}
	
	public void call(String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phone));
		// The call starts only if CALL_PHONE is already granted; otherwise the method returns
		// without calling or asking for the permission.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			mActivity.startActivity(intent);
		}
	}

	@Override
	public void onTaxiPositionUpdated(JSONObject respObject) {
		super.onTaxiPositionUpdated(respObject);
		try {
			double lat = respObject.getDouble("lat");
			double lng = respObject.getDouble("lng");
			String taxiNumber = respObject.getString("driverNumber");
			// Updates for other cars still reach the base handler above, but they do not move the
			// marker or change the wait time.
			if (mTrip.taxista != null && taxiNumber.equals(mTrip.taxista.numeroMovil))
			{
				getActivity().showDriverAt(lat, lng);
				getActivity().showWaitTime(lat, lng);
			}


		} catch (JSONException e) {
			// A missing lat, lng or driverNumber skips both screen updates and is only logged.
			Mint.logException(e);
			e.printStackTrace();
		}
	}
}
