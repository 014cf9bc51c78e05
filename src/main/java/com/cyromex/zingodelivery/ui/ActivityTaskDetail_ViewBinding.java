/*
 * Binds the task-detail screen's widgets to fields of an ActivityTaskDetail through ButterKnife,
 * and later releases them. The constructor looks up each required view by resource id inside a
 * root view, casts it to the field's declared type and stores it on the target. Five of those
 * views also get a debounced click listener that forwards every tap to the activity's single
 * onViewClicked(View) method. unbind() reverses all of this once: it nulls every field, detaches
 * the five listeners and marks the binding as spent, so a second call throws.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Holds the bound activity plus the five clickable views, because unbind() needs both to undo what
 * the constructor did.
 */
public class ActivityTaskDetail_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind(); unbind() tests it for null to tell
   * whether the bindings were already cleared.
   */
  private ActivityTaskDetail target;

  /**
   * This and the next four fields each keep one view that received a click listener, so unbind()
   * can remove that listener even after the matching target field has been set to null.
   */
  private View view7f0900b2;

  private View view7f0900a3;

  private View view7f090099;

  private View view7f0903a5;

  private View view7f0903a2;

  /**
   * Uses the window's decor view as the search root, so ids are looked up across the whole window;
   * the activity's content view must already be set, or the required lookups below will not find
   * their views.
   */
  public ActivityTaskDetail_ViewBinding(ActivityTaskDetail target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup here is required: a missing id or a view of the wrong class fails with an
   * exception, and the quoted description names the field in that message, so a layout change that
   * drops or retypes a view stops the binding at this point.
   */
  public ActivityTaskDetail_ViewBinding(final ActivityTaskDetail target, View source) {
    this.target = target;

    View view;
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    // Found first as a plain View, because the same instance is needed both as the typed field and
    // as the receiver of the click listener; the description names both uses for error messages.
    view = Utils.findRequiredView(source, R.id.btm_status_update_txt, "field 'btmStatusUpdateTxt' and method 'onViewClicked'");
    target.btmStatusUpdateTxt = Utils.castView(view, R.id.btm_status_update_txt, "field 'btmStatusUpdateTxt'", AppCompatButton.class);
    // Kept so that unbind() can clear exactly this view's listener.
    view7f0900b2 = view;
    // The debouncing listener drops rapid repeat taps, then hands the view to the activity;
    // onViewClicked must tell the five sources apart by the view it receives, since all of them
    // call the same method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // From here on most views are only looked up and cast, with no listener, so they show data or
    // are toggled by the activity.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appbarLay = Utils.findRequiredViewAsType(source, R.id.appbar_lay, "field 'appbarLay'", AppBarLayout.class);
    target.btmOrderIdTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_id_txt, "field 'btmOrderIdTxt'", AppCompatTextView.class);
    // btm_reject_txt is bound as a field only; clicks on it reach the activity only if the
    // activity sets its own listener.
    target.btm_reject_txt = Utils.findRequiredViewAsType(source, R.id.btm_reject_txt, "field 'btm_reject_txt'", AppCompatButton.class);
    target.tv_navigate = Utils.findRequiredViewAsType(source, R.id.tv_navigate, "field 'tv_navigate'", AppCompatTextView.class);
    target.tv_vieworder = Utils.findRequiredViewAsType(source, R.id.tv_viewOrder, "field 'tv_vieworder'", AppCompatTextView.class);
    target.btmOrderTimeTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_time_txt, "field 'btmOrderTimeTxt'", AppCompatTextView.class);
    target.orderIdRelative = Utils.findRequiredViewAsType(source, R.id.order_id_relative, "field 'orderIdRelative'", RelativeLayout.class);
    // The pickup call image follows the same pattern as the status button: typed field, stored
    // reference and a listener that routes to onViewClicked.
    view = Utils.findRequiredView(source, R.id.btm_pickup_call_img, "field 'btmPickupCallImg' and method 'onViewClicked'");
    target.btmPickupCallImg = Utils.castView(view, R.id.btm_pickup_call_img, "field 'btmPickupCallImg'", ImageView.class);
    view7f0900a3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.btmPickupGpsImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_gps_img, "field 'btmPickupGpsImg'", ImageView.class);
    target.btmPickupHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_img, "field 'btmPickupHotelImg'", ImageView.class);
    target.btmPickupHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_txt, "field 'btmPickupHotelTxt'", AppCompatTextView.class);
    target.btmPickupLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_location_txt, "field 'btmPickupLocationTxt'", AppCompatTextView.class);
    // The delivery-side call image is wired the same way, so pickup and delivery calls arrive
    // through one method and differ only by view.
    view = Utils.findRequiredView(source, R.id.btm_delivery_call_img, "field 'btmDeliveryCallImg' and method 'onViewClicked'");
    target.btmDeliveryCallImg = Utils.castView(view, R.id.btm_delivery_call_img, "field 'btmDeliveryCallImg'", ImageView.class);
    view7f090099 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.btmDeliveryGpsImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_gps_img, "field 'btmDeliveryGpsImg'", ImageView.class);
    target.btmDeliveryHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_img, "field 'btmDeliveryHotelImg'", ImageView.class);
    target.btmDeliveryHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_txt, "field 'btmDeliveryHotelTxt'", AppCompatTextView.class);
    target.btmDeliveryLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_location_txt, "field 'btmDeliveryLocationTxt'", AppCompatTextView.class);
    // These text views hold the bill breakdown (items, discount, packaging, tax, delivery, total);
    // binding only finds them, and filling them is left to the activity.
    target.itemTotalAmountTxt = Utils.findRequiredViewAsType(source, R.id.item_total_amount_txt, "field 'itemTotalAmountTxt'", TextView.class);
    target.offerDiscountAmountTxt = Utils.findRequiredViewAsType(source, R.id.offer_discount_amount_txt, "field 'offerDiscountAmountTxt'", TextView.class);
    target.packagingChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.packaging_charge_amount_txt, "field 'packagingChargeAmountTxt'", TextView.class);
    target.gstAmountTxt = Utils.findRequiredViewAsType(source, R.id.gst_amount_txt, "field 'gstAmountTxt'", TextView.class);
    target.tv_paymode = Utils.findRequiredViewAsType(source, R.id.tv_paymode, "field 'tv_paymode'", TextView.class);
    target.lv_attach = Utils.findRequiredViewAsType(source, R.id.lv_attach, "field 'lv_attach'", LinearLayout.class);
    target.tv_attach = Utils.findRequiredViewAsType(source, R.id.tv_attach, "field 'tv_attach'", TextView.class);
    target.tv_pack = Utils.findRequiredViewAsType(source, R.id.tv_pack, "field 'tv_pack'", TextView.class);
    target.tvSchedule = Utils.findRequiredViewAsType(source, R.id.tv_schedule, "field 'tvSchedule'", TextView.class);
    target.tvCompensation = Utils.findRequiredViewAsType(source, R.id.tv_compensation, "field 'tvCompensation'", TextView.class);
    target.lvInstruction = Utils.findRequiredViewAsType(source, R.id.lv_instruction, "field 'lvInstruction'", LinearLayout.class);
    target.tvInstruction = Utils.findRequiredViewAsType(source, R.id.tv_instruction, "field 'tvInstruction'", TextView.class);
    target.deliveryChargeAmountTxt = Utils.findRequiredViewAsType(source, R.id.delivery_charge_amount_txt, "field 'deliveryChargeAmountTxt'", TextView.class);
    target.totalToPayAmountTxt = Utils.findRequiredViewAsType(source, R.id.total_to_pay_amount_txt, "field 'totalToPayAmountTxt'", TextView.class);
    target.trackScootorImg = Utils.findRequiredViewAsType(source, R.id.track_scootor_img, "field 'trackScootorImg'", ImageView.class);
    target.trackHotelImg = Utils.findRequiredViewAsType(source, R.id.track_hotel_img, "field 'trackHotelImg'", ImageView.class);
    target.trackCookingImg = Utils.findRequiredViewAsType(source, R.id.track_cooking_img, "field 'trackCookingImg'", ImageView.class);
    target.trackPackingImg = Utils.findRequiredViewAsType(source, R.id.track_packing_img, "field 'trackPackingImg'", ImageView.class);
    target.trackWalletImg = Utils.findRequiredViewAsType(source, R.id.track_wallet_img, "field 'trackWalletImg'", ImageView.class);
    target.iv_down = Utils.findRequiredViewAsType(source, R.id.iv_down, "field 'iv_down'", ImageView.class);
    // The container id ends in "1" while the field name does not; the lookup uses the id exactly
    // as written in the layout.
    target.btmAcceptRejectBtnLinear = Utils.findRequiredViewAsType(source, R.id.btm_accept_reject_btn_linear1, "field 'btmAcceptRejectBtnLinear'", LinearLayout.class);
    target.lv_pickdrop = Utils.findRequiredViewAsType(source, R.id.lv_pickdrop, "field 'lv_pickdrop'", LinearLayout.class);
    target.pickupRelative = Utils.findRequiredViewAsType(source, R.id.pickup_relative, "field 'pickupRelative'", RelativeLayout.class);
    target.dropRelative = Utils.findRequiredViewAsType(source, R.id.drop_relative, "field 'dropRelative'", RelativeLayout.class);
    // Task reject and task accept, next, are the last two click sources and also route to
    // onViewClicked.
    view = Utils.findRequiredView(source, R.id.task_reject_txt, "field 'taskRejectTxt' and method 'onViewClicked'");
    target.taskRejectTxt = Utils.castView(view, R.id.task_reject_txt, "field 'taskRejectTxt'", AppCompatButton.class);
    view7f0903a5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.task_accept_txt, "field 'taskAcceptTxt' and method 'onViewClicked'");
    target.taskAcceptTxt = Utils.castView(view, R.id.task_accept_txt, "field 'taskAcceptTxt'", AppCompatButton.class);
    view7f0903a2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.pBar = Utils.findRequiredViewAsType(source, R.id.pBar, "field 'pBar'", ProgressBar.class);
    target.btmCompleteCard = Utils.findRequiredViewAsType(source, R.id.btm_complete_card, "field 'btmCompleteCard'", CardView.class);
    // Typed as ShimmerRecyclerView, so the layout must declare that class for this id or the cast
    // fails.
    target.taskFoodListRv = Utils.findRequiredViewAsType(source, R.id.task_food_list_rv, "field 'taskFoodListRv'", ShimmerRecyclerView.class);
    target.tv_attachtext = Utils.findRequiredViewAsType(source, R.id.tv_attachtext, "field 'tv_attachtext'", TextView.class);
    target.customerOrderReferenceView = Utils.findRequiredViewAsType(source, R.id.luce_customer_order_reference, "field 'customerOrderReferenceView'", TextView.class);
    target.layoutBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'layoutBottomSheet'", LinearLayout.class);
  }

  /**
   * Call once, when the activity no longer needs its views; afterwards every bound field on the
   * activity is null, so later code that touches them gets a NullPointerException.
   */
  @Override
  public void unbind() {
    ActivityTaskDetail target = this.target;
    // A second call ends here with an exception instead of clearing things twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so the binding counts as spent even if a later step
    // throws.
    this.target = null;

    // Nulling every field drops the activity's references to the view tree, including the map view
    // and the list.
    target.mapView = null;
    target.btmStatusUpdateTxt = null;
    target.toolbar = null;
    target.appbarLay = null;
    target.btmOrderIdTxt = null;
    target.btm_reject_txt = null;
    target.tv_navigate = null;
    target.tv_vieworder = null;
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
    target.tv_paymode = null;
    target.lv_attach = null;
    target.tv_attach = null;
    target.tv_pack = null;
    target.tvSchedule = null;
    target.tvCompensation = null;
    target.lvInstruction = null;
    target.tvInstruction = null;
    target.deliveryChargeAmountTxt = null;
    target.totalToPayAmountTxt = null;
    target.trackScootorImg = null;
    target.trackHotelImg = null;
    target.trackCookingImg = null;
    target.trackPackingImg = null;
    target.trackWalletImg = null;
    target.iv_down = null;
    target.btmAcceptRejectBtnLinear = null;
    target.lv_pickdrop = null;
    target.pickupRelative = null;
    target.dropRelative = null;
    target.taskRejectTxt = null;
    target.taskAcceptTxt = null;
    target.pBar = null;
    target.btmCompleteCard = null;
    target.taskFoodListRv = null;
    target.tv_attachtext = null;
    target.customerOrderReferenceView = null;
    target.layoutBottomSheet = null;

    // Removing each stored view's listener breaks the link from the view back to the anonymous
    // listener, which captured the activity, and then the stored reference is dropped too.
    view7f0900b2.setOnClickListener(null);
    view7f0900b2 = null;
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;
    view7f090099.setOnClickListener(null);
    view7f090099 = null;
    view7f0903a5.setOnClickListener(null);
    view7f0903a5 = null;
    view7f0903a2.setOnClickListener(null);
    view7f0903a2 = null;
  }
}
