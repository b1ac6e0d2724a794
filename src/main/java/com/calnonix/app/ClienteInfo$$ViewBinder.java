/*
 * Connects a ClienteInfo screen's views to its fields and later disconnects them. bind looks up
 * each view by id in source through the Finder, casts it to the field's type and stores it on the
 * target. The block and chat buttons also get click listeners that call the target's bloquear and
 * openChat. unbind sets every field that bind assigned back to null, so the target stops holding
 * those views.
 */
package com.calnonix.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calnonix.R;

public class ClienteInfo$$ViewBinder<T extends ClienteInfo> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field, and the method where there is one, in the Finder's
    // error if the lookup or cast fails.
    view = finder.findRequiredView(source, R.id.name, "field 'mTvName'");
    target.mTvName = finder.castView(view, R.id.name, "field 'mTvName'");
    view = finder.findRequiredView(source, R.id.website, "field 'mTvWebsite'");
    target.mTvWebsite = finder.castView(view, R.id.website, "field 'mTvWebsite'");
    view = finder.findRequiredView(source, R.id.cityAndCountry, "field 'mTvCityCountry'");
    target.mTvCityCountry = finder.castView(view, R.id.cityAndCountry, "field 'mTvCityCountry'");
    view = finder.findRequiredView(source, R.id.about, "field 'mTvAbout'");
    target.mTvAbout = finder.castView(view, R.id.about, "field 'mTvAbout'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mTvEmpty'");
    target.mTvEmpty = finder.castView(view, R.id.empty, "field 'mTvEmpty'");
    view = finder.findRequiredView(source, R.id.infoPanel, "field 'mClientLayout'");
    target.mClientLayout = finder.castView(view, R.id.infoPanel, "field 'mClientLayout'");
    view = finder.findRequiredView(source, R.id.backImage, "field 'mBackImage'");
    target.mBackImage = finder.castView(view, R.id.backImage, "field 'mBackImage'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.btn_bloquear, "field 'mBtnBloquear' and method 'bloquear'");
    target.mBtnBloquear = finder.castView(view, R.id.btn_bloquear, "field 'mBtnBloquear'");
    // The listener is attached to the view itself rather than the field, so unbind, which only
    // clears fields, leaves it in place.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // DebouncingOnClickListener forwards the click to doClick, which calls the handler on the
        // same target that bind received.
        target.bloquear();
      }
    });
    view = finder.findRequiredView(source, R.id.avatar, "field 'mIvAvatar'");
    target.mIvAvatar = finder.castView(view, R.id.avatar, "field 'mIvAvatar'");
    view = finder.findRequiredView(source, R.id.btn_chat, "field 'mBtnChat' and method 'openChat'");
    target.mBtnChat = finder.castView(view, R.id.btn_chat, "field 'mBtnChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openChat();
      }
    });
  }

  /**
   * Clears the same eleven fields that bind assigned, so the target keeps no view references until
   * it is bound again.
   */
  @Override public void unbind(T target) {
    target.mTvName = null;
    target.mTvWebsite = null;
    target.mTvCityCountry = null;
    target.mTvAbout = null;
    target.mTvEmpty = null;
    target.mClientLayout = null;
    target.mBackImage = null;
    target.mProgressBar = null;
    target.mBtnBloquear = null;
    target.mIvAvatar = null;
    target.mBtnChat = null;
  }
}
