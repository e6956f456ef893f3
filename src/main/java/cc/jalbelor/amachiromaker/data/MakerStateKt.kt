@file:JvmName("MakerStateKt")

package cc.jalbelor.amachiromaker.data

/**
 * One key holds the whole combination JSON; renaming it orphans existing saves.
 */
const val KEY_COMBINATION = "layerComb"
const val KEY_THEME = "themeMode"
const val KEY_COLLAR_UNDER = "collarUnderCloth"   // 领子穿在外套里面
