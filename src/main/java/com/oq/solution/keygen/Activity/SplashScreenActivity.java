/*
 * Decides where the app starts. When online it runs CheckAppUpdate with this activity as its
 * callback and waits for onUpdateCallback; offline it goes straight on. goNext reads the two
 * sign-in values and opens MainActivity if both are non-empty, otherwise LoginPage. It then
 * finishes, so back does not return here.
 */
package com.oq.solution.keygen.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.AsynkTasks.CheckAppUpdate;
import com.oq.solution.keygen.BuildConfig;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;

import org.json.JSONObject;

/**
 * First screen after the lock screen: checks the backend for a newer version, then opens
 * MainActivity when a sign-in is stored, else LoginPage.
 */
public class SplashScreenActivity extends AppCompatActivity implements CheckAppUpdate.UpdateCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        if (CommonMethod.isInternetAvailable(this)) {
            new CheckAppUpdate(this).execute(CommonUtils.CHECK_UPDATE, "oq");
        } else {
            goNext();
        }
    }

    @Override
    public void onUpdateCallback(JSONObject json) {
        // No answer or an unreadable one: go on all the same.
        try {
            // The toast appears only for a success reply whose version_code is above this build's,
            // e.g. "12" against VERSION_CODE 11. An equal or lower code, or a non-numeric one that
            // makes parseInt throw, just continues.
            if (json != null && json.getString("response").equalsIgnoreCase("success")
                    && Integer.parseInt(json.getString("version_code")) > BuildConfig.VERSION_CODE) {
                // The application context is used so the long toast can outlive this activity,
                // which finishes right after.
                Toast.makeText(getApplicationContext(), "A new version (" + json.optString("version_name")
                        + ") is available. Please update the app.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        goNext();
    }

    private void goNext() {
        String userid = MySharedPrefs.getStringValue(MySharedPrefs.userid, "", getApplicationContext());
        String retailerId = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext());
        Intent intent;
        // Both values are written by LoginPage on success; having one without the other, as after
        // a reply missing retailer_id, counts as signed out.
        if (!userid.isEmpty() && !retailerId.isEmpty()) {
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        } else {
            intent = new Intent(SplashScreenActivity.this, LoginPage.class);
        }
        startActivity(intent);
        finish();
    }
}
