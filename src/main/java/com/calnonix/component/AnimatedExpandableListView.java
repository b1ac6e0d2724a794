package com.calnonix.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with a short animation: the rows of a group's
 * children fade in as it opens (expandGroupWithAnimation) and fade out before it closes
 * (collapseGroupWithAnimation). Its adapter extends {@link AnimatedExpandableListAdapter}.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final long ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = (AnimatedExpandableListAdapter) adapter;
	}

	public boolean expandGroupWithAnimation(final int groupPosition) {
		adapter.fades.put(groupPosition, new float[] { 0f, 1f });
		postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.fades.remove(groupPosition);
			}
		}, ANIMATION_DURATION);
		return expandGroup(groupPosition);
	}

	public boolean collapseGroupWithAnimation(final int groupPosition) {
		if (!isGroupExpanded(groupPosition)) {
			return false;
		}
		adapter.fades.put(groupPosition, new float[] { 1f, 0f });
		adapter.notifyDataSetChanged();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.fades.remove(groupPosition);
				collapseGroup(groupPosition);
			}
		}, ANIMATION_DURATION);
		return true;
	}

	/**
	 * Adapter of an AnimatedExpandableListView: subclasses give their child rows and counts through
	 * getRealChildView and getRealChildrenCount, and the rows of a group that opens or closes fade.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * The alpha a group's child rows fade from and to, while it opens or closes.
		 */
		private final SparseArray<float[]> fades = new SparseArray<float[]>();

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View child = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			float[] fade = fades.get(groupPosition);
			if (fade != null) {
				AlphaAnimation animation = new AlphaAnimation(fade[0], fade[1]);
				animation.setDuration(ANIMATION_DURATION);
				animation.setFillAfter(true);
				child.startAnimation(animation);
			} else {
				// A row reused from a group that faded out shows again.
				child.clearAnimation();
			}
			return child;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
