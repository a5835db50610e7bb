/*
 * Robolectric tests of code generation. GenerateCodeActivity validates the mobile number, asks the
 * backend for a code and starts the Code screen, which shows the code and copies it to the
 * clipboard. The balance is checked on the SERVER fixture; an empty balance must leave no code, no
 * new screen and a clickable submit button. Two history screens, AppsHistory and MyTopupHistory,
 * are checked through their first row. firstRow lays that row out by hand, since this class sets
 * no tall-screen qualifier.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.Activity.AppsHistory;
import com.oq.solution.keygen.Activity.Code;
import com.oq.solution.keygen.Activity.GenerateCodeActivity;
import com.oq.solution.keygen.Activity.MyTopupHistory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class GenerateCodeTest extends AppTestBase {

    /**
     * Returns the same screen, so a test can open and submit in one expression.
     */
    private GenerateCodeActivity submit(GenerateCodeActivity screen, String mobile) {
        ((EditText) screen.findViewById(R.id.edittext_mobNo)).setText(mobile);
        screen.findViewById(R.id.submit_generate).performClick();
        return screen;
    }

    /** Waits for the list to fill, lays it out and returns its first row. */
    private static View firstRow(RecyclerView list, int rows) {
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        // An exact 480×3000 px measure and layout create the row views whatever the default screen
        // size. findViewHolderForAdapterPosition returns null for a position that has not been
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void generatedCodeIsShownCopiedAndCharged() {
        signIn();
        GenerateCodeActivity screen = submit(Robolectric.buildActivity(GenerateCodeActivity.class).setup().get(), "9812345699");
        Intent next = waitForStarted(screen, Code.class);
        // The newest entry is the code just generated.
        Map<String, String> made = SERVER.codes().get(SERVER.codes().size() - 1);
        assertEquals("9812345699", made.get("mobile"));
        // Retailer 101's balance must read 24 after this one generation.
        assertEquals(24, SERVER.balance("101"));

        // The Code screen is started from the Intent that GenerateCodeActivity sent, extras
        // included.
        Code code = Robolectric.buildActivity(Code.class, next).setup().get();
        assertEquals(made.get("code"), ((TextView) code.findViewById(R.id.txt_code)).getText().toString());
        code.findViewById(R.id.code_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's primary clip must hold exactly the generated code.
        assertEquals(made.get("code"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Code Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileChecksAndInsufficientBalance() {
        signIn();
        int codes = SERVER.codes().size();
        GenerateCodeActivity screen = Robolectric.buildActivity(GenerateCodeActivity.class).setup().get();
        submit(screen, "");
        // The toasts here are read without waiting, so both mobile checks run inside the click:
        // the empty input first, then a 9-digit number.
        assertEquals("Please Enter Mobile Number", ShadowToast.getTextOfLatestToast());
        submit(screen, "981234569");
        assertEquals("Please Enter Correct Mobile Number", ShadowToast.getTextOfLatestToast());

        SERVER.setBalance("101", 0);
        submit(screen, "9812345699");
        waitForToast("Insufficient balance");
        // No activity was started, no code was stored and the balance stays 0.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(codes, SERVER.codes().size());
        assertEquals(0, SERVER.balance("101"));
        // The submit button must be clickable again after the refusal, so the user can retry.
        assertTrue(screen.findViewById(R.id.submit_generate).isClickable());
    }

    @Test
    public void codesHistoryListsTheGeneratedCodes() {
        signIn();
        List<Map<String, String>> codes = SERVER.codes();
        AppsHistory history = Robolectric.buildActivity(AppsHistory.class).setup().get();
        // Waits for one row per code held by the fixture.
        View row = firstRow(history.findViewById(R.id.recycler_view_apps), codes.size());
        assertEquals(codes.get(0).get("code"), text(row, R.id.txt_codeApps));
        assertEquals(codes.get(0).get("mobile"), text(row, R.id.txt_mobileApps));
        assertEquals("356938035643809", text(row, R.id.txt_imei));
        assertEquals("OQ Solution Finance Locker", text(row, R.id.text_codeuse));
    }

    @Test
    public void topupHistoryListsTheTopups() {
        signIn();
        MyTopupHistory history = Robolectric.buildActivity(MyTopupHistory.class).setup().get();
        View row = firstRow(history.findViewById(R.id.recycler_view_mytopup), 3);
        // The first top-up row is dated 40 days before the run date, with amount 20.
        assertEquals(LocalDate.now().minusDays(40).toString(), text(row, R.id.date_mytopup));
        assertEquals("20", text(row, R.id.amount_mytopup));
    }
}
