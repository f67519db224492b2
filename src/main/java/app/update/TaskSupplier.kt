/*
 * Runs one of three actions chosen by kind against an untyped target, which each branch casts to
 * the type it expects, so a mismatched target throws ClassCastException. Kind 1 rejects a
 * continuation whose own entries overlap the set from r0.q_2.f, then runs its write steps between
 * paired database calls. The else branch cancels scheduled jobs, runs a stored statement the same
 * way and then reschedules.
 */
package app.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.os.Build
import cn.ixlevik.app.MainActivity
import q0.I_2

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
        return (target as MainActivity).getSystemService("connectivity") as ConnectivityManager
      }
      KIND_ENQUEUE_CONTINUATION -> {
        val continuation = target as r0.q_2
        // 自身 id 出现在前置依赖中即视为存在环
        val visited = HashSet<String>()
        visited.addAll(continuation.e)
        val prerequisites = r0.q_2.f(continuation)
        var hasCycles = false
        // If even one element of continuation.e is found in the prerequisites set, the check below
        // throws IllegalStateException.
        for (id in visited) {
          if (prerequisites.contains(id)) {
            hasCycles = true
            break
          }
        }
        if (!hasCycles) {
          visited.removeAll(continuation.e)
        }
        check(!hasCycles) { "WorkContinuation has cycles ($continuation)" }

        val workManager = continuation.a
        val database = workManager.d
        val configuration = workManager.c
        database.c()
        val needsScheduling = try {
          I_2.j(database, configuration, continuation)
          val added = A0.d_2.a(continuation)
          database.o()
          added
        } finally {
          database.k()
        }
        // Rescheduling happens only when A0.d_2.a returned true.
        if (needsScheduling) {
          r0.l_2.b(configuration, workManager.d, workManager.f)
        }
        return Unit
      }
      else -> {
        val workManager = target as r0.t_2
        val context = workManager.b
        if (Build.VERSION.SDK_INT >= 34) {
          u0.a_2.b(context).cancelAll()
        }
        val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler?
        val pendingJobs = u0.d_2.d(context, jobScheduler)
        // Each returned job's id is passed to u0.d_2.a, and a null or empty result skips the loop.
        if (pendingJobs != null && !pendingJobs.isEmpty()) {
          for (job in pendingJobs) {
            u0.d_2.a(jobScheduler, (job as JobInfo).id)
          }
        }

        val database = workManager.d
        val workSpecDao = database.t()
        val daoDatabase = workSpecDao.a_3
        daoDatabase.b()
        val resetStatement = workSpecDao.m
        val statement = resetStatement.a()
        try {
          daoDatabase.c()
          try {
            statement.a()
            daoDatabase.o()
          } finally {
            daoDatabase.k()
          }
        } finally {
          // The nested finally blocks make k() and then d(statement) run even when statement.a()
          // throws.
          resetStatement.d(statement)
        }
        r0.l_2.b(workManager.c, database, workManager.f)
        return Unit
      }
    }
  }
}
