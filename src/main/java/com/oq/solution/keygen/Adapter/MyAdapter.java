/*
 * Shows the history of generated activation codes with mobile, IMEI, created, used and expiry
 * dates and validity. The installed flag picks which app label a row shows and whether the share
 * icon appears: a value of 1 hides sharing, and any other value shows it. Sharing builds a
 * plain-text message holding the row's download URL and code and offers it through a chooser.
 * Tapping the code or the IMEI copies that text to the clipboard. Unlike the other adapters here,
 * the list is an instance field and is not shared between instances.
 */
package com.oq.solution.keygen.Adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.ModelClass.DataModel;
import com.oq.solution.keygen.R;

import java.util.ArrayList;

/**
 * Lists generated codes with copy and share actions.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
    /**
     * Kept by reference, so the caller's later changes to the list appear once the adapter is
     * notified.
     */
    private ArrayList<DataModel> dataArray;

    private Activity context;

    public MyAdapter(ArrayList<DataModel> dataList, Activity activity){
        dataArray = dataList;
        context = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_app_history, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.txtCode.setText(dataArray.get(position).getCode());
        holder.txtMobile.setText(dataArray.get(position).getMobile());
        holder.txtImei.setText(dataArray.get(position).getImei());
        holder.txtDatecreated.setText(dataArray.get(position).getDatecreated());
        holder.txtDateused.setText(dataArray.get(position).getDateused());
        holder.txtDateExpire.setText(dataArray.get(position).getDateexpire());
        holder.txtValidity.setText(dataArray.get(position).getValidity());
        // Both branches set the share icon's visibility, so a recycled holder never keeps the
        // visibility of the row it showed before.
        if(dataArray.get(position).isIs_fl_installed()==1){
            holder.text_codeuse.setText("OQ Solution Finance Locker");

            holder.share.setVisibility(View.GONE);
        }else{
            holder.share.setVisibility(View.VISIBLE);
            holder.text_codeuse.setText("OQ Solution Anti-Theft");
        }

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The message is built at tap time from the row's URL and code; a null value
                    // is concatenated as the text "null".
                    String shareBody = "Dear customer, Thank you for choosing OQ Solution Keygen. This app is valid for Lifetime on one handset. Click this link "+dataArray.get(position).getUrl()+" to download the app. Your activation code is  "+dataArray.get(position).getCode();
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(Intent.createChooser(sendIntent,"Share via"));
                }catch (Exception e){
                    // Any exception while building or starting the share is only logged, so the
                    // tap then has no visible effect.
                    e.printStackTrace();
                }

            }
        });
        holder.txtCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Both copy handlers read the text from the view rather than from the model, so
                // they copy exactly what the row displays.
                ClipData clip = ClipData.newPlainText("IMEI Copied", holder.txtCode.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Code Copied", Toast.LENGTH_SHORT).show();
            }
        });
        holder.txtImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("IMEI Copied", holder.txtImei.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "IMEI Copied", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }


    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCode,txtMobile,txtImei,txtDatecreated,txtDateused,txtDateExpire,txtValidity,text_codeuse;
        ImageView share;
        public MyViewHolder(View v) {
            super(v);
            txtCode = (TextView) v.findViewById(R.id.txt_codeApps);
            txtMobile = (TextView) v.findViewById(R.id.txt_mobileApps);
            txtImei = (TextView) v.findViewById(R.id.txt_imei);
            txtDatecreated = (TextView) v.findViewById(R.id.txt_dateCreated);
            txtDateused = (TextView) v.findViewById(R.id.txt_dateUsed);
            txtDateExpire = (TextView) v.findViewById(R.id.txt_dateExpire);
            txtValidity = (TextView) v.findViewById(R.id.txt_validity);
            text_codeuse = (TextView) v.findViewById(R.id.text_codeuse);
            share = (ImageView) v.findViewById(R.id.share_img);
        }
    }

}
