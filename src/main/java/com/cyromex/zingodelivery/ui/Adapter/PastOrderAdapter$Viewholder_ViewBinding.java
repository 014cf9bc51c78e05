/*
 * Attaches each view field of PastOrderAdapter.Viewholder to the view with the matching id inside
 * the row, and later detaches them. The constructor looks up every id in source and assigns the
 * result, checking the type for typed fields. unbind clears those fields, and it may run only once
 * per binding.
 */
package com.cyromex.zingodelivery.ui.Adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;

public class PastOrderAdapter$Viewholder_ViewBinding implements Unbinder {
  private PastOrderAdapter.Viewholder target;

  public PastOrderAdapter$Viewholder_ViewBinding(PastOrderAdapter.Viewholder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent from the row or the view has a different
    // type. A layout change therefore surfaces when the binding is created, not later as a null
    // field.
    target.addLinear = Utils.findRequiredViewAsType(source, R.id.add_linear, "field 'addLinear'", LinearLayout.class);
    target.tv_restname = Utils.findRequiredViewAsType(source, R.id.tv_restname, "field 'tv_restname'", TextView.class);
    target.tv_order_id = Utils.findRequiredViewAsType(source, R.id.tv_order_id, "field 'tv_order_id'", TextView.class);
    target.tv_viewOrder = Utils.findRequiredViewAsType(source, R.id.tv_viewOrder, "field 'tv_viewOrder'", TextView.class);
    target.tv_orderedat = Utils.findRequiredViewAsType(source, R.id.tv_orderedat, "field 'tv_orderedat'", TextView.class);
    target.tv_status = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tv_status'", TextView.class);
    target.tv_pickup_address = Utils.findRequiredViewAsType(source, R.id.tv_pickup_address, "field 'tv_pickup_address'", TextView.class);
    target.tv_customer_name = Utils.findRequiredViewAsType(source, R.id.tv_customer_name, "field 'tv_customer_name'", TextView.class);
    target.tv_delivery_address = Utils.findRequiredViewAsType(source, R.id.tv_delivery_address, "field 'tv_delivery_address'", TextView.class);
    target.lv_maincon = Utils.findRequiredViewAsType(source, R.id.lv_maincon, "field 'lv_maincon'", LinearLayout.class);
    // viewcom is declared as a plain View, so no type check is needed.
    target.viewcom = Utils.findRequiredView(source, R.id.viewcom, "field 'viewcom'");
  }

  @Override
  public void unbind() {
    PastOrderAdapter.Viewholder target = this.target;
    // A second unbind call throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields are nulled, so any repeat call hits the check above.
    this.target = null;

    target.addLinear = null;
    target.tv_restname = null;
    target.tv_order_id = null;
    target.tv_viewOrder = null;
    target.tv_orderedat = null;
    target.tv_status = null;
    target.tv_pickup_address = null;
    target.tv_customer_name = null;
    target.tv_delivery_address = null;
    target.lv_maincon = null;
    target.viewcom = null;
  }
}
