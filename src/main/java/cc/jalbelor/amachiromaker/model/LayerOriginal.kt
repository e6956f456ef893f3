/*
 * Serializable pair of an id and a URL; both fields take defaults when absent from input.
 */
package cc.jalbelor.amachiromaker.model

import kotlinx.serialization.Serializable

@Serializable
data class LayerOriginal(
    val cId: Int = 0,
    val url: String = ""
)
