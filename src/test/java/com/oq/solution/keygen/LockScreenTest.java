/*
 * Checks the app lock gate in LockScreenActivity. With no MPIN saved under
 * CommonUtils.APP_PASSWORD, it passes straight on to SplashScreenActivity and finishes. With one
 * saved, it waits for input, toasts the wrong-password string on a mismatch, and opens the splash
 * screen only for the exact stored value.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.oq.solution.keygen.Activity.LockScreenActivity;
import com.oq.solution.keygen.Activity.SplashScreenActivity;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LockScreenTest extends AppTestBase {

    @Test
    public void withoutMpinPassesOnToSplash() {
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withMpinOnlyTheExactOnePasses() {
        // The MPIN is saved before the screen is built, so the screen starts with it in place and
        // must not pass on by itself.
        MySharedPrefs.setStringValue(CommonUtils.APP_PASSWORD, "4321", context);
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        EditText password = activity.findViewById(R.id.et_password);

        // The same digits in reverse order are rejected, so only an exact match passes.
        password.setText("1234");
        activity.findViewById(R.id.submitPass).performClick();
        assertEquals(activity.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("4321");
        activity.findViewById(R.id.submitPass).performClick();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
