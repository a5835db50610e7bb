/*
 * Asks the server for a new code for a mobile number. The number must be non-empty, at least ten
 * characters long, and the device must be online. It is then posted to generate_code together with
 * the stored user id. On success the returned coupon is saved in shared preferences and the Code
 * screen replaces this one; otherwise the server's message or a retry prompt is shown. The submit
 * button stays unclickable while a request is in flight.
 */
package com.oq.solution.keygen.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateCodeActivity extends AppCompatActivity {

    private Button submit;
    private EditText mobile;
    private ImageView back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_code);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        submit = findViewById(R.id.submit_generate);
        mobile = findViewById(R.id.edittext_mobNo);
        back = findViewById(R.id.back_generate);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check counts characters, so at least ten passes. For example, "98765"
                // has five characters and gets the "correct number" toast, while an
                // eleven-character entry is sent as typed.
                if (mobile.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(GenerateCodeActivity.this, "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();
                } else if(mobile.getText().toString().length()<10) {
                    Toast.makeText(GenerateCodeActivity.this, "Please Enter Correct Mobile Number", Toast.LENGTH_SHORT).show();
                }
                else{
                    if (isOnline()) {
                        // Stops further taps from starting a second request for the same number
                        // until the reply is in.
                        submit.setClickable(false);
                        // param[0] is the typed number and param[1] the stored user id, whose
                        // default is an empty string.
                        new GeneratecodeTask().execute(mobile.getText().toString(),MySharedPrefs.getStringValue(MySharedPrefs.userid,"",getApplicationContext()));
                    } else {
                        Toast.makeText(GenerateCodeActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    public class GeneratecodeTask extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;

        @Override
        protected JSONObject doInBackground(String... param) {
            try {

                String URL = CommonUtils.BASE_URL + "generate_code";
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();

                // Each value is added only when non-null, under the keys the server reads:
                // "assigned_to" for the number and "username" for the id.
                if (param[0] != null) {
                    pairs.add(new BasicNameValuePair("assigned_to", param[0]));
                }
                if (param[1]!=null)  pairs.add(new BasicNameValuePair("username",param[1]));
                json = RestJsonClient.post(URL, pairs);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            // The request is over, so a failure can be retried. Success closes this screen.
            submit.setClickable(true);
            if (result != null && result.has("response")) {
                try {
                    if (result.getString("response").equalsIgnoreCase("success")) {
                        // The coupon is saved before the Code screen starts, so it is already
                        // stored when that screen opens.
                        MySharedPrefs.setStringValue(MySharedPrefs.GENERATECODE,result.getString("coupon"),getApplicationContext());
                        Intent intent = new Intent(GenerateCodeActivity.this, Code.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(GenerateCodeActivity.this, "" + result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(GenerateCodeActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns true when there is an active network that is connected or still connecting, so a
     * connection in progress counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
