/*
 * Shows the signed-in user's top-up history as a scrolling list. onCreate binds a RecyclerView
 * adapter to DataArrayList and, if a network is up, starts MytopupTask with the stored user id.
 * The task posts that id to the topup_history endpoint off the main thread. onPostExecute then
 * appends one row per returned entry to the same list and tells the adapter. A progress dialog
 * opened in onPreExecute is dismissed in every branch of onPostExecute, and FLAG_SECURE keeps the
 * screen out of screenshots.
 */
package com.oq.solution.keygen.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.Adapter.MyAdapterMyTopup;
import com.oq.solution.keygen.ModelClass.DataModelMyTopup;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTopupHistory extends AppCompatActivity
{
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageView back;
    /**
     * The adapter is built on this same list object, so results are added to it in place and then
     * announced with notifyDataSetChanged, rather than handing the adapter a new list.
     */
    private ArrayList<DataModelMyTopup> DataArrayList = new ArrayList<DataModelMyTopup>();
    /**
     * Created by each task run in onPreExecute and dismissed in onPostExecute, so it lives only
     * for one request.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topup_history);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_mytopup);
        back = findViewById(R.id.backArrow_mytopup);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // Bound while the list is still empty; the first rows appear only after the task finishes.
        mAdapter = new MyAdapterMyTopup(DataArrayList);

        mRecyclerView.setAdapter(mAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // When offline, only a toast is shown and the list stays empty; nothing retries the load
        // later.
        if (isOnline()) {
            getMytopuphistory();
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void getMytopuphistory() {
        // The stored user id, with "" as the default passed, is the task's only argument and
        // arrives as args[0].
        new MyTopupHistory.MytopupTask().execute(MySharedPrefs.getStringValue(MySharedPrefs.userid, "", getApplicationContext()));
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means no connection. isConnectedOrConnecting is also true while a
        // link is still being set up, so the request can still fail after this check.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    public class MytopupTask extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MyTopupHistory.this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // The endpoint name is appended directly to BASE_URL, so BASE_URL must end with the
            // path separator.
            String urlString = CommonUtils.BASE_URL + "topup_history"; // URL to call
            // post data

            List<NameValuePair> param = new ArrayList<NameValuePair>();
            // The username field is added only when an id is given; otherwise the request is
            // posted with no form fields.
            if (args[0] != null) {
                param.add(new BasicNameValuePair("username", args[0]));
            }
            try {
                // Any exception leaves json null, and onPostExecute then shows "Please Try Later".
                json = RestJsonClient.post(urlString, param);

            } catch (Exception e) {
                e.printStackTrace();
            }


            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // Outcomes: no reply or no "response" key gives "Please Try Later"; a response other
            // than "success" gives "Something Went Wrong"; "success" fills the list.
            if (json != null && json.has("response")) {
                try {
                    if (json.getString("response").equalsIgnoreCase("success")) {

                        // A missing or non-array "topup_history" throws JSONException here, which
                        // skips the notify below.
                        JSONArray topup = json.getJSONArray("topup_history");
                        for (int i = 0; i < topup.length(); i++) {
                            try {
                                JSONObject topupObject = topup.getJSONObject(i);
                                DataModelMyTopup myDataModel = new DataModelMyTopup();
                                // Each field is optional, and a missing key leaves that model
                                // field unset instead of failing the entry.
                                if (topupObject.has("ut_date")) {
                                    myDataModel.setDate(topupObject.getString("ut_date"));
                                }
                                if (topupObject.has("ut_amount")) {
                                    myDataModel.setAmount(topupObject.getString("ut_amount"));
                                }

                                DataArrayList.add(myDataModel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        progressDialog.dismiss();
                        // Called once after the loop, so the list redraws a single time for the
                        // whole batch.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(MyTopupHistory.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(MyTopupHistory.this, "Please Try Later", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
