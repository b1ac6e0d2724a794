/*
 * Fills the expandable list, progress bar and empty text of a Favoritos fragment by id and clears
 * them on unbind; ButterKnife.bind and unbind in Favoritos reach it.
 */
package com.calnonix.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnonix.R;
import com.calnonix.component.AnimatedExpandableListView;

public class Favoritos$$ViewBinder<T extends Favoritos> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // A missing id throws with the quoted field name in the message, so a layout mismatch
        // shows up when the view is bound.
        view = finder.findRequiredView(source, R.id.acceptedList, "field 'mExpandableListView'");
        target.mExpandableListView = finder.castView(view, R.id.acceptedList, "field 'mExpandableListView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.empty, "field 'mEmpty'");
        target.mEmpty = finder.castView(view, R.id.empty, "field 'mEmpty'");
    }

    @Override
    public void unbind(T target) {
        // Nulls each field so the fragment lets go of its views after onDestroyView.
        target.mExpandableListView = null;
        target.mProgressBar = null;
        target.mEmpty = null;
    }

}
