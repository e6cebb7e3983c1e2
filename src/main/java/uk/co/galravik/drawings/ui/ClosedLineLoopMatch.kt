/*
 * Holds a matched loop: its shape indices, vertices and two snap points.
 */
package uk.co.galravik.drawings.ui

import androidx.compose.ui.geometry.Offset

data class ClosedLineLoopMatch(
    val shapeIndices: List<Int>,
    val vertices: List<Offset>,
    val snapStartPt: Offset,
    val snapEndPt: Offset,
)
