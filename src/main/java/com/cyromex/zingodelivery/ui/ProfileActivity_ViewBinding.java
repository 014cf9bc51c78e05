/*
 * Connects ProfileActivity's annotated fields to views in an inflated layout and later releases
 * them. The constructor looks up each id in source and stores the cast view straight into the
 * target's field. unbind sets those same fields back to null and forgets the target.
 * ProfileActivity keeps an instance as its Unbinder from ButterKnife.bind and calls unbind once in
 * onDestroyView.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.Common.RoundedImageView;
import com.cyromex.zingodelivery.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind; its null state is what marks the bindings as
   * cleared.
   */
  private ProfileActivity target;

  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws with a message naming the field when the id is absent from
    // source or the view has another type, so a layout change fails at bind time rather than as a
    // later null.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imgProfile = Utils.findRequiredViewAsType(source, R.id.img_profile, "field 'imgProfile'", RoundedImageView.class);
    target.txtUsername = Utils.findRequiredViewAsType(source, R.id.txt_username, "field 'txtUsername'", AppCompatTextView.class);
    target.txtAddress = Utils.findRequiredViewAsType(source, R.id.txt_address, "field 'txtAddress'", AppCompatTextView.class);
    target.txtCity = Utils.findRequiredViewAsType(source, R.id.txt_city, "field 'txtCity'", AppCompatTextView.class);
    target.txtRating = Utils.findRequiredViewAsType(source, R.id.txt_rating, "field 'txtRating'", AppCompatTextView.class);
    target.txtPhone = Utils.findRequiredViewAsType(source, R.id.txt_phone, "field 'txtPhone'", AppCompatTextView.class);
    target.txtLicenseNo = Utils.findRequiredViewAsType(source, R.id.txt_license_no, "field 'txtLicenseNo'", AppCompatTextView.class);
    target.txtJoinDate = Utils.findRequiredViewAsType(source, R.id.txt_join_date, "field 'txtJoinDate'", AppCompatTextView.class);
    target.txtServZone = Utils.findRequiredViewAsType(source, R.id.txt_serv_zone, "field 'txtServZone'", AppCompatTextView.class);
    target.txtBankName = Utils.findRequiredViewAsType(source, R.id.txt_bank_name, "field 'txtBankName'", AppCompatTextView.class);
    target.txtAccNo = Utils.findRequiredViewAsType(source, R.id.txt_acc_no, "field 'txtAccNo'", AppCompatTextView.class);
    target.txtIfsc = Utils.findRequiredViewAsType(source, R.id.txt_ifsc, "field 'txtIfsc'", AppCompatTextView.class);
    target.ic_faq = Utils.findRequiredViewAsType(source, R.id.ic_faq, "field 'ic_faq'", RelativeLayout.class);
    target.ic_aboutus = Utils.findRequiredViewAsType(source, R.id.ic_aboutus, "field 'ic_aboutus'", RelativeLayout.class);
    target.ic_help = Utils.findRequiredViewAsType(source, R.id.ic_help, "field 'ic_help'", RelativeLayout.class);
    target.ic_logout = Utils.findRequiredViewAsType(source, R.id.ic_logout, "field 'ic_logout'", RelativeLayout.class);
    target.cardProfileEarnings = Utils.findRequiredViewAsType(source, R.id.card_profile_earnings, "field 'cardProfileEarnings'", RelativeLayout.class);
    target.cardProfilePayouts = Utils.findRequiredViewAsType(source, R.id.card_profile_payouts, "field 'cardProfilePayouts'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // A second call throws instead of silently running again; ProfileActivity avoids this by
    // nulling its unbinder after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to the old view tree, so any later use
    // of them meets null.
    target.toolbar = null;
    target.imgProfile = null;
    target.txtUsername = null;
    target.txtAddress = null;
    target.txtCity = null;
    target.txtRating = null;
    target.txtPhone = null;
    target.txtLicenseNo = null;
    target.txtJoinDate = null;
    target.txtServZone = null;
    target.txtBankName = null;
    target.txtAccNo = null;
    target.txtIfsc = null;
    target.ic_faq = null;
    target.ic_aboutus = null;
    target.ic_help = null;
    target.ic_logout = null;
    target.cardProfileEarnings = null;
    target.cardProfilePayouts = null;
  }
}
