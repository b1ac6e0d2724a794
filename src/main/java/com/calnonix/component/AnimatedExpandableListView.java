package com.calnonix.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ExpandableListView whose groups can open and close with a short animation: the rows of the
 * group's children grow from nothing to their full height (expandGroupWithAnimation) or shrink to
 * nothing before the group really collapses (collapseGroupWithAnimation). It needs an adapter that
 * extends {@link AnimatedExpandableListAdapter}; with any other adapter, or before the list has
 * been laid out, the groups open and close at once.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/**
	 * Length of a whole opening or closing, in milliseconds.
	 */
	private static final long ANIMATION_DURATION = 300;

	private AnimatedExpandableListAdapter adapter;

	/**
	 * The running animation of each group, by group position.
	 */
	private final SparseArray<GroupAnimation> animations = new SparseArray<GroupAnimation>();

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// Animations of the previous adapter's groups mean nothing for the new one.
		cancelAnimations();
		super.setAdapter(adapter);
		this.adapter = (adapter instanceof AnimatedExpandableListAdapter) ? (AnimatedExpandableListAdapter) adapter : null;
	}

	/**
	 * Opens the group, making its children grow to their full height. A group that is closing is
	 * turned around from its current height.
	 * 
	 * @return false when the group was already open or opening.
	 */
	public boolean expandGroupWithAnimation(int groupPosition) {
		GroupAnimation running = animations.get(groupPosition);
		if (running != null && running.expanding) {
			return false;
		}
		if (running == null && isGroupExpanded(groupPosition)) {
			return false;
		}
		if (!canAnimate(groupPosition)) {
			cancelAnimation(groupPosition);
			return expandGroup(groupPosition);
		}

		float from = 0f;
		if (running != null) {
			from = running.fraction;
			running.cancel();
		}

		adapter.setGroupFraction(groupPosition, from);
		expandGroup(groupPosition);
		start(groupPosition, true, from);
		return true;
	}

	/**
	 * Closes the group after shrinking its children to nothing. A group that is opening is turned
	 * around from its current height. The group counts as expanded until the animation ends.
	 * 
	 * @return false when the group was already closed or closing.
	 */
	public boolean collapseGroupWithAnimation(int groupPosition) {
		GroupAnimation running = animations.get(groupPosition);
		if (running != null && !running.expanding) {
			return false;
		}
		if (running == null && !isGroupExpanded(groupPosition)) {
			return false;
		}
		if (!canAnimate(groupPosition)) {
			cancelAnimation(groupPosition);
			return collapseGroup(groupPosition);
		}

		float from = 1f;
		if (running != null) {
			from = running.fraction;
			running.cancel();
		}

		adapter.setGroupFraction(groupPosition, from);
		start(groupPosition, false, from);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Finishes every running animation at once, so each group ends open or closed.
		List<GroupAnimation> running = new ArrayList<GroupAnimation>();
		for (int i = 0; i < animations.size(); i++) {
			running.add(animations.valueAt(i));
		}
		for (GroupAnimation animation : running) {
			animation.animator.end();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * An animation needs an animated adapter, an existing group and a list with a width to
	 * measure the children against.
	 */
	private boolean canAnimate(int groupPosition) {
		return adapter != null && groupPosition >= 0 && groupPosition < adapter.getGroupCount() && getWidth() > 0;
	}

	private void start(final int groupPosition, final boolean expanding, float from) {
		float to = expanding ? 1f : 0f;
		final GroupAnimation animation = new GroupAnimation(expanding, from);
		animation.animator = ValueAnimator.ofFloat(from, to);
		animation.animator.setDuration((long) (ANIMATION_DURATION * Math.abs(to - from)));
		animation.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				if (animation.cancelled) {
					return;
				}
				animation.fraction = (Float) valueAnimator.getAnimatedValue();
				adapter.setGroupFraction(groupPosition, animation.fraction);
				resizeVisibleChildren(groupPosition);
			}
		});
		animation.animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				if (animation.cancelled) {
					return;
				}
				animations.remove(groupPosition);
				adapter.clearGroupFraction(groupPosition);
				if (!expanding) {
					collapseGroup(groupPosition);
				}
				requestLayout();
			}
		});
		animations.put(groupPosition, animation);
		animation.animator.start();
	}

	/**
	 * Applies the current height to the children of the group that are on screen.
	 */
	private void resizeVisibleChildren(int groupPosition) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(packed) == groupPosition) {
				adapter.applyHeight(groupPosition, getChildAt(i), this);
			}
		}
	}

	/**
	 * Stops the animation of a group without finishing it, and gives its rows their own height.
	 */
	private void cancelAnimation(int groupPosition) {
		GroupAnimation running = animations.get(groupPosition);
		if (running != null) {
			running.cancel();
			animations.remove(groupPosition);
		}
		if (adapter != null) {
			adapter.clearGroupFraction(groupPosition);
		}
	}

	private void cancelAnimations() {
		while (animations.size() > 0) {
			cancelAnimation(animations.keyAt(0));
		}
	}

	/**
	 * One running opening or closing.
	 */
	private static class GroupAnimation {
		final boolean expanding;
		/** Visible part of the children's full height, 0 to 1. */
		float fraction;
		ValueAnimator animator;
		/** Set when another animation or a new adapter took over; the listeners then do nothing. */
		boolean cancelled;

		GroupAnimation(boolean expanding, float fraction) {
			this.expanding = expanding;
			this.fraction = fraction;
		}

		void cancel() {
			cancelled = true;
			animator.cancel();
		}
	}

	/**
	 * Adapter of an AnimatedExpandableListView. Subclasses give their child rows and counts through
	 * getRealChildView and getRealChildrenCount; getChildView and getChildrenCount hand those on,
	 * shortening the child rows of a group while it opens or closes.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Visible part (0 to 1) of the children's height, for each group that is opening or
		 * closing.
		 */
		private final SparseArray<Float> groupFractions = new SparseArray<Float>();

		/**
		 * Rows whose height was set by an animation, with the group they were set for and the
		 * height they had before.
		 */
		private final Map<View, int[]> resizedRows = new WeakHashMap<View, int[]>();

		/**
		 * The view of a child row, as getChildView would give it.
		 */
		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		/**
		 * The number of children of a group, as getChildrenCount would give it.
		 */
		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View child = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (child != null) {
				applyHeight(groupPosition, child, parent);
			}
			return child;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		void setGroupFraction(int groupPosition, float fraction) {
			groupFractions.put(groupPosition, fraction);
		}

		/**
		 * Ends the animation of a group: its rows get back the height they had before.
		 */
		void clearGroupFraction(int groupPosition) {
			groupFractions.remove(groupPosition);
			Iterator<Map.Entry<View, int[]>> entries = resizedRows.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<View, int[]> entry = entries.next();
				if (entry.getValue()[0] == groupPosition) {
					setRowHeight(entry.getKey(), entry.getValue()[1]);
					entries.remove();
				}
			}
		}

		/**
		 * Gives a child row of the group the height that the group's animation has reached, or its
		 * own height back when the group is not animating (a row may be reused from an animating
		 * group).
		 */
		void applyHeight(int groupPosition, View child, ViewGroup parent) {
			Float fraction = groupFractions.get(groupPosition);
			int[] resized = resizedRows.get(child);

			if (fraction == null) {
				if (resized != null) {
					setRowHeight(child, resized[1]);
					resizedRows.remove(child);
				}
				return;
			}

			if (resized == null) {
				ViewGroup.LayoutParams params = child.getLayoutParams();
				resized = new int[] { groupPosition, params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT };
				resizedRows.put(child, resized);
			} else {
				resized[0] = groupPosition;
			}

			// The full height is the one the row takes with its own height at the list's width.
			int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = resized[1] > 0 ? View.MeasureSpec.makeMeasureSpec(resized[1], View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, heightSpec);
			int fullHeight = child.getMeasuredHeight();

			// A list row of height 0 would be measured at its own height, so 1 px is the least.
			setRowHeight(child, Math.max(1, Math.round(fullHeight * fraction)));
		}

		private static void setRowHeight(View row, int height) {
			ViewGroup.LayoutParams params = row.getLayoutParams();
			if (params == null) {
				params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			} else if (params.height == height) {
				return;
			}
			params.height = height;
			row.setLayoutParams(params);
		}
	}
}
