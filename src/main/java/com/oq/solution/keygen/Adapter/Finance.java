/*
 * Lists financed devices with their email, assignee, code, full name, purchase date and a lock
 * status, and opens the detail screen when a row is tapped. The tap passes the row's code id,
 * IMEI, installed flag, app version and app-lock status as intent extras to KeygenDetailActivity.
 * The rows come from a static list that each constructor replaces, so all instances share the list
 * passed last.
 */
package com.oq.solution.keygen.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oq.solution.keygen.Activity.KeygenDetailActivity;
import com.oq.solution.keygen.ModelClass.FinanceModal;
import com.oq.solution.keygen.R;

import java.util.ArrayList;

public class Finance extends RecyclerView.Adapter<Finance.MyViewHolder> {
    private Context context;
    /**
     * Static and shared by all instances; each constructor stores the caller's list reference
     * here.
     */
    public static ArrayList<FinanceModal> person1 = new ArrayList<>();

    public Finance(Context context, ArrayList<FinanceModal> person) {
        this.context = context;
        person1 = person;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.finance_list, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.email.setText(person1.get(position).getEmail());
        holder.assigned_to.setText(person1.get(position).getAssigned_to());
        holder.code.setText(person1.get(position).getCode_name());

            if (person1.get(position).getIs_fl_installed().equalsIgnoreCase("1")) {
                // On an installed device, status "0" reads Unlocked and any other status reads
                // Locked.
                if (person1.get(position).getStatus().equalsIgnoreCase("0")) {
                    holder.status.setText(" (Unlocked)");
                    // Every branch sets black text; this one takes the app's own colour resource
                    // and the others take the platform's.
                    holder.status.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    holder.status.setText(" (Locked)");
                    holder.status.setTextColor(context.getResources().getColor(android.R.color.black));
                }
            } else if (person1.get(position).getIs_fl_installed().equalsIgnoreCase("0")) {
                holder.status.setText(" (Software Removed)");
                holder.status.setTextColor(context.getResources().getColor(android.R.color.black));
            }

        holder.FullName.setText(person1.get(position).getFullName());
        holder.purchase_date.setText(person1.get(position).getUsed_date());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The constructor accepts any Context, so the application context is used with
                // FLAG_ACTIVITY_NEW_TASK, which lets the start work even when the context is not
                // an Activity.
                Intent intent = new Intent(context.getApplicationContext(), KeygenDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These keys must match the names KeygenDetailActivity reads from its intent, so
                // renaming one means changing both sides.
                intent.putExtra("code_id",person1.get(position).getCode_id());
                intent.putExtra("imei_no",person1.get(position).getImei());
                intent.putExtra("is_fl_installed",person1.get(position).getIs_fl_installed());
                intent.putExtra("Fl_version",person1.get(position).getFl_version());
                intent.putExtra("applock_status",person1.get(position).getApplock_status());

                context.startActivity(intent);

            }
            });


    }

    @Override
    public int getItemCount() {
        return person1.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView email, assigned_to, code, FullName, purchase_date,status;

        public MyViewHolder(View v) {
            super(v);
            status = (TextView) v.findViewById(R.id.status);
            email = (TextView) v.findViewById(R.id.email);
            assigned_to = (TextView) v.findViewById(R.id.assigned_to);
            code = (TextView) v.findViewById(R.id.code);
            FullName = (TextView) v.findViewById(R.id.FullName);
            purchase_date = (TextView) v.findViewById(R.id.purchase_date);
        }
    }

}
