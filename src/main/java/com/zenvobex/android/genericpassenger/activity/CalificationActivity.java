/*
 * Rating screen: takes the operation id from the "opId" extra and shows the amount from the push
 * extra with two decimals. Either button writes GOOD or BAD to that trip's row in the local trips
 * table, then goes to the main screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;

import me.android.tools.reflect.Inject;

/**
 * Shows the trip's amount, when a push brought one, and rates the trip GOOD or BAD.
 */
public class CalificationActivity extends UserFragmentActivity {
    public static final String AMOUNT_FROM_PUSH = "amountFromPush";

    @Inject.Content public TextView amount;
    @Inject.Content public Button good;
    @Inject.Content public Button bad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calification);
        Inject.into(this);
        // With no extra the id is 0, and rating then changes only a row whose id is 0.
        mOpId = getIntent().getLongExtra("opId", 0);
        // String.format follows the default locale, so 12.5 shows as 12.50 or 12,50; without the
        // extra the amount view keeps its layout text.
        if (getIntent().hasExtra(AMOUNT_FROM_PUSH))
            amount.setText(getString(R.string.calification_amount) + " "
                    + String.format("%.2f", getIntent().getDoubleExtra(AMOUNT_FROM_PUSH, 0)));
    }

    @Inject.Listener
    public void good_OnClick(View v) { rate("GOOD"); }

    @Inject.Listener
    public void bad_OnClick(View v) { rate("BAD"); }

    /**
     * A data source is opened for this one write and closed before leaving; only the rating column
     * changes, because the TripDto carries that single value.
     */
    private void rate(String rating) {
        TripDataSource dataSource = new TripDataSource(this);
        dataSource.open();
        dataSource.updateRating(mOpId.toString(), rating);
        dataSource.close();
        startMainActivity();
    }
}
