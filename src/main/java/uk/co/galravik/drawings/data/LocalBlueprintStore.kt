/*
 * Keeps the phone's offline copy of drawings: a JSON list of DrawingRecord in private
 * SharedPreferences, plus blueprint and photo files under the app's files directory. Stored
 * records are read through getLocalDrawings, which repairs legacy annotated-file paths on the way
 * out, and written through saveLocalDrawings, which drops inline data annotations.
 * mergeServerAndLocalDrawings combines a server response with the stored list and persists the
 * on-phone subset. Downloads and imports first write a file, then upsert the record, so a stored
 * record points at a file that was fully written. Project and user caches are independent JSON
 * entries in the same preferences file.
 */
package uk.co.galravik.drawings.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.StorageSyncState

class LocalBlueprintStore(private val context: Context) {

    /**
     * Runs on every read, but only returns a repaired copy; the stored JSON keeps the old path
     * until some caller saves the list again.
     */
    private fun migrateLegacyBakedFile(record: DrawingRecord): DrawingRecord {
        val currentPath = record.localFilePath
        if (currentPath == null || !currentPath.endsWith("_annotated.png")) return record

        // Delete the legacy baked-in annotation file and point the record at the clean original if it exists
        runCatching { File(currentPath).delete() }
        // With no dot in originalPath the extension defaults to "pdf"; for example, id 7 with
        // originalPath "plan.JPG" points at blueprint_srv_7.jpg, the same name
        // downloadDrawingToPhone writes.
        val origExt = record.originalPath.substringAfterLast('.', "pdf").lowercase()
        val cleanFile = if (record.id > 0) {
            File(blueprintsDir, "blueprint_srv_${record.id}.$origExt")
        } else {
            // Local-only imports store just the file name in originalPath, so the clean file is
            // looked up inside blueprintsDir.
            File(blueprintsDir, record.originalPath)
        }
        return if (cleanFile.exists()) {
            record.copy(
                localFilePath = cleanFile.absolutePath
            )
        } else {
            // A server record with no clean file falls back to CLOUD_ONLY so it can be downloaded
            // again; a local record keeps its state but loses its path.
            record.copy(
                localFilePath = null,
                syncState = if (record.id > 0) StorageSyncState.CLOUD_ONLY else record.syncState
            )
        }
    }


    /**
     * Every key used below lives in this one preferences file.
     */
    private val prefs = context.getSharedPreferences("galravik_local_blueprints", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Both directories are created at construction, before any download, import or photo copy
     * writes into them.
     */
    val blueprintsDir: File = File(context.filesDir, "blueprints").apply { mkdirs() }
    val photosDir: File = File(context.filesDir, "photos").apply { mkdirs() }

    fun getLocalDrawings(): List<DrawingRecord> {
        val json = prefs.getString("saved_drawings_v1", null) ?: return emptyList()
        // Any parse failure yields an empty list, so corrupt JSON reads as no drawings and is
        // overwritten by the next save.
        return try {
            val type = DrawingRecordListType().type
            val raw = gson.fromJson<List<DrawingRecord>>(json, type) ?: emptyList()
            raw.map { migrateLegacyBakedFile(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveLocalDrawings(list: List<DrawingRecord>) {
        // Strip inline base64 "data:" annotated images before saving to preferences
        val lightweightList = list.map { drawing ->
            if (drawing.annotatedPath?.startsWith("data:") == true) {
                drawing.copy(annotatedPath = null)
            } else {
                drawing
            }
        }
        // The whole list is replaced under one key, and apply() commits asynchronously. A record
        // whose annotatedPath was a data URI comes back with annotatedPath null.
        prefs.edit().putString("saved_drawings_v1", gson.toJson(lightweightList)).apply()
    }

    fun getShowOriginalBlueprints(): Boolean {
        // Defaults to true when the flag has never been set.
        return prefs.getBoolean("show_original_blueprints_v1", true)
    }

    fun setShowOriginalBlueprints(show: Boolean) {
        prefs.edit().putBoolean("show_original_blueprints_v1", show).apply()
    }

    // Offline projects cache
    fun getCachedProjects(): List<uk.co.galravik.drawings.model.Project> {
        val json = prefs.getString("cached_projects_v1", null) ?: return emptyList()
        return try {
            val type = ProjectListType().type
            // A failed parse or stored JSON null gives an empty cache instead of an exception.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveCachedProjects(list: List<uk.co.galravik.drawings.model.Project>) {
        prefs.edit().putString("cached_projects_v1", gson.toJson(list)).apply()
    }

    // Offline users cache
    fun getCachedUsers(): List<uk.co.galravik.drawings.model.User> {
        val json = prefs.getString("cached_users_v1", null) ?: return emptyList()
        return try {
            val type = UserListType().type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveCachedUsers(list: List<uk.co.galravik.drawings.model.User>) {
        prefs.edit().putString("cached_users_v1", gson.toJson(list)).apply()
    }


    /**
     * For example, stored [id 5 with an existing file, id -3 with an existing file] and server [5,
     * 9] gives [5 DOWNLOADED with server fields, 9 CLOUD_ONLY as srv_9, -3].
     */
    fun mergeServerAndLocalDrawings(serverDrawings: List<DrawingRecord>): List<DrawingRecord> {
        val savedDrawings = getLocalDrawings().toMutableList()
        val savedByServerId = savedDrawings.filter { it.id > 0 }.associateBy { it.id }
        // Records with a non-positive id alone: server-linked ones, even marked LOCAL_ONLY, are
        // taken by the two loops before it, and would else be listed twice.
        val localOnly = savedDrawings.filter { it.id <= 0 }

        // Drive the merged list from the server response, keeping local file state for drawings
        // already stored on the phone.
        val merged = mutableListOf<DrawingRecord>()
        serverDrawings.forEach { srv ->
            val saved = savedByServerId[srv.id]
            // A stored record only counts as on the phone while its file exists; otherwise it is
            // treated as cloud-only and its local path is dropped.
            if (saved != null && saved.localFilePath != null && File(saved.localFilePath).exists()) {
                if (saved.syncState == StorageSyncState.MODIFIED_OFFLINE) {
                    // Keep the local record and its baseServerAnnotationsData baseline so that the
                    // offline modifications stay tracked as changes against the server copy.
                    // Fall back to the local project name when the server has none.
                    val updatedProjectName = if (srv.projectName != null) srv.projectName else saved.projectName
                    // Only projectName is taken from the server here; name, annotationsData and
                    // other fields stay as stored locally.
                    merged.add(saved.copy(
                        projectName = updatedProjectName,
                        baseServerAnnotationsData = saved.baseServerAnnotationsData
                    ))
                } else {
                    // Clean, fully downloaded & synced on phone
                    merged.add(
                        srv.copy(
                            localId = saved.localId,
                            localFilePath = saved.localFilePath,
                            syncState = StorageSyncState.DOWNLOADED,
                            baseServerAnnotationsData = srv.annotationsData
                        )
                    )
                }
            } else {
                // Not yet downloaded to this device — still cloud-only.
                // The baseline always follows the latest server copy.
                merged.add(
                    srv.copy(
                        localId = "srv_${srv.id}",
                        syncState = StorageSyncState.CLOUD_ONLY,
                        baseServerAnnotationsData = srv.annotationsData
                    )
                )
            }
        }
        // Keep server-linked records missing from the server response whose file is still on disk.
        val serverIds = serverDrawings.map { it.id }.toSet()
        // This check runs against the complete stored list, not the filtered groups, so it only
        // adds positive ids absent from serverIds.
        savedDrawings.forEach { saved ->
            if (saved.id > 0 && serverIds.contains(saved.id).not() && saved.localFilePath != null && File(saved.localFilePath).exists()) {
                merged.add(saved)
            }
        }
        // Add local-only records (such as imported local files) whose file is still on disk
        localOnly.forEach { local ->
            val path = local.localFilePath
            if (path != null && File(path).exists()) {
                merged.add(local)
            }
        }
        // Records failing isSavedOnPhone are returned to the caller but not stored, and stored
        // records whose files vanished drop out of storage here.
        val savedOnPhone = merged.filter { it.isSavedOnPhone }
        saveLocalDrawings(savedOnPhone)
        return merged
    }

    suspend fun downloadDrawingToPhone(apiClient: GalraVikApiClient, drawing: DrawingRecord): Result<DrawingRecord> =
        withContext(Dispatchers.IO) {
            try {
                // Raster plans without vector annotations download the annotated copy when one is
                // set; PDFs and vector-annotated plans always download the original.
                val isOriginalPdf = drawing.originalPath.lowercase().endsWith(".pdf")
                val hasVectorAnnotations = !drawing.annotationsData.isNullOrBlank()

                // For example, original "a.png" with annotatedPath "a_annotated.png" and blank
                // annotationsData downloads the annotated file; a PDF takes originalPath.
                val sourceToDownload = if (!isOriginalPdf && !hasVectorAnnotations) {
                    drawing.annotatedPath?.takeIf { it.isNotBlank() } ?: drawing.originalPath
                } else {
                    drawing.originalPath
                }

                // Data URIs carry no file extension, so png or jpg comes from the MIME prefix;
                // other sources use their own extension, defaulting to "pdf".
                val ext = if (isOriginalPdf) {
                    "pdf"
                } else {
                    when {
                        sourceToDownload.startsWith("data:image/png") -> "png"
                        sourceToDownload.startsWith("data:image/jpeg") || sourceToDownload.startsWith("data:image/jpg") -> "jpg"
                        else -> sourceToDownload.substringAfterLast('.', "pdf").lowercase()
                    }
                }
                // The name depends only on the server id, so downloading again overwrites the same
                // file.
                val destFile = File(blueprintsDir, "blueprint_srv_${drawing.id}.$ext")
                val dlResult = apiClient.downloadBlueprintFile(sourceToDownload, destFile)
                if (dlResult.isFailure) {
                    // On failure nothing is stored and the error is passed on, with a generic
                    // exception when the result carries none.
                    return@withContext Result.failure(dlResult.exceptionOrNull() ?: Exception("Download failed"))
                }
                // The baseline is set to the annotations just downloaded, so later local edits are
                // compared against this copy.
                val downloaded = drawing.copy(
                    localId = "srv_${drawing.id}",
                    localFilePath = destFile.absolutePath,
                    syncState = StorageSyncState.DOWNLOADED,
                    baseServerAnnotationsData = drawing.annotationsData
                )
                upsertLocalDrawing(downloaded)
                Result.success(downloaded)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun importLocalUriToPhone(
        uri: Uri,
        customName: String?,
        projectId: Int,
        projectName: String?
    ): Result<DrawingRecord> = withContext(Dispatchers.IO) {
        try {
            // Without a provider display name, a timestamped .pdf name is used, so the extension
            // defaults to pdf.
            val fileName = queryDisplayName(uri) ?: "blueprint_${System.currentTimeMillis()}.pdf"
            val ext = fileName.substringAfterLast('.', "pdf").lowercase()
            // Use the custom name when given, otherwise derive a readable name from the file name.
            val baseName = fileName.substringBeforeLast('.')
            val cleanBaseName = if (customName.isNullOrBlank()) {
                // Runs of underscores or hyphens become one space; for example,
                // "site_plan--v2.pdf" becomes "site plan v2".
                baseName.replace(Regex("[_\\-]+"), " ")
            } else {
                customName
            }
            val localKey = "local_${System.currentTimeMillis()}"
            val destFile = File(blueprintsDir, "$localKey.$ext")
            // A null stream throws before the output file is opened, and the catch turns it into a
            // failure result.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            } ?: throw Exception("Unable to read selected file")

            val nowStr = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.UK).format(java.util.Date())
            // The id is -(ms % 1,000,000), between -999,999 and 0; for example, ms ending in
            // 123456 gives -123456. A value of zero or less puts it in the local-only group of the
            // merge.
            val record = DrawingRecord(
                id = -(System.currentTimeMillis() % 1_000_000).toInt(),
                localId = localKey,
                projectId = projectId,
                projectName = projectName,
                name = cleanBaseName,
                originalPath = destFile.name,
                updatedByName = "Phone Local",
                updatedAt = nowStr,
                localFilePath = destFile.absolutePath,
                syncState = StorageSyncState.LOCAL_ONLY
            )
            upsertLocalDrawing(record)
            Result.success(record)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Matches on a positive server id or an equal localId, replaces that entry in place, or else
     * adds the record at the front; the whole list is re-read and rewritten.
     */
    fun upsertLocalDrawing(record: DrawingRecord) {
        val savedDrawings = getLocalDrawings().toMutableList()
        val existingIndex = savedDrawings.indexOfFirst {
            (record.id > 0 && it.id == record.id) || it.localId == record.localId
        }
        if (existingIndex >= 0) {
            savedDrawings[existingIndex] = record
        } else {
            savedDrawings.add(0, record)
        }
        saveLocalDrawings(savedDrawings)
    }

    fun removeLocalCopy(record: DrawingRecord): DrawingRecord {
        // The file is deleted before the stored entry is removed, and any delete error is ignored.
        record.localFilePath?.let { path -> runCatching { File(path).delete() } }
        val savedDrawings = getLocalDrawings().toMutableList()
        savedDrawings.removeAll { (record.id > 0 && it.id == record.id) || it.localId == record.localId }
        saveLocalDrawings(savedDrawings)
        // The returned copy is CLOUD_ONLY with no path, even when the record was a local-only
        // import.
        return record.copy(
            localFilePath = null,
            syncState = StorageSyncState.CLOUD_ONLY
        )
    }

    fun copyPhotoUriToLocalStorage(uri: Uri): File? {
        // The .jpg name is used whatever the source content type.
        val destFile = File(photosDir, "photo_${System.currentTimeMillis()}.jpg")
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            } ?: return null
            destFile
        } catch (e: Exception) {
            null
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // Column 0 is the only projected column, DISPLAY_NAME; there is no row, a null cursor
            // or a provider error gives null.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
