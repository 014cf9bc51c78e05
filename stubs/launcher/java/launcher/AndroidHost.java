/*
 * What Android does around the app that Robolectric leaves out, for the launcher and the tests:
 * an activity it starts is created, resumed, made visible and given window focus; the renderer
 * draws the window's views each frame and then commits the frame, which runs the frame-commit
 * callbacks the app registered; and each activity the app asks for is started in turn. The VM
 * also names itself as Android's does, by which libraries such as Retrofit find the platform they
 * run on and deliver their callbacks on the main thread. Before the first activity of an
 * application, the content providers its manifest declares are created (such as Picasso's, which
 * hands Picasso.get() its context).
 */
package launcher;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

public final class AndroidHost {
    private static Activity current;
    private static Bitmap frame;
    private static Application providersOf;

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AndroidHost() {}

    /** Starts an activity as the system would: its first frame is drawn, then its window gets focus. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        installProviders();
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

    private static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == providersOf) return;
        providersOf = app;
        try {
            for (ProviderInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
