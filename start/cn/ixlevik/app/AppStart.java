/*
 * The README's start command: runs the app under Robolectric, its host here. It starts the update
 * stand-in (stubs/src/stubs/UpdateServer.java), gives the device a network with capability 12
 * (-Dstart.offline=true gives none), launches MainActivity through the launcher intent, lets its
 * start run (splash, network check, page load, splash timeout, update check) and prints what the
 * screen shows. -Dstart.press=positive|negative then presses that button of the dialog shown and
 * prints the screen again once the app has settled. Tests use its helpers.
 */
package cn.ixlevik.app;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        UpdateServer server = serve(new File(System.getProperty("stub.apk", "target/resources.ap_")),
                Integer.getInteger("stub.versionCode", 6), System.getProperty("stub.versionName", "1.0.6"),
                System.getProperty("stub.changelog", "Faster start."), Boolean.getBoolean("stub.force"));
        try {
            setOnline(!Boolean.getBoolean("start.offline"));
            MainActivity activity = launch();
            System.out.println("== launched\n" + screen(activity));
            finishSplash(activity);
            System.out.println("== after the splash and the update check\n" + screen(activity));
            String press = System.getProperty("start.press");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (press != null && dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(press.equals("negative")
                        ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                runUntil(() -> activity.updater == null || activity.updater.progressDialog == null, 30000);
                System.out.println("== after pressing " + press + "\n" + screen(activity));
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in and trusts its certificate in this JVM. */
    public static UpdateServer serve(File apk, int versionCode, String versionName, String changelog, boolean force)
            throws Exception {
        UpdateServer server = new UpdateServer(apk, versionCode, versionName, changelog, force);
        server.trustInThisJvm();
        return server;
    }

    /** The device's active network has capabilities 12 and 16 (internet, validated), or none. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Launches MainActivity through the launcher intent, as the home screen does, after creating
     * the manifest's startup provider (WorkManager's initializer) as Android does at process start.
     */
    public static MainActivity launch() throws ReflectiveOperationException {
        return controller().setup().get();
    }

    public static ActivityController<MainActivity> controller() throws ReflectiveOperationException {
        // Each launch is a new process here, so the process-wide startup and WorkManager instances
        // of an earlier launch go.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance", "sInstance"}) {
            Field field = (name.equals("sInstance") ? AppInitializer.class : WorkManagerImpl.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }

    /** Runs the splash to its timeout and waits for the update check it starts. */
    public static void finishSplash(MainActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8400));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("app-update-check")) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** What the screen shows: visible views, splash text, loaded URL, dialog, toast, hand-offs. */
    public static String screen(MainActivity a) {
        StringBuilder out = new StringBuilder();
        out.append("visible views:");
        for (int id : new int[]{R.id.webView, R.id.noNetwork, R.id.splashOverlay, R.id.statusBarBackdrop}) {
            View view = a.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f) {
                out.append(' ').append(a.getResources().getResourceEntryName(id));
            }
        }
        out.append("\nsplash text: ").append(((TextView) a.findViewById(2131231135)).getText());
        out.append("\nWebView URL: ").append(shadowOf(a.webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            out.append("\ndialog: ").append(title == null ? "" : title.getText());
            if (message != null && message.getVisibility() == View.VISIBLE) {
                out.append(" | ").append(message.getText());
            }
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append(" [").append(button.getText()).append(']');
                }
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("\ntoast: ").append(toast);
        }
        Intent started = shadowOf(a).peekNextStartedActivity();
        if (started != null) {
            out.append("\nstarted: ").append(started.getAction()).append(' ').append(started.getData())
                    .append(started.getType() == null ? "" : " " + started.getType());
        }
        return out.toString();
    }
}
