/*
 * Keeps a worker, one int, the resume result and a step label for the static
 * UpdateDownloadWorker.setProgress. On resume it calls setProgress again with the worker, 0 and
 * itself.
 */
package app.update;

import cn.ixlevik.app.UpdateDownloadWorker;

// Suspension state for UpdateDownloadWorker.setProgress
public final class UpdateStepContinuationC extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UpdateDownloadWorker savedWorker;
    public int savedInt;
    public Object result;
    public int label;
    public final UpdateDownloadWorker worker;

    public UpdateStepContinuationC(UpdateDownloadWorker updateDownloadWorker, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.worker = updateDownloadWorker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // setProgress is static, so the worker is passed in explicitly, taken from the field set
        // in the constructor rather than from savedWorker.
        return this.worker.setProgress(0, this);
    }
}
