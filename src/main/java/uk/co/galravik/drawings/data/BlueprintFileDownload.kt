/*
 * Saves a blueprint to a local file, either by decoding an inline base64 data URL or by
 * downloading it over HTTP, and returns the file or the caught exception in a Result.
 */
package uk.co.galravik.drawings.data

import android.util.Base64

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

internal suspend fun GalraVikApiClient.downloadBlueprintFile(
    destFile: File,
    remotePathOrDataUrl: String,
): Result<File> = withContext(Dispatchers.IO) {
    try {
        destFile.parentFile?.mkdirs()
        if (remotePathOrDataUrl.startsWith("data:")) {
            // Everything after the first comma is decoded as base64; the media type and encoding
            // before it are not checked.
            val commaIdx = remotePathOrDataUrl.indexOf(',')
            if (commaIdx == -1) throw Exception("Malformed data URL")
            val base64Part = remotePathOrDataUrl.substring(commaIdx + 1)
            val bytes = Base64.decode(base64Part, Base64.DEFAULT)
            destFile.outputStream().use { it.write(bytes) }
        } else {
            // Absolute URLs pass through unchanged; other paths are joined to baseUrl, e.g.
            // "/files/a.png" and "files/a.png" both become baseUrl + "/files/a.png".
            val fullUrl = when {
                remotePathOrDataUrl.startsWith("http://") || remotePathOrDataUrl.startsWith("https://") -> remotePathOrDataUrl
                remotePathOrDataUrl.startsWith("/") -> baseUrl + remotePathOrDataUrl
                else -> "$baseUrl/$remotePathOrDataUrl"
            }
            val req = Request.Builder().url(fullUrl).get().build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw Exception("HTTP ${resp.code} downloading blueprint from $fullUrl")
                val body = resp.body ?: throw Exception("Empty file body")
                body.byteStream().use { input ->
                    destFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
        Result.success(destFile)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
