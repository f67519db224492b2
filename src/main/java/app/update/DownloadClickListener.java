/*
 * Starts the update download when its dialog button is clicked and wires up progress tracking. It
 * enqueues UpdateDownloadWorker under the unique name app-update-download, with constraints and
 * six input values taken from AppVersionInfo. It records the work id on UpdateController and shows
 * the progress dialog at 0. It then observes that work's info LiveData with the controller's
 * workObserver. stopObserving runs before the new LiveData is stored, so the earlier one is
 * detached first.
 */
package app.update;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.NetworkRequestCompat;

import cn.ixlevik.app.MainActivity;
import cn.ixlevik.app.UpdateDownloadWorker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class DownloadClickListener implements DialogInterface.OnClickListener {

    public final UpdateController controller;
    public final AppVersionInfo info;

    public DownloadClickListener(UpdateController controller, AppVersionInfo info) {
        this.controller = controller;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateController c = controller;
        // A finishing or destroyed activity makes the click a no-op, so no work is enqueued.
        if (c.isActivityGone()) {
            return;
        }
        MainActivity activity = c.activity;
        // On SDK 33+, a permission not granted is requested with request code 1001. Any
        // exception there is swallowed, so the download still proceeds.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            } catch (Exception ignored) {
            }
        }
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class);
        LinkedHashSet<Object> contentUriTriggers = new LinkedHashSet<>();
        NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
        Set triggers = SetsKt.emptySet();
        int size = contentUriTriggers.size();
        // The trigger set is built empty, so triggers stays the empty set. A single entry would
        // become a singleton set, and more entries would be copied into a presized LinkedHashSet.
        if (size != 0) {
            if (size != 1) {
                int capacity = MapsKt.mapCapacity(contentUriTriggers.size());
                LinkedHashSet<Object> copy = new LinkedHashSet<>(capacity);
                triggers = copy;
                CollectionsKt.toCollection(contentUriTriggers, copy);
            } else {
                triggers = Collections.singleton(contentUriTriggers instanceof List
                        ? ((List) contentUriTriggers).get(0)
                        : contentUriTriggers.iterator().next());
            }
        }
        Constraints constraints = new Constraints(networkRequest, NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers);
        requestBuilder.setConstraints(constraints);
        Pair[] pairs = new Pair[]{
                new Pair("download_url", info.downloadUrl),
                new Pair("version_code", info.versionCode),
                new Pair("version_name", info.versionName),
                new Pair("changelog", info.changelog),
                new Pair("force_update", info.forceUpdate),
                new Pair("sha256", info.sha256),
        };
        Data.Builder dataBuilder = new Data.Builder();
        // Each pair is put as key and value.
        for (int j = 0; j < pairs.length; j++) {
            Pair pair = pairs[j];
            String key = (String) pair.getFirst();
            dataBuilder.put(key, pair.getSecond());
        }
        Data inputData = dataBuilder.build();
        requestBuilder.setInputData(inputData);
        OneTimeWorkRequest req = requestBuilder.build();
        // The id is kept on the controller so the hide button can cancel this exact work.
        UUID uuid = c.workId = req.getId();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(activity);
        List reqList = Collections.singletonList(req);
        new WorkContinuationImpl(wm, "app-update-download", ExistingWorkPolicy.REPLACE, reqList).enqueue();
        // updateProgress(0) creates the dialog if none exists. stopObserving detaches the earlier
        // observation, so the shared observer is not left on two LiveData.
        c.updateProgress(0);
        c.stopObserving();
        // Work progress is observed through the work-info LiveData of this work id.
        LiveData<WorkInfo> workInfo = wm.getWorkInfoByIdLiveData(uuid);
        c.workLiveData = workInfo;
        workInfo.observeForever(c.workObserver);
    }
}
