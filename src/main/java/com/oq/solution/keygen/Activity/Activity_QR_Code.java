/*
 * Lets a retailer replace a stored QR code picture. Tapping the image starts a permission check
 * that opens the camera, or the gallery if the camera cannot start; onActivityResult then fills
 * the shared picturePath and bitmap fields and shows the picture. The update button writes bitmap
 * to a scaled JPEG with getBitmapFile and runs upload_qrcode, whose success starts
 * update_retailer_qrcode with the stored retailer id and the file name. The progress bar is shown
 * by the first task and stays visible until one of the two tasks reports an outcome, so a picture
 * must be picked before the update button can do anything.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.ImageRotator;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Activity_QR_Code extends AppCompatActivity
{
    private ImageView back_button,imageView;
    private ProgressBar progressBar;
    /**
     * Set in onActivityResult and read by getBitmapFile; stays null until a picture has been
     * decoded, and getBitmapFile then fails inside its catch and returns null.
     */
    private Bitmap bitmap = null;
    private Button updateqr;
    /**
     * Target file handed to the camera app; onActivityResult reads its path after a successful
     * capture, so it must be set by openCamera first; its path is kept in the saved instance state
     * in case the activity is recreated while the camera app is in front.
     */
    private File photoFile=null;
    /**
     * The three request codes tell the permission callback and onActivityResult which request is
     * answering.
     */
    private static final int PERMISSIONS_REQUEST_CODE_1 = 2;
    private static final int TAKE_PHOTO_RESULT = 11;
    private static final int CHOOSE_GALLERY_RESULT = 12;
    /**
     * Non-null once a camera file has been created or a gallery image chosen; the update button
     * treats non-null as "a picture was selected".
     */
    private String picturePath = null;
    private RequestOptions requestOptions = new RequestOptions();
    /**
     * Checked one by one by both checkAllNecessaryPermissions and checkPermissionsGranted, so
     * adding a permission here makes it required before the camera opens. Android 13 on grants
     * the media permission instead of the storage ones.
     */
    private final String[] allReqPermissions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA,
    } : new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_upload);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        back_button=(ImageView)findViewById(R.id.back_button);
        imageView=(ImageView)findViewById(R.id.my_avatar_imageview);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        updateqr=(Button)findViewById(R.id.updatebtn);
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }






        // Tapping the picture is the only way into the pick flow; the permission check decides
        // whether the camera opens now or after the permission dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAllNecessaryPermissions();
            }
        });
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        // Holds only a file name; when it is empty the layout's own image stays, otherwise Glide
        // loads the name appended to a fixed folder URL.
        String qr_pic = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_QR_PIC, "", getApplicationContext());

        if (!qr_pic.isEmpty()) {
            final String qr_pic_url = CommonUtils.QR_IMAGE_PATH + qr_pic;
            // If the download fails, the bundled qr_code drawable is shown instead.
            Glide.with(getApplicationContext()).load(qr_pic_url).
                    error(R.drawable.qr_code)
                    .into(imageView);
        }


        updateqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: connectivity, then a selected picture, then a written JPEG
                // file, each failing case showing its own toast.
                if (CommonMethod.isInternetAvailable(Activity_QR_Code.this)) {
                    if (picturePath!=null) {

                        File qrcode_pic=getBitmapFile();


                        // getBitmapFile may return a File object that was never written if the
                        // exception came after the name was built, so existence is checked too.
                        if (qrcode_pic != null && qrcode_pic.exists())
                        {
                            new upload_qrcode(qrcode_pic).execute();
                        }
                        else
                            Toast.makeText(Activity_QR_Code.this,"QR Code Pic not Found",Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        Toast.makeText(Activity_QR_Code.this,"Select QR Code Pic",Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(Activity_QR_Code.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });



    }
    /**
     * Scales bitmap to a fixed 780x1280 size, compresses it to JPEG in memory and writes it to a
     * new timestamped file; any exception is printed and the file reference built so far, possibly
     * null, is returned.
     */
    public File getBitmapFile()
    {
        File image = null;
        try {

            int width = bitmap.getWidth();

            int height = bitmap.getHeight();

            // Width and height are scaled independently, so aspect ratio is not kept: a 1560x2560
            // picture gets factors 0.5 and 0.5, while a 1000x1000 picture gets 0.78 and 1.28, both
            // ending at 780x1280.
            float scaleWidth = ((float) 780) / width;

            float scaleHeight = ((float) 1280) / height;


            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // RECREATE THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, width, height, matrix, true);



            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 40 of 100 trades image detail for a smaller upload.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);

            // Names follow JPEG_yyyyMMdd_HHmmss_.jpg, so two saves in the same second reuse one
            // name.
            @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // On API 30 and above the file goes to the public Pictures directory; below that it
            // goes to the app's external cache directory, matching createImageFile.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                Log.e("Camera", "Android 11");

                image = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + File.separator + "JPEG_" + timeStamp + "_" + ".jpg");
            }
            else {
                Log.e("Camera", "Android 10");
                image = new File(Activity_QR_Code.this.getExternalCacheDir() + File.separator + "JPEG_" + timeStamp + "_" + ".jpg");

            }
            //write the bytes in file
            image.createNewFile();
            // The stream is closed only on success; an exception while writing skips close and
            // falls into the catch.
            FileOutputStream fos = new FileOutputStream(image);
            fos.write(bos.toByteArray());
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return image;

    }
    /**
     * First of two chained requests: posts the picture to BASE_URL_2 and, on a success response,
     * starts update_retailer_qrcode; every other outcome hides the progress bar and shows a toast.
     */
    public class upload_qrcode  extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private File qrcode_pic;
        public upload_qrcode(File qrcode_pic) {
            this.qrcode_pic=qrcode_pic;
        }
        /**
         * Show progress bar before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected JSONObject doInBackground(String... strings) {
            try{
                String url = CommonUtils.BASE_URL_2 + "update_retailer_qrcode";

                List<NameValuePair> params = new ArrayList<>();
                // RestJsonClient.post2 sends the file at this path as the qrcode file part, with
                // its bytes, and app_name as a text value.
                params.add(new BasicNameValuePair("qrcode", qrcode_pic.getAbsolutePath()));
                params.add(new BasicNameValuePair("app_name", "oq"));

                json = RestJsonClient.post2(url, params);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Returns null when the request threw, which makes onPostExecute fall into its outer
            // catch and show the generic error.
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try {
                // A "failure" response shows the server's message; a missing or unknown response
                // shows the generic message.
                if (json.has("response")) {
                    try {


                        if (json.getString("response").equalsIgnoreCase("success")) {

                            String retailer_id = MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext());

                            // The progress bar is left visible here because the second task hides
                            // it when it finishes.
                            new update_retailer_qrcode().execute(retailer_id, qrcode_pic.getName());

                        } else if (json.getString("response").equalsIgnoreCase("failure")) {

                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Activity_QR_Code.this, json.getString("message"), Toast.LENGTH_SHORT).show();

                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();

            }
        }
    }
    /**
     * Second request: records the uploaded file name against the retailer id through BASE_URL, and
     * stores the RETAILER_QR_UPDATE flag on success.
     */
    public class update_retailer_qrcode extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;


        @Override
        protected JSONObject doInBackground(String... args) {

            try {
                String url = CommonUtils.BASE_URL + "update_retailer_qrcode";

                List<NameValuePair> params = new ArrayList<>();

                // Expects execute to be called with two arguments, retailer id then file name; a
                // null argument simply leaves that parameter out of the post.
                if (args[0] != null)
                    params.add(new BasicNameValuePair("retailer_id", args[0]));

                if (args[1] != null)
                    params.add(new BasicNameValuePair("qrcode", args[1]));


                json = RestJsonClient.post(url, params);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {

                // Hidden before the response is read, so the bar also disappears when parsing
                // throws.
                progressBar.setVisibility(View.GONE);

                if (json.has("response")) {
                    if (json.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(Activity_QR_Code.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        // Marks in shared preferences that the QR code was updated;
                        // RETAILER_QR_PIC itself is not changed here.
                        MySharedPrefs.setStringValue(MySharedPrefs.RETAILER_QR_UPDATE, "YES", getApplicationContext());


                    } else  if (json.getString("response").equalsIgnoreCase("failure")) {

                        Toast.makeText(Activity_QR_Code.this, json.getString("message"), Toast.LENGTH_SHORT).show();



                    } else {
                        Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(Activity_QR_Code.this, "Something went wrong", Toast.LENGTH_SHORT).show();

            }
        }
    }
    /**
     * Collects only the permissions not yet granted; if any remain they are requested and the
     * camera opens later from onRequestPermissionsResult, otherwise it opens at once.
     */
    public void checkAllNecessaryPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : allReqPermissions) {
            if (!checkPermission(permission)) {
                listPermissionsNeeded.add(permission);
            }
        }

        if (listPermissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), PERMISSIONS_REQUEST_CODE_1);
            return;
        }
        else openCamera();
    }


    /**
     * Creates the target file, passes its FileProvider URI as the camera output and waits for
     * TAKE_PHOTO_RESULT; if any step throws, a toast is shown and the gallery picker opens
     * instead.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            photoFile = createImageFile();
            // The CommonUtils.fileprovider authority must match the provider declared for the app
            // or getUriForFile throws, sending the flow to the gallery.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Activity_QR_Code.this, CommonUtils.fileprovider, photoFile));

            startActivityForResult(intent, TAKE_PHOTO_RESULT);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TakePhotoNotAvailable), Toast.LENGTH_LONG).show();
            loadGallery();
        }
    }

    /**
     * Results arrive in onActivityResult under CHOOSE_GALLERY_RESULT.
     */
    private void loadGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CHOOSE_GALLERY_RESULT);
    }

    /**
     * Uses the same directory split and name pattern as getBitmapFile, and sets picturePath as
     * soon as the empty file exists, before the camera has returned.
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            image = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "JPEG_" + timeStamp + "_" + ".jpg");
        } else {
            image = new File(Activity_QR_Code.this.getExternalCacheDir() + File.separator + "JPEG_" + timeStamp + "_" + ".jpg");
        }
        image.createNewFile();
        picturePath = image.getAbsolutePath();


        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE_1) {
            if (!checkPermissionsGranted()) {
                Toast.makeText(getApplicationContext(), "You have not granted all necessary permissions for to function properly. Grant permissions from settings afterwards.", Toast.LENGTH_LONG).show();
            } else openCamera();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean checkPermissionsGranted() {
        for (String p : allReqPermissions) {
            if (!checkPermission(p)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    /**
     * Results other than RESULT_OK are ignored, leaving bitmap and the shown image unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_RESULT) {
            if (resultCode == RESULT_OK) {

                // Rotation is read back from the file the camera wrote into photoFile.
                picturePath = photoFile.getAbsolutePath();


                ImageRotator imageRotator = new ImageRotator();
                try {
                    // rotateImage supplies the bitmap used both for display and for the later
                    // upload; an IOException leaves bitmap null.
                    bitmap = imageRotator.rotateImage(picturePath);
                } catch (IOException e) {
                    bitmap = null;
                }

                if (bitmap == null) {
                    // Without a decoded bitmap the file is still displayed from its path, but
                    // bitmap stays null for the upload.
                    Glide.with(Activity_QR_Code.this).load(photoFile.getAbsolutePath()).apply(requestOptions).into(imageView);

                } else {
                    Glide.with(Activity_QR_Code.this).load(bitmap).apply(requestOptions).into(imageView);
                }

            }
        } else if (requestCode == CHOOSE_GALLERY_RESULT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // Asks the media provider for the DATA column, the image's file path, which
                    // ImageRotator and BitmapFactory then read.
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};

                    if (selectedImage != null) {
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                        if (cursor != null) {
                            // Reads only the first row; the selected URI names one image.
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
                            picturePath = cursor.getString(columnIndex);

                            ImageRotator imageRotator = new ImageRotator();
                            try {
                                bitmap = imageRotator.rotateImage(picturePath);
                            } catch (IOException e) {
                                bitmap = null;
                            }

                            if (bitmap == null) {
                                // Falls back to a plain decode without rotation so the upload
                                // still has a bitmap when rotation failed.
                                bitmap = BitmapFactory.decodeFile(picturePath);

                                Glide.with(Activity_QR_Code.this).load(bitmap).into(imageView);
                            } else {
                                Glide.with(Activity_QR_Code.this).load(bitmap).apply(requestOptions).into(imageView);
                            }
                            // Closed only on this path; the cursor is not used after the path is
                            // read.
                            cursor.close();
                        }
                    }
                }
            }
        }

    }
}
