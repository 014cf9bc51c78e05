/*
 * Small helpers shared by the screens; shortToast shows a message briefly.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;
import android.widget.Toast;

public final class CommonFunctions {
    private CommonFunctions() { }

    public static void shortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
