/*
 * Holds a pin's position, type, colour, scale and rotation, with defaults for every field; Gson
 * maps userId to the JSON key user_id.
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

data class PinAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var type: String = "Pin 1",
    var baseType: String = "Pin",
    var color: String = "#ff3b30",
    var scale: Float = 1f,
    var rotation: Float = 0f,
    @SerializedName("user_id") var userId: Int? = null
)
