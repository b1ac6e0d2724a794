/*
 * Lists stored push messages in an animated expandable list and pages through them twenty at a
 * time. getTimeline reads the next page from BellsPushCtrl on the calling thread, appends it and
 * advances start. The searching flag keeps pull-to-refresh and scroll loads from starting while a
 * load runs. A resume, a pull-to-refresh and the local broadcast each clear the list and reload
 * from offset 0. Opening a group collapses the other open group and, for an unread message, marks
 * it read locally and through SetReadTask on the web service.
 */
package com.calnonix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calnonix.R;
import com.calnonix.adapter.TimelineAnimatedAdapter;
import com.calnonix.component.AnimatedExpandableListView;
import com.calnonix.component.BadgeUtils;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.model.BellsPush;
import com.calnonix.util.Text;
import com.calnonix.ws.WsResponse;
import com.calnonix.ws.request.MessageReadRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timeline extends CalnonixFragment {

    /**
     * Filled by ButterKnife.bind in onCreateView and nulled in onDestroyView.
     */
    @Bind(R.id.pendingList) AnimatedExpandableListView mExpandableListView;
    @Bind(R.id.progressBar) ProgressBar mProgressBar;
    @Bind(R.id.empty) TextView mEmpty;
    private SwipeRefreshLayout mSwipeLayout;

    private List<BellsPush> mPushArrayList;
    private TimelineAnimatedAdapter mTodoAdapter;

    /**
     * Action of the local broadcast that makes the list reload; the receiver listens only between
     * onResume and onStop.
     */
    public static final String INTENT_ACTION_RECEIVED_FROM_GCM = "notification_pending_received_from_gcm";

    /**
     * True until the first page after a reset arrives; that page builds a new adapter.
     */
    private Boolean firstLoad = true;
    /**
     * Scroll loads run only while this is true.
     */
    private Boolean boolCargarMas = true;
    /**
     * Offset of the next page, advanced by each page's size; after pages of 20 and 7 it is 27.
     */
    private Integer start = 0;
    private Integer limit = 20;
    /**
     * True while a load runs and also at creation, so refresh and scroll loads wait for the first
     * load from onResume.
     */
    private Boolean searching = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.timeline, container, false);
        ButterKnife.bind(this, view);

        this.mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_pending);

        // The color scheme is set 200 ms later, through the layout's own message queue.
        mSwipeLayout.postDelayed(new Runnable(){
            public void run(){
                mSwipeLayout.setColorScheme(R.color.calnonix_bg, android.R.color.white, R.color.calnonix_bg, android.R.color.white);
            }
        }, 200);

        // Called after bind, since the listeners use the bound list view.
        setListeners();

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound fields once the view is gone.
        ButterKnife.unbind(this);
    }

    /**
     * Records the timeline tab as the application's current fragment before attaching.
     */
    @Override
    public void onAttach(Activity activity) {
        ((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_timeline);
        super.onAttach(activity);
    }

    public void setListeners(){
        this.mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a load runs; otherwise the list is emptied and loaded again from
                // offset 0.
                if(!searching) {
                    searching = true;
                    mSwipeLayout.setRefreshing(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    if(mPushArrayList!=null)
                        mPushArrayList.clear();
                    if(mTodoAdapter!=null)
                        mTodoAdapter.notifyDataSetChanged();
                    start = 0;
                    firstLoad = true;
                    getTimeline();
                }
            }
        });

        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. first visible 10, 10 visible, 20 in
                // total.
                final boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
                if (!searching && loadMore && boolCargarMas) {
                    initUpdateList();
                }
            }
        });

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // The click is always consumed by returning true, so ExpandableListView's own
                // expand and collapse do not run; this handler does both with animation.
                if (groupPosition > -1 && mTodoAdapter != null) {

                    if (mTodoAdapter.getGroupCount() > 0 && mExpandableListView != null) {

                        scrollToItem(groupPosition);

                        if (!mExpandableListView.isGroupExpanded(groupPosition)) {

                            // The loop stops at the first expanded group it finds.
                            final int n = mTodoAdapter.getGroupCount();

                            // only one group is kept open at a time
                            for (int i = 0; i < n; i++) {
                                if (mExpandableListView.isGroupExpanded(i)) {
                                    mExpandableListView.collapseGroupWithAnimation(i);
                                    break;
                                }
                            }

                            mExpandableListView.expandGroupWithAnimation(groupPosition);

                            // setting read status
                            BellsPush b = (BellsPush) mTodoAdapter.getGroup(groupPosition);
                            // Only messages with an empty read_confirmed are marked, so reopening
                            // a read one sends nothing.
                            if(Text.isEmpty(b.read_confirmed)){
                                // Marked in local storage at once; SetReadTask then tells the
                                // service.
                                new BellsPushCtrl().setRead(b);
                                new SetReadTask().execute(b);
                            }

                            return true;

                        } else {

                            // Clicking an open group closes it.
                            mExpandableListView.collapseGroupWithAnimation(groupPosition);
                        }

                    }

                }

                return true;
            }
        });

    }

    public void initUpdateList(){

        // Skipped while a load runs, so a burst of scroll events starts a single load.
        if(!searching){
            searching = true;
            mEmpty.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The load runs only while the activity exists and is not finishing.
            if(getActivity()!=null && !getActivity().isFinishing()) {
                getTimeline();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_RECEIVED_FROM_GCM);
        // Once, also when resumed without being stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

        // Each resume starts over from offset 0 with a fresh adapter.
        start = 0;
        firstLoad = true;

        if(mPushArrayList!=null)
            mPushArrayList.clear();

        if(mTodoAdapter!=null)
            mTodoAdapter.notifyDataSetChanged();

        mEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager!=null){
            // Removes every notification this app has shown.
            notificationManager.cancelAll();
        }

        getTimeline();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("[DEBUG]", "onReceive Broadcast");
            // Reloads like a pull-to-refresh, but without checking or setting searching.
            if (INTENT_ACTION_RECEIVED_FROM_GCM.equals(intent.getAction())) {

                mSwipeLayout.setRefreshing(true);
                mProgressBar.setVisibility(View.VISIBLE);
                if(mPushArrayList!=null)
                    mPushArrayList.clear();
                if(mTodoAdapter!=null)
                    mTodoAdapter.notifyDataSetChanged();
                start = 0;
                firstLoad = true;
                getTimeline();
            }
        }
    };

    private class SetReadTask extends AsyncTask<Object, String, WsResponse> {

        BellsPush push;

        @Override
        protected WsResponse doInBackground(Object... params) {
            // Kept in a field so onPostExecute updates the same object the list shows.
            push = (BellsPush) params[0];
            MessageReadRequest request = new MessageReadRequest(CalnonixApplication.getInstance());
            // Sends the push id with the fixed second argument "b".
            return request.execute(push.id_push.toString(), "b", WsResponse.class);
        }

        @Override
        protected void onPostExecute(WsResponse response) {

            // The response is not checked: the message is stamped read with the current time as
            // soon as the call returns.
            push.read_confirmed = new Date(System.currentTimeMillis()).toString();
            mTodoAdapter.notifyDataSetChanged();

            // BadgeUtils.notifRead is called once per marked message.
            BadgeUtils.notifRead(CalnonixApplication.getInstance());

        }

    }

    private void getTimeline(){

            BellsPushCtrl push_controller = new BellsPushCtrl();
            // Runs on the calling thread, the main thread for every caller here; start and limit
            // go as strings.
            List<BellsPush> push_array = push_controller.getAll(String.valueOf(start), String.valueOf(limit));

            // A null or empty page changes neither the list nor start.
            if(push_array!=null && !push_array.isEmpty()) {

                start += push_array.size();

                if(mPushArrayList==null)
                    mPushArrayList = new ArrayList<BellsPush>();

                mPushArrayList.addAll(push_array);

                if(firstLoad){
                    // The adapter wraps mPushArrayList itself, so later pages need only
                    // notifyDataSetChanged.
                    mTodoAdapter = new TimelineAnimatedAdapter(getActivity(), mPushArrayList);
                    mExpandableListView.setAdapter(mTodoAdapter);
                }else{
                    if(mTodoAdapter!=null) {
                        mTodoAdapter.notifyDataSetChanged();
                    }
                }

                boolCargarMas = (push_array.size() > 0) ? true : false;

            }

            // Runs for empty pages too, so the next refresh or scroll can start another load.
            searching = false;
            firstLoad = false;
            mProgressBar.setVisibility(View.GONE);
            mSwipeLayout.setRefreshing(false);

            // The empty text shows only when nothing at all is loaded, not when a later page comes
            // back empty.
            if (mPushArrayList == null || mPushArrayList.size() == 0) {
                mEmpty.setVisibility(View.VISIBLE);
            }

    }

    @SuppressLint("NewApi")
    public void scrollToItem(int item) {
        final int listHeight = mExpandableListView.getHeight();
        // Below API 11 the list is not scrolled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The group lands a third of the list height from the top over 300 ms; a 900 px list
            // puts it 300 px down.
            mExpandableListView.smoothScrollToPositionFromTop(item, listHeight / 3, 300);
        }
    }

}
