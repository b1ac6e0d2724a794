/*
 * Fills the four view fields of an Empresas fragment from a source by id and nulls them on unbind;
 * ButterKnife.bind and ButterKnife.unbind in Empresas reach this pair.
 */
package com.calnonix.app;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calnonix.R;

public class Empresas$$ViewBinder<T extends Empresas> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws with the quoted field description when the id is absent, so a
        // layout missing any of these ids fails at bind time, not on first use.
        view = finder.findRequiredView(source, R.id.companies_list, "field 'mCompaniesListView'");
        // castView casts to the field's declared type; a view of another class fails here with the
        // same field description.
        target.mCompaniesListView = finder.castView(view, R.id.companies_list, "field 'mCompaniesListView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.empty, "field 'mTextView'");
        target.mTextView = finder.castView(view, R.id.empty, "field 'mTextView'");
        view = finder.findRequiredView(source, R.id.swipe_companies, "field 'mSwipeRefreshLayout'");
        target.mSwipeRefreshLayout = finder.castView(view, R.id.swipe_companies, "field 'mSwipeRefreshLayout'");
    }

    @Override
    public void unbind(T target) {
        // Nulling the fields after onDestroyView means any later access sees null, which the
        // fragment's own null checks rely on.
        target.mCompaniesListView = null;
        target.mProgressBar = null;
        target.mTextView = null;
        target.mSwipeRefreshLayout = null;
    }

}
