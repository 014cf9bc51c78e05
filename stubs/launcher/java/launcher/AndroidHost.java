/*
 * What Android does around the app that Robolectric leaves out, for the launcher and the tests:
 * an activity it starts is created, resumed, made visible and given window focus; the renderer
 * draws the window's views each frame and then commits the frame, which runs the frame-commit
 * callbacks the app registered; each activity the app asks for is started in turn; and the app's
 * process starts on an online device, with the content providers its manifest declares. The VM
 * also names itself as Android's does, by which libraries such as Retrofit find the platform they
 * run on and deliver their callbacks on the main thread.
 */
package launcher;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

public final class AndroidHost {
    private static Activity current;
    private static Bitmap frame;

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AndroidHost() {}

    /**
     * Starts the app's process as Android does on a phone with a working connection: the network
     * is up and validated, and the content providers the manifest declares are created
     * (Robolectric creates none; Firebase's init provider initialises FirebaseApp).
     */
    public static void startProcess() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class))
                    .create(info);
        }
    }

    /** Starts an activity as the system would: its first frame is drawn, then its window gets focus. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        run(Duration.ofMillis(50));
        return controller.windowFocusChanged(true).get();
    }

    /** Runs the main looper for the given time, committing the frames drawn meanwhile. */
    public static void run(Duration time) {
        for (long spent = 0; spent < time.toMillis(); spent += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (current != null) renderFrame(current.getWindow().getDecorView());
        }
    }

    /** Runs the app, starting each activity it asks for, and returns the one in front. */
    public static Activity follow(Duration time) throws ClassNotFoundException {
        for (long spent = 0; spent < time.toMillis(); spent += 100) {
            run(Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                spent = 0;
            }
        }
        return current;
    }

    private static void renderFrame(View window) {
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }
        ViewTreeObserver observer = window.getViewTreeObserver();
        try {
            Method capture = ViewTreeObserver.class.getDeclaredMethod("captureFrameCommitCallbacks");
            capture.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Runnable> callbacks = (List<Runnable>) capture.invoke(observer);
            if (callbacks != null) callbacks.forEach(Runnable::run);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
