/*
 * Stateless helpers shared by fragments for screen chrome: a header avatar showing the signed-in
 * user's initials, avatar and toolbar-navigation taps that switch the hosting DrawerActivity to
 * its profile tab, and opening web pages in an external app.
 */
package com.cyromex.zingodelivery.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cyromex.zingodelivery.Common.LuceMissionPresentation;
import com.cyromex.zingodelivery.Common.SessionManager;
import com.cyromex.zingodelivery.DrawerActivity;
import com.cyromex.zingodelivery.R;

import java.util.HashMap;

public final class LuceScreen {

    private LuceScreen() {
    }

    public static void header(Fragment fragment, View root) {
        TextView avatar = root.findViewById(R.id.luce_section_avatar);
        // Layouts without the avatar are left untouched, so header can be called from any
        // fragment.
        if (avatar == null) {
            return;
        }
        HashMap<String, String> user = new SessionManager(fragment.requireContext()).getUserDetails();
        avatar.setText(LuceMissionPresentation.initials(user.get("user_name")));
        avatar.setOnClickListener(v -> profile(fragment));
    }

    public static void backToProfile(Fragment fragment, View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> profile(fragment));
        }
    }

    public static void profile(Fragment fragment) {
        // Does nothing when the fragment is detached or hosted elsewhere, because getActivity is
        // then null or not a DrawerActivity.
        if (fragment.getActivity() instanceof DrawerActivity) {
            ((DrawerActivity) fragment.getActivity()).selectLuceTab(R.id.action_profile);
        }
    }

    public static void help(Fragment fragment) {
        website(fragment, "https://company.example/contatti");
    }

    public static void website(Fragment fragment, String url) {
        // Skips detached fragments, for which startActivity and requireContext would throw.
        if (!fragment.isAdded()) {
            return;
        }
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.requireContext(), "Nessun browser disponibile", Toast.LENGTH_SHORT).show();
        }
    }
}
