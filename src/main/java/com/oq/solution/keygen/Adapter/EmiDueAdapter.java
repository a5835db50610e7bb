/*
 * Lists devices with an EMI due, showing email, assignee, code, IMEI, a lock status and the days
 * left before the due day. Tapping a row's alert view sends an EMI due alert through
 * CommonApi.sendAlert, using the single progress bar passed to the constructor. For versions the
 * code treats as newer, it first asks for an amount in a custom dialog. Otherwise it asks for a
 * plain yes or no and checks connectivity before sending. Tapping the code copies it to the
 * clipboard. The rows come from a static list that each constructor replaces, so all instances
 * read the list passed last.
 */
package com.oq.solution.keygen.Adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonApi;
import com.oq.solution.keygen.Utility.CommonMethod;

import java.util.ArrayList;

public class EmiDueAdapter extends RecyclerView.Adapter<EmiDueAdapter.MyViewHolder> {

    public static ArrayList<FinanceModal> person1 = new ArrayList<>();
    private Activity context;
    /**
     * One progress bar owned by the screen; every row's sendAlert call receives this same bar.
     */
    private ProgressBar pb;

    public EmiDueAdapter(Activity context, ArrayList<FinanceModal> person, ProgressBar pb) {
        this.context = context;
        person1 = person;
        this.pb = pb;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.emi_due_list, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.email.setText(person1.get(position).getEmail());
        holder.assigned_to.setText(person1.get(position).getAssigned_to());
        holder.code.setText(person1.get(position).getCode_name());
        holder.imei.setText(person1.get(position).getImei());

        // Only "1" and "0" set a status text; any other value clears what a reused holder showed.
        if (person1.get(position).getIs_fl_installed().equalsIgnoreCase("1")) {
            // On an installed device, status "0" reads Unlocked; every other status value, not
            // just "1", reads Locked.
            if (person1.get(position).getStatus().equalsIgnoreCase("0")){
                holder.status.setText(" (Unlocked)");
            }else {
                holder.status.setText(" (Locked)");
            }
        } else if (person1.get(position).getIs_fl_installed().equalsIgnoreCase("0")) {
            holder.status.setText(" (Software Removed)");
        } else {
            holder.status.setText("");
        }

        try {
            // Days left are the install day minus the current day, both parsed as integers: 15 and
            // 12 give "3 days remaining", while 12 and 15 give -3, which is shown as "last day
            // remaining", as is 0.
            int day = Integer.parseInt(person1.get(position).getInstall_day()) - Integer.parseInt(person1.get(position).getCurrent_day());
            if (day <= 0) {
                holder.days.setText("last day remaining");
            } else {
                holder.days.setText(day + " days remaining");
            }
        } catch (Exception e) {
            // A missing or non-numeric day value throws during parsing and is shown the same as a
            // due day.
            holder.days.setText("last day remaining");
        }
        holder.alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Newer app versions accept an EMI amount with the alert; a version that is not
                    // a number takes the older versions' path.
                    boolean newerVersion;
                    try {
                        newerVersion = Integer.parseInt(person1.get(position).getFl_version()) >= 31;
                    } catch (NumberFormatException e) {
                        newerVersion = false;
                    }
                    if (newerVersion) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = context.getLayoutInflater();
                        View alertLayout = inflater.inflate(R.layout.dialog_remark, null);
                        alertDialogBuilder.setView(alertLayout);
                        alertDialogBuilder.setCancelable(false);
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        Button save = (Button) alertLayout.findViewById(R.id.btn_save);
                        final TextView EMIAmount = (TextView) alertLayout.findViewById(R.id.editText_emiAmount);

                        // The stored amount pre-fills the field only when it is present, not empty
                        // and not the literal text "null"; otherwise the field starts blank.
                        if (person1.get(position).getEmi_amt() != null &&
                                !person1.get(position).getEmi_amt().isEmpty() &&
                                !person1.get(position).getEmi_amt().equals("null")) {
                            EMIAmount.setText(person1.get(position).getEmi_amt());
                        }

                        save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String amount = EMIAmount.getText().toString();
                                // A zero or negative amount is sent as an empty string. Text that
                                // is not a number (such as ".") is refused and the dialog stays.
                                try {
                                    if (!amount.isEmpty() && Double.parseDouble(amount) <= 0) {
                                        amount = "";
                                    }
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, "Please Enter Correct Amount", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                alertDialog.dismiss();
                                // This path passes the amount as a string, possibly "", while the
                                // older-version path passes null. No connectivity check is made
                                // here before calling sendAlert.
                                new CommonApi().sendAlert(context, pb, person1.get(position).getCode_name(), amount);

                            }
                        });
                        alertLayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.bell)
                                .setTitle("EMI Due Alert!")
                                .setMessage("Do you want to send EMI Due Alert?")
                                .setCancelable(false)
                                .setPositiveButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }

                                })
                                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Without a connection the alert is not sent and a long
                                        // toast explains why; the dialog is dismissed in both
                                        // cases.
                                        if (CommonMethod.isInternetAvailable(context)) {
                                            new CommonApi().sendAlert(context, pb, person1.get(position).getCode_name(), null);
                                        } else {
                                            Toast.makeText(context, "No Internet Connection.Please Check Your Intent Connection", Toast.LENGTH_LONG).show();
                                        }
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    }
                } catch (Exception e) {
                    // Any exception thrown while building or showing either dialog is only logged,
                    // so the tap then has no visible effect.
                    e.printStackTrace();
                }
            }
        });
        holder.code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip holds the code text shown in the row; the label string is only metadata
                // for the clipboard entry.
                ClipData clip = ClipData.newPlainText("IMEI Copied", holder.code.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Code Copied", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return person1.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The alert view is a TextView that acts as the send button, through the click listener
         * set in onBindViewHolder.
         */
        public TextView email, assigned_to, code, imei,days,alert,status;

        public MyViewHolder(View v) {
            super(v);
            status = (TextView) v.findViewById(R.id.status);
            email = (TextView) v.findViewById(R.id.email);
            assigned_to = (TextView) v.findViewById(R.id.assigned_to);
            code = (TextView) v.findViewById(R.id.code);
            imei = (TextView) v.findViewById(R.id.imei);
            days = (TextView) v.findViewById(R.id.days);
            alert = (TextView) v.findViewById(R.id.alert);
        }
    }
}
