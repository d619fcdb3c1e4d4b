/*
 * Binds a list of InvitedList entries into rows that show the name, the coin amount, the mobile
 * number and the hours left in a 48-hour window counted from each entry's createdAt time. When the
 * adapter's context is an EarningActivity, a row's invite view hands the entry's mobile number and
 * id to that activity's shareToOneWhatsAppUser.
 */
package com.rallenia.bemixapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallenia.bemixapp.R;
import com.rallenia.bemixapp.activity.EarningActivity;
import com.rallenia.bemixapp.model.InvitedList;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class InviteFrdAdapter extends RecyclerView.Adapter<InviteFrdAdapter.ViewHolder> {

    private ArrayList<InvitedList> mList;
    private Context mContext;

    public InviteFrdAdapter(Context mContext, ArrayList<InvitedList> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_lay_item, parent, false);
        return new ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final InvitedList item = mList.get(position);

        holder.name.setText(item.getName());
        holder.amount.setText(String.valueOf(item.getCoin()));
        holder.number.setText(String.valueOf(item.getMobileNo()));

        // createdAt is compared with now as epoch milliseconds. toHours truncates, so 10 h 59 min
        // elapsed gives 10 and leaves 38 hours.
        Date currentTime = new Date();
        long diff = currentTime.getTime() - item.getCreatedAt();
        long diffInHours = TimeUnit.MILLISECONDS.toHours(diff);
        diffInHours = 48 - diffInHours;

        // Once the window has passed, the count is clamped to 0 and shown as "Time Left : 0
        // hours".
        if (diffInHours < 0) {
            diffInHours = 0;
        }

        // A full 48 drops the "Time Left" prefix; this happens only when under an hour has passed
        // or createdAt lies ahead of now. Exactly 1, reached after 47 to 48 hours, uses the
        // singular.
        if (diffInHours == 48) {
            holder.date.setText(String.valueOf(diffInHours) + " hours");
        } else if (diffInHours == 1) {
            holder.date.setText("Time Left : " + String.valueOf(diffInHours) + " hour");
        } else {
            holder.date.setText("Time Left : " + String.valueOf(diffInHours) + " hours");
        }

        holder.invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Under any other context the click does nothing; 222 is passed through as given.
                if (mContext instanceof EarningActivity) {
                    ((EarningActivity) mContext).shareToOneWhatsAppUser(item.getMobileNo(), 222,
                            item.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView amount;
        TextView number;
        TextView date;
        TextView invite;

        ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_name);
            amount = (TextView) itemView.findViewById(R.id.tv_amount_invite);
            number = (TextView) itemView.findViewById(R.id.tv_number);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            invite = (TextView) itemView.findViewById(R.id.invite);
        }
    }
}
