/*
 * Binds the order history screen's toolbar, two shimmer lists and two linear layouts to
 * OrderHistoryActivity fields by view id, and nulls them again on unbind. Each lookup throws if a
 * view is missing or has the wrong type.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.cyromex.zingodelivery.R;

public class OrderHistoryActivity_ViewBinding implements Unbinder {
  private OrderHistoryActivity target;

  public OrderHistoryActivity_ViewBinding(OrderHistoryActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must be set
    // before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public OrderHistoryActivity_ViewBinding(OrderHistoryActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recylerUpcoming = Utils.findRequiredViewAsType(source, R.id.recyler_upcoming, "field 'recylerUpcoming'", ShimmerRecyclerView.class);
    target.recyclerPast = Utils.findRequiredViewAsType(source, R.id.recycler_past, "field 'recyclerPast'", ShimmerRecyclerView.class);
    target.upcomingLay = Utils.findRequiredViewAsType(source, R.id.upcoming_lay, "field 'upcomingLay'", LinearLayout.class);
    target.pastLay = Utils.findRequiredViewAsType(source, R.id.past_lay, "field 'pastLay'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OrderHistoryActivity target = this.target;
    // A second unbind throws instead of repeating silently. The target reference is dropped before
    // the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recylerUpcoming = null;
    target.recyclerPast = null;
    target.upcomingLay = null;
    target.pastLay = null;
  }
}
