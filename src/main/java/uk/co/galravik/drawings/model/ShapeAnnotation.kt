/*
 * Mutable drawn-shape record for Gson, where x/y give the start and x2/y2 the end. Points holds an
 * optional polyline. The defaults describe a red, unfilled line of width 3, and userId reads from
 * "user_id".
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

data class ShapeAnnotation(
    var type: String = "line",
    var x: Float = 0f,              // start/origin X
    var y: Float = 0f,              // start/origin Y
    var x2: Float = 0f,             // end X
    var y2: Float = 0f,             // end Y
    var points: List<Point2D>? = null,
    var color: String = "#ff3b30",  // hex colour
    var fill: Boolean = false,
    var orientation: String = "0",
    var rotation: Float = 0f,
    var lineWidth: Float = 3f,
    @SerializedName("user_id") var userId: Int? = null
)
