/*
 * Keeps one WebSocket to the dispatch server and routes its JSON messages by their "action" field.
 * connect builds the client with the session token in the query string. Each incoming message is
 * reposted to the main thread and handed to the controller of the screen registered through
 * setActivity, while trip-only actions go to an InTransactionOperationActivity. Connection is the
 * static socket holder that screens and the sender check and write through; a message arriving
 * with no screen or controller is dropped.
 */
package com.zenvobex.android.genericpassenger.handler;

import android.os.Handler;
import android.os.Looper;

import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivityController;
import com.zenvobex.android.genericpassenger.activity.PassengerActivityController;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.splunk.mint.Mint;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

/**
 * The live link to the dispatch server: hands each server message, by its action, to the screen
 * that registered last.
 */
public class PassengerMessageHandler {
    /** The socket; it exists before any connection, so it can always be asked. */
    public static final Connection mConnection = new Connection();

    /**
     * Created eagerly; the screen registration lives on this instance, while the socket lives in
     * the static mConnection.
     */
    private static final PassengerMessageHandler sInstance = new PassengerMessageHandler();

    /**
     * The screen that last called setActivity; both written and read on the main thread.
     */
    private UserFragmentActivity mActivity;

    public static PassengerMessageHandler instance() { return sInstance; }

    public void setActivity(UserFragmentActivity activity) { mActivity = activity; }

    public boolean isConnected() { return mConnection.isConnected(); }

    /** Opens the socket with the session token, unless it is already open or opening. */
    public void connect(String url, String token) {
        // A client that is open or still connecting is kept; a closed one, or none, gets replaced.
        if (mConnection.mClient != null && !mConnection.mClient.isClosed())
            return;
        // The token is appended as is, e.g. url "U" and token "T" give "U/?token=T".
        mConnection.mClient = new WebSocketClient(URI.create(url + "/?token=" + token)) {
            @Override
            public void onOpen(ServerHandshake handshake) { }

            @Override
            public void onMessage(final String message) {
                // Library callbacks run on the socket's own thread; posting to the main looper
                // lets handlers touch views and keeps messages in arrival order.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() { onServerMessage(message); }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) { }

            @Override
            public void onError(Exception ex) { Mint.logException(ex); }
        };
        // connect returns at once and the handshake finishes in the background, so isConnected
        // stays false for a while after this call.
        mConnection.mClient.connect();
    }

    void onServerMessage(String message) {
        UserFragmentActivity activity = mActivity;
        // Messages that arrive before any screen has a controller are dropped, not queued.
        if (activity == null || activity.mController == null)
            return;
        PassengerActivityController controller = activity.mController;
        try {
            JSONObject msg = new JSONObject(message);
            String action = msg.getString("action");
            // A message without an "action" field throws in getString and ends in the catch below.
            switch (action) {
                case "company/Operation": controller.onGetOperation(msg.getJSONObject("operation")); break;
                case "driver/Position": controller.onTaxiPositionUpdated(msg); break;
                case "driver/Sms": controller.showSms(msg); break;
                case "company/Ping": controller.onPong(msg); break;
                default:
                    // The rest is for the trip screen only.
                    if (activity instanceof InTransactionOperationActivity)
                        onTripMessage((InTransactionOperationActivity) activity, action, msg);
            }
        } catch (Exception e) {
            // Any parse or handler exception is logged and only that message is skipped, so later
            // messages still get through.
            Mint.logException(e);
        }
    }

    /**
     * Called only for an InTransactionOperationActivity; the waiting action casts its controller
     * to InTransactionOperationActivityController, so that screen must use that controller type.
     */
    private void onTripMessage(InTransactionOperationActivity activity, String action, JSONObject msg) {
        switch (action) {
            case "driver/Waiting": ((InTransactionOperationActivityController) activity.mController).showWaitingDriver(); break;
            case "company/ResendTrip": activity.resendTrip(msg); break;
            case "company/CancelTrip": activity.canceledTrip(); break;
            // The driver and company amount and finish actions all end the trip the same way; any
            // other action has no effect.
            case "driver/SetAmount":
            case "company/SetAmount":
            case "driver/FinishTrip":
            case "company/FinishTrip": activity.finishTrip(); break;
        }
    }

    /**
     * A static holder, so reconnecting can swap the client while callers keep the same reference.
     */
    public static class Connection {
        private WebSocketClient mClient;

        /**
         * False before any connect, while the handshake is pending and after disconnect.
         */
        public boolean isConnected() { return mClient != null && mClient.isOpen(); }

        public void disconnect() {
            if (mClient != null)
                mClient.close();
            // Nulling the client makes isConnected false at once, and the next connect builds a
            // fresh client.
            mClient = null;
        }

        public void send(String message) {
            // Messages sent while disconnected are dropped, not buffered.
            if (isConnected())
                mClient.send(message);
        }
    }
}
