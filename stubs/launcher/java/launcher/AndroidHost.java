/*
 * What Android does around the app that Robolectric leaves out, for the launcher and the tests:
 * an activity it starts is created, resumed, made visible and given window focus; the renderer
 * draws the window's views each frame and then commits the frame, which runs the frame-commit
 * callbacks the app registered; and each activity or service the app asks for is started in turn.
 * The VM also names itself as Android's does, by which libraries such as Retrofit find the
 * platform they run on and deliver their callbacks on the main thread. Before the first activity
 * of an application, its process starts on an online device, with the content providers its
 * manifest declares (such as Picasso's, which hands Picasso.get() its context, and Firebase's init
 * provider). The user answers the system's permission dialog by allowing. An SMS the phone
 * receives reaches the app as Android hands it over: an SMS_RECEIVED broadcast of raw SMS-DELIVER
 * PDUs, delivered only to an app holding RECEIVE_SMS.
 */
package launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.Application;
import android.content.ContentProvider;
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

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AndroidHost {
    private static Activity current;
    private static Bitmap frame;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application providersOf;

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AndroidHost() {}

    /** Starts an activity as the system would: its first frame is drawn, then its window gets focus. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        startProcess();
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

    /**
     * Runs the app, starting each activity and service it asks for and ending each service it
     * stops, and returns the activity in front.
     */
    public static Activity follow(Duration time) throws ClassNotFoundException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (long spent = 0; spent < time.toMillis(); spent += 100) {
            run(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                spent = 0;
            }
            Intent service = app.getNextStartedService();
            if (service != null && service.getComponent() != null) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                }
                services.get(name).withIntent(service).startCommand(0, services.size());
            }
            Intent stopped = app.getNextStoppedService();
            if (stopped != null && stopped.getComponent() != null && services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
            }
            services.values().removeIf(controller -> {
                if (!Shadows.shadowOf(controller.get()).isStoppedBySelf()) return false;
                controller.destroy();
                return true;
            });
        }
        return current;
    }

    /** The user allows, in the system's dialog, the permissions the activity last asked for. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    /** The phone receives an SMS from the international number from (digits only) with text. */
    public static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service centre, SMS-DELIVER, then the sender as an international number in swapped
        // semi-octets, protocol 0, UCS-2 text, a time stamp, and the text's length and bytes.
        pdu.writeBytes(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x91});
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        run(Duration.ofMillis(100));
    }

    /**
     * The app's process starts, once per application: the device is online, its network up and
     * validated, and the content providers the manifest declares are created.
     */
    public static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == providersOf) return;
        providersOf = app;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                // FileProvider keeps its paths in a static cache, which outlives this application
                // under Robolectric; left uncreated, it reads them when first asked for a uri.
                if (info.name.equals(FileProvider.class.getName())) continue;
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
