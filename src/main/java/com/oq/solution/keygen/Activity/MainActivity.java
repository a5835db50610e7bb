/*
 * Shows the retailer home dashboard. It has a grid of icon tiles that each spin and then open
 * another screen, a points balance, and a badge that counts due EMI entries. On each resume a
 * background post fetches the balance by the stored user id. The EMI list is fetched by retailer
 * id only when the stored day differs from today, and its count is cached in MySharedPrefs under
 * CurrentDate and EMI_COUNT. onCreate also requests missing runtime permissions and starts a Play
 * Core flexible in-app update check, whose install states reach a shared listener that offers an
 * Install Snackbar. Logging out clears stored session keys and replaces this screen with the login
 * page.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.oq.solution.keygen.Listner.ItemClick;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onItemClick dispatches on a clicked view's tag text, while the tiles set up in onCreate use
 * their own anonymous click listeners.
 */
public class MainActivity extends AppCompatActivity implements ItemClick {

    private ImageView card_generatecode,card_mytopup,retailerFinance,scanQR,profile,changePassword,help,logout,appshistory,
            advertise,advertise_sent,notification_btn;
    /**
     * balance shows available_pts from RefreshCodeTask, and notificationBagIcon shows the EMI
     * count, either cached or freshly fetched.
     */
    private TextView balance,notificationBagIcon;
    /**
     * Each wrapper layout receives the tap, while the matching ImageView field above is the one
     * that gets animated.
     */
    private RelativeLayout card_generatecodeLL,card_mytopupLL,retailerFinanceLL,scanQRLL,profileLL,changePasswordLL,helpLL,appshistoryLL, advertiseLL,card_advertiseLL;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code goes to the superclass.
     */
    private static final int
        PERMISSIONS_REQUEST_CODE_1 = 2;
    /**
     * retail_id is read from prefs just before EmiDueListTask runs; lastDateandTime holds the
     * yyyy-MM-dd day stored by the last non-empty EMI fetch, or is empty when none is stored.
     */
    private String retail_id,lastDateandTime="";
    /**
     * checkPermissionsGranted returns true only when every entry here is granted; the startup
     * request asks only for the missing ones.
     */
    private String[] allReqPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Today's date as yyyy-MM-dd, set in onCreate before onResume reads it; EmiDueListTask stores
     * it as the fetch day.
     */
    private String currentDateandTime;
    /**
     * Day-only pattern: formatting and then parsing drops the time, so two moments on the same day
     * parse to the same Date and compareTo returns 0, while different days do not.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Result of the single getAppUpdateInfo request; success listeners attached after it has
     * completed still receive its result.
     */
    private Task<AppUpdateInfo> appUpdateInfoTask;
    /**
     * Stays null if creating the manager throws, which is why the listener, Snackbar action and
     * onDestroy check it before use.
     */
    private AppUpdateManager appUpdateManager = null;

    /**
     * Installed version code, read in onCreate; it keeps 0 if the package lookup fails.
     */
    private int verCode;

    @Override
    public void onResume() {
        // A new task is created on every resume because an AsyncTask instance can execute only
        // once; this refreshes the balance each time the screen comes back to the foreground.
        new RefreshCodeTask().execute();

        // Re-reads the cached fetch day, since EmiDueListTask may have stored one after onCreate
        // compared it.
        lastDateandTime = MySharedPrefs.getStringValue(MySharedPrefs.CurrentDate, "", getApplicationContext());
        if (!lastDateandTime.isEmpty() && notificationBagIcon != null) {
            try {
                // Only the same-day case acts here, showing the cached EMI_COUNT again; a
                // different day leaves the badge unchanged, because the fetch itself is started
                // only from onCreate.
                if (sdf.parse(currentDateandTime).compareTo(sdf.parse(lastDateandTime)) == 0) {
                    Log.e("Date : ", "Not Call");
                    String emiCount = MySharedPrefs.getStringValue(MySharedPrefs.EMI_COUNT, "0", getApplicationContext());
                    notificationBagIcon.setText(emiCount);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Attaches another success listener to the same update-info task, so an available flexible
        // update can be offered again after returning; on first start onCreate has already
        // attached one.
        addUpdateInfoListener();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The permission dialog is asynchronous, so view setup continues while it is shown.
        checkAllNecessaryPermissions();
        card_generatecode = findViewById(R.id.card_generatecode);
        card_mytopup = findViewById(R.id.card_mytopup);
        retailerFinance = findViewById(R.id.card_fianance);
        scanQR = findViewById(R.id.card_qrCode);
        profile = findViewById(R.id.card_profile);
        changePassword = findViewById(R.id.chnagepassword);
        help = findViewById(R.id.card_help);
        logout = findViewById(R.id.logout);
        appshistory = findViewById(R.id.card_apphistory);
        advertise = findViewById(R.id.advertise);
        advertise_sent = findViewById(R.id.card_advertise_sent);
        balance = findViewById(R.id.textview_balNo);

        card_generatecodeLL = findViewById(R.id.card_generatecodeLL);
        card_mytopupLL = findViewById(R.id.card_mytopupLL);
        retailerFinanceLL = findViewById(R.id.card_fiananceLL);
        scanQRLL = findViewById(R.id.card_qrCodeLL);
        profileLL = findViewById(R.id.card_profileLL);
        changePasswordLL = findViewById(R.id.chnagepasswordLL);
        helpLL = findViewById(R.id.card_helpLL);
        appshistoryLL = findViewById(R.id.card_apphistoryLL);
        advertiseLL = findViewById(R.id.advertiseLL);
        card_advertiseLL = findViewById(R.id.card_advertiseLL);
        notification_btn = findViewById(R.id.notification_btn);
        notificationBagIcon = findViewById(R.id.notificationBagIcon);
        // A NameNotFoundException is only printed, leaving verCode at 0.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each tile follows this pattern: spin the icon 360 degrees about Y over 2000 ms, then in
        // the end action start a second spin and open the screen, so the new activity starts about
        // two seconds after the tap.
        card_generatecodeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card_generatecode.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            card_generatecode.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, GenerateCodeActivity.class);
                            startActivity(i);
                        }
                ).start();
            }
        });
        appshistoryLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appshistory.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            appshistory.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, AppsHistory.class);
                            startActivity(i);
                        }
                ).start();
            }
        });
        card_mytopupLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card_mytopup.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            card_mytopup.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, MyTopupHistory.class);
                            startActivity(i);
                        }
                ).start();
            }
        });
        retailerFinanceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retailerFinance.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            retailerFinance.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, RetailerFinanceActivity.class);
                            // This tile passes product 2 to RetailerFinanceActivity, whereas
                            // onItemClick opens the same screen with no extra.
                            i.putExtra("product",2);
                            startActivity(i);
                        }
                ).start();
            }
        });
        changePasswordLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            changePassword.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, ChangePassword.class);
                            startActivity(i);
                        }
                ).start();
            }
        });
        profileLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profile.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            profile.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                            startActivity(i);
                        }
                ).start();

            }
        });
        helpLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            help.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, Help.class);
                            startActivity(i);
                        }
                ).start();

            }
        });
        scanQRLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQR.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            scanQR.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, Activity_QR_Code.class);
                            startActivity(i);
                        }
                ).start();

            }
        });
        advertiseLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advertise.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            advertise.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, AdvertisementActivity.class);
                            startActivity(i);
                        }
                ).start();

            }
        });
        card_advertiseLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advertise_sent.animate().setDuration(2000).rotationYBy(360).withEndAction(()-> {
                            advertise_sent.animate().setDuration(2000).rotationYBy(360);
                            Intent i = new Intent(MainActivity.this, AdvertiseActivity.class);
                            startActivity(i);
                        }
                ).start();

            }
        });
        // Unlike the tiles, the logout icon itself is the tap target, and its confirmation dialog
        // is not cancelable, so only Yes or No closes it.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(MainActivity.this)
                        .setIcon(R.mipmap.app_icon_keygen)
                        .setTitle("Logout!")
                        .setMessage("Are you sure you want to logout?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Clears the generated code, points, user id and cached EMI day
                                // and resets the count to 0, so the next launch finds no stored
                                // day and fetches the EMI list again.
                                MySharedPrefs.setStringValue(MySharedPrefs.GENERATECODE,"",MainActivity.this);
                                MySharedPrefs.setStringValue(MySharedPrefs.available_pts,"",MainActivity.this);
                                MySharedPrefs.setStringValue(MySharedPrefs.userid,"",MainActivity.this);
                                MySharedPrefs.setStringValue(MySharedPrefs.CurrentDate,"",MainActivity.this);
                                MySharedPrefs.setStringValue(MySharedPrefs.EMI_COUNT,"0",getApplicationContext());
                                Intent i = new Intent(MainActivity.this, LoginPage.class);
                                // finish() removes the dashboard, so Back from the login page does
                                // not return here.
                                finish();
                                startActivity(i);
                            }})
                        .setNegativeButton("No", null).show();

            }
        });
        // The bell opens NotificationActivity directly, without the spin animation used by the
        // tiles.
        notification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, NotificationActivity.class);
                startActivity(i);
            }
        });

        // Decides whether to fetch EMIs: with no stored day, or a stored day that differs from
        // today, EmiDueList runs. Example: if the stored string equals today's yyyy-MM-dd string,
        // both parse to the same Date, compareTo gives 0, and the cached count is shown without a
        // request.
        currentDateandTime = sdf.format(new Date());
        lastDateandTime = MySharedPrefs.getStringValue(MySharedPrefs.CurrentDate, "", getApplicationContext());
        if (!lastDateandTime.isEmpty()) {

            try {
                if (sdf.parse(currentDateandTime).compareTo(sdf.parse(lastDateandTime)) == 0) {
                    Log.e("Date : ", "Not Call");
                    String emiCount = MySharedPrefs.getStringValue(MySharedPrefs.EMI_COUNT, "0", getApplicationContext());
                    notificationBagIcon.setText(emiCount);
                } else {
                    Log.e("Date : ", "Call");
                    EmiDueList();
                }
            }catch (Exception e){
                // An unparsable stored day shows 0 and skips the fetch.
                notificationBagIcon.setText("0");
            }


        } else {
            // No stored day, as after a logout from the icon or on first run, always starts the
            // fetch.
            EmiDueList();
        }

        //Autoupdate Get Instance
        playstoreAutoUpdate();
    }

    /**
     * Creates the manager, requests update info once, and registers the install-state listener
     * before attaching the success callback; any exception is only logged, and appUpdateManager
     * may then stay null.
     */
    private void playstoreAutoUpdate() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateManager.registerListener(listener);
            addUpdateInfoListener();
        } catch (Exception ex) {
            Log.e("Exception 2 : ", ex.getMessage());
        }
    }

    private void addUpdateInfoListener() {
        try {
            // Starts the flexible flow with request code 100, answered in onActivityResult, when
            // an update is available and flexible updates are allowed, or when a
            // developer-triggered update is already in progress; other availability states do
            // nothing.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 100);
                    } catch (Exception ex) {
                        Log.e("Exception 1 : ", ex.getMessage());
                    }
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 100);
                    } catch (Exception ex) {
                        Log.e("Exception 1 : ", ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            // Catches the failure when appUpdateInfoTask was never set because playstoreAutoUpdate
            // threw first.
            Log.e("Exception 3 : ", ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters the install listener so the update manager stops calling into this
            // destroyed activity; the null check covers a failed manager creation.
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(listener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Field initialised when the activity is constructed and registered in playstoreAutoUpdate.
     * DOWNLOADED offers the Install Snackbar, INSTALLED and FAILED unregister it, and each handled
     * state shows two toasts; other states are ignored.
     */
    InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                Toast.makeText(getApplicationContext(), "installStatus - " + state.installStatus(), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "DOWNLOADED", Toast.LENGTH_LONG).show();
                popupSnackbarForCompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                Toast.makeText(getApplicationContext(), "installStatus - " + state.installStatus(), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "INSTALLED", Toast.LENGTH_LONG).show();
                if (appUpdateManager != null) {
                    // Here this refers to the same object as the listener field, so both
                    // unregister calls remove the one registration.
                    appUpdateManager.unregisterListener(this);
                }
            } else if (state.installStatus() == InstallStatus.INSTALLING) {
                Toast.makeText(getApplicationContext(), "installStatus - " + state.installStatus(), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "INSTALLING", Toast.LENGTH_LONG).show();
            } else if (state.installStatus() == InstallStatus.FAILED) {
                Toast.makeText(getApplicationContext(), "installStatus - " + state.installStatus(), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "FAILED", Toast.LENGTH_LONG).show();
                if (appUpdateManager != null) {
                    appUpdateManager.unregisterListener(listener);
                }
            }
        }
    };

    private void popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps the prompt visible until the user acts; the anchor view must
        // carry the MainLayout id in activity_main.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.MainLayout), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Snackbar on my activity if the update in the background has completed.
                if (appUpdateManager != null) {
                    // completeUpdate installs the downloaded flexible update, which restarts the
                    // app.
                    appUpdateManager.completeUpdate();
                }
            }
        });
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_green_dark));
        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 matches the request code given to startUpdateFlowForResult; any result other than
        // RESULT_OK, such as the user declining, shows the failure toast.
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Auto Update Failed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Auto Update Success", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the retailer id on the main thread before the task starts; the task sends it as
     * retailer_id, and an absent id is sent as an empty string.
     */
    private void EmiDueList() {
        retail_id = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", MainActivity.this);
        new EmiDueListTask().execute();
    }


    public void checkAllNecessaryPermissions() {
        // Collects only the permissions not yet granted; when nothing is missing, no dialog
        // appears and onRequestPermissionsResult is not called.
        ArrayList<String> permToRequest = new ArrayList<>();
        for (String perm : allReqPermissions) {
            if (isPermissionMissing(perm)) {
                permToRequest.add(perm);
            }
        }
        if (permToRequest.size() > 0)
            ActivityCompat.requestPermissions(this, permToRequest
                    .toArray(new String[]{}), PERMISSIONS_REQUEST_CODE_1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]
            permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_1: {
                // Rechecks every permission instead of reading grantResults, so a partial grant
                // still shows the toast.
                if (!checkPermissionsGranted()) {
                    Toast.makeText(getApplicationContext(), "You have not granted all necessary permissions for to function properly. Grant permissions from settings afterwards.",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean checkPermissionsGranted() {

        for (String perm : allReqPermissions) {
            if (isPermissionMissing(perm))
                return false;
        }
        return true;
    }

    /**
     * Anything other than PERMISSION_GRANTED counts as missing.
     */
    private boolean isPermissionMissing(String perm) {
        return (ActivityCompat.checkSelfPermission(getApplicationContext(), perm)) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the screen matching the clicked item's tag
     */

    @Override
    public void onItemClick(View view) {
        // The clicked view must carry a tag, because a null tag throws NullPointerException at
        // toString. The tag text is compared with string resources in the current locale, and a
        // tag matching none of them does nothing.
        String item_name = view.getTag().toString().isEmpty() ? "" : view.getTag().toString();
        if (item_name.equals(getResources().getString(R.string.retailer_finance))) {
            Intent intent = new Intent(this, RetailerFinanceActivity.class);
            startActivity(intent);
        } else if (item_name.equals(getResources().getString(R.string.qr_code))) {
            Intent intent = new Intent(this, Activity_QR_Code.class);
            startActivity(intent);
        } else if (item_name.equals(getResources().getString(R.string.profile))) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        } else if (item_name.equals(getResources().getString(R.string.change_password))) {
            Intent intent = new Intent(this, ChangePassword.class);
            startActivity(intent);
        } else if (item_name.equals(getResources().getString(R.string.help))) {
            Intent intent = new Intent(this, Help.class);
            startActivity(intent);
        } else if (item_name.equals(getResources().getString(R.string.logout))) {
            // This logout path clears the same keys as the logout icon except EMI_COUNT, which
            // keeps its last value.
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.app_icon_keygen)
                    .setTitle("Logout!")
                    .setMessage("Are you sure you want to logout?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MySharedPrefs.setStringValue(MySharedPrefs.GENERATECODE, "", MainActivity.this);
                            MySharedPrefs.setStringValue(MySharedPrefs.available_pts, "", MainActivity.this);
                            MySharedPrefs.setStringValue(MySharedPrefs.userid, "", MainActivity.this);
                            MySharedPrefs.setStringValue(MySharedPrefs.CurrentDate, "", MainActivity.this);

                            Intent i = new Intent(MainActivity.this, LoginPage.class);
                            finish();
                            startActivity(i);
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    /**
     * RefreshCodeTask to show Values(Post API)
     */
    public class RefreshCodeTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Remains null when the post throws before assignment, so doInBackground then returns
         * null.
         */
        private JSONObject json;

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                // Posts the stored user id as username to getBalanceCredits; a null response makes
                // the log call throw, and that exception is only printed.
                String serviceUrl = CommonUtils.BASE_URL + "getBalanceCredits";
                List<NameValuePair> params_new = new ArrayList<NameValuePair>();
                params_new.add(new BasicNameValuePair("username", MySharedPrefs.getStringValue(MySharedPrefs.userid, "", MainActivity.this)));
                json = RestJsonClient.post(serviceUrl, params_new);
                Log.e("Response", json.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Updates the balance only for a success response, compared ignoring case. Example:
            // response success with available_pts 120 shows 120; any other response leaves the old
            // text, and a missing available_pts throws JSONException, which is caught.
            if (json != null && json.has("response")) {

                try {
                    if (json.getString("response").equalsIgnoreCase("success")) {
                        Log.e("Balnce", "onPostExecute: " + json.getString("available_pts"));
                        balance.setText(json.getString("available_pts"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * EmiDueList Api Call
     */

    public class EmiDueListTask extends AsyncTask<String, String, JSONObject> {
        JSONObject json;

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> params_new = new ArrayList<NameValuePair>();
                params_new.add(new BasicNameValuePair("retailer_id", retail_id));
                // emiDueList is used directly as the request URL, while the balance call appends
                // its endpoint name to BASE_URL.
                json = RestJsonClient.post(CommonUtils.emiDueList, params_new);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // A missing response or list key throws JSONException, caught below, leaving the
                // badge and prefs untouched.
                if (json != null && json.getString("response").equalsIgnoreCase("success")) {
                    JSONArray jsonArray = json.getJSONArray("list");
                    // Caches only a non-empty list. Example: three entries store EMI_COUNT 3 and
                    // today as CurrentDate, so later launches that day show 3 without a request;
                    // an empty list stores nothing, so the next onCreate fetches again.
                    if (jsonArray.length() > 0) {
                        MySharedPrefs.setStringValue(MySharedPrefs.CurrentDate, currentDateandTime, getApplicationContext());
                        MySharedPrefs.setStringValue(MySharedPrefs.EMI_COUNT, String.valueOf(jsonArray.length()), getApplicationContext());
                        notificationBagIcon.setText(String.valueOf(jsonArray.length()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
