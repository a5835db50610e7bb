/*
 * Shows the code stored under MySharedPrefs.GENERATECODE, with "0" when none is stored. The user
 * can copy it to the clipboard or go back to MainActivity, and the back arrow simply closes this
 * screen.
 */
package com.oq.solution.keygen.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.MySharedPrefs;

public class Code extends AppCompatActivity {

    private TextView textView;
    private Button back,codeCopy;
    private ImageView backarrow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        textView = (TextView) findViewById(R.id.txt_code);
        back = (Button) findViewById(R.id.back_code);
        backarrow = (ImageView) findViewById(R.id.back_Codegenerate);
        codeCopy = (Button)findViewById(R.id.code_copy);


        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        String generatecode = MySharedPrefs.getStringValue(MySharedPrefs.GENERATECODE,"0",getApplicationContext());
        textView.setText(generatecode);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // finishAffinity closes this activity and those below it in the task with the same
                // affinity before MainActivity starts, so pressing back from MainActivity does not
                // return here.
                Intent intent= new Intent(Code.this,MainActivity.class);
                finishAffinity();
                startActivity(intent);
            }
        });



        codeCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the text shown in the view, so the "0" default is copied too when no code
                // is stored. The "Code Copied" label describes the clip and is not part of the
                // pasted text.
                ClipData clip = ClipData.newPlainText("Code Copied",textView.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(Code.this, "Code Copied", Toast.LENGTH_SHORT).show();
            }
        });



    }

}
