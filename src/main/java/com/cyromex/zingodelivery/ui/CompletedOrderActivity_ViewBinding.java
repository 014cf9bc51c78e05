/*
 * Binds a CompletedOrderActivity's bill amounts, hotel details, address, toolbar and item list to
 * views found by id, and releases them again. The constructor assigns every field or throws.
 * unbind nulls them all and refuses a second call.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;

public class CompletedOrderActivity_ViewBinding implements Unbinder {
  private CompletedOrderActivity target;

  /**
   * Searches the whole window from its decor view, so setContentView must have run first.
   */
  public CompletedOrderActivity_ViewBinding(CompletedOrderActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup throws an IllegalStateException naming the field if its id is absent or
   * the view has another class. Fields assigned before the failing one stay set.
   */
  public CompletedOrderActivity_ViewBinding(CompletedOrderActivity target, View source) {
    this.target = target;

    target.recyclerItemList = Utils.findRequiredViewAsType(source, R.id.recycler_item_list, "field 'recyclerItemList'", RecyclerView.class);
    // These amount fields use the ids without the txt1 suffix, unlike
    // ActivityViewOrderDetail_ViewBinding, so a layout written for one screen does not satisfy the
    // other.
    target.itemTotalAmountTxt = Utils.findRequiredViewAsType(source, R.id.item_total_amount_txt, "field 'itemTotalAmountTxt'", TextView.class);
    target.offerDiscountAmountTxt = Utils.findRequiredViewAsType(source, R.id.offer_discount_amount_txt, "field 'offerDiscountAmountTxt'", TextView.class);
    target.packagingChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.packaging_charge_amount_txt, "field 'packagingChargeAmountTxt'", TextView.class);
    target.gstAmountTxt = Utils.findRequiredViewAsType(source, R.id.gst_amount_txt, "field 'gstAmountTxt'", TextView.class);
    target.deliveryChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.delivery_charge_amount_txt, "field 'deliveryChargeAmountTxt'", TextView.class);
    target.totalToPayAmountTxt = Utils.findRequiredViewAsType(source, R.id.total_to_pay_amount_txt, "field 'totalToPayAmountTxt'", TextView.class);
    target.hotelImg = Utils.findRequiredViewAsType(source, R.id.hotel_img, "field 'hotelImg'", ImageView.class);
    target.hotelNameTxt = Utils.findRequiredViewAsType(source, R.id.hotel_name_txt, "field 'hotelNameTxt'", TextView.class);
    target.hotelPlaceTxt = Utils.findRequiredViewAsType(source, R.id.hotel_place_txt, "field 'hotelPlaceTxt'", TextView.class);
    target.hotelDeliveryTxt = Utils.findRequiredViewAsType(source, R.id.hotel_delivery_txt, "field 'hotelDeliveryTxt'", TextView.class);
    target.addressTxt = Utils.findRequiredViewAsType(source, R.id.address_txt, "field 'addressTxt'", TextView.class);
    // The toolbar is bound last, so a missing toolbar id fails only after every other field has
    // been assigned.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    CompletedOrderActivity target = this.target;
    // Throws on a second call, because the first call cleared the stored target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on, the activity's view fields are null and must not be used.
    target.recyclerItemList = null;
    target.itemTotalAmountTxt = null;
    target.offerDiscountAmountTxt = null;
    target.packagingChargeAmountTxt = null;
    target.gstAmountTxt = null;
    target.deliveryChargeAmountTxt = null;
    target.totalToPayAmountTxt = null;
    target.hotelImg = null;
    target.hotelNameTxt = null;
    target.hotelPlaceTxt = null;
    target.hotelDeliveryTxt = null;
    target.addressTxt = null;
    target.toolbar = null;
  }
}
