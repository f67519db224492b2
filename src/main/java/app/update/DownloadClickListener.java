/*
 * Starts the update download when its dialog button is clicked and wires up progress tracking. It
 * enqueues UpdateDownloadWorker under the unique name app-update-download, with constraints and
 * six input values taken from AppVersionInfo. It records the work id on UpdateController and shows
 * the progress dialog at 0. It then builds a query-backed mediator over that work row and attaches
 * the controller's workObserver. stopObserving runs before the new mediator is stored, so the
 * earlier one is detached first.
 */
package app.update;

import android.content.DialogInterface;
import android.os.Build;

import androidx.lifecycle.A_2;
import androidx.lifecycle.z_2;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.UpdateDownloadWorker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import q0.B_2;
import q0.I_2;

public final class DownloadClickListener implements DialogInterface.OnClickListener {

    public final UpdateController controller;
    public final AppVersionInfo info;

    public DownloadClickListener(UpdateController controller, AppVersionInfo info) {
        this.controller = controller;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        UpdateController c = controller;
        // A finishing or destroyed activity makes the click a no-op, so no work is enqueued.
        if (c.isActivityGone()) {
            return;
        }
        MainActivity activity = c.activity;
        // On SDK 33+, a non-zero result from B.d_2.a leads to B.d_2.h with request code 1001. Any
        // exception there is swallowed, so the download still proceeds.
        if (Build.VERSION.SDK_INT >= 33
                && B.d_2.a(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
            try {
                B.d_2.h(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            } catch (Exception ignored) {
            }
        }
        N.k_2 wr = new N.k_2(UpdateDownloadWorker.class);
        Object defaultNetworkRequest = A0.m_2.b;
        LinkedHashSet<Object> contentUriTriggers = new LinkedHashSet<>();
        A0.m_2 networkRequest = new A0.m_2(null);
        Set triggers = j1.p_2.b;
        int size = contentUriTriggers.size();
        // The trigger set is built empty, so triggers keeps j1.p_2.b. A single entry would become
        // a singleton set, and more entries would be copied into a presized LinkedHashSet.
        if (size != 0) {
            if (size != 1) {
                int capacity = j1.r_2.W(contentUriTriggers.size());
                LinkedHashSet<Object> copy = new LinkedHashSet<>(capacity);
                triggers = copy;
                j1.f_2.h0(contentUriTriggers, copy);
            } else {
                triggers = Collections.singleton(contentUriTriggers instanceof List
                        ? ((List) contentUriTriggers).get(0)
                        : contentUriTriggers.iterator().next());
            }
        }
        q0.e constraints = new q0.e(networkRequest, 2, false, false, false, false, -1L, -1L, triggers);
        z0.q_2 wsp = (z0.q_2) wr.c;
        wsp.j = constraints;
        i1.c_2[] pairs = new i1.c_2[]{
                new i1.c_2("download_url", info.downloadUrl),
                new i1.c_2("version_code", info.versionCode),
                new i1.c_2("version_name", info.versionName),
                new i1.c_2("changelog", info.changelog),
                new i1.c_2("force_update", info.forceUpdate),
                new i1.c_2("sha256", info.sha256),
        };
        e0.t_2 dataBuilder = new e0.t_2(2);
        // Each pair is passed as value then key; the bound 6 matches the array length.
        for (int j = 0; j < 6; j++) {
            i1.c_2 pair = pairs[j];
            String key = (String) pair.b;
            dataBuilder.c(pair.c, key);
        }
        q0.k_2 inputData = dataBuilder.b();
        wsp.e_2 = inputData;
        B_2 req = wr.h();
        // The id is kept on the controller so the hide button can cancel this exact work.
        UUID uuid = c.workId = req.a;
        r0.t_2 wm = r0.t_2.d0(activity);
        List reqList = I_2.I(req);
        new r0.q_2(wm, "app-update-download", 1, reqList).e();
        // updateProgress(0) creates the dialog if none exists. stopObserving detaches the earlier
        // mediator, so the shared observer is not left on two mediators.
        c.updateProgress(0);
        c.stopObserving();
        r0.t_2 wm2 = r0.t_2.d0(activity);
        z0.t_2 workSpecDao = wm2.d.t();
        List<String> ids = Collections.singletonList(uuid.toString());
        StringBuilder builder = new StringBuilder();
        // The query selects work rows by id. With one id, count is 1 and the single value is bound
        // at index 1.
        builder.append("SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN (");
        int count = ids.size();
        a.a_2.h(builder, count);
        e0.u_2 query = e0.u_2.a(builder.append(")").toString(), count);
        int index = 1;
        for (String id : ids) {
            query.h(id, index);
            index++;
        }
        WorkDatabase database = workSpecDao.a_3;
        String[] tables = {"WorkTag", "WorkProgress", "workspec"};
        z0.s_2 callable = new z0.s_2(workSpecDao, query, 0);
        e0.p_2 tracker = database.e;
        String[] resolvedTables = tracker.d(tables);
        // Each table name is lowercased with Locale.US, avoiding locale-specific case rules,
        // before lookup. An unknown name throws IllegalArgumentException.
        for (String table : resolvedTables) {
            Map tableIds = tracker.d;
            Locale locale = Locale.US;
            String lowerName = table.toLowerCase(locale);
            if (!tableIds.containsKey(lowerName)) {
                String message = "There is no table with name ".concat(table).toString();
                throw new IllegalArgumentException(message);
            }
        }
        z0.e container = tracker.j;
        WorkDatabase_Impl db = (WorkDatabase_Impl) container.c;
        e0.w_2 source = new e0.w_2(db, container, callable, resolvedTables);
        // Work progress is observed through a mediator that maps the work spec query.
        r0.a_2 mapFunction = new r0.a_2();
        Object lock = new Object();
        A_2 mediator = new A_2();
        o.f_2 sources = new o.f_2();
        mediator.l = sources;
        z0.i taskExecutor = wm2.e;
        A0.j sourceObserver = new A0.j(taskExecutor, lock, mapFunction, mediator);
        z_2 wrapper = new z_2(source, sourceObserver);
        // The source is added to the mediator's linked list only if absent. The new entry is
        // appended at the tail and the count e incremented; with a null tail, it becomes both head
        // and tail.
        o.c_2 existingEntry = sources.a(source);
        Object existing;
        if (existingEntry != null) {
            existing = existingEntry.c;
        } else {
            o.c_2 entry = new o.c_2(source, wrapper);
            sources.e++;
            o.c_2 last = sources.c;
            if (last == null) {
                sources.b = entry;
                sources.c = entry;
            } else {
                last.d = entry;
                entry.e = last;
                sources.c = entry;
            }
            existing = null;
        }
        z_2 previous = (z_2) existing;
        // Re-adding the same source with another observer throws. The source is attached at once
        // only for a new entry while mediator.c is positive.
        if (previous != null && previous.c != sourceObserver) {
            throw new IllegalArgumentException("This source was already added with the different observer");
        }
        if (previous == null && mediator.c > 0) {
            source.d(wrapper);
        }
        c.workLiveData = mediator;
        mediator.d(c.workObserver);
    }
}
