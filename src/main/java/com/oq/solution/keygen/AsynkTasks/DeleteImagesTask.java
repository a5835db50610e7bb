/*
 * Sends a retailer id and an advertise id to a URL in the background. When the reply's response
 * field reads success, ignoring case, it notifies the activity through DeleteImageCallback and
 * shows a short toast. The activity serves as both the callback and the toast context.
 */
package com.oq.solution.keygen.AsynkTasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeleteImagesTask extends AsyncTask<String, String, JSONObject> {
    public interface DeleteImageCallback {
        void onDeleteImageCallback();
    }

    private Activity activity;
    private DeleteImageCallback deleteImageCallback;
    private JSONObject json;

    public DeleteImagesTask(Activity activity) {
        this.activity = activity;
        // The cast throws at construction if the activity does not implement DeleteImageCallback.
        deleteImageCallback = (DeleteImageCallback) activity;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // urls holds the endpoint, the retailer id and the advertise id, in that order. A null
            // id is left out of the form rather than sent empty.
            if (urls[1] != null)
                nameValuePairs.add(new BasicNameValuePair("retailer_id", urls[1]));
            if (urls[2] != null)
                nameValuePairs.add(new BasicNameValuePair("advertise_id", urls[2]));
            json = RestJsonClient.post(urls[0], nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);
        try {
            // A null reply, or one without a response key, throws here, so only the log line runs
            // and there is neither a callback nor a toast.
            if (json.getString("response").equalsIgnoreCase("success")) {
                deleteImageCallback.onDeleteImageCallback();
                Toast.makeText(activity, "Image Removed Successfully", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("Response", e.getMessage());
        }
    }
}
