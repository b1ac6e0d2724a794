/*
 * Shows a paged list of clients fetched from a web service, split into active and inactive
 * segments. isActive picks the segment. selectActive resets the paging state, and the matching
 * AsyncTask then fetches the page at start/limit, appends it, stores it through ClientCtrl and
 * either builds or refreshes the adapter. The searching flag keeps pull-to-refresh and
 * scroll-to-end from starting overlapping loads, and each task's onPostExecute clears it. Between
 * onResume and onStop, a local broadcast with the GCM action reloads the active list from its
 * first page.
 */
package com.calnonix.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calnonix.R;
import com.calnonix.adapter.HomeAdapter;
import com.calnonix.beans.Client;
import com.calnonix.constants.AppConstants;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.ws.request.GetActiveClientsRequest;
import com.calnonix.ws.request.GetInactiveClientsRequest;
import com.calnonix.ws.response.GetActiveClientsResponse;
import com.calnonix.ws.response.GetInactiveClientsResponse;

import java.util.ArrayList;

public class Home extends CalnonixFragment {

    /**
     * Action the local broadcast receiver filters on. A local broadcast with this action triggers
     * a reload of the active list.
     */
    public static final String INTENT_ACTION_RECEIVED_FROM_GCM = "notification_received_from_gcm";
    // CONTROLES
    private boolean isActive = true;

    @Bind(R.id.segment_active) TextView mSegmentActive;
    @Bind(R.id.segment_inactive) TextView mSegmentInactive;

    @Bind(R.id.progressBar) ProgressBar mProgressBar;
    @Bind(R.id.empty) TextView mTextView;
    @Bind(R.id.home_list) ListView mHomeListView;
    @Bind(R.id.swipe_inicio) SwipeRefreshLayout mSwipeRefreshLayout;

    // VARIABLES
    private ArrayList<com.calnonix.beans.Client> mArrActive;
    /**
     * Only the list of the selected segment gets filled, and selectActive nulls both. The adapter
     * wraps the list directly, so appending to it and calling notifyDataSetChanged shows the new
     * rows.
     */
    private ArrayList<com.calnonix.beans.Client> mArrInactive;
    private HomeAdapter mHomeAdapter;
    /**
     * When true, the next successful page builds a new HomeAdapter. When false, the existing
     * adapter is only notified.
     */
    private Boolean firstLoad = true;
    /**
     * Set after each successful page according to whether that page held any clients. An empty
     * page stops scroll loading until a later page returns rows.
     */
    private Boolean boolCargarMas = true;
    /**
     * Offset for the next request, equal to the number of clients received so far. For example,
     * after two pages of 20 it is 40, so the next request asks for 20 rows from offset 40.
     */
    private Integer start = 0;
    private Integer limit = 20;

    /**
     * Starts as true, so refresh and scroll are ignored until the first load started in onResume
     * finishes.
     */
    private Boolean searching = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, container, false);
        ButterKnife.bind(this, v);

        // Posted to run 200 ms after the view is created. By then the tab may have been left,
        // which is why the runnable checks for a null field.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not when the tab was left meanwhile.
                if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setColorScheme(R.color.calnonix_bg, android.R.color.white, R.color.calnonix_bg, android.R.color.white);
            }
        }, 200);

        // Must come after bind, because the listeners are attached to the bound views.
        setListeners();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter iff = new IntentFilter(INTENT_ACTION_RECEIVED_FROM_GCM);
        // Once, also when resumed without being stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, iff);

        // Every resume starts with the spinner shown and the empty text hidden, until a task
        // finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);

        // Clears all of the app's notifications each time this fragment resumes.
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }

        mHomeListView.setAdapter(null);
        mHomeAdapter = null;
        // Reloads whichever segment was selected when the user left, starting from the first page,
        // because selectActive resets start and both lists.
        if (isActive) {
            selectActive(true);
            new GetActiveMatchTask().execute();
        } else {
            selectActive(false);
            new GetInactiveMatchsTask().execute();
        }
    }

    /**
     * Records this tab's id in the application object before the superclass attach runs.
     */
    @Override
    public void onAttach(Activity activity) {
        ((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_inicio);
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @OnClick(R.id.segment_active)
    public void activeClients () {
        // Taps on the segment already shown do nothing. Switching does not wait for searching: if
        // the other segment's task is still running, its result is dropped by its own isActive
        // check.
        if (!isActive) {
            selectActive(true);
            new GetActiveMatchTask().execute();
        }
    }

    @OnClick(R.id.segment_inactive)
    public void inactiveClients () {
        // Mirror of activeClients for the inactive segment.
        if (isActive) {
            selectActive(false);
            new GetInactiveMatchsTask().execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    public void setListeners() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a load is in flight. selectActive enables refresh only on the
                // active segment, so a refresh always reloads the active list from offset 0.
                if (!searching) {
                    searching = true;
                    mSwipeRefreshLayout.setRefreshing(true);
                    Home.this.selectActive(true);
                    new GetActiveMatchTask().execute();
                }
            }
        });

        //Click listener actions
        mHomeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayList<com.calnonix.beans.Client> list;
                // Takes the list of the current segment. That is the list the adapter was built
                // on, so position i indexes it directly.
                if (isActive) {
                    list = mArrActive;
                } else {
                    list = mArrInactive;
                }
                if (!getActivity().isFinishing()) {
                    // Taps that arrive while the list is still null or empty are ignored.
                    if (list != null && list.size() > 0) {
                        Intent c = new Intent(getActivity(), ClienteInfo.class);
                        c.putExtra(AppConstants.CLIENT_BUNDLE_CLIENT_ID, list.get(i).id_client);
                        c.putExtra(AppConstants.CLIENT_BUNDLE_LAST_ID_PUSH_RECEIVED, list.get(i).last_id_push_received);
                        c.putExtra(AppConstants.CLIENT_BUNDLE_IS_FROM_HOME, true);
                        getActivity().startActivity(c);
                    }
                }
            }
        });
        mHomeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. For example, first visible 5 plus 8 visible
                // equals 13 total.
                Boolean loadMore = (firstVisibleItem + visibleItemCount == totalItemCount);

                // firstVisibleItem > 0 requires that the user has scrolled. The scroll callback
                // also fires at layout with first 0, and this check keeps a short list that fits
                // on screen from loading more.
                if (!searching && loadMore && boolCargarMas && firstVisibleItem > 0) {
                    initUpdateList();
                }
            }
        });

    }

    /**
     * Loads the next page at the current start without resetting anything. The new rows are
     * appended to the list already shown.
     */
    public void initUpdateList () {
        if (!searching) {
            searching = true;

            mTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The active task runs only while the activity is live; in every other case the
            // inactive task runs.
            if (isActive && getActivity() != null && !getActivity().isFinishing()) {
                new GetActiveMatchTask().execute();
            } else {
                new GetInactiveMatchsTask().execute();
            }
        }
    }

    /**
     * Recolours the two segments and enables pull-to-refresh only for the active one. It then
     * resets the paging state, so the next task starts at offset 0 and builds a fresh adapter.
     * Callers execute a task right after calling it.
     */
    public void selectActive (Boolean active) {
        if (active) {
            isActive = true;

            mSwipeRefreshLayout.setEnabled(true);
            mSegmentActive.setBackgroundColor(Color.parseColor("#e8cd1a"));
            mSegmentActive.setTextColor(Color.parseColor("#ffffff"));
            mSegmentInactive.setBackgroundColor(Color.parseColor("#4a4a4a"));
            mSegmentInactive.setTextColor(Color.parseColor("#76787a"));
        } else {
            isActive = false;
            mSwipeRefreshLayout.setEnabled(false);
            mSegmentInactive.setBackgroundColor(Color.parseColor("#e8cd1a"));
            mSegmentInactive.setTextColor(Color.parseColor("#ffffff"));
            mSegmentActive.setBackgroundColor(Color.parseColor("#4a4a4a"));
            mSegmentActive.setTextColor(Color.parseColor("#76787a"));
        }
        mArrActive = null;
        mArrInactive = null;
        mHomeAdapter = null;
        mHomeListView.setAdapter(null);
        start = 0;
        firstLoad = true;
        mTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("[DEBUG]", "onReceive Broadcast");
            // Acts only while the active segment is shown. The list is cleared in place and the
            // adapter notified so the old rows vanish at once. start and firstLoad are then reset,
            // so the reply builds a new adapter from offset 0.
            if (INTENT_ACTION_RECEIVED_FROM_GCM.equals(intent.getAction()) && isActive) {
                mTextView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(true);
                mProgressBar.setVisibility(View.VISIBLE);
                if (mArrActive != null) {
                    mArrActive.clear();
                }
                if (mHomeAdapter != null) {
                    mHomeAdapter.notifyDataSetChanged();
                }
                start = 0;
                firstLoad = true;
                new GetActiveMatchTask().execute();
            }
        }
    };

    /**
     * Reads the fragment's start and limit on the background thread. It returns null once the
     * activity is gone or finishing, and onPostExecute treats null like a failed reply.
     */
    private class GetActiveMatchTask extends AsyncTask<Object, String, GetActiveClientsResponse> {
        @Override
        protected GetActiveClientsResponse doInBackground(Object... params) {
            // RESPONSE INSTANCE
            GetActiveClientsResponse response = null;

            // CALLS SERVICE
            if (getActivity() != null && !getActivity().isFinishing()) {
                GetActiveClientsRequest request = new GetActiveClientsRequest(CalnonixApplication.getInstance());

                // SEND
                response = request.execute(start, limit, GetActiveClientsResponse.class);
            }

            return response;
        }

        @Override
        protected void onPostExecute(GetActiveClientsResponse response) {
            // The tab was left, or the other segment chosen, while this page loaded.
            if (getView() == null || !isActive) {
                return;
            }
            // A null or failed reply leaves the list as it was. The spinner, refresh state and
            // searching flag are still reset below.
            if (response != null && !response.failed()) {
                if (mArrActive == null) {
                    mArrActive = new ArrayList<>();
                }

                // The offset advances by the number of rows received. For example, start 20 with
                // 15 received gives 35. The same 15 clients are also written to local storage
                // through ClientCtrl.
                start += response.remitentes.size();
                mArrActive.addAll(response.remitentes);

                new ClientCtrl().saveFromClientList(response.remitentes);

                if (firstLoad) {
                    mHomeAdapter = new HomeAdapter(getActivity(), mArrActive);
                    mHomeListView.setAdapter(mHomeAdapter);
                } else {
                    mHomeAdapter.notifyDataSetChanged();
                }

                boolCargarMas = response.remitentes.size() > 0;
            }
            // The empty text appears only when nothing has loaded at all. A failed later page
            // keeps the rows already shown.
            if (mArrActive == null || mArrActive.size() == 0) {
                mTextView.setVisibility(View.VISIBLE);
            }

            // Reached after every reply that was not discarded, including failed ones, so refresh
            // and scroll work again.
            searching = false;
            firstLoad = false;
            mProgressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Same flow as GetActiveMatchTask for the inactive list. It sends its request without checking
     * the activity, and it discards the reply if the active segment was selected meanwhile.
     */
    private class GetInactiveMatchsTask extends AsyncTask<Object, String, GetInactiveClientsResponse> {
        @Override
        protected GetInactiveClientsResponse doInBackground(Object... params) {
            // CALLS SERVICE
            GetInactiveClientsRequest request = new GetInactiveClientsRequest(CalnonixApplication.getInstance());

            // SEND
            return request.execute(start, limit, GetInactiveClientsResponse.class);
        }

        @Override
        protected void onPostExecute(GetInactiveClientsResponse response) {
            if (getView() == null || isActive) {
                return;
            }
            if (response != null && !response.failed()) {
                if (mArrInactive == null) {
                    mArrInactive = new ArrayList<>();
                }

                start += response.remitentes.size();
                mArrInactive.addAll(response.remitentes);

                new ClientCtrl().saveFromClientList(response.remitentes);

                if (firstLoad) {
                    mHomeAdapter = new HomeAdapter(getActivity(), mArrInactive);
                    mHomeListView.setAdapter(mHomeAdapter);
                } else {
                    mHomeAdapter.notifyDataSetChanged();
                }

                boolCargarMas = response.remitentes.size() > 0;

            }
            if (mArrInactive == null || mArrInactive.size() == 0) {
                mTextView.setVisibility(View.VISIBLE);
            }

            searching = false;
            firstLoad = false;
            mProgressBar.setVisibility(View.GONE);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

        }
    }
}
