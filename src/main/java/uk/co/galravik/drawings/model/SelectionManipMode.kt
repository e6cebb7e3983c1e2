/*
 * Three selection edit modes, each with a label and an emoji. next() cycles MOVE → RESIZE → ROTATE
 * → MOVE.
 */
package uk.co.galravik.drawings.model

enum class SelectionManipMode(val label: String, val iconEmoji: String) {
    MOVE("Move", "✋"),
    RESIZE("Resize", "⤡"),
    ROTATE("Rotate", "🔄");

    fun next(): SelectionManipMode = when (this) {
        MOVE -> RESIZE
        RESIZE -> ROTATE
        ROTATE -> MOVE
    }
}
