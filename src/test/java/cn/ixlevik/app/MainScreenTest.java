/*
 * These tests launch MainActivity through AppStart under Robolectric and check its splash, network
 * panel, WebView settings, link and download hand-offs, file chooser, back handling, restored
 * state and lifecycle. Each test sets the network with setOnline before launching, because the
 * launch reads it. The helpers build requests and chooser parameters, which are passed straight
 * into the activity's WebViewClient and WebChromeClient, so no real page has to load. Work the
 * activity posts to the main looper only runs when a test idles that looper.
 */
package cn.ixlevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static cn.ixlevik.app.AppStart.launch;
import static cn.ixlevik.app.AppStart.setOnline;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-10 and 15 of the main screen, each from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Only the URL and the main-frame flag vary. The flag decides whether onReceivedError counts
     * as a failure of the page.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * createIntent returns ACTION_GET_CONTENT for images, which is the intent the upload test
     * expects the activity to start.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Returns null when no toast has been shown, so assertEquals compares against null instead of
     * failing on toString.
     */
    private static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    @Test
    public void launchShowsSplashThenFadesItAfterTheTimeout() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.splashOverlay.getVisibility());
        assertEquals("Loading…", ((TextView) a.findViewById(2131231135)).getText().toString());
        // Two animators run during the splash, and the list is empty once finishSplash has gone
        // past the timeout.
        assertEquals(2, a.animators.size());
        // A 48 px status-bar inset must reach both the backdrop height and the WebView top margin.
        ViewCompat.dispatchApplyWindowInsets(a.rootView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), androidx.core.graphics.Insets.of(0, 48, 0, 0)).build());
        assertEquals(48, a.statusBarBackdrop.getLayoutParams().height);
        assertEquals(48, ((android.view.ViewGroup.MarginLayoutParams) a.webView.getLayoutParams()).topMargin);

        // Idles the main looper for 8400 ms, then waits for the update-check thread.
        AppStart.finishSplash(a);
        assertEquals(View.GONE, a.splashOverlay.getVisibility());
        assertEquals(1f, a.statusBarBackdrop.getAlpha(), 0f);
        assertTrue(a.animators.isEmpty());

        // On a second launch, a finished page load hides the splash before the timeout runs out.
        MainActivity b = launch();
        b.webView.getWebViewClient().onPageFinished(b.webView, "https://webapp.example");
        assertTrue(b.splashHidden);
    }

    @Test
    public void onlineLoadsTheWebAppOnceWithItsSettings() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        assertEquals("https://webapp.example", shadowOf(a.webView).getLastLoadedUrl());
        WebSettings s = a.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(100, s.getTextZoom());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertFalse(s.getAllowFileAccess());
        assertFalse(s.getAllowContentAccess());
        // With the page already loaded, updateNetworkState must not reload the start URL, so the
        // last URL stays the later page.
        a.webView.loadUrl("https://webapp.example/page");
        a.updateNetworkState();
        assertEquals("https://webapp.example/page", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    @Config(fontScale = 1.5f)
    public void textZoomIsClampedTo130() throws Exception {
        setOnline(true);
        // At font scale 1.5 the text zoom is capped at 130, while at the default scale it is 100.
        assertEquals(130, launch().webView.getSettings().getTextZoom());
    }

    @Test
    public void offlineShowsThePanelAndRetryNeedsANetwork() throws Exception {
        setOnline(false);
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.noNetworkView.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());
        // Offline, the splash is hidden at once and no URL is loaded at all.
        assertTrue(a.splashHidden);
        assertNull(shadowOf(a.webView).getLastLoadedUrl());

        // Offline, the retry button only shows a toast. Once online, it swaps the panel for the
        // WebView and loads the start URL.
        a.findViewById(R.id.retryButton).performClick();
        assertEquals(a.getString(2131689627), toast());

        setOnline(true);
        a.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, a.noNetworkView.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals("https://webapp.example", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test
    public void networkCallbacksRefreshAndReloadOnceAfterAMainFrameError() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        // A failed sub-resource (not the main frame) changes neither pageLoadFailed nor the
        // splash.
        a.webView.getWebViewClient().onReceivedError(a.webView, request("https://webapp.example/x.png", false), null);
        assertFalse(a.pageLoadFailed);
        assertFalse(a.splashHidden);

        a.webView.getWebViewClient().onReceivedError(a.webView, request("https://webapp.example", true), null);
        assertTrue(a.pageLoadFailed);
        assertTrue(a.splashHidden);

        // onAvailable posts its work to the main looper, hence the idle. The first call reloads
        // and clears pageLoadFailed, so the second call finds nothing to reload and the count
        // stays 1.
        a.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        assertFalse(a.pageLoadFailed);
        a.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());

        // The network goes offline before onLost, so that the activity's own check sees no network
        // and shows the panel.
        setOnline(false);
        a.networkCallback.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.noNetworkView.getVisibility());
    }

    @Test
    public void linksStayForHttpInAnyCaseAndOthersGoToAnApp() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        // http and https stay in the WebView whatever the host or letter case.
        assertFalse(a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, request("HTTPS://webapp.example/a", false)));
        assertFalse(a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, request("http://other.example", false)));

        // Any other scheme returns true and is handed to an app with ACTION_VIEW.
        assertTrue(a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, request("mailto:a@b.example", false)));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:a@b.example", sent.getDataString());

        // With checkActivities on, startActivity throws when no app resolves the intent, so the
        // activity falls back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, request("market://details", false)));
        assertEquals(a.getString(2131689628), toast());
    }

    @Test
    public void downloadsAreHandedToAnApp() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        // The arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://webapp.example/f.pdf", "ua", "", "application/pdf", 10);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://webapp.example/f.pdf", sent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://webapp.example/g.pdf", "ua", "", "application/pdf", 10);
        assertEquals(a.getString(2131689628), toast());
    }

    @Test
    public void fileUploadAnswersEachPageCallbackOnce() throws Exception {
        setOnline(true);
        // The controller is kept so that the test can destroy the activity later.
        ActivityController<MainActivity> controller = AppStart.controller();
        MainActivity a = controller.setup().get();
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();

        // Opening a second chooser answers the first pending callback with null before replacing
        // it, so each callback gets exactly one answer.
        assertTrue(chrome.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) first::add, chooser()));
        assertTrue(chrome.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) second::add, chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Intent chooserIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooserIntent.getAction());
        // The result goes to the second callback as a one-element Uri array, and the field is
        // cleared.
        shadowOf(a).receiveResult(chooserIntent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1")}, (Uri[]) second.get(0));
        assertNull(a.filePathCallback);

        List<Object> pending = new ArrayList<>();
        chrome.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) pending::add, chooser());
        // Destroying the activity answers a still-pending callback with null.
        controller.pause().stop().destroy();
        assertEquals(1, pending.size());
        assertNull(pending.get(0));
        assertNull(a.filePathCallback);
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() throws Exception {
        setOnline(true);
        MainActivity a = launch();
        // With history, back calls goBack and the activity stays. Without history, back finishes
        // it, and the goBack count stays 1.
        shadowOf(a.webView).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(a.webView).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void restoredStateIsNotReplacedByTheWebApp() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = AppStart.controller();
        MainActivity a = controller.setup().get();
        // After a saved history is restored, the activity counts the page as loaded and does not
        // load the start URL again.
        shadowOf(a.webView).pushEntryToHistory("https://webapp.example/deep");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertTrue(restored.pageLoaded);
        assertNotEquals("https://webapp.example", shadowOf(restored.webView).getLastLoadedUrl());
    }

    @Test
    public void pauseResumeAndDestroyFollowTheLifecycle() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = AppStart.controller();
        MainActivity a = controller.setup().get();
        // updater.resumed follows each pause and resume.
        assertTrue(a.updater.resumed);
        controller.pause();
        assertFalse(a.updater.resumed);
        assertTrue(shadowOf(a.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(a.updater.resumed);

        android.net.ConnectivityManager cm = a.getSystemService(android.net.ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(a.networkCallback));
        // Destroy clears the updater and the animators, unregisters the network callback, and
        // destroys the WebView and detaches it from its parent.
        controller.pause().stop().destroy();
        assertNull(a.updater);
        assertTrue(a.animators.isEmpty());
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(a.networkCallback));
        assertTrue(shadowOf(a.webView).wasDestroyCalled());
        assertNull(a.webView.getParent());
    }
}
