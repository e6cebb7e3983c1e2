package uk.co.galravik.drawings.model

/**
 * A single text item on a PDF page.
 */
data class PdfTextItem(
    var str: String,
    var x: Float,
    var y: Float,
    var width: Float,
    var fontHeight: Float,

    // Typography
    var fontSize: Int = fontHeight.toInt().coerceAtLeast(6),
    var fontWeight: String = "normal",

    // Geometry / rotation
    var angleDeg: Int = 0,
    var angleRad: Float = 0f,
    var origRotation: Int = 0,

    // Layout identifier
    var layout: String = "0",

    // Index of the existing annotation this item belongs to, if any
    var existingAnnotationIndex: Int? = null,

    // Cell properties
    var cellProps: CellProperties? = null
)
