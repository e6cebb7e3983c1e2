/*
 * Describes one drawing alert: the drawing's id and name, its project and editor, whether it was a
 * new upload, and a timestamp string.
 */
package uk.co.galravik.drawings.data

data class BlueprintAlertItem(
    val drawingId: Int,
    val drawingName: String,
    val projectName: String,
    val editorName: String,
    val isNewUpload: Boolean,
    val timestamp: String
)
