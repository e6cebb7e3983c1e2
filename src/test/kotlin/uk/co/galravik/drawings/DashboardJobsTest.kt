/*
 * Runs the dashboard view model's jobs against the canned server of ServerTestBase and the app's
 * local store. The jobs are sync, save to phone, import, upload, merge, delete, update check and
 * save as copy. Each test seeds phone copies and server replies, calls one job, and waits with
 * settle. It then checks the status banner, the drawings list, the stored records and the bodies
 * the server received. A reply must be in place before the call that reads it, which is why the
 * update replies are set before the view model is made: creating it already runs the check. The
 * last test calls the store's merge directly, with no view model.
 */
package uk.co.galravik.drawings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.net.URLDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.drawings.data.BlueprintNotificationManager
import uk.co.galravik.drawings.data.DrawingUpdateMeta
import uk.co.galravik.drawings.data.LocalBlueprintStore
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.StorageSyncState.CLOUD_ONLY
import uk.co.galravik.drawings.model.StorageSyncState.DOWNLOADED
import uk.co.galravik.drawings.model.StorageSyncState.LOCAL_ONLY
import uk.co.galravik.drawings.model.StorageSyncState.MODIFIED_OFFLINE

class DashboardJobsTest : ServerTestBase() {

    /** Page 1 holding one pin per (position, label); x and y are both the position. */
    private fun pinsJson(vararg pins: Pair<Float, String>) = AnnotationsEnvelope.serialize(
        mapOf(1 to PageAnnotations(pins = pins.map { PinAnnotation(it.first, it.first, it.second) }.toMutableList()))
    )

    @Test
    fun syncFromServerCachesProjectsAndUsersAndSeedsTheAlertBaseline() {
        phoneCopy(9, LOCAL_ONLY) // a server-linked phone copy that the server no longer lists
        val vm = signedInViewModel()
        // Jobs that reach the server are followed by settle before any result is checked.
        vm.refreshFromServer()
        settle(vm)

        // The server lists one drawing, 7, shown CLOUD_ONLY ahead of phone copy 9. Copy 9 stays
        // LOCAL_ONLY because the server no longer lists it.
        assertEquals("Synced 1 server blueprints", vm.statusBannerMessage)
        assertEquals(listOf(7 to CLOUD_ONLY, 9 to LOCAL_ONLY), vm.drawings.map { it.id to it.syncState })
        val store = LocalBlueprintStore(app)
        // Only the phone copy is stored; the server-only row isn't written to the local list.
        assertEquals(listOf(9), store.getLocalDrawings().map { it.id })
        assertEquals(listOf("Tower"), store.getCachedProjects().map { it.name })
        assertEquals(listOf("Ann", "Bob"), store.getCachedUsers().map { it.name })
        // Unseeded, a first poll only records; seeded, Bob's later change already counts.
        val changed = DrawingUpdateMeta(7, 5, "Tower", "Ground floor", 4, "Bob", "2024-01-01 10:00", "h2")
        assertEquals(1, BlueprintNotificationManager(app).processServerDrawingMeta(url, 3, listOf(changed)).size)
    }

    @Test
    fun failedSyncFallsBackToTheDrawingsOnThePhone() {
        phoneCopy(-2, LOCAL_ONLY)
        val vm = signedInViewModel()
        // This reply is set after the view model is made, so only the refresh below meets the
        // failure.
        replies["get_project_data"] = json("success" to false, "error" to "Server busy")
        vm.refreshFromServer()
        settle(vm)

        assertEquals("Offline mode: showing blueprints saved on phone (Server busy)", vm.statusBannerMessage)
        assertFalse(vm.isConnectedToServer)
        // Only the phone copy is listed, and the project list still names Tower.
        assertEquals(listOf("copy_-2"), vm.drawings.map { it.localId })
        assertEquals(listOf("Tower"), vm.projects.map { it.name })
    }

    @Test
    fun saveToPhoneThenRemoveThePhoneCopy() {
        val vm = signedInViewModel()
        vm.downloadBlueprintToPhone(vm.drawings.single())
        settle(vm)
        val saved = vm.drawings.single()
        assertEquals(DOWNLOADED, saved.syncState)
        // The saved file holds exactly the bytes served for /uploads/7.png.
        assertArrayEquals(files["/uploads/7.png"], File(saved.localFilePath!!).readBytes())
        assertEquals(listOf(7), LocalBlueprintStore(app).getLocalDrawings().map { it.id })

        // Removal takes effect without settle. The row goes back to CLOUD_ONLY, the file is
        // deleted and the stored list empties.
        vm.removeLocalPhoneCopy(saved)
        assertEquals(CLOUD_ONLY, vm.drawings.single().syncState)
        assertFalse(File(saved.localFilePath!!).exists())
        assertTrue(LocalBlueprintStore(app).getLocalDrawings().isEmpty())
    }

    @Test
    fun failedDownloadLeavesTheDrawingInTheCloud() {
        // With nothing served, the download behind opening the drawing gets a 404.
        files.clear()
        val vm = signedInViewModel()
        vm.openDrawingInEditor(vm.drawings.single())
        settle(vm)

        assertTrue(vm.statusBannerMessage!!.startsWith("Download failed: HTTP 404"))
        assertNull(vm.activeEditingDrawing)
        assertEquals(CLOUD_ONLY, vm.drawings.single().syncState)
        assertTrue(LocalBlueprintStore(app).getLocalDrawings().isEmpty())
    }

    @Test
    fun importOneFileKeepsItOnThePhone() {
        // The file name site_plan--rev.png becomes the drawing name site plan rev. The extension
        // is dropped, and the underscore and the double dash each turn into one space.
        val picked = File(app.cacheDir, "exports/site_plan--rev.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(5, 6, 7)) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", picked)
        val vm = newViewModel()
        vm.enterOfflinePhoneMode()
        vm.importBlueprintsFromPhone(listOf(uri), "", 1, uploadToServerToo = false)
        settle(vm)

        assertEquals("Saved \"site plan rev\" on phone!", vm.statusBannerMessage)
        val record = vm.drawings.single()
        assertEquals(LOCAL_ONLY, record.syncState)
        // The stored path keeps the .png extension, and the bytes are copied unchanged.
        assertTrue(record.originalPath.endsWith(".png"))
        assertArrayEquals(picked.readBytes(), File(record.localFilePath!!).readBytes())
        // A phone-only drawing leaves the list with its copy.
        vm.removeLocalPhoneCopy(record)
        assertTrue(vm.drawings.isEmpty())
    }

    @Test
    fun combineTwoImagesIntoOnePdfAndUploadIt() {
        // Two 40x30 PNGs, one red and one blue, are picked as file URIs.
        val uris = listOf(Color.RED, Color.BLUE).mapIndexed { i, colour ->
            val file = File(app.cacheDir, "photo$i.png")
            val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        val vm = signedInViewModel()
        // From the upload on, the server lists the new drawing (id 42).
        val combined = "Combined Blueprint (2 pages)"
        replies["get_project_data"] = projectData(drawing(7, "Ground floor"), drawing(42, combined) + ("original_path" to "uploads/42.pdf"))
        // With upload on, the two images become one PDF, sent as a single upload_drawing.
        vm.importBlueprintsFromPhone(uris, "", 5, uploadToServerToo = true)
        settle(vm)

        assertEquals("Saved on phone & uploaded \"$combined\" to server!", vm.statusBannerMessage)
        assertTrue(sent("upload_drawing").single().contains("application/pdf"))
        val rows = vm.drawings.filter { it.name == combined }
        PDFBoxResourceLoader.init(app)
        // The combined file has one page per picked image.
        PDDocument.load(File(rows.first { it.localFilePath != null }.localFilePath!!)).use { assertEquals(2, it.numberOfPages) }
        // One row: the refresh after the upload is meant to let the server copy replace the phone's entry.
        assertEquals(listOf(combined), rows.map { it.name })
    }

    @Test
    fun uploadPhoneDrawingGivesItTheServerId() {
        phoneCopy(-5, LOCAL_ONLY)
        val vm = signedInViewModel()
        vm.uploadPhoneDrawingToServer(vm.drawings.single { it.localId == "copy_-5" })
        settle(vm)

        assertEquals("Uploaded \"Drawing -5\" to server!", vm.statusBannerMessage)
        // Uploading gives the server's new id 42 and state DOWNLOADED while keeping the local id
        // copy_-5. The stored record takes id 42 too.
        val uploaded = vm.drawings.single { it.localId == "copy_-5" }
        assertEquals(42 to DOWNLOADED, uploaded.id to uploaded.syncState)
        assertEquals(listOf(42), LocalBlueprintStore(app).getLocalDrawings().map { it.id })
        assertTrue(sent("upload_drawing").single().contains("Drawing -5"))
    }

    @Test
    fun mergeAndSyncOneDrawingKeepsTheTeamsAndThePhonesPins() {
        // The base has only Pin 1 at 10. The team added a pin at 100 and the phone one at 50, both
        // labelled Pin 2. The merge keeps all three with labels Pin 1, Pin 2 and Pin 3, so the
        // clashing label is renumbered, and the banner counts one team annotation.
        replies["get_drawing_annotation"] = json("success" to true, "drawing" to mapOf(
            "id" to 7, "annotations_data" to pinsJson(10f to "Pin 1", 100f to "Pin 2"), "scale_ratio" to 2.5
        ))
        phoneCopy(7, MODIFIED_OFFLINE, annotations = pinsJson(10f to "Pin 1", 50f to "Pin 2"), base = pinsJson(10f to "Pin 1"))
        val vm = signedInViewModel()
        vm.syncOfflineEditsToServer(vm.drawings.single())
        settle(vm)

        assertEquals("Synced \"Drawing 7\" & merged 1 team annotation(s) (no changes lost)!", vm.statusBannerMessage)
        val body = Gson().fromJson(sent("save_annotation").single(), JsonObject::class.java)
        val merged = body["annotations_data"].asString
        assertEquals(listOf("Pin 1", "Pin 2", "Pin 3"), AnnotationsEnvelope.parse(merged)[1]!!.pins.map { it.type })
        // The server's scale ratio of 2.5 is sent along with the save.
        assertEquals(2.5, body["scale_ratio"].asDouble, 0.0)
        val synced = vm.drawings.single()
        assertEquals(DOWNLOADED, synced.syncState)
        // The merged data becomes the new base, so a later sync compares against it.
        assertEquals(merged, synced.baseServerAnnotationsData)
    }

    @Test
    fun failedSyncKeepsTheOfflineEdits() {
        replies["save_annotation"] = json("success" to false, "error" to "Drawing locked")
        phoneCopy(7, MODIFIED_OFFLINE, annotations = pinsJson(10f to "Pin 1"))
        val vm = signedInViewModel()
        vm.syncOfflineEditsToServer(vm.drawings.single())
        settle(vm)

        assertEquals("Sync failed: Drawing locked", vm.statusBannerMessage)
        // The save fails, so the drawing stays MODIFIED_OFFLINE both in the list and in the store.
        assertEquals(MODIFIED_OFFLINE, vm.drawings.single().syncState)
        assertEquals(MODIFIED_OFFLINE, LocalBlueprintStore(app).getLocalDrawings().single().syncState)
    }

    @Test
    fun syncAllPushesEveryModifiedDrawing() {
        // One reply serves both drawings. Each merges the team pin at 100, so the banner counts 2
        // team changes.
        replies["get_drawing_annotation"] = json("success" to true, "drawing" to mapOf("id" to 7, "annotations_data" to pinsJson(100f to "Pin 1")))
        phoneCopy(7, MODIFIED_OFFLINE, annotations = pinsJson(10f to "Pin 1"))
        phoneCopy(8, MODIFIED_OFFLINE, annotations = pinsJson(10f to "Pin 1"))
        val vm = signedInViewModel()
        vm.syncAllOfflineEditsToServer()
        settle(vm)

        assertEquals("Synced 2 offline drawing(s) & merged 2 team change(s)!", vm.statusBannerMessage)
        assertEquals(2, sent("save_annotation").size)
        assertEquals(listOf(DOWNLOADED, DOWNLOADED), vm.drawings.map { it.syncState })
    }

    @Test
    fun deleteEverywhereRemovesTheDrawingFromServerAndPhone() {
        val copy = phoneCopy(7, DOWNLOADED)
        val vm = signedInViewModel()
        vm.deleteDrawingEverywhere(vm.drawings.single())
        settle(vm)

        assertEquals("Deleted \"Ground floor\"", vm.statusBannerMessage)
        assertTrue(vm.drawings.isEmpty())
        assertFalse(File(copy.localFilePath!!).exists())
        assertTrue(LocalBlueprintStore(app).getLocalDrawings().isEmpty())
        // The delete call names drawing 7 in its JSON body, and the banner uses the server's name,
        // Ground floor.
        assertTrue(sent("delete_drawing").single().contains("\"drawing_id\":7"))
    }

    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        replies["check_app_version"] = json("success" to true, "version_name" to "1.2.0", "apk_url" to "")
        val vm = newViewModel() // the start checks once
        assertEquals("1.2.0", vm.availableUpdateVersion)
        // An empty apk_url gives a link built from the base URL and the version:
        // GalraVikDrawings-v1.2.0.apk.
        assertEquals("$url/GalraVikDrawings-v1.2.0.apk", vm.availableUpdateApkUrl)

        // The installed 1.0.0 written with a "v" and fewer parts is the same version.
        replies["check_app_version"] = json("success" to true, "version_name" to "v1.0", "apk_url" to "")
        vm.checkForAppUpdate()
        settle(vm)
        // An equal version clears the earlier offer.
        assertNull(vm.availableUpdateVersion)
    }

    @Test
    fun saveAsCopyAddsANewDrawingOnPhoneAndServer() {
        val vm = signedInViewModel()
        val baked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The baked red 40x30 bitmap becomes the copy's file, and 50.0 is passed as the scale.
        vm.saveAsNewDrawingCopy(vm.drawings.single(), "Ground floor v2", baked, 50.0)
        settle(vm)

        val copy = vm.drawings.first()
        // The new copy heads the list, opens for editing and is the only record stored on the
        // phone. Its image goes to the server as a PNG data URL.
        assertEquals("Ground floor v2" to 42, copy.name to copy.id) // the server's id for the clone
        assertEquals(copy, vm.activeEditingDrawing)
        assertEquals(Color.RED, BitmapFactory.decodeFile(copy.localFilePath).getPixel(5, 5))
        assertNull(copy.annotationsData) // the marks are in the baked image, not again as marks
        assertTrue(URLDecoder.decode(sent("upload_drawing").single(), "UTF-8").contains("data_url=data:image/png;base64,"))
        assertEquals(listOf(copy.localId), LocalBlueprintStore(app).getLocalDrawings().map { it.localId })
    }

    @Test
    fun updateDownloadIsRefusedUnlessSignedLikeTheApp() {
        replies["check_app_version"] = json("success" to true, "version_name" to "1.2.0", "apk_url" to "")
        // These 4096 bytes are served without error but are not a package signed like the app.
        files["/GalraVikDrawings-v1.2.0.apk"] = ByteArray(4096) { it.toByte() }
        val vm = newViewModel()
        vm.downloadAndInstallUpdate() // without leave to install, the user is sent to the settings
        assertEquals("Please enable 'Allow from this source' and tap Update Now again.", vm.statusBannerMessage)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.downloadAndInstallUpdate()
        settle(vm)
        assertEquals("Update download failed: the downloaded package does not match this app's signature.", vm.statusBannerMessage)
        // The download reaches 100 before the signature check fails, and the refused file is
        // deleted.
        assertEquals(100, vm.updateDownloadProgress)
        assertFalse(File(app.cacheDir, "updates/GalraVikDrawings-v1.2.0.apk").exists())
        // The only started activity is the settings screen from the first attempt.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity) // nothing handed to the installer
    }

    @Test
    fun mergeWithTheServerListKeepsPhoneCopiesAndOfflineEdits() {
        // There are four phone copies. Copy 7 was edited offline and is still listed, and 8 is no
        // longer listed. Copy -2 is phone-only, and 9 is listed but has had its file deleted.
        phoneCopy(7, MODIFIED_OFFLINE, annotations = "local", base = "base")
        phoneCopy(8, DOWNLOADED) // no longer listed by the server, file still on the phone
        phoneCopy(-2, LOCAL_ONLY)
        File(phoneCopy(9, DOWNLOADED).localFilePath!!).delete()
        val server = listOf(DrawingRecord(id = 7, annotationsData = "server"), DrawingRecord(id = 9, annotationsData = "s9"))
        val store = LocalBlueprintStore(app)
        val merged = store.mergeServerAndLocalDrawings(server).associateBy { it.localId }

        // Copies 7, 8 and -2 keep their copy_ ids. Copy 9, with no file left, comes back as the
        // server row srv_9 in CLOUD_ONLY and leaves the store. Copy 7 keeps its local and base
        // data rather than the server's, and stays MODIFIED_OFFLINE.
        assertEquals(setOf("copy_7", "srv_9", "copy_8", "copy_-2"), merged.keys)
        assertEquals(listOf("local", "base"), merged["copy_7"]!!.let { listOf(it.annotationsData, it.baseServerAnnotationsData) })
        assertEquals(MODIFIED_OFFLINE, merged["copy_7"]!!.syncState)
        assertEquals(CLOUD_ONLY, merged["srv_9"]!!.syncState)
        assertEquals(setOf(7, 8, -2), store.getLocalDrawings().map { it.id }.toSet())
    }
}
