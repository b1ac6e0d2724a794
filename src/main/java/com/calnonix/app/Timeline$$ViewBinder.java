/*
 * Wires Timeline's three view fields from the inflated layout. bind finds each view by id, which
 * fails through ButterKnife when a required view is absent, casts it to the field's type and
 * stores it. unbind sets all three back to null. Timeline calls bind in onCreateView and unbind in
 * onDestroyView.
 */
package com.calnonix.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnonix.R;
import com.calnonix.component.AnimatedExpandableListView;

public class Timeline$$ViewBinder<T extends Timeline> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pendingList, "field 'mExpandableListView'");
    target.mExpandableListView = finder.castView(view, R.id.pendingList, "field 'mExpandableListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmpty'");
    target.mEmpty = finder.castView(view, R.id.empty, "field 'mEmpty'");
  }

  @Override public void unbind(T target) {
    target.mExpandableListView = null;
    target.mProgressBar = null;
    target.mEmpty = null;
  }
}
