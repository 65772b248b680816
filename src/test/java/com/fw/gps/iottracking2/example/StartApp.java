/*
 * Runs the app from its launcher screen inside a single Robolectric test, logging in with the
 * command-line values and then following each activity the app starts until none comes for ten
 * seconds. main hands the arguments to the test through a system property, since JUnit builds the
 * test class itself. show builds each activity, gives it three seconds, lays its window out at the
 * display's full size, prints its visible texts through print and writes a PNG. The server is
 * stopped in a finally block whether the run ends normally or fails.
 */
package com.fw.gps.iottracking2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.iottracking2.PlacesGeocoder;
import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.ServerRule;
import com.fw.gps.iottracking2.TabShadows;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import trackerserver.TrackerServer;

/**
 * The README's start: runs the app as a phone would, with Robolectric as its host (not a test). Starts the
 * stand-in server, launches the manifest's launcher activity, types the server, name and password from the
 * command line into it (the account tab; the device tab when a fourth argument says "device"), presses the
 * button, then starts each activity the app asks for, printing each screen's visible texts and saving a
 * picture of it in target/screens/. The host's part: the tab shadows and the phone's geocoder (PlacesGeocoder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.SandboxPackageManager.class, PlacesGeocoder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Arguments are joined with newlines and split back in start, so an argument holding a
        // newline arrives as two.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits 0 only when the single test passed; each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // args[0], args[1] and args[2] are server, user name and password; fewer than three ends
        // the test with an ArrayIndexOutOfBoundsException.
        String[] args = System.getProperty("start.args").split("\n");
        TrackerServer server = TrackerServer.start();
        try {
            // Installed before the first activity is built, so the tab screens run with these
            // shadows.
            TabShadows.install();
            Context app = RuntimeEnvironment.getApplication();
            // The login screen is number 1; each later screen gets the next number, which prefixes
            // its picture's file name.
            Activity login = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 1);
            // Without a fourth argument equal to "device", the account tab is selected before
            // typing.
            if (args.length < 4 || !args[3].equals("device")) {
                login.findViewById(R.id.ll_user_login).performClick();
            }
            ((EditText) login.findViewById(R.id.editText_Server)).setText(args[0]);
            ((EditText) login.findViewById(R.id.editText_UserName)).setText(args[1]);
            ((EditText) login.findViewById(R.id.editText_Password)).setText(args[2]);
            login.findViewById(R.id.button_login).performClick();
            Intent next;
            for (int n = 2; (next = await(app)) != null; n++) {
                // An intent with no component is meant for another app: it is reported by its
                // action and skipped, while n still advances, leaving a gap in the picture
                // numbers.
                if (next.getComponent() == null) {
                    System.out.println("== (the system's part, not shown: " + next.getAction() + ")");
                } else {
                    show(next, n);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The next activity the app asks for; null when it asks for none within ten seconds. */
    private static Intent await(Context app) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds, running ServerRule.await with an always-true
        // condition before each check of the application's started activities.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ServerRule.await(() -> true);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static Activity show(Intent intent, int n) throws Exception {
        // start only passes intents that name a component here, so the class name is always set.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // A fixed three seconds for the screen to load, whatever it waits for, before it is
        // measured and drawn.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ServerRule.await(() -> true);
        }
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Lays the window out at exactly the display's pixel size, for the w360dp-h640dp-xhdpi
        // qualifiers 720x1280, as nothing else gives it a size here.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        System.out.println("== " + type.getSimpleName());
        print(root);
        // Under NATIVE graphics mode, draw renders real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + n + "-" + type.getSimpleName() + ".png");
        // Creates target/screens on the first screen; later calls find it already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + file + ")");
        return activity;
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses; with neither, nothing is printed,
            // and newlines print as " | " to keep each view on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (shown.length() > 0) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + shown.replace("\n", " | "));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
