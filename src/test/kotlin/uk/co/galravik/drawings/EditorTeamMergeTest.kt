package uk.co.galravik.drawings

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import uk.co.galravik.drawings.data.GalraVikApiClient
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PhotoAnnotation
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.StorageSyncState.DOWNLOADED
import uk.co.galravik.drawings.model.User
import uk.co.galravik.drawings.ui.DrawingsViewModel

// The open editor takes the record a refresh hands it, so its next save keeps a teammate's marks,
// but not its own save's record, whose photos are still being given their server urls.
class EditorTeamMergeTest : ServerTestBase() {
    private fun pins(vararg labels: String) = AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(
        pins = labels.mapIndexed { i, label -> PinAnnotation(40f + 60f * i, 40f, label) }.toMutableList()
    )))

    /** Signed in as Ann, the app open on drawing 7, whose phone copy and server record hold [marks]. */
    private fun openEditor(marks: String): Pair<MainActivity, DrawingsViewModel> {
        phoneCopy(7, DOWNLOADED, annotations = marks, base = marks)
        replies["get_project_data"] = projectData(drawing(7, "Ground floor") + ("annotations_data" to marks))
        GalraVikApiClient(app).saveCachedUser(User(3, "Ann", "ann@site.uk", "pm", 1))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = activity.viewModel
        settle(vm)
        vm.openDrawingInEditor(vm.drawings.single { it.id == 7 })
        settle(vm)
        return activity to vm
    }

    @Test
    fun `a teammate's pin that reaches the open editor survives its next save`() {
        val mine = pins("Pin 1")
        val both = pins("Pin 1", "Pin 2")
        val (activity, vm) = openEditor(mine)

        // Bob saves a pin; the live poll's refresh hands the editor the server's record.
        replies["get_project_data"] = projectData(drawing(7, "Ground floor") + ("annotations_data" to both))
        replies["get_drawing_annotation"] = json("success" to true, "drawing" to mapOf("id" to 7, "annotations_data" to both))
        vm.refreshFromServer(silent = true)
        settle(vm)
        click(activity, "Save")
        settle(vm)

        val saved = Gson().fromJson(sent("save_annotation").single(), JsonObject::class.java)["annotations_data"].asString
        assertEquals(listOf("Pin 1", "Pin 2"), AnnotationsEnvelope.parse(saved)[1]!!.pins.map { it.type })
    }

    @Test
    fun `a photo taken on the phone is saved with the url its upload answered`() {
        val photo = File(app.filesDir, "crack.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        // Marks in the flat one-page form, which the app reads but writes as an envelope.
        val marks = Gson().toJson(PageAnnotations(photos = mutableListOf(PhotoAnnotation(50f, 50f, localPath = photo.absolutePath))))
        // The screen redraws with the phone's own record while the save fetches the server's marks.
        slowActions += "get_drawing_annotation"
        val (activity, vm) = openEditor(marks)

        click(activity, "Save")
        settle(vm)

        val saved = Gson().fromJson(sent("save_annotation").single(), JsonObject::class.java)["annotations_data"].asString
        assertEquals("uploads/p.jpg", AnnotationsEnvelope.parse(saved)[1]!!.photos.single().url)
    }
}
