/*
 * Binds the login screen's views to an AuthLoginActivity: the mobile and password fields, the
 * login button, the forgot-password and sign-up texts, the progress bar and the country spinner.
 * The three clickable views each get a listener forwarding to the activity's single onClick, which
 * switches on the view id. unbind nulls all seven fields.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.zalvelix.plus.R;

public class AuthLoginActivity$$ViewBinder<T extends net.zalvelix.signin.view.AuthLoginActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Order matters for the reused view local, because each setOnClickListener attaches to the view
   * found just before it. A missing id or a wrong view class makes findRequiredView or castView
   * throw, naming the field text passed in.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_login_mobile, "field 'etMobileNumber'");
    target.etMobileNumber = (EditText) finder.castView(view, R.id.et_login_mobile, "field 'etMobileNumber'");
    view = finder.findRequiredView(source, R.id.et_login_password, "field 'etPass'");
    target.etPass = (EditText) finder.castView(view, R.id.et_login_password, "field 'etPass'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = (Button) finder.castView(view, R.id.btn_login, "field 'btnLogin'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_forget_password, "field 'tvForgetPass' and method 'onClick'");
    target.tvForgetPass = (TextView) finder.castView(view, R.id.tv_forget_password, "field 'tvForgetPass'");
    // Taps on the forgot-password and sign-up texts go through the same debouncing as the login
    // button, so rapid taps across these views collapse into one onClick.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_signup, "field 'tvSignup' and method 'onClick'");
    target.tvSignup = (TextView) finder.castView(view, R.id.tv_signup, "field 'tvSignup'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress_login, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progress_login, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.spinner_code, "field 'spCountry'");
    target.spCountry = (Spinner) finder.castView(view, R.id.spinner_code, "field 'spCountry'");
  }

  @Override public void unbind(T target) {
    target.etMobileNumber = null;
    target.etPass = null;
    target.btnLogin = null;
    target.tvForgetPass = null;
    target.tvSignup = null;
    target.progressBar = null;
    target.spCountry = null;
  }
}
