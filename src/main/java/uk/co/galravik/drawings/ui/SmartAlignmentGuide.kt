/*
 * Pairs an earlier element's geometry with the current box's center and edges, plus orientation,
 * snap state, distance and aligned peers.
 */
package uk.co.galravik.drawings.ui

internal data class SmartAlignmentGuide(
    val prevGeo: ElementGeometry,
    val curCenterX: Float, val curCenterY: Float,
    val curLeft: Float, val curTop: Float, val curRight: Float, val curBottom: Float,
    val isHorizontal: Boolean = true,
    val isSnapped: Boolean = true,
    val distancePx: Float = 0f,
    val alignedPeers: List<ElementGeometry> = emptyList(),
)
