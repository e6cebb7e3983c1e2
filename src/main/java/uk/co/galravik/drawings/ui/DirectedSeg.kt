package uk.co.galravik.drawings.ui

import androidx.compose.ui.geometry.Offset

/**
 * A line shape of a candidate loop, oriented from start to end.
 * Start and end keep their order; index is carried unchanged.
 */
data class DirectedSeg(val index: Int, val start: Offset, val end: Offset)
