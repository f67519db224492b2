/*
 * Hands each WebView download request to whatever app handles a VIEW intent for the download URL,
 * and shows a short toast if no app can take it. The user agent, content disposition, MIME type
 * and length are not used.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.R;

import java.util.Objects;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // A null url throws NullPointerException here, before Uri.parse is reached.
        Objects.requireNonNull(url);
        Uri uri = Uri.parse(url);
        MainActivity mainActivity = this.activity;
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mainActivity, R.string.toast_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
