/*
 * Sends a file as a multipart form POST with user, project and name fields, then reads the JSON
 * reply into a Result. It runs on the IO dispatcher because execute() blocks the thread. Every
 * exception, including network errors, a missing body and parse errors, is caught and returned as
 * a failure rather than thrown.
 */
package uk.co.galravik.drawings.data

import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads a physical blueprint file (image or PDF) to the server.
 *
 * Returns the server-assigned drawing ID on success, or an error.
 */
internal suspend fun GalraVikApiClient.uploadBlueprintFileToServer(
    file: File,
    userId: Int,
    projectId: Int,
    name: String
): Result<Int> = withContext(Dispatchers.IO) {
    try {
        // The MIME type comes only from the lower-cased extension: "Plan.JPG" gives image/jpeg,
        // and any other extension, or none, gives application/octet-stream.
        val mime = when (file.extension.lowercase()) {
            "png"          -> "image/png"
            "jpg", "jpeg"  -> "image/jpeg"
            "pdf"          -> "application/pdf"
            else           -> "application/octet-stream"
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("user_id",    userId.toString())
            .addFormDataPart("project_id", projectId.toString())
            .addFormDataPart("name",       name)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val request = Request.Builder()
            .url("${baseUrl}/api.php?action=upload_drawing")
            .post(body)
            .build()
        httpClient.newCall(request).execute().use { res ->
            val json = gson.fromJson(
                res.body?.string() ?: throw Exception("Empty response"),
                JsonObject::class.java
            )
            if (json.get("success")?.asBoolean == true) {
                // A success reply with no id field still succeeds, with 0 as the id.
                Result.success(json.get("id")?.asInt ?: 0)
            } else {
                // The error field is preferred over message, and the generic text is used only
                // when neither is present.
                val msg = json.get("error")?.asString
                    ?: json.get("message")?.asString
                    ?: "Upload failed"
                Result.failure(Exception(msg))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
