package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.oq.solution.keygen.Activity.Activity_QR_Code;
import com.oq.solution.keygen.Activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class ProfileTest extends AppTestBase {

    @Test
    public void showsTheProfileAndUploadsANewQrPicture() throws Exception {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(profile, R.id.profile_name).equals("Ravi Kumar"));
        assertEquals("9876543210", text(profile, R.id.profile_mobile));
        assertEquals("ravi.kumar@example.com", text(profile, R.id.profile_email));
        assertEquals("Sharma Distributors", text(profile, R.id.profile_distributor));
        assertEquals("Ravi Mobile Store", text(profile, R.id.profile_company));
        assertEquals("12 MG Road, Jaipur", text(profile, R.id.profile_address));
        assertEquals("Rajasthan", text(profile, R.id.profile_state));

        profile.findViewById(R.id.qr_Code).performClick();
        Intent toQr = waitForStarted(profile, Activity_QR_Code.class);
        ActivityController<Activity_QR_Code> qrScreen = Robolectric.buildActivity(Activity_QR_Code.class, toQr).setup();
        Activity_QR_Code qr = qrScreen.get();

        qr.findViewById(R.id.updatebtn).performClick();
        waitForToast("Select QR Code Pic");

        AdvertTest.grantMedia();
        qr.findViewById(R.id.my_avatar_imageview).performClick();
        // the system recreates the screen while the camera is in front; the photo still reaches it
        qr = qrScreen.recreate().get();
        AdvertTest.takePhoto(qr);
        qr.findViewById(R.id.updatebtn).performClick();
        waitForToast("QR code updated");
        List<String> uploads = SERVER.uploads();
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).endsWith(".jpg"));
        assertEquals(uploads.get(0), SERVER.retailer("101").get("retailer_qrcode"));
    }

    @Test
    public void aLostConnectionEndsTheSpinnerWithAMessage() {
        signIn();
        SERVER.dropEndpoint("retailer_profile");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitForToast("Something Went Wrong");
        assertEquals(View.GONE, profile.findViewById(R.id.progressBar_pro).getVisibility());
    }
}
