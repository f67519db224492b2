/*
 * Runs one of several actions on a MainActivity, picked by an integer code fixed at construction.
 * Code 0 hides the splash. Code 1 tears down the splash overlay and its animators, restores the
 * status-bar backdrop and starts a background version check seeded with a stored ready package.
 * Code 2 refreshes network state and reloads the WebView if the activity's pageLoadFailed flag is
 * set, and any other code only refreshes network state. NetworkMonitor posts codes 2 and 3 through
 * runOnUiThread.
 */
package app.update;

import androidx.core.view.WindowCompat;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.Window;

import cn.ixlevik.app.MainActivity;

import java.util.ArrayList;

import updates.UpdateStore;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ReadyPackage pendingPackage;
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                mainActivity.hideSplash();
                break;
            case 1:
                // GONE rather than INVISIBLE, so the overlay also stops taking layout space.
                mainActivity.splashOverlay.setVisibility(View.GONE);
                ArrayList<ObjectAnimator> animators = mainActivity.animators;
                int size = animators.size();
                // Each animator is cancelled before the list is cleared, so none keeps driving the
                // hidden overlay after the list drops its reference.
                for (int index = 0; index < size; index++) {
                    animators.get(index).cancel();
                }
                animators.clear();
                mainActivity.statusBarBackdrop.setAlpha(1.0f);
                Window window = mainActivity.getWindow();
                View decorView = window.getDecorView();
                // The window's insets controller turns light status bars off.
                WindowCompat.getInsetsController(window, decorView).setAppearanceLightStatusBars(false);
                UpdateController updateController = mainActivity.updater;
                if (updateController != null) {
                    MainActivity owner = updateController.activity;
                    ReadyPackage storedPackage = UpdateStore.readReadyPackage(owner);
                    // A stored package with versionCode 5 or lower is stale and gets discarded
                    if (storedPackage != null && storedPackage.versionCode <= 5) {
                        UpdateStore.discardReadyPackage(owner);
                    }
                    ReadyPackage currentPackage = UpdateStore.readReadyPackage(owner);
                    // The store is read again after the possible discard and the same cutoff
                    // applies, so only a package with versionCode 6 or more is passed on; a stored
                    // versionCode 5 ends up as null here.
                    if (currentPackage == null || currentPackage.versionCode <= 5) {
                        pendingPackage = null;
                    } else {
                        pendingPackage = currentPackage;
                    }
                    Thread thread = new Thread(new VersionCheckTask(updateController, pendingPackage, 0));
                    // As a daemon thread the check does not keep the process alive, and the name
                    // identifies it in thread dumps.
                    thread.setDaemon(true);
                    thread.setName("app-update-check");
                    thread.start();
                    break;
                } else {
                    break;
                }
            case 2:
                mainActivity.updateNetworkState();
                // The flag is cleared before the reload, so a later availability callback does not
                // reload again unless a main-frame error sets it once more.
                if (mainActivity.pageLoadFailed) {
                    mainActivity.pageLoadFailed = false;
                    mainActivity.webView.reload();
                }
                break;
            default:
                mainActivity.updateNetworkState();
                break;
        }
    }
}
