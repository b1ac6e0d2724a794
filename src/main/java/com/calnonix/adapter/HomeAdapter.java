/*
 * Feeds a list of clients into list rows, one row per Client, showing the company name or else the
 * personal name, an avatar loaded by Picasso, and two count badges. Rows are recycled: getView
 * inflates home_row only when no old view is passed in, and it caches the row's child views in a
 * ViewHolder stored as the view's tag, so later calls only rebind values. The adapter keeps the
 * caller's list itself, so changes to that list show once the list view is refreshed.
 */
package com.calnonix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.beans.Client;
import com.calnonix.util.Text;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list, held by reference and not copied; getCount and getItem read it directly.
     */
    ArrayList<Client> mClients;

    public HomeAdapter(Activity act, ArrayList<Client> items) {
        mClients = items;
        mLayoutInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = mLayoutInflater.inflate(R.layout.home_row,
                    parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.tvNombre = (TextView) convertView.findViewById(R.id.name);
            holder.tvNotifications = (TextView) convertView.findViewById(R.id.pending_noti);
            holder.layoutChatNoti = (LinearLayout) convertView.findViewById(R.id.layoutChatNoti);
            holder.layoutNoti = (LinearLayout) convertView.findViewById(R.id.layoutNoti);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Client item = null;
        // A null or empty list leaves item null, so none of the rebinding below runs.
        if (mClients != null && mClients.size() > 0)
            item = mClients.get(position);
        if (item != null) {
            // Falls back to the personal name whenever company_name is empty.
            holder.tvNombre
                    .setText(!Text.isEmpty(item.company_name) ? item.company_name : item.name);
            // notifications is a boxed number, so null is checked first to avoid unboxing a null;
            // zero or less hides the badge.
            if(item.notifications != null && item.notifications > 0) {
                holder.layoutNoti.setVisibility(View.VISIBLE);
                holder.tvNotifications.setText(String.valueOf(item.notifications));
            }else{
                holder.layoutNoti.setVisibility(View.GONE);
            }

            if(item.chats_unread != null && item.chats_unread > 0) {
                // Recycled rows keep their old rules, so the opposite rule is cleared first
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.layoutChatNoti.getLayoutParams();
                // The chat badge sits at the right edge when the notification badge is hidden, and
                // just left of it when that badge is shown; passing 0 as the anchor removes a
                // rule.
                if(holder.layoutNoti.getVisibility() == View.GONE) {
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }else{
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.layoutNoti);
                }
                holder.layoutChatNoti.setLayoutParams(params);
                holder.layoutChatNoti.setVisibility(View.VISIBLE);
            }else{
                holder.layoutChatNoti.setVisibility(View.GONE);
            }
            // The default avatar shows while the image loads and also when the load fails.
            Picasso.with(convertView.getContext())
                    .load(item.avatar)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.avatar);
        }
        return convertView;
    }

    /**
     * Holds a row's child views so findViewById runs only when the row is first inflated.
     */
    public class ViewHolder {
        public ImageView avatar;
        public TextView tvNombre;
        public LinearLayout layoutNoti;
        public LinearLayout layoutChatNoti;
        public TextView tvNotifications;
    }


    @Override
    public int getCount() {
        return mClients.size();
    }

    @Override
    public Client getItem(int position) {
        return mClients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only identifies a client until the list changes.
        return position;
    }

}
