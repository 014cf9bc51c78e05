/*
 * Starts the app under Robolectric and does the host's part, no more: Robolectric creates the
 * application from the manifest, AndroidHost starts the app's process (network, content
 * providers), the launcher then opens ActivitySplash as Android's launcher would and lets the app
 * run and route itself through AndroidHost, and finally prints which screen is showing with the
 * text it shows (and a showing dialog's) and saves a PNG of it (system property launcher.png,
 * default target/screen.png). Arguments are what a user then does, in order, each followed by the
 * app running for a while: "type ID TEXT" fills a field, "click ID" taps a view (when no id has
 * that name, the first shown and enabled view showing exactly that text, or its nearest clickable
 * parent), "scroll LIST ID" swipes a list (down, then up) until the view ID shows whole among its
 * rows (a list binds only the rows on screen, so a row's views exist only while it shows), "back"
 * presses back (the screen behind comes back when the one in front finishes; when the last one
 * does, the app has closed and the launcher stops), "answer positive|negative|neutral" taps a
 * button of the dialog in front, "wait MILLIS"
 * waits longer, "show" prints the screen at that point (ID: a view's id name); as the device and
 * its user would, "allow" allows the permissions the screen asked for, "sms" makes the phone
 * receive the last SMS the backend replacement wrote to its outbox, "fix LAT LNG" has the GPS
 * provider deliver a location, "push K=V&K=V" hands a push with that data to the app's messaging
 * service, and "tap" waits for a notification and taps the newest.
 */
package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyromex.zingodelivery.Common.FirebaseInstanceIdClass;

import com.cyromex.zingodelivery.ui.ActivitySplash;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppLauncher {

    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader, so the steps go by a property.
        System.setProperty("launcher.steps", String.join("\n", args));
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivitySplash.class.getName());
        AndroidHost.startProcess();
        AndroidHost.open(ActivitySplash.class, launcher);
        Activity screen = AndroidHost.follow(Duration.ofSeconds(3));
        String[] steps = System.getProperty("launcher.steps", "").isEmpty()
                ? new String[0] : System.getProperty("launcher.steps").split("\n");
        for (int i = 0; i < steps.length && screen != null; i++) {
            long wait = 3000;
            switch (steps[i]) {
                case "type": ((TextView) view(screen, steps[++i])).setText(steps[++i]); break;
                case "click": target(screen, steps[++i]).performClick(); break;
                case "scroll": scroll((RecyclerView) view(screen, steps[++i]), steps[++i]); break;
                case "back": screen.onBackPressed(); break;
                case "wait": wait = Long.parseLong(steps[++i]); break;
                case "show": print(screen); break;
                case "answer": ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                        Arrays.asList("neutral", "negative", "positive").indexOf(steps[++i]) - 3).performClick(); break;
                case "fix": fix(Double.parseDouble(steps[++i]), Double.parseDouble(steps[++i])); break;
                case "allow": AndroidHost.allowPermissions(screen); break;
                case "sms": AndroidHost.receiveSms("393000000000", lastSms()); break;
                case "push": push(steps[++i]); break;
                case "tap": tap(); break;
                default: throw new IllegalArgumentException("Unknown step: " + steps[i]);
            }
            screen = AndroidHost.follow(Duration.ofMillis(wait));
        }
        if (screen == null) System.out.println("The app has closed.");
        else print(screen);
    }

    private static void scroll(RecyclerView list, String id) {
        int target = list.getResources().getIdentifier(id, "id", list.getContext().getPackageName());
        for (int direction : new int[]{1, -1}) {
            while (!showsWhole(list.findViewById(target)) && list.canScrollVertically(direction)) {
                list.scrollBy(0, direction * list.getHeight() / 3);
                AndroidHost.run(Duration.ofMillis(100));
            }
        }
    }

    private static boolean showsWhole(View view) {
        Rect shown = new Rect();
        return view != null && view.getLocalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    private static void fix(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setLocationEnabled(true);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(locations).simulateLocation(location);
    }

    private static String lastSms() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("java.io.tmpdir"),
                "localbackend-sms-outbox.txt"));
        String line = lines.get(lines.size() - 1);
        return line.substring(line.indexOf(": ") + 2);
    }

    private static void push(String pairs) {
        Map<String, String> data = new HashMap<>();
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            data.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Robolectric.setupService(FirebaseInstanceIdClass.class)
                .onMessageReceived(new RemoteMessage.Builder("driver").setData(data).build());
    }

    /** Waits (a while, in real time) for a notification, taps the newest, and clears it if it auto-cancels. */
    private static void tap() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (int i = 0; i < 100 && manager.getActiveNotifications().length == 0; i++) {
            AndroidHost.run(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        StatusBarNotification newest = Arrays.stream(manager.getActiveNotifications())
                .max(Comparator.comparingLong(n -> n.getNotification().when))
                .orElseThrow(() -> new IllegalStateException("No notification"));
        Notification shown = newest.getNotification();
        System.out.println("Notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        shown.contentIntent.send();
        if ((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(newest.getTag(), newest.getId());
    }

    /**
     * The view with this id name or, when no id has that name, the first shown and enabled view
     * showing exactly this text, or its nearest clickable parent.
     */
    private static View target(Activity screen, String name) {
        if (screen.getResources().getIdentifier(name, "id", screen.getPackageName()) != 0) return view(screen, name);
        View found = withText(screen.getWindow().getDecorView(), name);
        if (found == null) throw new IllegalArgumentException("No view " + name + " on " + screen);
        while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        return found;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.isEnabled() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View view(Activity screen, String id) {
        View view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        if (view == null) throw new IllegalArgumentException("No view " + id + " on " + screen);
        return view;
    }

    static void print(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        text(root);
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            text(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("launcher.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + path);
    }

    private static void text(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  [" + (field.getText().length() > 0 ? field.getText() : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text(group.getChildAt(i));
        }
    }
}
