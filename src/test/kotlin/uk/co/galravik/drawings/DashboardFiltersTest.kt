/*
 * Fills the local store with two projects and three drawings, then opens MainActivity in offline
 * phone mode. It drives the project picker, the search box, the Show originals switch and the On
 * phone and To sync tabs. After each step it checks which drawing names appear on screen.
 */
package uk.co.galravik.drawings

import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.galravik.drawings.data.LocalBlueprintStore
import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.Project
import uk.co.galravik.drawings.model.StorageSyncState.DOWNLOADED
import uk.co.galravik.drawings.model.StorageSyncState.LOCAL_ONLY

// The list filters live in the dashboard screen, so this job is worked through the screen, offline.
@RunWith(RobolectricTestRunner::class)
class DashboardFiltersTest {
    @Test
    fun `project, search, tabs and show originals pick the rows shown`() {
        RuntimeEnvironment.setQualifiers("+h2000dp") // every row on screen at once
        clearScreenHostStatics()
        val store = LocalBlueprintStore(RuntimeEnvironment.getApplication())
        // One small file backs the two drawings that have a phone copy; the original row has no
        // file.
        val file = File(store.blueprintsDir, "a.pdf").apply { writeBytes(byteArrayOf(1)) }.path
        val plan = "Level 1 plan"
        val original = "Level 1 plan (Original - Read Only)"
        val sketch = "Roof sketch"
        store.saveCachedProjects(listOf(Project(1, "Tower"), Project(2, "Depot")))
        store.saveLocalDrawings(listOf(
            DrawingRecord(id = 1, projectId = 1, name = plan, localFilePath = file, syncState = DOWNLOADED),
            DrawingRecord(id = 2, projectId = 1, name = original),
            DrawingRecord(id = -3, localId = "local_3", projectId = 2, name = sketch, localFilePath = file, syncState = LOCAL_ONLY)
        ))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Offline mode makes the dashboard list what was stored above.
        activity.viewModel.enterOfflinePhoneMode()
        fun shown(): List<String> {
            // Idling the main looper lets the screen recompose before its texts are read. Names
            // are checked in a fixed order, so the result doesn't depend on row order.
            shadowOf(Looper.getMainLooper()).idle()
            return listOf(plan, original, sketch).filter { it in screenTexts(activity) }
        }

        assertEquals(listOf(plan, original, sketch), shown())
        click(activity, "Depot")
        assertEquals(listOf(sketch), shown())
        click(activity, "All projects")
        // LEVEL matches Level in both Level 1 names, so the search ignores case.
        type(activity, "Search drawings", "LEVEL")
        assertEquals(listOf(plan, original), shown())
        click(activity, "Show originals")
        // After this click the read-only original is gone, leaving only the plan.
        assertEquals(listOf(plan), shown())
        type(activity, "Search drawings", "")
        click(activity, "On phone")
        // On phone keeps the two rows that have a local file; the original has none.
        assertEquals(listOf(plan, sketch), shown())
        click(activity, "To sync")
        // To sync leaves only the LOCAL_ONLY sketch, since the DOWNLOADED plan has nothing to
        // send.
        assertEquals(listOf(sketch), shown())
    }
}
