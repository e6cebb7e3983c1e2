/*
 * Mutable text label with position, styling, rotation and box extents, each field defaulted. Gson
 * maps userId to the user_id key and, since the computed fields are transient, leaves them out of
 * JSON both ways.
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

/**
 * Default box edges extend 8 past each side of origWidth: -8 to 88 spans 96 = 80 + 8 + 8.
 */
data class TextAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var text: String = "",
    var color: String = "#ff3b30",
    var bgColor: String? = "transparent",
    var hasBorder: Boolean = true,
    var borderColor: String? = "#ff3b30",
    var borderWidth: Float = 3f,
    var fontSize: Int = 16,
    var fontWeight: String = "bold",
    var fontFamily: String = "Outfit, sans-serif",
    var rotation: Int = 0,
    var origRotation: Int = 0,
    var layout: String = "0",
    var isPdfReplacement: Boolean = false,
    var origWidth: Float = 80f,
    var boxLeft: Float = -8f,
    var boxRight: Float = 88f,
    var boxTop: Float = -21f,
    var boxBottom: Float = 5f,
    @SerializedName("user_id") var userId: Int? = null,

    // Transient computed positions (not sent to/from server)
    @Transient var computedLeft: Float = 0f,
    @Transient var computedTop: Float = 0f,
    @Transient var computedWidth: Float = 0f,
    @Transient var computedHeight: Float = 0f
)
