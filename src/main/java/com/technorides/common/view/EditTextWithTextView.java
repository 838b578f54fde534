package com.technorides.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

// A vertical LinearLayout holding one EditText that takes the layout's android:hint and android:inputType.
public class EditTextWithTextView extends LinearLayout {
    private final EditText mEdit;

    public EditTextWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mEdit = new EditText(context);
        // Sorted attribute ids, as obtainStyledAttributes needs; it resolves @string hints too.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        mEdit.setHint(a.getText(0));
        if (a.hasValue(1)) mEdit.setInputType(a.getInt(1, 0));
        a.recycle();
        addView(mEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Editable getText() { return mEdit.getText(); }

    public void setText(CharSequence text) { mEdit.setText(text); }

    public void setError(CharSequence error) { mEdit.setError(error); }

    // View.requestFocus() is final and ends here, so the EditText takes the focus.
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return mEdit.requestFocus(direction, previouslyFocusedRect);
    }
}
