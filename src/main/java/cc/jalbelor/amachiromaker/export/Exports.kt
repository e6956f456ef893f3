package cc.jalbelor.amachiromaker.export

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.IOException

/** 存图与读写用户选的文档（SAF Uri）。 */
object Exports {
    /** 存到应用的外部 Pictures 目录，返回文件路径。 */
    fun savePng(context: Context, bitmap: Bitmap, name: String): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: throw IOException("外部存储不可用")
        val file = File(dir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    fun writeBytes(context: Context, uri: Uri, bytes: ByteArray) {
        val out = context.contentResolver.openOutputStream(uri) ?: throw IOException("无法打开 $uri")
        out.use { it.write(bytes) }
    }

    /** 读不了时返回 null。 */
    fun readText(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
    }.getOrNull()
}
