/*
 * Shows a form stamped with the current date and time and, on submit, opens CustInfoActivity with
 * the typed IMEI and code. At least one of those two fields must be filled. If both are empty, a
 * non-cancelable alert asks for one instead and nothing is launched.
 */
package com.oq.solution.keygen.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.oq.solution.keygen.Activity.CustInfoActivity;
import com.oq.solution.keygen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddForFinanceFragment extends Fragment {

    private Button submit,clear;
    private TextInputEditText code, mobile, email,imei;
    private TextView date;

    public AddForFinanceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_for_finance, container, false);
        date = (TextView)view.findViewById(R.id.date);
        submit = (Button)view.findViewById(R.id.submit);
        clear=(Button)view.findViewById(R.id.clear);
        code = (TextInputEditText)view.findViewById(R.id.code);
        // AllCaps upper-cases characters as they are typed, so the code sent on is already in
        // capitals.
        code.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        mobile = (TextInputEditText)view.findViewById(R.id.mobile);
        email = (TextInputEditText)view.findViewById(R.id.email);
        imei = (TextInputEditText) view.findViewById(R.id.imei);

        // The pattern is day.month.year, then hours:minutes on a 24-hour clock, in the device's
        // default time zone. It is set once when the view is built and is not refreshed while the
        // screen stays open.
        String currentDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());

        date.setText(currentDate);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear resets only code and IMEI; mobile and email keep their text.
                code.setText("");
                imei.setText("");
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are compared with the empty string, so text made only of spaces
                // counts as entered and passes the check.
                if(imei.getText().toString().equalsIgnoreCase("")&&code.getText().toString().equalsIgnoreCase("")){
                    // Because the dialog cannot be cancelled, OK is the only way to close it.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.lock)
                            .setTitle("Alert!")
                            .setMessage("Please Enter IMEI or Code")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                else {
                    // Either extra may be an empty string, since only one of the two fields has to
                    // be filled.
                    Intent intent = new Intent(getActivity(), CustInfoActivity.class);
                    Toast.makeText(getActivity(),"code:"+code.getText().toString(),Toast.LENGTH_SHORT).show();
                    intent.putExtra("imei", imei.getText().toString());
                    intent.putExtra("code",code.getText().toString());
                    getActivity().startActivity(intent);
                }
            }
        });
        return view;
    }

}
