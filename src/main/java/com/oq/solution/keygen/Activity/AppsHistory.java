/*
 * Shows the signed-in user's code history in a list. onCreate wires the views, hands the
 * DataArrayList instance to the adapter, and, when a network is available, starts AppsHistoryTask
 * with the stored username. The task posts that username to the code-history endpoint off the main
 * thread. Back on the main thread it rebuilds DataArrayList from the reply's "history" array and
 * tells the adapter to redraw; any other reply ends in a toast.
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

import com.oq.solution.keygen.Adapter.MyAdapter;
import com.oq.solution.keygen.ModelClass.DataModel;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the codes the signed-in retailer has generated, fetched once in onCreate.
 */
public class AppsHistory extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private ImageView back;
    /**
     * Filled only by AppsHistoryTask.onPostExecute; the same instance is given to the adapter in
     * onCreate, and the task refills it in place rather than replacing it.
     */
    private ArrayList<DataModel> DataArrayList = new ArrayList<DataModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_history);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, as in the
        // other activities here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        mRecyclerView = findViewById(R.id.recycler_view_apps);
        progressBar = findViewById(R.id.progressBar_apps);
        back = findViewById(R.id.backArrow_apps);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new MyAdapter(DataArrayList, this));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Offline, no request is made and the list stays empty until the screen is opened again.
        if (CommonMethod.isInternetAvailable(this)) {
            // The key is the one LoginPage writes on success; with nothing stored, the default ""
            // is sent as the username.
            new AppsHistoryTask().execute(MySharedPrefs.getStringValue(MySharedPrefs.userid, "", getApplicationContext()));
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    public class AppsHistoryTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Set only by doInBackground; it stays null if RestJsonClient.post throws, which
         * onPostExecute treats like a reply without "response".
         */
        private JSONObject json;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("username", args[0]));
                json = RestJsonClient.post(CommonUtils.CODE_HISTORY, param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressBar.setVisibility(View.GONE);
            if (json != null && json.has("response")) {
                try {
                    if (json.getString("response").equalsIgnoreCase("success")) {
                        JSONArray history = json.getJSONArray("history");
                        // Cleared only after "history" is read, so a success reply missing that
                        // array throws JSONException first and the old rows stay on screen.
                        DataArrayList.clear();
                        for (int i = 0; i < history.length(); i++) {
                            JSONObject row = history.getJSONObject(i);
                            DataModel model = new DataModel();
                            model.setCode(row.optString("code"));
                            model.setMobile(row.optString("mobile"));
                            model.setImei(row.optString("imei"));
                            model.setDatecreated(row.optString("datecreated"));
                            model.setDateused(row.optString("dateused"));
                            model.setDateexpire(row.optString("dateexpire"));
                            model.setValidity(row.optString("validity"));
                            // optString gives "" and optInt gives 0 for a missing key, so an
                            // incomplete row still becomes a model; the URL key is read with a
                            // capital U.
                            model.setIs_qrfl_installed(row.optInt("is_qrfl_installed"));
                            model.setIs_fl_installed(row.optInt("is_fl_installed"));
                            model.setUrl(row.optString("Url"));
                            DataArrayList.add(model);
                        }
                        // Reached only when every row parsed; if a row throws mid-loop, the rows
                        // added so far sit in the list without a redraw.
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        // If the failure reply has no "message", getString throws and the catch
                        // below only prints the trace, so no toast appears.
                        Toast.makeText(AppsHistory.this, "" + json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(AppsHistory.this, "Please Try Later", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
