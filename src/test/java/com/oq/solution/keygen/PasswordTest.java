package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oq.solution.keygen.Activity.ChangePassword;
import com.oq.solution.keygen.Activity.MainActivity;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

    /**
     * Stores the seeded sign-in before each build, so every opening starts signed in as retailer
     * 101 on a new screen.
     */
    private ChangePassword open() {
        signIn();
        return Robolectric.buildActivity(ChangePassword.class).setup().get();
    }

    private static void changePassword(ChangePassword screen, String old, String now, String again) {
        type(screen, R.id.et_oldpassword, old);
        type(screen, R.id.et_newpassword, now);
        type(screen, R.id.et_reEnterpassword, again);
        screen.findViewById(R.id.submit_pass).performClick();
    }

    private static void mpin(ChangePassword screen, String pin, String again) {
        type(screen, R.id.edt_mpinPassword, pin);
        type(screen, R.id.edt_mpinReEnterPassword, again);
        screen.findViewById(R.id.mpin_Submit).performClick();
    }

    private static String mpinPref(ChangePassword screen) {
        return MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD, "", screen);
    }

    @Test
    public void changesThePasswordThenSetsAndClearsTheMpin() {
        ChangePassword screen = open();
        // demo123 is the seeded password; success sends the change to the backend and moves on to
        // MainActivity.
        changePassword(screen, "demo123", "secret9", "secret9");
        waitForStarted(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("secret9", SERVER.retailer("101").get("password"));

        screen = open();
        View submitMpin = screen.findViewById(R.id.mpin_Submit);
        TextView onOff = screen.findViewById(R.id.passwordOnOff);
        assertEquals(View.GONE, submitMpin.getVisibility());
        // The MPIN section starts OFF with its submit button hidden; one click turns it ON and
        // shows the button.
        onOff.performClick();
        assertEquals("ON", onOff.getText().toString());
        assertEquals(View.VISIBLE, submitMpin.getVisibility());
        mpin(screen, "2468", "2468");
        waitForToast("MPIN updated");
        assertEquals("2468", SERVER.retailer("101").get("mpin"));
        assertEquals("2468", mpinPref(screen));

        // opened again, the stored MPIN is shown; switching off clears it on the phone
        screen = open();
        onOff = screen.findViewById(R.id.passwordOnOff);
        assertEquals("ON", onOff.getText().toString());
        assertEquals("2468", ((EditText) screen.findViewById(R.id.edt_mpinPassword)).getText().toString());
        onOff.performClick();
        assertEquals("OFF", onOff.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.mpin_Submit).getVisibility());
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_mpinPassword)).getText().toString());
        // Switching off does not empty the preference; it stores the literal "keygen" there while
        // the field is cleared.
        assertEquals("keygen", mpinPref(screen));
    }

    @Test
    public void passwordChecksRunInOrderAndTheBackendJudgesTheOldPassword() {
        ChangePassword screen = open();
        // The cases are ordered so each shows which check wins. An empty old password is reported
        // even when the new fields are valid, and "different from old" is checked before an empty
        // re-entry.
        String[][] cases = {
                {"", "", "", "Please Enter Old Password"},
                {"", "secret9", "secret9", "Please Enter Old Password"},
                {"demo123", "demo123", "", "Choose Different Password than Old Password"},
                {"demo123", "", "secret9", "Please Enter New Password"},
                {"demo123", "secret9", "", "Please Re-Enter Password"},
                {"demo123", "secret9", "secret8", "Choose same as New Password"},
        };
        for (String[] c : cases) {
            // The toast record is cleared first, so the assertion reads only the toast this input
            // raised.
            ShadowToast.reset();
            changePassword(screen, c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
        }
        // Every local check passes here, so only the backend can reject the wrong old password;
        // the screen stays open and the stored password is unchanged.
        changePassword(screen, "wrong1", "secret9", "secret9");
        waitForToast("Old password is incorrect");
        assertFalse(screen.isFinishing());
        assertEquals("demo123", SERVER.retailer("101").get("password"));
    }

    @Test
    public void mpinChecksKeepTheOldPin() {
        // This prior MPIN must survive every rejected entry below.
        MySharedPrefs.setStringValue(CommonUtils.APP_PASSWORD, "1111", context);
        ChangePassword screen = open();
        // Two spaces count as empty, because input is trimmed before the emptiness check.
        String[][] cases = {
                {"  ", "2468", "Please Enter MPIN"},
                {"2468", "", "Please Re-Enter MPIN"},
                {"2468", "2469", "MPIN Mismatch"},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            mpin(screen, c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("1111", mpinPref(screen));
        // The backend's mpin for retailer 101 is still empty, so no rejected entry reached it.
        assertEquals("", SERVER.retailer("101").get("mpin"));

        // surrounding spaces are trimmed before the compare and the save
        mpin(screen, " 2468", "2468 ");
        waitForToast("MPIN updated");
        assertEquals("2468", mpinPref(screen));
        assertEquals("2468", SERVER.retailer("101").get("mpin"));
    }
}
