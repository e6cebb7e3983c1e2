/*
 * Describes one drawing as the server sends it, with Gson names for its snake_case JSON fields,
 * plus the phone-side file path and sync state; the derived flags read only these fields.
 */
package uk.co.galravik.drawings.model

import com.google.gson.annotations.SerializedName

data class DrawingRecord(
    val id: Int = 0,
    @SerializedName("local_id") val localId: String = "srv_$id",
    @SerializedName("project_id") val projectId: Int = 0,
    @SerializedName("project_name") val projectName: String? = "General",
    val name: String = "",
    @SerializedName("original_path") val originalPath: String = "",
    @SerializedName("annotated_path") val annotatedPath: String? = null,
    @SerializedName("scale_ratio") val scaleRatio: Double? = null,
    @SerializedName("annotations_data") val annotationsData: String? = null,
    @SerializedName("updated_by") val updatedBy: Int? = null,
    @SerializedName("updated_by_name") val updatedByName: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val localFilePath: String? = null,
    val syncState: StorageSyncState = StorageSyncState.CLOUD_ONLY,
    val baseServerAnnotationsData: String? = null,
) {
    /**
     * Checks the phone copy's path when set, otherwise the server path, case-insensitively: a null
     * local path with "plan.PDF" gives true.
     */
    val isPdf: Boolean get() = (localFilePath ?: originalPath).lowercase().endsWith(".pdf")
    val isReadOnlyOriginal: Boolean get() = name.contains("(Original - Read Only)", ignoreCase = true)
    val hasAnnotations: Boolean get() = !annotatedPath.isNullOrBlank() || !annotationsData.isNullOrBlank()
    /**
     * A local path alone is not enough; CLOUD_ONLY state still counts as not saved.
     */
    val isSavedOnPhone: Boolean get() = !localFilePath.isNullOrBlank() && syncState != StorageSyncState.CLOUD_ONLY
}
