/*
 * Binds the change-password screen's views to fields of an AuthChangePasswdActivity and wires its
 * OK button to the activity's onClick. bind looks up each id in source, casts it to the field's
 * type and assigns it. unbind clears the same five fields, so they are only usable between the two
 * calls.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import net.zalvelix.plus.R;

public class AuthChangePasswdActivity$$ViewBinder<T extends net.zalvelix.signin.view.AuthChangePasswdActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView and castView pair throws with the quoted field text when the id is
   * missing or the view has another class. The local view is reused, so the listener below
   * attaches to the OK button that was just cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_old_password, "field 'etOldPass'");
    target.etOldPass = (EditText) finder.castView(view, R.id.et_old_password, "field 'etOldPass'");
    view = finder.findRequiredView(source, R.id.et_new_password, "field 'etNewPass'");
    target.etNewPass = (EditText) finder.castView(view, R.id.et_new_password, "field 'etNewPass'");
    view = finder.findRequiredView(source, R.id.et_password_confirm, "field 'etPassConfirm'");
    target.etPassConfirm = (EditText) finder.castView(view, R.id.et_password_confirm, "field 'etPassConfirm'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onClick'");
    target.btnOk = (Button) finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress_change_password, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progress_change_password, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.etOldPass = null;
    target.etNewPass = null;
    target.etPassConfirm = null;
    target.btnOk = null;
    target.progressBar = null;
  }
}
