/*
 * Mode 0 makes a blocking HTTP request for remote version info and decides whether to show an
 * update prompt; any other mode shows the prompt for the ready package straight away. Prompts are
 * posted to the activity's UI thread, either as a new mode-1 task or as an UpdatePromptTask.
 */
package app.update

import app.tasks.UpdatePromptTask
import app.util.AppUtils
import java.net.HttpURLConnection
import java.net.URL

/**
 * 版本检查任务
 * mode: 0=检查远程版本, 其他=显示已就绪更新的提示
 */
class VersionCheckTask(
  val controller: UpdateController?,
  val mPendingUpdate: ReadyPackage?,
  val mode: Int
) : Runnable {

  override fun run() {
    if (mode == 0) {
      checkRemote()
    } else {
      // Both controller and mPendingUpdate must be non-null in this mode, or the !! operators throw.
      controller!!.showPrompt(mPendingUpdate!!, mPendingUpdate.forceUpdate)
    }
  }

  private fun checkRemote() {
    val activity = controller!!.activity
    val local = mPendingUpdate

    val info = fetchVersionInfo()
    if (info == null) {
      // 获取失败时回退到已就绪的更新
      if (local != null && (local.forceUpdate
            || !AppUtils.getPrefs(activity).getBoolean("ready_prompted", false)
            || AppUtils.isUpdatePromptDue(activity))) {
        activity.runOnUiThread(VersionCheckTask(controller, local, 1))
      }
      return
    }

    val remoteCode = info.versionCode
    val currentCode = 5 // 当前应用版本号
    // A remote code of 5 or lower ends the check silently, while 6 goes on to the prompt decision.
    if (remoteCode <= currentCode) return

    val reuseReady = local != null && local.versionCode == remoteCode
    val force = info.forceUpdate
    // Because && binds tighter than ||, the ready_prompted flag only matters when reuseReady is
    // true; force or a due prompt shows it regardless.
    val shouldPrompt = force || AppUtils.isUpdatePromptDue(activity) || reuseReady && !AppUtils.getPrefs(activity).getBoolean("ready_prompted", false)
    if (shouldPrompt) {
      activity.runOnUiThread(UpdatePromptTask(if (reuseReady) local else null, controller, info, 1))
    }
  }

  private fun fetchVersionInfo(): AppVersionInfo? {
    var conn: HttpURLConnection? = null
    return try {
      // 连接配置完成后才记录，配置失败时不调用 disconnect
      val connection = URL("https://app.example/api/app/version?platform=android&versionCode=5")
        .openConnection() as HttpURLConnection
      connection.requestMethod = "GET"
      connection.connectTimeout = 8000
      connection.readTimeout = 8000
      connection.setRequestProperty("Accept", "application/json")
      conn = connection
      // A non-200 response and any thrown exception both return null, which sends checkRemote down
      // its fallback path.
      if (conn.responseCode != 200) return null
      val body = conn.inputStream.bufferedReader().use { it.readText() }
      UpdateController.parseVersionInfo(body)
    } catch (e: Exception) {
      null
    } finally {
      conn?.disconnect()
    }
  }
}
