/*
 * Builds the Compose picker screens for layered parts: a horizontal row of part tabs, a
 * fixed-column grid of one part's items, and a horizontal row of colour swatches. None of these
 * composables keeps state. Each reads the current choice (selectedIndex, a LayerSelection, or
 * selectedCId) from its caller and reports taps only through callbacks, so the caller must store
 * the new value and pass it back before the highlight moves. Thumbnails are drawn by AssetImage
 * from the shared AssetStore. A highlighted entry uses the primaryContainer background and primary
 * outline, and an unhighlighted one uses surface and outline.
 */
package cc.jalbelor.amachiromaker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.jalbelor.amachiromaker.data.AssetStore
import cc.jalbelor.amachiromaker.model.LayerItem
import cc.jalbelor.amachiromaker.model.LayerOriginal
import cc.jalbelor.amachiromaker.model.LayerPart
import cc.jalbelor.amachiromaker.model.LayerSelection

/**
 * 部件切換分頁：横向捲動的按鈕列表，每格顯示縮圖 + 部件名稱。
 */
@Composable
fun PartTabs(
    parts: List<LayerPart>,
    store: AssetStore,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colour scheme is read once at the top of the composable, and every tab reuses it.
    val scheme = MaterialTheme.colorScheme
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tabs have no key, so each is identified by its position, and the highlight compares
        // positions. A selectedIndex outside 0 until parts.size highlights no tab.
        itemsIndexed(parts) { index, part ->
            val active = index == selectedIndex
            // Modifier order matters here. The clip comes before the background so the fill is
            // rounded. The clickable comes after the border and before the padding so the whole
            // 64dp tab, padding included, takes taps.
            Column(
                modifier = Modifier
                    .width(64.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) scheme.primaryContainer else scheme.surface)
                    .border(
                        1.dp,
                        if (active) scheme.primary else scheme.outline,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { onSelect(index) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fit scales the whole thumbnail into the 40dp square without cropping it.
                AssetImage(
                    store = store,
                    url = part.thumbUrl,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    scale = ContentScale.Fit,
                )
                Spacer(Modifier.height(4.dp))
                // The name is held to one centred line, because the tab width is fixed and longer
                // names end in an ellipsis.
                Text(
                    text = part.pNm,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (active) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * 部件項目網格（固定欄數）。可消除的部件最前有「空白」選項（虛線框）。
 */
@Composable
fun ItemGrid(
    part: LayerPart,
    selection: LayerSelection,
    store: AssetStore,
    columns: Int,
    onPick: (LayerItem) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // GridCells.Fixed requires columns to be greater than zero.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A nonzero isRmv means the part may be left empty, so the grid starts with a clear cell
        // in front of the items.
        if (part.isRmv != 0) {
            // The string key cannot clash with the Int itmId keys of the item cells.
            item(key = "empty-slot") {
                // An itmId of 0 in the selection is read as "nothing chosen". An item whose itmId
                // is also 0 would be highlighted together with this cell.
                EmptyTile(selected = selection.itmId == 0, onClick = onClear)
            }
        }
        // Keys must be unique within the lazy grid, so two items in part.items must not share an
        // itmId.
        items(part.items, key = { it.itmId }) { item ->
            ItemTile(
                item = item,
                store = store,
                selected = selection.itmId == item.itmId,
                onClick = { onPick(item) },
            )
        }
    }
}

/**
 * Draws one square item cell. When selected, its border grows from 1dp to 2dp and turns to the
 * primary colour.
 */
@Composable
private fun ItemTile(
    item: LayerItem,
    store: AssetStore,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) scheme.primaryContainer else scheme.surface)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) scheme.primary else scheme.outline,
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(4.dp),
    ) {
        // The thumbnail fills the width inside the 4dp padding and stays square. Scaling is left
        // to AssetImage's default.
        AssetImage(
            store = store,
            url = item.thumbUrl,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp)),
        )
    }
}

/**
 * Draws the clear cell. It has no border modifier, because its dashed outline and cross are
 * painted by hand in drawBehind.
 */
@Composable
private fun EmptyTile(selected: Boolean, onClick: () -> Unit) {
    // The scheme must be read here, because the drawBehind lambda is not a composable scope and
    // cannot read MaterialTheme itself.
    val scheme = MaterialTheme.colorScheme
    // 虛線圓角框，中間畫一個「無」記號；選取時改用 primary 配色。
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) scheme.primaryContainer else scheme.surface)
            .clickable(onClick = onClick)
            .drawBehind {
                // The stroke width is 2dp converted to pixels, for example 4px at a density of 2.
                // The stroke is centred on the tile edge, so the earlier clip hides its outer
                // half.
                val strokePx = 2.dp.toPx()
                // The dash pattern of 12 on and 10 off is given in pixels, not dp, so the dashes
                // look denser on screens of higher density.
                drawRoundRect(
                    color = if (selected) scheme.primary else scheme.outline,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(
                        width = strokePx,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                    ),
                )
                // 居中斜線（/ 與 \），表示「無」。顏色取自 Material onSurfaceVariant。
                val variant = scheme.onSurfaceVariant
                // An inset of 0.33 keeps both strokes inside the middle third of the tile. On a
                // 90px tile, each stroke runs from about 29.7px to 60.3px on both axes.
                val inset = 0.33f
                // s1 to e1 is the top-left to bottom-right diagonal.
                val s1 = Offset(size.width * inset, size.height * inset)
                val e1 = Offset(size.width * (1f - inset), size.height * (1f - inset))
                // s2 to e2 is the top-right to bottom-left diagonal, and the two strokes cross at
                // the centre.
                val s2 = Offset(size.width * (1f - inset), size.height * inset)
                val e2 = Offset(size.width * inset, size.height * (1f - inset))
                // The strokes are 1.4 times the outline width, for example 5.6px when the outline
                // is 4px.
                val lineStroke = strokePx * 1.4f
                drawLine(
                    color = variant,
                    start = s1,
                    end = e1,
                    strokeWidth = lineStroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = variant,
                    start = s2,
                    end = e2,
                    strokeWidth = lineStroke,
                    cap = StrokeCap.Round,
                )
            },
    )
}

/**
 * 色號按鈕列。按鈕以 `colours` 中對應色號的顏色填色。
 */
@Composable
fun ColourRow(
    originals: List<LayerOriginal>,
    colours: Map<String, String>,
    selectedCId: Int,
    onPick: (LayerOriginal) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scheme is read once here, and every swatch reuses it for its border.
    val scheme = MaterialTheme.colorScheme
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Swatches are keyed by cId, so the originals must not repeat a cId.
        items(originals, key = { it.cId }) { original ->
            val active = original.cId == selectedCId
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The colour is looked up by cId turned into a string, so the keys of colours must
                // be decimal strings. A cId with no entry passes null to parseHexColor. The active
                // swatch gets a 3dp primary ring in place of the 1dp outline.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(parseHexColor(colours[original.cId.toString()]))
                        .border(
                            if (active) 3.dp else 1.dp,
                            if (active) scheme.primary else scheme.outline,
                            CircleShape,
                        )
                        .clickable { onPick(original) },
                )
            }
        }
    }
}
