/*
 * Shows one row per EMI instalment with its amount, due date, status and payment date, and colours
 * the status green when it reads exactly "paid" and red otherwise. Tapping the status opens a
 * confirmation dialog. Confirming on an "unpaid" row starts the nested update_emi_status task.
 * That task shows the row's progress bar, posts the code id, the status "paid" and the EMI id to
 * the update_emi_status endpoint off the main thread, then hides the bar and reports the reply in
 * a toast. The list is a static field that each constructor replaces, so every instance reads the
 * list passed most recently.
 */
package com.oq.solution.keygen.Adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;
import com.oq.solution.keygen.Utility.CommonUtils;
import com.oq.solution.keygen.Utility.RestJsonClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EMI_details_adapter extends RecyclerView.Adapter<EMI_details_adapter.MyViewHolder> {

 public ProgressBar mProgressBar;
 /**
  * Static, so it is shared by all instances; the constructor stores the caller's list reference
  * here.
  */
 public static ArrayList<FinanceModal> emis = new ArrayList<>();

 private Activity activity;

 public EMI_details_adapter(Activity context, ArrayList<FinanceModal> person) {
  this.activity = context;
  emis = person;
 }

 @Override
 public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
  View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.emi_details_list, parent, false);

  return new MyViewHolder(view);
 }

 @Override
 public void onBindViewHolder(final MyViewHolder holder, final int position) {

  holder.emiamt.setText(emis.get(position).getAmt());
  holder.emidate.setText(emis.get(position).getEmi_date());
  holder.emistatus.setText(emis.get(position).getEmi_status());
  holder.paydate.setText(emis.get(position).getPayment_date());

  // The check is exact and case-sensitive on the text just set, so a value such as "Paid" takes
  // the red branch.
  if (holder.emistatus.getText().equals("paid")) {
   holder.emistatus.setTextColor(Color.parseColor("#00FF00"));
  } else {
   holder.emistatus.setTextColor(Color.parseColor("#FF0000"));
  }
  // Hidden on every bind so that a recycled holder does not keep showing a bar left visible for an
  // earlier row.
  holder.progressBar.setVisibility(View.GONE);


  holder.emistatus.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    new AlertDialog.Builder(activity)
            .setIcon(R.drawable.app_icon)
            .setTitle("Update Paid Remark")
            .setMessage("Are you sure want to update paid remark?")
            .setCancelable(false)
            .setPositiveButton("No", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();

             }

            })
            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int i) {

              // Only status text equal to "unpaid", in any case, sends an update; any other text,
              // including "paid", shows the "Already Paid" toast. This handler does not change the
              // list entry or the row text.
              if (String.valueOf(holder.emistatus.getText()).equalsIgnoreCase("unpaid")) {
               String emi_id = String.valueOf(emis.get(position).getEmi_id());
              String code_id= emis.get(position).getCode_id();
               // Arguments are positional: params[0] is the code id, params[1] the status and
               // params[2] the EMI id, as doInBackground reads them.
               new update_emi_status(holder.progressBar).execute(code_id,"paid",emi_id);


              } else {
               Toast.makeText(activity,"Already Paid",Toast.LENGTH_SHORT).show();
              }

              dialog.dismiss();
             }
            }).show();
   }
  });






 }

 @Override
 public int getItemCount() {
  return emis.size();
 }

 public class update_emi_status extends AsyncTask<String, String, JSONObject> {
  private ProgressBar progressBar;
  /**
   * Stays null when the post throws, so onPostExecute then takes its "Error" branch.
   */
  private JSONObject json;



  public update_emi_status(ProgressBar progressBar) {
   this.progressBar = progressBar;
  }

  @Override
  protected void onPreExecute() {
   super.onPreExecute();
   progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  protected JSONObject doInBackground(String... params) {

   try {
    String url = CommonUtils.BASE_URL + "update_emi_status";
    List<NameValuePair> data = new ArrayList<NameValuePair>();

    // Each pair is added only when its argument is non-null, so a missing value is left out of the
    // request rather than sent empty.
    if (params[0] != null) {

     data.add(new BasicNameValuePair("code_id", params[0]));
    }
    if (params[1] != null) {

     data.add(new BasicNameValuePair("status", params[1]));
    }
    if (params[2] != null) {

     data.add(new BasicNameValuePair("emi_id", params[2]));
    }


    json = RestJsonClient.post(url, data);
   } catch (Exception e) {
    e.printStackTrace();
   }
   return json;
  }


  @Override
  protected void onPostExecute(JSONObject result) {
   progressBar.setVisibility(View.GONE);

   // A null result or a reply without "response" shows "Error". "success" and "failure" are
   // matched ignoring case, and failure shows the server's "message" text.
   if (result != null && result.has("response")) {

    try {
     if (result.getString("response").equalsIgnoreCase("success")) {
      Toast.makeText(activity, "Status Update successfully", Toast.LENGTH_SHORT).show();

     } else if (result.getString("response").equalsIgnoreCase("failure")) {
      Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
     } else {
      Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show();
     }
    } catch (Exception e) {
     e.printStackTrace();
    }
   } else {
    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
   }

  }
 }

 /**
  * Each holder keeps its own row's progress bar, which the update task shows and hides for that
  * row alone.
  */
 public static class MyViewHolder extends RecyclerView.ViewHolder {
  public TextView emiamt, emidate, emistatus, paydate;
  public ProgressBar progressBar;

  public MyViewHolder(View v) {
   super(v);
   emiamt = (TextView) v.findViewById(R.id.emi_amount);
   emidate = (TextView) v.findViewById(R.id.emi_date);
   emistatus = (TextView) v.findViewById(R.id.emi_status);
   paydate = (TextView) v.findViewById(R.id.pay_date);
   progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar);
  }
 }
}
