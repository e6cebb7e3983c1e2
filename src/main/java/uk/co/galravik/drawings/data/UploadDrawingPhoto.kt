/*
 * Posts one image as a multipart form with its project id and returns the path string from the
 * server's reply. It follows the same steps as the blueprint upload: a blocking call on the IO
 * dispatcher, a check of the JSON success flag, and every exception wrapped in a failed Result.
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
 * Uploads one photo for a drawing in the given project.
 *
 * Returns the server-side path of the stored photo on success.
 */
internal suspend fun GalraVikApiClient.uploadDrawingPhoto(
    projectId: Int,
    photoFile: File
): Result<String> = withContext(Dispatchers.IO) {
    try {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("project_id", projectId.toString())
            .addFormDataPart("photo",      photoFile.name,
                photoFile.asRequestBody("image/jpeg".toMediaType()))
            .build()

        val request = Request.Builder()
            .url("${baseUrl}/api.php?action=upload_drawing_photo")
            .post(body)
            .build()

        httpClient.newCall(request).execute().use { res ->
            val json = gson.fromJson(
                res.body?.string() ?: throw Exception("Empty response"),
                JsonObject::class.java)
            if (json.get("success")?.asBoolean == true) {
                // A success reply with no path field still succeeds, with an empty string.
                Result.success(json.get("path")?.asString ?: "")
            } else {
                // Only the error field is read here; a message field is ignored.
                Result.failure(Exception(json.get("error")?.asString ?: "Photo upload failed"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
