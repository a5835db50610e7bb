package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;
import com.oq.solution.keygen.Activity.AdvertiseActivity;
import com.oq.solution.keygen.Activity.AdvertisementActivity;
import com.oq.solution.keygen.Service.SendFirebase;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// setImageURI decodes through ImageDecoder, which needs the real graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertTest extends AppTestBase {

    /** Writes a JPEG of this size to the file. */
    static File jpeg(File file, int width, int height) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the camera request the activity has just made: writes a picture into its output file. */
    static void takePhoto(Activity activity) throws IOException {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        jpeg(new File(pictures, output.getLastPathSegment()), 60, 40);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Like waitFor, but lets the clock run too (Picasso delivers its loads in batches after 200 ms). */
    private static void waitWithClock(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** What SDK 35 grants for pictures: the camera and the media permission, never the storage ones. */
    static void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static boolean fromBackend(ImageView slot) {
        return slot.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) slot.getDrawable()).getBitmap().getWidth() == 200;
    }

    @Test
    public void listsUploadsACroppedPictureAndDeletesAdverts() throws Exception {
        signIn();
        grantMedia();
        AdvertisementActivity slots;
        // the stand-in answers nothing while its lock is held, like a slow server: the screen opens anyway
        synchronized (SERVER) {
            slots = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        }
        ImageView one = slots.findViewById(R.id.image_one), two = slots.findViewById(R.id.image_two);
        ImageView three = slots.findViewById(R.id.image_three);
        Drawable empty = three.getDrawable();
        // slots 1 and 2 show the backend's pictures, resized to 200x200; slot 3 keeps the layout's
        waitWithClock(() -> fromBackend(one) && fromBackend(two));
        assertSame(empty, three.getDrawable());

        // an empty slot: gallery, then the cropper, then the upload
        three.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(slots).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = jpeg(new File(context.getCacheDir(), "offer.jpg"), 80, 50);
        shadowOf(slots).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult toCrop = shadowOf(slots).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
        ViewGroup cropRoot = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        Button cropButton = (Button) cropRoot.getChildAt(1);
        assertEquals("Crop", cropButton.getText().toString());
        cropButton.performClick();
        shadowOf(slots).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> SERVER.adverts().size() == 3);
        String cropped = SERVER.uploads().get(0);
        assertTrue(cropped.startsWith("cropped_"));
        assertEquals(cropped, SERVER.adverts().get(2).get("adv_img"));

        // delete the first slot's advert: the button labelled "Ok" confirms
        slots.findViewById(R.id.delete_one).performClick();
        Button ok = ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        waitForToast("Image Removed Successfully");
        List<Map<String, String>> left = SERVER.adverts();
        assertEquals(2, left.size());
        assertFalse(left.stream().anyMatch(a -> a.get("id").equals("1")));

        // a failing listing: the screen stays, slots empty (tasks run in place here, so the reply is in at once)
        SERVER.breakEndpoint("advertise_listing");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdvertisementActivity failed = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        assertFalse(fromBackend(failed.findViewById(R.id.image_one)));
    }

    @Test
    public void advertiseUploadsThenPushesToEachInstalledCustomer() throws Exception {
        signIn();
        grantMedia();
        ActivityController<AdvertiseActivity> controlled = Robolectric.buildActivity(AdvertiseActivity.class).setup();
        AdvertiseActivity screen = controlled.get();
        screen.findViewById(R.id.Send_to_All).performClick();
        waitForToast("Please Enter Title");
        ((EditText) screen.findViewById(R.id.et_title)).setText("Diwali offer");
        // a cancelled capture leaves no picture to send
        screen.findViewById(R.id.uplaod).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult cancelled = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.Send_to_All).performClick();
        waitForToast("Please Choose Image File");

        screen.findViewById(R.id.uplaod).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        // the system recreates the screen while the camera is in front; the photo still reaches it
        AdvertiseActivity recreated = controlled.recreate().get();
        takePhoto(recreated);
        recreated.findViewById(R.id.Send_to_All).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(recreated).getNextStartedService()) != null);
        assertTrue(recreated.isFinishing());
        String uploaded = SERVER.uploads().get(0);
        assertEquals(SendFirebase.class.getName(), started[0].getComponent().getClassName());
        assertEquals(SERVER.url() + "assets/retailer/advertise_oq/" + uploaded, started[0].getStringExtra("Path"));
        assertEquals("Diwali offer", started[0].getStringExtra("Title"));

        // the service as the system runs it: onStartCommand, then onHandleIntent on its own thread
        long dispatchers = volleyThreads();
        IntentServiceController<SendFirebase> controller = Robolectric.buildIntentService(SendFirebase.class, started[0]).create();
        SendFirebase service = controller.get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // while the customer list is on its way (the stand-in's lock held) the service stays
        synchronized (SERVER) {
            service.onStartCommand(started[0], 0, 1);
            waitFor(() -> shadowOf(notifications).getNotification(1081) != null);
            Thread.sleep(300);
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty() && "Sending Advertise Complete".equals(
                shadowOf(shadowOf(notifications).getNotification(1081)).getContentTitle()));
        List<Map<String, String>> pushes = SERVER.pushes();
        // finance list: devices 1-4; device 4 has no lock app installed, device 5 is not financed
        assertEquals(List.of("fcm-token-1", "fcm-token-2", "fcm-token-3"), pushes.stream().map(p -> p.get("to")).toList());
        for (Map<String, String> push : pushes) {
            assertEquals("key=stub-server-key-101", push.get("authorization"));
            assertEquals("Diwali offer", push.get("AdvertiseTitle"));
            assertEquals(started[0].getStringExtra("Path"), push.get("AdvertisePath"));
        }
        // the system destroys the service once it has stopped itself; no sending thread stays
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        waitFor(() -> volleyThreads() <= dispatchers);
    }
}
