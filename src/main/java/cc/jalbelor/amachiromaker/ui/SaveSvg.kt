/*
 * Builds SVG bytes on the Default dispatcher and writes them to a Uri on the IO dispatcher. The
 * two overloads differ in argument order and in whether they report the outcome.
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

/**
 * No toast and no busyText reset, so any failure from building or writing reaches the caller.
 */
internal suspend fun saveSvg(
    context: Context,
    uri: Uri,
    state: MakerState,
    store: AssetStore,
) {
    val bytes = withContext(Dispatchers.Default) { buildSvgBytes(state, store) }
    withContext(Dispatchers.IO) { Exports.writeBytes(context, uri, bytes) }
}

/**
 * handlePickedUri calls this overload. Its finally block clears busyText after success or failure.
 */
suspend fun saveSvg(state: MakerState, store: AssetStore, context: Context, uri: Uri, busyText: MutableState<String?>) = try {
    val bytes = withContext(Dispatchers.Default) { buildSvgBytes(state, store) }
    withContext(Dispatchers.IO) { Exports.writeBytes(context, uri, bytes) }
    // Truncated to whole KB, so 1,500 bytes shows 1 KB.
    context.toast("SVG 装好啦，每个部位都是一个图层喵~ (${bytes.size / 1024} KB)")
} catch (t: Throwable) {
    context.toast("SVG 打包失败：${t.message}")
} finally {
    busyText.value = null
}
