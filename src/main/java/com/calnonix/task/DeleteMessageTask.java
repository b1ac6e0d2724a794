/*
 * Sends a DeleteMessageRequest for one push id the moment the object is built, since the
 * constructor starts an AsyncTask. The request runs in the background. Back on the main thread, a
 * successful response triggers the caller's Callable, and anything else brings up an error dialog
 * over the activity, so no method needs to be called after construction.
 */
package com.calnonix.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.calnonix.R;
import com.calnonix.app.CalnonixApplication;
import com.calnonix.util.Dialogs;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.DeleteMessageRequest;

import java.util.concurrent.Callable;

public class DeleteMessageTask {
    private String id_push;
    private Activity activity;
    private Callable<Object> callable;

    public DeleteMessageTask(Activity activity, String id_push, Callable<Object> callable) {
        this.id_push = id_push;
        this.activity = activity;
        this.callable = callable;
        // The task starts only after all three fields are assigned, because the inner Task reads
        // them; AsyncTask also requires this call on the main thread.
        new Task().execute();
    }

    public class Task extends AsyncTask<Object, String, WsResponse> {

        @Override
        protected WsResponse doInBackground(Object... params) {
            // Runs off the main thread. The cast fails unless the app's Application class is
            // CalnonixApplication.
            DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest(((CalnonixApplication) activity.getApplicationContext()));
            return deleteMessageRequest.execute(id_push, WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {
            // A null response takes the error branch, just like one whose failed() returns true.
            if (response != null && !response.failed()) {
                try {
                    // Whatever the Callable returns is discarded, and an exception from it is
                    // printed to the stack trace without telling the user.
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
