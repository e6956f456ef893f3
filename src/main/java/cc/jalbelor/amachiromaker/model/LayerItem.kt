/*
 * Serializable record of an item's ids, thumbnail URL and LayerOriginal entries; every field has a
 * default, so absent keys still decode.
 */
package cc.jalbelor.amachiromaker.model

import kotlinx.serialization.Serializable

@Serializable
data class LayerItem(
    val itmId: Int = 0,
    val thumbUrl: String = "",
    val typeId: Int = 0,
    val originals: List<LayerOriginal> = emptyList()
)
