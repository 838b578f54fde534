/*
 * Second onboarding slide: the base slide, showing the slide_2 text.
 */
package com.zenvobex.android.genericpassenger.fragments;

import com.zenvobex.android.genericpassenger.R;

public class ScreenSlidePageFragment2 extends ScreenSlidePageFragment {
    @Override
    protected int getTextId() { return R.string.slide_2; }
}
