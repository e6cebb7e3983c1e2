/*
 * Uploads a copied drawing as a form POST to the upload_drawing action and returns the new server
 * id, or a failure carrying the server's error text or the caught exception.
 */
package uk.co.galravik.drawings.data

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

internal suspend fun GalraVikApiClient.saveCloneDrawingOnServer(
    userId: Int,
    projectId: Int,
    newName: String,
    dataUrlPng: String,
): Result<Int> = withContext(Dispatchers.IO) {
    try {
        val formBody = FormBody.Builder()
            .add("user_id", userId.toString())
            .add("project_id", projectId.toString())
            .add("name", newName)
            .add("data_url", dataUrlPng)
            .build()

        val req = Request.Builder()
            .url("$baseUrl/api.php?action=upload_drawing")
            .post(formBody)
            .build()

        httpClient.newCall(req).execute().use { response ->
            val str = response.body?.string() ?: throw Exception("Empty response")
            val json = gson.fromJson(str, JsonObject::class.java)
            // Success needs an explicit true flag; a missing id yields 0, and a missing error
            // message falls back to a generic one.
            if (json["success"]?.asBoolean == true) Result.success(json["id"]?.asInt ?: 0)
            else Result.failure(Exception(json["error"]?.asString ?: "Failed to save copy"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
