/*
 * Binds each top-up record to a row that shows its date and amount, one row per list element. The
 * list is kept by reference from the constructor, so the row count follows the list's current size
 * whenever the adapter is notified.
 */
package com.oq.solution.keygen.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.ModelClass.DataModelMyTopup;
import com.oq.solution.keygen.R;

import java.util.ArrayList;

public class MyAdapterMyTopup extends RecyclerView.Adapter<MyAdapterMyTopup.MyViewHolder> {
    private ArrayList<DataModelMyTopup> dataArray;

    public MyAdapterMyTopup(ArrayList<DataModelMyTopup> dataList){
        dataArray = dataList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_mytopup, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Both values are shown exactly as stored, with no formatting of the date or the amount.
        holder.txtDate.setText(dataArray.get(position).getDate());
        holder.txtAmount.setText(dataArray.get(position).getAmount());
    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }
    /**
     * Both views are looked up once, when the holder is created, and are reused on every later
     * bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtDate,txtAmount;

        public MyViewHolder(View v) {
            super(v);
            txtDate = (TextView) v.findViewById(R.id.date_mytopup);
            txtAmount = (TextView) v.findViewById(R.id.amount_mytopup);
        }
    }

}
