package cn.ixlevik.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.update.UpdateCompatHelper
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Downloads an APK from the input URL into the app cache, verifies and renames it, records its
 * version details and posts a ready notification, while running as foreground work with a progress
 * notification.
 */
class UpdateDownloadWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  /**
   * Publishes progress both as WorkManager progress data under "progress" and as the foreground
   * notification; downloadApk calls it only when the whole percent rises.
   */
  suspend fun setProgress(progress: Int) {
    setProgress(workDataOf("progress" to progress))
    showProgressNotification(progress)
  }

  override suspend fun doWork(): Result {
    // A missing URL fails outright, with no retry.
    val downloadUrl = inputData.getString("download_url") ?: return Result.failure()
    // The safe casts mean a value stored with another type, such as a Long version code, falls
    // back to 0, as a non-Boolean force flag falls back to false.
    val versionCode = inputData.keyValueMap["version_code"] as? Int ?: 0
    val versionName = inputData.getString("version_name") ?: ""
    val changelog = inputData.getString("changelog") ?: ""
    val forceUpdate = inputData.keyValueMap["force_update"] as? Boolean ?: false
    val expectedSha256 = inputData.getString("sha256") ?: ""

    // Both notification channels are registered before the first notification below is shown.
    if (Build.VERSION.SDK_INT >= 26) {
      val nm = applicationContext.getSystemService(NotificationManager::class.java)
      if (nm != null) {
        UpdateCompatHelper.init()
        val progressChannel = UpdateCompatHelper.createProgressChannel(applicationContext.getString(R.string.app_update_progress_channel_name))
        UpdateCompatHelper.disableBadge(progressChannel)
        UpdateCompatHelper.init()
        val readyChannel = UpdateCompatHelper.createReadyChannel(applicationContext.getString(R.string.app_update_ready_channel_name))
        nm.createNotificationChannels(listOf(progressChannel, readyChannel))
      }
    }

    // Starts with progress 0, an indeterminate bar, so the worker is in the foreground before the
    // connection opens.
    showProgressNotification(0)

    // The download goes to the .tmp file and is renamed only after the checks pass, so the final
    // name never holds a partial or unverified APK.
    val updateDir = File(applicationContext.cacheDir, "update").apply { mkdirs() }
    val tempFile = File(updateDir, "app-update.apk.tmp")
    val targetFile = File(updateDir, "app-update.apk")

    return try {
      // Removes any leftover partial file from an earlier attempt.
      tempFile.delete()

      // The blocking network and file I/O runs on the IO dispatcher; the worker is passed so the
      // copy loop can report progress.
      withContext(Dispatchers.IO) {
        downloadApk(downloadUrl, tempFile, this@UpdateDownloadWorker)
      }

      // A 200 response with an empty body is turned into an IOException, so it is retried like
      // other I/O failures.
      if (tempFile.length() <= 0L) {
        throw IOException("empty apk")
      }

      // An empty or blank checksum skips verification
      if (expectedSha256.isNotBlank()) {
        val digest = computeSha256(tempFile)
        // computeSha256 returns lowercase hex, and the case-insensitive compare lets an uppercase
        // expected value match.
        if (!expectedSha256.equals(digest, ignoreCase = true)) {
          throw IOException("checksum mismatch")
        }
      }

      // renameTo does not reliably replace an existing file, so the old APK is deleted first.
      targetFile.delete()
      if (!tempFile.renameTo(targetFile)) {
        throw IOException("rename apk failed")
      }

      notifyUpdateReady(
        appContext = applicationContext,
        versionCode = versionCode,
        versionName = versionName,
        changelog = changelog,
        forceUpdate = forceUpdate,
      )

      showInstallReadyNotification(versionName)

      Result.success()
    } catch (e: CancellationException) {
      tempFile.delete()
      throw e
    } catch (e: Exception) {
      tempFile.delete()
      // I/O failures are retried for the first attempts only
      if (e is IOException && runAttemptCount < 2) Result.retry() else Result.failure()
    }
  }

  /**
   * Hashes in 16 KiB chunks, so memory use does not grow with APK size, and returns 64 lowercase
   * hex characters.
   */
  private fun computeSha256(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        md.update(buffer, 0, read)
      }
    }
    // Each byte becomes two hex digits, for example -1 becomes "ff".
    return md.digest().joinToString("") { b -> "%02x".format(b) }
  }

  private fun createProgressForegroundInfo(
    progress: Int,
  ): ForegroundInfo {
    val title = applicationContext.getString(R.string.app_update_progress_title)
    val text =
      if (progress > 0) {
        applicationContext.getString(R.string.app_update_progress_text, progress)
      } else {
        null
      }

    // Progress 0 or below shows an indeterminate bar with no text; above 0 fills a bar out of 100.
    val indeterminate = progress <= 0
    val notification =
      NotificationCompat
        .Builder(applicationContext, "app_update_progress")
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(title)
        .setContentText(text)
        .setProgress(100, progress, indeterminate)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    // From API 29 the data-sync service type is declared; the fixed id 1001 makes every update
    // replace the same notification.
    return if (Build.VERSION.SDK_INT >= 29) {
      ForegroundInfo(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(1001, notification)
    }
  }

  /**
   * Any failure to enter the foreground is swallowed so the download continues without it; only
   * cancellation propagates.
   */
  suspend fun showProgressNotification(progress: Int) {
    try {
      setForeground(createProgressForegroundInfo(progress))
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
    }
  }

  private fun showInstallReadyNotification(versionName: String) {
    val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
      putExtra("cn.ixlevik.app.extra.INSTALL_UPDATE", true)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    // Request code 2001 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
    // on each download.
    val pendingIntent = PendingIntent.getActivity(
      applicationContext,
      2001,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat
      .Builder(applicationContext, "app_update_ready")
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setContentTitle(applicationContext.getString(R.string.app_update_ready_title))
      .setContentText(applicationContext.getString(R.string.app_update_ready_text, versionName))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    try {
      // Id 1002 differs from the progress id 1001, so this notification is separate from the
      // foreground one; a SecurityException leaves the APK ready with no notification.
      NotificationManagerCompat.from(applicationContext).notify(null, 1002, notification)
    } catch (_: SecurityException) {
    }
  }
}

/** GETs the APK at [url] into [file], reporting whole percents through the worker's setProgress. */
internal suspend fun downloadApk(url: String, file: File, worker: UpdateDownloadWorker) {
  val conn = URL(url).openConnection() as HttpURLConnection
  try {
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    // Any status other than 200, such as 206 or 404, becomes an IOException that doWork may retry.
    if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
    val total = conn.contentLengthLong
    var done = 0L
    var reported = 0
    conn.inputStream.use { input ->
      file.outputStream().use { output ->
        val buffer = ByteArray(16 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          output.write(buffer, 0, read)
          done += read
          // With total 2,000,000 bytes and 30,000 done this gives 1; an unknown length of -1 keeps
          // it at 0, so no progress is reported and the bar stays indeterminate.
          val percent = if (total > 0) (done * 100 / total).toInt() else 0
          if (percent > reported) {
            reported = percent
            worker.setProgress(percent)
          }
        }
      }
    }
  } finally {
    // Runs on success, error and cancellation alike.
    conn.disconnect()
  }
}

/** Stores the downloaded package for updates.UpdateStore, not yet prompted. */
internal fun notifyUpdateReady(
  appContext: Context,
  versionCode: Int,
  versionName: String,
  changelog: String,
  forceUpdate: Boolean,
) {
  // apply() writes asynchronously; the prompted flag is reset on every download, even for a
  // version prompted before.
  AppUtils.getPrefs(appContext).edit()
    .putInt("ready_version_code", versionCode)
    .putString("ready_version_name", versionName)
    .putString("ready_changelog", changelog)
    .putBoolean("ready_force_update", forceUpdate)
    .putBoolean("ready_prompted", false)
    .apply()
}
