/*
 * Builds and sends a SetMatchAcceptedRequest for one client id as soon as the object is
 * constructed, through an AsyncTask started in the constructor. The background step does the
 * network call and hands its response to the main thread. There, success invokes the caller's
 * Callable, while a null or failed response shows an error dialog on the activity, so the
 * constructor call alone triggers everything.
 */
package com.calnonix.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.calnonix.R;
import com.calnonix.app.CalnonixApplication;
import com.calnonix.util.Dialogs;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.SetMatchAcceptedRequest;

import java.util.concurrent.Callable;

public class UnblockMatchTask {
    private String id_client;
    private Activity activity;
    private Callable<Object> callable;

    public UnblockMatchTask(Activity activity, String id_client, Callable<Object> callable) {
        this.id_client = id_client;
        this.activity = activity;
        this.callable = callable;
        // Kept as the last step so the inner Task sees all the assigned fields, and it must run on
        // the main thread, as AsyncTask.execute requires.
        new Task().execute();
    }

    public class Task extends AsyncTask<Object, String, WsResponse> {

        @Override
        protected WsResponse doInBackground(Object... params) {
            // Runs off the main thread. The cast fails unless the app's Application class is
            // CalnonixApplication.
            SetMatchAcceptedRequest setMatchAcceptedRequest = new SetMatchAcceptedRequest(((CalnonixApplication) activity.getApplicationContext()));
            return setMatchAcceptedRequest.execute(id_client, WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {
            // A null response goes to the error dialog, the same as a response that reports
            // failed().
            if (response != null && !response.failed()) {
                try {
                    // The Callable's result is not used, and if it throws, the exception is only
                    // printed and no dialog appears.
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Dialogs.newAlertDialog(activity,
                        activity.getString(R.string.error),
                        activity.getString(R.string.imposible_realizar),
                        activity.getString(android.R.string.ok)).show();

            }

        }
    }

}
