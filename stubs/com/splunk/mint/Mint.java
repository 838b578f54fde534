// Stand-in for the Splunk Mint crash reporter: writes events and exceptions to the Android log.
package com.splunk.mint;

import android.util.Log;

public class Mint {
    public static void logEvent(String event) {
        Log.i("Mint", event);
    }

    public static void logException(Exception e) {
        Log.e("Mint", "exception", e);
    }

    public static void logExceptionMessage(String key, String value, Exception e) {
        Log.e("Mint", key + ": " + value, e);
    }
}
