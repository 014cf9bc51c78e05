/*
 * Wires an ActivityLogin's view fields and click handlers to the views found under a root view,
 * and later clears them. The constructor looks up each required view by id, casts it to the
 * field's type and stores it on the target. The sign-in button and the support view both send
 * clicks through a debouncing listener to the target's single onViewClicked. The two clicked views
 * are kept in fields so that unbind can detach their listeners, and unbind may run only once.
 */
package com.cyromex.zingodelivery.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyromex.zingodelivery.R;

/**
 * ActivityLogin_ViewBinding class implements Unbinder
 * Binds views from activity login java class to reduce the code beget to findViewById()
 */

public class ActivityLogin_ViewBinding implements Unbinder {
    private ActivityLogin target;

    private View view2131362517;

    private View view2131362663;

    public ActivityLogin_ViewBinding(ActivityLogin target) {
        // Uses the window's decor view as the root, so every id is searched across the whole
        // activity window.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityLogin_ViewBinding(final ActivityLogin target, View source) {
        this.target = target;

        View view;
        target.loginMailEdt = Utils.findRequiredViewAsType(source, R.id.login_mail_edt, "field 'loginMailEdt'", EditText.class);
        target.loginPswdEdt = Utils.findRequiredViewAsType(source, R.id.login_pass, "field 'loginPswdEdt'", EditText.class);
        view = Utils.findRequiredView(source, R.id.log_but, "field 'loginTxt' and method 'onViewClicked'");
        target.loginTxt = Utils.castView(view, R.id.log_but, "field 'loginTxt'", AppCompatButton.class);
        // Kept so that unbind can remove this listener after the target reference has been
        // dropped.
        view2131362517 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.loginProgress = Utils.findRequiredViewAsType(source, R.id.login_progress, "field 'loginProgress'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.login_support, "method 'onViewClicked'");
        view2131362663 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ActivityLogin target = this.target;
        // A second call finds target already null and throws, so each binding can be unbound only
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.loginMailEdt = null;
        target.loginPswdEdt = null;
        target.loginTxt = null;
        target.loginProgress = null;

        view2131362517.setOnClickListener(null);
        view2131362517 = null;

        view2131362663.setOnClickListener(null);
        view2131362663 = null;
    }
}
