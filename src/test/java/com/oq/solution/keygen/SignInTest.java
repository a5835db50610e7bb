package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.oq.solution.keygen.Activity.LoginPage;
import com.oq.solution.keygen.Activity.MainActivity;
import com.oq.solution.keygen.Activity.SplashScreenActivity;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    private static final String NEW_VERSION = "A new version (2.0) is available. Please update the app.";

    @Test
    public void splashChecksForUpdateAndRoutesByStoredSignIn() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitForStarted(splash, LoginPage.class);
        assertEquals(NEW_VERSION, ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());

        ShadowToast.reset();
        signIn();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitForStarted(splash, MainActivity.class);
        assertEquals(NEW_VERSION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresSignInAndLogoutClearsIt() {
        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        Intent main = waitForStarted(login, MainActivity.class);
        assertEquals("demo", MySharedPrefs.getStringValue(MySharedPrefs.userid, "", context));
        assertEquals("101", MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", context));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        home.findViewById(R.id.logout).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(home, LoginPage.class);
        assertTrue(home.isFinishing());
        assertEquals("", MySharedPrefs.getStringValue(MySharedPrefs.userid, "x", context));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsBackendMessage() {
        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        EditText username = login.findViewById(R.id.et_username);
        EditText password = login.findViewById(R.id.et_login_password);

        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please Enter Username", ShadowToast.getTextOfLatestToast());
        username.setText("demo");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please Enter Password", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("Invalid username or password");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", MySharedPrefs.getStringValue(MySharedPrefs.userid, "", context));
    }
}
