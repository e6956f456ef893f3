package cc.jalbelor.amachiromaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would (the real MainActivity under Robolectric) and writes a PNG of
 * the screen, with the notice dialog over it. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-hdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Frames, asset decoding and the preview render run over a few seconds of looper time.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val screen = capture(activity.window)
        val canvas = Canvas(screen)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { dialog ->
            val shown = capture(dialog)
            canvas.drawColor(Color.argb(0x66, 0, 0, 0))
            canvas.drawBitmap(shown, (screen.width - shown.width) / 2f, (screen.height - shown.height) / 2f, null)
        }
        val file = File(System.getProperty("screenshot") ?: "target/screen.png").absoluteFile
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }

    private fun capture(window: Window): Bitmap {
        val view = window.decorView
        // Robolectric leaves some invalidated views undrawn: redraw them all before the capture.
        redraw(view)
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }

    private fun redraw(view: View) {
        view.invalidate()
        view.requestLayout()
        if (view is ViewGroup) for (i in 0 until view.childCount) redraw(view.getChildAt(i))
    }
}
