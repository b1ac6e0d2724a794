/*
 * Handles incoming push messages: onMessage reads the title, text, push id, type and client id
 * from the intent extras, posts a system notification keyed by the client id, and then reports
 * receipt to the backend on a background AsyncTask. When the screen is unlocked and one of three
 * app activities is on top, it first sends a local broadcast to the Home or Timeline screen,
 * chosen by the application's current fragment; the notification and the receipt report follow in
 * both branches. Receipt reporting uses the chat-delivered request for type "c" and the generic
 * received request otherwise. A static counter shared across messages drives the launcher badge.
 */
package com.calnonix;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.app.ClienteInfo;
import com.calnonix.app.Home;
import com.calnonix.app.Splash;
import com.calnonix.app.Timeline;
import com.calnonix.component.BadgeUtils;
import com.calnonix.constants.AppConstants;
import com.calnonix.util.Text;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.ChatDeliveredDateRequest;
import com.calnonix.ws.request.MessageReceivedRequest;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Keys of the string extras carried by each push intent; onMessage reads all five, and a key
     * that is absent yields null.
     */
    private static final String TYPE = "type";
    private static final String IDCLIENT = "id_client";
    private static final String CONTENT_TITLE = "contentTitle";
    private static final String MESSAGE = "message";
    private static final String IDPUSH = "id";

    /**
     * Running count of notifications posted while the process lives; each push with a non-empty
     * client id adds one, and the new total goes to BadgeUtils. Being public and static, other
     * code can read or change it.
     */
    public static int countNotifications = 0;

    @Override
    protected void onError(Context context, String errorId) {}

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        String gcm_contentTitle = intent.getExtras().getString(GCMIntentService.CONTENT_TITLE);
        String gcm_message = intent.getExtras().getString(GCMIntentService.MESSAGE);
        String gcm_id_push = intent.getExtras().getString(GCMIntentService.IDPUSH);
        String gcm_type = intent.getExtras().getString(GCMIntentService.TYPE);
        String gcm_id_client = intent.getExtras().getString(GCMIntentService.IDCLIENT);

        Log.d("GCMBaseIntentService", "Title: " + gcm_contentTitle);
        Log.d("GCMBaseIntentService", "Mensaje: " + gcm_message);
        Log.d("GCMBaseIntentService", "Id: " + gcm_id_push);
        Log.d("GCMBaseIntentService", "Type: " + gcm_type);
        Log.d("GCMBaseIntentService", "Id_client: " + gcm_id_client);


        // Locked means the keyguard is restricting input; the broadcast below is sent only when
        // the device is unlocked and isInsideApp reports an app screen on top.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inside = isInsideApp();
        boolean locked = false;
        if( myKM.inKeyguardRestrictedInputMode()) {
            //se encuentra bloqueado
            locked = true;
        }

        if(!locked && inside ){

            // The application object remembers which tab is shown; only the home and timeline tabs
            // get a broadcast, and any other value leaves the switch without sending anything.
            int currentFragment = ((CalnonixApplication) context.getApplicationContext()).getCurrentFragment();

            switch (currentFragment) {
                case R.id.tab_inicio:
                {
                    // A local broadcast stays inside this process; the screen registered for this
                    // action is the one that receives it.
                    Intent i_notification = new Intent(Home.INTENT_ACTION_RECEIVED_FROM_GCM);
                    i_notification.setAction(Home.INTENT_ACTION_RECEIVED_FROM_GCM);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i_notification);
                }

                break;
                case R.id.tab_timeline:
                {
                    Intent i_notification = new Intent(Timeline.INTENT_ACTION_RECEIVED_FROM_GCM);
                    i_notification.setAction(Timeline.INTENT_ACTION_RECEIVED_FROM_GCM);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i_notification);
                }

                break;
            }

            mostrarNotificacion(context, gcm_contentTitle, gcm_message, gcm_id_client, gcm_type);
            setReceiveDateByNotificationType(context, gcm_id_push, gcm_type);
        }else{
            mostrarNotificacion(context, gcm_contentTitle, gcm_message, gcm_id_client, gcm_type);
            setReceiveDateByNotificationType(context, gcm_id_push, gcm_type);
        }
    }

    /**
     * Type must be non-null because equals is called on it. For example, type "c" with push id
     * "17" sends ChatDeliveredDateRequest with "17", while type "m" sends MessageReceivedRequest
     * with "17" and "m".
     */
    private void setReceiveDateByNotificationType(Context context, String id, String type) {

        if(type.equals("c")) {
            new SetChatDeliveredClientTask().execute(context, id);
        } else {
            new SetReceivedTask().execute(context, id, type);
        }
        
    }

    /**
     * Params must be, in order, the Context, the push id and the type. The request is sent only
     * when a user with a non-empty country_code exists. Otherwise the result is null and nothing
     * is called.
     */
    private class SetReceivedTask extends AsyncTask<Object, String, WsResponse> {

        Context context;
        String id;
        String type;


        @Override
        protected WsResponse doInBackground(Object... params) {

            context = (Context) params[0];
            id = (String) params[1];
            type = (String) params[2];


            WsResponse response = null;


            if(((CalnonixApplication)context.getApplicationContext()).getCurrentUser() != null && !Text.isEmpty(((CalnonixApplication)context.getApplicationContext()).getCurrentUser().country_code)) {
                MessageReceivedRequest wsObj = new MessageReceivedRequest(((CalnonixApplication)context.getApplicationContext()));
                // Runs on the AsyncTask worker thread, so the request can block here;
                // onPostExecute does nothing with the returned response.
                response = wsObj.execute(id, type, WsResponse.class);
            }

            return response;
        }

        @Override
        protected void onPostExecute(WsResponse response) {
        }
    }

    /**
     * Params must be, in order, the Context and the push id. The same user and country_code
     * guard decides whether the request is sent.
     */
    private class SetChatDeliveredClientTask extends AsyncTask<Object, String, WsResponse> {

        Context context;
        String id;


        @Override
        protected WsResponse doInBackground(Object... params) {

            context = (Context) params[0];
            id = (String) params[1];


            WsResponse response = null;


            if(((CalnonixApplication)context.getApplicationContext()).getCurrentUser() != null && !Text.isEmpty(((CalnonixApplication)context.getApplicationContext()).getCurrentUser().country_code)) {
                ChatDeliveredDateRequest wsObj = new ChatDeliveredDateRequest(((CalnonixApplication)context.getApplicationContext()));
                // Same pattern as the received task, but the request carries only the push id, not
                // the type.
                response = wsObj.execute(id, WsResponse.class);
            }

            return response;
        }

        @Override
        protected void onPostExecute(WsResponse response) {
        }
    }

    /**
     * An empty client id skips everything, including the badge bump. A non-empty id must parse as
     * an int, because it becomes an intent extra, the tap's request code and the notification id.
     */
    private void mostrarNotificacion(Context context, String title, String mensaje, String id_client, String type) {

        if(!Text.isEmpty(id_client)){
            countNotifications++;
            BadgeUtils.setBadge(this, countNotifications);
            Intent in = null;
            // isInsideApp is queried again here: with an app screen on top the tap opens
            // ClienteInfo directly, otherwise it opens Splash.
            if(isInsideApp()) {
                Log.i("GCMIntent", "Dentro de app");
                in = new Intent(context, ClienteInfo.class);
            }
            else{
                Log.i("GCMIntent", "Vamos a mandar a splash");
                in = new Intent(context, Splash.class);
            }

            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the
            // task, finishing the activities above it and delivering the intent to it rather than
            // stacking a new copy.
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP

                    |Intent.FLAG_ACTIVITY_SINGLE_TOP

            );
            // Example: id_client "42" gives extra 42, PendingIntent request code 42 and
            // notification id 42, so a second push for client 42 replaces the first notification
            // and its tap intent, while client 43 gets its own entry.
            in.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, Integer.parseInt(id_client));
            in.putExtra(AppConstants.CLIENT_BUNDLE_NOTIFICATION_TYPE, type);

            Uri base = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The light uses colour value 0xFFFF00, on for 1500 ms and off for 3000 ms; the
            // vibration waits 100 ms, then gives three 200 ms pulses separated by 100 ms pauses.
            // FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same request code
            // before creating the new one, and auto-cancel dismisses the notification when it is
            // tapped.
            Notification notif = new NotificationCompat.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(context.getString(R.string.nuevo_mensaje))
                    .setContentTitle(title)
                    .setContentText(mensaje)
                    .setLights(0xFFFF00, 1500, 3000)
                    .setVibrate(new long[]{100, 200, 100, 200, 100, 200})
                    .setContentIntent(PendingIntent.getActivity(context, Integer.parseInt(id_client), in, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .setSound(base)
                    .build();

            // Parses the same string again; a non-numeric id would already have thrown at the
            // earlier parseInt.
            int notificationId = Integer.valueOf(id_client);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notif);

        }

    }

    // From Lollipop on, small icons are drawn as white silhouettes
    private int getNotificationIcon() {
        // At SDK 21 and above the tab drawable is used; below that, the launcher icon.
        boolean whiteIcon = Build.VERSION.SDK_INT >= 21;
        return whiteIcon ? R.drawable.tab_img_inicio_unselected : R.drawable.ic_launcher;
    }

    private boolean isInsideApp() {

        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Get the information about the currently running tasks

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // getRunningTasks(1) asks only for the top task, and get(0) assumes the list has an entry.
        // The result compares that task's top activity class name, ignoring case, with
        // CalnonixTabs, ClienteInfo and Perfil; any other top activity, including one from another
        // app, counts as outside.
        Log.d("GCMBaseIntentService", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());

        return taskInfo.get(0).topActivity.getClassName().equalsIgnoreCase("com.calnonix.app.CalnonixTabs") ||
                taskInfo.get(0).topActivity.getClassName().equalsIgnoreCase("com.calnonix.app.ClienteInfo") ||
                taskInfo.get(0).topActivity.getClassName().equalsIgnoreCase("com.calnonix.app.Perfil");
    }

    /**
     * The registration callbacks and onError are empty, so this service neither stores
     * registration ids nor reacts to errors.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {}

    @Override
    protected void onRegistered(Context context, String registrationId) {}
}
