/*
 * Draws map marker icons as bitmaps sized in dp. Pickup and delivery pins are lettered circles
 * built by labelled, on the primary or action colour. The rider is a three-circle dot. Each call
 * allocates a new bitmap, and labelled is public for callers that need the raw bitmap.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.cyromex.zingodelivery.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/** Builds bitmap map pins for pickup, delivery and rider positions. */
public final class LuceMapMarkers {
    private LuceMapMarkers() { }

    public static BitmapDescriptor pickup(Context context) {
        return BitmapDescriptorFactory.fromBitmap(labelled(context, "R",
                ContextCompat.getColor(context, R.color.luce_primary)));
    }

    public static BitmapDescriptor delivery(Context context) {
        return BitmapDescriptorFactory.fromBitmap(labelled(context, "C",
                ContextCompat.getColor(context, R.color.luce_action)));
    }

    public static BitmapDescriptor rider(Context context) {
        // An 18dp square holds three concentric circles with radii of half the size, 3dp less and
        // 5dp less. They are drawn outermost first, so each covers the middle of the one before;
        // at density 2 that is 36 px with radii 18, 12 and 8.
        int size = dp(context, 18);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x332F7DE1);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(context, 3), paint);
        paint.setColor(ContextCompat.getColor(context, R.color.luce_rider_dot));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(context, 5), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Bitmap labelled(Context context, String label, int background) {
        // The background circle sits inside a 2dp white rim; at density 2 the bitmap is 56 px,
        // with radius 28 and inner radius 24. Labels longer than one character use 11dp text
        // instead of 13dp.
        int size = dp(context, 28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(background);
        canvas.drawCircle(radius, radius, radius - dp(context, 2), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(dp(context, label.length() > 1 ? 11 : 13));
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // far enough to centre the glyphs vertically on the circle.
        float baseline = radius - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(label, radius, baseline, paint);
        return bitmap;
    }

    /**
     * Converts dp to whole pixels by rounding; for example, 5 at density 2.75 gives 13.75, which
     * rounds to 14.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
