/*
 * Posts a retailer id to the URL in urls[0] on a background thread and returns the JSON reply, or
 * null if the post threw. No onPostExecute is defined, so nothing is done with the reply here.
 */
package com.oq.solution.keygen.AsynkTasks;

import android.os.AsyncTask;

import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoadImagesTask extends AsyncTask<String, String, JSONObject> {
    private JSONObject json;

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // A null urls[1] sends an empty form.
            if (urls[1] != null)
                nameValuePairs.add(new BasicNameValuePair("retailer_id", urls[1]));
            json = RestJsonClient.post(urls[0], nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
