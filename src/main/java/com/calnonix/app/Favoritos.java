/*
 * Favourites tab. On every resume it reads the liked push messages from the local store and shows
 * them in an animated expandable list, or an empty notice when there are none. Tapping a group
 * scrolls it a third of the way down and toggles it, closing an open group first.
 */
package com.calnonix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calnonix.R;
import com.calnonix.adapter.TimelineAnimatedAdapter;
import com.calnonix.component.AnimatedExpandableListView;
import com.calnonix.db.controllers.BellsPushCtrl;
import com.calnonix.db.model.BellsPush;

import java.util.ArrayList;
import java.util.List;

public class Favoritos extends CalnonixFragment
{

	@Bind(R.id.acceptedList)
	AnimatedExpandableListView mExpandableListView;
	@Bind(R.id.progressBar)
	ProgressBar mProgressBar;
	@Bind(R.id.empty)
	TextView mEmpty;
	/**
	 * Replaced on each load; if the store returns null, the previous list stays.
	 */
	private List<BellsPush> mBellsPushList;
	private TimelineAnimatedAdapter mTodoAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.favoritos, container, false);
		ButterKnife.bind(this,view);
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view,
										int groupPosition, long id) {
				// Scrolls before toggling; returning true stops the list's default expand
				// handling, so only the animated calls run.
				scrollToItem(groupPosition);
				if (mExpandableListView.isGroupExpanded(groupPosition)) {
					mExpandableListView.collapseGroupWithAnimation(groupPosition);
				} else {
					// Keep only one group open at a time
					for (int i = 0; i < mTodoAdapter.getItems().size(); i++) {
						if (mExpandableListView.isGroupExpanded(i)) {
							mExpandableListView.collapseGroupWithAnimation(i);
							break;
						}
					}
					mExpandableListView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}
		});
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		ButterKnife.unbind(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		((CalnonixApplication) activity.getApplicationContext()).setCurrentFragment(R.id.tab_favoritos);
		super.onAttach(activity);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getLikeMessages();
	}

	private void getLikeMessages()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);
		// Read synchronously on the main thread; a null result keeps the previous list and
		// adapter.
		List<BellsPush> messages = new BellsPushCtrl().getAllLikePush();
		if (messages != null){
			mBellsPushList = new ArrayList<BellsPush>();
			mBellsPushList.addAll(messages);

			// Each resume sets a new adapter over a fresh copy of the messages.
			mTodoAdapter = new TimelineAnimatedAdapter(getActivity(), mBellsPushList);
			mExpandableListView.setAdapter(mTodoAdapter);
		}

		mProgressBar.setVisibility(View.GONE);
		
		// The empty text shows when nothing was ever loaded or the latest list is empty.
		if(mBellsPushList == null || mBellsPushList.size() == 0)
			mEmpty.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	public void scrollToItem(int item) {
		// The group lands a third of the way down the list, e.g. a 900 px list puts it 300 px from
		// the top, over 300 ms.
		final int listHeight = mExpandableListView.getHeight();

		// The three-argument smoothScrollToPositionFromTop exists from API 11; older devices only
		// toggle the group without scrolling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mExpandableListView.smoothScrollToPositionFromTop(item, listHeight / 3, 300);
		}
	}
	
	
}
