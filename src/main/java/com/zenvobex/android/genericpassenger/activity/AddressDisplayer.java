/*
 * Lets a screen receive a list of addresses to show to the user.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;

import java.util.ArrayList;

public interface AddressDisplayer {
    void showPossibleAddresses(ArrayList<Address> addresses);
}
