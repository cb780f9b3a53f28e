/*
 * Wires AuthMainActivity's phone, logout, delete-account and progress views from the inflated
 * layout into its fields, and routes clicks on the logout and delete views to its single onClick.
 * unbind clears the same four fields so the activity drops its view references.
 */
package net.zalvelix.signin.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.zalvelix.plus.R;

public class AuthMainActivity$$ViewBinder<T extends AuthMainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up with findRequiredView, which throws with the quoted description if the
   * id is absent from the layout. castView then converts it to the field's declared type.
   * DebouncingOnClickListener ignores a repeat click that arrives before the previous one has been
   * handled.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    target.tvPhoneNumber = finder.castView(view, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.tv_logout, "field 'tvLogout' and method 'onClick'");
    target.tvLogout = finder.castView(view, R.id.tv_logout, "field 'tvLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_del_account, "field 'tvDelAccount' and method 'onClick'");
    target.tvDelAccount = finder.castView(view, R.id.tv_del_account, "field 'tvDelAccount'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.tvPhoneNumber = null;
    target.tvLogout = null;
    target.tvDelAccount = null;
    target.progressBar = null;
  }
}
