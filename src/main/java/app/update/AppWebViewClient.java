/*
 * Connects WebView page events to MainActivity. A finished page hides the splash. A failed
 * main-frame load sets the activity's pageLoadFailed flag, hides the splash and refreshes network
 * state. Navigation stays in the WebView only for schemes in AllowedSchemes, and every other URL,
 * including one with no scheme, goes to an external VIEW intent.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

import java.util.Locale;
import java.util.Set;

import kotlin.text.StringsKt;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        this.activity.hideSplash();
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Errors on images, scripts and other subresources return early, so one failed asset does
        // not trigger the whole-page error handling.
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // Setting pageLoadFailed lets MainTask code 2 reload the page once the network comes back.
        mainActivity.pageLoadFailed = true;
        mainActivity.hideSplash();
        mainActivity.updateNetworkState();
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        String scheme = url.getScheme();
        // Allowed schemes stay in the WebView; anything else is handed to another app
        if (scheme != null && !StringsKt.isBlank(scheme)) {
            Set set = AllowedSchemes.schemes;
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps lowercasing independent of the device locale; for example "HTTPS"
            // becomes "https" and matches.
            String lowerCase = scheme.toLowerCase(locale);
            if (set.contains(lowerCase)) {
                // false lets the WebView load the URL itself.
                return false;
            }
        }
        MainActivity mainActivity = this.activity;
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mainActivity, R.string.toast_no_app, Toast.LENGTH_SHORT).show();
        }
        // true is returned even when no app was found, so the WebView never tries to load the
        // handed-off URL itself.
        return true;
    }
}
