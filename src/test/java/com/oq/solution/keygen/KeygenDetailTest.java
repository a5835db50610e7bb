/*
 * Robolectric tests of KeygenDetailActivity, the screen for one financed device. open builds the
 * extras the finance list sends and waits until the status field is filled. Tests then press
 * buttons or menu items, answer dialogs through yes, and check the SERVER fixture: customer
 * fields, the commands recorded in requests, and the EMI alerts. The fixture code ids stand for
 * distinct states: "1" is version 32 and unlocked, "2" is version 31, locked and deactivated, "3"
 * is version 30, and "4" has its software removed. The version decides which parts and menu items
 * are shown.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oq.solution.keygen.Activity.KeygenDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class KeygenDetailTest extends AppTestBase {

    /** Opens the detail as the finance list does, with the record's extras, and waits for the profile. */
    private KeygenDetailActivity open(String codeId) {
        signIn();
        // The server keeps the version as fl_version, while the extra is named Fl_version; each
        // side expects its own spelling.
        Map<String, String> d = SERVER.customer(codeId);
        Intent intent = new Intent(context, KeygenDetailActivity.class)
                .putExtra("code_id", codeId).putExtra("imei_no", d.get("imei_no"))
                .putExtra("is_fl_installed", d.get("is_fl_installed"))
                .putExtra("Fl_version", d.get("fl_version")).putExtra("applock_status", d.get("applock_status"));
        KeygenDetailActivity activity = Robolectric.buildActivity(KeygenDetailActivity.class, intent).setup().get();
        // An empty status means the profile has not arrived yet, and the later assertions read
        // fields the profile fills.
        waitFor(() -> !text(activity, R.id.status).isEmpty());
        return activity;
    }

    private static boolean shown(KeygenDetailActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses a confirmation dialog's "Yes", which sits on its negative button. */
    private static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, so the test sees its effects
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // android.R.id.message is the AlertDialog's message text view.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static Map<String, String> lastRequest() {
        List<Map<String, String>> requests = SERVER.requests();
        // Returns an empty map instead of throwing an index error when nothing was sent, so an
        // equality check just fails.
        return requests.isEmpty() ? Map.of() : requests.get(requests.size() - 1);
    }

    /** Visible menu items, in the menu's order, by id. */
    private static String menu(KeygenDetailActivity activity) {
        // Runs pending main-thread tasks first, so menu changes posted by the last action are
        // applied before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        // A null menu, like a menu with no visible items, gives an empty string.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Entry names such as "AppLock" are joined with spaces, and trim drops the
                // trailing space.
                items.append(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId())).append(' ');
            }
        }
        return items.toString().trim();
    }

    @Test
    public void showsDetailsThenLocksAndUnlocks() {
        KeygenDetailActivity activity = open("1");
        assertEquals("Anil Sharma", text(activity, R.id.FullName));
        assertEquals("K7QX2M9PLA", text(activity, R.id.code));
        assertEquals("356938035643809", text(activity, R.id.imei));
        assertEquals("9812345601", text(activity, R.id.mobile_num));
        assertEquals("32", text(activity, R.id.fl_ver));
        assertEquals("Pays on the 5th", text(activity, R.id.update_remark));
        assertEquals("15000", text(activity, R.id.productprice));
        assertEquals("2000", text(activity, R.id.EMIAmount));
        assertEquals("26.9124,75.7873", text(activity, R.id.location));
        assertEquals("Activated", text(activity, R.id.activation_status));
        assertEquals("Unlocked", text(activity, R.id.applock_status));
        assertEquals("Unlocked", text(activity, R.id.status));
        // For this record, only the EMI list button is visible among these; editing and delete
        // stay hidden.
        assertTrue(shown(activity, R.id.ViewEMIList) && !shown(activity, R.id.loanEdit));
        assertFalse(shown(activity, R.id.ProfileEdit) || shown(activity, R.id.del_btn));
        // SIM details are waited for separately, after the profile has already arrived.
        waitFor(() -> text(activity, R.id.sim_details).equals("Jio 4G +91 9812345601"));

        activity.findViewById(R.id.lock).performClick();
        // Lock first asks for confirmation; the server's is_lock turns "1" only after yes.
        assertEquals("Are you sure you want to Lock?", dialogMessage());
        yes();
        waitFor(() -> text(activity, R.id.status).equals("Locked"));
        assertEquals("1", SERVER.customer("1").get("is_lock"));

        activity.findViewById(R.id.unlock).performClick();
        yes();
        waitFor(() -> text(activity, R.id.status).equals("Unlocked"));
        // Unlocking sets is_lock back to "0".
        assertEquals("0", SERVER.customer("1").get("is_lock"));
    }

    @Test
    public void commandMenuItemsReachTheDevice() {
        KeygenDetailActivity activity = open("1");

        shadowOf(activity).clickMenuItem(R.id.AppLock);
        yes();
        waitForToast("Request Send for App Lock");
        waitFor(() -> text(activity, R.id.applock_status).equals("Locked"));
        // The exact request map: action, code id and "YES". Map equality also rules out extra
        // keys.
        assertEquals(Map.of("action", "app_lock", "code_id", "1", "value", "YES"), lastRequest());
        // After the app lock, the menu offers AppUnlock instead of AppLock.
        assertTrue(menu(activity).contains("AppUnlock"));
        assertFalse(menu(activity).contains("AppLock "));

        shadowOf(activity).clickMenuItem(R.id.GetSimDetails);
        yes();
        waitForToast("Device status requested from K7QX2M9PLA");
        assertEquals("get_device_status", lastRequest().get("action"));

        shadowOf(activity).clickMenuItem(R.id.location);
        // Location needs no confirmation: the toast follows the click directly.
        waitForToast("Location requested from K7QX2M9PLA");
        assertEquals("get_location", lastRequest().get("action"));

        shadowOf(activity).clickMenuItem(R.id.Deactivate);
        yes();
        // Deactivation is shown as pending and is sent as activate with value NO.
        waitFor(() -> text(activity, R.id.activation_status).equals("Deactivated (Pending)"));
        assertEquals(Map.of("action", "activate", "code_id", "1", "value", "NO"), lastRequest());
    }

    @Test
    public void removesSoftwareAfterLocationPermission() {
        // Code 3 is version 30, and the network provider is enabled so that a location lookup can
        // proceed.
        KeygenDetailActivity activity = open("3");
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        shadowOf(activity).clickMenuItem(R.id.remove_software);
        yes();
        // Removal first asks for location permission with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both calls pass empty permission and grant arrays, so the screen must check the granted
        // state itself. The outcome differs only because the permissions were granted in between.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.deviceLocation), ShadowToast.getTextOfLatestToast());
        // Without permission, the deviceLocation message is shown and nothing is removed.
        assertEquals("1", SERVER.customer("3").get("is_fl_installed"));

        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // no live fix arrives here: the cached-location fallback sends the request after 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForToast("Software removal sent to H3J9L5P1XC");
        assertEquals("0", SERVER.customer("3").get("is_fl_installed"));
        // The removal command carries value RELEASE, and is_fl_installed drops to "0".
        assertEquals("RELEASE", lastRequest().get("value"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the closing dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remarkShareAndDelete() {
        KeygenDetailActivity activity = open("1");
        activity.findViewById(R.id.remark).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        TextView remark = dialog.findViewById(R.id.editText_remark);
        // The remark dialog opens prefilled with the saved remark.
        assertEquals("Pays on the 5th", remark.getText().toString());
        remark.setText("");
        dialog.findViewById(R.id.btn_save).performClick();
        // An empty remark is refused inside the click, so the toast is read without waiting.
        assertEquals("Required Remark", ShadowToast.getTextOfLatestToast());
        remark.setText("Pays on the 10th");
        dialog.findViewById(R.id.btn_save).performClick();
        waitForToast(activity.getString(R.string.SaveSuccessfully));
        assertEquals("Pays on the 10th", SERVER.customer("1").get("retailer_remark"));

        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Robolectric has no picture store: keep what MediaStore writes for the first inserted picture
        Uri picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Bytes written to the picture's URI land in stored, where they are decoded below.
        shadowOf(activity.getContentResolver()).registerOutputStream(picture, stored);
        activity.findViewById(R.id.share_btn).performClick();
        yes();
        // The share arrives as a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The stream extra is the URI of the first picture inserted into MediaStore.
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // a picture of the whole scrolled content
        Bitmap shot = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
        View content = ((ScrollView) activity.findViewById(R.id.SV)).getChildAt(0);
        // The bitmap has the size of the ScrollView's child, so the picture covers the full
        // content, not just its visible part.
        assertEquals(content.getWidth(), shot.getWidth());
        assertEquals(content.getHeight(), shot.getHeight());

        KeygenDetailActivity removed = open("4");
        assertEquals("Software Removed", text(removed, R.id.status));
        // Code 4 has its software removed: the delete button replaces the lock controls.
        assertTrue(shown(removed, R.id.del_btn));
        assertFalse(shown(removed, R.id.lock) || shown(removed, R.id.unlock));
        removed.findViewById(R.id.del_btn).performClick();
        yes();
        waitFor(removed::isFinishing);
        // Deletion closes the screen and sets in_finance to "0".
        assertEquals("0", SERVER.customer("4").get("in_finance"));
    }

    @Test
    public void versionGatesTheLocationActivationAndAppLockParts() {
        KeygenDetailActivity v30 = open("3");
        assertFalse(shown(v30, R.id.locationPart) || shown(v30, R.id.ActivationPart) || shown(v30, R.id.AppLockPart));
        // Version 30 hides the location, activation and app-lock parts; its menu keeps only device
        // status, removal and the EMI alert.
        assertEquals("GetSimDetails remove_software emi_due_alert", menu(v30));

        KeygenDetailActivity v31 = open("2");
        assertTrue(shown(v31, R.id.locationPart) && shown(v31, R.id.ActivationPart));
        assertFalse(shown(v31, R.id.AppLockPart));
        // Version 31 shows location and activation but no app lock, and offers Activate because
        // the device is deactivated.
        assertEquals("location GetSimDetails Activate remove_software emi_due_alert", menu(v31));

        KeygenDetailActivity v32 = open("1");
        assertTrue(shown(v32, R.id.locationPart) && shown(v32, R.id.ActivationPart) && shown(v32, R.id.AppLockPart));
        // Version 32 shows all three parts and offers AppLock and Deactivate, but its menu has no
        // remove_software.
        assertEquals("location GetSimDetails AppLock Deactivate emi_due_alert", menu(v32));

        // A record with its software removed shows no menu items at all.
        assertEquals("", menu(open("4")));
    }

    @Test
    public void lockedDeviceRefusesActivationAndRemoval() {
        KeygenDetailActivity activity = open("2");
        // Code 2 is locked and deactivated.
        assertEquals("Locked", text(activity, R.id.status));
        assertEquals("Deactivated", text(activity, R.id.activation_status));

        shadowOf(activity).clickMenuItem(R.id.Activate);
        // Activation is refused at once with a dialog, before any yes.
        assertEquals("Please Unlock device then try to Activate", dialogMessage());
        shadowOf(activity).clickMenuItem(R.id.remove_software);
        yes();
        // Removal is refused only after its confirmation is answered yes.
        assertEquals("Please first Unlock the device then try to Delete", dialogMessage());
        // Neither refusal sent a command, and the software is still installed.
        assertTrue(SERVER.requests().isEmpty());
        assertEquals("1", SERVER.customer("2").get("is_fl_installed"));

        activity.findViewById(R.id.unlock).performClick();
        yes();
        waitFor(() -> text(activity, R.id.status).equals("Unlocked"));
        shadowOf(activity).clickMenuItem(R.id.Activate);
        yes();
        // After unlocking, activation goes through and shows as pending.
        waitFor(() -> text(activity, R.id.activation_status).equals("Activated (Pending)"));
        assertEquals(Map.of("action", "activate", "code_id", "2", "value", "YES"), lastRequest());
    }

    @Test
    public void emiDueAlertSendsAPositiveAmountOrAnEmptyOne() {
        KeygenDetailActivity activity = open("1");
        shadowOf(activity).clickMenuItem(R.id.emi_due_alert);
        AlertDialog dialog = (AlertDialog) latestDialog();
        TextView amount = dialog.findViewById(R.id.editText_emiAmount);
        // Version 32 opens an amount dialog prefilled with the EMI amount of 2000.
        assertEquals("2000", amount.getText().toString());
        dialog.findViewById(R.id.btn_save).performClick();
        waitForToast("EMI due alert sent to K7QX2M9PLA");
        assertEquals("2000", SERVER.alerts().get(0).get("amount"));

        shadowOf(activity).clickMenuItem(R.id.emi_due_alert);
        dialog = (AlertDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.editText_emiAmount)).setText("0");
        dialog.findViewById(R.id.btn_save).performClick();
        // No toast is awaited; the second alert appearing on the server is the signal.
        waitFor(() -> SERVER.alerts().size() == 2);
        assertEquals("", SERVER.alerts().get(1).get("amount"));

        // an amount that is not a number is refused, and the dialog stays
        shadowOf(activity).clickMenuItem(R.id.emi_due_alert);
        dialog = (AlertDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.editText_emiAmount)).setText(".");
        dialog.findViewById(R.id.btn_save).performClick();
        // "." is refused inside the click and the dialog stays open, so the alert count stays 2.
        assertEquals("Please Enter Correct Amount", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(2, SERVER.alerts().size());

        // below version 31 a plain confirmation sends no amount
        KeygenDetailActivity v30 = open("3");
        shadowOf(v30).clickMenuItem(R.id.emi_due_alert);
        yes();
        waitFor(() -> SERVER.alerts().size() == 3);
        // Version 30 confirms with yes and sends no amount key.
        assertEquals(Map.of("retailer_id", "101", "code_name", "H3J9L5P1XC"), SERVER.alerts().get(2));

        // a version missing from both the extras and the server is taken as below 31
        SERVER.breakEndpoint("finance_customer_detail");
        // The intent is built by hand without Fl_version, not through open(), which would add the
        // version extra and wait for the profile.
        Intent intent = new Intent(context, KeygenDetailActivity.class).putExtra("code_id", "3")
                .putExtra("imei_no", SERVER.customer("3").get("imei_no")).putExtra("is_fl_installed", "1");
        KeygenDetailActivity unknown = Robolectric.buildActivity(KeygenDetailActivity.class, intent).setup().get();
        shadowOf(unknown).clickMenuItem(R.id.emi_due_alert);
        // With no version known, the plain confirmation appears instead of the amount dialog.
        assertEquals("Do you want to send EMI Due Alert?", dialogMessage());
    }
}
