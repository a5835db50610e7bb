/*
 * Posts an optional app name to the URL in urls[0] off the main thread and hands the JSON reply to
 * the launching activity through UpdateCallback on the UI thread. The reply is null when the post
 * throws.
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

public class CheckAppUpdate extends AsyncTask<String, String, JSONObject> {
    public interface UpdateCallback {
        void onUpdateCallback(JSONObject json);
    }

    private UpdateCallback updateCallback;
    private JSONObject json;

    public CheckAppUpdate(Activity activity) {
        // The activity must implement UpdateCallback, or this cast throws ClassCastException while
        // the task is being built.
        updateCallback = (UpdateCallback) activity;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // execute needs at least two arguments, the endpoint and then the app name. A null
            // name sends an empty form, and passing fewer arguments throws into the catch and
            // yields null.
            if(urls[1]!=null)
                nameValuePairs.add(new BasicNameValuePair("app_name", urls[1]));
            json = RestJsonClient.post(urls[0], nameValuePairs);
            Log.e("ParametersSent", urls[0]);
            Log.e("ResponseRecived",json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            updateCallback.onUpdateCallback(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
