/*
 * Posted by VersionCheckTask to show the new-version prompt on the UI thread. A ready package of
 * the same version gets UpdateController.showPrompt; otherwise the prompt's button downloads the
 * version through DownloadClickListener, with a later button unless the update is forced.
 */
package app.tasks;

import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import app.update.AppVersionInfo;
import app.update.DownloadClickListener;
import app.update.ReadyPackage;
import app.update.UpdateController;
import app.util.AppUtils;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.text.StringsKt;

public final class UpdatePromptTask implements Runnable {
    public final ReadyPackage ready;
    public final UpdateController controller;
    public final AppVersionInfo info;
    public final int action;

    public UpdatePromptTask(ReadyPackage ready, UpdateController controller, AppVersionInfo info, int action) {
        this.ready = ready;
        this.controller = controller;
        this.info = info;
        this.action = action;
    }

    @Override
    public final void run() {
        UpdateController c = controller;
        // A stored package whose versionCode equals the checked one takes precedence and is
        // prompted with its own force flag, not info's: ready 6 with info 6 goes to showPrompt,
        // while ready 5 with info 6 falls through to the download dialog. This branch returns
        // before the last_prompt_at write further down.
        if (ready != null && ready.versionCode == info.versionCode) {
            c.showPrompt(ready, ready.forceUpdate);
            return;
        }
        // When the activity is gone, nothing is built or recorded, so last_prompt_at is left
        // unchanged.
        if (c.isActivityGone()) {
            return;
        }
        MainActivity a = c.activity;
        boolean force = info.forceUpdate;
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
        b.setTitle(a.getString(R.string.dialog_new_version_title, info.versionName));
        String changelog = info.changelog;
        // Null, empty and whitespace-only changelogs such as " " all get the default text.
        if (changelog == null || StringsKt.isBlank(changelog)) {
            changelog = a.getString(R.string.dialog_default_changelog);
        }
        b.setMessage(changelog);
        b.setPositiveButton(R.string.dialog_download_now, new DownloadClickListener(c, info));
        // A forced update gets no Later button and no back or outside-tap dismissal, so Download
        // now is the only way out.
        if (!force) {
            b.setNegativeButton(R.string.dialog_later, null);
        }
        b.setCancelable(!force);
        AlertDialog dialog = b.create();
        dialog.show();
        c.promptDialog = dialog;
        // The timestamp is written only after the dialog is shown. AppUtils.isUpdatePromptDue
        // measures 24 hours (86,400,000 ms) from it.
        SharedPreferences.Editor edit = AppUtils.getPrefs(a).edit();
        edit.putLong("last_prompt_at", System.currentTimeMillis());
        edit.apply();
    }
}
