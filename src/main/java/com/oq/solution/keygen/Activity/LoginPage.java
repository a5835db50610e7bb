/*
 * Checks the two fields, sends them to the login endpoint in a LoginTask, and acts on the reply.
 * The click handler validates the input and disables the button. The task shows the progress bar,
 * posts off the main thread, then re-enables the button. It either saves the sign-in to
 * MySharedPrefs and replaces itself with MainActivity, or toasts the reason. SplashScreenActivity
 * skips this screen only when both saved values are non-empty.
 */
package com.oq.solution.keygen.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retailer sign-in. On success it stores the username (sent as "username" by the other calls) and
 * the retailer id, then opens MainActivity.
 */
public class LoginPage extends AppCompatActivity {

    private EditText username, password;
    private Button login;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_page);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        username = findViewById(R.id.et_username);
        password = findViewById(R.id.et_login_password);
        login = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar_login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, so only the first problem is toasted; a value of spaces
                // alone passes, since it is compared with "" without trimming.
                if (username.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(LoginPage.this, "Please Enter Username", Toast.LENGTH_SHORT).show();
                } else if (password.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(LoginPage.this, "Please Enter Password", Toast.LENGTH_SHORT).show();
                } else if (CommonMethod.isInternetAvailable(LoginPage.this)) {
                    // Blocks a second LoginTask while one runs; onPostExecute makes the button
                    // clickable again on every path, failures included.
                    login.setClickable(false);
                    // Both values go in as the task's varargs: param[0] is the username, param[1]
                    // the password.
                    new LoginTask().execute(username.getText().toString(), password.getText().toString());
                } else {
                    Toast.makeText(LoginPage.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public class LoginTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Null when the post throws; doInBackground returns it as is, and onPostExecute then
         * toasts "Please try again".
         */
        private JSONObject json;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("username", param[0]));
                pairs.add(new BasicNameValuePair("password", param[1]));
                json = RestJsonClient.post(CommonUtils.LOGIN, pairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressBar.setVisibility(View.GONE);
            login.setClickable(true);
            if (result != null && result.has("response")) {
                try {
                    if (result.getString("response").equalsIgnoreCase("success")) {
                        // The username is read from the field again when the reply arrives, not
                        // taken from the request that was sent.
                        MySharedPrefs.setStringValue(MySharedPrefs.userid, username.getText().toString(), getApplicationContext());
                        // If the reply lacks "retailer_id", getString throws after the username is
                        // already saved; the catch only prints the trace, so the screen stays and
                        // SplashScreenActivity will still send the user here next time.
                        MySharedPrefs.setStringValue(MySharedPrefs.RETAILER_ID, result.getString("retailer_id"), getApplicationContext());
                        startActivity(new Intent(LoginPage.this, MainActivity.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // in MainActivity does not return here.
                        finish();
                    } else {
                        Toast.makeText(LoginPage.this, "" + result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(LoginPage.this, "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
