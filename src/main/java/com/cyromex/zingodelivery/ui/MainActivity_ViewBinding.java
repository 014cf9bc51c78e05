/*
 * Binds MainActivity's view fields to an inflated layout and routes clicks on eight views to the
 * activity's onViewClicked, then undoes all of it in unbind. The constructor looks up each
 * required id under source, casts it to the field's type and stores it on the activity; clickable
 * views are also kept here so their listeners can be removed later. unbind nulls the activity
 * fields and detaches those listeners, and may run only once.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;
import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null, and a null value marks the binding as
   * already released.
   */
  private MainActivity target;

  /**
   * Views that received click listeners, held only so unbind can clear those listeners; ivDownView
   * has no matching activity field and is reachable only here.
   */
  private View btmPickupCallImgView;
  private View btmPickupGpsImgView;
  private View btmDeliveryCallImgView;
  private View btmDeliveryGpsImgView;
  private View btmStatusUpdateTxtView;
  private View btmRejectTxtView;
  private View btmAcceptTxtView;
  private View ivDownView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is found once as a plain View, then cast into the field,
    // so the field and the listener refer to the same object.
    View view;
    // Non-clickable fields are found and cast in one step; the quoted text is used only in the
    // error message.
    target.tv_noitem = Utils.findRequiredViewAsType(source, R.id.tv_noitem, "field 'tv_noitem'", TextView.class);
    target.lv_noitem = Utils.findRequiredViewAsType(source, R.id.lv_noitem, "field 'lv_noitem'", LinearLayout.class);
    target.tv_acceptstring = Utils.findRequiredViewAsType(source, R.id.tv_acceptstring, "field 'tv_acceptstring'", TextView.class);
    target.reswitch = Utils.findRequiredViewAsType(source, R.id.reswitch, "field 'reswitch'", SwitchCompat.class);
    target.tv_ridercnt = Utils.findRequiredViewAsType(source, R.id.tv_ridercnt, "field 'tv_ridercnt'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.btmStatusImg = Utils.findRequiredViewAsType(source, R.id.btm_status_img, "field 'btmStatusImg'", ImageView.class);
    target.btmStatusTxt = Utils.findRequiredViewAsType(source, R.id.btm_status_txt, "field 'btmStatusTxt'", AppCompatTextView.class);
    target.btmStatusRelative = Utils.findRequiredViewAsType(source, R.id.btm_status_relative, "field 'btmStatusRelative'", RelativeLayout.class);
    target.btmOrderIdTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_id_txt, "field 'btmOrderIdTxt'", AppCompatTextView.class);
    target.btmOrderTimeTxt = Utils.findRequiredViewAsType(source, R.id.btm_order_time_txt, "field 'btmOrderTimeTxt'", AppCompatTextView.class);
    target.orderIdRelative = Utils.findRequiredViewAsType(source, R.id.order_id_relative, "field 'orderIdRelative'", RelativeLayout.class);
    // The description names both the field and the method, so a missing view points to both places
    // that rely on it.
    view = Utils.findRequiredView(source, R.id.btm_pickup_call_img, "field 'btmPickupCallImg' and method 'onViewClicked'");
    target.btmPickupCallImg = Utils.castView(view, R.id.btm_pickup_call_img, "field 'btmPickupCallImg'", ImageView.class);
    btmPickupCallImgView = view;
    // The debouncing listener lets one click through and ignores further clicks until the main
    // thread has moved on, so a quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed on, so one activity method receives every click together with
        // its source view.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btm_pickup_gps_img, "field 'btmPickupGpsImg' and method 'onViewClicked'");
    target.btmPickupGpsImg = Utils.castView(view, R.id.btm_pickup_gps_img, "field 'btmPickupGpsImg'", ImageView.class);
    btmPickupGpsImgView = view;
    // Same lookup, cast and listener pattern as the pickup call icon, for the pickup GPS icon.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.btmPickupHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_img, "field 'btmPickupHotelImg'", ImageView.class);
    target.btmPickupHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_hotel_txt, "field 'btmPickupHotelTxt'", AppCompatTextView.class);
    target.btmPickupLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_pickup_location_txt, "field 'btmPickupLocationTxt'", AppCompatTextView.class);
    // The delivery call and GPS icons repeat the pattern, each stored in its own field here for
    // unbind.
    view = Utils.findRequiredView(source, R.id.btm_delivery_call_img, "field 'btmDeliveryCallImg' and method 'onViewClicked'");
    target.btmDeliveryCallImg = Utils.castView(view, R.id.btm_delivery_call_img, "field 'btmDeliveryCallImg'", ImageView.class);
    btmDeliveryCallImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btm_delivery_gps_img, "field 'btmDeliveryGpsImg' and method 'onViewClicked'");
    target.btmDeliveryGpsImg = Utils.castView(view, R.id.btm_delivery_gps_img, "field 'btmDeliveryGpsImg'", ImageView.class);
    btmDeliveryGpsImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.btmDeliveryHotelImg = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_img, "field 'btmDeliveryHotelImg'", ImageView.class);
    target.btmDeliveryHotelTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_hotel_txt, "field 'btmDeliveryHotelTxt'", AppCompatTextView.class);
    target.btmDeliveryLocationTxt = Utils.findRequiredViewAsType(source, R.id.btm_delivery_location_txt, "field 'btmDeliveryLocationTxt'", AppCompatTextView.class);
    target.btmAcceptRejectBtnLinear = Utils.findRequiredViewAsType(source, R.id.btm_accept_reject_btn_linear, "field 'btmAcceptRejectBtnLinear'", LinearLayout.class);
    target.btmCompleteCard = Utils.findRequiredViewAsType(source, R.id.btm_complete_card, "field 'btmCompleteCard'", CardView.class);
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet1, "field 'bottomSheet'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
    target.appBar = Utils.findRequiredViewAsType(source, R.id.appBar, "field 'appBar'", AppBarLayout.class);
    target.tv_ridername = Utils.findRequiredViewAsType(source, R.id.tv_ridername, "field 'tv_ridername'", TextView.class);
    target.lv_gps = Utils.findRequiredViewAsType(source, R.id.lv_gps, "field 'lv_gps'", LinearLayout.class);
    target.workOnProcessLinear = Utils.findRequiredViewAsType(source, R.id.work_on_process_linear, "field 'workOnProcessLinear'", LinearLayout.class);
    target.lv_orders = Utils.findRequiredViewAsType(source, R.id.lv_orders, "field 'lv_orders'", LinearLayout.class);
    target.rv_ongoingorders = Utils.findRequiredViewAsType(source, R.id.rv_ongoingorders, "field 'rv_ongoingorders'", RecyclerView.class);
    target.rv_completedorders = Utils.findRequiredViewAsType(source, R.id.rv_completedorders, "field 'rv_completedorders'", RecyclerView.class);
    // The view under segmentedButtonGroup is cast to LuceMissionFilters, so the layout must
    // declare that custom view or binding throws.
    target.segmentedButtonGroup = Utils.findRequiredViewAsType(source, R.id.segmentedButtonGroup, "field 'segmentedButtonGroup'", LuceMissionFilters.class);
    view = Utils.findRequiredView(source, R.id.btm_status_update_txt, "field 'btmStatusUpdateTxt' and method 'onViewClicked'");
    target.btmStatusUpdateTxt = Utils.castView(view, R.id.btm_status_update_txt, "field 'btmStatusUpdateTxt'", AppCompatTextView.class);
    btmStatusUpdateTxtView = view;
    // Status-update clicks go to the same onViewClicked handler as the icons.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.pickupRelative = Utils.findRequiredViewAsType(source, R.id.pickup_relative, "field 'pickupRelative'", RelativeLayout.class);
    target.dropRelative = Utils.findRequiredViewAsType(source, R.id.drop_relative, "field 'dropRelative'", RelativeLayout.class);
    // The view under btm_reject is cast to AppCompatButton, as is btm_accept_txt below, so both
    // ids must be buttons in the layout.
    view = Utils.findRequiredView(source, R.id.btm_reject, "field 'btmRejectTxt' and method 'onViewClicked'");
    target.btmRejectTxt = Utils.castView(view, R.id.btm_reject, "field 'btmRejectTxt'", AppCompatButton.class);
    btmRejectTxtView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btm_accept_txt, "field 'btmAcceptTxt' and method 'onViewClicked'");
    target.btmAcceptTxt = Utils.castView(view, R.id.btm_accept_txt, "field 'btmAcceptTxt'", AppCompatButton.class);
    btmAcceptTxtView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // iv_down is bound only for its click, with no activity field, so its description names just
    // the method.
    view = Utils.findRequiredView(source, R.id.iv_down, "method 'onViewClicked'");
    ivDownView = view;
    // This listener is the only reference the binding keeps to iv_down, and unbind releases it
    // through ivDownView.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second call throws because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets, so even if a later step throws, the binding is already
    // marked released.
    this.target = null;

    // Nulling every activity field drops its references to the layout's views; any later use of a
    // field reads null instead of a detached view.
    target.tv_noitem = null;
    target.lv_noitem = null;
    target.tv_acceptstring = null;
    target.reswitch = null;
    target.tv_ridercnt = null;
    target.toolbar = null;
    target.btmStatusImg = null;
    target.btmStatusTxt = null;
    target.btmStatusRelative = null;
    target.btmOrderIdTxt = null;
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
    target.btmAcceptRejectBtnLinear = null;
    target.btmCompleteCard = null;
    target.bottomSheet = null;
    target.drawerLayout = null;
    target.mapView = null;
    target.appBar = null;
    target.tv_ridername = null;
    target.lv_gps = null;
    target.workOnProcessLinear = null;
    target.lv_orders = null;
    target.rv_ongoingorders = null;
    target.rv_completedorders = null;
    target.segmentedButtonGroup = null;
    target.btmStatusUpdateTxt = null;
    target.pickupRelative = null;
    target.dropRelative = null;
    target.btmRejectTxt = null;
    target.btmAcceptTxt = null;

    // Each anonymous listener captured the activity, so leaving it on a view would keep the
    // activity reachable and still deliver clicks to it after unbind.
    btmPickupCallImgView.setOnClickListener(null);
    btmPickupCallImgView = null;
    btmPickupGpsImgView.setOnClickListener(null);
    btmPickupGpsImgView = null;
    btmDeliveryCallImgView.setOnClickListener(null);
    btmDeliveryCallImgView = null;
    btmDeliveryGpsImgView.setOnClickListener(null);
    btmDeliveryGpsImgView = null;
    btmStatusUpdateTxtView.setOnClickListener(null);
    btmStatusUpdateTxtView = null;
    btmRejectTxtView.setOnClickListener(null);
    btmRejectTxtView = null;
    btmAcceptTxtView.setOnClickListener(null);
    btmAcceptTxtView = null;
    // ivDownView is released last; since the activity holds no field for it, this is the only
    // place its listener is removed.
    ivDownView.setOnClickListener(null);
    ivDownView = null;
  }
}
