/*
 * Lets the customer sign on a SignaturePad added at run time to signature_container, and hands the
 * drawing back to the calling activity. The pad collects touch moves into one Path and draws it.
 * saveSignature asks the pad for a white-backed bitmap of that path, writes it as a PNG into
 * getCacheDir(), and returns the file's path with RESULT_OK. Back finishes with no result; a
 * failed write keeps the screen open.
 */
package com.oq.solution.keygen.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pad on which the customer signs with a finger. Save writes the drawing as a PNG in the app's
 * cache and returns RESULT_OK with its absolute path in the extra "SignatureImagePath".
 */
public class Take_Cust_Signature extends AppCompatActivity {

    private SignaturePad pad;
    private Button save;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_cust_signature);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        pad = new SignaturePad(this);
        FrameLayout container = findViewById(R.id.signature_container);
        container.addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        save = findViewById(R.id.save_signature);
        back = findViewById(R.id.backArrow_signature);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the result stays RESULT_CANCELED, as with the back key
                finish();
            }
        });
    }

    private void saveSignature() {
        // Unique name, like the camera photos: the upload's follow-up call sends only the name.
        String name = "SIGN_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + System.currentTimeMillis() + ".png";
        File file = new File(getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect; try-with-resources
            // closes the stream even when compress fails.
            pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save the signature", Toast.LENGTH_SHORT).show();
            // On a write error no result is set and the screen stays open, so the customer can
            // press Save again.
            return;
        }
        Intent data = new Intent();
        data.putExtra("SignatureImagePath", file.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Draws the finger's strokes as one path.
     */
    static class SignaturePad extends View {
        /**
         * Nothing here resets the path, so strokes pile up for the life of the view.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint();

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each finger-down starts a new subpath with moveTo, so separate strokes are
                    // not joined by a line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the gesture; without it the view would get the DOWN event but
            // none of the MOVE events that follow.
            return true;
        }

        Bitmap getBitmap() {
            // createBitmap throws IllegalArgumentException when the view has zero width or height,
            // as it does before it is laid out.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The path is drawn again onto a white canvas instead of copying the view, so the
            // saved image always has a white background and black strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
