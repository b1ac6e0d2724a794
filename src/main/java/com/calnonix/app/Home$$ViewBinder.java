/*
 * Attaches the Home fragment's six view fields to the views with matching ids inside the given
 * source. It also routes clicks on the two segment views to activeClients and inactiveClients.
 * unbind sets the same six fields back to null.
 */
package com.calnonix.app;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calnonix.R;

public class Home$$ViewBinder<T extends com.calnonix.app.Home> implements ButterKnife.ViewBinder<T> {
  /**
   * One local variable serves every id. Each view is first looked up as required, then cast to its
   * field's type. A missing id or a wrong view type stops binding with an error that quotes the
   * field name.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.segment_active, "field 'mSegmentActive' and method 'activeClients'");
    target.mSegmentActive = finder.castView(view, R.id.segment_active, "field 'mSegmentActive'");
    // The debouncing listener collapses rapid repeated taps into one call. One quick double tap
    // therefore triggers only one segment switch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.activeClients();
      }
    });
    view = finder.findRequiredView(source, R.id.segment_inactive, "field 'mSegmentInactive' and method 'inactiveClients'");
    target.mSegmentInactive = finder.castView(view, R.id.segment_inactive, "field 'mSegmentInactive'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.inactiveClients();
      }
    });
    view = finder.findRequiredView(source, R.id.home_list, "field 'mHomeListView'");
    target.mHomeListView = finder.castView(view, R.id.home_list, "field 'mHomeListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.empty, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.swipe_inicio, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_inicio, "field 'mSwipeRefreshLayout'");
  }

  /**
   * Nulling the fields keeps the fragment from holding views that have been destroyed. Home's
   * delayed runnable and its tasks check for a null view after this runs.
   */
  @Override public void unbind(T target) {
    target.mSegmentActive = null;
    target.mSegmentInactive = null;
    target.mHomeListView = null;
    target.mProgressBar = null;
    target.mTextView = null;
    target.mSwipeRefreshLayout = null;
  }

}
