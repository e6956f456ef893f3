package cc.jalbelor.amachiromaker.export

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** 一个 PSD 图层：名称、左上角位置和 RGBA 位图。 */
class PsdLayer(val name: String, val left: Int, val top: Int, val bitmap: Bitmap)

/**
 * Photoshop 文件（版本 1，RGB，每通道 8 位，不压缩）：每个 PsdLayer 一个图层，第一个在最底下，
 * 最后是合成图。
 */
object PsdWriter {
    fun write(width: Int, height: Int, layers: List<PsdLayer>, composite: Bitmap): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeBytes("8BPS")
        out.writeShort(1)
        out.write(ByteArray(6))
        out.writeShort(4) // RGBA
        out.writeInt(height)
        out.writeInt(width)
        out.writeShort(8)
        out.writeShort(3) // RGB
        out.writeInt(0) // color mode data
        out.writeInt(0) // image resources

        val layerInfo = layerInfo(layers)
        out.writeInt(4 + layerInfo.size + 4)
        out.writeInt(layerInfo.size)
        out.write(layerInfo)
        out.writeInt(0) // global layer mask info

        out.writeShort(0) // raw image data
        for (plane in planes(composite)) out.write(plane)
        out.flush()
        return bytes.toByteArray()
    }

    private fun layerInfo(layers: List<PsdLayer>): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // A negative count says the first alpha channel is the merged image's transparency.
        out.writeShort(-layers.size)
        val channels = layers.map { planes(it.bitmap) }
        layers.forEachIndexed { i, layer ->
            out.writeInt(layer.top)
            out.writeInt(layer.left)
            out.writeInt(layer.top + layer.bitmap.height)
            out.writeInt(layer.left + layer.bitmap.width)
            out.writeShort(4)
            channels[i].forEachIndexed { c, plane ->
                out.writeShort(CHANNEL_IDS[c])
                out.writeInt(2 + plane.size)
            }
            out.writeBytes("8BIMnorm")
            out.writeByte(255) // opacity
            out.writeByte(0) // clipping
            out.writeByte(0) // flags: visible
            out.writeByte(0)
            val extra = extraData(layer.name)
            out.writeInt(extra.size)
            out.write(extra)
        }
        for (layer in channels) {
            for (plane in layer) {
                out.writeShort(0)
                out.write(plane)
            }
        }
        if (out.size() % 2 != 0) out.writeByte(0)
        return bytes.toByteArray()
    }

    /** 蒙版、混合范围、Pascal 名称，以及 luni（Unicode 名称）。 */
    private fun extraData(name: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeInt(0)
        out.writeInt(0)
        val pascal = name.toByteArray(Charsets.UTF_8).take(255).toByteArray()
        out.writeByte(pascal.size)
        out.write(pascal)
        out.write(ByteArray((4 - (1 + pascal.size) % 4) % 4))
        val unicode = name.toByteArray(Charsets.UTF_16BE)
        val padding = (4 - (4 + unicode.size) % 4) % 4
        out.writeBytes("8BIMluni")
        out.writeInt(4 + unicode.size + padding)
        out.writeInt(name.length)
        out.write(unicode)
        out.write(ByteArray(padding))
        return bytes.toByteArray()
    }

    /** 把位图拆成 R、G、B、A 四个平面。 */
    private fun planes(bitmap: Bitmap): List<ByteArray> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return listOf(16, 8, 0, 24).map { shift ->
            ByteArray(pixels.size) { (pixels[it] ushr shift).toByte() }
        }
    }

    private val CHANNEL_IDS = intArrayOf(0, 1, 2, -1)
}
