/*
 * Populates an ActivityViewOrderDetail's view fields from its layout and later clears them. A
 * constructor looks up each view by id under a root view, checks its class and assigns it to the
 * matching activity field. unbind then releases every one of those fields and detaches the
 * binding. Every lookup is required, so the layout must already be in place when binding starts,
 * and unbind can run only once.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Each instance serves one activity instance; a second binding on the same activity writes to the
 * same fields again.
 */
public class ActivityViewOrderDetail_ViewBinding implements Unbinder {
  /**
   * The bound activity. A null value marks the binding as already released, and unbind relies on
   * that.
   */
  private ActivityViewOrderDetail target;

  /**
   * Uses the window's decor view as the search root, so any view in the whole window can be found,
   * including the toolbar and app bar. The content view must already be set, or the first lookup
   * fails.
   */
  public ActivityViewOrderDetail_ViewBinding(ActivityViewOrderDetail target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequiredViewAsType call throws an IllegalStateException that names the field when the
   * id is missing under source or the view is not of the requested class. The assignments run in
   * order, so a failure leaves earlier fields set and later ones unassigned.
   */
  public ActivityViewOrderDetail_ViewBinding(ActivityViewOrderDetail target, View source) {
    this.target = target;

    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    target.btmStatusUpdateTxt = Utils.findRequiredViewAsType(source, R.id.btm_status_update_txt, "field 'btmStatusUpdateTxt'", AppCompatTextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appbarLay = Utils.findRequiredViewAsType(source, R.id.appbar_lay, "field 'appbarLay'", AppBarLayout.class);
    target.btmOrderIdTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_id_txt, "field 'btmOrderIdTxt'", AppCompatTextView.class);
    // btm_reject_txt is requested as AppCompatButton even though its id ends in txt, so the view
    // under that id must be that class or a subclass.
    target.btm_reject_txt = Utils.findRequiredViewAsType(source, R.id.btm_reject_txt, "field 'btm_reject_txt'", AppCompatButton.class);
    target.btmOrderTimeTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_time_txt, "field 'btmOrderTimeTxt'", AppCompatTextView.class);
    target.orderIdRelative = Utils.findRequiredViewAsType(source, R.id.order_id_relative, "field 'orderIdRelative'", RelativeLayout.class);
    target.btmPickupCallImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_call_img, "field 'btmPickupCallImg'", ImageView.class);
    target.btmPickupGpsImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_gps_img, "field 'btmPickupGpsImg'", ImageView.class);
    target.btmPickupHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_img, "field 'btmPickupHotelImg'", ImageView.class);
    target.btmPickupHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_txt, "field 'btmPickupHotelTxt'", AppCompatTextView.class);
    target.btmPickupLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_location_txt, "field 'btmPickupLocationTxt'", AppCompatTextView.class);
    target.btmDeliveryCallImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_call_img, "field 'btmDeliveryCallImg'", ImageView.class);
    target.btmDeliveryGpsImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_gps_img, "field 'btmDeliveryGpsImg'", ImageView.class);
    target.btmDeliveryHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_img, "field 'btmDeliveryHotelImg'", ImageView.class);
    target.btmDeliveryHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_txt, "field 'btmDeliveryHotelTxt'", AppCompatTextView.class);
    target.btmDeliveryLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_location_txt, "field 'btmDeliveryLocationTxt'", AppCompatTextView.class);
    // The six amount fields bind the ids ending in txt1, not the same-named ids without the
    // suffix. The layout must contain those suffixed ids.
    target.itemTotalAmountTxt = Utils.findRequiredViewAsType(source, R.id.item_total_amount_txt1, "field 'itemTotalAmountTxt'", TextView.class);
    target.offerDiscountAmountTxt = Utils.findRequiredViewAsType(source, R.id.offer_discount_amount_txt1, "field 'offerDiscountAmountTxt'", TextView.class);
    target.packagingChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.packaging_charge_amount_txt1, "field 'packagingChargeAmountTxt'", TextView.class);
    target.gstAmountTxt = Utils.findRequiredViewAsType(source, R.id.gst_amount_txt1, "field 'gstAmountTxt'", TextView.class);
    target.deliveryChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.delivery_charge_amount_txt1, "field 'deliveryChargeAmountTxt'", TextView.class);
    target.totalToPayAmountTxt = Utils.findRequiredViewAsType(source, R.id.total_to_pay_amount_txt1, "field 'totalToPayAmountTxt'", TextView.class);
    target.trackScootorImg = Utils.findRequiredViewAsType(source, R.id.track_scootor_img, "field 'trackScootorImg'", ImageView.class);
    target.trackHotelImg = Utils.findRequiredViewAsType(source, R.id.track_hotel_img, "field 'trackHotelImg'", ImageView.class);
    target.trackCookingImg = Utils.findRequiredViewAsType(source, R.id.track_cooking_img, "field 'trackCookingImg'", ImageView.class);
    target.trackPackingImg = Utils.findRequiredViewAsType(source, R.id.track_packing_img, "field 'trackPackingImg'", ImageView.class);
    target.trackWalletImg = Utils.findRequiredViewAsType(source, R.id.track_wallet_img, "field 'trackWalletImg'", ImageView.class);
    target.btmAcceptRejectBtnLinear = Utils.findRequiredViewAsType(source, R.id.btm_accept_reject_btn_linear, "field 'btmAcceptRejectBtnLinear'", LinearLayout.class);
    target.pickupRelative = Utils.findRequiredViewAsType(source, R.id.pickup_relative, "field 'pickupRelative'", RelativeLayout.class);
    target.dropRelative = Utils.findRequiredViewAsType(source, R.id.drop_relative, "field 'dropRelative'", RelativeLayout.class);
    // Both task buttons are typed AppCompatButton. A plain TextView under these ids would fail the
    // type check.
    target.taskRejectTxt = Utils.findRequiredViewAsType(source, R.id.task_reject_txt, "field 'taskRejectTxt'", AppCompatButton.class);
    target.taskAcceptTxt = Utils.findRequiredViewAsType(source, R.id.task_accept_txt, "field 'taskAcceptTxt'", AppCompatButton.class);
    target.btmCompleteCard = Utils.findRequiredViewAsType(source, R.id.btm_complete_card, "field 'btmCompleteCard'", CardView.class);
    // The class check uses ShimmerRecyclerView itself, so a plain RecyclerView under this id would
    // throw.
    target.taskFoodListRv = Utils.findRequiredViewAsType(source, R.id.task_food_list_rv1, "field 'taskFoodListRv'", ShimmerRecyclerView.class);
  }

  /**
   * Releases the activity's view references. Any activity code that runs after this sees null
   * fields.
   */
  @Override
  public void unbind() {
    ActivityViewOrderDetail target = this.target;
    // A second call finds target null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target before the fields is what makes the guard above trip on any later
    // call.
    this.target = null;

    // Nulling every field drops the activity's hold on the views. Anything that reads them after
    // unbind, such as a late callback, gets null.
    target.mapView = null;
    target.btmStatusUpdateTxt = null;
    target.toolbar = null;
    target.appbarLay = null;
    target.btmOrderIdTxt = null;
    target.btm_reject_txt = null;
    target.btmOrderTimeTxt = null;
    target.orderIdRelative = null;
    target.btmPickupCallImg = null;
    target.btmPickupGpsImg = null;
    target.btmPickupHotelImg = null;
    target.btmPickupHotelTxt = null;
    target.btmPickupLocationTxt = null;
    target.btmDeliveryCallImg = null;
    target.btmDeliveryGpsImg = null;
    target.btmDeliveryHotelImg = null;
    target.btmDeliveryHotelTxt = null;
    target.btmDeliveryLocationTxt = null;
    target.itemTotalAmountTxt = null;
    target.offerDiscountAmountTxt = null;
    target.packagingChargeAmountTxt = null;
    target.gstAmountTxt = null;
    target.deliveryChargeAmountTxt = null;
    target.totalToPayAmountTxt = null;
    target.trackScootorImg = null;
    target.trackHotelImg = null;
    target.trackCookingImg = null;
    target.trackPackingImg = null;
    target.trackWalletImg = null;
    target.btmAcceptRejectBtnLinear = null;
    target.pickupRelative = null;
    target.dropRelative = null;
    target.taskRejectTxt = null;
    target.taskAcceptTxt = null;
    target.btmCompleteCard = null;
    target.taskFoodListRv = null;
  }
}
