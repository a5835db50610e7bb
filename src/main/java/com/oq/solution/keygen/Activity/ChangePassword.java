/*
 * Lets the user change the account password and set or clear an MPIN, each through a form that is
 * checked before a background POST. The password form sends the old password, the new password and
 * the stored user id to the changePassword endpoint through ChangepasswordTask, and a success
 * reply opens MainActivity and closes this screen. The MPIN form sends the stored retailer id and
 * the trimmed MPIN through update_retailer_mpin, and only a success reply saves the MPIN under
 * CommonUtils.APP_PASSWORD. Turning the switch off clears both MPIN fields and writes the "keygen"
 * marker back locally, with no server call. Both tasks are inner classes, so their callbacks
 * update this activity's views directly.
 */
package com.oq.solution.keygen.Activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {

    private ImageView back;
    private TextInputEditText oldPassword,newPassword,reenterPassword,edt_mpin,edt_reenterMpin;
    private AppCompatButton submit_password,submitMpin;
    private SwitchCompat passwordOnOff;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps preview, because
        // its fields hold passwords and the MPIN.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


       back=(ImageView)findViewById(R.id.backArrow_changepass) ;
        oldPassword=(TextInputEditText)findViewById(R.id.et_oldpassword);
        newPassword=(TextInputEditText)findViewById(R.id.et_newpassword);
        reenterPassword=(TextInputEditText)findViewById(R.id.et_reEnterpassword);
        submit_password=(AppCompatButton)findViewById(R.id.submit_pass);
        passwordOnOff =(SwitchCompat) findViewById(R.id.passwordOnOff);
        edt_mpin = (TextInputEditText)  findViewById(R.id.edt_mpinPassword);
        edt_reenterMpin =(TextInputEditText)  findViewById(R.id.edt_mpinReEnterPassword);
        submitMpin =(AppCompatButton)  findViewById(R.id.mpin_Submit);
        progressBar =(ProgressBar) findViewById(R.id.ProgressBar);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Checks run in order and only the first failure is shown. The old-versus-new comparison
        // runs before the empty-new check, so an old password "abc" with a blank new one reaches
        // "Please Enter New Password", while a blank old password always stops at the first check.
        // Comparisons are exact and untrimmed, so "abc " and "abc" count as different passwords.
        submit_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String oldPass= oldPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                String reenterPass = reenterPassword.getText().toString();


                if(oldPass.equals(""))
                {
                    Toast.makeText(ChangePassword.this, "Please Enter Old Password", Toast.LENGTH_SHORT).show();
                }

                else
                if(oldPass.equals(newPass))
                {
                    Toast.makeText(ChangePassword.this, "Choose Different Password than Old Password", Toast.LENGTH_SHORT).show();
                }

                else
                if(newPass.equals(""))
                {
                    Toast.makeText(ChangePassword.this, "Please Enter New Password", Toast.LENGTH_SHORT).show();
                }
                else
                if(reenterPass.equals(""))
                {
                    Toast.makeText(ChangePassword.this, "Please Re-Enter Password", Toast.LENGTH_SHORT).show();
                }
                else
                if(!newPass.equals(reenterPass))
                {
                    Toast.makeText(ChangePassword.this, "Choose same as New Password", Toast.LENGTH_SHORT).show();
                }


                else
                {
                    // The user id is read from MySharedPrefs at submit time with an empty default,
                    // so a missing id is still sent, as username="". The argument order must match
                    // doInBackground, which maps indexes 0, 1 and 2 to old_password, new_password
                    // and username.
                    if(isOnline()==true)
                    {
                        new ChangepasswordTask().execute
                                (oldPassword.getText().toString(), newPassword.getText().toString(),
                                        MySharedPrefs.getStringValue(MySharedPrefs.userid,"",getApplicationContext())
                                );
                    }
                    else
                    {
                        Toast.makeText(ChangePassword.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


       // "keygen" marks that no MPIN has been set
       String appPass = MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD,"keygen",getApplicationContext());

       // A stored MPIN is read again, copied into both fields, the switch is turned on and the
       // submit button is shown. The checked-change listener is attached only further down, so
       // this setChecked call does not run it. With the marker value, only the button is hidden
       // and the switch is left as the layout set it.
       if(!appPass.equalsIgnoreCase("keygen")) {
               String mpinpass = MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD, "", getApplicationContext());
               edt_mpin.setText(mpinpass);
               edt_reenterMpin.setText(mpinpass);
               passwordOnOff.setText(getResources().getString(R.string.ON_string));
               passwordOnOff.setChecked(true);
               submitMpin.setVisibility(View.VISIBLE);

       }else{

           submitMpin.setVisibility(View.GONE);

       }

         // The MPIN is trimmed before it is checked and before it is sent, so " 1234" and "1234 "
         // match and "1234" goes to the server. The retailer id is read on each click with an
         // empty default, so a missing id is sent as retailer_id="".
         submitMpin.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                passwordOnOff.setText(getResources().getString(R.string.ON_string));
                // The switch label and the button are updated before validation, so they change on
                // every click, whatever the outcome.
                submitMpin.setVisibility(View.VISIBLE);
                 if(edt_mpin.getText().toString().trim().isEmpty()){
                     Toast.makeText(ChangePassword.this, "Please Enter MPIN", Toast.LENGTH_SHORT).show();
                 }else if(edt_reenterMpin.getText().toString().trim().isEmpty()){
                     Toast.makeText(ChangePassword.this, "Please Re-Enter MPIN", Toast.LENGTH_SHORT).show();
                 }else if(!edt_mpin.getText().toString().trim().equals(edt_reenterMpin.getText().toString().trim())){
                     Toast.makeText(ChangePassword.this, "MPIN Mismatch", Toast.LENGTH_SHORT).show();
                 }else {
                     String retailerId = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID,"",ChangePassword.this);
                     new update_retailer_mpin().execute(retailerId,edt_mpin.getText().toString().trim());
                 }

             }
         });

      // Switching off drops the saved MPIN at once by writing the marker value. Switching on only
      // shows the submit button, and nothing is stored until update_retailer_mpin reports success.
      passwordOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
              if(isChecked){
                  passwordOnOff.setText(getResources().getString(R.string.ON_string));
                  submitMpin.setVisibility(View.VISIBLE);
              }else{
                  edt_mpin.setText("");
                  edt_reenterMpin.setText("");
                  MySharedPrefs.setStringValue(CommonUtils.APP_PASSWORD, "keygen", getApplicationContext());
                  passwordOnOff.setText(getResources().getString(R.string.Off_string));
                  submitMpin.setVisibility(View.GONE);
              }
          }
      });

    }

    /**
     * Returns true while the active network is connected or still connecting. getActiveNetworkInfo
     * returns null when no network is active, which yields false. It does not test whether the
     * server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }



    /**
     * A new instance is created per submit, so json starts null on each run. Null arguments are
     * left out of the form. Any exception, including a failed post, leaves json null, and
     * onPostExecute reports that as "Error".
     */
    public class ChangepasswordTask extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;

        @Override
        protected JSONObject doInBackground(String... args) {

            try {
                String url = CommonUtils.BASE_URL + "changePassword";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if (args[0] != null) {
                    nameValuePairs.add(new BasicNameValuePair("old_password", args[0]));
                }
                if (args[1] != null) {
                    nameValuePairs.add(new BasicNameValuePair("new_password", args[1]));
                }
                if (args[2] != null) {
                    nameValuePairs.add(new BasicNameValuePair("username", args[2]));
                }

                json = RestJsonClient.post(url, nameValuePairs);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * A reply without a "response" key counts as an error. A response other than success or
         * failure shows nothing. A JSON exception, for example a failure reply without "message",
         * is only logged.
         */
        protected void onPostExecute(JSONObject json) {

            if(json != null && json.has("response")){
            try {

                if(json.getString("response").equalsIgnoreCase("success")){

                    // On success a new MainActivity starts and this screen finishes; the new
                    // password is not stored locally.
                    Intent intent= new Intent(ChangePassword.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
                else if(json.getString("response").equalsIgnoreCase("failure")){

                    Toast.makeText(ChangePassword.this, ""+ json.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            }
            else {
                Toast.makeText(ChangePassword.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same request pattern as ChangepasswordTask, with the retailer id and then the
     * MPIN as arguments. The progress bar is shown from onPreExecute until onPostExecute.
     */
    public class update_retailer_mpin extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;
        /**
         * Holds the MPIN that was sent, so onPostExecute stores exactly that value once the server
         * accepts it. It is written in doInBackground and read in onPostExecute, which AsyncTask
         * runs afterwards on the main thread.
         */
        private String pin;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {



            try {
                String url = CommonUtils.BASE_URL + "update_retailer_mpin";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if (args[0] != null) {
                    nameValuePairs.add(new BasicNameValuePair("retailer_id", args[0]));
                }

                if (args[1] != null) {
                    nameValuePairs.add(new BasicNameValuePair("mpin", args[1]));
                }
                pin = args[1];

                json = RestJsonClient.post(url, nameValuePairs);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        protected void onPostExecute(JSONObject json) {
            // The progress bar is hidden first, so it disappears on every outcome, including a
            // null reply.
            progressBar.setVisibility(View.GONE);

            if (json != null && json.has("response")) {
                try {
                if(json.getString("response").equalsIgnoreCase("success")) {
                    // Replacing the marker with the MPIN makes the next onCreate fill both fields
                    // and show the switch on.
                    MySharedPrefs.setStringValue(CommonUtils.APP_PASSWORD, pin, getApplicationContext());
                    Toast.makeText(ChangePassword.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }else if(json.getString("response").equalsIgnoreCase("failure")) {
                    Toast.makeText(ChangePassword.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }else
                    {
                        // Unlike ChangepasswordTask, a response value other than success or
                        // failure gets a generic toast here.
                        Toast.makeText(ChangePassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                Toast.makeText(ChangePassword.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
