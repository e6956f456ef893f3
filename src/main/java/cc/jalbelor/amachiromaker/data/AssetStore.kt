package cc.jalbelor.amachiromaker.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cc.jalbelor.amachiromaker.model.LayerPart
import cc.jalbelor.amachiromaker.model.LayerSelection
import kotlinx.serialization.json.Json

/**
 * 离线素材库：部件表、默认搭配和贴图都打包在 assets 里。
 */
class AssetStore(private val context: Context) {
    private val json = Json { encodeDefaults = true }

    fun loadParts(): List<LayerPart> = json.decodeFromString(readAsset(PARTS_FILE))

    fun loadDefaultCombination(): List<LayerSelection> = json.decodeFromString(readAsset(DEFAULT_COMBINATION_FILE))

    /** layerComb JSON：逐槽的 LayerSelection 数组。 */
    fun encodeSelections(list: List<LayerSelection>): String = json.encodeToString(list)

    /** 不是 LayerSelection 数组的文字返回 null。 */
    fun decodeSelections(text: String): List<LayerSelection>? =
        runCatching { json.decodeFromString<List<LayerSelection>>(text) }.getOrNull()

    /** url 是 assets 里的路径；缺图或不是图片时返回 null。 */
    fun decodeBitmap(url: String): Bitmap? =
        runCatching { context.assets.open(url).use { BitmapFactory.decodeStream(it) } }.getOrNull()

    private fun readAsset(name: String): String =
        context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }

    companion object {
        const val PARTS_FILE = "parts.json"
        const val DEFAULT_COMBINATION_FILE = "layerComb.json"
    }
}
