package com.zenvobex.android.genericpassenger.global;

import android.content.Context;

import com.zenvobex.android.genericpassenger.R;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;

public class Utils {
    public static Icon getCustomIcon(Context context, int drawable) {
        return IconFactory.getInstance(context).fromResource(drawable);
    }

    /** The string with its ##DRIVER## placeholder replaced by the company's word for driver. */
    public static String getStringWithDriverType(int stringId, Context context) {
        return context.getString(stringId).replace("##DRIVER##", context.getString(R.string.driver_type));
    }
}
