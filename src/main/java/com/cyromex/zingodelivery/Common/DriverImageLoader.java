/*
 * Loads a driver avatar into an ImageView through one shared Picasso instance whose downloader
 * uses DriverImageHttpClient with the same URL policy. The default avatar is shown first and stays
 * when the path is rejected or loading fails.
 */
package com.cyromex.zingodelivery.Common;

import android.content.Context;
import android.widget.ImageView;

import com.cyromex.zingodelivery.Common.webService.DriverImageHttpClient;
import com.cyromex.zingodelivery.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.Collections;

public final class DriverImageLoader {
    private static final DriverImageUrlPolicy POLICY =
            new DriverImageUrlPolicy("https://api.courier.example/api/providerApi/", false,
                    Collections.<String>emptySet());
    private static volatile Picasso engine;

    private DriverImageLoader() {}

    /**
     * Synchronized lazy creation, so only one instance is built; load reads the volatile field
     * without the lock.
     */
    private static synchronized Picasso engine(Context context) {
        if (engine == null) {
            engine = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(
                            DriverImageHttpClient.create(POLICY)))
                    .build();
        }
        return engine;
    }

    public static void load(ImageView target, String path) {
        if (target == null) return;
        Picasso current = engine;
        // Cancels any earlier request for this view, such as from a recycled row, without creating
        // the engine just to do so.
        if (current != null) current.cancelRequest(target);
        target.setImageResource(R.drawable.ic_circle_user);
        String url = POLICY.qualify(path);
        if (url == null) return;
        engine(target.getContext()).load(url)
                .placeholder(R.drawable.ic_circle_user)
                .error(R.drawable.ic_circle_user)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(target);
    }
}
