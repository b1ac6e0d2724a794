/*
 * Wires each annotated view field of the chat screen to its layout view and routes taps on the
 * send button to the screen's send method. bind looks up each required id, casts it to the field's
 * type and stores it; unbind clears those same fields. It is a single helper class, not split
 * across files.
 */
package com.calnonix.app;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calnonix.R;

public class Chat$$ViewBinder<T extends Chat> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up and then cast in two steps, so the description string names the field
   * in any failure: a missing id or a view of the wrong type raises an error naming that field,
   * rather than leaving the field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mTvName'");
    target.mTvName = finder.castView(view, R.id.name, "field 'mTvName'");
    view = finder.findRequiredView(source, R.id.website, "field 'mTvWebsite'");
    target.mTvWebsite = finder.castView(view, R.id.website, "field 'mTvWebsite'");
    view = finder.findRequiredView(source, R.id.cityAndCountry, "field 'mTvCityCountry'");
    target.mTvCityCountry = finder.castView(view, R.id.cityAndCountry, "field 'mTvCityCountry'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'mIvAvatar'");
    target.mIvAvatar = finder.castView(view, R.id.avatar, "field 'mIvAvatar'");
    view = finder.findRequiredView(source, R.id.back_image_client, "field 'mIvBackImage'");
    target.mIvBackImage = finder.castView(view, R.id.back_image_client, "field 'mIvBackImage'");
    view = finder.findRequiredView(source, R.id.infoPanel, "field 'mClientLayout'");
    target.mClientLayout = finder.castView(view, R.id.infoPanel, "field 'mClientLayout'");
    // The send button both fills a field and gets a click listener, so its description names the
    // field and the method.
    view = finder.findRequiredView(source, R.id.enter_chat1, "field 'mChatButton' and method 'sendMessage'");
    target.mChatButton = finder.castView(view, R.id.enter_chat1, "field 'mChatButton'");
    // DebouncingOnClickListener drops rapid repeated taps, so one burst of taps calls sendMessage
    // once instead of starting several sends.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.sendMessage();
      }
    });
    view = finder.findRequiredView(source, R.id.chat_list_view, "field 'mChatListView'");
    target.mChatListView = finder.castView(view, R.id.chat_list_view, "field 'mChatListView'");
    view = finder.findRequiredView(source, R.id.chat_edit_text1, "field 'mChatText'");
    target.mChatText = finder.castView(view, R.id.chat_edit_text1, "field 'mChatText'");
  }

  /**
   * Clears every field set in bind, so the activity stops holding its views. The click listener
   * set in bind stays on the button.
   */
  @Override public void unbind(T target) {
    target.mTvName = null;
    target.mTvWebsite = null;
    target.mTvCityCountry = null;
    target.mIvAvatar = null;
    target.mIvBackImage = null;
    target.mClientLayout = null;
    target.mChatButton = null;
    target.mChatListView = null;
    target.mChatText = null;
  }
}
