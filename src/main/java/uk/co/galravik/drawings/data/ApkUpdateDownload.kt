/*
 * Streams an update package from a URL into a file on the IO dispatcher, reporting whole-percent
 * progress and returning any exception inside a Result rather than throwing it.
 */
package uk.co.galravik.drawings.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

internal suspend fun GalraVikApiClient.downloadApkUpdate(
    destFile: File,
    apkUrl: String,
    onProgress: (pct: Int) -> Unit,
): Result<File> = withContext(Dispatchers.IO) {
    try {
        destFile.parentFile?.mkdirs()
        val req = Request.Builder().url(apkUrl).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val body = resp.body ?: throw Exception("Empty APK body")
            val totalBytes = body.contentLength()  // -1 if unknown
            var downloadedBytes = 0L
            // Starts at -1 so the first computed percentage, even 0, is reported once; after that
            // the callback fires only when the percentage changes.
            var lastPct = -1
            body.byteStream().use { input ->
                destFile.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                        downloadedBytes += n
                        if (totalBytes > 0) {
                            // Skipped when the length is unknown (-1) or zero; e.g. 8 MiB of 32
                            // MiB gives 25.
                            val pct = (downloadedBytes * 100L / totalBytes).toInt().coerceIn(0, 100)
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                    output.flush()
                }
            }
            // Reported after every completed copy, so callers reach 100 even when the length was
            // unknown and no progress came during the loop.
            onProgress(100)
            Result.success(destFile)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
