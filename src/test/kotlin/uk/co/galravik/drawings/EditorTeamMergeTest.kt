package uk.co.galravik.drawings

import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import uk.co.galravik.drawings.data.GalraVikApiClient
import uk.co.galravik.drawings.model.AnnotationsEnvelope
import uk.co.galravik.drawings.model.PageAnnotations
import uk.co.galravik.drawings.model.PinAnnotation
import uk.co.galravik.drawings.model.StorageSyncState.DOWNLOADED
import uk.co.galravik.drawings.model.User

// The open editor takes the record a refresh hands it, so its next save keeps a teammate's marks.
class EditorTeamMergeTest : ServerTestBase() {
    private fun pins(vararg labels: String) = AnnotationsEnvelope.serialize(mapOf(1 to PageAnnotations(
        pins = labels.mapIndexed { i, label -> PinAnnotation(40f + 60f * i, 40f, label) }.toMutableList()
    )))

    @Test
    fun `a teammate's pin that reaches the open editor survives its next save`() {
        val mine = pins("Pin 1")
        val both = pins("Pin 1", "Pin 2")
        phoneCopy(7, DOWNLOADED, annotations = mine, base = mine)
        replies["get_project_data"] = projectData(drawing(7, "Ground floor") + ("annotations_data" to mine))
        GalraVikApiClient(app).saveCachedUser(User(3, "Ann", "ann@site.uk", "pm", 1))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = activity.viewModel
        settle(vm)
        vm.openDrawingInEditor(vm.drawings.single { it.id == 7 })
        settle(vm)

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
}
