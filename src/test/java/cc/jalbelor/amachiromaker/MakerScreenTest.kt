package cc.jalbelor.amachiromaker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cc.jalbelor.amachiromaker.data.KEY_COLLAR_UNDER
import cc.jalbelor.amachiromaker.data.KEY_COMBINATION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The jobs as a user does them on the maker screen of the real MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    private val prefs get() = rule.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun acceptNoticeAndAwaitPreview() {
        rule.onNodeWithText("知道啦").performClick()
        rule.waitUntil(5000) { exists(hasContentDescription("合成预览")) }
    }

    private fun exists(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Answers the document picker that the last tap opened with [file]. */
    private fun pick(file: File) {
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Saves as [format] ("PSD" or "SVG") through its button and picker; the busy overlay must be gone. */
    private fun saveThroughPicker(format: String): File {
        acceptNoticeAndAwaitPreview()
        val file = tmp.newFile("out.${format.lowercase()}")
        rule.onNodeWithText("保存 $format").performClick()
        pick(file)
        awaitToast("$format 装好啦")
        rule.onNodeWithText("雫在打包 $format 图层…").assertDoesNotExist()
        return file
    }

    private fun awaitToast(prefix: String): String {
        rule.waitUntil(10000) { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startShowsMakerScreenWithNotice() {
        rule.onNodeWithText("RE:Amachiromaker").assertExists()
        rule.onNodeWithText("进入前须知").assertExists()
        rule.onNodeWithText("後ろ髪").assertExists()
        rule.waitUntil(5000) { exists(hasContentDescription("合成预览")) }
    }

    @Test
    fun noticeAcceptIsRememberedWhileDeclineExits() {
        rule.onNodeWithText("我改主意了，先退出").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(prefs.getBoolean(KEY_NOTICE, false))
        rule.onNodeWithText("知道啦").performClick()
        assertTrue(prefs.getBoolean(KEY_NOTICE, false))
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("RE:Amachiromaker").assertExists()
        rule.onNodeWithText("进入前须知").assertDoesNotExist()
    }

    @Test
    fun aboutOpensItsDialog() {
        rule.onNodeWithText("知道啦").performClick()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("关于 RE:Amachiromaker").assertExists()
    }

    @Test
    fun themeToggleIsRemembered() {
        rule.onNodeWithText("知道啦").performClick()
        rule.onNodeWithText("🌙 夜间").performClick()
        rule.onNodeWithText("☀ 日间").assertExists()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("☀ 日间").assertExists()
    }

    @Test
    fun collarOptionOnItsTabIsRemembered() {
        acceptNoticeAndAwaitPreview()
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("チョーカー"))
        rule.onNodeWithText("チョーカー").performClick()
        rule.onNodeWithText("让衣服遮住项圈").assertExists()
        rule.onNode(isToggleable()).performClick()
        assertTrue(prefs.getBoolean(KEY_COLLAR_UNDER, false))
    }

    @Test
    fun savePngWritesThePreview() {
        acceptNoticeAndAwaitPreview()
        rule.onNodeWithText("保存 PNG").performClick()
        val path = awaitToast("保存好啦").substringAfter("位置：")
        val png = BitmapFactory.decodeFile(path)
        assertEquals(600, png.width)
        rule.onNodeWithText("雫在保存 PNG…").assertDoesNotExist()
    }

    @Test
    fun savePsdThroughPickerWritesEveryWornPart() {
        val bytes = saveThroughPicker("PSD").readBytes()
        assertEquals("8BPS", String(bytes, 0, 4, Charsets.US_ASCII))
        // The layer count, negative, after the header and the three section lengths.
        assertEquals(-18, ((bytes[42].toInt() shl 8) or (bytes[43].toInt() and 0xFF)).toShort().toInt())
    }

    @Test
    fun saveSvgThroughPickerWritesALayerPerPart() {
        assertEquals(18, Regex("<g ").findAll(saveThroughPicker("SVG").readText()).count())
    }

    @Test
    fun exportedPresetLoadsBackAndInvalidOneIsRefused() {
        acceptNoticeAndAwaitPreview()
        val preset = tmp.newFile("preset.json")
        rule.onNodeWithText("导出预设").performClick()
        pick(preset)
        awaitToast("预设导出好啦")
        assertTrue(preset.readText().startsWith("[{\"url\":\"img/00/1_1.png\""))

        preset.writeText(preset.readText().replaceFirst("\"itmId\":1,", "\"itmId\":0,"))
        rule.onNodeWithText("载入预设").performClick()
        pick(preset)
        awaitToast("预设载入成功")
        assertEquals(preset.readText(), prefs.getString(KEY_COMBINATION, null))

        val saved = prefs.getString(KEY_COMBINATION, null)
        preset.writeText("{\"not\":\"an outfit\"}")
        rule.onNodeWithText("载入预设").performClick()
        pick(preset)
        awaitToast("预设文件无效")
        assertEquals(saved, prefs.getString(KEY_COMBINATION, null))
    }
}
