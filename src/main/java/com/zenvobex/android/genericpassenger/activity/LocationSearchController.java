/*
 * Lets a screen be told which address text the user searched for.
 */
package com.zenvobex.android.genericpassenger.activity;

public interface LocationSearchController {
    void onAddressSearched(String address);
}
