/*
 * Companies tab. It pages companies from a web service into a ListView, saves each page to the
 * local client store, and opens an invitation screen for a tapped company. onResume clears the
 * list and paging offset and starts a fresh load. Pull-to-refresh and scrolling to the end fetch
 * further pages through the same task. The searching flag is set by whoever starts a load and
 * cleared in onPostExecute; refresh and scroll check it before starting another. start is the next
 * offset and grows by the number of clients each page returns.
 */
package com.calnonix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.calnonix.R;
import com.calnonix.adapter.CompaniesAdapter;
import com.calnonix.beans.Client;
import com.calnonix.db.controllers.ClientCtrl;
import com.calnonix.ws.request.GetPublicityCompaniesRequest;
import com.calnonix.ws.response.GetPublicityCompaniesResponse;

import java.util.ArrayList;

public class Empresas extends CalnonixFragment
{
	
	@Bind(R.id.companies_list)
	ListView mCompaniesListView;
	@Bind(R.id.progressBar)
	ProgressBar mProgressBar;
	@Bind(R.id.empty)
	TextView mTextView;
	@Bind(R.id.swipe_companies)
	SwipeRefreshLayout mSwipeRefreshLayout;
	private ArrayList<Client> mArrCompanies;
	private CompaniesAdapter mCompaniesAdapter;
	/**
	 * Forces a new adapter on the first successful page; afterwards one is built only when
	 * mCompaniesAdapter is null.
	 */
	private Boolean firstLoad = true;
	/**
	 * Cleared when a page returns no clients, which stops scroll-triggered loading.
	 */
	private Boolean boolCargarMas = true;
	/**
	 * start is the paging offset sent with each request; limit is the page size.
	 */
	private Integer start = 0;
	private Integer limit = 20;
	/**
	 * Starts true, so refresh and scroll cannot start a load before the first page completes.
	 */
	private Boolean searching = true;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.empresa, container, false);
		ButterKnife.bind(this,view);

		// Colours the refresh spinner 200 ms after inflation rather than at once.
		mSwipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Not when the tab was left meanwhile.
				if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setColorScheme(R.color.calnonix_bg,android.R.color.white,
						R.color.calnonix_bg,android.R.color.white);
			}
		}, 200);

		setListeners();

		// The empty-state text includes the user's country name, so getCurrentUser must not be null
		// here.
		mTextView.setText(getString(R.string.no_companies,CalnonixApplication.getInstance().getCurrentUser().country_name));
		Log.i(this.getClass().getSimpleName(),"Texto no companies "+mTextView.getText());
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_empresas);
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unbinding nulls the bound views; the posted runnable and onPostExecute check for that
		// before touching them.
		ButterKnife.unbind(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Each resume discards the loaded list and adapter and resets start to 0, so coming back
		// to the tab reloads from the first page.
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.GONE);
		start = 0;
		limit = 20;
		mArrCompanies = null;
		mCompaniesListView.setAdapter(null);
		mCompaniesAdapter = null;
		new GetPublicityCompaniesTask().execute();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	public void setListeners(){

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a load is pending; a refresh does not reset start, so it appends
				// the page at the current offset.
				if(!searching){
					searching = true;
					mSwipeRefreshLayout.setRefreshing(true);
					new GetPublicityCompaniesTask().execute();
				}
			}
		});

		mCompaniesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The size check keeps a tap on an empty list from reading out of range; the
				// tapped Client goes to the invitation screen under the "Cliente" extra, so Client
				// must be Parcelable or Serializable.
				if(!getActivity().isFinishing() && mArrCompanies != null && mArrCompanies.size() > 0){
					Intent i = new Intent(getActivity(), InvitacionEmpresa.class);
					i.putExtra("Cliente", mArrCompanies.get(position));
					getActivity().startActivity(i);
				}
			}
		});

		mCompaniesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last item is visible when first plus visible equals total, e.g. 10 + 10 ==
				// 20.
				boolean boolEnd = (firstVisibleItem + visibleItemCount == totalItemCount) ? true : false;
				// firstVisibleItem > 0 requires the list to have scrolled, so a page that fits on
				// screen does not load more by itself.
				if (!searching && boolEnd  && boolCargarMas && firstVisibleItem > 0)
					initUpdateList();
			}
		});
	}


	public void initUpdateList() {
		if(!searching){
			searching = true;
			// Hides the empty text and shows progress for the page about to be fetched.
			mTextView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			if(getActivity() != null && !getActivity().isFinishing())
				new GetPublicityCompaniesTask().execute();			
		}
	}

	/*HILOS*/

	private class GetPublicityCompaniesTask extends AsyncTask<Object, String, GetPublicityCompaniesResponse>
	{

		@Override
		protected GetPublicityCompaniesResponse doInBackground(Object... params) {

			GetPublicityCompaniesResponse response = null;
			
			// With the activity gone or finishing no request is made and null is returned, which
			// onPostExecute handles like a failure.
			if(getActivity() != null && !getActivity().isFinishing()){
				GetPublicityCompaniesRequest request = new GetPublicityCompaniesRequest(CalnonixApplication.getInstance());
				// Asks for up to limit clients starting at offset start, reading both fields on
				// the background thread.
				response = request.execute(start,limit, GetPublicityCompaniesResponse.class);
			}

			return response;
		}

		@Override
		protected void onPostExecute(final GetPublicityCompaniesResponse response) {
			// The tab was left while this page loaded.
			if (getView() == null) {
				return;
			}

			// On failure the list stays as it was and boolCargarMas is unchanged.
			if(response != null && !response.failed()){
				if(mArrCompanies == null)
					mArrCompanies = new ArrayList<Client>();
				
				// Advancing by the count received, e.g. 20 then 12, makes the next offset 32.
				start += response.clients.size();
				mArrCompanies.addAll(response.clients);

				// Each received page is also stored locally through ClientCtrl.
				new ClientCtrl().saveFromClientList(response.clients);
				
				// The adapter wraps mArrCompanies itself, so clients appended later appear after
				// notifyDataSetChanged without a new adapter.
				if(firstLoad || mCompaniesAdapter == null){
					mCompaniesAdapter = new CompaniesAdapter(getActivity(),mArrCompanies);
					mCompaniesListView.setAdapter(mCompaniesAdapter);
				}
				mCompaniesAdapter.notifyDataSetChanged();
				// An empty page stops scroll paging; a later page with clients turns it back on.
				boolCargarMas = response.clients.size() > 0;                      
			}
			
			if(mArrCompanies == null || mArrCompanies.size() == 0)
				mTextView.setVisibility(View.VISIBLE);
			else
				mTextView.setVisibility(View.GONE);
			
			// Cleared on every completion, success or failure, so refresh and scroll may start the
			// next load.
			searching = false;
			firstLoad = false;
			
			mProgressBar.setVisibility(View.GONE);
			// Stops the pull-to-refresh spinner when this load came from a refresh.
			if(mSwipeRefreshLayout.isRefreshing())
				mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
