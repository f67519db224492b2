/*
 * Positions the status-bar backdrop, web view and no-network view from the window insets, and
 * hands file-chooser results to the web page's pending callback. The backdrop height equals the
 * top inset, and both content views get the same four margins.
 */
package app.update

import android.view.View
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import cn.ixlevik.app.MainActivity

/**
 * MainActivity 的回调：按窗口 Insets 调整布局，并处理文件选择结果
 */
class ActivityCallbacks(activity: MainActivity) : ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {

  val activity: MainActivity = activity

  override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val barsInsets = insets.getInsets(647)
    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
    // The larger of the two bottom insets is used, so bottoms of 0 and 120 give a bottom margin of
    // 120.
    val systemBottom = Math.max(barsInsets.bottom, imeInsets.bottom)

    var statusTop = barsInsets.top
    // When the top inset is zero, the platform status_bar_height dimension is used instead, or 0
    // if that resource is missing.
    if (statusTop <= 0) {
      val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
      if (id > 0) statusTop = activity.resources.getDimensionPixelSize(id) else statusTop = 0
    }

    val statusBarBackdrop = activity.statusBarBackdrop
    val statusLp = statusBarBackdrop.layoutParams as ConstraintLayout.LayoutParams
    statusLp.height = statusTop
    statusBarBackdrop.layoutParams = statusLp

    val webLp = activity.webView.layoutParams as ConstraintLayout.LayoutParams
    webLp.leftMargin = barsInsets.left
    webLp.topMargin = statusTop
    webLp.rightMargin = barsInsets.right
    webLp.bottomMargin = systemBottom
    activity.webView.layoutParams = webLp

    val nnLp = activity.noNetworkView.layoutParams as ConstraintLayout.LayoutParams
    nnLp.leftMargin = barsInsets.left
    nnLp.topMargin = statusTop
    nnLp.rightMargin = barsInsets.right
    nnLp.bottomMargin = systemBottom
    activity.noNetworkView.layoutParams = nnLp
    // The insets are returned unconsumed.
    return insets
  }

  override fun onActivityResult(result: ActivityResult) {
    val callback = activity.filePathCallback
    if (callback == null) return
    // The field is cleared before delivery so the same callback cannot get a second result; with
    // no pending callback, the result is dropped.
    activity.filePathCallback = null
    callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
  }
}
