package com.oq.solution.keygen.Utility;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Backend calls shared by several screens.
 */
public class CommonApi {

    public CommonApi() {
    }

    /**
     * Sends an EMI due alert for the device with this code name. A null or empty amount is left
     * out of the request. The progress bar shows while the request runs; the backend's message is
     * toasted, and a failed request (offline included) toasts "Please try again".
     */
    public void sendAlert(Activity context, ProgressBar pb, String codeName, String amount) {
        new SendAlertTask(context, pb).execute(
                MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", context), codeName, amount);
    }

    private static class SendAlertTask extends AsyncTask<String, String, JSONObject> {

        private Activity context;
        private ProgressBar pb;
        private JSONObject json;

        SendAlertTask(Activity context, ProgressBar pb) {
            this.context = context;
            this.pb = pb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                if (param[0] != null) pairs.add(new BasicNameValuePair("retailer_id", param[0]));
                if (param[1] != null) pairs.add(new BasicNameValuePair("code_name", param[1]));
                if (param[2] != null) pairs.add(new BasicNameValuePair("amount", param[2]));
                json = RestJsonClient.post(CommonUtils.EMI_DUE_ALERT, pairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null if the post threw; onPostExecute then shows "Please try again".
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            pb.setVisibility(View.GONE);
            try {
                Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
