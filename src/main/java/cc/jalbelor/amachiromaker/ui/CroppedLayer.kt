package cc.jalbelor.amachiromaker.ui

import android.graphics.Bitmap

/** Cropped bitmap of a layer together with its left and top offset. */
class CroppedLayer(val bitmap: Bitmap, val left: Int, val top: Int)
