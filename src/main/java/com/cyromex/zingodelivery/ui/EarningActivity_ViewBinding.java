/*
 * Binds EarningActivity's views for the view-injection library. The constructor looks up the tab
 * layout and view pager in the given source view, failing if either is missing or has the wrong
 * type, and stores them in the target's fields.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;
import com.google.android.material.tabs.TabLayout;

public class EarningActivity_ViewBinding implements Unbinder {
  private EarningActivity target;

  @UiThread
  public EarningActivity_ViewBinding(EarningActivity target, View source) {
    this.target = target;

    target.titleTabs = Utils.findRequiredViewAsType(source, R.id.titleTabs, "field 'titleTabs'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EarningActivity target = this.target;
    // The target reference is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTabs = null;
    target.viewPager = null;
  }
}
