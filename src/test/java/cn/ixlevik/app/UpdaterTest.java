/*
 * These tests run the update flow: the check against a served version, the prompt, parsing,
 * download through WorkManager, storing the result and installing it. setUp writes a package file,
 * and startWithServer serves it through AppStart.serve, launches, and finishes the splash so the
 * update check has already run. The tests treat 5 as the current version: a served 5 gives no
 * prompt, and a stored 5 is discarded. The helpers read the latest showing dialog, the app_update
 * preferences and the work state, and can store a ready package the way the worker does.
 */
package cn.ixlevik.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.update.AppVersionInfo;
import app.update.DownloadClickListener;
import app.update.UpdateController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import stubs.UpdateServer;
import updates.UpdateStore;

import static cn.ixlevik.app.AppStart.finishSplash;
import static cn.ixlevik.app.AppStart.launch;
import static cn.ixlevik.app.AppStart.runUntil;
import static cn.ixlevik.app.AppStart.setOnline;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-14 of the updater, from the launcher start with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private File apk;
    /**
     * Kept so that tearDown can stop the last server started. Tests that start several servers
     * stop the earlier ones themselves.
     */
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 gives the same 300,000 bytes on every run, and the download test
        // compares them byte for byte.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        apk = File.createTempFile("app-", ".apk");
        Files.write(apk.toPath(), bytes);
        setOnline(true);
    }

    @After
    public void tearDown() {
        // Tests that never call startWithServer leave this null.
        if (server != null) {
            server.stop();
        }
        apk.delete();
    }

    private MainActivity startWithServer(int versionCode, boolean force) throws Exception {
        // The version name follows the code, so 6 gives "1.0.6", which the title assertions expect
        // as "New version 1.0.6".
        server = AppStart.serve(apk, versionCode, "1.0." + versionCode, "Faster start.", force);
        MainActivity a = launch();
        finishSplash(a);
        return a;
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is dismissed, which is how the
        // silent cases are asserted.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String text(AlertDialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name matches AppUtils.getPrefs, so the test reads
        // what the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_update", 0);
    }

    /** Stores a downloaded package as the worker does. */
    private static File storeReady(int versionCode, String changelog) throws Exception {
        // The file is written before the metadata because readReadyPackage returns null without
        // the file. The package is never forced here.
        File file = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "update"), "app-update.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        UpdateDownloadWorkerKt.notifyUpdateReady(RuntimeEnvironment.getApplication(), versionCode, "1.0." + versionCode, changelog, false);
        return file;
    }

    private static WorkInfo work(MainActivity a) throws Exception {
        // workId is set when a download is enqueued, and get() blocks on the future.
        return WorkManager.getInstance(a).getWorkInfoById(a.updater.workId).get();
    }

    @Test
    public void newerVersionPromptsWithDownloadAndLater() throws Exception {
        startWithServer(6, false);
        AlertDialog d = dialog();
        assertEquals("New version 1.0.6", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals("Faster start.", text(d, android.R.id.message));
        assertEquals("Download now", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(prefs().getLong("last_prompt_at", 0) > 0);
    }

    @Test
    public void sameVersionOrRecentPromptIsSilentAndForcedUpdateCannotBeLeft() throws Exception {
        startWithServer(5, false);
        assertNull(dialog());
        server.stop();

        // A timestamp of now means zero time has passed, which is under 24 hours, so even a newer
        // 6 stays silent.
        prefs().edit().putLong("last_prompt_at", System.currentTimeMillis()).apply();
        startWithServer(6, false);
        assertNull(dialog());
        server.stop();

        // The forced 7 prompts even though the timestamp from the step above is still recent.
        startWithServer(7, true);
        AlertDialog d = dialog();
        assertEquals("New version 1.0.7", text(d, androidx.appcompat.R.id.alertTitle));
        assertNotEquals(android.view.View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test
    public void serverDownFallsBackToTheReadyPackage() throws Exception {
        // No server is started, so the check gets no answer and the stored 8 is prompted instead.
        // Its blank changelog shows the default text, and the button reads Install now.
        storeReady(8, " ");
        MainActivity a = launch();
        finishSplash(a);
        AlertDialog d = dialog();
        assertEquals("New version 1.0.8", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals(a.getString(R.string.dialog_default_changelog), text(d, android.R.id.message));
        assertEquals("Install now", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(prefs().getBoolean("ready_prompted", false));
        assertTrue(prefs().getLong("last_prompt_at", 0) > 0);
    }

    @Test
    public void parseVersionInfoKeepsHttpsUpdatesHostAndPositiveCodes() {
        AppVersionInfo info = UpdateController.parseVersionInfo("{\"versionCode\":6,\"versionName\":\"1.0.6\","
                + "\"downloadUrl\":\"https://updates.example/a.apk\",\"forceUpdate\":true,\"sha256\":\"ab\"}");
        assertEquals(6, info.versionCode);
        assertEquals("https://updates.example/a.apk", info.downloadUrl);
        assertTrue(info.forceUpdate);
        assertEquals("ab", info.sha256);
        // Rejected in turn: an http scheme, another host, versionCode 0, a blank URL and malformed
        // JSON. Each gives null.
        assertNull(UpdateController.parseVersionInfo("{\"versionCode\":6,\"downloadUrl\":\"http://updates.example/a.apk\"}"));
        assertNull(UpdateController.parseVersionInfo("{\"versionCode\":6,\"downloadUrl\":\"https://evil.example/a.apk\"}"));
        assertNull(UpdateController.parseVersionInfo("{\"versionCode\":0,\"downloadUrl\":\"https://updates.example/a.apk\"}"));
        assertNull(UpdateController.parseVersionInfo("{\"versionCode\":6,\"downloadUrl\":\" \"}"));
        assertNull(UpdateController.parseVersionInfo("not json"));
    }

    @Test
    public void downloadVerifiesStoresNotifiesAndAsksForInstallPermission() throws Exception {
        // Install permission is denied, so the end of the download must lead to the settings
        // screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = startWithServer(6, false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Downloading update", text(dialog(), androidx.appcompat.R.id.alertTitle));
        // The unique work name has exactly one entry, and it is the updater's own work.
        List<WorkInfo> unique = WorkManager.getInstance(a).getWorkInfosForUniqueWork("app-update-download").get();
        assertEquals(1, unique.size());
        assertEquals(a.updater.workId, unique.get(0).getId());

        // The progress dialog being cleared marks the end, with a 30 s cap.
        runUntil(() -> a.updater.progressDialog == null, 30000);
        assertEquals(WorkInfo.State.SUCCEEDED, work(a).getState());
        File stored = new File(new File(a.getCacheDir(), "update"), "app-update.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(stored.toPath()));
        // No .tmp file is left next to the stored package.
        assertFalse(new File(stored.getPath() + ".tmp").exists());
        assertEquals(6, UpdateStore.readReadyPackage(a).versionCode);
        // The default is true, so a missing key would fail here. A new package must start out
        // unprompted.
        assertFalse(prefs().getBoolean("ready_prompted", true));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("app_update_progress"));
        assertNotNull(nm.getNotificationChannel("app_update_ready"));
        // Tapping notification 1002 opens the activity with the install extra.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1002).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("cn.ixlevik.app.extra.INSTALL_UPDATE", false));

        assertTrue(prefs().getBoolean("pending_install", false));
        Intent settings = shadowOf(a).getNextStartedActivity();
        // Other started intents are skipped until the unknown-sources settings screen is found.
        while (settings != null && !"android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(settings.getAction())) {
            settings = shadowOf(a).getNextStartedActivity();
        }
        assertEquals("package:cn.ixlevik.app", settings.getDataString());
        assertEquals(a.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void wrongSha256IsRetriedWithoutStoringAndHideCancels() throws Exception {
        MainActivity a = startWithServer(5, false);
        // The served 5 gives no prompt, so the listener is clicked directly. A sha256 of "00" can
        // never match the download.
        new DownloadClickListener(a.updater, new AppVersionInfo(6, "1.0.6", "https://updates.example/" + apk.getName(),
                "", false, "00")).onClick(null, 0);
        // Waits until at least one attempt has run and the work is ENQUEUED again, meaning a retry
        // is scheduled.
        runUntil(() -> {
            try {
                return work(a).getRunAttemptCount() > 0 && work(a).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
        assertEquals(WorkInfo.State.ENQUEUED, work(a).getState());
        // A failed check stores nothing and leaves no temporary file.
        assertNull(UpdateStore.readReadyPackage(a));
        assertFalse(new File(new File(a.getCacheDir(), "update"), "app-update.apk.tmp").exists());

        // The progress dialog's negative button cancels the work. The half-second run only lets
        // the looper settle.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> false, 500);
        assertEquals(WorkInfo.State.CANCELLED, work(a).getState());
        assertNull(a.updater.progressDialog);
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        MainActivity a = startWithServer(5, false);
        // A null download URL ends as FAILED rather than ENQUEUED, with the download error toast.
        new DownloadClickListener(a.updater, new AppVersionInfo(6, "1.0.6", null, "", false, "")).onClick(null, 0);
        runUntil(() -> a.updater.progressDialog == null, 30000);
        assertEquals(WorkInfo.State.FAILED, work(a).getState());
        assertEquals(a.getString(R.string.update_error_download), ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void installOpensThePackageFromTheNotificationAndAfterPermission() throws Exception {
        File file = storeReady(6, "");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Intent launcher = AppStart.controller().getIntent().putExtra("cn.ixlevik.app.extra.INSTALL_UPDATE", true);
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is opened through a FileProvider content URI with the package-archive type
        // and a read grant.
        assertEquals("content://cn.ixlevik.app.fileprovider/update/app-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The extra is removed after use.
        assertFalse(a.getIntent().hasExtra("cn.ixlevik.app.extra.INSTALL_UPDATE"));

        // With pending_install set, resume opens the installer again and clears the flag, and the
        // file stays.
        prefs().edit().putBoolean("pending_install", true).apply();
        a.onPause();
        a.onResume();
        assertFalse(prefs().getBoolean("pending_install", true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(file.exists());
    }

    @Test
    public void staleReadyPackageIsDiscarded() throws Exception {
        // A stored version 5 is removed at launch: the file is deleted and its preference keys are
        // gone.
        File file = storeReady(5, "");
        launch();
        assertFalse(file.exists());
        assertFalse(prefs().contains("ready_version_code"));
    }
}
