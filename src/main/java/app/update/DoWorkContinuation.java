/*
 * Holds the locals that UpdateDownloadWorker.doWork keeps across a suspension, along with the
 * resume result and a step label. On resume it calls doWork again, passing itself. worker is fixed
 * at construction.
 */
package app.update;

import cn.ixlevik.app.UpdateDownloadWorker;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state for UpdateDownloadWorker.doWork
public final class DoWorkContinuation extends ContinuationImpl {
    public UpdateDownloadWorker savedWorker;
    public String savedText1;
    public String savedText2;
    public String savedText3;
    public Object savedValue;
    public File savedFile;
    public int savedInt;
    public boolean savedFlag;
    public Object result;
    public int label;
    public final UpdateDownloadWorker worker;

    public DoWorkContinuation(UpdateDownloadWorker updateDownloadWorker, Continuation completion) {
        super(completion);
        this.worker = updateDownloadWorker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is set while the low bits keep the saved step, so label 2 becomes
        // 0x80000002 (-2147483646).
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
