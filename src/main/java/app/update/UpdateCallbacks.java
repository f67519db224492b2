/*
 * One object serves three roles for the owner it holds: forwarding content from an input method,
 * building a database helper for a named configuration, and reacting to download progress values.
 * Each role casts owner to the type it needs (a View, a Context or an UpdateController), so only
 * the role matching the owner's type can run. UpdateController creates one with itself as owner,
 * and DownloadClickListener attaches it to the work-info LiveData.
 */
package app.update;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.lifecycle.Observer;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;
import androidx.work.WorkInfo;

import cn.ixlevik.app.R;

import kotlin.NoWhenBranchMatchedException;

/** Shared callback: forwards IME content, creates no-backup database helpers and observes download progress. */
public final class UpdateCallbacks implements Observer, SupportSQLiteOpenHelper.Factory {
    /**
     * Owner is cast on each call, so a wrong type fails with ClassCastException when a role is
     * used, not at construction.
     */
    public final Object owner;

    public UpdateCallbacks(Object owner) {
        this.owner = owner;
    }

    public boolean commitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
        int sdk = Build.VERSION.SDK_INT;
        // Only on SDK 25+ with the grant-read flag set is requestPermission() called first. If it
        // throws, the content is refused with false; otherwise unwrap()'s result goes under the
        // INPUT_CONTENT_INFO extra in a copy of opts, leaving the caller's bundle unchanged.
        if (sdk >= 25 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                contentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) contentInfo.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ClipData clip = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        // ContentInfoCompat.Builder picks the SDK's own builder itself.
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(opts);
        ContentInfoCompat payload = builder.build();
        return ViewCompat.performReceiveContent((View) owner, payload) == null;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        Context context = (Context) owner;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        String name = configuration.name;
        // A null or empty name throws before any helper is constructed.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new FrameworkSQLiteOpenHelper(context, name, callback, true, true);
    }

    @Override
    public void onChanged(Object value) {
        WorkInfo wi = (WorkInfo) value;
        if (wi == null) {
            return;
        }
        UpdateController c = (UpdateController) owner;
        // ENQUEUED, RUNNING and BLOCKED fall through to a progress update. SUCCEEDED installs and
        // FAILED shows the download error, each only while the controller is resumed; CANCELLED
        // only stops; any other value throws. Those three first remove this observer and close
        // the dialog.
        WorkInfo.State state = wi.getState();
        if (state != WorkInfo.State.ENQUEUED && state != WorkInfo.State.RUNNING) {
            if (state == WorkInfo.State.SUCCEEDED) {
                c.stopObserving();
                c.dismissProgress();
                if (c.resumed) {
                    c.installUpdate();
                }
                return;
            }
            if (state == WorkInfo.State.FAILED) {
                c.stopObserving();
                c.dismissProgress();
                if (c.resumed) {
                    c.showToast(R.string.update_error_download);
                }
                return;
            }
            if (state != WorkInfo.State.BLOCKED) {
                if (state != WorkInfo.State.CANCELLED) {
                    throw new NoWhenBranchMatchedException();
                }
                c.stopObserving();
                c.dismissProgress();
                return;
            }
        }
        // A missing or non-Integer progress entry counts as 0; for example, an absent key shows
        // 0%.
        Object progress = wi.getProgress().getKeyValueMap().get("progress");
        int p = progress instanceof Integer ? (Integer) progress : 0;
        c.updateProgress(p);
    }
}
