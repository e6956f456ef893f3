package cc.jalbelor.amachiromaker.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.DataInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun solid(width: Int, height: Int, color: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun psdHoldsEachLayerWithNameBoundsAndPixels() {
        val layers = listOf(
            PsdLayer("服", 10, 20, solid(3, 2, Color.RED)),
            PsdLayer("layer-1", 0, 5, solid(5, 1, Color.BLUE)),
        )
        val input = DataInputStream(PsdWriter.write(40, 30, layers, solid(40, 30, Color.WHITE)).inputStream())
        assertEquals("8BPS", String(ByteArray(4).also { input.readFully(it) }, Charsets.US_ASCII))
        input.skipBytes(2 + 6)
        assertEquals(4, input.readShort().toInt())
        assertEquals(30, input.readInt())
        assertEquals(40, input.readInt())
        input.skipBytes(2 + 2 + 4 + 4 + 4 + 4)
        assertEquals(-2, input.readShort().toInt())
        val names = ArrayList<String>()
        for (layer in layers) {
            val bounds = IntArray(4) { input.readInt() }
            assertEquals(listOf(layer.top, layer.left, layer.top + layer.bitmap.height, layer.left + layer.bitmap.width), bounds.toList())
            input.skipBytes(2 + 4 * 6 + 8 + 4)
            val extra = ByteArray(input.readInt()).also { input.readFully(it) }
            val text = String(extra, Charsets.UTF_16BE)
            names += if (text.contains(layer.name)) layer.name else "?"
        }
        assertEquals(layers.map { it.name }, names)
        // The first layer's red channel: raw, every pixel 255.
        assertEquals(0, input.readShort().toInt())
        assertEquals(0xFF, input.readUnsignedByte())
    }

    @Test
    fun svgHoldsEachLayerAtItsPlace() {
        val svg = String(SvgWriter.write(600, 600, listOf(
            SvgLayer("a<b", 10, 20, solid(3, 2, Color.RED)),
            SvgLayer("チョーカー", 250, 380, solid(4, 4, Color.BLUE)),
        )), Charsets.UTF_8)
        assertTrue(svg.contains("width=\"600\" height=\"600\""))
        val groups = Regex("<g [^>]*label=\"([^\"]*)\"><image x=\"(\\d+)\" y=\"(\\d+)\"").findAll(svg)
            .map { it.groupValues.drop(1) }.toList()
        assertEquals(listOf(listOf("a&lt;b", "10", "20"), listOf("チョーカー", "250", "380")), groups)
    }

    @Test
    fun bytesWrittenToAUriReadBackAndAnUnreadableUriGivesNull() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val uri = Uri.fromFile(tmp.newFile("preset.json"))
        Exports.writeBytes(context, uri, "[{\"itmId\":3}]".toByteArray())
        assertEquals("[{\"itmId\":3}]", Exports.readText(context, uri))
        assertNull(Exports.readText(context, Uri.fromFile(tmp.root.resolve("missing.json"))))
    }
}
