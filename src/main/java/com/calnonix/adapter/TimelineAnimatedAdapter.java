/*
 * Shows a timeline of BellsPush messages as an expandable list in which each push is a group with
 * exactly one child. The group row shows the subject, the sender's company name and avatar looked
 * up through ClientCtrl, a relative received time, an unread marker and an attachment icon. The
 * child row shows the full message, an optional image that opens FullScreenImage, and favourite
 * and delete buttons. A favourite click runs an AsyncTask that calls the like or unlike web
 * request and, on a good response, updates the push in memory and in the database before
 * refreshing. Delete asks for confirmation, then hands the push id to DeleteMessageTask, whose
 * callback drops the push from the list and the database.
 */
package com.calnonix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.FullScreenImage;
import com.calnonix.beans.enums.EnumMessagesStatus;
import com.calnonix.component.AnimatedExpandableListView;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.model.BellsPush;
import com.calnonix.db.model.Client;
import com.calnonix.task.DeleteMessageTask;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.SetLikeMessageRequest;
import com.calnonix.ws.request.SetUnlikeMessageRequest;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class TimelineAnimatedAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list itself; deletes made here remove from it, so getItems returns the current
     * contents.
     */
    List<BellsPush> mBellspushArrayList;
    /**
     * Maps a group position to the last group or child view bound for it; both view getters write
     * to the same key.
     */
    HashMap<Integer, View> mHolderList;
    private Activity mActivity;

    public TimelineAnimatedAdapter(Activity act, List<BellsPush> items) {
        mActivity = act;
        mBellspushArrayList = items;
        mLayoutInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHolderList = new HashMap<Integer, View>();
    }

    public List<BellsPush> getItems() {
        return mBellspushArrayList;
    }

    @Override
    public int getGroupCount() {
        return mBellspushArrayList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mBellspushArrayList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every child maps to its group's push, since a push's single child shows more of the same
        // message.
        return mBellspushArrayList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0, and hasStableIds returns false to match.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.bellspush_group,
                    parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.tvSubject = (TextView) convertView.findViewById(R.id.subject);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            holder.smallInfoPanel = (RelativeLayout) convertView.findViewById(R.id.smallInfoPanel);
            holder.ivAttachment = (ImageView) convertView.findViewById(R.id.attachment);
            holder.notRead = (ImageView) convertView.findViewById(R.id.notRead);
            holder.tvReceived = (TextView) convertView.findViewById(R.id.received);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        mHolderList.put(groupPosition, convertView);

        BellsPush bellspush = mBellspushArrayList.get(groupPosition);

        holder.tvSubject.setText(bellspush.subject);

        {
            // Looks up the sender by id_client on each bind, so the name and avatar come from the
            // stored client record and not from the push.
            Client client = new ClientCtrl().getById(bellspush.id_client);
            holder.tvName.setText(client.company_name);

            Picasso.with(convertView.getContext())
                    .load(client.avatar)
                    .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
                    .resize(50, 50)
                    .centerCrop()
                    .into(holder.avatar);

            holder.avatar.setVisibility(View.VISIBLE);

            Date now = new Date();
            // received must match AppConstants.DATE_FORMAT; a parse failure prints its stack trace
            // and leaves time null.
            SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DATE_FORMAT);
            Date time = null;
            try {
                time = sdf.parse(bellspush.received);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The offset from Utils.getDiffTime is added to the parsed time before it is compared
            // with now; for example, a push parsed at 10000 ms with an offset of 2000 ms is
            // compared as 12000 ms.
            Long diffTime = Utils.getDiffTime();
            // A received value in another format leaves the label empty.
            holder.tvReceived.setText(time == null ? "" : Utils.DiferenciaEntreFechas(mActivity, time.getTime()+diffTime, now.getTime()));
        }

        // An empty read_confirmed means the push is unread, so the marker is shown; INVISIBLE
        // rather than GONE keeps its space in the layout.
        if(Text.isEmpty(bellspush.read_confirmed)) {
            holder.notRead.setVisibility(View.VISIBLE);
        }else {
            holder.notRead.setVisibility(View.INVISIBLE);
        }
        // Fresh params on each bind, 30dp wide and full height, which also drops any rules left
        // from a recycled row before the branch below adds new ones.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) mActivity.getResources().getDimension(R.dimen.dp30),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        holder.notRead.setLayoutParams(params);


        // With an image, the marker sits below the attachment icon; without one it goes to the top
        // and the icon leaves the layout. In both cases it stays at the right and its bottom lines
        // up with infoPanel.
        if(!Text.isEmpty(bellspush.image)){
            RelativeLayout.LayoutParams paramsNoti = (RelativeLayout.LayoutParams)holder.notRead.getLayoutParams();
            paramsNoti.addRule(RelativeLayout.BELOW, R.id.attachment);
            paramsNoti.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsNoti.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.infoPanel);
            holder.notRead.setLayoutParams(paramsNoti);
            holder.ivAttachment.setVisibility(View.VISIBLE);
        }else{
            RelativeLayout.LayoutParams paramsNoti = (RelativeLayout.LayoutParams)holder.notRead.getLayoutParams();
            paramsNoti.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsNoti.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsNoti.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.infoPanel);
            holder.notRead.setLayoutParams(paramsNoti);
            holder.ivAttachment.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.bellspush_child,
                    parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.pushImage);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.message);
            holder.btnBlock = (ImageView) convertView.findViewById(R.id.btnBlocked);
            holder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);
            holder.btnFavourite = (ImageView) convertView.findViewById(R.id.btnFavourite);
            holder.bigInfoPanel = (LinearLayout) convertView.findViewById(R.id.bigInfoPanel);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        mHolderList.put(groupPosition, convertView);

        BellsPush bellspush = mBellspushArrayList.get(groupPosition);

        holder.tvMessage.setText(bellspush.message);
        // Only pushes with an image load and show one, cropped to 50 by 50, with the default
        // avatar shown while loading or on error.
        if(!Text.isEmpty(bellspush.image)){

            Picasso.with(convertView.getContext())
                    .load(bellspush.image)
                    .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
                    .resize(50, 50)
                    .centerCrop()
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        }else{
            holder.image.setVisibility(View.GONE);
        }

        // The block button is hidden for every push.
        holder.btnBlock.setVisibility(View.GONE);

        // important is 1 for a favourite and 0 otherwise; the click handler below reads the same
        // field to choose between like and unlike.
        if(bellspush.important == 1) {
            holder.btnFavourite.setImageResource(R.drawable.btn_fav_selected);
        }else{
            holder.btnFavourite.setImageResource(R.drawable.btn_fav_unselected);
        }

        if(!Text.isEmpty(bellspush.image)) {
            // The URL rides on the view's tag, so the click listener opens the full-screen viewer
            // with the image of the row it was bound to.
            holder.image.setTag(bellspush.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mActivity, FullScreenImage.class);
                    i.putExtra("image", (String) v.getTag());
                    mActivity.startActivity(i);
                }
            });
        }
        // The push is read back from the tag at click time, so a recycled button acts on the push
        // it was last bound to.
        holder.btnFavourite.setTag(bellspush);
        holder.btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BellsPush push = (BellsPush) v.getTag();
                // An unmarked push gets the like request and a marked one the unlike request; the
                // flag itself changes only after the server answers.
                if (push.important == 0) {
                    new setBellsPushLikeTask().execute(push);
                } else {
                    new setBellsPushUnlikeTask().execute(push);
                }
            }
        });
        holder.btnDelete.setTag(bellspush);
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final BellsPush push = (BellsPush) v.getTag();
                // The progress dialog is built up front but shown only once the user confirms, and
                // the delete callback dismisses it.
                final AlertDialog alertDialog = Dialogs.newProgressDialog(mActivity,
                        mActivity.getResources().getString(R.string.en_progreso),
                        mActivity.getResources().getString(R.string.porfavor), false);

                Dialogs.newConfirmDialog(mActivity, mActivity.getString(R.string.aviso),
                        mActivity.getResources().getString(R.string.delete_push),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //Show progress dialog
                                alertDialog.show();

                                // The Callable passed along with the id removes the push from the
                                // list and the database, refreshes the list and shows a toast.
                                new DeleteMessageTask(mActivity, String.valueOf(push.id_push), new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {

                                        //Dismiss progress dialog
                                        alertDialog.dismiss();

                                        // Removing the push from the shared list before
                                        // notifyDataSetChanged keeps getGroupCount in step with
                                        // the rows shown.
                                        mBellspushArrayList.remove(push);
                                        new BellsPushCtrl().delete(push);
                                        notifyDataSetChanged();
                                        Dialogs.showToast(mActivity, mActivity.getString(R.string.push_deleted));

                                        return null;
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        return convertView;
    }


    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Each group has exactly one child row.
        return 1;
    }

    /**
     * One holder type serves both row kinds: group rows fill the avatar, subject, name, small
     * panel, marker, attachment and received time, while child rows fill the image, message,
     * buttons and big panel; the other fields stay null.
     */
    public class ViewHolder {
        public ImageView image;
        public TextView tvSubject;
        public TextView tvName;
        public ImageView btnFavourite;
        public ImageView btnDelete;
        public ImageView btnBlock;
        public TextView tvMessage;
        public ImageView avatar;
        public RelativeLayout smallInfoPanel;
        public LinearLayout bigInfoPanel;
        public ImageView notRead;
        public ImageView ivAttachment;
        public TextView tvReceived;
    }

    /**
     * Marks a push as a favourite on the server. doInBackground keeps the push in a field so that
     * onPostExecute, which runs on the UI thread, can update it. Only a non-null response that has
     * not failed sets important to 1 and status to Accepted, saves the push and refreshes the
     * list; otherwise an error dialog appears and the push is left as it was.
     */
    private class setBellsPushLikeTask extends AsyncTask<Object, String, WsResponse> {

        BellsPush push;

        @Override
        protected WsResponse doInBackground(Object... pushs) {
            push = (BellsPush) pushs[0];
            SetLikeMessageRequest request = new SetLikeMessageRequest((CalnonixApplication) mActivity.getApplicationContext());
            return request.execute(push.id_push.toString(), WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse wsresponse) {

            if (wsresponse != null && !wsresponse.failed()) {
                push.important = 1;
                push.status = EnumMessagesStatus.status.Accepted;
                new BellsPushCtrl().update(push);
                notifyDataSetChanged();
            } else {
                Dialogs.newAlertDialog(mActivity,
                        mActivity.getString(R.string.error),
                        mActivity.getString(R.string.imposible_realizar),
                        mActivity.getString(android.R.string.ok)).show();
            }
        }
    }

    /**
     * Mirrors the like task: a good response sets important back to 0 and status to Waiting, then
     * saves the push and refreshes the list.
     */
    private class setBellsPushUnlikeTask extends AsyncTask<Object, String, WsResponse> {

        BellsPush push;

        @Override
        protected WsResponse doInBackground(Object... pushs) {
            push = (BellsPush) pushs[0];
            SetUnlikeMessageRequest request = new SetUnlikeMessageRequest((CalnonixApplication) mActivity.getApplicationContext());
            return request.execute(push.id_push.toString(), WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse wsresponse) {

            if (wsresponse != null && !wsresponse.failed()) {
                push.important = 0;
                push.status = EnumMessagesStatus.status.Waiting;
                new BellsPushCtrl().update(push);
                notifyDataSetChanged();
            } else {
                Dialogs.newAlertDialog(mActivity,
                        mActivity.getString(R.string.error),
                        mActivity.getString(R.string.imposible_realizar),
                        mActivity.getString(android.R.string.ok)).show();
            }
        }
    }
}
