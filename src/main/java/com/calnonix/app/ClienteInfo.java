/*
 * Shows one client's profile header and its list of push messages, keeps a local database copy in
 * step with the server, and lets the user block, unblock or open a chat. Each onResume calls
 * refresh, which goes through loadBellsPush into one of several paths. A blocked stored client
 * gets an empty list, a known last push id reads stored pushes through getLocalPush, and otherwise
 * AsyncTasks ask the server for the last push id or the message total. Each task's onPostExecute
 * runs on the main thread and ends in one of three ways: it starts another task, opens the opt-in
 * screen, or calls setAdapterBellsPush to show mBellspushList. mLocalClient, mBellspushList and
 * mLastIdPushReceived are the state these steps share, and the code treats index 0 of the list as
 * the newest push.
 */
package com.calnonix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calnonix.R;
import com.calnonix.adapter.ClienteInfoAnimatedAdapter;
import com.calnonix.beans.enums.EnumMatchStatus;
import com.calnonix.beans.enums.EnumMessagesStatus;
import com.calnonix.beans.enums.EnumResponse;
import com.calnonix.component.AnimatedExpandableListView;
import com.calnonix.component.BadgeUtils;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.controllers.LastBellsPushCtrl;
import com.calnonix.db.model.BellsPush;
import com.calnonix.db.model.Client;
import com.calnonix.db.model.LastBellsPush;
import com.calnonix.task.BlockMatchTask;
import com.calnonix.task.UnblockMatchTask;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.GetAllClientMessagesRequest;
import com.calnonix.ws.request.GetClientMessagesSinceRequest;
import com.calnonix.ws.request.GetLastIdPushRequest;
import com.calnonix.ws.request.GetNewClientMessagesRequest;
import com.calnonix.ws.request.GetTotalClientMessagesRequest;
import com.calnonix.ws.request.MessageReadRequest;
import com.calnonix.ws.request.MessageSetFirstAppIdPushClientRequest;
import com.calnonix.ws.response.GetAllClientMessagesResponse;
import com.calnonix.ws.response.GetClientMessagesSinceResponse;
import com.calnonix.ws.response.GetLastIdPushResponse;
import com.calnonix.ws.response.GetNewClientMessagesResponse;
import com.calnonix.ws.response.GetTotalClientMessagesResponse;
import com.squareup.picasso.Picasso;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ClienteInfo extends CalnonixActivity {
    /**
     * Request code for the Invitacion opt-in screen; onActivityResult closes this screen when that
     * screen returns anything but RESULT_OK.
     */
    private final int REQUEST_OPTIN = 1;
    @Bind(R.id.btn_bloquear)
    ImageView mBtnBloquear;
    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;
    @Bind(R.id.backImage)
    ImageView mBackImage;
    @Bind(R.id.name)
    TextView mTvName;
    @Bind(R.id.website)
    TextView mTvWebsite;
    @Bind(R.id.cityAndCountry)
    TextView mTvCityCountry;
    @Bind(R.id.about)
    TextView mTvAbout;
    @Bind(R.id.empty)
    TextView mTvEmpty;
    @Bind(R.id.infoPanel)
    LinearLayout mClientLayout;
    @Bind(R.id.avatar)
    ImageView mIvAvatar;
    @Bind(R.id.btn_chat)
    ImageView mBtnChat;
    /**
     * Client id from the intent extras; it is the notification id cancelled on resume, the key for
     * every local lookup, and the id sent in each server request.
     */
    private Integer mIdCliente;
    private Dialog mDialog;
    /**
     * Pushes the adapter shows. refresh sets the list to null, the load paths fill it before
     * setAdapterBellsPush runs, and index 0 holds the newest push.
     */
    private List<BellsPush> mBellspushList;
    private ClienteInfoAnimatedAdapter mAdapter;
    private AnimatedExpandableListView mExpandableListView;
    /**
     * Intent extra; the value "c" makes onResume open the chat once, after which the field is
     * cleared.
     */
    private String mNotificationType;
    /**
     * Day picked in the calendar dialog, as year-month-day text; when it is blank, the dialog's
     * confirm button uses today instead.
     */
    private String mDateSinceClientMessages;

    private Boolean isFromHome;
    private BellsPushCtrl mBellsPushCtrl;

    private Client mLocalClient;
    /**
     * Highest push id the server holds for this client, taken from the intent or from
     * GetLastIdPushTask; 0 means unknown, so loadBellsPush asks the server first.
     */
    private Integer mLastIdPushReceived = 0;
    private final String TAG = ClienteInfo.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliente_info);
        ButterKnife.bind(this);
        mExpandableListView = (AnimatedExpandableListView) findViewById(R.id.message_list);
        mBellsPushCtrl = new BellsPushCtrl();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mIdCliente = b.getInt(AppConstants.CLIENT_BUNDLE_CLIENT_ID);
            // Only the presence of the key counts, not its value.
            isFromHome = b.containsKey(AppConstants.CLIENT_BUNDLE_IS_FROM_HOME);
            mLastIdPushReceived = b.getInt(AppConstants.CLIENT_BUNDLE_LAST_ID_PUSH_RECEIVED,0);
            // Null when the client isn't stored yet; loading then goes down the server paths,
            // which create it from the response.
            mLocalClient = new ClientCtrl().getById(mIdCliente);
            mNotificationType = b.getString(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE, "");
            Log.i("ClientInfo", "Valor de notification type " + mNotificationType);
        }
        // Runs after findViewById, so mExpandableListView is set when the group click listener is
        // attached.
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancels the notification whose id equals the client id.
            nm.cancel(mIdCliente);
        }
        // Reloads on every resume, including a return from the chat or opt-in screens.
        refresh();
        if (StringUtils.isNotBlank(mNotificationType)) {
            if (mNotificationType.equals("c")) {
                openChat();
                // Cleared so the chat opens only on the first resume, not on later returns to this
                // screen.
                mNotificationType = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_OPTIN:
                if (resultCode != Activity.RESULT_OK) {
                    // Declining or backing out of the opt-in closes this screen too.
                    finish();
                }
                break;
        }
    }

    @OnClick(R.id.btn_bloquear)
    public void bloquear() {
        AlertDialog progressDialog = Dialogs.newProgressDialog(this, getResources().getString(R.string.en_progreso),
                getResources().getString(R.string.porfavor), false);
        // The button toggles: a stored client whose status is Blocked gets unblocked, and any
        // other case goes to the block confirmation.
        if (mLocalClient != null && mLocalClient.status.equals(EnumMatchStatus.status.Blocked.name())) {
            unblockMatch(progressDialog);
        } else {
            blockMatch(progressDialog);
        }
    }

    @OnClick(R.id.btn_chat)
    public void openChat() {
        Intent i = new Intent(this, Chat.class);
        // Chat receives only the client id.
        i.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, mIdCliente);
        startActivity(i);
    }

    public void setListeners() {
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Ignores clicks that arrive before an adapter with groups exists.
                if (groupPosition > -1 && mAdapter != null && mAdapter.getGroupCount() > 0 &&
                        mExpandableListView != null) {
                    scrollToItem(groupPosition);
                    // Opening a group first closes the first expanded group it finds, so at most
                    // one group stays open.
                    if (!mExpandableListView.isGroupExpanded(groupPosition)) {
                        int length = mAdapter.getGroupCount();
                        for (int i = 0; i < length; i++) {
                            if (mExpandableListView.isGroupExpanded(i)) {
                                mExpandableListView.collapseGroupWithAnimation(i);
                                break;
                            }
                        }
                        mExpandableListView.expandGroupWithAnimation(groupPosition);
                        BellsPush b = (BellsPush) mAdapter.getGroup(groupPosition);
                        // An unread push is marked read in the local database right away and on
                        // the server in the background; SetReadTask then refreshes the list and
                        // the badge.
                        if (Text.isEmpty(b.read_confirmed)) {
                            mBellsPushCtrl.setRead(b);
                            new SetReadTask().execute(b);
                        }
                        return true;
                    }
                    mExpandableListView.collapseGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's own expand or collapse never
                // runs on top of the animated one.
                return true;
            }
        });
    }

    public void scrollToItem(int item) {
        int listHeight = mExpandableListView.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Places the group one third of the list height below the top, scrolling over 300 ms;
            // a 900 px list puts it 300 px down. Platforms older than Honeycomb skip the scroll.
            mExpandableListView.smoothScrollToPositionFromTop(item, listHeight/3, 300);
        }
    }

    public void refresh() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTvEmpty.setVisibility(View.GONE);
        // Dropping the list means the server tasks find it null, and getLocalPush reloads it from
        // the database.
        mBellspushList = null;
        loadBellsPush();
    }

    public void loadData(Client c) {

        // The four labels use the colour that Utils.parseTipografyColor derives from the client's
        // tipografy when it is set, and grey #7d7d7d otherwise; the same test repeats for each
        // label.
        mTvName.setTextColor(!Text.isEmpty(c.tipografy) ?
                Color.parseColor(Utils.parseTipografyColor(c.tipografy)) : Color.parseColor("#7d7d7d"));
        mTvWebsite.setTextColor(!Text.isEmpty(c.tipografy) ?
                Color.parseColor(Utils.parseTipografyColor(c.tipografy)) : Color.parseColor("#7d7d7d"));
        mTvCityCountry.setTextColor(!Text.isEmpty(c.tipografy) ?
                Color.parseColor(Utils.parseTipografyColor(c.tipografy)) : Color.parseColor("#7d7d7d"));
        mTvAbout.setTextColor(!Text.isEmpty(c.tipografy) ?
                Color.parseColor(Utils.parseTipografyColor(c.tipografy)) : Color.parseColor("#7d7d7d"));

        // Picasso loads both images asynchronously and shows the default drawable while loading or
        // when loading fails.
        Picasso.with(this).load(c.avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(mIvAvatar);

        Picasso.with(this).load(c.back_image)
                .placeholder(R.drawable.default_back_client)
                .error(R.drawable.default_back_client)
                .into(mBackImage);

        mTvName.setText(c.company_name);
        mTvWebsite.setText(c.website);
        // Joins city and country with " - ": city "Lima" and country "Peru" give "Lima - Peru",
        // city alone gives "Lima", and country alone gives " - Peru".
        mTvCityCountry.setText((!Text.isEmpty(c.city) ? c.city : "")
                        + (!Text.isEmpty(c.country) ? " - " + c.country : ""));
        mTvAbout.setText(c.about);

        // The panel background comes from back_color through Utils.parseBackColor; otherwise it is
        // an ARGB near-white with alpha EE.
        mClientLayout.setBackgroundColor(!Text.isEmpty(c.back_color) ?
                Color.parseColor(Utils.parseBackColor(c.back_color)) : Color.parseColor("#EEfcfcfc"));
        // The button image shows whether the client is currently blocked.
        if (c.status.equals(EnumMatchStatus.status.Blocked.name())) {
            mBtnBloquear.setImageResource(R.drawable.btn_bloquear_selected);
        } else {
            mBtnBloquear.setImageResource(R.drawable.btn_bloquear_unselected);
        }

    }

    public void onClickBack(View v) {
        super.onBackPressed();
    }

    private void loadBellsPush() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Both buttons stay hidden until a path reaches setAdapterBellsPush or an error branch
        // shows the block button again.
        mBtnBloquear.setVisibility(View.INVISIBLE);
        mBtnChat.setVisibility(View.INVISIBLE);
        if (mLocalClient != null) {
            if (!mLocalClient.status.equals(EnumMatchStatus.status.Blocked.name())) {
                // For a stored, non-blocked client, a known last push id reads local data first;
                // with id 0 the server is asked for the id without saving it.
                if (mLastIdPushReceived != null && mLastIdPushReceived > 0) {
                    getLocalPush();
                } else {
                    new GetLastIdPushTask().execute(false);
                }
            } else {
                // A blocked client shows its header over an empty list, and nothing is fetched.
                loadData(mLocalClient);
                mBellspushList = new ArrayList<>();
                setAdapterBellsPush();
            }
        } else {
            // With no stored client, the server's message total decides how much to download.
            new GetTotalClientMessagesTask().execute();
        }
    }

    private void getLocalPush() {
        // With no local client yet (its pushes start from the server's last id) the header stays
        // empty.
        if (mLocalClient != null) {
            loadData(mLocalClient);
        }
        LastBellsPushCtrl lastBellsPushCtrl = new LastBellsPushCtrl();
        // The last-push record holds the id of the newest push stored for this client.
        LastBellsPush localLastBellsPush = lastBellsPushCtrl.getByClient(mIdCliente);

        // Local data counts as present when pushes are stored or when a record has a positive id.
        // The second case covers the "from now on" choice, which saves a record but no pushes.
        boolean localPushLoaded = mBellsPushCtrl.countByClient(mIdCliente) > 0 ||
                (localLastBellsPush != null && localLastBellsPush.id_push > 0);
        if (localPushLoaded) {
            mBellspushList = mBellsPushCtrl.getAllByClient(mIdCliente);
            // Stored pushes without a last-push record: the newest of them stands for it.
            if (localLastBellsPush == null && !mBellspushList.isEmpty()) {
                lastBellsPushCtrl.create(mBellspushList.get(0));
                localLastBellsPush = lastBellsPushCtrl.getByClient(mIdCliente);
            }
            // With no record, mLastIdPushReceived stands in, so the test below is false and
            // nothing is fetched.
            int localLastBellsPushId = localLastBellsPush != null ? localLastBellsPush.id_push : mLastIdPushReceived;
            // Fetches only pushes newer than the stored one. With record 40 and 45 received, it
            // requests messages after 40; with 45 on both sides, it shows the stored list as is.
            if (mLastIdPushReceived > localLastBellsPushId) {
                // mBellspushList is already set above, which GetNewClientMessagesTask needs
                // because it prepends to it.
                new GetNewClientMessagesTask().execute(localLastBellsPushId);
            } else {
                setAdapterBellsPush();
            }
        } else {
            // Nothing stored: fall back to the message-total path.
            new GetTotalClientMessagesTask().execute();
        }
    }

    private void setAdapterBellsPush() {
        // A new adapter is built on each call over the current list and client, so it always sees
        // a replaced list.
        mAdapter = new ClienteInfoAnimatedAdapter(this, mBellspushList, mLocalClient);
        mExpandableListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.GONE);
        // Blocking names the local client, so it needs one.
        mBtnBloquear.setVisibility(mLocalClient != null ? View.VISIBLE : View.INVISIBLE);
        mBtnChat.setVisibility(View.VISIBLE);
    }

    private void unblockMatch(final AlertDialog progressDialog) {
        // Unblocking asks for no confirmation; the progress dialog stays up until the task's
        // callback cancels it.
        progressDialog.show();
        new UnblockMatchTask(this, mIdCliente.toString(), new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Saving the Available status means the next loadBellsPush treats the client as
                // unblocked and reads its pushes.
                mLocalClient.status = EnumMatchStatus.status.Available.name();
                new ClientCtrl().update(mLocalClient);
                mBtnBloquear.setImageResource(R.drawable.btn_bloquear_unselected);
                progressDialog.cancel();
                return null;
            }
        });
    }

    private void blockMatch(final AlertDialog progressDialog) {
        // Blocking asks first, naming the client's company in the message; only the positive
        // button starts BlockMatchTask.
        mDialog = Dialogs.newConfirmDialog(this,
                getResources().getString(R.string.aviso),
                getResources().getString(R.string.bloquear_noti, mLocalClient.company_name),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.cancel();
                        progressDialog.show();

                        new BlockMatchTask(ClienteInfo.this, mIdCliente.toString(), new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                // After the block, the client and every push in the adapter are
                                // marked blocked and saved, so the list shows them blocked without
                                // reloading.
                                mLocalClient.status = EnumMatchStatus.status.Blocked.name();
                                new ClientCtrl().update(mLocalClient);
                                mBtnBloquear.setImageResource(R.drawable.btn_bloquear_selected);
                                if (mAdapter != null) {
                                    List<BellsPush> pushList = mAdapter.getItems();
                                    for (BellsPush bells : pushList) {
                                        bells.status = EnumMessagesStatus.status.Blocked;
                                        bells.blocked = EnumResponse.response.Yes;
                                        mBellsPushCtrl.update(bells);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                                progressDialog.cancel();
                                return null;
                            }
                        });
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.cancel();
                    }
                }
        );
        this.mDialog.show();
    }

    /**
     * Reached from the over-100 choice: confirming downloads messages since the chosen day, and
     * cancelling closes the screen.
     */
    private void showCalendarDialog() {
        Dialogs.calendarDialog(this, getString(R.string.aviso_calendario),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (StringUtils.isBlank(mDateSinceClientMessages)) {
                            // With no day picked, today is sent, formatted with SHORT_DATE_FORMAT.
                            mDateSinceClientMessages = new SimpleDateFormat(AppConstants.SHORT_DATE_FORMAT).format(new Date());
                        }
                        Log.d(TAG, "Date to task " + mDateSinceClientMessages);
                        new GetClientMessagesSinceTask().execute(mDateSinceClientMessages);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                },
                new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                        // CalendarView months start at 0, hence month+1; month 0, day 5 becomes
                        // "-01-05" after the year, thanks to zero padding.
                        mDateSinceClientMessages = String.format("%d-%02d-%02d", year, month+1, dayOfMonth);
                        Log.d(TAG, "Date change " + mDateSinceClientMessages);
                    }
                }).show();
    }

    /**
     * Asks the server how many messages the client has, or whether an opt-in is pending, to choose
     * how to download them.
     */
    private class GetTotalClientMessagesTask extends AsyncTask<Object, String, GetTotalClientMessagesResponse> {
        @Override
        protected GetTotalClientMessagesResponse doInBackground(Object... params) {
            GetTotalClientMessagesRequest request = new GetTotalClientMessagesRequest(
                    (CalnonixApplication) getApplicationContext());
            return request.execute(mIdCliente.toString(), GetTotalClientMessagesResponse.class);
        }

        @Override
        protected void onPostExecute(GetTotalClientMessagesResponse response) {
            // On failure, loading stops with an error alert, and the block and chat buttons stay
            // hidden.
            if (response == null || response.failed()) {
                mProgressBar.setVisibility(View.GONE);
                Dialogs.newAlertDialog(ClienteInfo.this, getString(R.string.error),
                        getString(R.string.unexpected_error), getString(android.R.string.ok)).show();
                return;
            }
            // A pending opt-in goes to Invitacion first, and its result returns through
            // REQUEST_OPTIN.
            if (response.optin != null) {
                Intent i = new Intent(ClienteInfo.this, Invitacion.class);
                i.putExtra("optIn", response.optin);
                i.putExtra("Cliente", mIdCliente);
                startActivityForResult(i, REQUEST_OPTIN);
            } else if (response.totalMessages != null) {
                Integer totalBellsPush = response.totalMessages;
                // Above 100 messages the user picks one of three options: download all, download
                // since a calendar day, or start from the server's current last push id with no
                // history.
                if (totalBellsPush > 100) {
                    Dialogs.downloadPushDialog(ClienteInfo.this, getString(R.string.aviso), getString(R.string.descargar_mas_100_push),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new GetAllClientMessagesTask().execute();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showCalendarDialog();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Obtenemos el último ID push por bell
                                    new GetLastIdPushTask().execute(true);
                                }
                            }).show();
                } else {
                    // 100 or fewer messages are downloaded in full.
                    new GetAllClientMessagesTask().execute();
                }
            }
        }
    }

    /**
     * Downloads the client's messages from dateFrom on, and handles the reply like
     * GetAllClientMessagesTask, except that it doesn't call loadData for a newly created client.
     */
    private class GetClientMessagesSinceTask extends AsyncTask<Object, String, GetClientMessagesSinceResponse> {
        String dateFrom;
        @Override
        protected GetClientMessagesSinceResponse doInBackground(Object... params) {
            dateFrom = (String) params[0];
            Log.i(GetClientMessagesSinceTask.class.getSimpleName(), dateFrom);
            GetClientMessagesSinceRequest request = new GetClientMessagesSinceRequest(
                    (CalnonixApplication) getApplicationContext());
            return request.execute(mIdCliente.toString(), dateFrom, GetClientMessagesSinceResponse.class);
        }

        @Override
        protected void onPostExecute(GetClientMessagesSinceResponse response) {
            // A failed reply changes no view.
            if (response == null || response.failed()) {
                return;
            }
            if (response.optin != null) {
                Intent i = new Intent(ClienteInfo.this, Invitacion.class);
                i.putExtra("optIn", response.optin);
                i.putExtra("Cliente", mIdCliente);
                startActivityForResult(i, REQUEST_OPTIN);
            } else {

                if (mLocalClient == null) {
                    try {
                        // A client not yet stored is created from the response; if creation
                        // throws, the error is logged and mLocalClient stays null.
                        mLocalClient = new ClientCtrl().create(response.client);
                    } catch (InstantiationException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    } catch (InvocationTargetException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    } catch (IllegalAccessException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    }
                }

                if (mBellspushList == null) {
                    mBellspushList = new ArrayList<>();
                }

                if (response.messages != null && response.messages.size() > 0) {
                    // The saved messages replace the list, and its first element seeds the
                    // last-push record that later loads compare against.
                    mBellspushList = new BellsPushCtrl().saveBellsPushList(response.messages);
                    new LastBellsPushCtrl().create(mBellspushList.get(0));
                    setAdapterBellsPush();
                } else {
                    // No messages: the empty text shows instead of a list, and the chat button
                    // stays hidden.
                    mProgressBar.setVisibility(View.GONE);
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mBtnBloquear.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Tells the server which push id this app starts from once the user has chosen to skip the
     * history; only success is logged.
     */
    private class SetFirstAppPushClientTask extends AsyncTask<Object, String, WsResponse> {
        @Override
        protected WsResponse doInBackground(Object... params) {
            Log.i("ClientInfo", mIdCliente.toString() + " " + params[0]);
            MessageSetFirstAppIdPushClientRequest request = new MessageSetFirstAppIdPushClientRequest(getCalnoNixContext());
            return request.execute(mIdCliente.toString(), (Integer) params[0], WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {
            if (response != null && !response.failed()) {
                Log.i("ClientInfo", "SetFirstAppPush OK");
            }
        }
    }

    /**
     * Reports one push as read on the server; the click handler has already set the local read
     * mark.
     */
    private class SetReadTask extends AsyncTask<Object, String, WsResponse> {
        BellsPush push;
        @Override
        protected WsResponse doInBackground(Object... params) {
            push = (BellsPush) params[0];
            MessageReadRequest request = new MessageReadRequest(
                    (CalnonixApplication) getApplicationContext());
            return request.execute(push.id_push.toString(),"b", WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {
            // Runs whatever the response, refreshing the rows and the unread badge.
            mAdapter.notifyDataSetChanged();
            BadgeUtils.notifRead(ClienteInfo.this);
        }
    }

    /**
     * Fetches the client's newest push id from the server, then reads local data through
     * getLocalPush.
     */
    private class GetLastIdPushTask extends AsyncTask<Object, String, GetLastIdPushResponse> {
        private Boolean saveLastIdPush;
        @Override
        protected GetLastIdPushResponse doInBackground(Object... params) {
            // true comes from the "from now on" choice, false from loadBellsPush.
            saveLastIdPush = (Boolean) params[0];
            GetLastIdPushRequest request = new GetLastIdPushRequest(getCalnoNixContext());
            // The local client may not exist yet here, so use the id from the intent
            return request.execute(mIdCliente.toString(), GetLastIdPushResponse.class);
        }

        @Override
        protected void onPostExecute(GetLastIdPushResponse response) {
            if (response == null || response.failed()) {
                return;
            }
            if (response.lastIdPush != null) {
                mLastIdPushReceived = response.lastIdPush;
                // Saving a record with this id lets getLocalPush find local data whose id equals
                // the received one, so it shows stored pushes without downloading history; for
                // example, server id 120 gives record 120 and no fetch.
                if (saveLastIdPush) {
                    //Guardamos el último ID push
                    new LastBellsPushCtrl().create(mLastIdPushReceived, mIdCliente);
                    new SetFirstAppPushClientTask().execute(mLastIdPushReceived);
                }
                getLocalPush();
            } else {
                // With no id in the response, an error alert shows and the block button reappears,
                // while the list stays unloaded.
                Dialogs.newAlertDialog(ClienteInfo.this, getString(R.string.error),
                        getString(R.string.unexpected_error), getString(android.R.string.ok)).show();
                mBtnBloquear.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Downloads the pushes past lastIdPush and puts them ahead of the stored ones.
     */
    private class GetNewClientMessagesTask extends AsyncTask<Object, String, GetNewClientMessagesResponse> {
        Integer lastIdPush;
        @Override
        protected GetNewClientMessagesResponse doInBackground(Object... params) {
            lastIdPush = (Integer) params[0];
            GetNewClientMessagesRequest request = new GetNewClientMessagesRequest(getCalnoNixContext());
            return request.execute(mIdCliente.toString(), lastIdPush.toString(),
                    GetNewClientMessagesResponse.class);
        }

        @Override
        protected void onPostExecute(GetNewClientMessagesResponse response) {
            if (response == null || response.failed()) {
                return;
            }
            if (response.messages != null && response.messages.size() > 0) {
                // Prepending keeps index 0 as the newest push, and that push then updates the
                // last-push record.
                mBellspushList.addAll(0, mBellsPushCtrl.saveBellsPushList(response.messages));
                new LastBellsPushCtrl().updateLastBellsPush(mBellspushList.get(0));
                setAdapterBellsPush();
            } else {
                // An empty reply is reported as an error.
                Dialogs.newAlertDialog(ClienteInfo.this, getString(R.string.error),
                        getString(R.string.unexpected_error), getString(android.R.string.ok)).show();
                mBtnBloquear.setVisibility(View.VISIBLE);
                // The stored pushes still show.
                setAdapterBellsPush();
            }
        }
    }

    /**
     * Downloads all of the client's messages, creating the stored client from the response when
     * none exists, and shows them.
     */
    private class GetAllClientMessagesTask extends AsyncTask<Object, String, GetAllClientMessagesResponse> {
        @Override
        protected GetAllClientMessagesResponse doInBackground(Object... params) {
            GetAllClientMessagesRequest request = new GetAllClientMessagesRequest(getCalnoNixContext());
            // The local client may not exist yet here, so use the id from the intent
            return request.execute(mIdCliente.toString(), GetAllClientMessagesResponse.class);
        }

        @Override
        protected void onPostExecute(GetAllClientMessagesResponse response) {
            if (response == null || response.failed()) {
                return;
            }
            if (response.optin != null) {
                Intent i = new Intent(ClienteInfo.this, Invitacion.class);
                i.putExtra("optIn", response.optin);
                i.putExtra("Cliente", mIdCliente);
                startActivityForResult(i, REQUEST_OPTIN);
            } else {

                if (mLocalClient == null) {
                    try {
                        mLocalClient = new ClientCtrl().create(response.client);
                        // The header is filled here because the no-stored-client path reaches this
                        // task without having shown it.
                        loadData(mLocalClient);
                    } catch (InstantiationException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    } catch (InvocationTargetException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    } catch (IllegalAccessException e) {
                        Log.e(GetAllClientMessagesTask.class.getSimpleName(), e.getMessage(), e);
                    }
                }

                if (mBellspushList == null) {
                    mBellspushList = new ArrayList<>();
                }

                if (response.messages != null && response.messages.size() > 0) {
                    mBellspushList = new BellsPushCtrl().saveBellsPushList(response.messages);
                    // The first element seeds the last-push record, which later loads use to fetch
                    // only newer pushes.
                    new LastBellsPushCtrl().create(mBellspushList.get(0));
                    setAdapterBellsPush();
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mBtnBloquear.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
