/*
 * Holds one cell's mutable styling: fill, text and border colours, border width and four box
 * offsets.
 */
package uk.co.galravik.drawings.model

data class CellProperties(
    var bgColor: String = "#ffffff",
    var textColor: String = "#0000cc",
    var hasBorder: Boolean = true,
    var borderColor: String = "#0000cc",
    var borderWidth: Float = 3f,
    var boxLeft: Float = -8f,
    var boxRight: Float = 80f,
    var boxTop: Float = -18f,
    var boxBottom: Float = 5f,
)
