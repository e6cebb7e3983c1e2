package uk.co.galravik.drawings

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.galravik.drawings.data.GalraVikApiClient

class ApiClientTest : ServerTestBase() {

    @Test
    fun theFiveWrappersReachTheServerThroughTheirBodies() {
        val api = GalraVikApiClient(app)
        files["/uploads/a.pdf"] = "%PDF-1.4".toByteArray()
        files["/app.apk"] = ByteArray(40_000) { it.toByte() }
        val plan = File(app.filesDir, "plan.PDF").apply { writeText("%PDF") }
        var progress = -1

        runBlocking {
            assertEquals("%PDF-1.4", api.downloadBlueprintFile("uploads/a.pdf", File(app.filesDir, "a.pdf")).getOrThrow().readText())
            assertEquals(42, api.uploadBlueprintFileToServer(3, 5, "Plan", plan).getOrThrow())
            assertEquals(42, api.saveCloneDrawingOnServer(3, 5, "Copy", "data:image/png;base64,AA==").getOrThrow())
            assertEquals("uploads/p.jpg", api.uploadDrawingPhoto(5, plan).getOrThrow())
            assertEquals(40_000L, api.downloadApkUpdate("$url/app.apk", File(app.cacheDir, "u.apk")) { progress = it }.getOrThrow().length())
        }

        assertEquals(100, progress)
        assertEquals(listOf("/uploads/a.pdf", "upload_drawing", "upload_drawing", "upload_drawing_photo", "/app.apk"), requests.map { it.first })
        val (upload, clone) = sent("upload_drawing")
        assertTrue(upload.contains("Content-Type: application/pdf") && upload.contains("name=\"name\""))
        assertTrue(clone.contains("data_url=data%3Aimage%2Fpng"))
    }
}
