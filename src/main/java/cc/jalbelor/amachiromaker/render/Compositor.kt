package cc.jalbelor.amachiromaker.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import cc.jalbelor.amachiromaker.model.LayerSelection

/**
 * Layers the selected pieces onto a square ARGB canvas in slot order.
 */
object Compositor {
    const val CANVAS_SIZE = 600

    /** Compose the selections; [loader] returns the bitmap for a url, or null to skip it. */
    fun compose(
        selections: List<LayerSelection>,
        canvasSize: Int = CANVAS_SIZE,
        collarUnderCloth: Boolean = false,
        loader: (url: String) -> Bitmap?,
    ): Bitmap {
        val out = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Starting fully transparent lets withBackdrop show its colour wherever no layer drew.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = true }

        drawOrder(selections.size, collarUnderCloth).forEach { idx ->
            val sel = selections.getOrNull(idx) ?: return@forEach
            if (sel.url.isEmpty()) return@forEach // skip empty / cleared slots
            val bmp = loader(sel.url) ?: return@forEach
            // Offsets are not clamped; any part drawn outside the canvas is clipped off.
            canvas.drawBitmap(bmp, sel.x.toFloat(), sel.y.toFloat(), paint)
        }
        return out
    }

    // When collarUnderCloth is set, the collar (slot 17) is moved to draw
    // just before the clothes (slot 16) so the clothes paint over it.
    private const val CLOTH_INDEX = 16
    private const val COLLAR_INDEX = 17

    private fun drawOrder(size: Int, collarUnderCloth: Boolean): List<Int> {
        val order = (0 until size).toList()
        // Below 18 slots there is no collar slot, so plain index order is kept.
        if (collarUnderCloth && size > COLLAR_INDEX) {
            val reordered = order.toMutableList()
            reordered.remove(COLLAR_INDEX)
            val clothPos = reordered.indexOf(CLOTH_INDEX)
            // With 20 slots the order becomes 0..15, 17, 16, 18, 19, so the collar draws just
            // before the clothes.
            reordered.add(if (clothPos >= 0) clothPos else reordered.size, COLLAR_INDEX)
            return reordered
        }
        return order
    }

    /**
     * Composite a transparent-background render onto a solid backdrop.
     */
    fun withBackdrop(src: Bitmap, backdrop: Int): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(backdrop)
        // Default source-over blending lets the backdrop show through transparent pixels.
        canvas.drawBitmap(src, 0f, 0f, null)
        return out
    }
}
