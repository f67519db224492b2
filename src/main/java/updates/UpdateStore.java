/*
 * The ready-package store: the update that UpdateDownloadWorker.notifyUpdateReady recorded in the
 * app_update preferences, with its file cacheDir/update/app-update.apk.
 */
package updates;

import android.content.Context;
import android.content.SharedPreferences;

import app.update.ReadyPackage;
import app.util.AppUtils;

import java.io.File;

public final class UpdateStore {

    private UpdateStore() {}

    /**
     * Returns null when no package is stored or its file is gone.
     */
    public static ReadyPackage readReadyPackage(Context context) {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        File file = readyFile(context);
        int versionCode = prefs.getInt("ready_version_code", 0);
        if (versionCode <= 0 || !file.isFile()) {
            return null;
        }
        return new ReadyPackage(versionCode, prefs.getString("ready_version_name", ""),
                prefs.getString("ready_changelog", ""), prefs.getBoolean("ready_force_update", false), file);
    }

    public static void discardReadyPackage(Context context) {
        AppUtils.getPrefs(context).edit()
                .remove("ready_version_code").remove("ready_version_name").remove("ready_changelog")
                .remove("ready_force_update").remove("ready_prompted").apply();
        readyFile(context).delete();
    }

    private static File readyFile(Context context) {
        return new File(new File(context.getApplicationContext().getCacheDir(), "update"), "app-update.apk");
    }
}
