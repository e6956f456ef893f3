package cc.jalbelor.amachiromaker.ui

import android.content.Context
import android.net.Uri
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.data.MakerState
import cc.jalbelor.amachiromaker.export.Exports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSvg(
    context: Context,
    uri: Uri,
    state: MakerState,
    store: AssetStore,
) {
    // No catch here: failures propagate to the caller, and nothing is written if building fails.
    val bytes = withContext(Dispatchers.Default) { buildSvgBytes(state, store) }
    withContext(Dispatchers.IO) { Exports.writeBytes(context, uri, bytes) }
}
