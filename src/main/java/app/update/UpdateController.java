/*
 * Holds the update UI state for one MainActivity: prompt and progress dialogs, the current
 * download's work id and work-info LiveData, and a resumed flag read by the observer. Progress
 * updates build the progress dialog lazily and dismissProgress tears it down, so later updates
 * rebuild it.
 * installUpdate finds the downloaded package and either opens the system installer or, lacking
 * install permission, opens the settings screen, then reports the outcome as a toast.
 * parseVersionInfo turns a JSON string into an AppVersionInfo or null.
 */
package app.update;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.work.WorkInfo;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.util.UUID;

import app.util.AppUtils;

import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import updates.UpdateStore;

public final class UpdateController {

    public final MainActivity activity;
    public AlertDialog promptDialog;
    public AlertDialog progressDialog;
    public UUID workId;
    /**
     * The package being installed; onDestroy drops it.
     */
    public File stagedFile;
    public LiveData<WorkInfo> workLiveData;
    /**
     * Created once with this controller as owner, so every work-info LiveData gets the same
     * observer and stopObserving can remove it.
     */
    public final UpdateCallbacks workObserver;
    public LinearProgressIndicator progressBar;
    public TextView progressText;
    /**
     * Read by UpdateCallbacks.onChanged: install and error toasts happen only while this is true.
     */
    public boolean resumed;

    public UpdateController(MainActivity activity) {
        this.activity = activity;
        this.workObserver = new UpdateCallbacks(this);
    }

    public void updateProgress(int percent) {
        if (isActivityGone()) return;
        MainActivity a = activity;
        AlertDialog pd = progressDialog;
        // The dialog and its views are built only when none exists, and the hide button carries
        // action 0.
        if (pd == null) {
            View v = LayoutInflater.from(a).inflate(R.layout.dialog_download_progress_content, null);
            progressBar = v.findViewById(R.id.determinateProgressBar);
            progressText = v.findViewById(R.id.progressText);
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
            b.setTitle(R.string.dialog_downloading_title);
            b.setView(v);
            b.setCancelable(false);
            UpdatePromptListener hideListener = new UpdatePromptListener(this, 0);
            b.setNegativeButton(R.string.dialog_downloading_hide, hideListener);
            pd = b.create();
            pd.show();
            progressDialog = pd;
        }
        // Views are null-checked because findViewById returns null when the layout lacks the id.
        if (progressBar != null) {
            progressBar.setProgressCompat(percent, true);
        }
        if (progressText != null) {
            progressText.setText(a.getString(R.string.dialog_downloading_percent, percent));
        }
    }

    public void stopObserving() {
        LiveData<WorkInfo> live = workLiveData;
        if (live != null) {
            live.removeObserver(workObserver);
        }
        workLiveData = null;
    }

    public void installUpdate() {
        // The state starts as FAILED, so any unmet check below ends as FAILED. These checks are:
        // no package, a missing or empty file, a URI failure, or an exception at launch.
        InstallState state = InstallState.FAILED;
        if (!isActivityGone()) {
            MainActivity act = activity;
            ReadyPackage r = UpdateStore.readReadyPackage(act);
            if (r != null) {
                File f = r.file;
                if (f.isFile() && f.length() > 0L) {
                    // On SDK 26+ without install permission, pending_install is stored in the
                    // app_update preferences and this package's unknown-sources settings page is
                    // opened. A launch failure is ignored, and the state is still NEED_PERMISSION.
                    if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
                        SharedPreferences p = AppUtils.getPrefs(act);
                        SharedPreferences.Editor ed = p.edit();
                        ed.putBoolean("pending_install", true);
                        ed.apply();
                        if (Build.VERSION.SDK_INT >= 26) {
                            try {
                                act.startActivity(
                                        new Intent(
                                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                        Uri.parse("package:" + act.getPackageName()))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception ignored) {
                            }
                        }
                        state = InstallState.NEED_PERMISSION;
                    } else {
                        Uri uri = null;
                        try {
                            // The authority is the package name plus .fileprovider. An
                            // IllegalArgumentException leaves uri null and the state FAILED.
                            uri = FileProvider.getUriForFile(
                                    act,
                                    act.getPackageName() + ".fileprovider",
                                    f);
                        } catch (IllegalArgumentException ignored) {
                        }
                        if (uri != null) {
                            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
                            // content URI.
                            Intent install = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                act.startActivity(install);
                                // The state becomes STARTED only after both the launch and
                                // cancel(null, 1002) return without exception.
                                NotificationManagerCompat.from(act)
                                        .cancel(null, 1002);
                                state = InstallState.STARTED;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
            // STARTED returns silently, NEED_PERMISSION shows the allow-install toast, and FAILED
            // shows the download error. A gone activity skips all of these.
            if (state == InstallState.STARTED) {
                return;
            }
            if (state == InstallState.NEED_PERMISSION) {
                showToast(R.string.update_allow_install);
                return;
            }
            if (state != InstallState.FAILED) {
                throw new NoWhenBranchMatchedException();
            }
            showToast(R.string.update_error_download);
            return;
        }
    }

    public void dismissProgress() {
        AlertDialog p = progressDialog;
        if (p != null) {
            p.dismiss();
        }
        // Fields are nulled so the next updateProgress rebuilds the dialog and its views.
        progressDialog = null;
        progressBar = null;
        progressText = null;
    }

    public boolean isActivityGone() {
        MainActivity a = activity;
        return a.isFinishing() || a.isDestroyed();
    }

    public void showToast(int resId) {
        if (isActivityGone()) return;
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * A forced update gets no later button and is not cancelable. Otherwise the later button
     * has no listener.
     */
    public void showPrompt(ReadyPackage p, boolean force) {
        if (isActivityGone()) return;
        MainActivity a = activity;
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
        String title = a.getString(R.string.dialog_new_version_title, p.versionName);
        b.setTitle(title);
        String changelog = p.changelog;
        // When the changelog is blank, the default changelog string is shown instead.
        if (StringsKt.isBlank(changelog)) {
            changelog = a.getString(R.string.dialog_default_changelog);
        }
        b.setMessage(changelog);
        UpdatePromptListener installListener = new UpdatePromptListener(this, 1);
        b.setPositiveButton(R.string.dialog_install_now, installListener);
        if (!force) {
            b.setNegativeButton(R.string.dialog_later, null);
        }
        b.setCancelable(!force);
        AlertDialog dialog = b.create();
        dialog.show();
        promptDialog = dialog;
        // After showing, the prompt time in milliseconds and ready_prompted true are written to
        // app_update with two separate apply calls.
        SharedPreferences prefs = AppUtils.getPrefs(a);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_prompt_at", System.currentTimeMillis());
        edit.apply();
        prefs.edit().putBoolean("ready_prompted", true).apply();
    }

    public static AppVersionInfo parseVersionInfo(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int versionCode = root.optInt("versionCode", 0);
            String downloadUrl = root.optString("downloadUrl", "");
            // A record is returned only when all of these hold: versionCode is positive, the URL
            // is not blank, its scheme matches https, and its host matches the fixed reference
            // URI's host. For example, versionCode 0, an http URL or another host each give null.
            if (versionCode > 0) {
                if (!StringsKt.isBlank(downloadUrl)) {
                    Uri uri = Uri.parse(downloadUrl);
                    Uri trustedUri = Uri.parse("https://updates.example");
                    if (Intrinsics.areEqual(uri.getScheme(), "https")) {
                        String host = uri.getHost();
                        if (host == null || StringsKt.isBlank(host)) {
                            return null;
                        }
                        if (!Intrinsics.areEqual(uri.getHost(), trustedUri.getHost())) {
                            return null;
                        }
                        String versionName = root.optString("versionName", "");
                        String changelog = root.optString("changelog", "");
                        return new AppVersionInfo(versionCode, versionName, downloadUrl, changelog, root.optBoolean("forceUpdate", false), root.optString("sha256", ""));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception, such as malformed JSON, also ends here with null.
        return null;
    }
}
