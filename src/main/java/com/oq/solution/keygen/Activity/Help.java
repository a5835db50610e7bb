/*
 * Shows the static help layout under the secure window flag; its only control is the back arrow,
 * which finishes the screen and returns to whatever opened it.
 */
package com.oq.solution.keygen.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.R;

/**
 * Static help text: what each dashboard tile does.
 */
public class Help extends AppCompatActivity {

    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        back = findViewById(R.id.backArrow_help);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
