package app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The updater's "app_update" preferences and the prompt interval read from last_prompt_at, which
 * UpdateController.showPrompt writes.
 */
object AppUtils {
  private const val PROMPT_INTERVAL_MS = 24L * 60 * 60 * 1000

  @JvmStatic
  fun getPrefs(activity: Context): SharedPreferences =
    activity.applicationContext.getSharedPreferences("app_update", Context.MODE_PRIVATE)

  fun isUpdatePromptDue(activity: Context): Boolean =
    System.currentTimeMillis() - getPrefs(activity).getLong("last_prompt_at", 0L) >= PROMPT_INTERVAL_MS
}
