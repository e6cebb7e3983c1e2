/*
 * Holds a drawing's annotation state as read by Gson, mapping the snake_case JSON fields to
 * properties; every field has a default, so keys missing from the JSON are left at 0 or null.
 */
package uk.co.galravik.drawings.data

import com.google.gson.annotations.SerializedName

data class DrawingAnnotationSnapshot(
    val id: Int = 0,

    @SerializedName("annotations_data")
    val annotationsData: String? = null,

    @SerializedName("scale_ratio")
    val scaleRatio: Double? = null,

    @SerializedName("updated_by")
    val updatedBy: Int? = null,

    @SerializedName("updated_at")
    val updatedAt: String? = null,

    @SerializedName("annotations_hash")
    val annotationsHash: String? = null
)
