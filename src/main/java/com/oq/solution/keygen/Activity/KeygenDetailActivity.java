/*
 * Shows one customer device record, with its loan details, to a retailer and sends the retailer's
 * commands for that device to the server. onCreate reads the code, IMEI, installed flag, version
 * and app-lock state from the intent, wires the buttons and starts GetProfileTask. GetProfileTask
 * fills every view, updates the shared state fields (Fl_version, activate_status, app_lock_status,
 * is_fl_installed), rebuilds the options menu and then chains GetSimDetailsTask. Command tasks
 * such as Lock, Unlock, AppLock and DeviceStatus post form parameters through RestJsonClient and
 * reload the profile on success. Software removal runs as a chain: location permissions, a
 * location-settings prompt, a live or cached location fix, then RemoveSoftware. Photo and
 * signature updates run through camera or gallery, rotation and shrinking, upload_pic and finally
 * update_customer_details.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonApi;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.ImageRotator;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LocationListener so that, before Android 8.0, LocationManager can deliver fixes
 * straight to onLocationChanged during software removal; on newer devices the fused-location
 * callback forwards to the same method, so both paths end in uninstall. The AsyncTask subclasses
 * below are inner classes that read this activity's fields on their worker thread and update its
 * views in onPostExecute.
 */
public class KeygenDetailActivity extends AppCompatActivity implements LocationListener {
    /**
     * Detail views filled by GetProfileTask. The text of status doubles as state: the delete,
     * Activate, Deactivate and remove_software handlers decide what to allow by comparing it with
     * "Locked" and "Unlocked", so changing these display strings changes that behaviour.
     */
    private TextView FullName, email,code,used_date,os,phone_mode,imei,mobile_num,status,location, LocationTime,productPrice,EMIMonth, EmiAmount,update_remark,TotalEmiAmount,downPaymeny, restLoanAmount;
    private Button lock,unlock;
    private Toolbar toolbar;
    private ProgressBar pb;
    private CircleImageView profile_imageview;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * ProfileEdit, SignatureEdit, loanEdit and ViewEMIList start hidden; GetProfileTask shows one
     * side of each pair depending on whether the server already holds a profile picture, a
     * signature or a product price.
     */
    private ImageView map_location,remark,share_btn,del_btn,back_button,signatureImage,ViewEMIList,ProfileEdit,SignatureEdit,loanEdit;
    private TextView RateInterest,applock_status, activation_status, sim_details,fl_ver;
    private String url;
    /**
     * code_id and imei_num come from the launching intent and identify the record in nearly every
     * request. Fl_version and app_lock_status start as "0", which reads as a version below 31 and
     * as app lock off; the extras and later the server data overwrite them. If the extras exist
     * but lack a key, getString yields null and the version gates fall into their catch branch.
     */
    private String code_id,imei_num,is_fl_installed, RetailerId,Fl_version="0",app_lock_status="0";
    private LinearLayout AppLockPart,locationPart,ActivationPart;
    /**
     * REMOVESOFTWARE carries the string "true" or "false" rather than a boolean and is set right
     * before Delete or the removal flow starts. locationLink stays empty until GetProfileTask
     * receives a stored latitude.
     */
    private String REMOVESOFTWARE = "",locationLink = "";
    private String retailer_remark ="";
    /**
     * activate_status defaults to "1", so before the first profile load a version 31 or higher
     * menu offers Deactivate rather than Activate. time_reatiler_requested keeps the last
     * non-empty timestamp the server sent.
     */
    private String activate_status = "1",time_reatiler_requested = "";
    private RelativeLayout MainLayout;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Location permissions checked by checkAllNecessaryPermissions before software removal.
     * Holding either one is enough for gpsMethodDialog, getLocation and getLastBestLocation, but
     * checkPermissionsGranted requires both.
     */
    private String[] allReqPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private LocationManager locationManager;
    /**
     * Request codes: 1 resumes software removal after the location permission prompt, 2 returns
     * from the location-settings resolution through onActivityResult rather than
     * onRequestPermissionsResult, 3 resumes sharing after the storage prompt, and 4 resumes the
     * photo choice after the camera prompt.
     */
    private static final int PERMISSIONS_REQUEST_CODE_1 = 1;
    private static final int PERMISSIONS_REQUEST_CODE_2 = 2;
    private static final int PERMISSIONS_REQUEST_CODE_3 = 3;
    private static final int PERMISSIONS_REQUEST_CODE_4 = 4;
    // Android 13 on grants the media permission instead of the storage ones
    private final String[] RWPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The photo flow asks for storage as well as camera, because the capture is written to a file
     * and then re-encoded into a second file by getBitmapFile.
     */
    private final String[] CameraPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
    /**
     * options, optionDialog and chosenItem record the photo-source choice made in selectImage(), so
     * loadChoosePhoto can act on it later, possibly after onRequestPermissionsResult returns.
     * photoFile is the camera's output target created by openCamera, kept in the saved instance
     * state in case the activity is recreated while the camera is open.
     */
    private CharSequence[] options = null;
    private File photoFile = null;
    /**
     * Result codes for onActivityResult. The same numbers are passed as the requestCode of
     * upload_pic and update_customer_details, which use them to pick which image view to refresh
     * after the upload.
     */
    private static final int TAKE_PHOTO_RESULT = 11;
    private static final int CHOOSE_GALLERY_RESULT = 12;
    private String picturePath = null;
    private DialogInterface optionDialog;
    private int chosenItem;
    /**
     * Rotated full-size image from the camera or gallery, set in onActivityResult; getBitmapFile
     * scales a copy for upload and update_customer_details shows it. It is null when ImageRotator
     * throws.
     */
    private Bitmap bitmap = null;
    private RequestOptions requestOptions = new RequestOptions();
    /**
     * handler schedules the 10-second fallback in getLocation; locationReceived becomes true when a
     * live fix reaches onLocationChanged, which tells that fallback to do nothing.
     */
    private Handler handler=new Handler();
    private boolean locationReceived=false;
    /**
     * deviceModel, lat and lng are filled by uninstall_fl and uninstall just before RemoveSoftware
     * reads them on its worker thread; lat and lng are empty strings when no location was found.
     */
    private String deviceModel = "",lat="",lng="";
    private ScrollView SV;
    /**
     * Local path of the signature image returned by Take_Cust_Signature, kept so
     * update_customer_details can display it after a successful upload.
     */
    private String sig_image_path = null;
    private static final int SIGNATURE_RESULT = 13;
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keygen_detail);
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
        // FLAG_SECURE keeps this window out of screenshots and screen recordings. The share
        // feature still works because getBitmapFromView draws the views into its own bitmap
        // instead of capturing the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        FullName = (TextView) findViewById(R.id.FullName);
        email = (TextView) findViewById(R.id.email);
        lock = (Button) findViewById(R.id.lock);
        unlock = (Button) findViewById(R.id.unlock);
        mobile_num  = (TextView) findViewById(R.id.mobile_num);
        pb = (ProgressBar) findViewById(R.id.pb);
        os = (TextView) findViewById(R.id.os);
        phone_mode  = (TextView) findViewById(R.id.phone_mode);
        imei = (TextView) findViewById(R.id.imei);
        code = (TextView) findViewById(R.id.code);
        used_date = (TextView) findViewById(R.id.used_date);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        status = (TextView) findViewById(R.id.status);
        profile_imageview = (CircleImageView) findViewById(R.id.profile_imageview);
        location = (TextView) findViewById(R.id.location);
        locationPart = (LinearLayout) findViewById(R.id.locationPart);
        ActivationPart = (LinearLayout) findViewById(R.id.ActivationPart);
        LocationTime = (TextView) findViewById(R.id.LocationTime);
        map_location = (ImageView) findViewById(R.id.map_location);
        update_remark = (TextView) findViewById(R.id.update_remark);
        remark = (ImageView) findViewById(R.id.remark);
        productPrice = (TextView) findViewById(R.id.productprice);
        EMIMonth = (TextView) findViewById(R.id.EMIMonth);
        EmiAmount = (TextView) findViewById(R.id.EMIAmount);
        restLoanAmount = (TextView) findViewById(R.id.RestLoanAmount);
        TotalEmiAmount = (TextView) findViewById(R.id.TotalEmiAmount);
        downPaymeny = (TextView) findViewById(R.id.downPaymeny);
        signatureImage = (ImageView) findViewById(R.id.signatureImage);
        RateInterest = (TextView) findViewById(R.id.RateInterest);
        AppLockPart  = (LinearLayout) findViewById(R.id.AppLockPart);
        applock_status = (TextView) findViewById(R.id.applock_status);
        sim_details = (TextView) findViewById(R.id.sim_details);
        ViewEMIList  = (ImageView) findViewById(R.id.ViewEMIList);
        ProfileEdit  = (ImageView) findViewById(R.id.ProfileEdit);
        SignatureEdit  = (ImageView) findViewById(R.id.SignatureEdit);
        // The edit icons and the version-dependent parts start hidden; the version gate below and
        // GetProfileTask reveal them.
        ProfileEdit.setVisibility(View.GONE);
        SignatureEdit.setVisibility(View.GONE);
        locationPart.setVisibility(View.GONE);
        ActivationPart.setVisibility(View.GONE);
        activation_status  = (TextView) findViewById(R.id.activation_status);
        MainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
        share_btn = (ImageView) findViewById(R.id.share_btn);
        del_btn = (ImageView) findViewById(R.id.del_btn);
        back_button =(ImageView) findViewById(R.id.back_button);
        fl_ver = (TextView) findViewById(R.id.fl_ver);
        SV = (ScrollView) findViewById(R.id.SV);
        loanEdit = (ImageView) findViewById(R.id.loanEdit);
        loanEdit.setVisibility(View.GONE);
        ViewEMIList.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        // Extras come from the screen that opened this one; when there are none, the fields keep
        // their declared defaults.
        Bundle bn = getIntent().getExtras();
        if (bn != null) {
            code_id = bn.getString("code_id");
            imei_num = bn.getString("imei_no");
            is_fl_installed = bn.getString("is_fl_installed");
            Fl_version = bn.getString("Fl_version");
            app_lock_status = bn.getString("applock_status");
        }

        // Version gate, repeated in onCreateOptionsMenu and GetProfileTask. For Fl_version "30"
        // all three parts are hidden; "31" shows the location and activation parts but not
        // AppLockPart; "32" or higher shows all three. A null or non-numeric value makes parseInt
        // throw and the catch hides all three.
        try{
            if (Integer.parseInt(Fl_version) >= 31) {
                locationPart.setVisibility(View.VISIBLE);
                ActivationPart.setVisibility(View.VISIBLE);
                if (Integer.parseInt(Fl_version) >= 32) {
                    AppLockPart.setVisibility(View.VISIBLE);
                } else {
                    AppLockPart.setVisibility(View.GONE);
                }
            } else {
                locationPart.setVisibility(View.GONE);
                ActivationPart.setVisibility(View.GONE);
                AppLockPart.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            locationPart.setVisibility(View.GONE);
            ActivationPart.setVisibility(View.GONE);
            AppLockPart.setVisibility(View.GONE);
        }
        // Only the exact value "0" (in any case) hides lock and unlock and shows delete; any other
        // value shows lock and unlock and hides delete. GetProfileTask applies the same split once
        // server data arrives.
        if (is_fl_installed.equalsIgnoreCase("0")) {
            lock.setVisibility(View.GONE);
            unlock.setVisibility(View.GONE);
            del_btn.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.VISIBLE);
            unlock.setVisibility(View.VISIBLE);
            del_btn.setVisibility(View.GONE);
        }
        // Read once here and reused by most requests; Unlock alone reads the preference again at
        // request time. An absent preference yields the empty string.
        RetailerId = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", KeygenDetailActivity.this);
        // The first load runs only when CommonMethod reports a connection; otherwise only a toast
        // appears and the screen stays empty until the user pulls to refresh.
        if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
            new GetProfileTask().execute();
        } else {
            Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
        }

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.black));
        // Pull to refresh starts GetProfileTask without a connectivity check; its onPostExecute
        // stops the refresh spinner whether or not the request succeeded.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetProfileTask().execute();
            }
        });

        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this and the other confirmation dialogs of this activity, "No" sits on the
                // positive button and "Yes" on the negative one, so the request is always started
                // from the negative-button handler. Lock then reloads the profile itself on
                // success.
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                        .setMessage( "Are you sure you want to Lock?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                    new Lock(KeygenDetailActivity.this).execute();
                                } else {
                                    Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } ).show();
            }
        });
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                        .setMessage( "Are you sure you want to Unlock?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                    new Unlock(KeygenDetailActivity.this).execute();
                                } else {
                                    Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } ).show();
            }
        });
        // Obtained here, before any handler can reach checkAllNecessaryPermissions, getLocation or
        // getLastBestLocation, which all use it without a null check.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes ahead only when the status text is neither "Locked" nor
                // "Unlocked", for example "Software Removed", or still empty before the first
                // load. In that case Delete runs with "false", which closes the activity on
                // success instead of starting software removal.
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                        .setMessage( "Are you sure you want to Delete?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the status text that the branches below base their
                                // decision on.
                                Toast.makeText( KeygenDetailActivity.this, "status:"+status.getText().toString(), Toast.LENGTH_SHORT ).show();
                                if (status.getText().toString().equalsIgnoreCase("Locked")) {
                                    new AlertDialog.Builder( KeygenDetailActivity.this )
                                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                                            .setMessage( "Please Unlock device then try to Delete" )
                                            .setCancelable( false )
                                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            } ).show();
                                } else if (status.getText().toString().equalsIgnoreCase("Unlocked"))
                                {
                                    new AlertDialog.Builder( KeygenDetailActivity.this )
                                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                                            .setMessage( "Please Remove Software from Customer Device then try to Delete" )
                                            .setCancelable( false )
                                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            } ).show();
                                }
                                else {
                                    REMOVESOFTWARE = "false";
                                    new Delete(KeygenDetailActivity.this,REMOVESOFTWARE).execute();
                                }

                                dialog.dismiss();
                            }
                        } ).show();
            }
        });

        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes leads to checkRWPermissions, which either shares at once or asks for storage
                // access and continues in onRequestPermissionsResult under code 3.
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.ic_share ).setTitle( "Share Customer Data to Admin!" )
                        .setMessage( "Are you sure you want Share Customer Data to Admin?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkRWPermissions();
                            }
                        } ).show();

            }
        });

        map_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no arguments String.format returns locationLink unchanged as long as it
                // holds no format specifiers; GetProfileTask builds it as a maps place link from
                // latitude and longitude.
                String mapUrl = String.format(Locale.ENGLISH, locationLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                // The first attempt targets the maps app package only. If no activity handles it,
                // startActivity throws and the link is retried with any handler; only when that
                // also fails is the install hint shown.
                intent.setPackage("com.google.android.apps.maps");
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    try {
                        // Google Maps not installed, let any app open the link
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                        startActivity(intent1);
                    } catch (Exception ex2) {

                        Toast.makeText(KeygenDetailActivity.this, getString(R.string.InstallMap), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        remark.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The remark dialog is prefilled with the current remark. Saving requires
                // non-empty text and posts it through UpdateRemark; the displayed remark itself
                // changes only when GetProfileTask runs again.
                AlertDialog.Builder builder = new AlertDialog.Builder(KeygenDetailActivity.this);
                View viewInflated = getLayoutInflater().inflate(R.layout.dialog_update_remark, null);
                builder.setView(viewInflated);
                builder.setCancelable(false);
                final AlertDialog alertDialog1 = builder.create();
                alertDialog1.show();
                final Button button = viewInflated.findViewById(R.id.btn_save);
                final TextInputEditText input = viewInflated.findViewById(R.id.editText_remark);

                if (!update_remark.getText().toString().isEmpty()) {
                    input.setText(update_remark.getText().toString());
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final  String remark = input.getText().toString();
                        if (!remark.isEmpty()){
                            new UpdateRemark().execute(remark);
                            alertDialog1.dismiss();
                        }else {
                            Toast.makeText(getApplicationContext(),"Required Remark", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Button btnCancel = viewInflated.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog1.dismiss();
                    }
                } );
                alertDialog1.show();
            }
        });

        // Only visible after GetProfileTask finds a product price; EmiDetailActivity receives just
        // code_id.
        ViewEMIList.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getApplicationContext(), EmiDetailActivity.class );
                intent.putExtra( "code_id",code_id );
                startActivity( intent );
            }
        } );

        ProfileEdit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reachable only when the server has no profile picture, since GetProfileTask
                // hides this icon otherwise.
                selectImage();
            }
        } );

        SignatureEdit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Take_Cust_Signature is expected to return the saved file path in the
                // "SignatureImagePath" extra, which onActivityResult reads under SIGNATURE_RESULT.
                Intent intent= new Intent( KeygenDetailActivity.this, Take_Cust_Signature.class );
                startActivityForResult( intent,SIGNATURE_RESULT );
            }
        } );

        loanEdit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown only when the server has no product price. The loan form opens in edit
                // mode keyed by code_id under the name "code_number"; no result is awaited, so
                // this screen shows the new values only after a refresh.
                Intent intent= new Intent( KeygenDetailActivity.this, Cust_Info_Collection.class );
                intent.putExtra( "isEdit",true );
                intent.putExtra( "code_number",code_id );
                startActivity( intent );
            }
        } );
    }

    /**
     * Collects only the storage permissions not yet granted. If none are missing the screenshot is
     * shared immediately; otherwise only the missing ones are requested under code 3 and sharing
     * resumes in onRequestPermissionsResult.
     */
    private void checkRWPermissions() {
        ArrayList<String> neededPermissions = new ArrayList<>();
        for (String permission : RWPermissions) {
            if (!checkPermission(permission)) {
                neededPermissions.add(permission);
            }
        }
        if (!(neededPermissions.size() > 0)) {
            shareCustomerDetails();
        } else {
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[]{}),
                    PERMISSIONS_REQUEST_CODE_3);
        }
    }

    /**
     * Renders the ScrollView's first child at its full laid-out height, so rows scrolled off
     * screen are included, stores the image in the shared MediaStore under a random UUID name and
     * offers it through a share chooser. Any exception on the way, from bitmap creation to
     * starting the chooser, ends in the same toast.
     */
    private void shareCustomerDetails() {
        try {
            // Arguments go in height, width order to match getBitmapFromView's signature. A child
            // with zero height or width makes Bitmap.createBitmap throw, which the catch turns
            // into the toast.
            Bitmap screenshot = getBitmapFromView(SV, SV.getChildAt(0).getHeight(),SV.getChildAt(0).getWidth());
            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(),
                    screenshot, UUID.randomUUID().toString() + ".png", "drawing"));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_SUBJECT, "Share Customer Details");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share Customer Details"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "Share App not Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Paints the view's background first, or solid white when it has none, so areas the view
     * leaves transparent come out white; the view is then drawn on top. Width and height must both
     * be positive.
     */
    private Bitmap getBitmapFromView(View view, int height,int width) {
        Bitmap bitmap = Bitmap.createBitmap ( width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }   else{
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Runs on first creation and again after each invalidateOptionsMenu from GetProfileTask, so
     * item visibility follows the latest Fl_version, activate_status, app_lock_status and
     * is_fl_installed. When is_fl_installed is "0" nothing is inflated and the toolbar has no
     * actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!is_fl_installed.equalsIgnoreCase("0"))
            {
                getMenuInflater().inflate( R.menu.keygen_detail_menu, menu );
                MenuItem location = menu.findItem( R.id.location );
                MenuItem simDetailsItem = menu.findItem( R.id.GetSimDetails );
                MenuItem app_lock = menu.findItem( R.id.AppLock );
                MenuItem app_unlock = menu.findItem( R.id.AppUnlock );
                MenuItem Activate = menu.findItem( R.id.Activate );
                MenuItem Deactivate = menu.findItem( R.id.Deactivate );
                MenuItem remove_software = menu.findItem(R.id.remove_software);

                try{
                    // Example: Fl_version "31" with activate_status "0" shows Activate and
                    // remove_software and hides Deactivate and both app-lock items; with
                    // activate_status "1" it shows Deactivate and hides Activate and
                    // remove_software. At "32" the app-lock pair follows app_lock_status: "1"
                    // shows App Unlock, anything else shows App Lock.
                    if(Integer.parseInt(Fl_version) >=31){
                        if (activate_status.equals("0")) {
                            Activate.setVisible( true );
                            Deactivate.setVisible( false );
                            remove_software.setVisible( true );
                        } else {
                            Activate.setVisible( false );
                            Deactivate.setVisible( true );
                            remove_software.setVisible( false );
                        }
                        if(Integer.parseInt(Fl_version) >= 32 ){
                            if (app_lock_status.equalsIgnoreCase("1")) {
                                app_lock.setVisible( false );
                                app_unlock.setVisible( true );
                            } else {
                                app_lock.setVisible( true );
                                app_unlock.setVisible( false );
                            }
                        } else {
                            app_lock.setVisible( false );
                            app_unlock.setVisible( false );
                        }
                    }else{
                        // Below version 31 the location, app-lock and activation items are hidden,
                        // while GetSimDetails, emi_due_alert and remove_software keep whatever
                        // visibility the menu resource gives them.
                        location.setVisible( false );
                        app_lock.setVisible( false );
                        app_unlock.setVisible( false );
                        Activate.setVisible( false );
                        Deactivate.setVisible( false );
                    }

                }catch (Exception ex){
                    // A null or non-numeric Fl_version lands here and hides the same items as the
                    // below-31 branch.
                    app_lock.setVisible( false );
                    app_unlock.setVisible( false );
                    location.setVisible( false );
                    Activate.setVisible( false );
                    Deactivate.setVisible( false );
                }

            }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.GetSimDetails:
                // Asks the server for the device status; DeviceStatus reloads the profile on
                // success, so new SIM details come in through the chained GetSimDetailsTask.
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "Get Sim Details!" )
                        .setMessage( "Are you sure you want Sim Details?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                    new DeviceStatus(KeygenDetailActivity.this).execute();
                                } else {
                                    Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } ).show();
                break;
            case R.id.location:
                // Sent without a confirmation or connectivity check; GetLocation only shows the
                // server message, and the new coordinates appear on the next profile reload.
                new GetLocation(KeygenDetailActivity.this).execute();
                break;
            case R.id.AppLock:
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "App Lock!" )
                        .setMessage( "Are you sure you want to Lock Apps?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                    // AppLock is sent "YES" to lock apps and "NO" to unlock them;
                                    // it reloads the profile on success.
                                    new AppLock(KeygenDetailActivity.this,"YES").execute();
                                } else {
                                    Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } ).show();
                break;
            case R.id.AppUnlock:
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "App Unlock!" )
                        .setMessage( "Are you sure you want to Unlock Apps?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                    new AppLock(KeygenDetailActivity.this,"NO").execute();
                                } else {
                                    Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        } ).show();
                break;
            case R.id.Activate:
                // Activation and deactivation are refused while the status text reads "Locked";
                // otherwise both run Activate, with "YES" or "NO".
                if (status.getText().toString().equalsIgnoreCase("Locked")) {
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                            .setMessage( "Please Unlock device then try to Activate" )
                            .setCancelable( false )
                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } ).show();
                } else {
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.bell ).setTitle( "Activate OQ Secure EMI!" )
                            .setMessage( "Are you sure you want to Activate OQ Secure EMI?" )
                            .setCancelable( false )
                            .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } )
                            .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                        new Activate(KeygenDetailActivity.this, "YES").execute();
                                    } else {
                                        Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }
                            } ).show();
                }
                break;
            case R.id.Deactivate:
                if (status.getText().toString().equalsIgnoreCase("Locked")) {
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                            .setMessage( "Please Unlock device then try to Deactivate" )
                            .setCancelable( false )
                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } ).show();
                } else {
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.bell ).setTitle( "Deactivate OR Secure EMI!" )
                            .setMessage( "Are you sure you want to Deactivate OR Secure EMI?" )
                            .setCancelable( false )
                            .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } )
                            .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                                        new Activate(KeygenDetailActivity.this, "NO").execute();
                                    } else {
                                        Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }
                            } ).show();
                }
                break;
            case R.id.emi_due_alert:
                // From version 31 a dialog collects the remaining due amount; older versions, and a
                // null or non-numeric Fl_version as in the other version gates, send the alert
                // with a null amount after a plain confirmation.
                boolean newerVersion;
                try {
                    newerVersion = Integer.parseInt(Fl_version) >= 31;
                } catch (NumberFormatException e) {
                    newerVersion = false;
                }
                if(newerVersion){
                    AlertDialog.Builder builder = new AlertDialog.Builder(KeygenDetailActivity.this);
                    View viewInflated = getLayoutInflater().inflate(R.layout.dialog_remark, null);
                    builder.setView(viewInflated);
                    builder.setCancelable(false);
                    final AlertDialog alertDialog1 = builder.create();
                    alertDialog1.show();
                    final Button button = viewInflated.findViewById(R.id.btn_save);
                    final TextView dueAmountInput = viewInflated.findViewById(R.id.editText_emiAmount);

                    if (!EmiAmount.getText().toString().isEmpty()) {
                        dueAmountInput.setText(EmiAmount.getText().toString());
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Turns the typed text into the amount that is sent: empty text or a
                            // value not above zero becomes "", other numbers are sent as typed and
                            // text that is not a number (such as ".") is refused.
                            // Example: "1500" is sent as "1500", while "0" and "-5" both become
                            // "".
                            final  String amountText = dueAmountInput.getText().toString();
                            String RemainingDue = "";
                            try {
                                if(amountText.isEmpty()){
                                    RemainingDue = "";
                                }
                                else if (Double.parseDouble(amountText)  <= 0){
                                    RemainingDue = "";
                                }else {
                                    RemainingDue = amountText;
                                }
                            } catch (NumberFormatException e) {
                                Toast.makeText(KeygenDetailActivity.this, "Please Enter Correct Amount", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            alertDialog1.dismiss();
                            CommonApi commonApi = new CommonApi();
                            // Identifies the device by the displayed code text, which
                            // GetProfileTask filled from code_name, not by code_id. No
                            // connectivity check is made on this path; CommonApi receives pb so it
                            // can show progress.
                            commonApi.sendAlert(KeygenDetailActivity.this, pb, code.getText().toString() ,RemainingDue);
                        }
                    });
                    Button btnCancel = viewInflated.findViewById(R.id.btn_cancel);
                    btnCancel.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog1.dismiss();
                        }
                    } );
                    alertDialog1.show();
                }else{
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.bell ).setTitle( "EMI Due Alert!" )
                            .setMessage( "Do you want to send EMI Due Alert?" )
                            .setCancelable( false )
                            .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } )
                            .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {

                                        CommonApi commonApi = new CommonApi();
                                        commonApi.sendAlert(KeygenDetailActivity.this, pb, code.getText().toString() ,null);

                                    } else {
                                        Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.dismiss();
                                }
                            } ).show();
                }


                break;
            case R.id.remove_software:
                // Removal is refused while the status text reads "Locked". Otherwise
                // REMOVESOFTWARE becomes "true" and the flow continues with location permissions,
                // the location-settings prompt, a location fix and finally RemoveSoftware.
                new AlertDialog.Builder( KeygenDetailActivity.this )
                        .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                        .setMessage( "Are you sure you want to Remove Software from customer device?" )
                        .setCancelable( false )
                        .setPositiveButton( "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        } )
                        .setNegativeButton( "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (status.getText().toString().equalsIgnoreCase("Locked")) {
                                    new AlertDialog.Builder( KeygenDetailActivity.this )
                                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                                            .setMessage( "Please first Unlock the device then try to Delete" )
                                            .setCancelable( false )
                                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            } ).show();
                                }
                                else
                                {
                                    REMOVESOFTWARE = "true";
                                    if (REMOVESOFTWARE.equalsIgnoreCase("true")) {
                                        verifyPermission();
                                    } else {
                                        finish();
                                    }

                                }

                                dialog.dismiss();

                            }
                        } ).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single entry point for the removal flow; it delegates to checkAllNecessaryPermissions.
     */
    private void verifyPermission() {
        checkAllNecessaryPermissions();
    }

    /**
     * Same pattern as checkRWPermissions, with code 4. Every option of the photo dialog, Cancel
     * included, passes through this check before loadChoosePhoto acts on it.
     */
    public void checkCameraPermissions() {
        ArrayList<String> neededPermissions = new ArrayList<>();
        for (String permission : CameraPermissions) {
            if (!checkPermission(permission)) {
                neededPermissions.add(permission);
            }
        }
        if (!(neededPermissions.size() > 0)) {
            loadChoosePhoto();
        } else {
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[]{}),
                    PERMISSIONS_REQUEST_CODE_4);
        }
    }

    /**
     * Stores the dialog and the tapped index in fields instead of acting right away, because a
     * permission prompt may come first and loadChoosePhoto then runs from
     * onRequestPermissionsResult.
     */
    private void selectImage() {
        options = new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Profile Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                optionDialog = dialog;
                chosenItem = item;
                checkCameraPermissions();
            }
        });
        builder.show();
    }
    private void loadChoosePhoto() {
        // Dispatches by label text. The Cancel branch compares with the R.string.Cancel resource,
        // so it matches only while that resource reads the same as the label stored in options.
        if (options[chosenItem].equals("Take Photo")) {
            openCamera();
        } else if (options[chosenItem].equals("Choose from Gallery")) {
            loadGallery();
        } else if (options[chosenItem].equals(getResources().getString(R.string.Cancel))) {
            optionDialog.dismiss();
        }
    }
    /**
     * Creates the target file first and passes its FileProvider URI as EXTRA_OUTPUT, so the camera
     * writes the full image to photoFile, which onActivityResult reads under TAKE_PHOTO_RESULT.
     * Any failure, whether creating the file, building the URI or finding a camera app, shows a
     * toast and falls back to the gallery picker.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            photoFile = createImageFile();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    CommonUtils.fileprovider, photoFile));
            startActivityForResult(cameraIntent, TAKE_PHOTO_RESULT);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TakePhotoNotAvailable),
                    Toast.LENGTH_LONG).show();
            loadGallery();
        }
    }
    private void loadGallery() {
        // Picks an existing image from external media; the chosen content URI comes back under
        // CHOOSE_GALLERY_RESULT.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CHOOSE_GALLERY_RESULT);
    }
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Builds a name such as "JPEG_<yyyyMMdd_HHmmss>_.jpg" from the current time, so two
        // captures within the same second share a name. On Android 11 (API 30) and later the file
        // goes to the public Pictures folder, before that to the app's external cache.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File imageFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + imageFileName + ".jpg");
        } else {
            imageFile = new File(getExternalCacheDir() + File.separator + imageFileName + ".jpg");
        }

        // Creates an empty file so FileProvider can map it; the boolean result is ignored, so an
        // existing file with the same name is reused. picturePath records where the capture will
        // land.
        imageFile.createNewFile();
        picturePath = imageFile.getAbsolutePath();
        return imageFile;
    }


    /**
     * With both location permissions granted, a disabled network provider sends the user to
     * gpsMethodDialog and an enabled one starts removal directly. Otherwise only the missing
     * permissions are requested under code 1, and the same check repeats in
     * onRequestPermissionsResult.
     */
    public void checkAllNecessaryPermissions() {
        ArrayList<String> neededPermissions = new ArrayList<>();
        for (String permission : allReqPermissions) {
            if (!checkPermission(permission)) {
                neededPermissions.add(permission);
            }
        }
        if (!(neededPermissions.size() > 0)) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                gpsMethodDialog();
            } else {
                uninstall_fl();
            }
        } else {
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[]{}),
                    PERMISSIONS_REQUEST_CODE_1);
        }
    }

    private boolean checkPermission(String permission) {
        int result = ActivityCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case re-checks with checkSelfPermission instead of reading grantResults, so a
        // prompt that grants only part of a set counts as refused. Location-settings results (code
        // 2) never arrive here; they come through onActivityResult.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_1:
                if (!checkPermissionsGranted(allReqPermissions)) {
                    Toast.makeText(getApplicationContext(), R.string.deviceLocation, Toast.LENGTH_LONG).show();
                } else {
                    // Mirrors the granted branch of checkAllNecessaryPermissions so the removal
                    // flow resumes where it stopped.
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        gpsMethodDialog();
                    } else {
                        uninstall_fl();
                    }

                }
                break;
            case PERMISSIONS_REQUEST_CODE_3:
                if (!checkPermissionsGranted(RWPermissions)) {
                    Toast.makeText(getApplicationContext(), "Storage Permission Required", Toast.LENGTH_LONG).show();
                } else {
                    shareCustomerDetails();
                }
                break;
            case PERMISSIONS_REQUEST_CODE_4:
                if (!checkPermissionsGranted(CameraPermissions)) {
                    Toast.makeText(getApplicationContext(), "Camera Permission Required", Toast.LENGTH_LONG).show();
                } else {
                    loadChoosePhoto();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    public boolean checkPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Shows the system prompt to turn on high-accuracy location and returns silently without
     * either location permission. When the settings are already satisfied removal continues at
     * once; otherwise it continues only through the resolution prompt, whose answer reaches
     * onActivityResult under code 2. Other status codes end the flow without a message.
     */
    private void gpsMethodDialog() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        //This task is to check whether the gps is turned on or not.
        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this)
                        .checkLocationSettings(builder.build());

        // This listener is called when gps task is completed.
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // GPS is already on: go on with the removal.
                    uninstall_fl();
                } catch (ApiException exception) {
                    //GPS is turned off.
                    switch (exception.getStatusCode()) {
                        // Only a resolvable error can show the system dialog; if sending its
                        // intent fails, the flow stops without a message.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult().
                                resolvable.startResolutionForResult(KeygenDetailActivity.this, PERMISSIONS_REQUEST_CODE_2);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                    }
                }
            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first so the base activity still sees every result; the switch then
        // routes by request code.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_2:
                // Accepting the location-settings prompt resumes removal; declining shows a toast
                // and ends the flow, which the user restarts from the menu.
                if (resultCode == RESULT_OK) {
                    uninstall_fl();
                } else {
                    Toast.makeText(this, R.string.location, Toast.LENGTH_SHORT).show();
                }
                break;
            case TAKE_PHOTO_RESULT:
                if (resultCode == RESULT_OK) {
                    // Rotates the captured file via ImageRotator, re-encodes a small copy with
                    // getBitmapFile and uploads it only if that file exists. When rotation throws,
                    // bitmap is null, getBitmapFile's catch returns null and nothing is uploaded.
                    picturePath = photoFile.getAbsolutePath();
                    ImageRotator rotater = new ImageRotator();
                    try {
                        bitmap = rotater.rotateImage(picturePath);
                    } catch (IOException e) {
                        bitmap = null;
                    }
                    File file = getBitmapFile();
                    if (file != null) {
                        if (file.exists()){
                            // The photo goes in as customer_pic, the first constructor argument;
                            // the requestCode tells update_customer_details to refresh the profile
                            // view.
                            new upload_pic(file,null,TAKE_PHOTO_RESULT).execute(  );
                        }
                    }
                }
                break;
            case CHOOSE_GALLERY_RESULT:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Resolves the picked URI to a file path through the MediaStore DATA
                        // column, then follows the same rotate, shrink and upload steps as the
                        // camera branch. The cursor is closed after the upload task has started,
                        // once the path is already held in picturePath.
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        if (selectedImage != null) {
                            Cursor cursor = getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                picturePath = cursor.getString(columnIndex);
                                ImageRotator rotater = new ImageRotator();
                                try {
                                    bitmap = rotater.rotateImage(picturePath);
                                } catch (IOException e) {
                                    bitmap = null;
                                }
                                File file = getBitmapFile();
                                if (file != null) {
                                    if (file.exists()){
                                        new upload_pic(file,null,CHOOSE_GALLERY_RESULT).execute(  );
                                    }
                                }
                                cursor.close();
                            }
                        }
                    }
                }
                break;
            case SIGNATURE_RESULT:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The signature file is uploaded as it is, without the shrink step used
                        // for photos, and only when it exists.
                        sig_image_path = data.getStringExtra( "SignatureImagePath" );
                        File file = new File( sig_image_path );
                        if (file.exists()) {
                            // Passes the signature as the second file, so upload_pic fills the
                            // "signature" key and leaves "profile_pic" empty.
                            new upload_pic( null, file,SIGNATURE_RESULT ).execute();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Scales bitmap to exactly 200 by 300 pixels whatever its shape and writes it as JPEG at
     * quality 40 into a new time-stamped file, placed by the same rule as createImageFile.
     * Example: a 3000 by 4000 image gets factors 200/3000 ≈ 0.067 and 300/4000 = 0.075, giving 200
     * by 300. A null bitmap throws at getWidth before imageFile is assigned, so the method
     * returns null; a later failure, such as a write that did not finish, also returns null.
     */
    @SuppressLint("SimpleDateFormat")
    public File getBitmapFile() {
        File imageFile = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(((float) 200) / width, ((float) 300) / height);
            // scaled copy for upload; the field keeps the full image for display
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        + File.separator + imageFileName + ".jpg");
            } else {
                imageFile = new File(getExternalCacheDir() + File.separator + imageFileName + ".jpg");
            }

            imageFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(imageFile);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            imageFile = null;
        }


        return imageFile;
    }

    //////////////////////uninstall fl //////////////////////
    LocationCallback locationCallback = new LocationCallback() {
        // Forwards the newest fix from the fused provider to onLocationChanged, so the Android
        // 8.0+ path and the LocationManager path end in the same handler.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };
    /**
     * Starts a one-shot location lookup for software removal. Without either location permission
     * it goes straight to lastLocation, which then finds no location and sends empty coordinates.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            lastLocation(); return;
        }
        // From Android 8.0 the fused provider delivers high-accuracy fixes to locationCallback; a
        // null looper makes callbacks run on the calling thread, here the main thread. The
        // settings check result is not used. Before 8.0, LocationManager updates come from the
        // network provider when enabled, otherwise GPS, with 1 ms and 1 m as minimum interval and
        // distance, delivered to this activity as LocationListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            LocationSettingsRequest mLocationSettingsRequest = builder.build();
            SettingsClient mSettingsClient = LocationServices.getSettingsClient(getApplicationContext());
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest);
            mFusedLocationClient = new FusedLocationProviderClient(getApplicationContext());
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
        } else {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, KeygenDetailActivity.this);
            else
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, KeygenDetailActivity.this);
        }
        // Cleared before arming the timeout so a locationReceived left over from an earlier removal
        // attempt cannot suppress this attempt's fallback.
        locationReceived=false;
        // fall back to the last known location if no update arrives in time
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10,000 ms after the lookup started; a fix delivered in the meantime has set
                // locationReceived, and this check then skips the fallback.
                if (!locationReceived) {
                    lastLocation();
                }
            }
        },10000);
    }
    /**
     * Fallback path: takes the newest cached fix, or null, and hands it to uninstall, which sends
     * the request with empty coordinates when it is null.
     */
    private void lastLocation() {
        Location result = getLastBestLocation();
        uninstall(result);
    }
    /**
     * Chooses between the cached GPS and network fixes by timestamp. Example: GPS at 5000 ms and
     * network at 3000 ms gives 2000 > 0, so GPS wins; equal times, or no GPS fix, return the
     * network fix, which may be null. With only a GPS fix, its positive time beats the 0 used for
     * the missing network fix. Without permission, or on any exception, the result is null.
     */
    @SuppressLint("MissingPermission")
    private Location getLastBestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            long GPSLocationTime = 0;
            if (gpsLocation != null) {
                GPSLocationTime = gpsLocation.getTime();
            }
            long NetLocationTime = 0;
            if (networkLocation != null) {
                NetLocationTime = networkLocation.getTime();
            }
            if (0 < GPSLocationTime - NetLocationTime) {
                return gpsLocation;
            } else {
                return networkLocation;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Starts removal: shows the progress bar, records the device model and begins the location
     * lookup. The request itself is sent later from uninstall, after a fix arrives or the
     * 10-second fallback fires, so the progress bar stays visible across that wait.
     */
    public void uninstall_fl() {
        try {
            pb.setVisibility(View.VISIBLE);
            deviceModel = getDeviceModel();
            getLocation();
        } catch (Exception e) {
            pb.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Stops location updates first, so no further fix re-enters this method and sends a second
     * removal request, then stores the coordinates as strings and starts RemoveSoftware.
     */
    private void uninstall(Location location) {


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The same locationCallback instance registered in getLocation is passed here so
                // the fused updates stop; on older devices this activity is removed as listener
                // instead.
                LocationServices.getFusedLocationProviderClient(getApplicationContext())
                        .removeLocationUpdates(locationCallback);
            } else {
                if (locationManager != null)
                    locationManager.removeUpdates(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // lat and lng are fields, so they are set on every call; a null location gives empty
            // strings rather than a pair left from an earlier attempt.
            if (location == null) {
                lat = "";
                lng = "";
            } else {
                lat = String.valueOf(location.getLatitude());
                lng = String.valueOf(location.getLongitude());
            }

            new RemoveSoftware(this).execute();
        } catch (Exception ex) {
            pb.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Entry point for live fixes from either provider path. Setting locationReceived tells the
     * pending 10-second fallback to skip, and any exception from uninstall is only logged.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            locationReceived=true;
            uninstall(location);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Builds a display model name from the build fields. Example: manufacturer "abc" with model
     * "abc One" returns "Abc One", because the model already starts with the manufacturer
     * (compared case-insensitively); manufacturer "abc" with model "X1" returns "Abc X1".
     */
    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character and leaves the rest as it is. Null or empty input
     * returns "", and a string that already starts with an upper-case letter is returned
     * unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Removes this record from the retailer's list by posting code_id, imei_no and retailer_id to
     * CommonUtils.Remove_from_fianacelist. On success the REMOVESOFTWARE string chosen by the
     * caller decides the follow-up: "true" starts the software-removal flow, anything else closes
     * the screen.
     */
    private class Delete extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;
        private String REMOVESOFTWARE;

        public Delete(Context context, String REMOVESOFTWARE) {
            this.context = context;
            this.REMOVESOFTWARE = REMOVESOFTWARE;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add( new BasicNameValuePair( "retailer_id", RetailerId) );
                // Exceptions are only logged, leaving json null; onPostExecute then throws on
                // getString after hiding the progress bar, so the user sees no message. All
                // request tasks in this activity handle failures this way.
                json= RestJsonClient.post( CommonUtils.Remove_from_fianacelist, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                pb.setVisibility(View.GONE);
                // On success the server message is shown before the follow-up runs; a failure
                // keeps the screen open and shows the server message.
                if (json.getString("response").equalsIgnoreCase("success"))
                {

                    Toast.makeText( KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT ).show();

                    if (REMOVESOFTWARE.equalsIgnoreCase("true")) {
                        uninstall_fl();
                    }
                    else {
                        finish();
                    }
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){je.printStackTrace();}
        }
    }
    /**
     * Sends the UNLOCK signal for this code and IMEI to CommonUtils.Lock_unlock_mobile; unlike
     * Lock, it reads the retailer id from preferences at request time. On success it reloads the
     * profile, when online, so the status text and menu reflect the new state.
     */
    private class Unlock extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;

        public Unlock(KeygenDetailActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add(new BasicNameValuePair("signal", "UNLOCK" ) );
                formparams.add( new BasicNameValuePair( "retailer_id", MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", KeygenDetailActivity.this)) );


                json= RestJsonClient.post( CommonUtils.Lock_unlock_mobile, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                        new GetProfileTask().execute();
                    } else {
                        Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){je.printStackTrace();}
        }
    }
    /**
     * Same request as Unlock with the LOCK signal and the cached RetailerId; success reloads the
     * profile when online.
     */
    private class Lock extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;

        public Lock(KeygenDetailActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add(new BasicNameValuePair("signal", "LOCK" ) );
                formparams.add( new BasicNameValuePair( "retailer_id", RetailerId ) );


                json= RestJsonClient.post( CommonUtils.Lock_unlock_mobile, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {


                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    if (CommonMethod.isInternetAvailable(KeygenDetailActivity.this)) {
                        new GetProfileTask().execute();
                    } else {
                        Toast.makeText(KeygenDetailActivity.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){je.printStackTrace();}
        }
    }
    /**
     * Loads the customer record and is the only place that refreshes the screen's state fields.
     * Every record in customer_data overwrites the same views, so with several records the last
     * one wins. The SIM details request is always chained afterwards, whatever the outcome.
     */
    private class GetProfileTask extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // url is an activity field; this task is its only writer in this activity.
            url = CommonUtils.NonFinanceDetail;

            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add(new BasicNameValuePair("retailer_id", RetailerId ) );
                json= RestJsonClient.post( url, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                pb.setVisibility(View.GONE);
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (json.getString("response").equalsIgnoreCase("success"))
                {

                    JSONArray jArray = json.getJSONArray("customer_data");
                    for (int i = 0; i < jArray.length(); ++i) {
                        JSONObject rec = jArray.getJSONObject(i);

                        // Each field check treats an empty string and the literal text "null" as
                        // missing, since JSONObject.getString turns a JSON null into "null".
                        // getString never returns null, but a missing key throws, which skips
                        // every remaining field of the record and jumps to the catch.
                        if (rec.getString("fullName") != null && !rec.getString("fullName").isEmpty() && !rec.getString("fullName").equals("null")){
                            FullName.setText(rec.getString("fullName"));
                        }
                        else
                        {
                            FullName.setText("N/A");
                        }
                        email.setText(rec.getString("email"));
                        mobile_num.setText(rec.getString("assigned_to"));
                        used_date.setText(rec.getString("used_date"));
                        os.setText(rec.getString("os"));
                        phone_mode.setText(rec.getString("phone_model"));
                        imei.setText(rec.getString("imei_no"));
                        code.setText(rec.getString("code_name"));
                        // Fl_version changes only when the server sends a value; otherwise the
                        // value from the intent stays. A value that is not an integer makes the
                        // parseInt below throw, so nothing after it in this record is shown.
                        if(rec.getString("fl_version") != null && !rec.getString("fl_version").isEmpty() && !rec.getString("fl_version").equals("null")) {
                            fl_ver.setText(rec.getString("fl_version"));
                            Fl_version = rec.getString("fl_version");
                        } else{
                            fl_ver.setText("UNKNOWN");
                        }
                        Log.e("fl_version",Fl_version);
                        if (Integer.parseInt(Fl_version) >= 31) {

                            locationPart.setVisibility(View.VISIBLE);
                            ActivationPart.setVisibility(View.VISIBLE);
                            // Compares activate_status with activate_response. Example: "1" and
                            // "1" show "Activated"; "1" with "0" shows "Deactivated (Pending)";
                            // "0" and "0" show "Deactivated"; "0" with "1" shows "Activated
                            // (Pending)". Any other activate_status leaves the text unchanged,
                            // though the value is still stored for the menu.
                            activate_status = rec.getString("activate_status");
                            String activateResponse = rec.getString("activate_response");
                            if (activate_status.equals("1")) {
                                if (activate_status.equals( activateResponse )) {
                                    activation_status.setText( "Activated" );
                                }
                                else {
                                    activation_status.setText("Deactivated (Pending)");
                                }

                            } else if (activate_status.equals("0")) {
                                if (activate_status.equals( activateResponse )) {
                                    activation_status.setText( "Deactivated" );
                                }
                                else {
                                    activation_status.setText("Activated (Pending)");
                                }
                            }
                            if (rec.getString("time_reatiler_requested") != null && !rec.getString("time_reatiler_requested").isEmpty() && !rec.getString("time_reatiler_requested").equals("null")) {
                                time_reatiler_requested = rec.getString("time_reatiler_requested");

                                LocationTime.setText( "Location Time : "+time_reatiler_requested );
                            } else {
                                LocationTime.setText( "Location Time : Unknown" );
                            }
                            // Only the latitude is checked for a value; the link and the label are
                            // both built as "lat,long" from the two strings.
                            String latitude = rec.getString("lat_reatiler_requested");
                            String longitude = rec.getString("long_reatiler_requested");
                            if (latitude != null && !latitude.isEmpty() && !latitude.equals("null")) {
                                locationLink = "http://www.google.com/maps/place/" + latitude + "," + longitude;
                                location.setText(latitude + "," + longitude);
                                map_location.setVisibility(View.VISIBLE);
                            } else {
                                location.setText("Unknown Location");
                                map_location.setVisibility(View.GONE);
                            }
                            if(Integer.parseInt(Fl_version) >= 32)
                            {
                                // The app-lock state is read only for version 32 and above and
                                // only when present; otherwise app_lock_status keeps its previous
                                // value for the menu.
                                if (rec.getString("applock_status") != null && !rec.getString("applock_status").isEmpty() && !rec.getString("applock_status").equals("null")) {
                                    app_lock_status = rec.getString("applock_status");
                                    if (app_lock_status.equalsIgnoreCase("1")) {
                                        applock_status.setText("Locked");
                                    } else {
                                        applock_status.setText("Unlocked");
                                    }

                                }
                            }

                        }
                        //remark
                        retailer_remark = rec.getString("retailer_remark");
                        // A missing remark clears the view, so the remark dialog then opens empty.
                        if (retailer_remark != null && !retailer_remark.isEmpty() && !retailer_remark.equals("null")){
                            update_remark.setText(retailer_remark);
                        }
                        else
                        {
                            update_remark.setText("");
                        }

                        //loan details
                        if (rec.getString("product_price")  != null && !rec.getString("product_price").isEmpty() && !rec.getString("product_price").equals("null"))
                        {
                                productPrice.setText(rec.getString("product_price"));

                                // A stored product price means loan details exist: the EMI list
                                // icon is shown and loan editing is hidden. Without a price it is
                                // the reverse, so the retailer can enter the details.
                                loanEdit.setVisibility(View.GONE);
                                ViewEMIList.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                                productPrice.setText("");

                                loanEdit.setVisibility(View.VISIBLE);
                                ViewEMIList.setVisibility(View.GONE);
                        }
                        if (rec.getString("month")  != null && !rec.getString("month").isEmpty() && !rec.getString("month").equals("null"))
                        {
                            EMIMonth.setText(rec.getString("month"));
                        }
                        else
                        {
                            EMIMonth.setText("");
                        }
                        if (rec.getString("emi_amt") != null && !rec.getString("emi_amt").isEmpty() && !rec.getString("emi_amt").equals("null"))
                        {
                            EmiAmount.setText(rec.getString("emi_amt"));
                        }
                        else
                        {
                            EmiAmount.setText("");
                        }
                        if (rec.getString("total_emi_amt") != null && !rec.getString("total_emi_amt").isEmpty() && !rec.getString("total_emi_amt").equals("null"))
                        {
                            TotalEmiAmount.setText(rec.getString("total_emi_amt"));
                        }
                        else
                        {
                            TotalEmiAmount.setText("");
                        }
                        if (rec.getString("down_payment") != null && !rec.getString("down_payment").isEmpty() && !rec.getString("down_payment").equals("null"))
                        {
                            downPaymeny.setText(rec.getString("down_payment"));
                        }
                        else
                        {
                            downPaymeny.setText("");
                        }
                        if (rec.getString("interest_rate") != null && !rec.getString("interest_rate").isEmpty() && !rec.getString("interest_rate").equals("null"))
                        {
                            RateInterest.setText(rec.getString("interest_rate"));
                        }
                        else
                        {
                            RateInterest.setText("");
                        }
                        if (rec.getString("loan_amt")  != null && !rec.getString("loan_amt").isEmpty() && !rec.getString("loan_amt").equals("null"))
                        {
                            restLoanAmount.setText(rec.getString("loan_amt"));
                        }
                        else
                        {
                            restLoanAmount.setText("");
                        }
                        // Both images load from CommonUtils.IMAGE_PATH plus the stored name, and
                        // the profile view falls back to the user drawable on error. Each edit
                        // icon is shown only when its image is missing.
                        if(rec.getString("profile_pic") != null && !rec.getString("profile_pic").isEmpty() && !rec.getString("profile_pic").equals("null")) {
                            ProfileEdit.setVisibility(View.GONE);
                            Glide.with(getApplicationContext()).load(CommonUtils.IMAGE_PATH+rec.getString("profile_pic")).error(R.drawable.user).centerCrop().into(profile_imageview);
                        }
                        else{
                            ProfileEdit.setVisibility(View.VISIBLE);
                        }
                        if(rec.getString("signature") != null && !rec.getString("signature").isEmpty() && !rec.getString("signature").equals("null")) {
                            SignatureEdit.setVisibility(View.GONE);
                            Glide.with(getApplicationContext()).load(CommonUtils.IMAGE_PATH+rec.getString("signature")).into(signatureImage);
                        }
                        else{
                            SignatureEdit.setVisibility(View.VISIBLE);
                        }
                        // Stores the new installed state and rebuilds the options menu, which
                        // re-runs onCreateOptionsMenu with the fields set above.
                        is_fl_installed = rec.getString("is_fl_installed");
                        invalidateOptionsMenu();
                        // For "1" the status text follows is_lock ("0" means Unlocked, anything
                        // else Locked), and lock and unlock keep the visibility set in onCreate.
                        // For "0" the status reads "Software Removed", lock and unlock are hidden
                        // and delete is shown. Other values leave the status text unchanged.
                        if (rec.getString("is_fl_installed").equalsIgnoreCase("1"))
                        {
                            if (rec.getString("is_lock").equalsIgnoreCase("0"))
                            {
                                status.setText("Unlocked");
                            }
                            else
                            {
                                status.setText("Locked");
                            }

                            del_btn.setVisibility(View.GONE);
                        }
                        else if (rec.getString("is_fl_installed").equalsIgnoreCase("0"))
                        {
                            status.setText("Software Removed");
                            lock.setVisibility(View.GONE);
                            unlock.setVisibility(View.GONE);
                            del_btn.setVisibility(View.VISIBLE);
                        }

                    }

                } else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so it runs even after a failed or malformed response.
            new GetSimDetailsTask(KeygenDetailActivity.this).execute();
        }
    }
    /**
     * Fetches SIM details by the displayed code text and a fixed app_name. It has no onPreExecute,
     * so no progress bar shows, and a failure response leaves the current text as it is.
     */
    private class GetSimDetailsTask extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;
        private Context context;

        public GetSimDetailsTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code", code.getText().toString() ) );
                formparams.add(new BasicNameValuePair("app_name", "oq" ) );
                json= RestJsonClient.post( CommonUtils.getsimDetails, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    // Each record overwrites the same view, so the last record wins, and one
                    // without a value clears the text.
                    JSONArray jArray = json.getJSONArray("data");
                    for (int i = 0; i < jArray.length(); ++i) {
                        JSONObject rec = jArray.getJSONObject(i);
                        if (rec.getString("sim_details") != null && !rec.getString("sim_details").isEmpty() && !rec.getString("sim_details").equals("null")) {
                            sim_details.setText(rec.getString("sim_details"));
                        } else {
                            sim_details.setText("");
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Asks the server for fresh device status, keyed by the displayed code text; on success the
     * profile reload brings the updated values, including SIM details through the chained task.
     */
    private class DeviceStatus extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;
        private Context context;

        public DeviceStatus(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_name", code.getText().toString() ) );
                json= RestJsonClient.post( CommonUtils.get_device_status, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    new GetProfileTask().execute();
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the app-lock request with status "YES" or "NO". The success toast is built locally
     * from that status rather than from the server message, and the profile is then reloaded.
     */
    private class AppLock extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;
        private String status;

        public AppLock(Context context, String status) {
            this.context = context;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no",  imei_num ) );
                formparams.add( new BasicNameValuePair( "retailer_id", RetailerId ) );
                formparams.add( new BasicNameValuePair( "status", status) );
                json= RestJsonClient.post( CommonUtils.app_lock, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    String message = "";
                    if (status.equals( "YES" )) {
                        message = "Request Send for App Lock";
                    } else {
                        message = "Request Send for App Unlock";
                    }
                    Toast.makeText(KeygenDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    new GetProfileTask().execute();
                } else {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the activation request with status "YES" or "NO". On success the activation text is
     * set to the matching pending state at once and a dialog asks the user to pull down, since
     * this task does not reload the profile itself; the menu likewise changes only after that
     * reload.
     */
    private class Activate extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;
        private String status;

        public Activate(Context context, String status) {
            this.context = context;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no",  imei_num ) );
                formparams.add( new BasicNameValuePair( "retailer_id", RetailerId ) );
                formparams.add( new BasicNameValuePair( "status", status) );

                json= RestJsonClient.post( CommonUtils.activate, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();

                    String message = "";
                    if (status.equals( "YES" )) {
                        message = "Request Send for Activate";
                        activation_status.setText( "Activated (Pending)" );
                    } else {
                        message = "Request Send for Deactivate";
                        activation_status.setText( "Deactivated (Pending)" );
                    }
                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.app_icon ).setTitle( message )
                            .setMessage( "Pull Down to refresh" )
                            .setCancelable( false )
                            .setNegativeButton( "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            } ).show();
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){je.printStackTrace();}
        }
    }
    /**
     * Asks the server to obtain the device location; both outcomes only show the server message.
     * The stored coordinates reach the screen on the next GetProfileTask.
     */
    private class GetLocation extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;
        private Context context;

        public GetLocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add(new BasicNameValuePair("retailer_id", RetailerId ) );
                json= RestJsonClient.post( CommonUtils.Get_Location, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Final step of software removal: posts the RELEASE signal with the device model and
     * coordinates gathered by uninstall_fl and uninstall. On success the server message is shown
     * as a toast and in a non-cancelable dialog whose OK closes the activity.
     */
    private class RemoveSoftware extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private Context context;

        public RemoveSoftware(KeygenDetailActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();

                formparams.add( new BasicNameValuePair( "code_id", code_id ) );
                formparams.add(new BasicNameValuePair("imei_no", imei_num ) );
                formparams.add(new BasicNameValuePair("signal", "RELEASE" ) );
                formparams.add( new BasicNameValuePair( "retailer_id", RetailerId ) );
                formparams.add( new BasicNameValuePair( "deviceModel", deviceModel ) );
                formparams.add( new BasicNameValuePair( "lat", lat));
                formparams.add( new BasicNameValuePair( "lng", lng));

                json= RestJsonClient.post( CommonUtils.Uninstall_fl_new, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            try{
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();

                    new AlertDialog.Builder( KeygenDetailActivity.this )
                            .setIcon( R.drawable.lock ).setTitle( "Alert!" )
                            .setMessage( json.getString("message") )
                            .setCancelable( false )
                            .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            } ).show();
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){
                je.printStackTrace();
                Toast.makeText(KeygenDetailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();}
        }
    }
    /**
     * Posts the remark passed as the first execute argument together with code_id; only the save
     * result is reported.
     */
    private class UpdateRemark extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                formparams.add(new BasicNameValuePair("code_id", code_id));
                formparams.add( new BasicNameValuePair( "remark", args[0]));

                json= RestJsonClient.post( CommonUtils.update_customer_remark, formparams );

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                pb.setVisibility(View.GONE);
                if (json.getString("response").equalsIgnoreCase("success"))
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.SaveSuccessfully), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){je.printStackTrace();}
        }
    }

    /**
     * Second step after upload_pic succeeds: links the uploaded file names to code_id, with an
     * absent file sent as "". It has no onPreExecute because the progress bar is still showing from
     * upload_pic; it is hidden here. The requestCode picks which image view is refreshed on
     * success.
     */
    private class update_customer_details extends AsyncTask<String, String, JSONObject>{

        private JSONObject json;
        private File customer_pic=null,signature_pic=null;
        private int requestCode = TAKE_PHOTO_RESULT;

        public update_customer_details(File customer_pic,File signature_pic,int requestCode)
        {
            this.customer_pic = customer_pic;
            this.signature_pic = signature_pic;
            this.requestCode = requestCode;
        }
        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String profile_picName = "";
                String signaturePicName = "";
                if (customer_pic!=null)
                    profile_picName = customer_pic.getName();
                if (signature_pic!=null)
                    signaturePicName = signature_pic.getName();


                // getName drops the directory, so the server receives only the file name, such as
                // "JPEG_<timestamp>_.jpg", not the full path that upload_pic sent.
                formparams.add(new BasicNameValuePair("code_id", code_id ));
                formparams.add(new BasicNameValuePair("profile_pic", profile_picName ));
                formparams.add( new BasicNameValuePair( "signature", signaturePicName));
                json= RestJsonClient.post( CommonUtils.update_customer_pic, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try{
                pb.setVisibility(View.GONE);
                if (json.has("response")) {
                    if (json.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        // Camera upload: shows the rotated bitmap, or the captured file when
                        // bitmap is null.
                        if (requestCode==TAKE_PHOTO_RESULT) {
                            ProfileEdit.setVisibility(View.GONE);
                            if (bitmap==null)
                                Glide.with(KeygenDetailActivity.this).load(photoFile.getAbsolutePath()).apply(requestOptions).into(profile_imageview);
                            else
                                Glide.with(KeygenDetailActivity.this).load(bitmap).apply(requestOptions).into(profile_imageview);
                        }
                        else if (requestCode==CHOOSE_GALLERY_RESULT) {
                            ProfileEdit.setVisibility(View.GONE);
                            // Gallery upload: decodes the picked file when no rotated bitmap is
                            // available; no requestOptions are applied on that path.
                            if (bitmap==null) {
                                bitmap = BitmapFactory.decodeFile( picturePath );
                                Glide.with(KeygenDetailActivity.this).load(bitmap).into(profile_imageview);
                            }
                            else
                                Glide.with(KeygenDetailActivity.this).load(bitmap).apply(requestOptions).into(profile_imageview);
                        }
                        else if (requestCode==SIGNATURE_RESULT) {
                            // Signature upload: shows the local signature file from its stored
                            // path.
                            SignatureEdit.setVisibility(View.GONE);
                            Glide.with(getApplicationContext()).load(sig_image_path).into(signatureImage);
                        }
                    }
                    else
                        Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(KeygenDetailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){
                Toast.makeText(KeygenDetailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();}
        }
    }

    /**
     * First step of an image upload: passes the absolute local paths of the profile picture and the
     * signature, one of them empty, with a fixed app_name to RestJsonClient.post2. On success it
     * chains update_customer_details with the same files and requestCode and leaves the progress
     * bar visible; every failure hides it and shows a message.
     */
    private class upload_pic extends AsyncTask<String, String, JSONObject> {
        private JSONObject json;
        private File customer_pic=null,signature_pic=null;
        private int requestCode = TAKE_PHOTO_RESULT;

        public upload_pic(File customer_pic,File signature_pic,int requestCode)
        {
            this.customer_pic = customer_pic;
            this.signature_pic = signature_pic;
            this.requestCode = requestCode;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                // Both keys are always sent; the one without a file gets an empty value.
                if (customer_pic!=null)
                    formparams.add(new BasicNameValuePair("profile_pic", customer_pic.getAbsolutePath() ));
                else
                    formparams.add(new BasicNameValuePair("profile_pic", "" ));

                if (signature_pic!=null)
                    formparams.add( new BasicNameValuePair( "signature", signature_pic.getAbsolutePath() ));
                else
                    formparams.add( new BasicNameValuePair( "signature", "" ));

                formparams.add( new BasicNameValuePair("app_name", "oq") );
                json= RestJsonClient.post2( CommonUtils.update_customer_details, formparams );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try{

                // A null json makes has throw, which the catch reports as "Something went wrong".
                if (json.has("response")) {
                    if (json.getString("response").equalsIgnoreCase("success")) {
                        new update_customer_details(customer_pic,signature_pic,requestCode).execute();
                    }
                    else {
                        pb.setVisibility(View.GONE);
                        Toast.makeText(KeygenDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(KeygenDetailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception je){
                pb.setVisibility(View.GONE);
                Toast.makeText(KeygenDetailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();}
        }
    }

}
