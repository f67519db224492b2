/*
 * Answers a page's file-input request by launching a chooser intent and storing the page's
 * callback in MainActivity.filePathCallback. Only one callback is held at a time, and the field is
 * reset to null on every path where the chooser cannot be launched.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        ValueCallback previousCallback = mainActivity.filePathCallback;
        if (previousCallback != null) {
            // Any pending callback from an earlier request is answered with null first; WebView
            // expects each callback to be invoked, and one left unanswered can block later file
            // inputs.
            previousCallback.onReceiveValue(null);
        }
        mainActivity.filePathCallback = filePathCallback;
        Intent intent = null;
        if (fileChooserParams != null) {
            try {
                // A failure in createIntent is swallowed and handled like a missing intent, so it
                // ends in the return-false path below.
                intent = fileChooserParams.createIntent();
            } catch (Exception e) {
            }
        }
        if (intent == null) {
            mainActivity.filePathCallback = null;
            // false tells WebView that no chooser was shown, and clearing the field leaves no
            // stale callback behind.
            return false;
        }
        try {
            // resultLauncher.launch launches the intent; returning true tells WebView that this
            // client now holds the callback.
            mainActivity.resultLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            mainActivity.filePathCallback = null;
            Toast.makeText(mainActivity, R.string.toast_no_app, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
