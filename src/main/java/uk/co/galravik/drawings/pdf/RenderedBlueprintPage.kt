package uk.co.galravik.drawings.pdf

import android.graphics.Bitmap

/**
 * One loaded page: its bitmap, its size in PDF points (pixels for images), its 0-based index,
 * and whether it is a drawn placeholder rather than the file's own page.
 */
data class RenderedBlueprintPage(
    val bitmap: Bitmap,
    val widthPt: Float,
    val heightPt: Float,
    val pageIndex: Int,
    val isFallback: Boolean
)
