package cc.jalbelor.amachiromaker.data

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** MakerState with the real AssetStore and the bundled parts, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakerStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("amachiromaker", Context.MODE_PRIVATE)
    private val store = AssetStore(context)

    private fun started(): MakerState = MakerState(store, prefs).also { runBlocking { it.bootstrap() } }

    /** Waits for the preview render that the last change started. */
    private fun MakerState.rendered(): Bitmap {
        val before = preview
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            preview?.takeIf { it !== before }?.let { return it }
            Thread.sleep(10)
        }
        return preview!!
    }

    private fun saved() = store.decodeSelections(prefs.getString(KEY_COMBINATION, null)!!)!!

    @Test
    fun pickColourAndClearChangeSavedOutfitAndPreview() {
        val state = started()
        val clothes = state.parts[16]
        var preview = state.rendered()
        val original = preview.getPixel(300, 500)

        state.selectItem(16, clothes.items[1])
        assertEquals(clothes.items[1].itmId, saved()[16].itmId)
        preview = state.rendered()

        state.selectColour(16, clothes.items[1].originals[1])
        assertEquals(clothes.items[1].originals[1].url, saved()[16].url)
        preview = state.rendered()
        assertNotEquals(original, preview.getPixel(300, 500))

        state.clearSlot(16)
        assertEquals(0, saved()[16].itmId)
        assertEquals(0, state.rendered().getPixel(300, 500))
    }

    @Test
    fun collarOptionDrawsCollarUnderClothesAndIsRemembered() {
        val state = started()
        // The collar overlaps the top of the clothes here.
        val overlap = state.rendered().getPixel(300, 410)
        state.applyCollarUnderCloth(true)
        assertNotEquals(overlap, state.rendered().getPixel(300, 410))
        assertTrue(started().collarUnderCloth)
    }

    @Test
    fun resetGoesBackToTheDefaultOutfit() {
        val state = started()
        val default = state.selections
        state.clearSlot(12)
        state.reset()
        assertEquals(default, state.selections)
        assertEquals(default, saved())
    }

    @Test
    fun savedOutfitComesBackAndABrokenOneFallsBackToTheDefault() {
        val state = started()
        val default = state.selections
        state.clearSlot(13)
        assertEquals(state.selections, started().selections)

        prefs.edit().putString(KEY_COMBINATION, "[{\"url\":").commit()
        assertEquals(default, started().selections)
    }

    @Test
    fun presetImportRefusesInvalidAndEmptyText() {
        val state = started()
        val before = state.selections
        assertFalse(state.importPreset("{\"url\":\"x\"}"))
        assertFalse(state.importPreset("[]"))
        assertFalse(state.importPreset(""))
        assertEquals(before, state.selections)
        // A shorter preset fills the missing slots with empty ones.
        assertTrue(state.importPreset(store.encodeSelections(before.take(3))))
        assertEquals(18, state.selections.size)
        assertEquals(0, state.selections[17].itmId)
    }
}
