/*
 * Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric (the host here) lacks: it turns a file chooser's result into the URIs handed to the
 * page, null when the chooser was cancelled or returned nothing. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            return new Uri[]{data.getData()};
        }
        ClipData clip = data.getClipData();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }
}
