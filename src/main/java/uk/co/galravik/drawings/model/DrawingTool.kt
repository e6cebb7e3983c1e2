/*
 * Lists the editor's tools, each pairing a lowercase string id with a display label and an emoji
 * icon.
 */
package uk.co.galravik.drawings.model

enum class DrawingTool(val id: String, val label: String, val iconEmoji: String) {
    SELECT("select", "Select", "🖱️"),
    PAN("pan", "Pan", "✋"),
    ERASER("eraser", "Eraser", "🧽"),
    PIN("pin", "Pin", "📍"),
    PEN("pen", "Pen", "✏️"),
    RULER("ruler", "Ruler", "📏"),
    LINE("line", "Line", "➖"),
    ARROW("arrow", "Arrow", "➡️"),
    RECT("rect", "Square", "⬜"),
    CIRCLE("circle", "Circle", "⚪"),
    TRIANGLE("triangle", "Triangle", "🔺"),
    PHOTO("photo", "Photo", "📷"),
    TEXT("text", "Text", "🔠"),
    /**
     * Its id is "edit-text", hyphenated, unlike the enum name EDIT_PDF_TEXT.
     */
    EDIT_PDF_TEXT("edit-text", "Edit PDF Text", "✍️"),
}
