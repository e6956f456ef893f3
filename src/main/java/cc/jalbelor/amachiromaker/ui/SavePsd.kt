/*
 * Builds layered PSD bytes from the state and store on the Default dispatcher, writes them to the
 * chosen Uri on the IO dispatcher, toasts the outcome and always clears busyText.
 */
package cc.jalbelor.amachiromaker.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.data.MakerState
import cc.jalbelor.amachiromaker.export.Exports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePsd(
    context: Context,
    uri: Uri,
    state: MakerState,
    store: AssetStore,
    busyText: MutableState<String?>,
) {
    try {
        val bytes = withContext(Dispatchers.Default) { buildPsdBytes(state, store) }
        withContext(Dispatchers.IO) { Exports.writeBytes(context, uri, bytes) }
        // Integer division truncates, so a 1.5 MB file shows 1 MB and anything under 1 MB shows 0.
        context.toast("PSD 装好啦，图层都留着喵~ (${bytes.size / 1024 / 1024} MB)")
    } catch (e: Throwable) {
        context.toast("PSD 打包失败：${e.message}")
    } finally {
        busyText.value = null
    }
}
