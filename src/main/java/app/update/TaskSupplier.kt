/*
 * Runs one of three actions chosen by kind against an untyped target, which each branch casts to
 * the type it expects, so a mismatched target throws ClassCastException. Kind 1 rejects a
 * continuation whose own entries overlap its prerequisitesFor set, then runs its write steps between
 * paired database calls. The else branch cancels scheduled jobs, resets the scheduled state in a
 * transaction the same way and then reschedules.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.update

import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import cn.ixlevik.app.MainActivity
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.wmJobScheduler
import androidx.work.impl.utils.EnqueueRunnable
import androidx.work.impl.utils.checkContentUriTriggerWorkerLimits

/**
 * 按 kind 分派的无参任务
 */
class TaskSupplier(
  val kind: Int,
  val target: Any
) : () -> Any {

  companion object {
    const val KIND_CONNECTIVITY_MANAGER = 0   // 获取系统 ConnectivityManager
    const val KIND_ENQUEUE_CONTINUATION = 1   // 检查依赖环并将任务链写入数据库
    const val KIND_RESCHEDULE_WORK = 2        // 取消全部 JobScheduler 任务并重新调度
  }

  /**
   * Any kind other than 0 or 1 falls through to the else branch, not only kind 2.
   */
  override fun invoke(): Any {
    when (kind) {
      KIND_CONNECTIVITY_MANAGER -> {
        return (target as MainActivity).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      }
      KIND_ENQUEUE_CONTINUATION -> {
        val continuation = target as WorkContinuationImpl
        // 自身 id 出现在前置依赖中即视为存在环
        val visited = HashSet<String>()
        visited.addAll(continuation.ids)
        val prerequisites = WorkContinuationImpl.prerequisitesFor(continuation)
        var hasCycles = false
        // If even one element of continuation.ids is found in the prerequisites set, the check below
        // throws IllegalStateException.
        for (id in visited) {
          if (prerequisites.contains(id)) {
            hasCycles = true
            break
          }
        }
        if (!hasCycles) {
          visited.removeAll(continuation.ids)
        }
        check(!hasCycles) { "WorkContinuation has cycles ($continuation)" }

        val workManager = continuation.workManagerImpl
        val database = workManager.workDatabase
        val configuration = workManager.configuration
        database.beginTransaction()
        val needsScheduling = try {
          checkContentUriTriggerWorkerLimits(database, configuration, continuation)
          val added = EnqueueRunnable.addToDatabase(continuation)
          database.setTransactionSuccessful()
          added
        } finally {
          database.endTransaction()
        }
        // Rescheduling happens only when addToDatabase returned true.
        if (needsScheduling) {
          Schedulers.schedule(configuration, workManager.workDatabase, workManager.schedulers)
        }
        return Unit
      }
      else -> {
        val workManager = target as WorkManagerImpl
        val context = workManager.applicationContext
        if (Build.VERSION.SDK_INT >= 34) {
          context.wmJobScheduler.cancelAll()
        }
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
        val pendingJobs = jobScheduler?.allPendingJobs
        // Each returned job's id is cancelled, and a null or empty result skips the loop.
        if (pendingJobs != null && !pendingJobs.isEmpty()) {
          for (job in pendingJobs) {
            jobScheduler!!.cancel(job.id)
          }
        }

        val database = workManager.workDatabase
        val workSpecDao = database.workSpecDao()
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
          workSpecDao.resetScheduledState()
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        Schedulers.schedule(workManager.configuration, database, workManager.schedulers)
        return Unit
      }
    }
  }
}
