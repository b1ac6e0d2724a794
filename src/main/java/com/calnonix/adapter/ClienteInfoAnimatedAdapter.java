/*
 * Binds one client's BellsPush messages into an animated expandable list. Each message is a group
 * row showing its subject, the client's company name, an avatar, the time since it was received
 * and an unread marker, with exactly one child row holding the HTML body, an optional image and
 * the action buttons. Button clicks start AsyncTasks or task classes that call web services. Their
 * callbacks change entries of the shared mBellspushList, save them through BellsPushCtrl or
 * ClientCtrl, and call notifyDataSetChanged so both kinds of row rebind. mProgressDialog is shared
 * between the block click handler and ReportSpamTask, which dismisses it once a report finishes.
 */
package com.calnonix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnonix.R;
import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.Chat;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.FullScreenImage;
import com.calnonix.beans.enums.EnumMatchStatus;
import com.calnonix.beans.enums.EnumMessagesStatus;
import com.calnonix.beans.enums.EnumResponse;
import com.calnonix.component.AnimatedExpandableListView;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.model.BellsPush;
import com.calnonix.db.model.Client;
import com.calnonix.task.DeleteMessageTask;
import com.calnonix.task.UnblockMatchTask;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.ReportSpamRequest;
import com.calnonix.ws.request.SetLikeMessageRequest;
import com.calnonix.ws.request.SetUnlikeMessageRequest;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Group positions index mBellspushList directly, so row order is list order and group count is
 * list size.
 */
public class ClienteInfoAnimatedAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	private Activity mActivity;
	
	private LayoutInflater mLayoutInflater;
	/**
	 * A new dialog is assigned on every block click, so this field only ever points at the latest
	 * one; the unblock callback and ReportSpamTask close whatever it holds when they run.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Holds the report-reason picker so its item listener can dismiss it; the field is assigned
	 * before show(), so it is set by the time the user can tap an item.
	 */
	private AlertDialog mListDialog=null;
	
	/**
	 * Kept by reference from the caller, so removals made after a delete are also seen through
	 * getItems.
	 */
	List<BellsPush> mBellspushList;
	
	private Client mClient;
	
	
	/**
	 * Maps a group position to the last view bound for it; group and child views store under the
	 * same key, so whichever was bound last replaces the other.
	 */
	HashMap<Integer, View> mHolderList;
	
	public ClienteInfoAnimatedAdapter(Activity act, List<BellsPush> items, Client client) {
		this.mActivity = act;
		this.mClient = client;
		this.mBellspushList = items;
		this.mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mHolderList = new HashMap<Integer, View>();
	}


	public List<BellsPush> getItems() {
		return mBellspushList;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return mBellspushList.get(groupPosition);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's own push, because the single child of each group shows the same
		// message in detail.
		return mBellspushList.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0; since hasStableIds returns false, the list does not use these ids to
		// track rows.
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
	public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its ViewHolder in its tag, so the findViewById lookups
		// only run when a row is inflated for the first time.
		if(view == null)
		{
			view = mLayoutInflater.inflate(R.layout.bellspush_group, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			holder.tvSubject = (TextView) view.findViewById(R.id.subject);
			holder.tvName = (TextView) view.findViewById(R.id.name);
			holder.smallInfoPanel = (RelativeLayout) view.findViewById(R.id.smallInfoPanel);
			holder.ivAttachment=(ImageView) view.findViewById(R.id.attachment);
			holder.notRead=(ImageView) view.findViewById(R.id.notRead);
			holder.tvReceived = (TextView) view.findViewById(R.id.received);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder) view.getTag();
			
		mHolderList.put(groupPosition, view);

		BellsPush bellspush = mBellspushList.get(groupPosition);
		holder.tvSubject.setText(bellspush.subject);
		holder.tvName.setText(mClient.company_name);
		// Uses the push's own avatar when it is not blank and falls back to the client's avatar;
		// default_avatar shows while loading and on error.
		Picasso.with(view.getContext()).load(StringUtils.isNotBlank(bellspush.avatar)?bellspush.avatar:mClient.avatar).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(holder.avatar);

		Date now = new Date();
		Date time = null;

		try {
			// If parsing fails, the exception is logged and time stays null, which the next block
			// turns into an empty label.
			SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DATE_FORMAT, Locale.getDefault());
			time = sdf.parse(bellspush.received);
		}
		catch (ParseException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}

		// The offset is added to the parsed time before it is compared with now; for example, a
		// parsed 10:00 with an offset of 3600000 ms is compared as 11:00.
		Long diffTime = Utils.getDiffTime();

		String txtReceived;
		// A null time from a failed parse, or a null diffTime being unboxed, throws
		// NullPointerException here, and the catch leaves the received label empty instead of
		// failing the bind.
		try {
			txtReceived = Utils.DiferenciaEntreFechas(mActivity, time.getTime()+diffTime, now.getTime());
		}
		catch(NullPointerException e) {
			Log.e(ClienteInfoAnimatedAdapter.class.getSimpleName(), e.getMessage(), e);
			txtReceived = "";
		}
		
		holder.tvReceived.setText(StringUtils.defaultString(txtReceived, ""));
		
		
		// A message counts as unread while read_confirmed is null or empty.
		if (TextUtils.isEmpty(bellspush.read_confirmed)){
			holder.notRead.setVisibility(View.VISIBLE);
		}else{
			holder.notRead.setVisibility(View.INVISIBLE);	
		}
		
		// The notRead params are replaced with fresh ones on every bind. A recycled view would
		// otherwise keep the rules added below from an earlier row, and BELOW and ALIGN_PARENT_TOP
		// would pile up. The width is the dp30 dimension and the height is MATCH_PARENT.
		RelativeLayout.LayoutParams params_not_read = new RelativeLayout.LayoutParams(
				(int)mActivity.getResources().getDimension(R.dimen.dp30),
                RelativeLayout.LayoutParams.MATCH_PARENT);
		holder.notRead.setLayoutParams(params_not_read);

		// With an image, the unread marker sits below the attachment icon; without one, it aligns
		// to the parent top. In both cases it aligns right and bottom with infoPanel, and the
		// rules go onto the fresh params set just above.
		if (!TextUtils.isEmpty(bellspush.image)){
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.notRead.getLayoutParams();	 
			params.addRule(RelativeLayout.BELOW, R.id.attachment);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.infoPanel);
			holder.notRead.setLayoutParams(params);  
			holder.ivAttachment.setVisibility(View.VISIBLE);
		}else{
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.notRead.getLayoutParams();	 
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.infoPanel);
			holder.notRead.setLayoutParams(params);  
			holder.ivAttachment.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	/**
	 * Builds the single child row: message body, optional image, and the favourite, block, delete
	 * and chat buttons, each wired to the push of this group.
	 */
	@Override
	public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, final ViewGroup parent) {
		ViewHolder holder;
		if(view == null)
		{
			view = mLayoutInflater.inflate(R.layout.bellspush_child, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.pushImage);
			holder.tvMessage = (TextView) view.findViewById(R.id.message);
			holder.btnBlock  = (ImageView) view.findViewById(R.id.btnBlocked);
			holder.btnFavourite  = (ImageView) view.findViewById(R.id.btnFavourite);
			holder.bigInfoPanel  = (LinearLayout) view.findViewById(R.id.bigInfoPanel);
			holder.btnDelete = (ImageView) view.findViewById(R.id.btnDelete);
			holder.btnChatReply = (ImageView) view.findViewById(R.id.btnChatReply);
			
			view.setTag(holder);
		}
		else
			holder = (ViewHolder) view.getTag();

		mHolderList.put(groupPosition, view);
		
		final BellsPush bellspush = mBellspushList.get(groupPosition);
		
		// The message is rendered as HTML, so tags in it are turned into styled text rather than
		// shown literally.
		holder.tvMessage.setText(Html.fromHtml(bellspush.message));
		
		if (!TextUtils.isEmpty(bellspush.image)){
			holder.image.setVisibility(View.VISIBLE);
			Picasso.with(view.getContext()).load(bellspush.image).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(holder.image);
		}else{
			holder.image.setVisibility(View.GONE);
		}

		// A blocked message cannot be favourited: the favourite button is disabled and shown
		// unselected, while the block button shows the selected state.
		if (bellspush.blocked == EnumResponse.response.Yes) {
			holder.btnFavourite.setImageResource(R.drawable.btn_fav_unselected);
			holder.btnFavourite.setEnabled(false);
			holder.btnBlock.setImageResource(R.drawable.btn_bloquear_selected);
		}
		else {
			holder.btnFavourite.setEnabled(true);
			if (bellspush.important==1)
				holder.btnFavourite.setImageResource(R.drawable.btn_fav_selected);
			else
				holder.btnFavourite.setImageResource(R.drawable.btn_fav_unselected);
			if (bellspush.important==1)
				holder.btnBlock.setImageResource(R.drawable.btn_bloquear_unselected);
			else
				holder.btnBlock.setImageResource(R.drawable.btn_bloquear_unselected);
		}
		
		// The image URL goes into the view's tag and is passed to FullScreenImage as the "image"
		// extra when tapped.
		if(!Text.isEmpty(bellspush.image)){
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
		
		// Toggles the favourite: important 0 starts the like task, and any other value starts the
		// unlike task; the UI changes only in the task's success callback.
		holder.btnFavourite.setTag(bellspush);
		holder.btnFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BellsPush push = (BellsPush) v.getTag();
				
				if (push.important==0) {
					new setBellsPushLikeTask().execute(push);
				}
				else {
					new setBellsPushUnlikeTask().execute(push);
				}
			}
		});	

		holder.btnDelete.setTag(bellspush);
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final BellsPush push = (BellsPush) v.getTag();
				
				// The progress dialog is built before the confirmation appears but only shown once
				// the user confirms the delete.
				final AlertDialog alertDialog = Dialogs.newProgressDialog(mActivity, mActivity.getResources().getString(R.string.en_progreso), mActivity.getResources().getString(R.string.porfavor), false);

				Dialogs.newConfirmDialog(
						mActivity,
						mActivity.getString(R.string.aviso),
						mActivity.getResources().getString(R.string.delete_push),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								
								alertDialog.show();
								
								// The push id is sent as a string; the callable closes the
								// progress dialog, removes the push from the shared list and the
								// local database, and rebinds the rows.
								new DeleteMessageTask(mActivity, String.valueOf(push.id_push), new Callable<Object>() {

									@Override
									public Object call() throws Exception {
										
										alertDialog.dismiss();
										
										mBellspushList.remove(push);
										new BellsPushCtrl().delete(push);
										notifyDataSetChanged();
										
										Dialogs.showToast(mActivity, mActivity.getString(R.string.push_deleted));
										
										
										return null;
									}
								});
							}
						}, 
						new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}
						).show();			
			}
		});

		holder.btnBlock.setTag(bellspush);
		holder.btnBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BellsPush push = (BellsPush) v.getTag();
				
				// Stored in the shared field rather than a local, so ReportSpamTask can dismiss it
				// after a block report.
				mProgressDialog = Dialogs.newProgressDialog(
						mActivity, 
						mActivity.getResources().getString(R.string.en_progreso),
			    		  	mActivity.getResources().getString(R.string.porfavor), 
				    	  	false);
				
				if (push.blocked == EnumResponse.response.Yes) {
					mProgressDialog.show();
					new UnblockMatchTask(
							mActivity, 
							push.id_client.toString(), 
							new Callable<Object>() {
								@Override
								public Object call() throws Exception {

								
									// Unblocking clears every push from the same client, not just
									// the clicked one. Client ids are compared with intValue so
									// two Integer objects are matched by value rather than by
									// identity.
									for (BellsPush bells : mBellspushList) {
										if (bells.id_client.intValue()==push.id_client.intValue()) {
											bells.blocked = EnumResponse.response.No;
											bells.status = EnumMessagesStatus.status.Waiting;
										}
									}
									
									notifyDataSetChanged();
									
									// The client is marked Available and saved, then the host
									// activity reloads it; the cast means unblocking needs
									// ClienteInfo as the host activity.
									mClient.status = EnumMatchStatus.status.Available.name();
									new ClientCtrl().update(mClient);

									((ClienteInfo)mActivity).loadData(mClient);
									mProgressDialog.cancel();
									
									return null;
								}
							});
				}
				else { // Bloquear.
					// Blocking first asks for a reason through a custom-view list dialog with
					// three entries, whose positions map to the complaint codes sent by
					// ReportSpamTask.
					final View dialogview = mLayoutInflater.inflate(R.layout.dialog_list_layout, parent, false);
					
					TextView tv_title = (TextView) dialogview.findViewById(R.id.dialog_title);
					ListView list=(ListView) dialogview.findViewById(R.id.dialog_list);
					
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
	                tv_title.setText(mActivity.getString(R.string.motivo_denuncia));
	                
	                final ArrayList<String> array = new ArrayList<String>();
	                array.add(mActivity.getString(R.string.spam));
	                array.add(mActivity.getString(R.string.contenido_inapropiado));
	                array.add(mActivity.getString(R.string.no_interesa));
	                
	                final DialogListAdapter arrayAdapter = new DialogListAdapter(mActivity, array);
	                
	                builderSingle.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                
	                list.setAdapter(arrayAdapter);
	                
	                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The list position picks the code: 0 (spam) sends "1", 1
							// (inappropriate content) sends "2", and 2 (not interested) sends "3".
							switch(position) {
		                    case 0:
		                    	new ReportSpamTask().execute(push, "1");
		                    	break;
		                    case 1:
		                    	new ReportSpamTask().execute(push, "2");
		                    	break;
                    		case 2:
		                    	new ReportSpamTask().execute(push, "3");
		                    	break;
							}
							
							// The picker closes and the progress dialog opens once the report task
							// has started; ReportSpamTask's onPostExecute dismisses it.
							mListDialog.dismiss();
							mProgressDialog.show();					
						}
					});
	                
	                
	                mListDialog = builderSingle.create();
	                mListDialog.setView(dialogview, 0, 0, 0, 0);
	                mListDialog.show();
				}
			}
		});

		// Opens the chat for this adapter's client, whichever message row was tapped.
		holder.btnChatReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, Chat.class);
				intent.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, mClient.id_client);
				mActivity.startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		// Each group always has exactly one child, the detail row.
		return  1;
	}

	@Override
	public int getGroupCount() {
		return mBellspushList.size();
	}
	
	/**
	 * Shared by group and child rows; each row kind fills only its own fields, so the fields of
	 * the other kind stay null in a given holder.
	 */
	static class ViewHolder {
	    public ImageView   avatar;
	    public TextView    tvSubject;
	    public TextView    tvName;
	    public TextView    tvReceived;
	    public RelativeLayout smallInfoPanel;
	    
	    // To make children views.
	    public ImageView    image;
	    public ImageView    ivAttachment;
	    public ImageView    notRead;
	    public TextView     tvMessage;
	    public ImageView    btnBlock;
	    public ImageView    btnFavourite;
		public LinearLayout bigInfoPanel;
		public ImageView 	btnDelete;
		public ImageView 	btnChatReply;
	  }
	
	/**
	 * params[0] must be the BellsPush; it is kept in a field so onPostExecute can update it. A
	 * null or failed response shows an error alert and leaves the push unchanged.
	 */
	private class setBellsPushUnlikeTask extends AsyncTask<Object, String, WsResponse> {
		BellsPush push;
		
		@Override
		protected WsResponse doInBackground(Object... params) {
			push = (BellsPush) params[0];
			
			SetUnlikeMessageRequest request = new SetUnlikeMessageRequest((CalnonixApplication) mActivity.getApplicationContext());            
			return request.execute(
					push.id_push.toString(),
	                WsResponse.class
	        );
		}
		
		@Override
		protected void onPostExecute(WsResponse response) {
			if(response == null || response.failed()) {
				Dialogs.newAlertDialog(
						mActivity, 
		        		mActivity.getString(R.string.error), 
		        		mActivity.getString(R.string.imposible_realizar), 
		        		mActivity.getString(android.R.string.ok)
					).show();            	
	        }
			else {
				// On success the push is no longer important and returns to Waiting status, is
				// saved locally, and the rows rebind so the favourite icon changes.
				push.important = 0;
				push.status = EnumMessagesStatus.status.Waiting;
				new BellsPushCtrl().update(push);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The mirror of the unlike task; on success it sets important to 1 and status to Accepted.
	 */
	private class setBellsPushLikeTask extends AsyncTask<Object, String, WsResponse> {
		BellsPush push;
		
		@Override
		protected WsResponse doInBackground(Object... params) {
			push = (BellsPush) params[0];
			
			SetLikeMessageRequest request = new SetLikeMessageRequest((CalnonixApplication) mActivity.getApplicationContext());            
			return request.execute(
					push.id_push.toString(),
	                WsResponse.class
	        );
		}
		
		@Override
		protected void onPostExecute(WsResponse response) {
			if(response == null || response.failed()) {
				Dialogs.newAlertDialog(
						mActivity, 
		        		mActivity.getString(R.string.error), 
		        		mActivity.getString(R.string.imposible_realizar), 
		        		mActivity.getString(android.R.string.ok)
					).show();            	
	        }
			else {
				push.important = 1;
				push.status = EnumMessagesStatus.status.Accepted;
				new BellsPushCtrl().update(push);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Takes the push and a complaint code string, and sends the push's client, user and push ids
	 * together with the code and the message text.
	 */
	private class ReportSpamTask extends AsyncTask<Object, String, WsResponse> {
		BellsPush push;
		
		@Override
		protected WsResponse doInBackground(Object... params) {
			push 	   = (BellsPush) params[0];
			String complaint = (String)params[1];
			String message = push.message;
			
			ReportSpamRequest request = new ReportSpamRequest((CalnonixApplication) mActivity.getApplicationContext());            
			return request.execute(
					push.id_client.toString(),
					push.id_user.toString(),
					push.id_push.toString(),
					complaint,
					message,
	                WsResponse.class
	        );
		}
		
		@Override
		protected void onPostExecute(WsResponse response) {
			// Closes the progress dialog whether or not the report succeeded, before any error
			// alert is shown.
			if (mProgressDialog!=null)
				mProgressDialog.dismiss();
						
			if(response == null || response.failed()) {
				Dialogs.newAlertDialog(
						mActivity, 
		        		mActivity.getString(R.string.error), 
		        		mActivity.getString(R.string.imposible_realizar), 
		        		mActivity.getString(android.R.string.ok)
					).show();            	
	        }
			else {
				// Only entries with the reported push id are marked blocked, each one saved on its
				// own; unblocking, by contrast, clears every push from that client.
				for (BellsPush bells : mBellspushList) {
					if (bells.id_push.intValue()==push.id_push.intValue()) {
						bells.blocked = EnumResponse.response.Yes;
						bells.status = EnumMessagesStatus.status.Blocked;
						new BellsPushCtrl().update(bells);
					}
				}
				
				notifyDataSetChanged();
			}
		}
	}	 
}
