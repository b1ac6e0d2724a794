/*
 * Chat screen between the signed-in user and one client. It fills a header from the stored client
 * record and shows a window of locally stored messages, the rows from start, at most limit of
 * them, through ChatListAdapter. While the screen is resumed, refreshMessageListRunnable polls
 * every three seconds. It downloads the full history when no read message is stored locally,
 * otherwise only the messages after the last read one. Scrolling to the top loads an earlier page,
 * and sending pauses polling until the send finishes. All the background tasks report back on the
 * main thread and share mChatMessages, start, limit, searching and mProgressDialog.
 */
package com.calnonix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calnonix.R;
import com.calnonix.adapter.ChatListAdapter;
import com.calnonix.component.BadgeUtils;
import com.calnonix.component.SizeNotifierRelativeLayout;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.ChatMessageCtrl;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.db.model.ChatMessage;
import com.calnonix.db.model.Client;
import com.calnonix.util.AndroidUtilities;
import com.calnonix.util.Dialogs;
import com.calnonix.util.Text;
import com.calnonix.util.Utils;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.ChatReadDateRequest;
import com.calnonix.ws.request.GetAllChatMessagesRequest;
import com.calnonix.ws.request.GetChatMessagesAfterRequest;
import com.calnonix.ws.request.SendChatMessageRequest;
import com.calnonix.ws.response.GetMessagesChatResponse;
import com.calnonix.ws.response.SendChatMessageResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Chat extends CalnonixActivity implements SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate {

    @Bind(R.id.name)
    TextView mTvName;
    @Bind(R.id.website)
    TextView mTvWebsite;
    @Bind(R.id.cityAndCountry)
    TextView mTvCityCountry;
    @Bind(R.id.avatar)
    ImageView mIvAvatar;
    @Bind(R.id.back_image_client)
    ImageView mIvBackImage;
    @Bind(R.id.infoPanel)
    LinearLayout mClientLayout;
    @Bind(R.id.enter_chat1)
    ImageView mChatButton;
    @Bind(R.id.chat_list_view)
    ListView mChatListView;
    private ChatListAdapter mChatListAdapter;
    @Bind(R.id.chat_edit_text1)
    EditText mChatText;

    private Integer mIdCliente;
    private Client mClient;

    /**
     * Recomputed on every scroll as start > 0, that is, whether older stored messages remain above
     * the window.
     */
    private boolean boolCargarMas = true;
    /**
     * True while an older page is loading. It also stops the adapter observer from jumping to the
     * last row during that load.
     */
    private boolean searching = false;
    /**
     * Offset of the first shown row in the local message store. Example: 60 stored messages and
     * limit 25 give start 35.
     */
    private Integer start = 0;
    private final Integer MAX_LOAD_CHAT_MESSAGES = 25;
    /**
     * Row count passed with start to getMessages. It starts at 25, but after a scroll-up page load
     * it becomes the full stored count.
     */
    private Integer limit = MAX_LOAD_CHAT_MESSAGES;

    private List<ChatMessage> mChatMessages;
    private ChatMessageCtrl mChatMessageCtrl;

    private AlertDialog mProgressDialog;
    private SizeNotifierRelativeLayout mSizeNotifierRelativeLayout;

    private Handler handler = new Handler();
    /**
     * True between onResume and onPause: only then does a finished send start polling again.
     */
    private boolean mResumed = false;
    /**
     * The last error shown for a failed history download, so polling does not stack more.
     */
    private Dialog mErrorDialog;

    /**
     * Keeps the send button enabled and showing the active icon only while the field holds text.
     */
    private final TextWatcher mChatTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // afterTextChanged runs after this method, so the icon that finally shows is the one
            // afterTextChanged picks.
            if (!mChatText.getText().toString().equals("")) {
                mChatButton.setImageResource(R.drawable.ic_chat_send);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Whitespace-only text still enables the button; sendChatMessage then ignores it as
            // blank.
            if (editable.length() == 0) {
                mChatButton.setImageResource(R.drawable.ic_chat_send);
                mChatButton.setEnabled(false);
            } else {
                mChatButton.setImageResource(R.drawable.ic_chat_send_active);
                mChatButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        // Binding must happen before any @Bind field is used below.
        ButterKnife.bind(this);
        // Publishes the status bar height into a shared static field for other code to read.
        AndroidUtilities.statusBarHeight = getStatusBarHeight();
        this.mChatMessageCtrl = new ChatMessageCtrl();
        mChatText.addTextChangedListener(mChatTextWatcher);
        mChatButton.setEnabled(false);

        mSizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) findViewById(R.id.chat_layout);
        mSizeNotifierRelativeLayout.delegate = this;

        Bundle bundle = getIntent().getExtras();

        // Obtenemos el identificador del cliente, si existe
        if (bundle != null) {
            // Bundle.getInt gives 0 when the key is absent.
            this.mIdCliente = bundle.getInt(AppConstants.CLIENT_BUNDLE_CLIENT_ID);

            // If no client is stored under this id, the header stays unfilled and the adapter
            // receives a null client.
            mClient = new ClientCtrl().getById(mIdCliente);
            if (mClient != null) {
                loadData(mClient);
            }

            int total = mChatMessageCtrl.countTotalMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente);

            // Points the window at the newest limit messages. Example: total 60, limit 25 gives
            // start 35.
            start = total - limit;

            BadgeUtils.notifRead(this);
        }

        mChatMessages = new ArrayList<>();
        // The adapter is created over the same list object, and later updateList calls hand it
        // each newly built list.
        mChatListAdapter = new ChatListAdapter(mClient, mChatMessages, this);
        mChatListView.setAdapter(mChatListAdapter);

        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Empties the view on every resume; the poll posted below refills it.
        mChatListAdapter.clearList();

        // The first completed download, or onPause, dismisses this dialog.
        mProgressDialog = Dialogs.newProgressDialog(this, getString(R.string.en_progreso), getString(R.string.porfavor), false);
        mProgressDialog.show();

        // Starts the polling chain on the next main-loop pass. The runnable then reposts itself
        // every 3000 ms until removed.
        handler.post(refreshMessageListRunnable);
        mResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;

        // Si los datos fueron cargados se quita la barra de progreso.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Only stops future polls. Tasks already running still reach onPostExecute after the
        // pause.
        handler.removeCallbacks(refreshMessageListRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        handler.removeCallbacks(refreshMessageListRunnable);
    }

    /**
     * Also the target of the click listener that the view binder installs on the send button.
     */
    @OnClick(R.id.enter_chat1)
    public void sendMessage() {
        sendChatMessage();
    }

    private void setListeners() {

        mChatText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter key-down sends, and returning true consumes the key so no newline is
                // typed. The key-up event still returns false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendChatMessage();
                    return true;
                }

                return false;
            }
        });

        // Scrolls to the last row on every adapter change, except while an older page is loading.
        // This keeps the newest message in view after sends and polls.
        mChatListAdapter.registerDataSetObserver(new DataSetObserver() {
                                                     @Override
                                                     public void onChanged() {
                                                         super.onChanged();
                                                         if (!searching)
                                                             mChatListView.setSelection(mChatListAdapter.getCount() - 1);
                                                     }
                                                 }
        );

        mChatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the bottom of the list in view while typing, for example when the
                    // keyboard opens or new rows arrive.
                    mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });

        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!searching) {
                    boolCargarMas = start > 0;

                    // Fires when the second row reaches the top and older messages exist. Example:
                    // start 35 becomes 10; start 20 is clamped to 0.
                    if (boolCargarMas && firstVisibleItem == 1) {
                        searching = true;

                        // Disabled so the list does not jump to the bottom while earlier rows are
                        // placed above the current ones.
                        mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

                        mProgressDialog = Dialogs.newProgressDialog(Chat.this, getString(R.string.en_progreso), getString(R.string.porfavor), false);
                        mProgressDialog.show();

                        if ((start - MAX_LOAD_CHAT_MESSAGES) < 0)
                            start = 0;
                        else
                            start = start - MAX_LOAD_CHAT_MESSAGES;

                        // limit becomes the full stored count, so the request below asks for
                        // everything from the new start onward.
                        limit = mChatMessageCtrl.countTotalMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente);

                        mChatMessages = mChatMessageCtrl.getMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente, start, limit);
                        mChatListAdapter.updateList(mChatMessages);
                        Log.i("Chat list count", "" + mChatListView.getAdapter().getCount());

                        // When start is still above 0, the 25 prepended rows push the old top row
                        // to index 25, so selecting it keeps the view in place. At start 0 the
                        // list shows the top.
                        mChatListView.setSelection((start > 0) ? MAX_LOAD_CHAT_MESSAGES : start);

                        // The load runs synchronously on the main thread, so the dialog opens and
                        // closes within this one scroll callback.
                        mProgressDialog.dismiss();
                        searching = false;
                    }
                }
            }
        });
    }

    private void sendChatMessage() {
        if (Utils.checkInternetConnection(this)) {
            // The first check rejects empty text and the second rejects text made only of
            // whitespace.
            if (!TextUtils.isEmpty(mChatText.getText()) && StringUtils.isNotBlank(mChatText.getText().toString())) {
                // The bean type shares its simple name with the imported database model, so it is
                // written out in full.
                com.calnonix.beans.ChatMessage message = new com.calnonix.beans.ChatMessage(
                        com.calnonix.beans.ChatMessage.Origin.USER.getOrigin(),
                        ((CalnonixApplication) getApplicationContext()).getCurrentUserId(),
                        mIdCliente,
                        mChatText.getText().toString());

                // Polling pauses while a send is in flight. SendChatMessageTask re-posts it
                // whether the send succeeds or fails, if the screen is still shown.
                handler.removeCallbacks(refreshMessageListRunnable);
                new SendChatMessageTask().execute(message);
            }
        } else {
            // When offline, nothing is sent and polling is left running.
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Header colors come from client.tipografy through Utils, falling back to gray. The panel
     * background comes from back_color, falling back to a slightly translucent near-white.
     * Color.parseColor throws on a string it cannot parse.
     */
    public void loadData(Client client) {

        // Por defecto #7d7d7d
        mTvName.setTextColor(!Text.isEmpty(client.tipografy) ? Color.parseColor(Utils.parseTipografyColor(client.tipografy)) : Color.parseColor("#7d7d7d"));
        mTvWebsite.setTextColor(!Text.isEmpty(client.tipografy) ? Color.parseColor(Utils.parseTipografyColor(client.tipografy)) : Color.parseColor("#7d7d7d"));
        mTvCityCountry.setTextColor(!Text.isEmpty(client.tipografy) ? Color.parseColor(Utils.parseTipografyColor(client.tipografy)) : Color.parseColor("#7d7d7d"));

        Picasso.with(this).load(client.avatar).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(mIvAvatar);

        mTvName.setText(client.company_name);
        mTvWebsite.setText(client.website);
        // Example: city "Madrid" and country "Spain" give "Madrid - Spain"; country only gives " -
        // Spain".
        mTvCityCountry.setText((!Text.isEmpty(client.city) ? client.city : "") + (!Text.isEmpty(client.country) ? " - " + client.country : ""));

        mClientLayout.setBackgroundColor(!Text.isEmpty(client.back_color) ? Color.parseColor(Utils.parseBackColor(client.back_color)) : Color.parseColor("#EEfcfcfc"));

        // The background image is loaded only when the client has one.
        if (StringUtils.isNotBlank(mClient.back_image)) Picasso.with(this).load(mClient.back_image).into(new Target() {
            // Only a successful load changes the background image view; failure and preparation
            // only write log lines.
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                mIvBackImage.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d("TAG", "FAILED");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("TAG", "Prepare Load");
            }
        });
    }

    /**
     * Marks the result as cancelled before the normal back handling finishes the screen.
     */
    public void onClickBack(View v) {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Required by the SizeNotifierRelativeLayout delegate set in onCreate; size changes cause no
     * action here.
     */
    @Override
    public void onSizeChanged(int height) {

    }

    /**
     * Looks up the platform status_bar_height dimension. getIdentifier returns 0 when it is
     * absent, and then the result stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Used when no read message is stored locally. It downloads the client's whole history, saves
     * it, then shows the newest limit rows and reports the chat as read.
     */
    private class GetAllChatMessagesTask extends AsyncTask<Object, String, GetMessagesChatResponse> {

        @Override
        protected GetMessagesChatResponse doInBackground(Object... params) {
            GetAllChatMessagesRequest request = new GetAllChatMessagesRequest(getCalnoNixContext());
            return request.execute(String.valueOf(mIdCliente), GetMessagesChatResponse.class);
        }

        @Override
        protected void onPostExecute(GetMessagesChatResponse response) {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            // On failure an error dialog is shown only if none is already showing, because polling
            // keeps retrying every three seconds.
            if (response != null && !response.failed()) {
                mChatMessageCtrl.saveChatMessageList(response.messages);

                mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                int total = mChatMessageCtrl.countTotalMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente);

                // Clamped at 0. Example: total 10, limit 25 gives start 0; total 60 gives 35.
                start = (total - limit) < 0 ? 0 : total - limit;

                mChatMessages = mChatMessageCtrl.getMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente, start, limit);
                mChatListAdapter.updateList(mChatMessages);
                searching = false;

                new SetChatReadDateTask().execute(mIdCliente);
            } else if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                mErrorDialog = Dialogs.newAlertDialog(Chat.this, getString(R.string.error), getString(R.string.imposible_realizar), getString(android.R.string.ok));
                mErrorDialog.show();
            }
        }
    }

    /**
     * Sends one message bean given as the task parameter. On success it records the returned id
     * and local timestamps, saves the message, appends it to the list and clears the input.
     */
    private class SendChatMessageTask extends AsyncTask<Object, String, SendChatMessageResponse> {

        com.calnonix.beans.ChatMessage mChatMessage;

        @Override
        protected SendChatMessageResponse doInBackground(Object... params) {
            mChatMessage = (com.calnonix.beans.ChatMessage) params[0];

            SendChatMessageRequest request = new SendChatMessageRequest(getCalnoNixContext());
            return request.execute(
                    mChatMessage.origin,
                    String.valueOf(mChatMessage.from),
                    String.valueOf(mChatMessage.to),
                    mChatMessage.message,
                    SendChatMessageResponse.class
            );
        }

        @Override
        protected void onPostExecute(SendChatMessageResponse response) {
            // One polling chain, and none while the screen is paused.
            handler.removeCallbacks(refreshMessageListRunnable);
            // mResumed is checked at completion time, so a send that finishes after onPause does
            // not restart polling.
            if (mResumed) {
                handler.post(refreshMessageListRunnable);
            }

            // A reply only counts as a success when it carries a positive message id.
            if (response != null && !response.failed() && response.idmessage > 0) {

                Log.i("Chat", "Mensaje enviado correctamente");

                mChatMessage.messageId = response.idmessage;
                // Both timestamps use the device's current time in AppConstants.DATE_FORMAT, not a
                // time sent back by the server.
                mChatMessage.sent = new SimpleDateFormat(AppConstants.DATE_FORMAT).format(new Date());
                mChatMessage.delivered = new SimpleDateFormat(AppConstants.DATE_FORMAT).format(new Date());

                // What is appended is the record saveChatMessage returns, not the bean that was
                // sent.
                mChatMessages.add(mChatMessageCtrl.saveChatMessage(mChatMessage));

                mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                mChatListAdapter.updateList(mChatMessages);

                // Clearing the text also triggers the watcher, which disables the button; the next
                // line disables it explicitly as well.
                mChatText.setText("");
                mChatButton.setEnabled(false);
            } else {
                // On failure the typed text is kept, so the user can send it again.
                Dialogs.newAlertDialog(Chat.this, getString(R.string.error), getString(R.string.imposible_realizar), getString(android.R.string.ok)).show();
            }
        }
    }

    /**
     * Reports to the server that this client's chat has been read. Either outcome is only logged.
     */
    private class SetChatReadDateTask extends AsyncTask<Object, String, WsResponse> {

        Integer clientId;

        @Override
        protected WsResponse doInBackground(Object... params) {
            clientId = (Integer) params[0];

            ChatReadDateRequest request = new ChatReadDateRequest(getCalnoNixContext());
            return request.execute(String.valueOf(clientId), WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {
            if (response != null && !response.failed()) {
                Log.i("Chat", "Fechas de read actualizadas correctamente para el cliente " + clientId);
            } else {
                Log.e("Chat", "No se pudieron actualizar las fechas de read para el cliente " + clientId);
            }
        }
    }

    /**
     * Polls for messages newer than the last read one and merges them into mChatMessages. The
     * adapter is refreshed only when the merge reports a change.
     */
    private class GetChatMessagesAfterTask extends AsyncTask<Object, String, GetMessagesChatResponse> {

        Integer mLastReadMessage;

        @Override
        protected GetMessagesChatResponse doInBackground(Object... params) {
            mLastReadMessage = (Integer) params[0];

            GetChatMessagesAfterRequest request = new GetChatMessagesAfterRequest(getCalnoNixContext());
            return request.execute(String.valueOf(mIdCliente), mLastReadMessage, GetMessagesChatResponse.class);
        }

        @Override
        protected void onPostExecute(GetMessagesChatResponse response) {
            // On the first poll after resume, this closes the dialog opened in onResume.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            if (response != null && !response.failed() && response.messages != null && !response.messages.isEmpty()) {

                // Any batch of new messages marks the chat as read again, even when the merge
                // finds nothing changed.
                new SetChatReadDateTask().execute(mIdCliente);

                boolean newChanges = mChatMessageCtrl.updateChatMessageList(Chat.this, mChatMessages, response.messages);
                if (newChanges) {

                    mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                    mChatListAdapter.updateList(mChatMessages);
                }
            } else {
                Log.i("Chat", "No hubo mensajes nuevos");
            }
        }
    }

    /**
     * Each run picks between a full download and an incremental one, depending on whether a read
     * message is stored locally. When local data exists and the list is empty, it first fills the
     * list from the local store, so rows appear before the network replies.
     */
    private Runnable refreshMessageListRunnable = new Runnable() {
        @Override
        public void run() {

            ChatMessage lastReadMessage = mChatMessageCtrl.getLastReadMessage(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente);

            if (lastReadMessage != null) {

                if (mChatMessages != null) {
                    if (mChatMessages.isEmpty()) {
                        mChatMessages = mChatMessageCtrl.getMessages(CalnonixApplication.getInstance().getCurrentUserId(), mIdCliente, start, limit);
                        mChatListAdapter.updateList(mChatMessages);
                        searching = false;
                    }
                }

                new GetChatMessagesAfterTask().execute(lastReadMessage.getMessageId());
            } else {
                new GetAllChatMessagesTask().execute();
            }

            // Reschedules itself without waiting for the task it just started, so a new request
            // starts every three seconds even if an earlier one is still running.
            handler.postDelayed(refreshMessageListRunnable, 3000);
        }
    };
}
