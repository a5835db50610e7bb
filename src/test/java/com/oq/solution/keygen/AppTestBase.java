package com.oq.solution.keygen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Starts the backend stand-in once per test run and points the app's server-address setting at it
 * (CommonUtils reads keygen.server once, when it is first loaded). Each test starts from the seeded data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final BackendStub SERVER = startServer();

    private static BackendStub startServer() {
        BackendStub stub = BackendStub.start(0);
        System.setProperty("keygen.server", stub.url());
        System.setProperty("keygen.fcm", stub.url() + "fcm/send");
        return stub;
    }

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetBackend() {
        SERVER.reset();
        // Robolectric's public Pictures folder lies outside external storage; the FileProvider covers the latter
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // FileProvider caches its roots for the run, but each test gets new storage folders
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the seeded retailer's sign-in, as LoginPage does. */
    protected void signIn() {
        MySharedPrefs.setStringValue(MySharedPrefs.userid, "demo", context);
        MySharedPrefs.setStringValue(MySharedPrefs.RETAILER_ID, "101", context);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one, and returns its intent. */
    protected static Intent waitForStarted(Activity activity, Class<?> target) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        assertNotNull(started[0]);
        return started[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    protected static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
