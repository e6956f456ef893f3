/*
 * Builds the maker screen: a top bar, a preview pane and a picker pane placed side by side when
 * the screen is wider than tall and stacked otherwise, plus a busy overlay and notice and about
 * dialogs. Every edit goes through the shared MakerState: the panes read its preview, parts,
 * selections and selectedTab and call its mutators. PSD and SVG saves open a system document
 * picker, then set busyText, build bytes on Dispatchers.Default, write them on Dispatchers.IO and
 * clear busyText in finally. Both formats walk the parts in drawOrderFor order and clip each
 * decoded layer to the 600×600 canvas with cropToCanvas.
 */
package cc.jalbelor.amachiromaker.ui

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.data.MakerState
import cc.jalbelor.amachiromaker.export.Exports
import cc.jalbelor.amachiromaker.export.PsdLayer
import cc.jalbelor.amachiromaker.export.PsdWriter
import cc.jalbelor.amachiromaker.export.SvgLayer
import cc.jalbelor.amachiromaker.export.SvgWriter
import cc.jalbelor.amachiromaker.model.LayerSelection
import cc.jalbelor.amachiromaker.render.Compositor
import kotlinx.coroutines.launch

/**
 * 制作界面：横屏「左预览 + 右选图」，竖屏上下布局。
 */
@Composable
fun MakerScreen(
  state: MakerState,
  store: AssetStore,
  dark: Boolean,
  onToggleTheme: () -> Unit,
  noticeAccepted: Boolean,
  onAcceptNotice: () -> Unit,
) {
  val context = LocalContext.current
  // Closes over the composition's context; the PNG, PSD and SVG saves toast through their helpers.
  fun toast(text: String) = context.toast(text)
  // Tied to this composition. The save jobs below are launched here so they outlive the launcher
  // callbacks that start them.
  val scope = rememberCoroutineScope()
  val colors = MaterialTheme.colorScheme

  // 尚未确认须知时，进入就先弹出须知。
  var showNotice by remember { mutableStateOf(!noticeAccepted) }
  var showAbout by remember { mutableStateOf(false) }

  // 存图时显示的忙碌提示文字；null 表示不显示遮罩。
  val busyText = remember { mutableStateOf<String?>(null) }

  // 横屏判定：屏幕宽 > 高 → 横向左右布局；否则竖向上下布局。
  val configuration = LocalConfiguration.current
  // Uses dp sizes from the current configuration. For example, 800×400 gives landscape, while a
  // square screen falls to the portrait branch.
  val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
  // 横屏 5 列，竖屏 4 列
  val gridColumns = if (isLandscape) 5 else 4

  // ── PSD 保存：CreateDocument 弹系统文件选择器（SAF）。
  val psdSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/vnd.adobe.photoshop")) { uri ->
    if (uri == null) return@rememberLauncherForActivityResult
    // Set before launch so the overlay appears at once, before any bytes are built.
    busyText.value = "雫在打包 PSD 图层…"
    scope.launch { savePsd(context, uri, state, store, busyText) }
  }
  // 导出预设到用户选的 SAF 位置。
  val presetSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
    if (uri == null) return@rememberLauncherForActivityResult
    // Runs synchronously in the callback, with no overlay. runCatching turns any exception from
    // JSON building or writing into the failure toast, and the success toast shows only after
    // writeBytes returns.
    runCatching {
      Exports.writeBytes(context, uri, state.exportedPresetJson().toByteArray(Charsets.UTF_8))
      toast("预设导出好啦，别人也能载入这套搭配喵~")
    }.onFailure { toast("预设导出失败：${it.message}") }
  }
  // 载入预设：从本地 JSON 还原；文件无效就提示，不载入。
  val presetLoader = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri == null) return@rememberLauncherForActivityResult
    // Both a null read and a false result from importPreset lead to the same "invalid file" toast.
    // The state changes only when importPreset accepts the text.
    val text = Exports.readText(context, uri)
    if (text != null && state.importPreset(text)) toast("预设载入成功喵~")
    else toast("预设文件无效，请选择正确的预设文件喵~")
  }

  // ── SVG 保存：CreateDocument 弹系统文件选择器（SAF），按图层写出。
  val svgSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/svg+xml")) { uri ->
    if (uri == null) return@rememberLauncherForActivityResult
    MakerScreenUriHandler(scope, busyText, state, store, context)(uri)
  }

  // 各 action 整理成具名 lambda，横竖排共用，避免重复。
  val onReset = {
    state.reset()
    toast("已经回到默认的样子啦~")
  }
  // The explicit type is needed because the let branch returns a Job. Since that Job is never
  // null, the elvis toast fires only when preview is null, that is, while compositing is still in
  // progress.
  val onSavePng: () -> Unit = {
    state.preview?.let { bitmap ->
      busyText.value = "雫在保存 PNG…"
      scope.launch { savePreviewPng(context, bitmap, busyText) }
    } ?: toast("还在合成中，等一下下喵~")
  }
  // The timestamp is taken at tap time and only suggests a file name; the picker decides the final
  // name and location.
  val onSavePsd = { psdSaver.launch("amachiromaker-output-${System.currentTimeMillis()}.psd") }
  val onSaveSvg = { svgSaver.launch("amachiromaker-output-${System.currentTimeMillis()}.svg") }
  // Accepts any MIME type, because validity is judged by importPreset rather than by file type.
  val onLoadPreset = { presetLoader.launch(arrayOf("*/*")) }
  val onExportPreset = { presetSaver.launch("amachiromaker-preset-${System.currentTimeMillis()}.json") }

  // 预览栏和选图栏包成可组合 lambda，横竖布局共用。
  val previewPane: @Composable (Modifier) -> Unit = { modifier ->
    PreviewPane(
      state = state,
      store = store,
      modifier = modifier,
      onReset = onReset,
      onSavePng = onSavePng,
      onSavePsd = onSavePsd,
      onSaveSvg = onSaveSvg,
      onLoadPreset = onLoadPreset,
      onExportPreset = onExportPreset,
    )
  }
  // Gets the column count chosen above, so the grid is 5 wide in landscape and 4 in portrait.
  val pickerPane: @Composable (Modifier) -> Unit = { modifier ->
    PickerPane(
      state = state,
      store = store,
      gridColumns = gridColumns,
      modifier = modifier,
    )
  }

  // The outer Box lets the busy overlay and the dialogs draw over the whole Column.
  Box(Modifier.fillMaxSize()) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(colors.background),
    ) {
      // 顶部标题栏：品牌名 + 主题切换 + 关于 + 须知
      TopBar(
        dark = dark,
        onToggleTheme = onToggleTheme,
        onAbout = { showAbout = true },
        onNotice = { showNotice = true },
      )

      // 主区域：横屏用 Row 横排，竖屏用 Column 竖排
      if (isLandscape) {
        // Weights 0.95 : 1.05 give the preview about 47.5% of the width.
        Row(modifier = Modifier.weight(1f)) {
          previewPane(Modifier.weight(0.95f).fillMaxHeight())
          pickerPane(Modifier.weight(1.05f).fillMaxHeight())
        }
      } else {
        Column(modifier = Modifier.weight(1f)) {
          // Weights 0.95 : 1.15 give the preview about 45% of the height (0.95 / 2.1).
          previewPane(Modifier.weight(0.95f).fillMaxWidth())
          pickerPane(Modifier.weight(1.15f).fillMaxWidth())
        }
      }
    }

    // 忙碌遮罩放在顶层 Box，盖住整个主界面。
    busyText.value?.let { work ->
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(Color(0x99000000)),
        contentAlignment = Alignment.Center,
      ) {
        // The overlay's semi-transparent fill and its Box size block taps on the buttons
        // underneath while busyText is set.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          CircularProgressIndicator(color = Color.White)
          Spacer(Modifier.height(14.dp))
          Text(work, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
      }
    }

    // ── 须知弹窗：点空白不会关闭。
    if (showNotice) {
      // Only the confirm path calls onAcceptNotice. The dismiss button closes the activity, so
      // acceptance is never recorded that way. showNotice reads noticeAccepted only on first
      // composition, because remember has no key.
      AlertDialog(
        onDismissRequest = { /* 点空白不关闭 */ },
        title = {
          Text(
            "进入前须知",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
          )
        },
        text = { ToriiNoticeText() },
        confirmButton = {
          NoticeConfirmButton(onAcceptNotice) { showNotice = false }
        },
        dismissButton = {
          TextButton(onClick = { (context as? Activity)?.finish() }) { Text("我改主意了，先退出") }
        },
      )
    }

    // ── 关于弹窗
    if (showAbout) {
      // Unlike the notice, tapping outside closes this dialog.
      AlertDialog(
        onDismissRequest = { showAbout = false },
        title = {
          Text(
            "关于 RE:Amachiromaker",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
          )
        },
        text = { ToriiAboutText() },
        confirmButton = {
          TextButton(onClick = { showAbout = false }) { Text("知道啦") }
        },
      )
    }
  }
}

/** 顶部标题栏：品牌名 + 主题切换 + 关于 + 须知。 */
@Composable
private fun TopBar(
  dark: Boolean,
  onToggleTheme: () -> Unit,
  onAbout: () -> Unit,
  onNotice: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(colors.surface)
      .padding(horizontal = 14.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(modifier = Modifier.weight(1f)) {
      Text(
        "RE:Amachiromaker",
        color = colors.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        "捏脸工坊 · 原生离线版",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
      )
    }
    // The label names the mode the tap switches to: "day" while dark, "night" otherwise.
    FlatButton(if (dark) "☀ 日间" else "🌙 夜间", onToggleTheme)
    Spacer(Modifier.width(8.dp))
    FlatButton("关于", onAbout)
    Spacer(Modifier.width(8.dp))
    FlatButton("须知", onNotice)
  }
}

/** 预览栏：合成预览 + 底部两排动作按钮（重置/保存 PNG/保存 PSD + 保存 SVG/载入预设/导出预设）。 */
@Composable
private fun PreviewPane(
  state: MakerState,
  store: AssetStore,
  modifier: Modifier,
  onReset: () -> Unit,
  onSavePng: () -> Unit,
  onSavePsd: () -> Unit,
  onSaveSvg: () -> Unit,
  onLoadPreset: () -> Unit,
  onExportPreset: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  // The caller's modifier, which carries the weight and fill, comes first; this padding is added
  // inside it.
  Column(modifier = modifier.padding(12.dp)) {
    // 预览区：白底卡片 + 14dp 圆角 + 投影。
    Box(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .shadow(elevation = 2.dp, shape = RoundedCornerShape(14.dp))
        .clip(RoundedCornerShape(14.dp))
        .background(Color.White)
        .padding(6.dp),
      contentAlignment = Alignment.Center,
    ) {
      // preview is null while compositing, and the placeholder text is shown until it arrives.
      val bitmap = state.preview
      if (bitmap != null) {
        Image(
          bitmap = bitmap.asImageBitmap(),
          contentDescription = "合成预览",
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Fit,
          filterQuality = FilterQuality.High,
        )
      } else {
        Text(
          text = "雫正在把贴图一层层叠起来…🐾",
          color = colors.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }

    Spacer(Modifier.height(10.dp))

    // ── 按钮：第一行 重置/保存PNG/保存PSD，第二行 保存SVG/载入预设/导出预设。
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Equal weights give the three buttons in each row equal widths, with 8dp gaps.
      FlatButton("重置", onReset, modifier = Modifier.weight(1f))
      FlatButton("保存 PNG", onSavePng, modifier = Modifier.weight(1f), selected = true)
      FlatButton("保存 PSD", onSavePsd, modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      FlatButton("保存 SVG", onSaveSvg, modifier = Modifier.weight(1f))
      FlatButton("载入预设", onLoadPreset, modifier = Modifier.weight(1f))
      FlatButton("导出预设", onExportPreset, modifier = Modifier.weight(1f))
    }
  }
}

/**
 * 选图栏：部位页签 + 当前部位的素材网格 + 颜色行（当前素材有多种颜色时）。
 */
@Composable
private fun PickerPane(
  state: MakerState,
  store: AssetStore,
  gridColumns: Int,
  modifier: Modifier,
) {
  // 把 selectedTab 夹到合法范围内，再取当前部位。
  val safeSelectedTab = state.selectedTab.coerceIn(0, maxOf(0, state.parts.size - 1))
  // coerceIn clamps the tab index. For example, selectedTab 9 with 5 parts becomes 4. With no
  // parts the range is 0..0, getOrNull returns null, and the placeholder branch runs.
  val currentPart = state.parts.getOrNull(safeSelectedTab)

  Column(modifier = modifier) {
    // 部位页签行
    PartTabs(
      parts = state.parts,
      store = store,
      selectedIndex = safeSelectedTab,
      onSelect = { state.selectedTab = it },
    )

    if (currentPart != null) {
      // 素材网格：占满剩余空间（weight 1f）。
      val currentSelection = state.selections.getOrNull(safeSelectedTab) ?: LayerSelection()
      ItemGrid(
        part = currentPart,
        selection = currentSelection,
        store = store,
        columns = gridColumns,
        onPick = { state.selectItem(safeSelectedTab, it) },
        onClear = { state.clearSlot(safeSelectedTab) },
        modifier = Modifier.weight(1f).fillMaxWidth(),
      )

      // 颜色行的原图 = 当前选中 itmId 那张素材的 originals；有多个颜色可选时才显示。
      val currentItemOriginals = currentPart.items.find { it.itmId == currentSelection.itmId }?.originals ?: emptyList()
      // All three checks must pass: the part has more than one colour, the slot's itmId is not 0,
      // and the chosen item has more than one original. If the item is not found, originals is
      // empty and the row stays hidden.
      if (currentPart.colors.size > 1 && currentSelection.itmId != 0 && currentItemOriginals.size > 1) {
        ColourRow(
          currentItemOriginals,
          currentPart.colors,
          currentSelection.cId,
          { state.selectColour(safeSelectedTab, it) },
        )
      }

      // 选中「チョーカー」（项圈）部位时才显示「让衣服遮住项圈」开关，放在网格和颜色行下方。
      if (currentPart.pNm == "チョーカー") {
        // Shown only when the part name equals that exact string. The toggle goes through
        // applyCollarUnderCloth, and drawOrderFor reads the same collarUnderCloth flag when
        // exporting.
        CollarLayerOption(
          checked = state.collarUnderCloth,
          onCheckedChange = { state.applyCollarUnderCloth(it) },
        )
      }
    } else {
      // 部位数据还没就绪时显示占位提示
      Box(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          "素材还在搬进来喵…",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}

/**
 * 「让衣服遮住项圈」开关：默认不勾选=项圈露在衣服外面；勾选=项圈画到衣服层下面。
 */
@Composable
private fun CollarLayerOption(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Checkbox(
      checked = checked,
      onCheckedChange = onCheckedChange,
    )
    // The top padding pushes the text down, away from the checkbox's top edge.
    Column(modifier = Modifier.padding(start = 2.dp, top = 10.dp)) {
      Text(
        "让衣服遮住项圈",
        style = MaterialTheme.typography.bodyMedium,
      )
      Text(
        "不勾选：项圈露在衣服外面（与原站一致）。勾选后项圈会画到衣服底下——穿高领衣服时就不会浮在领口上了。",
        modifier = Modifier.padding(top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}


/**
 * 把当前合成打包成 PSD 字节：按 drawOrderFor 的顺序逐层裁到 600×600 画布。
 * 合成图优先用 state.preview；还没有时现合成一次。
 */
internal fun buildPsdBytes(state: MakerState, store: AssetStore): ByteArray {
  // A layer is skipped silently when its part or selection is missing, its url is empty, decoding
  // fails, or it lies wholly outside the canvas. The PSD can therefore hold fewer layers than
  // there are parts.
  val psdLayers = ArrayList<PsdLayer>()
  for (i in drawOrderFor(state)) {
    val part = state.parts.getOrNull(i) ?: continue
    val sel = state.selections.getOrNull(i) ?: continue
    if (sel.url.isEmpty()) continue
    val bmp = store.decodeBitmap(sel.url) ?: continue
    val cropped = cropToCanvas(bmp, sel.x, sel.y) ?: continue
    // A blank part name becomes "layer-i", where i is the part index, so every layer still gets a
    // name.
    psdLayers += PsdLayer(part.pNm.ifBlank { "layer-$i" }, cropped.left, cropped.top, cropped.bitmap)
  }
  // Reuses the preview when one exists; otherwise it composes all selections again, decoding
  // through the same store.
  val composite = state.preview ?: Compositor.compose(state.selections) { u -> store.decodeBitmap(u) }
  return PsdWriter.write(Compositor.CANVAS_SIZE, Compositor.CANVAS_SIZE, psdLayers, composite)
}

/**
 * Performs the same walk, skips and naming as buildPsdBytes, but writes only the layers, with no
 * composite image.
 */
internal fun buildSvgBytes(state: MakerState, store: AssetStore): ByteArray {
  val svgLayers = ArrayList<SvgLayer>()
  for (i in drawOrderFor(state)) {
    val part = state.parts.getOrNull(i) ?: continue
    val sel = state.selections.getOrNull(i) ?: continue
    if (sel.url.isEmpty()) continue
    val bmp = store.decodeBitmap(sel.url) ?: continue
    val cropped = cropToCanvas(bmp, sel.x, sel.y) ?: continue
    svgLayers += SvgLayer(part.pNm.ifBlank { "layer-$i" }, cropped.left, cropped.top, cropped.bitmap)
  }
  return SvgWriter.write(Compositor.CANVAS_SIZE, Compositor.CANVAS_SIZE, svgLayers)
}

/** 底→顶的绘制顺序；勾选「让衣服遮住项圈」时把 17 号图层挪到 16 号图层之前。 */
private fun drawOrderFor(state: MakerState): List<Int> {
  // Part indices are bottom-to-top. For example, with 20 parts and the flag set, remove(17) drops
  // the value 17 (not the entry at index 17), indexOf(16) is 16, and inserting there gives …15,
  // 17, 16, 18, 19. Index 17 is then drawn beneath 16.
  val order = state.parts.indices.toMutableList()
  // size > 17 means index 17 exists. With 17 or fewer parts the natural order is returned
  // unchanged.
  if (state.collarUnderCloth && order.size > 17) {
    order.remove(17)
    val clothIdx = order.indexOf(16).let { if (it < 0) order.size else it }
    order.add(clothIdx, 17)
  }
  return order
}

/** 把素材图裁到 600 画布内：返回（裁好的位图, 新的左上角）；全在画外/0 尺寸返 null。 */
private fun cropToCanvas(bmp: Bitmap, x: Int, y: Int): CroppedLayer? {
  // Clamps the layer rectangle to 0..600. For example, a 100×100 bitmap at x = -30, y = 550 gives
  // drawX 0, drawY 550, drawR 70 and drawB 600. It is cut from source offset (30, 0) at 70×50,
  // with its new top-left at (0, 550).
  val drawX = maxOf(0, x)
  val drawY = maxOf(0, y)
  val drawR = minOf(Compositor.CANVAS_SIZE, x + bmp.width)
  val drawB = minOf(Compositor.CANVAS_SIZE, y + bmp.height)
  // An empty rectangle, which covers zero-size bitmaps and layers wholly off-canvas, returns null,
  // and both exporters then skip that layer.
  if (drawR <= drawX || drawB <= drawY) return null
  // When nothing is clipped, the original bitmap is passed through without calling createBitmap.
  return if (drawX == x && drawY == y && drawR == x + bmp.width && drawB == y + bmp.height) {
    CroppedLayer(bmp, drawX, drawY)
  } else {
    val s = Bitmap.createBitmap(bmp, drawX - x, drawY - y, drawR - drawX, drawB - drawY)
    CroppedLayer(s, drawX, drawY)
  }
}
