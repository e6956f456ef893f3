/*
 * Turns a chosen save Uri into a background SVG export. The class holds the scope, busy text,
 * state, store and context so it can be passed as a plain (Uri) -> Unit callback, and each Uri
 * goes to handlePickedUri.
 */
package cc.jalbelor.amachiromaker.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.data.MakerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 文件 URI 回调处理器。 */
internal class MakerScreenUriHandler(
    private val scope: CoroutineScope,
    private val busyText: MutableState<String?>,
    private val state: MakerState,
    private val store: AssetStore,
    private val context: Context,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        handlePickedUri(scope, busyText, state, store, context, uri)
    }
}

/** 选好 SVG 的保存位置后：先显示忙碌遮罩，再在 scope 里保存。 */
internal fun handlePickedUri(
    scope: CoroutineScope,
    busyText: MutableState<String?>,
    state: MakerState,
    store: AssetStore,
    context: Context,
    uri: Uri,
) {
    busyText.value = "雫在打包 SVG 图层…"
    // Returns at once. The five-argument saveSvg clears busyText in its finally block, whether the
    // write succeeds or fails.
    scope.launch { saveSvg(state, store, context, uri, busyText) }
}
