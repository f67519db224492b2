/*
 * One object serves three roles for the owner it holds: forwarding content from an input method,
 * building a database helper for a named configuration, and reacting to download progress values.
 * Each role casts owner to the type it needs (a w_2, a Context or an UpdateController), so only
 * the role matching the owner's type can run. UpdateController creates one with itself as owner,
 * and DownloadClickListener attaches it to the work mediator.
 */
package app.update;

import N.N_2;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.lifecycle.Observer;

import q0.H;

/** Shared callback: forwards IME content, creates no-backup database helpers and observes download progress. */
public final class UpdateCallbacks implements Observer, i0.b_2 {
    /**
     * Owner is cast on each call, so a wrong type fails with ClassCastException when a role is
     * used, not at construction.
     */
    public final Object owner;

    public UpdateCallbacks(Object owner) {
        this.owner = owner;
    }

    public boolean commitContent(E.g_2 contentInfo, int flags, Bundle opts) {
        int sdk = Build.VERSION.SDK_INT;
        // Only on SDK 25+ with flag bit 1 set is b() called first. If it throws, the content is
        // refused with false; otherwise d()'s result goes under the INPUT_CONTENT_INFO extra in a
        // copy of opts, leaving the caller's bundle unchanged.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                ((P.g_2) contentInfo.c).b();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((P.g_2) contentInfo.c).d();
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        P.g_2 impl;
        ClipData clip = new ClipData(((P.g_2) contentInfo.c).a(), new ClipData.Item((impl = (P.g_2) contentInfo.c).e()));
        N.c_2 builder;
        // SDK 31+ builds with E.g_2 directly, while older versions fill N.d_2's fields. Both paths
        // get the clip and the value 2, then the same c() value and opts.
        if (sdk >= 31) {
            builder = new E.g_2(clip, 2);
        } else {
            N.d_2 compatBuilder = new N.d_2();
            builder = compatBuilder;
            compatBuilder.c = clip;
            compatBuilder.d = 2;
        }
        builder.e(impl.c());
        builder.c(opts);
        N.f_2 payload = builder.m();
        return N_2.i((m.w_2) owner, payload) == null;
    }

    @Override
    public i0.c_2 c(i0.a_2 configuration) {
        Context context = (Context) owner;
        D.d_2 callback = configuration.c;
        String name = configuration.b;
        // A null or empty name throws before any helper is constructed.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new j0.h_2(context, name, callback, true, true);
    }

    @Override
    public void onChanged(Object value) {
        H wi = (H) value;
        if (wi == null) {
            return;
        }
        UpdateController c = (UpdateController) owner;
        // Ordinals 0, 1 and 4 fall through to a progress update. 2 installs and 3 shows the
        // download error, each only while the controller is resumed; 5 only stops; any other value
        // throws. Cases 2, 3 and 5 first remove this observer and close the dialog.
        int stateOrdinal = s.e.a(wi.l);
        if (stateOrdinal != 0 && stateOrdinal != 1) {
            if (stateOrdinal == 2) {
                c.stopObserving();
                c.dismissProgress();
                if (c.resumed) {
                    c.installUpdate();
                }
                return;
            }
            if (stateOrdinal == 3) {
                c.stopObserving();
                c.dismissProgress();
                if (c.resumed) {
                    c.showToast(R.string.update_error_download);
                }
                return;
            }
            if (stateOrdinal != 4) {
                if (stateOrdinal != 5) {
                    throw new kotlin.NoWhenBranchMatchedException();
                }
                c.stopObserving();
                c.dismissProgress();
                return;
            }
        }
        // A missing or non-Integer progress entry counts as 0; for example, an absent key shows
        // 0%.
        Object progress = wi.d.a.get("progress");
        int p = progress instanceof Integer ? (Integer) progress : 0;
        c.updateProgress(p);
    }
}
