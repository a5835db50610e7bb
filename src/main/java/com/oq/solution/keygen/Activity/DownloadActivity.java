/*
 * Lets a retailer confirm a device lock and then sends two requests in a row. The first is an
 * activation post carrying the code number, the device IMEI and the retailer id. Only if that
 * answers success does a second post go to the lock/unlock endpoint with a LOCK signal. onCreate
 * copies the three values from the launching intent into fields, and both background tasks read
 * those fields plus the stored retailer id. Each task's onPostExecute runs on the main thread and
 * either starts the next step, closes the screen or shows the server's message.
 */
package com.oq.solution.keygen.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity {

    private Button activate;
    /**
     * Filled from the intent extras in onCreate, and a key missing from the extras leaves its
     * field null. Both requests send code_number, not code_id, under the "code_id" parameter.
     */
    private String imei,code_id,code_number;
    private ImageView back_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_download);
            // FLAG_SECURE keeps the window out of screenshots and out of the recent-apps preview.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            activate = findViewById(R.id.activate);
            back_button = findViewById(R.id.back_button);
            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // getExtras() returns null when the intent has no extras. The containsKey call then
            // throws, the catch at the end logs it, and the activate button is left with no
            // listener.
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("code_id")){
                code_id = bundle.getString("code_id");
            }
            if (bundle.containsKey("imei")) {
                imei = bundle.getString("imei");
            }
            if (bundle.containsKey("code_number")) {
                code_number = bundle.getString("code_number");
            }
            activate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "No" is on the positive button and only dismisses, while "Yes" is on the
                    // negative button and starts activation. setCancelable(false) stops back
                    // presses and outside taps from closing the dialog, so one of the two buttons
                    // must be chosen.
                    new AlertDialog.Builder(DownloadActivity.this).setIcon(R.drawable.lock).setTitle("Alert!")
                            .setMessage("Are you sure you want to Activate Lock?").setCancelable(false)
                            .setPositiveButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Yes",  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // When offline, no task starts and only a toast is shown. The
                                    // dialog is dismissed on both branches.
                                    if (CommonMethod.isInternetAvailable(DownloadActivity.this)){
                                        new  ActivateLock(DownloadActivity.this).execute();
                                    }else {
                                        Toast.makeText(DownloadActivity.this, "No Internet Connection." +
                                                "Please Check Your Intent Connection",Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }
                            }).show();

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Second step of the chain. Only ActivateLock's success branch starts it, and it reuses the
     * same code number and IMEI fields.
     */
    private class Lock extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private JSONObject json;
        public Lock(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                pairList.add(new BasicNameValuePair("code_id", code_number));
                pairList.add(new BasicNameValuePair("imei_no", imei));
                pairList.add(new BasicNameValuePair("signal", "LOCK"));
                // The retailer id comes from shared preferences with an empty default, so an unset
                // id is posted as an empty value, not left out.
                pairList.add(new BasicNameValuePair("retailer_id",MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", DownloadActivity.this)));


                // An exception from the post is only logged and json stays null. onPostExecute
                // then fails on the null and shows "Something went wrong".
                json = RestJsonClient.post(CommonUtils.Lock_unlock_mobile, pairList);
            }catch (Exception e){
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            try {
                // A null result or a missing "response" key throws here, and the catch tells the
                // user that something went wrong. Only a "success" response, compared ignoring case,
                // closes the screen.
                if (result.getString("response").equalsIgnoreCase("success")) {
                    finish();
                }else {
                    Toast.makeText(DownloadActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(DownloadActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * First step, started when the user confirms. It posts to the finance endpoint with the same
     * three values as Lock but no signal parameter.
     */
    private class ActivateLock extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private JSONObject json;
        public ActivateLock(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                pairList.add(new BasicNameValuePair("code_id", code_number));
                pairList.add(new BasicNameValuePair("imei_no", imei));
                pairList.add(new BasicNameValuePair("retailer_id",MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", DownloadActivity.this)));


                json = RestJsonClient.post(CommonUtils.FinanceButton, pairList);
            }catch (Exception e){
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            try {
                // A non-success reply shows the server's "message" and skips the lock step. A null
                // result, or a reply without "response" or "message", throws into the catch below.
                if (result.getString("response").equalsIgnoreCase("success")) {
                    // Activation succeeded, now send the lock signal
                    new  Lock(DownloadActivity.this).execute();
                }else {
                    Toast.makeText(DownloadActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(DownloadActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
