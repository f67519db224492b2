/*
 * Keeps a worker, one int, the resume result and a step label for
 * UpdateDownloadWorker.setProgress. On resume it calls setProgress again on the worker with 0 and
 * itself.
 */
package app.update;

import cn.ixlevik.app.UpdateDownloadWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state for UpdateDownloadWorker.setProgress
public final class SetProgressContinuation extends ContinuationImpl {
    public UpdateDownloadWorker savedWorker;
    public int savedInt;
    public Object result;
    public int label;
    public final UpdateDownloadWorker worker;

    public SetProgressContinuation(UpdateDownloadWorker updateDownloadWorker, Continuation completion) {
        super(completion);
        this.worker = updateDownloadWorker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The call goes to the worker from the field set in the constructor, not to savedWorker.
        return this.worker.setProgress(0, this);
    }
}
