package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

/** A photo annotation placed on a drawing. */
data class PhotoAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var url: String = "",
    var localPath: String? = null,
    var caption: String = "",
    var scale: Float = 1f,
    var rotation: Float = 0f,
    @SerializedName("user_id") var userId: Int? = null
)
