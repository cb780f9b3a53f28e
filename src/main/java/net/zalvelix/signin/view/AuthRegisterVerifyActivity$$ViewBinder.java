/*
 * Binds AuthRegisterVerifyActivity's code input, OK, cancel and request-code buttons and its
 * progress bar. All three button clicks go to the activity's onClick through debouncing listeners,
 * and unbind nulls those fields again.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.zalvelix.plus.R;

public class AuthRegisterVerifyActivity$$ViewBinder<T extends AuthRegisterVerifyActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id or a wrong view type fails here with the quoted field description, before the
   * activity touches any of these fields.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_code, "field 'etCode'");
    target.etCode = finder.castView(view, R.id.et_code, "field 'etCode'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onClick'");
    target.btnOk = finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // This is the button that the activity's countdown relabels and disables.
    view = finder.findRequiredView(source, R.id.btn_request_verify_code, "field 'btnSend' and method 'onClick'");
    target.btnSend = finder.castView(view, R.id.btn_request_verify_code, "field 'btnSend'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.etCode = null;
    target.btnOk = null;
    target.btnCancel = null;
    target.btnSend = null;
    target.progressBar = null;
  }
}
