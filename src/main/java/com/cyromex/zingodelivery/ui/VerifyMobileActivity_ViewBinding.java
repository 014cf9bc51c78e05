/*
 * Binds the mobile-verification screen's toolbar, text views and PIN field onto the activity's
 * fields, and sends clicks on the PIN field, resend text and next text to the activity's single
 * onViewClicked handler. The constructor looks up each view by id under the source view and fails
 * if one is missing or of the wrong type. It also keeps the three clickable views so unbind can
 * detach their listeners later, and unbind may run only once.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.chaos.view.PinView;
import com.cyromex.zingodelivery.R;

public class VerifyMobileActivity_ViewBinding implements Unbinder {
  private VerifyMobileActivity target;

  private View passwordFieldView;

  private View resendView;

  private View nextView;

  public VerifyMobileActivity_ViewBinding(VerifyMobileActivity target) {
    // The window's decor view is the lookup root, so the activity's layout must already be set or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public VerifyMobileActivity_ViewBinding(final VerifyMobileActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtVerify = Utils.findRequiredViewAsType(source, R.id.txt_verify, "field 'txtVerify'", TextView.class);
    // The description string names both the field and the click method, and it appears in the
    // error if the id is absent.
    view = Utils.findRequiredView(source, R.id.password_field, "field 'passwordField' and method 'onViewClicked'");
    target.passwordField = Utils.castView(view, R.id.password_field, "field 'passwordField'", PinView.class);
    // Kept so unbind can remove the listener from this same view.
    passwordFieldView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The clicked view is passed through, so onViewClicked can tell the three sources apart by
        // its id.
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_resend, "field 'txtResend' and method 'onViewClicked'");
    target.txtResend = Utils.castView(view, R.id.txt_resend, "field 'txtResend'", TextView.class);
    resendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_next, "field 'txtNext' and method 'onViewClicked'");
    target.txtNext = Utils.castView(view, R.id.txt_next, "field 'txtNext'", TextView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    VerifyMobileActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.txtVerify = null;
    target.passwordField = null;
    target.txtResend = null;
    target.txtNext = null;

    // Each listener captures the activity, so clearing it stops these views from holding the
    // activity after unbind.
    passwordFieldView.setOnClickListener(null);
    passwordFieldView = null;
    resendView.setOnClickListener(null);
    resendView = null;
    nextView.setOnClickListener(null);
    nextView = null;
  }
}
