/*
 * Collects a customer's loan figures, with an optional profile photo and signature, and sends them
 * to the server in two chained requests. Watchers on price, down payment, interest rate and month
 * count call calcResult, which fills the loan, total and monthly amount fields. A tap on the
 * avatar leads through the permission check and option dialog to the camera or gallery, and
 * onActivityResult stores the picture and the returned signature path. Next validates, copies
 * every field into string fields and starts upload_pic, whose success starts
 * update_customer_details with those strings; that task's success finishes the activity.
 */
package com.oq.solution.keygen.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonMethod;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.ImageRotator;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Reads the extras isEdit, code_id, code_number and imei from its starting intent, and passes
 * code_id, imei and code_number on to DownloadActivity after a skip or a successful new upload.
 */
public class Cust_Info_Collection extends AppCompatActivity {

    private  CircleImageView imageView;
    private ImageView sigimageView;
    private Button sigbtn;
    private Button next,skip;
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult switch on; each must stay
     * distinct from the others.
     */
    private static final  int TAKE_PHOTO_RESULT = 11;
    private static final  int CHOOSE_GALLERY_RESULT = 12;
    private static final  int SIGNATURE_RESULT = 13;
    private static final int PERMISSIONS_REQUEST_CODE_1 = 2;
    /**
     * picturePath is set by createImageFile before the camera opens and by the gallery result;
     * sig_image_path comes back from the signature screen. Next uses both being non-null to decide
     * whether to upload without asking.
     */
    private String picturePath = null,sig_image_path =null;
    /**
     * The decoded customer photo; getBitmapFile scales and writes it out, and yields null while it
     * is unset.
     */
    private Bitmap bitmap = null;
    /**
     * The camera's target file, kept across activity recreation through onSaveInstanceState.
     */
    private File photoFile = null;
    /**
     * Empty options, so apply(requestOptions) adds nothing beyond Glide's defaults.
     */
    private RequestOptions requestOptions = new RequestOptions();
    /**
     * Labels of the photo dialog, set by selectImage and read by loadChoosePhoto at the index
     * chosenItem.
     */
    private CharSequence[] options = null;
    // Android 13 on grants the media permission instead of the storage ones
    private String[] allReqPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Captured in the dialog's click listener so loadChoosePhoto can act on the tapped item and
     * dismiss the dialog.
     */
    private android.content.DialogInterface optionDialog;
    private int chosenItem;
    /**
     * productprice, downpay, noofemi and interstrate are inputs; restofamt, totalemi and emiamt
     * are outputs written only by calcResult and clearResult.
     */
    private EditText productprice;
    private EditText downpay;
    private EditText noofemi;
    private EditText restofamt;
    private EditText emiamt;
    private EditText totalemi,interstrate;
    /**
     * code_id holds the extra named code_number and is sent to the server; code holds the extra
     * named code_id and, like imei, is only forwarded to DownloadActivity.
     */
    private String code_id;
private  String code,imei;
    /**
     * Snapshot of the field texts taken when Next passes validation; update_customer_details sends
     * these, not the live fields.
     */
    private String product_price,down_payment,remaining_amt,emi_months,interster_rate,total_emi_amt,per_month_emi;
    private ProgressBar progressBar;
    private ImageView back_button;
    /**
     * In edit mode the upload carries no files, and success closes the screen without opening
     * DownloadActivity.
     */
    private boolean isEdit = false;
  private LinearLayout UserPicPart,SignaturePart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target path written by onSaveInstanceState, so a result that arrives
        // after recreation still finds photoFile.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
        try {
            setContentView(R.layout.activity_cust_info_collection);
            // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            imageView = findViewById(R.id.my_avatar_imageview);
            sigimageView = findViewById(R.id.sigimageview);
            sigbtn = findViewById(R.id.signaturebtn);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Missing permissions are requested first; the photo dialog opens only once
                    // all of them are granted.
                    checkAllNecessaryPermissions();
                }
            });

            sigbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Cust_Info_Collection.this, Take_Cust_Signature.class);
                    // The signature screen returns its saved image path under SignatureImagePath,
                    // which onActivityResult reads.
                    startActivityForResult(intent, SIGNATURE_RESULT);
                }
            });
            next = findViewById(R.id.next);
            productprice = findViewById(R.id.deviceprice);
            downpay = findViewById(R.id.downpayment);
            emiamt = findViewById(R.id.EMIAmount);
            noofemi = findViewById(R.id.noofemi);
            restofamt = findViewById(R.id.restamt);
           totalemi = findViewById(R.id.totalemi);
             interstrate = findViewById(R.id.interstrate);
            progressBar = findViewById(R.id.progressBar);
            back_button = findViewById(R.id.back_button);
            // The down payment has its own watcher so it can reject an amount above the price
            // before calculating. The output fields carry no watchers, so calcResult's setText
            // calls do not trigger another calculation.
            productprice.addTextChangedListener(loanInputWatcher);
            downpay.addTextChangedListener(downPaymentWatcher);
           interstrate.addTextChangedListener(loanInputWatcher);
            noofemi.addTextChangedListener(loanInputWatcher);
            skip = findViewById(R.id.skip);
            UserPicPart = (LinearLayout)findViewById(R.id.UserPicPart);
            SignaturePart = (LinearLayout)findViewById(R.id.SignaturePart);
            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Skip sends nothing to the server and passes the same extras that a
                    // successful new upload passes.
                    Intent intent = new Intent(Cust_Info_Collection.this, DownloadActivity.class);
                    intent.putExtra("code_id", code);
                    intent.putExtra("imei", imei);
                    intent.putExtra("code_number",code_id);
                    startActivity(intent);
                    finish();
                }
            });

            // Edit mode removes the photo part and the skip button, keeps the signature part's
            // space but hides it, and relabels Next as SUBMIT.
            isEdit = getIntent().getBooleanExtra("isEdit",false);
            if(isEdit)
            {
                UserPicPart.setVisibility(View.GONE);
                SignaturePart.setVisibility(View.INVISIBLE);
                skip.setVisibility(View.GONE);
                next.setText("SUBMIT");
            }
            else
            {
                UserPicPart.setVisibility(View.VISIBLE);
                SignaturePart.setVisibility(View.VISIBLE);
                skip.setVisibility(View.VISIBLE);
                code = getIntent().getStringExtra("code_id");
                imei = getIntent().getStringExtra("imei");
                next.setText("NEXT");
            }

            // These three assignments run in both modes, so the values read in the else branch are
            // set again here.
            code_id = getIntent().getStringExtra("code_number");
            code = getIntent().getStringExtra("code_id");
            imei = getIntent().getStringExtra("imei");
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This also fails while calcResult has left emiamt or totalemi empty, as with
                    // a month count of 0 or a negative loan.
                    if (CheckAllFields()) {
                        product_price = productprice.getText().toString();
                        down_payment = downpay.getText().toString();
                        remaining_amt = restofamt.getText().toString();
                        emi_months = noofemi.getText().toString();
                        interster_rate = interstrate.getText().toString();
                        total_emi_amt = totalemi.getText().toString();
                        per_month_emi = emiamt.getText().toString();

                        if (CommonMethod.isInternetAvailable(Cust_Info_Collection.this)) {

                            if(isEdit)
                            {
                                // Edit mode skips the confirmation and sends no files;
                                // update_customer_details then gets empty file names.
                                new upload_pic(null,null).execute();
                            }
                            else {
                                // Both a photo and a signature must be present to upload without
                                // asking. If either is missing, confirmUpload() asks the user to
                                // confirm first.
                                if(picturePath!=null && sig_image_path!=null) {
                                    // getBitmapFile yields null while bitmap is unset, which also
                                    // leads to confirmUpload.
                                    File customer_pic = getBitmapFile();
                                    File signature_pic = new File(sig_image_path);
                                    // Both files must also exist on disk; if one does not,
                                    // confirmUpload is called with two non-null files, and its
                                    // message then names neither.
                                    if(customer_pic!=null && customer_pic.exists() && signature_pic.exists())
                                    new upload_pic(customer_pic, signature_pic).execute();
                                    else
                                       confirmUpload(customer_pic, signature_pic);

                                }
                                else
                                {
                                    // Whichever of the two was given is still sent.
                                    confirmUpload(bitmap != null ? getBitmapFile() : null, sig_image_path != null ? new File(sig_image_path) : null);
                                }
                            }

                        } else {
                            Toast.makeText(Cust_Info_Collection.this, "No Internet Connection. Please Check Your Internet Connection", Toast.LENGTH_LONG).show();
                        }
                    }
                }});
        }
        catch (Exception e)
         {
             e.printStackTrace();
         }

    }

    /**
     * Worked case: price 1000, down 200, rate 10 and months 4 give a loan of 800, a total of 800 +
     * 80 = 880 and a monthly amount of 880 / 4 = 220, shown as 800.00, 880.00 and 220.00. The rate
     * is applied once to the whole loan, whatever the month count.
     */
    private void calcResult() throws NumberFormatException{
        Editable remainingText =restofamt.getText();
        Editable monthsText = noofemi.getText();
       Editable rateText = interstrate.getText();
        Editable priceText = productprice.getText();
        Editable downText = downpay.getText();
        Editable emiText = emiamt.getText();
        Editable totalEmiText =totalemi.getText();

        // An empty field counts as 0. Text that Double.parseDouble cannot read, such as a lone
        // ".", throws NumberFormatException to the watcher, which clears the outputs.
        double remaining = (remainingText != null && remainingText.length() >= 1)? Double.parseDouble(remainingText.toString()) : 0;
        double interestRate = (rateText != null && rateText.length() >= 1) ? Double.parseDouble(rateText.toString()) : 0.0;
        double months = (monthsText != null && monthsText.length() >= 1) ? Double.parseDouble(monthsText.toString()) : 0;
        double price = (priceText != null && priceText.length() >= 1) ? Double.parseDouble(priceText.toString()) : 0;
        double downPayment = (downText != null && downText.length() >= 1) ? Double.parseDouble(downText.toString()) : 0;
        double emiAmount = (emiText != null && emiText.length() >= 1) ? Double.parseDouble(emiText.toString()) : 0;
        double totalEmiAmount = (totalEmiText != null && totalEmiText.length() >= 1) ? Double.parseDouble(totalEmiText.toString()) : 0;
       // This is the financed amount. downPaymentWatcher keeps a down payment above the price out;
       // a price lowered below it leaves no figures (see below), so none is sent.
       double loanAmount = price - downPayment ;
       double totalWithInterest = loanAmount+ (loanAmount * (interestRate / 100));
       double emiper_month = (totalWithInterest) / months ;

        Log.e("calcResult: ",String.valueOf(emiper_month) + " = " + totalWithInterest + " + " + months );
        restofamt.setText(Double.toString(loanAmount));
        // The formatted two-decimal text replaces the raw Double text set just above it, so only
        // the "%1.2f" form is kept. It is written with a "." whatever the device locale, so the
        // next calculation can parse it back.
        restofamt.setText(String.format(Locale.US, "%1.2f", loanAmount));
      totalemi.setText(Double.toString(totalWithInterest));
        totalemi.setText(String.format(Locale.US, "%1.2f", totalWithInterest));
       emiamt.setText(Double.toString(emiper_month));
        emiamt.setText(String.format(Locale.US, "%1.2f", emiper_month));

        // a zero month count gives an infinite monthly amount
        String emis = emiamt.getText().toString();
        // String.format writes an infinite double as the word Infinity, so this text comparison
        // catches it.
        if (emis.equals("Infinity"))
        {
            emiamt.setText("");
        }
        if (loanAmount < 0)
        {
            clearResult();
        }

    }

    /** Empties the three output fields, so no figures are shown or sent. */
    private void clearResult() {
        restofamt.setText("");
        totalemi.setText("");
        emiamt.setText("");
    }

    /**
     * Checks run in this order and stop at the first failure with one toast. The down payment is
     * not checked, because an empty one counts as 0 in calcResult.
     */
    private boolean CheckAllFields() {
        if (productprice.length() == 0) {
            Toast.makeText(this, "Please enter product price",Toast.LENGTH_LONG).show();
            return false;
        }
        if (emiamt.length()==0){
            Toast.makeText(this, "Emi amount should not be empty",Toast.LENGTH_LONG).show();
            return false;
        }
        if (totalemi.length()==0){
            Toast.makeText(this, "Total Emi amount should not be empty",Toast.LENGTH_LONG).show();
            return false;
        }

        if (interstrate.length() == 0) {
            Toast.makeText(this, "Please enter interest rate",Toast.LENGTH_LONG).show();
            return false;
        }
        if (noofemi.length()==0){
            Toast.makeText(this, "Please enter number of emi",Toast.LENGTH_LONG).show();
            return false;
        }

        // after all validation return true.
        return true;
    }

    /**
     * Scales the bitmap to exactly 200 by 300 pixels whatever its shape, so a 1000 by 1000 photo
     * is scaled by 0.2 across and 0.3 down. It is then compressed as JPEG at quality 40 and
     * written to a new timestamped file. Any exception, an unset bitmap included, is printed: null
     * is returned if it came before the file was named, else the file as far as it was written.
     */
    public File getBitmapFile() {
        File imgFile = null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = 200;
            int newHeight = 300;
            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;
// create a matrix for the manipulation
            Matrix matrix = new Matrix();
// resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap resizedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, width, height, matrix, true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
//write the bytes in file
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            // From Android 11 the file goes to the shared Pictures folder, before that to the
            // app's external cache folder; createImageFile chooses the same way.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                imgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + imageFileName + ".jpg");
            }else{
                imgFile = new File(getExternalCacheDir() + File.separator + imageFileName + ".jpg");
            }
            imgFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(imgFile)) {
                fo.write(byteArrayOutputStream.toByteArray());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imgFile;
    }

    /**
     * Items are matched by their label text, so these strings must stay the same as the labels in
     * the options array built in selectImage().
     */
    private void loadChoosePhoto() {

        if (options[chosenItem].equals("Take Photo")) {
            openCamera();

        } else if (options[chosenItem].equals("Choose from Gallery"))
            loadGallery();

        else if (options[chosenItem].equals(getResources().getString(R.string.Cancel)))
            optionDialog.dismiss();

    }

  /**
   * Shared by price, interest rate and month count; any edit recomputes all outputs from every
   * input field.
   */
  TextWatcher loanInputWatcher = new TextWatcher() {
               @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }

              @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
           }

           @Override
               public void afterTextChanged(Editable editable) {
                   try {
                       calcResult();
                   } catch (NumberFormatException e) {
                       // A lone "." is no number yet, so no figures are shown or sent until it is one.
                       clearResult();
                   }
       }
        };

   /**
    * Rejects a down payment above the price: with price 500 and down 600 the difference is -100,
    * so the toast shows and the field is emptied. Emptying it fires this watcher again with a down
    * payment of 0, which then runs calcResult. With no price entered the price counts as 0, so any
    * positive down payment is refused.
    */
   TextWatcher downPaymentWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

           @Override
                public void afterTextChanged(Editable editable) {
                try {
                Editable downText = downpay.getText();
              Editable priceText =productprice.getText();
                double downPayment = (downText != null && downText.length() >= 1) ? Double.parseDouble(downText.toString()) : 0.0;
              double price = (priceText != null && priceText.length() >= 1) ? Double.parseDouble(priceText.toString()) : 0.0;
              double deductAmount = price - downPayment;
               if (deductAmount < 0){
                    Toast.makeText(getApplicationContext(),"Down Payment Must be less than Product Price",Toast.LENGTH_LONG).show();
                    downpay.setText("");

             }else {
                    calcResult();
               }
                } catch (NumberFormatException e) {
                    // A lone "." is no number yet, so no figures are shown or sent until it is one.
                    clearResult();
                }
            }
         };
    /**
     * The camera writes into photoFile through a FileProvider content URI. If creating the file or
     * the URI throws, the user is told and the gallery opens instead.
     */
    private void openCamera()
    {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            photoFile = createImageFile();

            // CommonUtils.fileprovider must match a FileProvider authority declared for this app,
            // or getUriForFile throws and the gallery fallback runs.
            Uri outputFileUri = FileProvider.getUriForFile(Cust_Info_Collection.this, CommonUtils.fileprovider,photoFile);

            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(takePicture, TAKE_PHOTO_RESULT);
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.TakePhotoNotAvailable), Toast.LENGTH_LONG).show();
            loadGallery();
        }
    }

    /**
     * The picked item's content URI comes back in onActivityResult, which looks up its file path.
     */
    private void loadGallery(){
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , CHOOSE_GALLERY_RESULT);
    }

    /**
     * Creates the empty target file and sets picturePath before the camera runs, so picturePath is
     * already non-null if the camera is then cancelled.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + imageFileName+ ".jpg");
        }else{
            image = new File(getExternalCacheDir() + File.separator + imageFileName + ".jpg");
        }
        image.createNewFile();
        picturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Requests only the permissions not yet granted, in one call. The answer arrives in
     * onRequestPermissionsResult, which opens the dialog if all are then granted.
     */
    public void checkAllNecessaryPermissions() {

        List<String> dangerousPermissions = new ArrayList<>();

        for (String reqPerm : allReqPermissions) {
            if (!checkPermission(reqPerm)) {
                dangerousPermissions.add(reqPerm);
            }
        }
        if (dangerousPermissions.size() > 0) {
            ActivityCompat.requestPermissions(Cust_Info_Collection.this, dangerousPermissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE_1);

        }
        else {
          selectImage();
        }
    }
    /**
     * Each tap stores the dialog and the index, then loadChoosePhoto acts on the label at that
     * index.
     */
    private void selectImage() {

        options = new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"};

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Cust_Info_Collection.this);
        builder.setTitle("Choose Profile Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                optionDialog = dialog;
                chosenItem = item;
                loadChoosePhoto();
            }
        });
        builder.show();
    }

    /**
     * Rechecks every required permission instead of reading grantResults, so a permission granted
     * earlier still counts; if one is still missing, only the toast shows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_1:
                if (!checkPermissionsGranted()) {
                    Toast.makeText(getApplicationContext(), "You have not granted all necessary permissions " +
                            "for to function properly. Grant permissions from settings afterwards.", Toast.LENGTH_LONG).show();
                }
                else{
                    selectImage();
                }
                return;
            // Other permissions in this app if any
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public boolean checkPermissionsGranted() {

        for (String reqPerm : allReqPermissions) {
            if (!checkPermission(reqPerm)) {
                return false;
            }
        }

        return true;
    }

    private boolean checkPermission(String perm) {

        return ActivityCompat.checkSelfPermission(getApplicationContext(), perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the camera target path is saved; picturePath, bitmap and the signature path are not
     * kept across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case TAKE_PHOTO_RESULT:
                if (resultCode == RESULT_OK) {

                    // photoFile is the file that openCamera passed as EXTRA_OUTPUT, and the camera
                    // writes the picture into it; it is kept in the saved instance state in case
                    // the activity is recreated while the camera is open.
                    picturePath = photoFile.getAbsolutePath();

                    // When rotateImage throws IOException or returns null, Glide shows the file as
                    // it is and bitmap stays null, so getBitmapFile later yields null and Next
                    // asks for confirmation.
                    ImageRotator imageRotator = new ImageRotator();
                    try {
                        bitmap = imageRotator.rotateImage(picturePath);
                    } catch (IOException e) {
                        bitmap=null;
                    }
                    if (bitmap == null) {
                        Glide.with(this).load(photoFile.getAbsolutePath()).apply(requestOptions).into(imageView);
                        return;
                    }

                    Glide.with(this).load(bitmap).apply(requestOptions).into(imageView);
                }
                break;
            case CHOOSE_GALLERY_RESULT:

                if (resultCode == RESULT_OK && null != data) {

                    Uri selectedImageUri = data.getData();
                    // The DATA column gives the image's file path, which is passed to ImageRotator
                    // and BitmapFactory.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    if (null != selectedImageUri) {

                        Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                        if (null != cursor) {

                            // Only the first row is read, and the cursor is closed after the image
                            // is shown.
                            cursor.moveToFirst();
                            picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            ImageRotator imageRotator = new ImageRotator();
                            try {
                                bitmap = imageRotator.rotateImage(picturePath);
                            } catch (IOException e) {
                                bitmap = null;
                            }

                            // Falls back to BitmapFactory.decodeFile, and Glide loads that result
                            // without requestOptions.
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeFile(picturePath);
                                Glide.with(this).load(bitmap).into(imageView);
                            } else
                                Glide.with(this).load(bitmap).apply(requestOptions).into(imageView);
                            cursor.close();
                        }
                    }
                }
                break;
             case  SIGNATURE_RESULT:
                 if (resultCode == RESULT_OK && data !=null){
                      // Only the path is kept here; the File is built from it when Next prepares
                      // the upload.
                      sig_image_path = data.getStringExtra("SignatureImagePath");
                     Glide.with(getApplicationContext())
                             .load(sig_image_path)
                             .into(sigimageView);
                 }
                 break;
         }
    }

    /**
     * The message names only the null arguments: both null gives " Profile Pic and Signature
     * Pic?", and a single null names that one. The "No" label sits on the positive button and only
     * closes the dialog; "Yes" on the negative button starts upload_pic with the same two files,
     * null or not.
     */
    private void confirmUpload(File customer_pic,File signature_pic)
    {
       try {
           String message = "";
           if (customer_pic == null) {
               message = " Profile Pic";
           }
           if (signature_pic == null) {
               if(message.isEmpty()) {
                   message = " Signature Pic";
               }
               else
               {
                   message += " and Signature Pic?";
               }
           }
           new androidx.appcompat.app.AlertDialog.Builder(Cust_Info_Collection.this)
                   .setIcon(R.drawable.app_icon)
                   .setTitle("Alert!")
                   .setMessage("Are you sure you want to upload without" + message)
                   .setCancelable(false)
                   .setPositiveButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   }).setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           new upload_pic(customer_pic, signature_pic).execute();
                           dialog.dismiss();
                       }
                   }).show();
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
    }

    /**
     * First request: sends the absolute paths of the two files, or empty strings for missing ones,
     * with app_name, through RestJsonClient.post2. On success the progress bar stays visible,
     * because update_customer_details hides it when it ends; every other outcome hides it here.
     */
    public class upload_pic extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;
        private File customer_pic;
        private File signature_pic;

        public upload_pic(File customer_pic, File signature_pic)
        {
            this.customer_pic = customer_pic;
            this.signature_pic = signature_pic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... param) {

            try {
                String url = CommonUtils.BASE_URL_2 + "update_customer_details";
                List<NameValuePair> urlParams = new ArrayList<>();
                if(customer_pic!=null) {
                    urlParams.add(new BasicNameValuePair("profile_pic", customer_pic.getAbsolutePath()));
                }
                else
                    urlParams.add(new BasicNameValuePair("profile_pic", ""));
                if(signature_pic!=null) {
                    urlParams.add(new BasicNameValuePair("signature", signature_pic.getAbsolutePath()));
                }
                else
                    urlParams.add(new BasicNameValuePair("signature", ""));
                urlParams.add(new BasicNameValuePair("app_name", "oq"));
                json = RestJsonClient.post2(url, urlParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // json stays null when the request throws; the null result then makes onPostExecute
            // throw on has, which shows the generic toast.
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            try {


                    if (result.has("response")) {
                        if (result.getString("response").equalsIgnoreCase("success")) {
                            String customer_pic_name = "";
                            if(customer_pic!=null)
                                customer_pic_name = customer_pic.getName();
                            String signature_pic_name = "";
                            if(signature_pic!=null)
                                signature_pic_name = signature_pic.getName();
                            // doInBackground of update_customer_details maps these ten arguments
                            // to parameter names by position, so their order must stay as it is;
                            // only the file names, not the paths, go with the figures.
                            new update_customer_details().execute(code_id, product_price, down_payment, remaining_amt, emi_months, interster_rate, total_emi_amt, per_month_emi, customer_pic_name, signature_pic_name);
                        } else if (result.getString("response").equalsIgnoreCase("failure")) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Cust_Info_Collection.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Second request: sends the loan figures and file names to CommonUtils.BASE_URL. Each null
     * argument is left out rather than sent empty.
     */
    public class update_customer_details extends AsyncTask<String, String, JSONObject> {

        private JSONObject json;

        @Override
        protected JSONObject doInBackground(String... param) {
            try {
                String url = CommonUtils.BASE_URL + "update_customer_details";
                List<NameValuePair> urlParams = new ArrayList<>();
                // param[3] is the remaining amount from restofamt, sent as loan_amt; param[7] is
                // the monthly amount, sent as emi_amt.
                if (param[0] != null) {
                    urlParams.add(new BasicNameValuePair("code_id", param[0]));
                }
                if (param[1] != null) {
                    urlParams.add(new BasicNameValuePair("product_price", param[1]));
                }
                if (param[2] != null) {
                    urlParams.add(new BasicNameValuePair("down_payment", param[2]));
                }
                if (param[3] != null) {
                    urlParams.add(new BasicNameValuePair("loan_amt", param[3]));
                }
                if (param[4] != null) {
                    urlParams.add(new BasicNameValuePair("month", param[4]));
                }
                if (param[5] != null) {
                    urlParams.add(new BasicNameValuePair("interest_rate", param[5]));
                }
                if (param[6] != null) {
                    urlParams.add(new BasicNameValuePair("total_emi_amt", param[6]));
                }
                if (param[7] != null) {
                    urlParams.add(new BasicNameValuePair("emi_amt", param[7]));
                }
                if (param[8] != null) {
                    urlParams.add(new BasicNameValuePair("profile_pic", param[8]));
                }
                if (param[9] != null) {
                    urlParams.add(new BasicNameValuePair("signature", param[9]));
                }
                // As in upload_pic, a thrown request leaves json null, which onPostExecute turns
                // into the generic toast.
                json = RestJsonClient.post(url, urlParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            try {
                // The bar is hidden before anything else, so every outcome of the two-request
                // chain ends with it gone.
                progressBar.setVisibility(View.GONE);
                if (result.has("response")) {
                    if (result.getString("response").equalsIgnoreCase("success")) {
                        Toast.makeText(Cust_Info_Collection.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                        // A new customer continues to DownloadActivity with the same extras as
                        // Skip; in edit mode the activity just closes.
                        if(!isEdit) {
                            Intent intent = new Intent(Cust_Info_Collection.this, DownloadActivity.class);
                            intent.putExtra("code_id", code);
                            intent.putExtra("imei", imei);
                            intent.putExtra("code_number", code_id);
                            startActivity(intent);
                        }
                        finish();
                    } else if (result.getString("response").equalsIgnoreCase("failure")) {
                        Toast.makeText(Cust_Info_Collection.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(Cust_Info_Collection.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
