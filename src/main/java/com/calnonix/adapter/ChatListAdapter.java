/*
 * Backs a chat ListView from a list of ChatMessage rows. Messages from the client are drawn with
 * one layout, and all other messages with a second layout that also shows a delivery-status icon.
 * getView picks the layout from the message origin and reuses a recycled row only when its tag
 * holds the matching holder type. It then fills in the text, the HH:mm time parsed from the sent
 * timestamp and, for messages flagged as first of the day, an uppercase date header.
 */
package com.calnonix.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.model.ChatMessage;
import com.calnonix.db.model.Client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ChatListAdapter extends BaseAdapter {

    /**
     * Sent timestamps are parsed with FULL_DATE_FORMAT, whose pattern comes from AppConstants, and
     * shown as hours and minutes (a message sent at 14:05 shows "14:05"). First-of-day headers
     * spell out day, month and year in the default locale.
     */
    public static final SimpleDateFormat MESSAGE_GROUP_DATE_FORMAT = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
    public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat(AppConstants.DATE_FORMAT);
    public static final SimpleDateFormat MESSAGE_DATE_FORMAT = new SimpleDateFormat("HH:mm");


    private List<ChatMessage> mChatMessages = new ArrayList<>();
    private Context mContext;
    private Client mClient;

    /**
     * The list is kept by reference, not copied, so clearList empties the caller's own list, and
     * changes the caller makes show up after the next notifyDataSetChanged.
     */
    public ChatListAdapter(Client client, List<ChatMessage> messageList, Context context){
        this.mChatMessages = messageList;
        this.mContext = context;
        this.mClient = client;

    }
    @Override
    public int getCount() {
        return mChatMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mChatMessages.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when messages are inserted or removed and are not
        // stable across updates.
        return position;
    }

    public void updateList(List<ChatMessage> list){
        mChatMessages = list;
        notifyDataSetChanged();
    }

    public void clearList(){
        // Clears in place the list last given to the constructor or to updateList.
        mChatMessages.clear();
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder1 holder1 = null;
        ViewHolder2 holder2 = null;

        ChatMessage message = mChatMessages.get(position);
        Log.i("Chat", "Posicion " + position);

        // Client-origin messages use chat_user1_item, which has no status icon; every other origin
        // uses chat_user2_item. getViewTypeCount is not overridden, so a recycled row may come
        // from the other layout; the instanceof checks on the tag inflate a fresh row in that case
        // instead of casting to the wrong holder.
        if(message.getOrigin().equals(com.calnonix.beans.ChatMessage.Origin.CLIENT.getOrigin())){

            if (convertView == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.chat_user1_item, parent, false);
                holder1 = initViewHolder1(v);
                v.setTag(holder1);
            } else if(v.getTag() instanceof ChatListAdapter.ViewHolder1){
                holder1 = (ViewHolder1) v.getTag();
            } else {
                v = LayoutInflater.from(mContext).inflate(R.layout.chat_user1_item, parent, false);
                holder1 = initViewHolder1(v);
                v.setTag(holder1);
            }

            holder1.messageTextView.setText(message.getMessage());
            try {
                // If the sent value does not match FULL_DATE_FORMAT, the time is blanked rather
                // than left over from a recycled row.
                Date messageHour = FULL_DATE_FORMAT.parse(message.getSent());
                holder1.timeTextView.setText(MESSAGE_DATE_FORMAT.format(messageHour));
            } catch (ParseException e) {
                e.printStackTrace();
                holder1.timeTextView.setText("");
            }

            // Recycled rows must hide the header explicitly, otherwise a header bound for an
            // earlier message would stay visible on this one.
            if(message.getFirstOfDay()){
                try {
                    Date date = FULL_DATE_FORMAT.parse(message.getSent());
                    holder1.groupDateTextView.setText(StringUtils.upperCase(MESSAGE_GROUP_DATE_FORMAT.format(date)));
                    holder1.groupDateTextView.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder1.groupDateTextView.setVisibility(View.GONE);
                }
            } else {
                holder1.groupDateTextView.setVisibility(View.GONE);
            }

        } else {

            if (convertView == null) {
                v = LayoutInflater.from(mContext).inflate(R.layout.chat_user2_item, parent, false);
                holder2 = initViewHolder2(v);
                v.setTag(holder2);
            } else if(v.getTag() instanceof ChatListAdapter.ViewHolder2){
                holder2 = (ViewHolder2) v.getTag();
            } else {
                v = LayoutInflater.from(mContext).inflate(R.layout.chat_user2_item, parent, false);
                holder2 = initViewHolder2(v);
                v.setTag(holder2);
            }

            holder2.messageTextView.setText(message.getMessage());

            try {
                Date messageHour = FULL_DATE_FORMAT.parse(message.getSent());
                holder2.timeTextView.setText(MESSAGE_DATE_FORMAT.format(messageHour));
            } catch (ParseException e) {
                e.printStackTrace();
                holder2.timeTextView.setText("");
            }

            // The status comes from the three timestamps. Sent only gives a single check, and sent
            // plus delivered without read gives a double check. Anything else, including a read
            // timestamp or a blank sent value, gives a triple check. Example: sent and delivered
            // set, read blank, gives double_check.
            if(StringUtils.isNotBlank(message.getSent()) && StringUtils.isBlank(message.getDelivered()) && StringUtils.isBlank(message.getRead())){
                holder2.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.single_check));
            } else if(StringUtils.isNotBlank(message.getSent()) && StringUtils.isNotBlank(message.getDelivered()) && StringUtils.isBlank(message.getRead())){
                holder2.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.double_check));
            } else {
                holder2.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.triple_check));
            }

            if(message.getFirstOfDay()){
                try {
                    Date date = FULL_DATE_FORMAT.parse(message.getSent());
                    holder2.groupDateTextView.setText(StringUtils.upperCase(MESSAGE_GROUP_DATE_FORMAT.format(date)));
                    holder2.groupDateTextView.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder2.groupDateTextView.setVisibility(View.GONE);
                }
            } else {
                holder2.groupDateTextView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @NonNull
    private ViewHolder2 initViewHolder2(View v) {
        ViewHolder2 holder2 = new ViewHolder2();
        holder2.messageTextView = (TextView) v.findViewById(R.id.message_text);
        holder2.timeTextView = (TextView) v.findViewById(R.id.time_text);
        holder2.messageStatus = (ImageView) v.findViewById(R.id.user_reply_status);
        holder2.groupDateTextView = (TextView) v.findViewById(R.id.message_date_text_2);
        return holder2;
    }

    @NonNull
    private ViewHolder1 initViewHolder1(View v) {
        // Same as initViewHolder2 but for chat_user1_item, so no status icon is looked up.
        ViewHolder1 holder1 = new ViewHolder1();
        holder1.messageTextView = (TextView) v.findViewById(R.id.message_text);
        holder1.timeTextView = (TextView) v.findViewById(R.id.time_text);
        holder1.groupDateTextView = (TextView) v.findViewById(R.id.message_date_text_1);
        return holder1;
    }

    /**
     * Holder for rows of non-client origin; its class is also what getView checks on a recycled
     * row's tag to decide whether the row can be reused.
     */
    private class ViewHolder2 {

        public TextView groupDateTextView;
        public TextView timeTextView;
        public TextView messageTextView;
        public ImageView messageStatus;

    }

    /**
     * Holder for client-origin rows; getView reuses a recycled row only when its tag is of this
     * class.
     */
    private class ViewHolder1 {

        public TextView groupDateTextView;
        public TextView timeTextView;
        public TextView messageTextView;

    }
}
