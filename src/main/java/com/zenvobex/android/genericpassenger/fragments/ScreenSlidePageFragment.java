/*
 * Onboarding slide whose layout root is a single TextView; subclasses change only the text
 * resource, through getTextId.
 */
package com.zenvobex.android.genericpassenger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;

/**
 * First onboarding slide; the other slides extend it with their own text.
 */
public class ScreenSlidePageFragment extends Fragment {
    /**
     * Subclasses override this to choose the slide's text.
     */
    protected int getTextId() { return R.string.slide_1; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast holds only while screen_slide_page's root is a TextView; attachToRoot is false
        // because the pager attaches the view.
        TextView slide = (TextView) inflater.inflate(R.layout.screen_slide_page, container, false);
        slide.setText(getTextId());
        return slide;
    }
}
