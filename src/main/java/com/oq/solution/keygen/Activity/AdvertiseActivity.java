/*
 * Lets the user pick an advertisement image from the camera or gallery, type a title, and upload
 * both with the stored retailer id. On success it starts the SendFirebase service with the image
 * path returned by the server and the title. A tap on uplaod opens a dialog whose choice is stored
 * in chosenItem and optionDialog. The permission check then either calls loadChoosePhoto at once
 * or after onRequestPermissionsResult. The picked image comes back in onActivityResult, which sets
 * picturePath and the preview. Send_to_All reads picturePath and runs upload_advertise in the
 * background.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Service.SendFirebase;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdvertiseActivity extends AppCompatActivity {

    private EditText et_title;
    private ImageView image;
    private FloatingActionButton uplaod;
    private AppCompatButton Send_to_All;
    /**
     * Target file handed to the camera app; it is written to the saved instance state so a
     * recreated activity can still find the captured photo.
     */
    private File photoFile = null;
    private ProgressBar progressBar;
    /**
     * Absolute path of the chosen image. It stays null until a camera or gallery result succeeds,
     * and Send_to_All refuses to upload while it is null.
     */
    private String picturePath;

    /**
     * Dialog labels. loadChoosePhoto picks its branch by comparing these texts, so changing a
     * label here changes which branch matches.
     */
    private CharSequence[] options = null;
    private DialogInterface optionDialog;
    /**
     * Index of the tapped dialog item. It is kept as a field because the permission callback runs
     * later, outside the dialog listener.
     */
    private int chosenItem;
    private String retailerID;
    // Android 13 on grants the media permission instead of the storage ones
    private final String[] allReqPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Request codes used to route onRequestPermissionsResult and onActivityResult; they must stay
     * distinct from each other.
     */
    private final int NORMAL_PERMISSION = 10;
    private final int TAKE_PHOTO_RESULT = 11, CHOOSE_GALLERY_RESULT = 12;


    public AdvertiseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);
        // Block screenshots and screen recording of this screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Key "photoFile" must match the one written in onSaveInstanceState, or a capture finished
        // after recreation has no file to read.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView back = findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_title = (EditText) findViewById(R.id.et_title);
        image = (ImageView) findViewById(R.id.image);
        uplaod = (FloatingActionButton) findViewById(R.id.uplaod);
        Send_to_All = (AppCompatButton) findViewById(R.id.Send_to_All);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Retailer id read from shared preferences, "" if never stored; it is sent as retailer_id
        // in the upload.
        retailerID = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext());
        // The third entry is matched in loadChoosePhoto against the R.string.Cancel resource text,
        // not against this literal.
        options = new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"};

        uplaod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();

            }
        });

        Send_to_All.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Checks run in order: empty title first, then no image. The upload starts
                    // only if both pass and the file still exists on disk; otherwise nothing
                    // happens and no message is shown.
                    if (et_title.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(AdvertiseActivity.this, "Please Enter Title", Toast.LENGTH_SHORT).show();
                    } else if (picturePath == null) {
                        Toast.makeText(AdvertiseActivity.this, "Please Choose Image File", Toast.LENGTH_SHORT).show();
                    } else {
                        File file = new File(picturePath);
                        if (file.exists()) {
                            // Argument order matters: doInBackground reads params[0] as the
                            // retailer id and params[1] as the image path.
                            new upload_advertise(AdvertiseActivity.this).execute(retailerID, picturePath);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void selectImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Advertise picture");

        // Every option, Cancel included, goes through the permission check before loadChoosePhoto
        // acts on it.
        builder.setItems(options, (dialog, item) -> {
            optionDialog = dialog;
            chosenItem = item;
            checkAllNecessaryPermissions(this);

        });
        builder.show();
    }

    /**
     * Collects only the permissions not yet granted. If none are missing it goes straight to
     * loadChoosePhoto; otherwise the flow resumes in onRequestPermissionsResult under
     * NORMAL_PERMISSION.
     */
    private void checkAllNecessaryPermissions(Activity activity) {
        ArrayList<String> permsToRequest = new ArrayList<>();

        for (String perm :
                allReqPermissions) {
            if (!checkPermission(perm, activity)) {
                permsToRequest.add(perm);
            }
        }
        if (permsToRequest.size() > 0)
            ActivityCompat.requestPermissions(activity, permsToRequest.toArray(new String[permsToRequest.size()]),
                    NORMAL_PERMISSION);
        else
            loadChoosePhoto();

    }

    private boolean checkPermission(String p, Activity a) {
        int res = ActivityCompat.checkSelfPermission(a, p);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission not granted, and true for an empty array.
     */
    private boolean checkPermissionsGranted(Activity act, String[] perms) {
        for (String perm :
                perms) {
            if (!checkPermission(perm, act))
                return false;
        }
        return true;
    }

    private void loadChoosePhoto() {
        // chosenItem is the index captured by the dialog click in selectImage(); this runs either
        // straight from there or after the permission callback, so it must still hold the last
        // tapped option.
        if (options[chosenItem].equals("Take Photo")) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // Any exception from creating the file or building its content URI lands in the
                // catch, which falls back to the gallery picker.
                photoFile = createImageFile();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                        CommonUtils.fileprovider, photoFile));
                startActivityForResult(cameraIntent, TAKE_PHOTO_RESULT);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Take photo service not available, please choose photo", Toast.LENGTH_LONG).show();
                loadGallery();
            }
        } else if (options[chosenItem].equals("Choose from Gallery")) {
            loadGallery();
        } else if (options[chosenItem].equals(getResources().getString(R.string.Cancel))) {
            optionDialog.dismiss();
        }
    }

    private void loadGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                CHOOSE_GALLERY_RESULT);
    }

    private File createImageFile() throws IOException {
        // The pattern gives a 15-character stamp, so names look like "JPEG_" + stamp + "_.jpg".
        // Two captures in the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File file;
        // From Android 11 (R) the file goes to the public Pictures directory; below that it goes
        // to the app's external cache directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                    File.separator + imageFileName + ".jpg");
        else
            file = new File(getExternalCacheDir() + File.separator + imageFileName + ".jpg");

        // createNewFile returns false when the file already exists. That result is ignored, so a
        // same-second name reuses the existing file.
        file.createNewFile();
        // picturePath is set only when the camera returns a photo, so a cancelled capture keeps the
        // earlier choice.
        return file;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only NORMAL_PERMISSION is handled here; any other code is passed to the superclass.
        switch (requestCode) {
            case NORMAL_PERMISSION:
                // All the permissions are checked again, not just the ones asked for, so a
                // single denial blocks both camera and gallery.
                if (checkPermissionsGranted(this, allReqPermissions))
                    loadChoosePhoto();
                else
                    Toast.makeText(getApplicationContext(), "Need Permission", Toast.LENGTH_LONG).show();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a camera capture has been prepared; gallery picks leave photoFile null.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);
        // Branches on the request code set in loadChoosePhoto or loadGallery. Results other than
        // RESULT_OK leave picturePath and the preview unchanged.
        switch (requestcode) {
            case CHOOSE_GALLERY_RESULT:
                if (resultcode == RESULT_OK) {
                    if (null != intent) {
                        Uri filePath = intent.getData();
                        // The DATA column is asked for so the content URI resolves to a file path,
                        // which Send_to_All later opens as a File.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        if (filePath == null)
                            return;

                        Cursor cursor = getContentResolver().query(filePath, filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            // The whole image is decoded into memory here and handed to Glide only
                            // for the preview.
                            Bitmap bitmapPhoto = BitmapFactory.decodeFile(picturePath);
                            Glide.with(AdvertiseActivity.this).load(bitmapPhoto).into(image);
                            cursor.close();
                        }

                    }
                }
                break;
            case TAKE_PHOTO_RESULT:
                if (resultcode == RESULT_OK) {
                    // photoFile is a field set in createImageFile, and kept in the saved instance
                    // state in case the activity is recreated while the camera is open.
                    picturePath = photoFile.getAbsolutePath();
                    Glide.with(AdvertiseActivity.this).load(photoFile.getAbsolutePath()).into(image);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the upload off the main thread. The progress bar is shown before the request and hidden
     * after it. The result is null when the request throws.
     */
    private class upload_advertise extends AsyncTask<String, String, JSONObject> {
        private Context context;
        private JSONObject json = null;

        public upload_advertise(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so touching the view here is allowed.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>();

                // Fixed app_name value sent with every upload.
                nameValuePairs.add(new BasicNameValuePair("app_name", "oq"));
                nameValuePairs.add(new BasicNameValuePair("retailer_id", params[0]));
                // RestJsonClient.post2 sends the file at this path as a file part, with its bytes.
                nameValuePairs.add(new BasicNameValuePair("image_file", params[1]));

                // If post2 throws, json stays null; the exception is printed and null is returned
                // to onPostExecute.
                json = RestJsonClient.post2(CommonUtils.upload_oq_advertise, nameValuePairs);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                progressBar.setVisibility(View.GONE);
                // A null result (request threw in doInBackground) makes getString throw here; the
                // catch below then shows a failure message.
                if (result.getString("response").equalsIgnoreCase("success")) {
                    Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "Do not Closed App. Sending Advertisement in Background." +
                            " See Notification", Toast.LENGTH_LONG).show();
                    // Path is CommonUtils.ADVERTISE_OQ_PATH followed by the server's img_path. The
                    // title is read from et_title when the upload finishes, not when Send was
                    // tapped.
                    Intent i = new Intent(AdvertiseActivity.this, SendFirebase.class);
                    i.putExtra("Path", CommonUtils.ADVERTISE_OQ_PATH + result.getString("img_path"));
                    i.putExtra("Title", et_title.getText().toString());
                    startService(i);
                    // Closes the screen once the service has been started, so the activity is not
                    // left open during the send.
                    finish();
                } else {
                    // A response other than "success" shows the server's message and keeps the
                    // screen open so the user can try again.
                    Toast.makeText(AdvertiseActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AdvertiseActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }

        }
    }


}
