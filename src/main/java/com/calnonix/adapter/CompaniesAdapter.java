package com.calnonix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.beans.Client;
import com.calnonix.util.Text;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of the Empresas tab: the company's name and avatar, in the home_row layout of the Inicio
 * tab with its counters hidden. Holds the caller's list itself rather than a copy, so pages
 * appended to it appear once notifyDataSetChanged is called.
 */
public class CompaniesAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    ArrayList<Client> mClients;

    public CompaniesAdapter(Activity act, ArrayList<Client> items) {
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
            holder.layoutChatNoti = (LinearLayout) convertView.findViewById(R.id.layoutChatNoti);
            holder.layoutNoti = (LinearLayout) convertView.findViewById(R.id.layoutNoti);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A company row has no notification or chat counters.
        holder.layoutNoti.setVisibility(View.GONE);
        holder.layoutChatNoti.setVisibility(View.GONE);

        Client item = null;
        if (mClients != null && mClients.size() > position)
            item = mClients.get(position);
        if (item != null) {
            // The company name takes priority, and the personal name is used only when
            // company_name is empty.
            holder.tvNombre
                    .setText(!Text.isEmpty(item.company_name) ? item.company_name : item.name);
            // The default avatar shows while the image loads and also when loading fails.
            Picasso.with(convertView.getContext())
                    .load(item.avatar)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.avatar);
        }
        return convertView;
    }

    public class ViewHolder {
        public ImageView avatar;
        public TextView tvNombre;
        public LinearLayout layoutNoti;
        public LinearLayout layoutChatNoti;
    }

    @Override
    public int getCount() {
        return mClients != null ? mClients.size() : 0;
    }

    @Override
    public Client getItem(int position) {
        return mClients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
