/*
 * Lets a retailer manage up to four advertisement images, shown in four fixed slots that each have
 * a pick view and a delete view. On start, and again after every upload or delete callback,
 * LoadList fetches the retailer's adverts from the server and fills slots one to four from the
 * first four array entries, keeping each entry's id for deletion. Tapping a slot records its number
 * in selectedSlot, runs the camera and storage permission checks, then offers camera or gallery;
 * the picked image goes through a crop screen, and onActivityResult uses selectedSlot to decide
 * which slot shows the crop and which upload runs. Every server call sends the retailer id read
 * from MySharedPrefs.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.oq.solution.keygen.AsynkTasks.DeleteImagesTask;
import com.oq.solution.keygen.AsynkTasks.LoadImagesTask;
import com.oq.solution.keygen.AsynkTasks.UploadImageTask;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.MySharedPrefs;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the upload and delete callbacks so the tasks, which are handed this activity, can
 * make it reload the listing once they finish.
 */
public class AdvertisementActivity extends AppCompatActivity implements UploadImageTask.UploadImageCallback, DeleteImagesTask.DeleteImageCallback {
    String On;
    /**
     * Slot number from 1 to 4 for the image being picked; it stays 0 until a slot is tapped, and
     * while it is 0 no crop-result branch in onActivityResult matches.
     */
    int selectedSlot = 0;
    ImageView image_one, image_two, image_three, image_four;
    ImageView uploadad_one, uploadad_two, uploadad_three, uploadad_four;
    ImageView delete_one, delete_two, delete_three, delete_four;
    /**
     * Labels built in selectImage; loadChoosePhoto reads them by the index the user tapped.
     */
    private CharSequence options[] = null;
    private DialogInterface optionDialog;
    private int chosenItem;
    /**
     * Set by createImageFile just before the camera starts, and read back when the camera result
     * arrives to hand the same file to the cropper.
     */
    private File photoFile = null;
    private final int TAKE_PHOTO_RESULT = 11;
    private final int CHOOSE_GALLERY_RESULT = 12;
    private String picturePath = "";
    private Uri imageToUploadUri;
    /**
     * Used for both the camera and the storage request, so a permission result cannot tell which
     * one was asked.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CAMERA = 100;
    private String imageurl_One, imageurl_two, imageurl_three, imageurl_four;
    /**
     * Server ids of the adverts in each slot, filled by LoadList; a slot with no loaded advert
     * keeps null, which DeletePopUp then receives.
     */
    private String ImageId_one, ImageId_two,ImageId_three,ImageId_four;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
        // FLAG_SECURE stops screenshots of this screen and hides its content on non-secure
        // displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        );

        ImageView back_button = findViewById(R.id.back_button);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        delete_one = findViewById(R.id.delete_one);
        delete_two = findViewById(R.id.delete_two);
        delete_three = findViewById(R.id.delete_three);
        delete_four = findViewById(R.id.delete_four);


        image_one = findViewById(R.id.image_one);
        image_two = findViewById(R.id.image_two);
        image_three = findViewById(R.id.image_three);
        image_four = findViewById(R.id.image_four);

        Log.e("MY RETAILER ID",MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID,"",getApplicationContext()));

        image_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedSlot must be set before the permission and picker flow starts, because
                // onActivityResult only learns the slot from this field.
                selectedSlot = 1;
                requestForCameraPermission();
            }
        });
        image_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSlot = 2;
                requestForCameraPermission();
            }
        });
        image_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSlot = 3;
                requestForCameraPermission();
            }
        });
        image_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSlot = 4;
                requestForCameraPermission();
            }
        });

        delete_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each delete view passes the id loaded for its slot; the slot number argument is
                // not read by DeletePopUp.
                DeletePopUp(ImageId_one,1);
            }
        });

        delete_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeletePopUp(ImageId_two,2);
            }
        });

        delete_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeletePopUp(ImageId_three,3);
            }
        });

        delete_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeletePopUp(ImageId_four,4);
            }
        });

        // Runs after every view lookup, since LoadList writes into the four image views.
        LoadList();
    }

    /**
     * Asks for confirmation; the button labelled "Ok" deletes and the one labelled "No" just
     * closes, and the dialog cannot be dismissed by tapping outside.
     */
    public void DeletePopUp(final String id, final int slot) {
        new AlertDialog.Builder(AdvertisementActivity.this)
                .setIcon(R.drawable.app_icon)
                .setTitle("Delete?")
                .setCancelable(false)
                .setMessage("Are you sure you want to delete this Advertisement?")
                .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (id != null)
                                    DeleteImages(id);
                                // recreate reruns onCreate, so LoadList runs again besides the
                                // reload from onDeleteImageCallback, which may arrive after it.
                                recreate();
                            }

                        })
                .setPositiveButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                            }
                        }).show();
    }

    /**
     * Starts the delete task with parameters in the order URL, retailer id, advert id; any
     * exception while starting is printed and the screen stays as it is.
     */
    public void DeleteImages(String id) {

        String url = CommonUtils.LIVE_BASE_URL + "delete_advertise";

        try {
            new DeleteImagesTask(AdvertisementActivity.this).execute(url, MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()), id);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the listing task; its result fills the slots on the main thread once the network reply
     * arrives, so the caller does not wait for it.
     */
    public void LoadList() {

        String url = CommonUtils.LIVE_BASE_URL + "advertise_listing";

        new LoadImagesTask() {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    Log.e("Listing", result.toString());

                    // Only a "success" response (case ignored) touches the slots; a reply without this key
                    // throws JSONException, which the outer catch prints.
                    if (result.getString("response").equalsIgnoreCase("success")) {

                        JSONArray slotsarray = result.getJSONArray("adv_data");

                        // Each of the four loops loads one fixed array index, and repeats that load once
                        // per array entry. With two entries, slots one and two are loaded twice each,
                        // while the third and fourth loops throw on index 2 and 3 inside their own try, so
                        // those slots keep their current image and id. An empty array runs no loop at all.
                        for (int i = 0; i < slotsarray.length(); i++) {
                            try {
                                JSONObject object = slotsarray.getJSONObject(0);

                                ImageId_one=object.getString("id");

                                // NO_CACHE on both network and memory makes Picasso fetch again, so a
                                // replaced advert at the same address is shown fresh; images are scaled to
                                // 200 by 200 pixels.
                                Picasso.with(getApplicationContext()).load(CommonUtils.LIVE_URL + object.getString("adv_img")).resize(200, 200)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE).into(image_one);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        for (int i = 0; i < slotsarray.length(); i++) {
                            try {
                                JSONObject object = slotsarray.getJSONObject(1);
                                ImageId_two=object.getString("id");
                                Picasso.with(getApplicationContext()).load(CommonUtils.LIVE_URL + object.getString("adv_img")).resize(200, 200)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE).into(image_two);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        for (int i = 0; i < slotsarray.length(); i++) {
                            try {
                                JSONObject object = slotsarray.getJSONObject(2);
                                ImageId_three=object.getString("id");
                                Picasso.with(getApplicationContext()).load(CommonUtils.LIVE_URL + object.getString("adv_img")).resize(200, 200)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE).into(image_three);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        for (int i = 0; i < slotsarray.length(); i++) {
                            try {
                                JSONObject object = slotsarray.getJSONObject(3);
                                ImageId_four=object.getString("id");
                                Picasso.with(getApplicationContext()).load(CommonUtils.LIVE_URL + object.getString("adv_img")).resize(200, 200)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE).into(image_four);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(url, MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()));
    }

    /**
     * Reached only once both permissions are granted; the labels are kept in the options field so
     * the click handler can compare the tapped one by text.
     */
    private void selectImage() {
        options = new CharSequence[]{
                getResources().getString(R.string.TakePhoto),
                getResources().getString(R.string.ChooseGallery),
                getResources().getString(R.string.Cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(AdvertisementActivity.this);
        builder.setTitle("Upload Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped dialog and index are stored in fields because loadChoosePhoto reads
                // them instead of taking parameters.
                optionDialog = dialog;
                chosenItem = item;
                loadChoosePhoto();
            }
        });

        builder.show();
    }

    private void loadChoosePhoto() {
        // Choices are matched by their string-resource text, so the three labels must stay
        // distinct from each other.
        if (options[chosenItem].equals(getResources().getString(R.string.TakePhoto))) {
            Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If no app can handle the capture intent, nothing happens and no fallback is offered.
            if (callCameraApplicationIntent.resolveActivity(getPackageManager()) != null) {

                try {
                    photoFile = createImageFile();
                    // The camera app writes the full image into photoFile through a FileProvider
                    // URI built with the authority in CommonUtils.fileprovider, so the result
                    // intent carries no image data.
                    callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AdvertisementActivity.this, CommonUtils.fileprovider, photoFile));
                    startActivityForResult(callCameraApplicationIntent, TAKE_PHOTO_RESULT);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.TakePhotoNotAvailable),
                            Toast.LENGTH_LONG).show();

                    // Any failure creating the file or the URI falls back to the gallery after a
                    // toast.
                    loadGallery();
                }
            }

        } else if (options[chosenItem].equals(getResources().getString(R.string.ChooseGallery))) {
            loadGallery();

        } else if (options[chosenItem].equals(getResources().getString(R.string.Cancel))) {
            optionDialog.dismiss();
        }
    }

    private void loadGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CHOOSE_GALLERY_RESULT);
    }

    /**
     * Creates an empty file in the app's own Pictures directory, which needs no storage
     * permission, named "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_", to which createTempFile
     * adds random characters and ".jpg", so two shots in the same second still get separate files.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The absolute path is kept in picturePath as well as returned.
        picturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Checks the camera permission first and storage second; a missing one only triggers a
     * request, and the picker opens only on a later tap once both are granted.
     */
    public void requestForCameraPermission() {
        final String permission = Manifest.permission.CAMERA;
        if (ContextCompat.checkSelfPermission(AdvertisementActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AdvertisementActivity.this, permission)) {
                showPermissionRationaleDialog("Test", permission);
            } else {
                requestForPermission(permission);
            }

        } else {
            // Android 13 on grants the media permission instead of the storage one
            final String storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(
                    AdvertisementActivity.this, storage) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        AdvertisementActivity.this, storage)) {
                    showPermissionRationaleDialog("Test", storage);

                } else {
                    requestForPermission(storage);
                }

            } else {
                selectImage();
            }
        }
    }

    /**
     * Requests the permission straight away; no explanation dialog is shown.
     */
    private void showPermissionRationaleDialog(final String message, final String permission) {
        requestForPermission(permission);

    }

    private void requestForPermission(final String permission) {
        ActivityCompat.requestPermissions(AdvertisementActivity.this, new String[]{permission}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Runs a chain: the camera or gallery result starts the cropper, and the cropper's result,
     * matched by request code and selectedSlot, shows the image in the slot and uploads it. Any
     * exception in the chain is caught by the outer catch and logged.
     */
    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);


        try {
            if (requestcode == TAKE_PHOTO_RESULT) {
                // A cancelled capture leaves photoFile on disk and does not start the cropper.
                if (resultcode == RESULT_OK) {

                    CropImage.activity(Uri.fromFile(photoFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(AdvertisementActivity.this);

                }
            } else if (requestcode == CHOOSE_GALLERY_RESULT) {
                if (resultcode == RESULT_OK) {
                    // The gallery returns a content URI in the intent, unlike the camera, which
                    // wrote to photoFile.
                    CropImage.activity(data.getData())
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(AdvertisementActivity.this);
                }
            } else if (requestcode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && selectedSlot == 1) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri resultUri = result.getUri();
                // The cropped image is shown right away, before the upload finishes; the later
                // reload replaces it with the server's copy.
                image_one.setImageURI(resultUri);

                // The local path of the cropped file, not its URI, is what the upload task
                // receives.
                imageurl_One = resultUri.getPath();

                if (imageurl_One == null || imageurl_One.equals("")) {
                    return;
                } else {
                    try {
                        String url = CommonUtils.LIVE_BASE_URL + "upload_advertise";
                        // Upload parameters are, in order, URL, retailer id and file path;
                        // onUploadImageCallback then reloads the listing.
                        new UploadImageTask(this).execute(
                                url,
                                MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()),
                                imageurl_One);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestcode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && selectedSlot == 2) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri resultUri = result.getUri();
                image_two.setImageURI(resultUri);

                imageurl_two = resultUri.getPath();

                if (imageurl_two == null || imageurl_two.equals("")) {
                    return;
                } else {
                    try {
                        String url = CommonUtils.LIVE_BASE_URL + "upload_advertise";
                        new UploadImageTask(this).execute(
                                url,
                                MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()),
                                imageurl_two);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestcode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && selectedSlot == 3) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri resultUri = result.getUri();
                image_three.setImageURI(resultUri);

                imageurl_three = resultUri.getPath();

                if (imageurl_three == null || imageurl_three.equals("")) {
                    return;
                } else {
                    try {
                        String url = CommonUtils.LIVE_BASE_URL + "upload_advertise";
                        new UploadImageTask(this).execute(
                                url,
                                MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()),
                                imageurl_three);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestcode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && selectedSlot == 4) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri resultUri = result.getUri();
                image_four.setImageURI(resultUri);

                imageurl_four = resultUri.getPath();

                if (imageurl_four == null || imageurl_four.equals("")) {
                    return;
                } else {
                    try {
                        String url = CommonUtils.LIVE_BASE_URL + "upload_advertise";
                        new UploadImageTask(this).execute(
                                url,
                                MySharedPrefs.getStringValue(MySharedPrefs.RETAILER_ID, "", getApplicationContext()),
                                imageurl_four);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    @Override
    public void onUploadImageCallback() {
        LoadList();
    }

    @Override
    public void onDeleteImageCallback() {
        LoadList();
    }
}
