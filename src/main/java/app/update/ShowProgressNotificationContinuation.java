/*
 * Holds only the resume result and a step label for UpdateDownloadWorker.showProgressNotification,
 * and on resume calls that method again with 0 and itself.
 */
package app.update;

import cn.ixlevik.app.UpdateDownloadWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state for UpdateDownloadWorker.showProgressNotification
public final class ShowProgressNotificationContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final UpdateDownloadWorker worker;

    public ShowProgressNotificationContinuation(UpdateDownloadWorker updateDownloadWorker, Continuation completion) {
        super(completion);
        this.worker = updateDownloadWorker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // No locals are saved here, so result and label are the only state carried into the
        // repeated call.
        return this.worker.showProgressNotification(0, this);
    }
}
