/*
 * Lists the first address line of each Address in the "addresses" extra. A tap reopens
 * MainActivity with the "show" action, that Address, and "second_step" copied from
 * "is_choosing_destination", then closes this screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.R;

import java.util.ArrayList;

import me.android.tools.reflect.Inject;

/**
 * Lists the addresses a search found; the chosen one is shown on the map.
 */
public class ChooseAddressActivity extends UserFragmentActivity {
    @Inject.Content public ListView addresses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_address);
        Inject.into(this);
        // The extra must be present: a missing list makes the loop below throw.
        final ArrayList<Address> found = getIntent().getParcelableArrayListExtra("addresses");
        final boolean isChoosingDestination = getIntent().getBooleanExtra("is_choosing_destination", false);

        ArrayList<String> lines = new ArrayList<>();
        // Rows and found share indexes, so the clicked position maps straight back to its Address.
        for (Address address : found)
            lines.add(address.getAddressLine(0));
        addresses.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        addresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChooseAddressActivity.this, MainActivity.class);
                intent.setAction("show");
                intent.putExtra("address", found.get(position));
                intent.putExtra("second_step", isChoosingDestination);
                startActivity(intent);
                // finish drops this screen, so back does not return to the list.
                finish();
            }
        });
    }
}
