package cc.jalbelor.amachiromaker.model

import kotlinx.serialization.Serializable

/**
 * One layer to draw: image url, its offset on the canvas, and the item/colour ids.
 */
@Serializable
data class LayerSelection(
    val url: String = "",
    val x: Int = 0,
    val y: Int = 0,
    val itmId: Int = 0,
    val cId: Int = 0,
)
