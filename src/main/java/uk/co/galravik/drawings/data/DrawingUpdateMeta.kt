/*
 * Holds one drawing's latest-update details as a Gson-mapped record, binding snake_case JSON keys
 * to fields and exposing a combined signature of update time and annotations hash.
 */
package uk.co.galravik.drawings.data

import com.google.gson.annotations.SerializedName

data class DrawingUpdateMeta(
    val id: Int = 0,
    @SerializedName("project_id") val projectId: Int = 0,
    @SerializedName("project_name") val projectName: String? = "General",
    val name: String = "",
    @SerializedName("updated_by") val updatedBy: Int? = null,
    @SerializedName("updated_by_name") val updatedByName: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("annotations_hash") val annotationsHash: String? = null
) {
    /**
     * Nulls become empty strings, so updatedAt "t1" with no hash gives "t1|" and both null gives
     * "|".
     */
    val signature: String get() = "${updatedAt ?: ""}|${annotationsHash ?: ""}"
}
