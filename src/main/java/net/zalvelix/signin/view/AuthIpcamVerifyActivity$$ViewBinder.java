/*
 * Binds the ipcam verification screen's code field, progress bar and three buttons to an
 * AuthIpcamVerifyActivity. OK, cancel and the request-code button each get a listener that
 * forwards to the single onClick, which tells them apart by view id. unbind nulls the five fields
 * but leaves those listeners on the views.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import net.zalvelix.plus.R;

public class AuthIpcamVerifyActivity$$ViewBinder<T extends net.zalvelix.signin.view.AuthIpcamVerifyActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id or a view of the wrong class makes findRequiredView or castView throw with the
   * quoted field text.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_code, "field 'etCode'");
    target.etCode = (EditText) finder.castView(view, R.id.et_code, "field 'etCode'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onClick'");
    target.btnOk = (Button) finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    // ButterKnife's DebouncingOnClickListener shares one enabled flag among all its instances and
    // re-enables it on the next main-thread post, so a fast double tap, even across two different
    // buttons, reaches onClick once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = (Button) finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_request_verify_code, "field 'btnSend' and method 'onClick'");
    target.btnSend = (Button) finder.castView(view, R.id.btn_request_verify_code, "field 'btnSend'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.etCode = null;
    target.btnOk = null;
    target.btnCancel = null;
    target.btnSend = null;
    target.progressBar = null;
  }
}
