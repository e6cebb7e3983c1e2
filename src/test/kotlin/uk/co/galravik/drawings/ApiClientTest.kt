/*
 * Exercises GalraVikApiClient against the HTTP stub that ServerTestBase provides. One test drives
 * five download and upload calls, then checks the order and bodies of the requests the stub
 * recorded. One uses its own MockWebServer to see which host receives the saved remember token.
 * One checks the local ids given to drawings parsed from a project-data reply.
 */
package uk.co.galravik.drawings

import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.galravik.drawings.data.GalraVikApiClient

class ApiClientTest : ServerTestBase() {

    @Test
    fun theFiveWrappersReachTheServerThroughTheirBodies() {
        val api = GalraVikApiClient(app)
        // The two served files are keyed by request path; the 40,000-byte body gives the progress
        // callback a download whose last reported value must be 100.
        files["/uploads/a.pdf"] = "%PDF-1.4".toByteArray()
        files["/app.apk"] = ByteArray(40_000) { it.toByte() }
        // The upper-case .PDF extension must still yield an application/pdf part in the multipart
        // upload body, as asserted below.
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
        // Form posts are recorded by their action name and file fetches by their path. Both
        // upload_drawing calls, the file upload and then the clone, appear in call order, so
        // destructuring sent(...) yields the upload first.
        assertEquals(listOf("/uploads/a.pdf", "upload_drawing", "upload_drawing", "upload_drawing_photo", "/app.apk"), requests.map { it.first })
        val (upload, clone) = sent("upload_drawing")
        assertTrue(upload.contains("Content-Type: application/pdf") && upload.contains("name=\"name\""))
        // The data URL is form-encoded, so "data:image/png" appears as data%3Aimage%2Fpng.
        assertTrue(clone.contains("data_url=data%3Aimage%2Fpng"))
    }

    @Test
    fun theSavedSessionTokenGoesToTheServersHostAlone() {
        val api = GalraVikApiClient(app).apply { saveRememberToken("tok-ann") }
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            repeat(2) { server.enqueue(MockResponse().setBody(json("success" to true, "version_name" to "2.0"))) }
            api.baseUrl = "http://127.0.0.1:${server.port}"
            runBlocking {
                api.checkAppVersion().getOrThrow()
                // An update link from the server on another host name, such as a file host.
                api.downloadApkUpdate("http://localhost:${server.port}/app.apk", File(app.cacheDir, "u.apk")) {}.getOrThrow()
            }
            assertEquals("galravik_remember_token=tok-ann", server.takeRequest().getHeader("Cookie"))
            assertNull(server.takeRequest().getHeader("Cookie"))
        }
    }

    @Test
    fun eachServerDrawingHasItsOwnLocalId() {
        replies["get_project_data"] = projectData(drawing(7, "Ground floor"), drawing(8, "Roof"))
        val drawings = runBlocking { GalraVikApiClient(app).fetchServerData(3).getOrThrow().drawings }
        // Each server id n becomes the local id srv_n, so two server drawings never share one.
        assertEquals(listOf("srv_7", "srv_8"), drawings.map { it.localId })
    }
}
