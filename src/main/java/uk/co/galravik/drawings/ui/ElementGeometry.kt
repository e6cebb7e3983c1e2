package uk.co.galravik.drawings.ui

// Snapshot of a single element's bounding box.
internal data class ElementGeometry(
    val ref: SelectedElementRef,
    val kindKey: String,
    val centerX: Float, val centerY: Float,
    val left: Float, val top: Float, val right: Float, val bottom: Float,
    val width: Float, val height: Float,
)
