/*
 * Binds the payouts screen's toolbar, payout amount text, shimmer list and empty-state text to
 * PayoutsActivity fields by view id, and nulls them on unbind.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;

public class PayoutsActivity_ViewBinding implements Unbinder {
  private PayoutsActivity target;

  /**
   * Only the given source view is searched, and each lookup throws if the id is missing or the
   * view has the wrong type.
   */
  public PayoutsActivity_ViewBinding(PayoutsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtPayout = Utils.findRequiredViewAsType(source, R.id.txt_payout, "field 'txtPayout'", AppCompatTextView.class);
    target.payoutsRv = Utils.findRequiredViewAsType(source, R.id.payouts_rv, "field 'payoutsRv'", ShimmerRecyclerView.class);
    target.txtNoTransaction = Utils.findRequiredViewAsType(source, R.id.txt_no_transaction, "field 'txtNoTransaction'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    PayoutsActivity target = this.target;
    // Unbinding twice throws. The first call drops the target and clears its four fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.txtPayout = null;
    target.payoutsRv = null;
    target.txtNoTransaction = null;
  }
}
