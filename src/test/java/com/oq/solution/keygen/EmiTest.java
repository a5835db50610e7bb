/*
 * Robolectric tests of the two EMI screens: the schedule for one code in EmiDetailActivity, and
 * the due list in NotificationActivity, whose rows come from EmiDueAdapter. Each test clicks real
 * views and answers confirmation dialogs through confirm. It then waits for the resulting toast
 * and checks what the SERVER fixture recorded. The rows helper is where a test synchronises: it
 * waits until the adapter count, the bound child views and the layout agree, so getChildAt can be
 * read. Both tests end by breaking the list endpoint and pulling to refresh, which must leave zero
 * rows.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oq.solution.keygen.Activity.EmiDetailActivity;
import com.oq.solution.keygen.Activity.NotificationActivity;
import com.oq.solution.keygen.Adapter.EmiDueAdapter;
import com.oq.solution.keygen.ModelClass.FinanceModal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The 2000dp-tall screen lets every row fit, so RecyclerView binds one child view per item. rows()
 * and getChildAt depend on this, because an item laid out off screen would have no child view.
 */
@Config(qualifiers = "h2000dp")
public class EmiTest extends AppTestBase {

    /**
     * Calling it with 0 waits for an emptied list. The isLayoutRequested check keeps callers from
     * reading child views before the pending layout has placed them.
     */
    private static RecyclerView rows(android.app.Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count && !list.isLayoutRequested());
        return list;
    }

    /** Pulls to refresh: runs the listener the screen gave its SwipeRefreshLayout, as a swipe does. */
    private static void pull(android.app.Activity activity, int id) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if SwipeRefreshLayout has no field of this
        // name, so the test fails here rather than silently skipping the refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
    }

    /**
     * The confirming answer of these dialogs sits on the negative button, so this presses that
     * button. The latest dialog must be an AppCompat AlertDialog for the cast to hold.
     */
    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void emiScheduleMarksAnUnpaidEmiPaid() throws Exception {
        // code_id "1" selects a fixture schedule of six EMIs whose first is paid and whose second
        // is unpaid.
        Intent intent = new Intent(context, EmiDetailActivity.class).putExtra("code_id", "1");
        EmiDetailActivity activity = Robolectric.buildActivity(EmiDetailActivity.class, intent).setup().get();
        RecyclerView list = rows(activity, 6);
        View paid = list.getChildAt(0), unpaid = list.getChildAt(1);
        assertEquals("2000", text(unpaid, R.id.emi_amount));
        // The due date is relative to today, so the check holds whatever day the test runs.
        assertEquals(LocalDate.now().plusDays(3).toString(), text(unpaid, R.id.emi_date));
        assertEquals("paid", text(paid, R.id.emi_status));
        assertEquals("unpaid", text(unpaid, R.id.emi_status));

        unpaid.findViewById(R.id.emi_status).performClick();
        confirm();
        waitForToast("Status Update successfully");
        // Index 1 is EMI 2, the row just confirmed; its payment_date must be today's date in
        // LocalDate's yyyy-mm-dd form.
        Map<String, String> second = SERVER.emis("1").get(1);
        assertEquals("paid", second.get("emi_status"));
        assertEquals(LocalDate.now().toString(), second.get("payment_date"));

        paid.findViewById(R.id.emi_status).performClick();
        confirm();
        waitForToast("Already Paid");

        // the row still reads "unpaid" until the list reloads: the backend's refusal is shown
        unpaid.findViewById(R.id.emi_status).performClick();
        confirm();
        waitForToast("EMI 2 is already paid");
        // Six EMIs, minus the one paid from the start and EMI 2 paid above, leave 4 unpaid. This
        // proves the refused repeat changed nothing on the server.
        assertEquals(4, SERVER.emis("1").stream().filter(e -> e.get("emi_status").equals("unpaid")).count());

        // a refresh that fails empties the list, and the shown rows with it
        SERVER.breakEndpoint("get_emi_details");
        pull(activity, R.id.swipeToRefresh);
        waitForToast("Error");
        // Zero items and zero child views: the failed load cleared the adapter's data instead of
        // keeping the old rows.
        rows(activity, 0);
    }

    @Test
    public void emiDueAlertWithAmountReachesTheBackend() throws Exception {
        signIn();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // One due row is expected for this account; its code, status and remaining days come from
        // the fixture.
        View row = rows(activity, 1).getChildAt(0);
        assertEquals("K7QX2M9PLA", text(row, R.id.code));
        assertEquals(" (Unlocked)", text(row, R.id.status));
        assertEquals("3 days remaining", text(row, R.id.days));

        row.findViewById(R.id.alert).performClick();
        Dialog dialog = latestDialog();
        EditText amount = dialog.findViewById(R.id.editText_emiAmount);
        // The dialog opens prefilled with the record's EMI amount of 2000.
        assertEquals("2000", amount.getText().toString());
        // an amount that is not a number is refused, and the dialog stays
        amount.setText(".");
        dialog.findViewById(R.id.btn_save).performClick();
        // The toast is read right after the click, without waiting, so the amount check runs
        // inside the click itself.
        assertEquals("Please Enter Correct Amount", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        amount.setText("1500");
        dialog.findViewById(R.id.btn_save).performClick();
        waitForToast("EMI due alert sent to K7QX2M9PLA");
        // Comparing the whole list also proves exactly one alert was recorded, so the refused "."
        // attempt sent nothing.
        assertEquals(List.of(Map.of("retailer_id", "101", "code_name", "K7QX2M9PLA", "amount", "1500")), SERVER.alerts());

        // a refresh that fails empties the list, and the shown rows with it
        SERVER.breakEndpoint("emi_due_list");
        // This screen's refresh layout has the id swiperefresh, unlike the schedule's
        // swipeToRefresh. No toast is awaited here, only the empty list.
        pull(activity, R.id.swiperefresh);
        rows(activity, 0);
    }

    /**
     * Builds a due row by hand. Every row gets amount 2000 and is_fl_installed "0", and the first
     * row's status reads " (Software Removed)" below.
     */
    private static FinanceModal due(String code, String flVersion, String installDay, String currentDay) {
        FinanceModal m = new FinanceModal();
        m.setCode_name(code);
        m.setFl_version(flVersion);
        m.setInstall_day(installDay);
        m.setCurrent_day(currentDay);
        m.setEmi_amt("2000");
        m.setIs_fl_installed("0");
        return m;
    }

    @Test
    public void dueRowsDaysLeftAndAlertsWithoutAmount() {
        signIn();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = rows(activity, 1);
        // Days left follow install_day minus current_day. 10−10=0 and 3−5=−2 both read "last day
        // remaining", 12−5=7 reads "7 days remaining", and the unparsable "x" also gets the
        // last-day text. The versions 30, 31 and 32 decide whether the alert asks for an amount.
        ArrayList<FinanceModal> rows = new ArrayList<>(List.of(due("H3J9L5P1XC", "30", "10", "10"),
                due("K7QX2M9PLA", "32", "12", "5"), due("B4N8R2T6WZ", "31", "3", "5"), due("NOPE000000", "30", "x", "5")));
        // Swapping the adapter replaces the one server row with these four; the adapter is also
        // handed the screen's progress bar, R.id.pb.
        list.setAdapter(new EmiDueAdapter(activity, rows, activity.findViewById(R.id.pb)));
        rows(activity, 4);
        assertEquals("last day remaining", text(list.getChildAt(0), R.id.days));
        assertEquals("7 days remaining", text(list.getChildAt(1), R.id.days));
        assertEquals("last day remaining", text(list.getChildAt(2), R.id.days));
        assertEquals("last day remaining", text(list.getChildAt(3), R.id.days));
        assertEquals(" (Software Removed)", text(list.getChildAt(0), R.id.status));

        // before version 31: a plain confirm, and no amount is sent
        list.getChildAt(0).findViewById(R.id.alert).performClick();
        confirm();
        waitForToast("EMI due alert sent to H3J9L5P1XC");
        // Version 30 sends a map with no amount key at all.
        assertEquals(Map.of("retailer_id", "101", "code_name", "H3J9L5P1XC"), SERVER.alerts().get(0));

        // a zero amount is sent as an empty one
        list.getChildAt(1).findViewById(R.id.alert).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText_emiAmount)).setText("0");
        dialog.findViewById(R.id.btn_save).performClick();
        waitForToast("EMI due alert sent to K7QX2M9PLA");
        // The dialog's "0" reaches the backend as an empty amount string.
        assertEquals("", SERVER.alerts().get(1).get("amount"));

        // the backend's refusal is shown
        list.getChildAt(3).findViewById(R.id.alert).performClick();
        // Row 3 is version 30, so a plain confirm is enough; the backend then rejects the unknown
        // code.
        confirm();
        waitForToast("Unknown code_name NOPE000000");
        // Still two alerts: the rejected one was not stored.
        assertEquals(2, SERVER.alerts().size());
    }
}
