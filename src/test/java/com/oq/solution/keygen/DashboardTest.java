/*
 * Opens the signed-in home screen and checks what it shows from the backend: the balance and the
 * badge counting due EMIs, which is fetched at most once per day and stored with that day's date
 * in MySharedPrefs. Tiles are clicked through the tile helper, which moves the looper clock past
 * each tile's spin before reading the started intent. One test walks every tile to its target
 * screen, one checks the daily refetch rule, and one opens Help and closes it.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.oq.solution.keygen.Activity.Activity_QR_Code;
import com.oq.solution.keygen.Activity.AdvertiseActivity;
import com.oq.solution.keygen.Activity.AdvertisementActivity;
import com.oq.solution.keygen.Activity.AppsHistory;
import com.oq.solution.keygen.Activity.ChangePassword;
import com.oq.solution.keygen.Activity.GenerateCodeActivity;
import com.oq.solution.keygen.Activity.Help;
import com.oq.solution.keygen.Activity.MainActivity;
import com.oq.solution.keygen.Activity.MyTopupHistory;
import com.oq.solution.keygen.Activity.NotificationActivity;
import com.oq.solution.keygen.Activity.ProfileActivity;
import com.oq.solution.keygen.Activity.RetailerFinanceActivity;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;

public class DashboardTest extends AppTestBase {

    private MainActivity openHome() {
        signIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView balance = home.findViewById(R.id.textview_balNo);
        // The balance arrives from the backend after the screen opens, so waiting for "25" means
        // the home screen has finished loading.
        waitFor(() -> "25".equals(balance.getText().toString()));
        return home;
    }

    /** Clicks a tile, lets its 2-second spin end, and returns the screen it started. */
    private static Intent tile(MainActivity home, int id, Class<?> target) {
        home.findViewById(id).performClick();
        // Moving the clock by 2500 ms covers the 2-second spin, after which the tile starts its
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void showsBalanceAndDueBadgeAndEachTileOpensItsScreen() {
        MainActivity home = openHome();
        TextView badge = home.findViewById(R.id.notificationBagIcon);
        waitFor(() -> "1".equals(badge.getText().toString()));
        // Opening home with no stored date fetches the due list and records today's date.
        assertEquals(LocalDate.now().toString(), MySharedPrefs.getStringValue(MySharedPrefs.CurrentDate, "", context));

        tile(home, R.id.card_generatecodeLL, GenerateCodeActivity.class);
        tile(home, R.id.card_apphistoryLL, AppsHistory.class);
        tile(home, R.id.card_mytopupLL, MyTopupHistory.class);
        // The finance tile passes product 2; a missing extra would read as 0 and fail the check.
        assertEquals(2, tile(home, R.id.card_fiananceLL, RetailerFinanceActivity.class).getIntExtra("product", 0));
        tile(home, R.id.card_qrCodeLL, Activity_QR_Code.class);
        tile(home, R.id.card_profileLL, ProfileActivity.class);
        tile(home, R.id.chnagepasswordLL, ChangePassword.class);
        tile(home, R.id.card_helpLL, Help.class);
        tile(home, R.id.advertiseLL, AdvertisementActivity.class);
        tile(home, R.id.card_advertiseLL, AdvertiseActivity.class);
        tile(home, R.id.notification_btn, NotificationActivity.class);
    }

    @Test
    public void dueListIsFetchedOncePerDay() {
        // fetched today already: the stored count is shown and kept (the due list would give 1)
        MySharedPrefs.setStringValue(MySharedPrefs.CurrentDate, LocalDate.now().toString(), context);
        MySharedPrefs.setStringValue(MySharedPrefs.EMI_COUNT, "7", context);
        MainActivity home = openHome();
        // Runs any posted work first, so the checks below would catch a fetch that overwrote the
        // stored count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", ((TextView) home.findViewById(R.id.notificationBagIcon)).getText().toString());
        assertEquals("7", MySharedPrefs.getStringValue(MySharedPrefs.EMI_COUNT, "", context));

        // fetched on an earlier day: fetched again, and today's date and count are stored
        MySharedPrefs.setStringValue(MySharedPrefs.CurrentDate, LocalDate.now().minusDays(1).toString(), context);
        home = openHome();
        TextView badge = home.findViewById(R.id.notificationBagIcon);
        waitFor(() -> "1".equals(badge.getText().toString()));
        assertEquals("1", MySharedPrefs.getStringValue(MySharedPrefs.EMI_COUNT, "", context));
        assertEquals(LocalDate.now().toString(), MySharedPrefs.getStringValue(MySharedPrefs.CurrentDate, "", context));
    }

    @Test
    public void helpOpensFromItsTile() {
        Intent intent = tile(openHome(), R.id.card_helpLL, Help.class);
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        TextView text = help.findViewById(R.id.help_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().contains("Generate Code"));
        // The back arrow finishes the Help screen.
        help.findViewById(R.id.backArrow_help).performClick();
        assertTrue(help.isFinishing());
    }
}
