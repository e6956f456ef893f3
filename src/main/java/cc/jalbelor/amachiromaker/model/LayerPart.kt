/*
 * Holds one layer part record for kotlinx.serialization; every field has a default, so decoding
 * succeeds even when input omits keys.
 */
package cc.jalbelor.amachiromaker.model

import kotlinx.serialization.Serializable

/**
 * Collection fields default to empty, so a record decoded without lyrs, items or colors never
 * holds null there.
 */
@Serializable
data class LayerPart(
    val pId: Int = 0,           // 部品ID
    val pType: Int = 0,         // 部品タイプ
    val pNm: String = "",       // 部品名
    val isMenu: Int = 0,
    val thumbUrl: String = "",  // サムネイルURL
    val colorCnt: Int = 0,
    val canMv: Int = 0,
    val cpId: String = "",
    val isRmv: Int = 0,
    val x: Int = 0,             // X座標
    val y: Int = 0,             // Y座標
    val angle: Int = 0,         // 回転角度
    val isMX: Int = 0,
    val isMY: Int = 0,
    val isRsiz: Int = 0,
    val isRota: Int = 0,
    val lyrs: List<Int> = emptyList(),
    val items: List<LayerItem> = emptyList(),
    val colors: Map<String, String> = emptyMap(),
)
