/*
 * Binds the registration form's text inputs, privacy checkbox, policy view, register button,
 * progress bar and country spinner to AuthRegisterActivity's fields. The checkbox, policy view and
 * register button send their clicks to the activity's single onClick, which tells them apart by
 * view id. unbind sets every one of these fields back to null.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.zalvelix.plus.R;

public class AuthRegisterActivity$$ViewBinder<T extends AuthRegisterActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description when an id is missing from the layout, and
   * castView does the same when the view has the wrong type. A layout change therefore surfaces at
   * bind time rather than as a null field later. Each click listener is a
   * DebouncingOnClickListener, which ignores a repeat click arriving before the previous one has
   * been handled.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_login_email, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.et_login_email, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.et_login_username, "field 'etUserName'");
    target.etUserName = finder.castView(view, R.id.et_login_username, "field 'etUserName'");
    view = finder.findRequiredView(source, R.id.et_login_password, "field 'etPass'");
    target.etPass = finder.castView(view, R.id.et_login_password, "field 'etPass'");
    view = finder.findRequiredView(source, R.id.et_login_password_confirm, "field 'etPassConfirm'");
    target.etPassConfirm = finder.castView(view, R.id.et_login_password_confirm, "field 'etPassConfirm'");
    view = finder.findRequiredView(source, R.id.et_login_mobile, "field 'etMobileNumber'");
    target.etMobileNumber = finder.castView(view, R.id.et_login_mobile, "field 'etMobileNumber'");
    view = finder.findRequiredView(source, R.id.check_privacy, "field 'checkBoxPrivacy' and method 'onClick'");
    target.checkBoxPrivacy = finder.castView(view, R.id.check_privacy, "field 'checkBoxPrivacy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_policy, "field 'tvPrivacyPolicy' and method 'onClick'");
    target.tvPrivacyPolicy = finder.castView(view, R.id.tv_policy, "field 'tvPrivacyPolicy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister' and method 'onClick'");
    target.btnRegister = finder.castView(view, R.id.btn_register, "field 'btnRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.spinner, "field 'spCountry'");
    target.spCountry = finder.castView(view, R.id.spinner, "field 'spCountry'");
  }

  /**
   * Nulls exactly the fields that bind set, releasing the activity's references to the layout.
   */
  @Override public void unbind(T target) {
    target.etEmail = null;
    target.etUserName = null;
    target.etPass = null;
    target.etPassConfirm = null;
    target.etMobileNumber = null;
    target.checkBoxPrivacy = null;
    target.tvPrivacyPolicy = null;
    target.btnRegister = null;
    target.progressBar = null;
    target.spCountry = null;
  }
}
