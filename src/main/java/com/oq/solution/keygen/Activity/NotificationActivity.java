/*
 * Lists EMI-due entries for the retailer whose id is stored in shared preferences, with
 * pull-to-refresh and a search box. EmiDueListTask posts retailer_id to the emiDueList endpoint
 * and rebuilds the person list from the reply. It also stores the entry count in shared
 * preferences and binds a fresh EmiDueAdapter. The search box filters person into persontemp by a
 * case-insensitive prefix match on four fields, then swaps the adapter between the filtered and
 * full lists. It also toggles between the list and the empty view. person is the master list,
 * filled only by the task, while persontemp holds just the current filter result.
 */
package com.oq.solution.keygen.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oq.solution.keygen.Adapter.EmiDueAdapter;
import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    private RecyclerView my_recycler_view;
    private EditText edt_search;
    private ImageView back;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Master list: cleared and refilled only by EmiDueListTask. Filtering reads it but never
     * removes from it.
     */
    private ArrayList<FinanceModal> person = new ArrayList<FinanceModal>();
    /**
     * Rebuilt from scratch on every non-empty search text, so it never holds results from an
     * earlier query.
     */
    private ArrayList<FinanceModal> persontemp = new ArrayList<FinanceModal>();
    private TextView empty_view;
    /**
     * Passed to every adapter built here, and hidden by the task once a load finishes.
     */
    private ProgressBar pb;
    /**
     * Read once in onCreate; every later reload, including pull-to-refresh, reuses this value.
     */
    private String retail_id="";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        back = findViewById(R.id.back_button);
        my_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        pb = (ProgressBar) findViewById(R.id.pb);
        layoutManager = new LinearLayoutManager(this);
        my_recycler_view.setLayoutManager(layoutManager);
        my_recycler_view.setHasFixedSize(true);
        // The first adapter is bound to the still-empty master list; the task replaces it after
        // loading.
        mAdapter = new EmiDueAdapter(this, person, pb);
        my_recycler_view.setAdapter(mAdapter);
        edt_search = findViewById(R.id.edt_search);
        empty_view = findViewById(R.id.empty_view);

        mySwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary,
                R.color.colorPrimary);

        // Must be set before the first EmiDueList call below, since the task reads this field
        // instead of taking an argument.
        retail_id=MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID,"",NotificationActivity.this);

        mySwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh reloads with the same retailer id. The task binds the full
                        // list afterwards even if the search box still has text.
                        EmiDueList();
                    }
                });

        edt_search.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A row matches when any of assigned_to, email, code_name or imei starts with the
                // typed text, ignoring case; null fields never match. For example, typing "ra"
                // keeps a row whose code_name is "Ramesh" and drops one whose fields all start
                // otherwise.
                if (s.length() != 0) {
                    persontemp.clear();
                    for (int i = 0; i < person.size(); i++) {
                        if ((person.get(i).getAssigned_to() != null && person.get(i).getAssigned_to().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getEmail() != null && person.get(i).getEmail().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getCode_name() != null && person.get(i).getCode_name().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getImei() != null && person.get(i).getImei().toLowerCase().startsWith(s.toString().toLowerCase()))) {
                            persontemp.add(person.get(i));
                        }
                    }
                    // With no matches the list is hidden and the empty view shown, so the user
                    // sees an explicit empty state rather than a blank list.
                    if (persontemp.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    // A new adapter is bound on every keystroke instead of changing the data of
                    // the current one, so mAdapter always points at the list now on screen.
                    mAdapter = new EmiDueAdapter(NotificationActivity.this, persontemp, pb);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Clearing the search restores the full master list, and shows the empty view
                    // only if nothing was loaded.
                    if (person.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new EmiDueAdapter(NotificationActivity.this, person, pb);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the filtering done in onTextChanged, so each edit filters twice. Because
                // persontemp is cleared first, the second pass gives the same result.
                if (s.length() != 0) {
                    persontemp.clear();
                    for (int i = 0; i < person.size(); i++) {
                        if ((person.get(i).getAssigned_to() != null && person.get(i).getAssigned_to().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getEmail() != null && person.get(i).getEmail().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getCode_name() != null && person.get(i).getCode_name().toLowerCase().startsWith(s.toString().toLowerCase()))
                                || (person.get(i).getImei() != null && person.get(i).getImei().toLowerCase().startsWith(s.toString().toLowerCase()))) {
                            persontemp.add(person.get(i));
                        }
                    }
                    if (persontemp.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new EmiDueAdapter(NotificationActivity.this, persontemp, pb);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (person.size() == 0) {
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                    } else {
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                    }
                    mAdapter = new EmiDueAdapter(NotificationActivity.this, person, pb);
                    my_recycler_view.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first load happens only when a connection is available; otherwise the user must pull
        // to refresh once online.
        if(CommonMethod.isInternetAvailable(NotificationActivity.this)){
            EmiDueList();
        }else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void EmiDueList() {
        // Started with no arguments; the task takes the retailer id from the retail_id field.
        new EmiDueListTask().execute();
    }
    public class EmiDueListTask extends AsyncTask<String, String, JSONObject> {

        JSONObject json;
        @Override
        protected JSONObject doInBackground(String... args) {
            try {

                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("retailer_id", retail_id));

                // An exception leaves json null, and onPostExecute then shows an empty list.
                json = RestJsonClient.post(CommonUtils.emiDueList, param);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPreExecute() {
            // Shows the swipe spinner for every load, not just ones started by a pull.
            mySwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // The spinner and progress bar are cleared first, so they stop on every outcome,
                // including a null or failed reply.
                mySwipeRefreshLayout.setRefreshing(false);
                pb.setVisibility(View.GONE);
                // person is cleared before the result is checked, so a failed request leaves the
                // list empty; the adapter is told at once so it shows no stale rows.
                person.clear();
                mAdapter.notifyDataSetChanged();
                if (json != null) {
                    // A reply without "response" throws here, and the outer catch ends the update
                    // silently; it tells the adapter of the rows read so far.
                    if (json.getString("response").equalsIgnoreCase("success")) {

                        // A missing or non-array "list" throws and ends the update in the outer
                        // catch, leaving the list empty.
                        JSONArray finance = json.getJSONArray("list");
                        // An empty list stores a count of 0.
                        MySharedPrefs.setStringValue(MySharedPrefs.EMI_COUNT,String.valueOf(finance.length()),getApplicationContext());
                        for (int i = 0; i < finance.length(); i++) {
                            JSONObject j = finance.getJSONObject(i);
                            FinanceModal p = new FinanceModal();
                            // Every key read with getString is required. A missing key throws,
                            // stops the loop, and jumps to the outer catch, leaving earlier rows
                            // in person.
                            p.setCode_id(j.getString("code_id"));
                            p.setCode_name(j.getString("code_name"));
                            p.setInstall_day(j.getString("install_day"));
                            p.setCurrent_day(j.getString("current_day"));
                            p.setEmi_amt(j.getString("emi_amt"));
                            p.setImei(j.getString("imei_no"));
                            p.setEmail(j.getString("email"));
                            p.setAssigned_to(j.getString("assigned_to"));
                            p.setStatus(j.getString("is_lock"));
                            p.setIs_fl_installed(j.getString("is_fl_installed"));

                            // An empty value or the text "null" becomes "0"; for example "" and
                            // "null" both give "0", while "2.1" is kept as is.
                            if(j.getString("fl_version")!=null && !j.getString("fl_version").isEmpty() &&
                                    !j.getString("fl_version").equals("null")){
                                p.setFl_version(j.getString("fl_version"));
                            }else {
                                p.setFl_version("0");
                            }


                            person.add(p);
                        }
                        // Rebinding to the full master list replaces any filtered adapter, so
                        // after a load the shown rows ignore the search text.
                        mAdapter = new EmiDueAdapter(NotificationActivity.this, person,pb);
                        my_recycler_view.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        my_recycler_view.setVisibility(View.VISIBLE);
                        empty_view.setVisibility(View.GONE);
                        // A successful reply with zero entries hides the list and shows the empty
                        // view with its existing text.
                        if (finance.length() <= 0) {
                            my_recycler_view.setVisibility(View.GONE);
                            empty_view.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // On a non-success reply the server's "message" is shown in the empty
                        // view. If that key is missing, the read throws after the view is already
                        // made visible.
                        my_recycler_view.setVisibility(View.GONE);
                        empty_view.setVisibility(View.VISIBLE);
                        empty_view.setText(json.getString("message"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Tells the current adapter that the list changed, so rows added before a failure,
                // or the cleared list, are drawn.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
