/*
 * Runs as an IntentService that sends an advertise push, carrying a path and a title, to each
 * customer of the stored retailer whose record has is_fl_installed set to 1. onStartCommand
 * captures the extras, onHandleIntent posts a progress notification, launches an AsyncTask that
 * fetches the customer list, then blocks on a one-count latch. The task's result supplies the
 * token list and server key and starts a chain: each Volley request, on success or error, advances
 * userIndex and triggers the next send, so pushes go out one at a time. Reaching the end, or any
 * failure path, updates the notification and releases the latch.
 */
package com.oq.solution.keygen.Service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass that fetches the retailer's customer list
 * and sends an advertise push to each customer, one after another.
 */
public class SendFirebase extends IntentService {
    /**
     * Read at request time by getHeaders, so it must be set from the list response before the
     * first send starts.
     */
    private String Server_key;
    private String Title;
    private String Path;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Zero-based position of the token being sent; shared by the send chain and the progress text,
     * and reset when the list arrives.
     */
    private int userIndex = 0;
    private ArrayList<String> users;
    private RequestQueue queue;
    /**
     * Released by either the success or the failure notification, which lets onHandleIntent
     * return.
     */
    private CountDownLatch done;

    public SendFirebase() {
        super("SendFirebase");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("RESPONSE", "service started");

        // Extras are read here, before the base class queues the intent, so they are in place when
        // the worker later builds the payload.
        Path = intent.getStringExtra("Path");
        Title = intent.getStringExtra("Title");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.e("RESPONSE", "onHandleIntent started");
            showNotification();
            users = new ArrayList<>();
            // A fresh latch and list for each handled intent, so a previous run's count or tokens
            // are not reused.
            done = new CountDownLatch(1);
            String retailerId = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext());
            new retailer_finance_userlist_notify(getApplicationContext()).execute(retailerId);
            // The fetch and the sends report back on the main thread; the service stays until they end.
            done.await();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the channel created below, or on Android 8.0 and later the
        // notification is not shown.
        notificationBuilder = new NotificationCompat.Builder(this, "108")
                .setSmallIcon(R.mipmap.app_icon_keygen)
                .setContentTitle("Getting Customer List")
                .setContentText("Please wait")
                .setDefaults(0)
                .setNotificationSilent()
                .setAutoCancel(true)
                .setOngoing(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("108", "Sending Advertise",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getResources().getString(R.string.app_name));
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Every later update reuses id 1081, so each notify replaces this one entry rather than
        // adding new ones.
        notificationManager.notify(1081, notificationBuilder.build());
    }


    /**
     * Posts one message to CommonUtils.FCM_URL with the payload under data and the token under to;
     * both the response and error listeners call NextNotification, so a failed request does not
     * halt the chain.
     */
    private void sendPushToSingleInstance(final Context context, final JSONObject notification, final String instanceIdToken) {
        StringRequest mRequest = new StringRequest(
                Request.Method.POST,
                CommonUtils.FCM_URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObject = new JSONObject(response);
                            int success = mJsonObject.getInt("success");
                            if (success == 1)
                                Log.e("RESPONSE", "Bingo Success");
                            else
                                Log.e("RESPONSE", "Bingo Failed");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        NextNotification(context);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("RESPONSE", "Oops error");
                        NextNotification(context);
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Hashtable rejects null values, so a null token would throw here;
                // SendNotification filters null tokens before this point.
                Map<Object, Object> mParent = new Hashtable<>();
                mParent.put("data", notification);
                mParent.put("to", instanceIdToken);
                JSONObject mObject = new JSONObject(mParent);
                return mObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", "key=" + Server_key);
                header.put("Content-Type", "application/json");
                return header;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // The queue is created lazily on the first send and reused for every later one; onDestroy
        // stops it.
        if (queue == null)
            queue = Volley.newRequestQueue(context);
        queue.add(mRequest);
    }

    /**
     * Chooses the next step for userIndex: a usable token is sent, a null, empty or literal "null"
     * entry is skipped, and passing the end completes. For example, with tokens [a, "", b], index
     * 1 goes straight to index 2 without a request.
     */
    private void SendNotification(Context context) {
        try {

            if (userIndex < users.size()) {
                if (users.get(userIndex) != null && !users.get(userIndex).isEmpty() && !users.get(userIndex).equals("null")) {
                    Send(context, users.get(userIndex));
                } else
                    NextNotification(context);
            } else {
                CancelNotificationSuccess();
                stopSelf();
            }
        } catch (Exception e) {
            // Any exception while choosing ends the whole run as incomplete rather than skipping
            // the one entry.
            CancelNotificationFailed();
            stopSelf();
        }
    }

    private void CancelNotificationFailed() {
        // Cancel, then re-notify with autoCancel and ongoing cleared, so the final entry stays
        // after a tap but can be swiped away.
        notificationManager.cancel(1081);
        notificationBuilder.setContentTitle("Sending Advertise Incomplete");
        notificationBuilder.setAutoCancel(false).setOngoing(false);
        notificationManager.notify(1081, notificationBuilder.build());
        done.countDown();
    }

    private void CancelNotificationSuccess() {
        notificationManager.cancel(1081);
        notificationBuilder.setContentTitle("Sending Advertise Complete");
        notificationBuilder.setAutoCancel(false).setOngoing(false);
        notificationManager.notify(1081, notificationBuilder.build());
        done.countDown();
    }

    private void NextNotification(Context context) {
        // Advancing before the call makes the next SendNotification check the following entry;
        // skipped entries recurse synchronously through here.
        userIndex++;
        SendNotification(context);
    }


    private void Send(Context context, String token) {
        try {
            updateNotification();
            JSONObject obj = new JSONObject();
            obj.put("AdvertisePath", Path);
            obj.put("AdvertiseTitle", Title);

            sendPushToSingleInstance(context, obj, token);
        } catch (Exception e) {
            // If building the payload throws, that device is skipped and the chain continues.
            NextNotification(context);
        }
    }

    private void updateNotificationTitle() {
        notificationBuilder.setContentTitle("Sending Advertise");
        // Shows zero sent before the first request, using the token count, which still includes
        // entries that will later be skipped.
        notificationBuilder.setContentText("Send " + 0 + " out of " + users.size());
        notificationManager.notify(1081, notificationBuilder.build());
    }

    private void updateNotification() {
        // userIndex is zero-based, so adding one counts the current send: index 0 of 3 shows Send
        // 1 out of 3.
        notificationBuilder.setContentText("Send " + (userIndex + 1) + " out of " + users.size());
        notificationManager.notify(1081, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        Log.e("RESPONSE", "service destroyed");
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    private class retailer_finance_userlist_notify extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private JSONObject json;



        public retailer_finance_userlist_notify(Context context) {
            this.context = context;
        }


        @Override
        protected JSONObject doInBackground(String... param) {

            try {

                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("retailer_id", param[0]));

                // On an exception json stays null, which onPostExecute then meets with a thrown
                // exception and treats as a failure.
                json = RestJsonClient.post(CommonUtils.retailer_finance_userlist_notify, parameters);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {

                // Only a response of success, in any letter case, proceeds; otherwise the server's
                // message is shown and the run fails.
                if (json.getString("response").equalsIgnoreCase("success")) {
                    JSONArray array = json.getJSONArray("users");

                    if (array.length() > 0) {
                        Toast.makeText(context, "getting Customers list Success", Toast.LENGTH_SHORT).show();

                        userIndex = 0;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Only entries whose is_fl_installed is exactly "1" contribute their
                            // fl_fcm token; a missing key throws into the catch and fails the
                            // whole run.
                            if (object.getString("is_fl_installed") != null && !object.getString("is_fl_installed").isEmpty() && !object.getString("is_fl_installed").equals("null")) {
                                if (object.getString("is_fl_installed").equals("1")) {
                                    users.add(object.getString("fl_fcm"));
                                }
                            }
                        }


                        updateNotificationTitle();
                        // A missing server_key throws before any send starts, so the run is marked
                        // failed.
                        Server_key = json.getString("server_key");
                        // If every user was filtered out, the list is empty and this completes at
                        // once with the success notification.
                        SendNotification(context);
                    } else {
                        Toast.makeText(context, "getting Customers list Failed", Toast.LENGTH_SHORT).show();
                        CancelNotificationFailed();
                    }
                } else {
                    Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show();
                    CancelNotificationFailed();
                }


            } catch (Exception e) {
                Toast.makeText(context, "getting Customers list Failed", Toast.LENGTH_SHORT).show();
                CancelNotificationFailed();
            }
        }
    }
}
