package uk.co.galravik.drawings.model

/**
 * A point of a freehand, polygon or multi-point line shape. Fields are var, so moves edit it in
 * place.
 */
data class Point2D(
    var x: Float = 0f,
    var y: Float = 0f
)
