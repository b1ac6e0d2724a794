/*
 * Connects the InvitacionEmpresa screen to its layout. bind looks up four views by id and stores
 * them in the target's fields. It also puts click listeners on the chat and notifications buttons,
 * which call the target's openChat and receiveNotifications. unbind later clears the four view
 * fields, but the two listeners stay on their views.
 */
package com.calnonix.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calnonix.R;

public class InvitacionEmpresa$$ViewBinder<T extends com.calnonix.app.InvitacionEmpresa> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source. The quoted text names the
    // field or method in that failure message, so a missing view points straight at what needed
    // it.
    view = finder.findRequiredView(source, R.id.companyTitle, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.companyTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.companyText, "field 'tvText'");
    target.tvText = finder.castView(view, R.id.companyText, "field 'tvText'");
    view = finder.findRequiredView(source, R.id.companyImage, "field 'ivBackImage'");
    target.ivBackImage = finder.castView(view, R.id.companyImage, "field 'ivBackImage'");
    view = finder.findRequiredView(source, R.id.companyAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.companyAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.btn_chat, "method 'openChat'");
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap calls
    // openChat once rather than opening two chat screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openChat();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_notifications, "method 'receiveNotifications'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.receiveNotifications();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the four view fields are nulled here.
    target.tvTitle = null;
    target.tvText = null;
    target.ivBackImage = null;
    target.ivAvatar = null;
  }
}
