/*
 * What Android does around the app that Robolectric leaves out, for the launcher and the tests:
 * an activity it starts is created, resumed, made visible and given window focus, and the started
 * activities make a task as Android's does (the one behind is paused and stopped, and comes back
 * when the one in front finishes; the intent's task flags are honoured); an intent that no activity
 * of the app handles, meant for another app, is printed, and the app stays in front; the renderer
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
import android.content.ComponentName;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AndroidHost {
    /** The task's activities, the one in front first, and the one that is resumed. */
    private static final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
    private static ActivityController<? extends Activity> resumed;
    private static Bitmap frame;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application providersOf;

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    private AndroidHost() {}

    /**
     * Starts an activity as the system would: the one in front is paused, the new one is created
     * and resumed, its first frame is drawn and its window gets focus, and the one behind is
     * stopped (destroyed if it is finishing). CLEAR_TASK with NEW_TASK empties the task first;
     * CLEAR_TOP ends the activities above the nearest one of the same class and, with SINGLE_TOP,
     * hands that one the intent through onNewIntent instead of starting another.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        startProcess();
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!task.isEmpty()) end(task.peek());
        }
        ActivityController<? extends Activity> same = task.stream()
                .filter(controller -> controller.get().getClass() == type).findFirst().orElse(null);
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && same != null) {
            boolean inFront = task.peek() == same;
            while (task.peek() != same) end(task.peek());
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                resumed = (inFront ? same.pause() : same.restart()).newIntent(intent).resume();
                run(Duration.ofMillis(50));
                return (T) same.windowFocusChanged(true).get();
            }
            end(same);
        }
        ActivityController<? extends Activity> behind = resumed;
        if (behind != null) behind.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (behind != null) {
            behind.stop();
            if (behind.get().isFinishing()) {
                behind.destroy();
                task.remove(behind);
            }
        }
        resumed = controller;
        task.push(controller);
        run(Duration.ofMillis(50));
        return controller.windowFocusChanged(true).get();
    }

    /** Finishes and destroys an activity of the task, pausing and stopping it first if it is resumed. */
    private static void end(ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing()) controller.get().finish();
        if (controller == resumed) {
            controller.pause().stop();
            resumed = null;
        }
        controller.destroy();
        task.remove(controller);
    }

    /**
     * Destroys the activities that finished; when the one in front did, the one now in front is
     * restarted and resumed and gets window focus.
     */
    private static void settle() {
        ActivityController<? extends Activity> front = task.peek();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(task)) {
            if (controller.get().isFinishing()) end(controller);
        }
        if (task.peek() != front && task.peek() != null) resumed = task.peek().restart().resume().windowFocusChanged(true);
    }

    /** Runs the main looper for the given time, committing the frames drawn meanwhile. */
    public static void run(Duration time) {
        for (long spent = 0; spent < time.toMillis(); spent += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!task.isEmpty()) renderFrame(task.peek().get().getWindow().getDecorView());
        }
    }

    /**
     * Runs the app, starting each activity and service it asks for, ending each activity that
     * finishes and each service it stops, and returns the activity in front (null once the last
     * one has finished: the app has closed).
     */
    public static Activity follow(Duration time) throws ClassNotFoundException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (long spent = 0; spent < time.toMillis(); spent += 100) {
            run(Duration.ofMillis(100));
            Intent next = app.getNextStartedActivity();
            ComponentName target = next == null ? null
                    : next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (target != null && target.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(Class.forName(target.getClassName()).asSubclass(Activity.class), next);
                spent = 0;
            } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                System.out.println("Intent for another app: action " + next.getAction() + ", data "
                        + next.getData() + ", type " + next.getType());
            }
            settle();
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
        return task.isEmpty() ? null : task.peek().get();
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
        task.clear();
        resumed = null;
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
