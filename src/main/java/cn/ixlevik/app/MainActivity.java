/*
 * Hosts one WebView that shows BASE_URL behind a splash overlay, with a no-network panel and an
 * in-app update flow. onCreate sets up the window, the WebView settings and clients, the looping
 * splash animations, the UpdateController and a network callback. updateNetworkState then picks
 * which of the WebView and the no-network view is visible, loads the page the first time
 * connectivity is found, and hides the splash when there is none. The pause and resume handlers
 * keep the WebView timers and the controller's resumed flag in step, and onDestroy cancels the
 * animators, timeout and network callback and tears down the WebView.
 */
package cn.ixlevik.app;

import app.update.ActivityCallbacks;
import app.update.AppWebViewClient;
import app.update.ClickHandler;
import app.update.DownloadStarter;
import app.update.FileChooserClient;
import app.update.ListenerRegistry;
import app.update.MainTask;
import app.update.NetworkMonitor;
import app.update.ReadyPackage;
import app.update.TaskSupplier;
import app.update.UpdateController;
import app.util.AppUtils;

import androidx.core.splashscreen.SplashScreen;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import updates.UpdateStore;

import tasks.PostedRunnable;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;

public final class MainActivity extends AppCompatActivity {
    /**
     * Loaded at most once, by updateNetworkState, because pageLoaded guards the call.
     */
    private static final String BASE_URL = "https://webapp.example";

    /**
     * Read in onCreate and onNewIntent and removed before installUpdate runs, so later reads of
     * the same Intent find it false.
     */
    private static final String EXTRA_INSTALL_UPDATE = "cn.ixlevik.app.extra.INSTALL_UPDATE";
    private static final long SPLASH_BREATHE_MS = 2400;
    /**
     * Delay before splashTimeout runs on splashOverlay; onDestroy removes it if it has not run
     * yet.
     */
    private static final long SPLASH_MAX_MS = 8000;
    private static final long SPLASH_ROTATION_MS = 1100;

    public View rootView;
    public WebView webView;
    public View noNetworkView;
    public View loadingView;
    public View splashOverlay;
    public View splashRing;
    public View splashAvatar;
    public View statusBarBackdrop;
    /**
     * Pending WebView file-chooser callback; onDestroy answers it with null and clears the field.
     */
    public ValueCallback filePathCallback;
    /**
     * Set once a page has been requested or restored, so later calls to updateNetworkState do not
     * load BASE_URL again.
     */
    public boolean pageLoaded;
    public boolean pageFinished;
    /**
     * Set by AppWebViewClient on a main-frame error; the next availability callback or retry
     * clears it and reloads.
     */
    public boolean pageLoadFailed;
    /**
     * Makes hideSplash run its fade only once, however many times it is called.
     */
    public boolean splashHidden;
    public UpdateController updater;
    /**
     * Filled and started in onCreate, then cancelled and cleared in onDestroy.
     */
    public final ArrayList<ObjectAnimator> animators;
    public final MainTask splashTimeout;
    /**
     * Its getValue() result is cast to ConnectivityManager everywhere it is used.
     */
    public final Lazy connectivityManager;
    public final ActivityResultLauncher<Intent> resultLauncher;
    public final NetworkMonitor networkCallback;

    public MainActivity() {
        animators = new ArrayList<>();
        splashTimeout = new MainTask(this, 0);
        TaskSupplier connectivitySupplier = new TaskSupplier(0, this);
        connectivityManager = LazyKt.lazy(connectivitySupplier);

        // Activity result launchers must be registered before the lifecycle reaches STARTED
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        ActivityCallbacks resultCallback = new ActivityCallbacks(this);
        resultLauncher = registerForActivityResult(contract, resultCallback);
        networkCallback = new NetworkMonitor(0, this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate.
        SplashScreen.installSplashScreen(this);

        // Edge-to-edge system bar setup
        // Applied to the window before super.onCreate runs.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.root);
        webView = findViewById(R.id.webView);
        noNetworkView = findViewById(R.id.noNetwork);
        loadingView = findViewById(R.id.loading);
        splashOverlay = findViewById(R.id.splashOverlay);
        splashRing = findViewById(R.id.splashRing);
        splashAvatar = findViewById(R.id.splashAvatar);
        statusBarBackdrop = findViewById(R.id.statusBarBackdrop);
        ActivityCallbacks insetsListener = new ActivityCallbacks(this);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
        Window window = getWindow();
        // The same controller is fetched again in hideSplash, where light status bars are turned
        // off instead of on.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        ViewCompat.requestApplyInsets(rootView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Follow the system font scale, clamped to 100-130%
        float current = getResources().getConfiguration().fontScale * 100;
        // Math.round on a NaN float returns 0, so without this throw a NaN scale would silently
        // become 0 before the clamp.
        if (Float.isNaN(current)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        // Worked example: a fontScale of 1.15 gives 115 and is kept; 0.85 gives 85 and is raised
        // to 100; 1.5 gives 150 and is lowered to 130.
        settings.setTextZoom(RangesKt.coerceIn(Math.round(current), 100, 130));

        // Mixed content, file and content URLs, extra windows and script-opened windows are all
        // refused for this WebView.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadStarter(this));

        // A non-null result means earlier state was restored; marking pageLoaded keeps
        // updateNetworkState from replacing that restored page with BASE_URL.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            pageLoaded = true;
        }

        TextView splashText = findViewById(R.id.splashText);
        // The runnable is posted to splashText, so it runs on the UI thread after the text view is
        // attached.
        splashText.post(new PostedRunnable(1, splashText, this));

        // The ring turns 0→360 degrees every 1100 ms; an INFINITE repeat count makes it repeat
        // without end.
        ObjectAnimator ringRotation = ObjectAnimator.ofFloat(splashRing, View.ROTATION, 0.0f, 360.0f);
        ringRotation.setDuration(SPLASH_ROTATION_MS);
        ringRotation.setInterpolator(new LinearInterpolator());
        ringRotation.setRepeatCount(ValueAnimator.INFINITE);
        // The avatar scales 1.0 → 1.045 → 1.0 on both axes over 2400 ms, also repeating without
        // end.
        ObjectAnimator avatarBreathing = ObjectAnimator.ofPropertyValuesHolder(splashAvatar, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.045f, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.045f, 1.0f));
        avatarBreathing.setDuration(SPLASH_BREATHE_MS);
        avatarBreathing.setInterpolator(new AccelerateDecelerateInterpolator());
        avatarBreathing.setRepeatCount(ValueAnimator.INFINITE);
        this.animators.add(ringRotation);
        this.animators.add(avatarBreathing);
        // Both animators are kept in the list so onDestroy can cancel exactly what was started
        // here.
        int size = this.animators.size();
        for (int index = 0; index < size; index++) {
            this.animators.get(index).start();
        }
        this.updater = new UpdateController(this);
        Intent bootIntent = getIntent();
        // The update extra is honoured at launch as well as in onNewIntent, and only after updater
        // has been assigned.
        if (bootIntent != null && bootIntent.getBooleanExtra(EXTRA_INSTALL_UPDATE, false)) {
            bootIntent.removeExtra(EXTRA_INSTALL_UPDATE);
            UpdateController updateController = this.updater;
            if (updateController != null) {
                updateController.installUpdate();
            }
        }
        this.splashOverlay.postDelayed(this.splashTimeout, SPLASH_MAX_MS);
        findViewById(R.id.retryButton).setOnClickListener(new ClickHandler(0, this));
        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this));

        // Only networks with the internet capability are reported to networkCallback.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // An IllegalArgumentException from registration is swallowed; the activity still starts
        // and uses the direct check below.
        try {
            ((ConnectivityManager) this.connectivityManager.getValue()).registerNetworkCallback(request, this.networkCallback);
        } catch (IllegalArgumentException e) {
        }
        // Sets the first visibility state from the active network at launch.
        updateNetworkState();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer Intent from now on.
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_INSTALL_UPDATE, false)) {
            intent.removeExtra(EXTRA_INSTALL_UPDATE);
            UpdateController updateController = this.updater;
            if (updateController != null) {
                updateController.installUpdate();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        UpdateController updateController = this.updater;
        if (updateController != null) {
            updateController.resumed = true;
            MainActivity mainActivity = updateController.activity;
            ReadyPackage readyPackage = UpdateStore.readReadyPackage(mainActivity);
            // A ready package whose versionCode is 5 or lower is cleared; one with versionCode 6
            // is kept.
            if (readyPackage != null && readyPackage.versionCode <= 5) {
                UpdateStore.discardReadyPackage(mainActivity);
            }
            SharedPreferences sharedPreferences = AppUtils.getPrefs(mainActivity);
            // A pending install is retried only below SDK 26 or once package installs are allowed.
            // The flag is cleared before installUpdate, so each pending flag leads to one attempt.
            if (sharedPreferences.getBoolean("pending_install", false) && (Build.VERSION.SDK_INT < 26 || mainActivity.getPackageManager().canRequestPackageInstalls())) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("pending_install", false);
                editor.apply();
                updateController.installUpdate();
            }
        }
    }

    @Override
    public final void onPause() {
        // The controller is marked not resumed before the WebView is paused. pauseTimers pauses
        // timers for every WebView in the process, not just this one.
        UpdateController updateController = this.updater;
        if (updateController != null) {
            updateController.resumed = false;
        }
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses a non-null result to skip the first
        // BASE_URL load.
        webView.saveState(outState);
    }

    @Override
    public final void onDestroy() {
        // The controller stops observing, drops its staged file and closes both its prompt and
        // progress dialogs before the reference is released.
        UpdateController updateController = this.updater;
        if (updateController != null) {
            updateController.resumed = false;
            updateController.stopObserving();
            updateController.stagedFile = null;
            AlertDialog dialog = updateController.promptDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            updateController.promptDialog = null;
            updateController.dismissProgress();
        }
        this.updater = null;
        // Without this, the splash timeout could still run after the activity is destroyed.
        this.splashOverlay.removeCallbacks(this.splashTimeout);
        int size = this.animators.size();
        for (int index = 0; index < size; index++) {
            this.animators.get(index).cancel();
        }
        this.animators.clear();
        try {
            ((ConnectivityManager) this.connectivityManager.getValue()).unregisterNetworkCallback(this.networkCallback);
        } catch (IllegalArgumentException e) {
        }
        ValueCallback valueCallback = this.filePathCallback;
        if (valueCallback != null) {
            // The pending callback is answered with null.
            valueCallback.onReceiveValue(null);
        }
        this.filePathCallback = null;
        // The WebView is taken out of its parent before it is stopped and destroyed.
        ViewGroup viewGroup = null;
        Object parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.stopLoading();
        webView.setWebChromeClient(null);
        // A plain WebViewClient replaces the one built with this activity, and the chrome client
        // and download listener are cleared, before destroy.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(null);
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Safe to call repeatedly because of splashHidden. It also returns early when splashOverlay is
     * null, which is the case before onCreate has run.
     */
    public final void hideSplash() {
        if (!splashHidden && splashOverlay != null) {
            splashHidden = true;
            Window window = getWindow();
            WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
            // Fades the overlay out over 350 ms, then runs a MainTask built with this activity and
            // 1.
            splashOverlay.animate().alpha(0.0f).setDuration(350L).withEndAction(new MainTask(this, 1)).start();
        }
    }

    /**
     * Called at launch and also usable later to recompute the screen from the current active
     * network. Worked example: with no active network, hasInternet is false, so the no-network
     * view shows, the WebView is hidden and the splash is dismissed.
     */
    public final void updateNetworkState() {
        Lazy connectivity = this.connectivityManager;
        Network activeNetwork = ((ConnectivityManager) connectivity.getValue()).getActiveNetwork();
        NetworkCapabilities networkCapabilities;
        boolean hasInternet;
        if (activeNetwork != null
                && (networkCapabilities = ((ConnectivityManager) connectivity.getValue()).getNetworkCapabilities(activeNetwork)) != null) {
            // A network counts as usable only if its capabilities include internet; a network whose
            // capabilities cannot be read is treated as having none.
            hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            hasInternet = false;
        }
        noNetworkView.setVisibility(!hasInternet ? View.VISIBLE : View.GONE);
        webView.setVisibility(!hasInternet ? View.GONE : View.VISIBLE);
        // The first time connectivity is seen, the page is loaded and pageLoaded is set; later
        // calls only toggle visibility.
        if (hasInternet && !pageLoaded) {
            pageLoaded = true;
            webView.loadUrl(BASE_URL);
        }
        // Without connectivity the page cannot load, so the splash is hidden here to reveal the
        // no-network view.
        if (!hasInternet) {
            hideSplash();
        }
    }
}
