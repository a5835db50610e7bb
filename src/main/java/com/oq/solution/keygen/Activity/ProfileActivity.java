/*
 * Shows the retailer's profile, fetched by posting the stored user id to the retailer_profile
 * endpoint with OkHttp. getData enqueues the call, and both callbacks run on an OkHttp worker
 * thread, so they switch to the main thread with runOnUiThread before touching views. On success
 * it fills the text views and saves the retailer_qrcode value in shared preferences under
 * RETAILER_QR_PIC. onCreate loads once when online, and onResume loads again whenever the
 * RETAILER_QR_UPDATE preference reads "YES". Tapping the QR label opens Activity_QR_Code.
 */
package com.oq.solution.keygen.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private TextView profile_name,mobile_no,email,distributor_name,company_name,address,state,qr_Code;
    private String userId;
    /**
     * Built once per activity instance from BASE_URL, so it must end with the path separator.
     */
    private String getDataUrl = CommonUtils.BASE_URL+"retailer_profile";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView back_button = findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        profile_name=findViewById(R.id.profile_name);
        mobile_no=findViewById(R.id.profile_mobile);
        email=findViewById(R.id.profile_email);
        distributor_name=findViewById(R.id.profile_distributor);
        company_name=findViewById(R.id.profile_company);
        address=findViewById(R.id.profile_address);
        state=findViewById(R.id.profile_state);
        qr_Code=findViewById(R.id.qr_Code);
        progressBar=findViewById(R.id.progressBar_pro);
        // Read once here; every later getData call, including those from onResume, posts this same
        // value.
        userId=MySharedPrefs.getStringValue(MySharedPrefs.userid,"",getApplicationContext());

        // Offline only shows a toast, but onResume can still call getData without an online check.
        if(isOnline()){
            getData();
        }else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }

        qr_Code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Activity_QR_Code.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so on first start with the flag set to exactly
        // "YES", two requests go out. This class only reads the flag and never resets it.
        if(MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_QR_UPDATE,"",getApplicationContext()).equals("YES")){
            getData();
        }
    }

    public void getData(){
        try {
            progressBar.setVisibility(View.VISIBLE);
            // A new client is made for each request; nothing is shared between calls.
            OkHttpClient client = new OkHttpClient();
            RequestBody formBody = new FormBody.Builder().add("username", userId).build();
            okhttp3.Request request = new Request.Builder().url(getDataUrl).post(formBody).build();

            // enqueue returns at once, and one of the two callbacks runs later on a background
            // thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the user gets a toast and the progress bar is hidden; no retry is
                    // made.
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ProfileActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read here on the worker thread, because string() blocks on
                    // network I/O and must not run on the main thread.
                    final String myResponse = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A non-JSON body throws here and is caught below.
                                JSONObject json = new JSONObject(myResponse);
                                // Outcomes: a reply without "response" or one that is not JSON
                                // gives "Something Went Wrong"; a non-success response gives "No
                                // Data Available"; success fills the views.
                                if(json.has("response")){
                                    if(json.getString("response").equalsIgnoreCase("success")){
                                        // RETAILER_QR_PIC is saved before the text fields are set.
                                        // If a later key is missing, the catch shows an error, but
                                        // the QR value and any fields already set keep their new
                                        // values.
                                        JSONObject jsonObject = json.getJSONObject("details");
                                        MySharedPrefs.setStringValue(MySharedPrefs.RETAILER_QR_PIC,jsonObject.getString("retailer_qrcode"),getApplicationContext());
                                        profile_name.setText(jsonObject.getString("name"));
                                        mobile_no.setText(jsonObject.getString("phone"));
                                        email.setText(jsonObject.getString("email"));
                                        distributor_name.setText(jsonObject.getString("d_name"));
                                        company_name.setText(jsonObject.getString("companyname"));
                                        address.setText(jsonObject.getString("address"));
                                        state.setText(jsonObject.getString("state"));
                                        progressBar.setVisibility(View.GONE);
                                    }else {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(ProfileActivity.this, "No Data Available", Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(ProfileActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(ProfileActivity.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means offline. A connection still being set up counts as online,
        // so the request can still fail.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
