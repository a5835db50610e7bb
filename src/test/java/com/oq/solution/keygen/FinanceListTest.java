/*
 * Robolectric tests of RetailerFinanceActivity, the list of financed devices: the four fixture
 * rows, the search box filtering them, a row click opening KeygenDetailActivity with the record's
 * extras, and the reload on resume. openList must run first in each test, because it fills the
 * shared controller and activity fields. rows() turns the shown rows into "code status" strings
 * and yields an empty list while the RecyclerView is hidden.
 */
package com.oq.solution.keygen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.Activity.KeygenDetailActivity;
import com.oq.solution.keygen.Activity.RetailerFinanceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen lets all four rows be bound as child views at once, so they can be read by
 * index.
 */
@Config(qualifiers = "h2000dp")
public class FinanceListTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the same screen, which triggers its reload.
     */
    private ActivityController<RetailerFinanceActivity> controller;
    private RetailerFinanceActivity activity;

    private RecyclerView openList() {
        signIn();
        controller = Robolectric.buildActivity(RetailerFinanceActivity.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Waits for both four items and four child views, so the rows can be read by index.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        return list;
    }

    /** The text of a view in each shown row, "code status" per row. */
    private List<String> rows(RecyclerView list) {
        waitFor(() -> !list.isLayoutRequested());
        List<String> out = new ArrayList<>();
        // The visibility check sits in the loop condition. A GONE list, as after a search with no
        // match, yields an empty list without reading stale children.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The status text carries its own leading space, as in " (Unlocked)", so the two parts
            // join into "K7QX2M9PLA (Unlocked)". The empty string turns both CharSequences into a
            // String.
            out.add(((TextView) row.findViewById(R.id.code)).getText() + "" + ((TextView) row.findViewById(R.id.status)).getText());
        }
        return out;
    }

    @Test
    public void listsFinancedDevicesSearchesAndOpensOne() {
        RecyclerView list = openList();
        assertEquals(List.of("K7QX2M9PLA (Unlocked)", "B4N8R2T6WZ (Locked)", "H3J9L5P1XC (Unlocked)",
                "D6F2G8S4QV (Software Removed)"), rows(list));
        View first = list.getChildAt(0);
        assertEquals("Anil Sharma", ((TextView) first.findViewById(R.id.FullName)).getText().toString());
        assertEquals("9812345601", ((TextView) first.findViewById(R.id.assigned_to)).getText().toString());

        ((EditText) activity.findViewById(R.id.edt_search)).setText("ra");
        // Searching "ra" narrows the four rows to one.
        assertEquals(List.of("H3J9L5P1XC (Unlocked)"), rows(list));

        list.getChildAt(0).performClick();
        Intent detail = waitForStarted(activity, KeygenDetailActivity.class);
        // These are the extras KeygenDetailActivity is opened with; KeygenDetailTest builds the
        // same set by hand.
        assertEquals("3", detail.getStringExtra("code_id"));
        assertEquals("352099001761481", detail.getStringExtra("imei_no"));
        assertEquals("1", detail.getStringExtra("is_fl_installed"));
        assertEquals("30", detail.getStringExtra("Fl_version"));
        assertEquals("0", detail.getStringExtra("applock_status"));
    }

    @Test
    public void searchIsACaseInsensitivePrefixOnMobileEmailOrCode() {
        RecyclerView list = openList();
        EditText search = activity.findViewById(R.id.edt_search);
        View empty = activity.findViewById(R.id.empty_view);

        // Lower-case "b4n8" still matches the code B4N8R2T6WZ.
        search.setText("b4n8");
        assertEquals(List.of("B4N8R2T6WZ (Locked)"), rows(list));
        search.setText("9812345604");
        assertEquals(List.of("D6F2G8S4QV (Software Removed)"), rows(list));
        search.setText("PRIYA.");
        assertEquals(List.of("B4N8R2T6WZ (Locked)"), rows(list));
        // A prefix shared by all four mobile numbers keeps every row.
        search.setText("9812");
        assertEquals(4, rows(list).size());

        // inside the text, not at its start: no match
        search.setText("sharma");
        // With no match, the list is hidden and the empty view is shown in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        search.setText("");
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(4, rows(list).size());

        // coming back to the screen reloads it; a failed reload empties the list and says so
        SERVER.breakEndpoint("retailer_finance_userlist");
        controller.pause().resume();
        // The error text is awaited because the reload finishes after resume returns.
        waitFor(() -> text(activity, R.id.tv_no_data).equals("Something went wrong"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_data).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
        // Whether the list is hidden or empty, rows() returns an empty list.
        assertEquals(List.of(), rows(list));
    }
}
