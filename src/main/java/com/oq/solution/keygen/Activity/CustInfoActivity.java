/*
 * Looks up a customer record by the IMEI and code passed in the Intent, together with the stored
 * retailer id, and shows the fields that come back. GetDetails posts the request on a background
 * thread, fills the views, and keeps code_id, code_name (as MyCode) and profile_pic in fields. The
 * Next button reads those fields: when there is a code_id it opens DownloadActivity if a profile
 * picture came back, or Cust_Info_Collection with isEdit false otherwise, and then finishes. Next
 * is made visible only when a record reports is_fl_installed as "1", so the button's target
 * depends on GetDetails having finished.
 */
package com.oq.solution.keygen.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class CustInfoActivity extends AppCompatActivity {

    private Button next;

    private ProgressBar pb;

    private TextView email;
    private TextView mobile_num;
    private String imei;
    private TextView phone_mode;
    private TextView os;
    private TextView res_imei;
    private TextView res_code;
    private TextView tv_no_data;
    private RelativeLayout content_rl;
    private TextView used_date,status;
    private ImageView  back_button;
    private String MyCode;
    private String code,code_id,profile_pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try, so an exception in any step is logged and every step
        // after it is skipped.
        try {
            setContentView(R.layout.activity_customer_details);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            next = (Button) findViewById(R.id.next);
            pb = (ProgressBar) findViewById(R.id.pb);
            email = (TextView) findViewById(R.id.email);
            mobile_num = (TextView) findViewById(R.id.mobile_num);
            phone_mode = (TextView) findViewById(R.id.phone_mode);
            os = (TextView) findViewById(R.id.os);
            res_imei = (TextView) findViewById(R.id.imei);
            res_code = (TextView) findViewById(R.id.code);
            used_date = (TextView) findViewById(R.id.used_date);
            tv_no_data = (TextView) findViewById(R.id.tv_no_data);
            content_rl = (RelativeLayout) findViewById(R.id.content_rl);
            status = (TextView) findViewById(R.id.status);


            back_button = (ImageView)findViewById(R.id.back_button);

            back_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // Either extra may be empty. The Next handler then substitutes what the server
            // returned.
            code = getIntent().getStringExtra("code");
            imei = getIntent().getStringExtra("imei");

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // fall back to the values returned by the server
                    if (code.equalsIgnoreCase("")) {
                        code = MyCode;
                    }
                    // The fallback IMEI is the text of the IMEI view, which GetDetails fills from
                    // imei_no.
                    if (imei.equalsIgnoreCase("") || imei.isEmpty()) {
                        imei = res_imei.getText().toString();
                    }
                    // code_id is set only while processing a success reply that includes it.
                    // Pressing Next before that, or after a reply without it, only shows "No
                    // Record".
                    if (code_id != null && !code_id.isEmpty()) {

                        // The extra keyed "code_id" carries the code, while "code_number" carries
                        // the server's code_id. Both targets get the same three extras, and
                        // Cust_Info_Collection also gets isEdit.
                        if(profile_pic != null)
                        {
                            Intent in = new Intent(CustInfoActivity.this,DownloadActivity.class);
                            in.putExtra("code_id",code);
                            in.putExtra("imei",imei);
                            in.putExtra("code_number",code_id);
                            startActivity(in);
                            finish();
                        }
                        else
                        {
                            Intent in = new Intent(CustInfoActivity.this,Cust_Info_Collection.class);
                            in.putExtra("isEdit",false);
                            in.putExtra("code_id",code);
                            in.putExtra("imei",imei);
                            in.putExtra("code_number",code_id);
                            startActivity(in);
                            finish();
                        }



                    } else {
                        Toast.makeText(getApplicationContext(), "No Record", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Without a connection no request is made, so the views keep their layout values and
            // Next finds code_id null.
            if (CommonMethod.isInternetAvailable(this)) {
                new GetDetails().execute(imei, code,
                        MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", this)
                );
            } else {
                Toast.makeText(this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Posts imei_no, code and retailer_id (args 0, 1 and 2) to CommonUtils.GetDetails. Any
     * exception leaves json null, and onPostExecute then hides the content and shows the no-data
     * text.
     */
    public class GetDetails extends AsyncTask<String, String, JSONObject> {

        JSONObject json;

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("imei_no", strings[0]));
                nameValuePairs.add(new BasicNameValuePair("code", strings[1]));
                nameValuePairs.add(new BasicNameValuePair("retailer_id", strings[2]));
                // CommonUtils.GetDetails is used as the whole request URL, without the BASE_URL
                // prefix that the ChangePassword tasks add.
                json = RestJsonClient.post(CommonUtils.GetDetails, nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
            // The content is shown before the request finishes, and hidden again for a
            // non-success reply or none.
            content_rl.setVisibility(View.VISIBLE);
            tv_no_data.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            try {

                // The spinner is hidden first inside the try, so it goes away even when parsing
                // fails later.
                pb.setVisibility(View.GONE);
                if (result != null) {
                    // getString throws when "response" is missing. Such a reply goes to the catch
                    // and leaves the content visible, as onPreExecute set it, with no message.
                    if (result.getString("response").equalsIgnoreCase("success")) {
                        content_rl.setVisibility(View.VISIBLE);
                        tv_no_data.setVisibility(View.GONE);
                        JSONArray jsonArray = result.getJSONArray("customer_data");
                        // Each record writes to the same views and fields, so with several records
                        // the last one's values show. A key missing from a later record leaves the
                        // earlier record's value in place.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            if (jsonObject.has("email")) {
                                email.setText(jsonObject.getString("email"));
                            }
                            if (jsonObject.has("assigned_to")) {
                                mobile_num.setText(jsonObject.getString("assigned_to"));
                            }
                            if (jsonObject.has("phone_model")) {
                                phone_mode.setText(jsonObject.getString("phone_model"));
                            }
                            if (jsonObject.has("os")) {
                                os.setText(jsonObject.getString("os"));
                            }
                            if (jsonObject.has("imei_no")) {
                                res_imei.setText(jsonObject.getString("imei_no"));
                            }
                            if (jsonObject.has("code_name")) {
                                res_code.setText(jsonObject.getString("code_name"));
                            }
                            if (jsonObject.has("code_id")) {
                                code_id = jsonObject.getString("code_id");
                            }
                            if (jsonObject.has("code_name")) {
                                MyCode = jsonObject.getString("code_name");
                            }
                            // Each record must carry is_fl_installed, is_lock (when installed),
                            // profile_pic and used_date. getString throws otherwise, and the catch
                            // stops processing at that record.
                            if ((jsonObject.getString("is_fl_installed").equalsIgnoreCase("1"))) {
                                // Only "0" shows Unlocked; any other is_lock value, such as "1" or
                                // "", shows Locked.
                                if ((jsonObject.getString("is_lock").equalsIgnoreCase("0"))) {
                                    status.setText("Unlocked");
                                } else {
                                    status.setText("Locked");
                                }
                                next.setVisibility(View.VISIBLE);
                            }
                             // An is_fl_installed value other than "1" or "0" changes neither the
                             // status text nor Next's visibility.
                             if ((jsonObject.getString("is_fl_installed").equalsIgnoreCase("0"))) {
                                 status.setText("Software Removed");
                                 next.setVisibility(View.GONE);
                            }
                            // A JSON null can come back from getString as the text "null", so that
                            // text is treated like an empty value. It clears profile_pic, which
                            // sends Next to Cust_Info_Collection.
                            if(jsonObject.getString("profile_pic") != null && !jsonObject.getString("profile_pic").isEmpty() && !jsonObject.getString("profile_pic").equals("null"))
                                profile_pic = jsonObject.getString("profile_pic");
                            else {
                                profile_pic = null;
                            }

                            // A blank or "null" used_date keeps the previous text.
                            if ((jsonObject.getString("used_date") != null) && (!jsonObject.getString("used_date").isEmpty()) && !(jsonObject.getString("used_date").equals("null"))) {
                               used_date.setText(jsonObject.getString("used_date"));
                            }
                        }
                    } else {
                        // A non-success reply hides the content and shows the server's message. If
                        // "message" is missing, getString throws after the no-data view is already
                        // visible, so that view keeps its earlier text.
                        content_rl.setVisibility(View.GONE);
                        tv_no_data.setVisibility(View.VISIBLE);
                        tv_no_data.setText(result.getString("message"));
                    }
                } else {
                    // With no reply, tv_no_data is shown with whatever text it already holds,
                    // because no message is set.
                    content_rl.setVisibility(View.GONE);
                    tv_no_data.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
