/*
 * Robolectric test that starts the login activity, pages its three-slide pager and gathers the
 * text of each visible slide, then every shown TextView outside the pager, into one string. It
 * prints that string and asserts it holds all three slide strings, then checks the two button
 * labels.
 */
package com.zenvobex.android.genericpassenger;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the backend stand-in (AppTest) and the launcher activity, printing what its screen shows. */
public class StartTest extends AppTest {
    @Test
    public void launcherShowsSlidesAndButtons() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = login.findViewById(R.id.pager);
        StringBuilder shown = new StringBuilder();
        for (int page = 0; page < 3; page++) {
            // The page is switched without smooth scrolling. Idling the main looper then runs the
            // pager's pending fragment work, so the fragment list read below is current.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Only fragments whose user-visible hint is true are kept, so the neighbour pages the
            // pager keeps loaded are not appended again. Each kept fragment's root view is cast to
            // TextView.
            for (Fragment slide : login.getSupportFragmentManager().getFragments())
                if (slide.getUserVisibleHint())
                    shown.append("slide ").append(page + 1).append(": ")
                            .append(((TextView) slide.getView()).getText()).append('\n');
        }
        texts(login.findViewById(android.R.id.content), shown);
        System.out.println(shown);
        for (int slide : new int[]{R.string.slide_1, R.string.slide_2, R.string.slide_3})
            assertTrue(shown.toString().contains(login.getString(slide)));
        assertEquals(login.getString(R.string.login), login.login.getText().toString());
        assertEquals(login.getString(R.string.create_account), login.createAccount.getText().toString());
    }

    /**
     * Recursion does not enter the ViewPager, because its slides were already collected in the
     * loop above. TextViews that are not shown on screen are left out.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof ViewGroup && !(view instanceof ViewPager))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        else if (view instanceof TextView && view.isShown())
            out.append(((TextView) view).getText()).append('\n');
    }
}
