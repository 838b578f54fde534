package com.zenvobex.android.genericpassenger;

import android.content.Context;

/**
 * The company's settings, kept as string resources: its id and the backend's addresses.
 */
public enum Settings {
    COMPANY;

    public String getRtaxi(Context context) { return context.getString(R.string.rtaxi); }

    public String getBackendUrl(Context context) { return context.getString(R.string.backend_url); }

    public String getSocketUrl(Context context) { return context.getString(R.string.socket_url); }
}
