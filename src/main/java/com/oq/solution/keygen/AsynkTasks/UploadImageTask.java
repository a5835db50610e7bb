/*
 * Sends a retailer id and an advertise_img value through RestJsonClient.post2 off the main thread.
 * When the reply's response is success, ignoring case, it calls the activity's
 * UploadImageCallback. Any other reply, including a null one, ends in a log line and no callback.
 */
package com.oq.solution.keygen.AsynkTasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadImageTask extends AsyncTask<String, String, JSONObject> {
    public interface UploadImageCallback {
        void onUploadImageCallback();
    }

    private Activity activity;
    private UploadImageCallback uploadImageCallback;
    private JSONObject json;

    public UploadImageTask(Activity activity) {
        this.activity = activity;
        // The activity must implement UploadImageCallback, or this cast throws when the task is
        // built.
        uploadImageCallback = (UploadImageCallback) activity;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (urls[1] != null)
                nameValuePairs.add(new BasicNameValuePair("retailer_id", urls[1]));
            if (urls[2] != null)
                nameValuePairs.add(new BasicNameValuePair("advertise_img", urls[2]));
            // This task uses post2 where the other tasks here use post; urls[0] is the endpoint.
            json = RestJsonClient.post2(urls[0], nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);
        try {
            // The raw response is logged before the check, so a rejected upload still shows its
            // status in the log.
            Log.e("Response", json.getString("response"));
            if (json.getString("response").equalsIgnoreCase("success"))
                uploadImageCallback.onUploadImageCallback();
        } catch (Exception e) {
            Log.e("Response", e.getMessage());
        }
    }
}
