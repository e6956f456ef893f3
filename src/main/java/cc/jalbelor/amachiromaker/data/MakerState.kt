/*
 * Holds the maker's editable state as Compose-observable properties: the loaded parts, one
 * selection per part slot, a collar-layering flag and a rendered preview bitmap. bootstrap fills
 * parts and a starting combination, taken from the saved one or else the default, and editing
 * methods index into selections, so it must finish first. Each slot edit replaces the whole
 * selections list, writes the encoded combination to SharedPreferences and calls refreshPreview.
 * refreshPreview composites off the main thread and publishes the bitmap on it, cancelling any
 * earlier render.
 */
package cc.jalbelor.amachiromaker.data

import android.content.SharedPreferences
import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cc.jalbelor.amachiromaker.model.LayerItem
import cc.jalbelor.amachiromaker.model.LayerOriginal
import cc.jalbelor.amachiromaker.model.LayerPart
import cc.jalbelor.amachiromaker.model.LayerSelection
import cc.jalbelor.amachiromaker.render.Compositor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val KEY_COMBINATION = "layerComb"
const val KEY_THEME = "themeMode"
const val KEY_COLLAR_UNDER = "collarUnderCloth"   // 领子穿在外套里面

/**
 * 仅 layerComb 组合(itmID+cID) 持久化到 SharedPreferences(单键)。
 */
class MakerState(
    private val store: AssetStore,
    private val prefs: SharedPreferences,
) {
    /**
     * SupervisorJob keeps one failed preview job from cancelling the scope, so later launches
     * still run; Main.immediate keeps state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Cancelling this before each new render stops a slow older render from overwriting a newer
     * preview, since withContext won't return into a cancelled job.
     */
    private var previewJob: Job? = null

    var parts by mutableStateOf<List<LayerPart>>(emptyList()); private set
    var selections by mutableStateOf<List<LayerSelection>>(emptyList()); private set
    var preview by mutableStateOf<Bitmap?>(null); private set
    var isReady by mutableStateOf(false); private set
    var loadError by mutableStateOf<String?>(null); private set
    /**
     * Public setter and not persisted, so the UI changes it directly.
     */
    var selectedTab by mutableStateOf(0)              // 当前编辑的部件页
    var collarUnderCloth by mutableStateOf(false); private set   // 领子穿在外套里面

    fun applyCollarUnderCloth(value: Boolean) {
        // Skips the prefs write and re-render when nothing changed.
        if (collarUnderCloth == value) return
        collarUnderCloth = value
        prefs.edit().putBoolean(KEY_COLLAR_UNDER, value).apply()
        refreshPreview()
    }

    /** 读取 parts 与默认搭配。失败→丢弃存档重试一次,仍失败则记录 loadError */
    suspend fun bootstrap() {
        try {
            val fetched = store.loadParts()
            val baseline = store.loadDefaultCombination()
            // A missing key, an undecodable string or an empty list all become null here, so the
            // default combination is used.
            val resume = prefs.getString(KEY_COMBINATION, null)
                ?.let { store.decodeSelections(it) }.takeIf { !it.isNullOrEmpty() }
            parts = fetched
            selections = align(resume ?: baseline, fetched.size)
            // 上次所选领子穿层也一并恢复
            collarUnderCloth = prefs.getBoolean(KEY_COLLAR_UNDER, false)
            isReady = true
            refreshPreview()
        } catch (_: Throwable) {
            // 丢弃存档,只用默认重来
            prefs.edit().remove(KEY_COMBINATION).apply()
            try {
                val fetched = store.loadParts()
                parts = fetched
                selections = align(store.loadDefaultCombination(), fetched.size)
                isReady = true
                refreshPreview()
            } catch (t: Throwable) {
                // Falls back to the exception's class name when it has no message.
                loadError = t.message ?: t.javaClass.simpleName
            }
        }
    }

    /**
     * Pads or truncates to the slot count; for example, 3 saved selections with 5 parts gives
     * those 3 plus 2 default LayerSelection(), while 6 with 4 parts keeps the first 4.
     */
    private fun align(src: List<LayerSelection>, n: Int): List<LayerSelection> =
        if (src.size == n) src
        else List(n) { i -> src.getOrNull(i) ?: LayerSelection() }

    private fun persist() {
        prefs.edit().putString(KEY_COMBINATION, store.encodeSelections(selections)).apply()
    }

    fun refreshPreview() {
        // Values are captured before launching so the render reflects the state at call time, not
        // edits made while it runs.
        val snapshot = selections
        val snapCollar = collarUnderCloth
        previewJob?.cancel()
        previewJob = scope.launch {
            preview = withContext(Dispatchers.Default) {
                // 预览按 600 尺寸合成
                Compositor.compose(snapshot, Compositor.CANVAS_SIZE, snapCollar) { url -> store.decodeBitmap(url) }
            }
        }
    }

    /** 选部件 item:优先保留当前 cId 的 variant,无则首个 */
    fun selectItem(index: Int, item: LayerItem) {
        val selection = selections.getOrNull(index) ?: return
        // With current cId 3 and item variants 1 and 3, variant 3 is kept; with variants 1 and 2,
        // variant 1 is used; with no variants nothing changes.
        val original = item.originals.firstOrNull { it.cId == selection.cId }
            ?: item.originals.firstOrNull()
            ?: return
        applySelection(index, item.itmId, original)
    }

    /** 选颜色 variant(同 itmID 换 url) */
    fun selectColour(index: Int, original: LayerOriginal) {
        val selection = selections.getOrNull(index) ?: return
        // itmId 0 marks an empty slot, as clearSlot sets it, so a colour can't be applied without
        // an item.
        if (selection.itmId == 0) return
        applySelection(index, selection.itmId, original)
    }

    /** 清空本槽位(不穿):url=""、itmId=0、cId=0 */
    fun clearSlot(index: Int) {
        val selection = selections.getOrNull(index) ?: return
        update(index, selection.copy(url = "", itmId = 0, cId = 0))
    }

    private fun applySelection(partIndex: Int, itmId: Int, original: LayerOriginal) {
        val selection = selections.getOrNull(partIndex) ?: return
        update(partIndex, selection.copy(url = original.url, itmId = itmId, cId = original.cId))
    }

    private fun update(partIndex: Int, value: LayerSelection) {
        // A new list is assigned instead of mutating in place so the state setter sees a different
        // value and triggers recomposition.
        val list = selections.toMutableList()
        list[partIndex] = value
        selections = list
        persist()
        refreshPreview()
    }

    fun reset() {
        scope.launch {
            // Uses the current parts size, so before bootstrap sets parts this aligns to an empty
            // list.
            selections = align(store.loadDefaultCombination(), parts.size)
            persist()
            refreshPreview()
        }
    }

    /** 当前搭配的分享/导出载荷(就是 layerComb JSON) */
    fun exportedPresetJson(): String = store.encodeSelections(selections)

    /** 导入一份搭配 JSON:解析为逐槽 itmID+cID 组合,按当前槽位数对齐后应用;格式不对→false */
    fun importPreset(json: String): Boolean {
        val parsed = store.decodeSelections(json) ?: return false
        // Rejecting an empty list stops an import from replacing every slot with a blank default.
        if (parsed.isEmpty()) return false
        selections = align(parsed, parts.size)
        persist()
        refreshPreview()
        return true
    }

    /** 当前选中 variant 的 hex,无则 null */
    fun selectedColourHex(index: Int): String? {
        val part = parts.getOrNull(index) ?: return null
        val sel = selections.getOrNull(index) ?: return null
        // cId 0 means no colour chosen; otherwise colors is looked up by the cId as a string, e.g.
        // 7 becomes "7".
        if (sel.cId == 0) return null
        return part.colors[sel.cId.toString()]
    }
}
