/*
 * Drives the retailer's finance flow against the shared SERVER backend: entering a code, viewing
 * the customer, filling the loan form, attaching a camera photo and a drawn signature, submitting,
 * then activating the lock. Each step builds the next activity from the intent the previous one
 * started. The AppTestBase helpers run the main looper until background replies arrive. The other
 * two tests open the loan form directly through loanForm: one checks the flat EMI arithmetic and
 * the field checks, the other the question asked before sending without pictures and how the
 * backend's refusal is shown.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.oq.solution.keygen.Activity.CustInfoActivity;
import com.oq.solution.keygen.Activity.Cust_Info_Collection;
import com.oq.solution.keygen.Activity.DownloadActivity;
import com.oq.solution.keygen.Activity.RetailerFinanceActivity;
import com.oq.solution.keygen.Activity.Take_Cust_Signature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddForFinanceTest extends AppTestBase {

    /**
     * Reads a file back as SERVER serves it under the customer assets path, so the test can
     * compare it byte for byte with the file the app uploaded.
     */
    private static byte[] served(String name) throws Exception {
        try (InputStream in = new URL(SERVER.url() + "assets/customer/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void addsADeviceWithLoanPhotoAndSignatureThenLocksIt() throws Exception {
        signIn();
        RetailerFinanceActivity finance = Robolectric.buildActivity(RetailerFinanceActivity.class).setup().get();
        TabLayout tabs = finance.findViewById(R.id.tabs_finance);
        // Selects the second tab; the code field and its submit button appear only after that
        // tab's content is built, hence the wait below.
        tabs.getTabAt(1).select();
        waitFor(() -> finance.findViewById(R.id.submit) != null);
        // The code is typed in lower case, and the intent checked below carries it in upper case,
        // so the screen converts it before passing it on.
        type(finance, R.id.code, "m2w7y5c3rt");
        finance.findViewById(R.id.submit).performClick();
        Intent toInfo = waitForStarted(finance, CustInfoActivity.class);
        assertEquals("M2W7Y5C3RT", toInfo.getStringExtra("code"));

        // customer info from the backend
        CustInfoActivity info = Robolectric.buildActivity(CustInfoActivity.class, toInfo).setup().get();
        // The status text changes only once the backend's customer reply has been applied, so
        // waiting on it makes the email and model checks below safe.
        waitFor(() -> text(info, R.id.status).equals("Unlocked"));
        assertEquals("kiran.patil@example.com", text(info, R.id.email));
        assertEquals("Realme C55", text(info, R.id.phone_mode));
        info.findViewById(R.id.next).performClick();
        Intent toForm = waitForStarted(info, Cust_Info_Collection.class);

        // loan form
        ActivityController<Cust_Info_Collection> formScreen = Robolectric.buildActivity(Cust_Info_Collection.class, toForm).setup();
        Cust_Info_Collection form = formScreen.get();
        type(form, R.id.deviceprice, "12000");
        type(form, R.id.downpayment, "2000");
        type(form, R.id.interstrate, "10");
        type(form, R.id.noofemi, "5");
        // Flat interest: 12000 price minus 2000 down gives a 10000 loan, plus 10% once gives
        // 11000, and over 5 EMIs that is 2200 a month.
        assertEquals("2200.00", text(form, R.id.EMIAmount));

        // photo: the camera writes into the file the screen shares with it
        AdvertTest.grantMedia();
        form.findViewById(R.id.my_avatar_imageview).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Stands in for the camera app by writing a JPEG into the Pictures file named by the last
        // segment of the EXTRA_OUTPUT uri.
        try (OutputStream out = new FileOutputStream(new File(pictures, output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the system recreates the screen while the camera is in front; the photo still reaches it
        form = formScreen.recreate().get();
        // The result carries no data intent, so the screen must find the photo through the output
        // file it kept.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // signature: a drawn one comes back as a PNG
        form.findViewById(R.id.signaturebtn).performClick();
        ShadowActivity.IntentForResult toSign = shadowOf(form).getNextStartedActivityForResult();
        Take_Cust_Signature sign = Robolectric.buildActivity(Take_Cust_Signature.class, toSign.intent).setup().get();
        // The drawing pad is the container's first child.
        View pad = ((ViewGroup) sign.findViewById(R.id.signature_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down, move and up at different points make one stroke, so the pad has something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 40, 0));
        sign.findViewById(R.id.save_signature).performClick();
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        File signature = new File(shadowOf(sign).getResultIntent().getStringExtra("SignatureImagePath"));
        byte[] png = Files.readAllBytes(signature.toPath());
        // These two bytes begin the PNG file signature, which shows the saved signature is a PNG.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        // Hands the signature screen's own result intent, with its SignatureImagePath extra, back
        // to the form.
        shadowOf(form).receiveResult(toSign.intent, Activity.RESULT_OK, shadowOf(sign).getResultIntent());

        // submit: the pictures' bytes are uploaded, then the loan is stored
        form.findViewById(R.id.next).performClick();
        Intent toDownload = waitForStarted(form, DownloadActivity.class);
        assertEquals("Customer details saved for M2W7Y5C3RT", ShadowToast.getTextOfLatestToast());
        // The submitted loan is stored on customer record "5"; 128 to 131 repeat the worked loan,
        // total, monthly amount and month count.
        Map<String, String> device = SERVER.customer("5");
        assertEquals("12000", device.get("product_price"));
        assertEquals("10000.00", device.get("loan_amt"));
        assertEquals("11000.00", device.get("total_emi_amt"));
        assertEquals("2200.00", device.get("emi_amt"));
        assertEquals("5", device.get("month"));
        assertEquals(signature.getName(), device.get("signature"));
        assertTrue(device.get("profile_pic").endsWith(".jpg"));
        // Uploads happen in this order: profile picture first, then signature, each under the file
        // name saved on the record.
        assertEquals(List.of(device.get("profile_pic"), signature.getName()), SERVER.uploads());
        assertArrayEquals(png, served(signature.getName()));
        assertArrayEquals(Files.readAllBytes(new File(pictures, device.get("profile_pic")).toPath()), served(device.get("profile_pic")));
        // One EMI row per month, so five rows for a five-month loan.
        assertEquals(5, SERVER.emis("5").size());

        // activate lock
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, toDownload).setup().get();
        download.findViewById(R.id.activate).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(download::isFinishing);
        // A successful activation sets both the finance flag and the lock flag, and the screen
        // then finishes.
        assertEquals("1", SERVER.customer("5").get("in_finance"));
        assertEquals("1", SERVER.customer("5").get("is_lock"));

        // a failed lock, then a failed activation, is told to the user
        SERVER.breakEndpoint("Lock_unlock_mobile");
        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class, toDownload).setup().get();
        again.findViewById(R.id.activate).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("Something went wrong");
        // Clears the earlier toast so the next wait matches only the toast from the second
        // failure.
        ShadowToast.reset();
        SERVER.breakEndpoint("finance_activate");
        again.findViewById(R.id.activate).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("Something went wrong");
        // After a failure the screen stays open so the user can try again.
        assertFalse(again.isFinishing());
    }

    /**
     * Skips the code and customer screens by giving the form the extras they would pass; codeId
     * picks the customer record the submission targets.
     */
    private Cust_Info_Collection loanForm(String codeId) {
        Intent intent = new Intent(context, Cust_Info_Collection.class).putExtra("isEdit", false)
                .putExtra("code_id", "M2W7Y5C3RT").putExtra("imei", "861234567890123").putExtra("code_number", codeId);
        return Robolectric.buildActivity(Cust_Info_Collection.class, intent).setup().get();
    }

    @Test
    public void loanFormComputesAFlatEmiAndChecksItsFields() {
        Cust_Info_Collection form = loanForm("5");
        View next = form.findViewById(R.id.next);
        next.performClick();
        // With every field empty, the price is the first field checked.
        assertEquals("Please enter product price", ShadowToast.getTextOfLatestToast());

        type(form, R.id.deviceprice, "10000");
        type(form, R.id.downpayment, "2000");
        type(form, R.id.noofemi, "4");
        next.performClick();
        // Price, down payment and EMI count are set, so the missing interest rate is what stops
        // the submit.
        assertEquals("Please enter interest rate", ShadowToast.getTextOfLatestToast());
        type(form, R.id.interstrate, "10");
        // Figures update as fields change, with no submit: 10000 minus 2000 is 8000, plus 10% is
        // 8800, over 4 EMIs is 2200.
        assertEquals("8000.00", text(form, R.id.restamt));
        assertEquals("8800.00", text(form, R.id.totalemi));
        assertEquals("2200.00", text(form, R.id.EMIAmount));

        // a down payment above the price is cleared, and the loan is the whole price again
        type(form, R.id.downpayment, "12000");
        assertEquals("Down Payment Must be less than Product Price", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.downpayment));
        // With the down payment cleared the loan is the full 10000, plus 10% is 11000, over 4 EMIs
        // is 2750.
        assertEquals("11000.00", text(form, R.id.totalemi));
        assertEquals("2750.00", text(form, R.id.EMIAmount));

        // a price lowered below the down payment leaves no figures to send, and keeps the down payment
        type(form, R.id.downpayment, "2000");
        type(form, R.id.deviceprice, "1500");
        assertEquals("2000", text(form, R.id.downpayment));
        assertEquals("", text(form, R.id.EMIAmount));
        assertEquals("", text(form, R.id.totalemi));
        // Clears the down payment so the later figures are again based on the full price.
        type(form, R.id.downpayment, "");

        // a lone decimal point is no number yet: no figures until it is one
        type(form, R.id.deviceprice, ".");
        assertEquals("", text(form, R.id.EMIAmount));
        type(form, R.id.deviceprice, "10000");
        type(form, R.id.interstrate, ".");
        assertEquals("", text(form, R.id.totalemi));

        // a comma locale: the figures stay readable for the next edit
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma; typing 5 then 10 forces two
        // recalculations, and the expected point shows the figures are still written so the next
        // one can parse them.
        Locale.setDefault(Locale.GERMANY);
        try {
            type(form, R.id.interstrate, "5");
            type(form, R.id.interstrate, "10");
            assertEquals("2750.00", text(form, R.id.EMIAmount));
        } finally {
            // Restored in finally so the changed default locale cannot leak into other tests.
            Locale.setDefault(locale);
        }

        // no EMIs: no monthly amount, and the form is not sent
        type(form, R.id.noofemi, "0");
        assertEquals("", text(form, R.id.EMIAmount));
        next.performClick();
        assertEquals("Emi amount should not be empty", ShadowToast.getTextOfLatestToast());
        // The empty amount stops the submit before any confirmation dialog, and record "5" keeps
        // its empty price.
        assertNull(latestDialog());
        assertEquals("", SERVER.customer("5").get("product_price"));
    }

    @Test
    public void submitWithoutPicturesAsksFirstAndShowsTheBackendsRefusal() throws Exception {
        // Code number 999 matches no record, so the backend refuses the submission.
        Cust_Info_Collection form = loanForm("999");
        type(form, R.id.deviceprice, "10000");
        // A zero interest rate is accepted, and the down payment stays empty.
        type(form, R.id.interstrate, "0");
        type(form, R.id.noofemi, "4");
        form.findViewById(R.id.next).performClick();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("Are you sure you want to upload without Profile Pic and Signature Pic?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // With neither picture attached the screen asks first; the negative button confirms.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("Unknown code_id 999");
        // After the refusal the progress bar is hidden again and the form stays open for another
        // try.
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
        assertFalse(form.isFinishing());
        assertTrue(SERVER.uploads().isEmpty());

        // a signature alone is still sent
        form.findViewById(R.id.signaturebtn).performClick();
        File signature = new File(context.getCacheDir(), "sign.png");
        Bitmap drawn = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(signature)) {
            drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SignatureImagePath", signature.getPath()));
        form.findViewById(R.id.next).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !SERVER.uploads().isEmpty());
        // Only the signature is uploaded, under its own file name.
        assertEquals(List.of("sign.png"), SERVER.uploads());
    }
}
