/*
 * Shows the instalment rows for one code, fetched from the server's get_emi_details call and
 * listed in a RecyclerView. It loads once on start and again on each pull-to-refresh. The activity
 * owns one list, emis, which the adapter reads. getemidetails starts a GetEmiDetailsTask:
 * onPreExecute shows the progress bar, and onPostExecute clears the list, refills it from the JSON
 * result and stops both progress indicators. A row field is copied only when its key is present in
 * that row's JSON object.
 */
package com.oq.solution.keygen.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oq.solution.keygen.Adapter.EMI_details_adapter;
import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmiDetailActivity extends AppCompatActivity {

    /**
     * The adapter holds this same list. The task changes it only in onPostExecute, on the main
     * thread, and doInBackground never touches it.
     */
    private ArrayList<FinanceModal> emis = new ArrayList<FinanceModal>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView my_recycler_view;
    private ProgressBar progressBar;
    private ImageView back_button;
    private String code_id;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emi_details);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        my_recycler_view = findViewById(R.id.my_recycler_view);
        progressBar = findViewById(R.id.ProgressBar);
        back_button = findViewById(R.id.back_button);
        progressBar.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        my_recycler_view.setLayoutManager(layoutManager);
        // Tells RecyclerView that its own size does not change with the adapter's contents, so
        // item changes need no re-measure of the view.
        my_recycler_view.setHasFixedSize(true);
        mAdapter = new EMI_details_adapter(EmiDetailActivity.this,emis);
        my_recycler_view.setAdapter(mAdapter);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // With no extras, code_id stays null and the request goes out without a code_id parameter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            code_id = bundle.getString("code_id");
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeToRefresh);
        // A pull runs the same path as the first load, so the list is rebuilt each time, not
        // appended to.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getemidetails();
            }
        });
        getemidetails();

    }


    /**
     * Offline, only a toast is shown, no task starts and a pull's spinner stops.
     */
    private void getemidetails() {
        if (CommonMethod.isInternetAvailable(EmiDetailActivity.this)) {
            // code_id becomes param[0] in doInBackground.
            new GetEmiDetailsTask().execute(code_id);
        } else {
            Toast.makeText(EmiDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    public class GetEmiDetailsTask extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            try {

                String URL = CommonUtils.BASE_URL + "get_emi_details";
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();

                // A null code_id is left out of the form instead of being posted as a value.
                if (param[0] != null) {
                    pairs.add(new BasicNameValuePair("code_id", param[0]));
                }
                // An exception here is only logged and json stays null, which onPostExecute
                // reports as "Error".
                json = RestJsonClient.post(URL, pairs);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            progressBar.setVisibility(View.GONE);
            // Cleared on every result, before the response is checked, and the adapter told. A
            // refresh therefore replaces rows instead of appending to them.
            emis.clear();
            mAdapter.notifyDataSetChanged();
            // The refresh spinner only runs after a pull. On the first load this check is false
            // and nothing changes.
            if(mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // A reply lacking "response" gets the plain "Error" toast. "success" fills the list,
            // "failure" shows the server's message, and any other value shows a generic toast.
            if (result != null && result.has("response")) {
                try {
                    if (result.getString("response").equalsIgnoreCase("success")) {
                        JSONArray arr = result.getJSONArray("result");
                        // Each array element yields one row. For example, a result array of three
                        // objects gives three FinanceModal entries, and an object without "amt"
                        // leaves that entry's amount unset.
                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject row = arr.getJSONObject(j);
                            FinanceModal emi = new FinanceModal();
                            if (row.has("code_id")) {
                                emi.setCode_id(row.getString("code_id"));
                            }
                            if (row.has("emi_id")) {
                                emi.setEmi_id(row.getString("emi_id"));
                            }
                            if (row.has("amt")) {
                                emi.setAmt(row.getString("amt"));
                            }
                            if (row.has("emi_no")) {
                                emi.setEmi_no(row.getString("emi_no"));
                            }
                            if (row.has("emi_date")) {
                                emi.setEmi_date(row.getString("emi_date"));
                            }
                            if (row.has("payment_date")) {
                                emi.setPayment_date(row.getString("payment_date"));
                            }
                            if (row.has("emi_status")) {
                                emi.setEmi_status(row.getString("emi_status"));
                            }


                            emis.add(emi);
                        }
                        // A fresh adapter over the same list is attached, so the view rebinds from
                        // the first row.
                        mAdapter = new EMI_details_adapter(EmiDetailActivity.this, emis);
                        my_recycler_view.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    } else if (result.getString("response").equalsIgnoreCase("failure")) {
                        Toast.makeText(EmiDetailActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(EmiDetailActivity.this,"Something went wrong",Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(EmiDetailActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
