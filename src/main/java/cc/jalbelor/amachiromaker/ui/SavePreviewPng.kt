/*
 * Saves a preview bitmap as a PNG on the IO dispatcher and toasts the returned path or the error
 * message. busyText is cleared in every case.
 */
package cc.jalbelor.amachiromaker.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cc.jalbelor.amachiromaker.export.Exports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePreviewPng(
    context: Context,
    bitmap: Bitmap,
    busyText: MutableState<String?>,
) {
    try {
        // The millisecond timestamp gives each save its own file name.
        val name = "amachiromaker-output-${System.currentTimeMillis()}.png"
        val path = withContext(Dispatchers.IO) { Exports.savePng(context, bitmap, name) }
        context.toast("保存好啦！(≧◡≦)♡ 位置：$path")
    } catch (e: Throwable) {
        context.toast("保存失败：${e.message}")
    } finally {
        busyText.value = null
    }
}
