/*
 * Requires a locally stored password before the app moves on to SplashScreenActivity. The password
 * is kept in shared preferences under CommonUtils.APP_PASSWORD. When it is absent, or equal to
 * "keygen" ignoring case, the screen forwards straight away. Otherwise the typed text must match
 * the stored value exactly, including case, before the user can continue.
 */
package com.oq.solution.keygen.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;

public class LockScreenActivity extends AppCompatActivity {

    private AppCompatButton submitPass;
    private EditText et_password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // No password set yet: skip the lock screen
        if (MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD, "keygen", getApplicationContext()).equalsIgnoreCase("keygen")) {
            Intent homeIntent = new Intent(getApplicationContext(),
                    SplashScreenActivity.class);
            startActivity(homeIntent);
            finish();
        }

        et_password = (EditText) findViewById(R.id.et_password);
        submitPass = (AppCompatButton) findViewById(R.id.submitPass);
        submitPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected before any comparison, with its own message.
                if (et_password.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(LockScreenActivity.this, getString(R.string.pleaseenterpassword), Toast.LENGTH_SHORT).show();
                } else {
                    // equals is case-sensitive, unlike the ignore-case check in onCreate, so "Abc"
                    // does not unlock a stored "abc".
                    if (!et_password.getText().toString().equals(MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD, "keygen", getApplicationContext()))) {
                        Toast.makeText(LockScreenActivity.this,getString(R.string.wrongPassword), Toast.LENGTH_SHORT).show();
                    } else {
                        if (et_password.getText().toString().equals(MySharedPrefs.getStringValue(CommonUtils.APP_PASSWORD, "keygen", getApplicationContext()))) {
                            Intent homeIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                            startActivity(homeIntent);
                            finish();
                        }
                    }
                }
            }
        });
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
