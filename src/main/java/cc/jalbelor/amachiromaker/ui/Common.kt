package cc.jalbelor.amachiromaker.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.jalbelor.amachiromaker.data.AssetStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the decoded [ImageBitmap] for [url], or `null`
 * while loading / when the asset is missing. Decoding runs on the IO
 * dispatcher and only re-runs when the url/store changes.
 */
@Composable
fun rememberAssetBitmap(store: AssetStore, url: String): ImageBitmap? {
    // The state is remembered once, so a changed url keeps showing the previous bitmap until the
    // new decode finishes.
    val state = produceState<ImageBitmap?>(initialValue = null, url, store) {
        // An empty url yields null without switching to the IO dispatcher.
        value = if (url.isEmpty()) null
        else withContext(Dispatchers.IO) {
            store.decodeBitmap(url)?.asImageBitmap()
        }
    }
    return state.value
}

/** Draws the asset image for [url], or a blank box while loading / missing. */
@Composable
fun AssetImage(
    store: AssetStore,
    url: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
) {
    val bitmap = rememberAssetBitmap(store, url)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The placeholder fills the same bounds, so the layout does not shift once the bitmap
        // arrives.
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
        } ?: Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    }
}

/**
 * Compact, Material-3-light button. Selected options get a higher shadow and
 * primary colors; unselected ones a lower shadow. All share a thin outlined border.
 */
@Composable
fun FlatButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    // Disabled wins over selected, so a disabled selected button looks like any disabled one.
    val containerColor: Color = when {
        !enabled -> scheme.surfaceVariant
        selected -> scheme.primary
        else -> scheme.surface
    }
    val contentColor: Color = when {
        !enabled -> scheme.onSurfaceVariant
        selected -> scheme.onPrimary
        else -> scheme.onSurface
    }
    // Shadow elevation: higher when selected.
    val shadowElevation = if (selected) 3.dp else 1.dp
    val shape = RoundedCornerShape(10.dp)

    // Modifier order matters here. The shadow comes before clip so it is not cut off. Clip comes
    // before background and clickable so the fill and ripple follow the rounded shape. Padding
    // comes last so it insets only the text.
    Box(
        modifier = modifier
            .height(38.dp)
            .shadow(elevation = shadowElevation, shape = shape)
            .clip(shape)
            .background(containerColor)
            .border(width = 1.dp, color = scheme.outline, shape = shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The button height is fixed at 38dp, so long labels are kept to one line and ellipsized.
        Text(
            text = text,
            color = contentColor,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Parses a color string into a [Color]; falls back to a light blue-gray. */
fun parseHexColor(hex: String?): Color =
    runCatching {
        // parseColor throws on an unrecognized format. runCatching turns that into the same
        // fallback used for null or blank input.
        if (hex.isNullOrBlank()) Color(0xFFB0BEC5) else Color(android.graphics.Color.parseColor(hex))
    }.getOrDefault(Color(0xFFB0BEC5))

/** Shows [text] in a short toast. */
fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
